/*
 * Parses the DER-encoded TSTInfo of an RFC 3161 time stamp token into typed fields, and prints
 * them as an indented block. The constructor parses the bytes into a sequence, keeps that
 * sequence, and calls parse to fill the fields by position; the getters then only return those
 * fields. The encoding methods delegate to the kept sequence, so encoded output is the input
 * structure and not a rebuild from the fields.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

/**
 * The TimeStampToken object holds the representation of the TSTInfo element
 * contained in a time stamp token, as defined in RFC 3161.
 * 
 */

public class TimeStampToken extends Asn1Object implements PrettyPrintable {
  
  private int version;
  private Oid policy;
  private MessageImprint messageImprint;
  private BigInteger serialNumber;
  private Date genTime;
  private Accuracy accuracy;
  private boolean ordering;
  private BigInteger nonce;
  private X500NameEntry tsa;
  private LinkedList<Attribute> extensions = new LinkedList<Attribute>();
  
  /**
   * Source of every field and of all encoded output; it must be set before parse runs.
   */
  private DerSequence tstInfo;
  
  /**
   * This constructor takes a byte array representing the TSTInfo element of
   * a RFC 3161 time stamp token.
   * 
   * @param encoded the DER encoded TSTInfo sequence of a RFC 3161 time stamp
   * token.
   * @throws ParseException If the version of the stamp token is not supported,
   *  or if the TSTInfo element cannot be parsed.
   * @throws IOException If an error occurs.
   */
  public TimeStampToken(byte[] encoded) throws ParseException, IOException {

    Asn1Object asn1Object = Asn1Parser.parseObject(encoded);
    
    // Any other top-level type is rejected with a ParseException naming its class, so no field is
    // set.
    if (asn1Object instanceof DerSequence) {
      
      tstInfo= (DerSequence) asn1Object;
      
      parse();

    } else {
      throw new ParseException("Invalid TSTInfo class: " + asn1Object.getClass().getName(), 0);
    }
  }
  
  /**
   * Elements 0 to 4 are read by fixed position; anything after them is optional.
   */
  public void parse() throws ParseException {
    
    // parse version
    
    version = ((DerInteger) tstInfo.get(0)).getValue().intValue();
    
    // Only version 1 is accepted; for example, version 2 throws before any later element is read.
    if (version != 1) {
      throw new ParseException("TSTInfo version " + version + " not supported.", 0);
    }
    
    // The policy element is taken as it stands if it is an Oid, otherwise as the first element of
    // a sequence.
    Asn1Object object = tstInfo.get(1);
    if (object instanceof Oid) {
      policy= (Oid) object;
    } else {
      policy= (Oid) ((DerSequence) object).get(0);
    }
    
    messageImprint= new MessageImprint((DerSequence)tstInfo.get(2));
    serialNumber= ((DerInteger)tstInfo.get(3)).getValue();
    genTime= ((DerTime)tstInfo.get(4)).getTime();
    
    // Ordering stays false when the token carries no boolean element.
    ordering= false;
    
    // Optional elements are told apart by their type, not their index, so their order does not
    // matter. A later element of the same type replaces an earlier one: with two integers after
    // index 4, the last becomes the nonce.
    for (int i= 5; i < tstInfo.size(); ++i) {
      
      object= tstInfo.get(i);
      
      if (object instanceof DerSequence) {
        // this is the accuracy sequence
        
        accuracy= new Accuracy((DerSequence) object);
        
      } else if (object instanceof DerBoolean) {
        
        ordering= ((DerBoolean) object).getValue();
        
      } else if (object instanceof DerInteger) {
        
        nonce= ((DerInteger)object).getValue();
        
      } else {
        // all other have a tag
        
        TaggedObject to= (TaggedObject) object;
        // Tag 0 gives the time stamp authority and tag 1 the extension list; any other tag stops
        // parsing with an exception.
        int tag = to.getTagNo();
        
        switch (tag) {
          case 0: {
            // general name tagged element
            
            object= to.getObject();
            tsa = new X500NameEntry((TaggedObject) object);
            
            break;
          }
          case 1: {
            // time stamp extensions
            
            DerSequence extensionsSeq = (DerSequence) to.getObject(16);
            
            // parse the extensions
            for (int e = 0; e < extensionsSeq.size(); e++) {
              
              DerSequence extSeq = (DerSequence) extensionsSeq.get(e);
              
              try {
                Attribute a = Attribute.parse(extSeq);
                
                extensions.add(a);
                
              } catch (IOException ex) {
                // The error offset is the extension's index, so a failure in the third extension
                // reports offset 2.
                throw new ParseException("Cannot parse TSTInfo extension:  " + ex.getMessage(), e);
              }
            }
            
            break;
          }
          default: {
            throw new ParseException("Unknown TSTInfo tag: " + tag, 0);
          }
        }
      }
    }
  }
  
