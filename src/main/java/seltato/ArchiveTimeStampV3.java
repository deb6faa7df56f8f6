package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * An ArchiveTimeStampV3 object stores the archive time stamp v3 attribute.
 * 
 */

public class ArchiveTimeStampV3 extends SignedAttribute {

	private CertificateHolder archiveTimeStamp;
  /**
   * Stays -1 only until the constructor sets it, since every successful construction assigns the
   * given index.
   */
  private int index= -1;

	/**
	 * Constructs an instance of type ArchiveTimeStampV3 from given Asn1Object.
	 * 
	 * @param value as ASN.1 representation of an ArchiveTimeStampV3 attribute.
   * @param index the position of this attribute among all unsigned
   *              attributes of the signer info.
	 */

	public ArchiveTimeStampV3(final DerSequence value, int index)
				throws ParseException {

		super(new Oid(Oid.ARCHIVE_TIME_STAMP_V3), value);
    
    // The attribute value must hold exactly one time stamp; an empty or multi-valued set is
    // rejected.
    if (value.size() != 1) {
      
      Log.warn("archiveTimeStampSet = " + value);
      
      throw new ParseException("ArchiveTimeStampV3 attribute shall "
                  + "have only one value.", 0);
    }
    
    this.index= index;

    try {
      
      archiveTimeStamp= new CertificateHolder((DerSequence)value.get(0));
    
    } catch (IOException ex) {
      
      // I/O errors become ParseException so callers handle a single failure type.
      Log.error(ex);
      
      throw new ParseException("IOException in ArchiveTimeStampV3 attribute: "
        + ex.getMessage(), 0);
    }
	}
  
	public CertificateHolder getArchiveTimeStamp() {
    
    return archiveTimeStamp;
  }
  
  public int getIndex() {
    return index;
  }

	@Override
	public String toPrettyString(String indent, boolean singleLine)
				throws ParseException {

		final String ind = indent + "    ";

    StringBuffer buffer= new StringBuffer();
    
    if (singleLine) buffer.append(indent);
    buffer.append("{\n");
    buffer.append(getValue().toPrettyString(ind, true) + '\n');
    buffer.append(archiveTimeStamp.toPrettyString(ind, true) + "\n");
    buffer.append(indent + "}");

		return buffer.toString();
	}
}