  public Oid getPolicy() {
    return policy;
  }
  public MessageImprint getMessageImprint() {
    return messageImprint;
  }
  public BigInteger getSerialNumber() {
    return serialNumber;
  }
  public Date getGenTime() {
    return genTime;
  }
  public Accuracy getAccuracy() {
    return accuracy;
  }
  public boolean getOrdering() {
    return ordering;
  }
  public BigInteger getNonce() {
    return nonce;
  }

  /**
   * Returns the bytes of the kept sequence, not bytes built from the parsed fields.
   */
  @Override
  public byte[] getEncoded() throws IOException {
    return tstInfo.getEncoded();
  }

  @Override
  public void writeEncoded(OutputStream os) throws IOException {
    tstInfo.writeEncoded(os);
  }

  @Override
  public long getHeaderLength() {
    return tstInfo.getHeaderLength();
  }

  @Override
  public long getContentLength() {
    return tstInfo.getContentLength();
  }

  @Override
  public String toPrettyString(String indent, boolean singleLine) throws ParseException {
    // The ind prefix indents one level (four spaces) for fields, and indDeep indents two levels
    // for the authority and the extension entries.
    final String ind = indent + "    ";
		final String indDeep = indent + "        ";
    
		StringBuffer buffer= new StringBuffer();
    
    if (singleLine) buffer.append(indent);
    buffer.append("{\n");
    buffer.append(ind + "version = " + version + '\n');
    buffer.append(ind + "policy = " + getPolicy().toString() + "\n");
    buffer.append(ind + "messageImprint =\n" + getMessageImprint().toPrettyString(ind, true) + '\n');
    buffer.append(ind + "serialNumber = " + getSerialNumber() + '\n');
    buffer.append(ind + "generation time = " + getGenTime().toString() + "\n");
    if (getAccuracy() != null) {
      buffer.append(ind + "accuracy = \n" + getAccuracy().toPrettyString(ind, true) + '\n');
    }
    // Ordering is printed even when absent, and then shows the default false.
    buffer.append(ind + "ordering = " + new DerBoolean(getOrdering()).toString() + '\n');
    if (getNonce() != null) {
      buffer.append(ind + "nonce = " + getNonce().toString() + '\n');
    }
    if (tsa != null) {
      buffer.append(ind + "time stamp authority =\n" + tsa.toPrettyString(indDeep, true) + '\n');
    }
    // The extensions block is written only when at least one extension was parsed.
    if (extensions.size() > 0) {
      buffer.append(ind + "extensions =\n");
      buffer.append(ind + "{\n");
      for (Attribute attr: extensions) {
        buffer.append(attr.getOid().toPrettyString(indDeep, true));
        buffer.append(" = ");
        buffer.append(attr.toPrettyString(indDeep, false) + '\n');
      }
      buffer.append(ind + "}\n");
    }
    buffer.append(indent + "}");
		
		return buffer.toString();
  }
}
