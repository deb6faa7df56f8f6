package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * OCSP response archive cutoff extension.
 * Contains a Time parsed by a DerTime class.
 */
public class OcspArchiveCutoffExtension extends Attribute 
  {
  /** Archive cutoff date */
  private Date archiveCutoff;

  /** Create extension by parsing */
  public OcspArchiveCutoffExtension(Oid oid, boolean critical, RevocationInfo value)
      throws ParseException 
    {
    super.oid = oid;
    this.critical = critical;
    this.value = value;
    // The value is stored before the type check, but the ParseException makes the constructor
    // fail, so no object is created.
    if(!(value instanceof DerTime)) {
      throw new ParseException("OCSP archiveCutoff must be Time, not " + value, 0);
    }
    // The date is decoded once when the object is built; getArchiveCutoff returns this cached
    // value.
    archiveCutoff = ((DerTime) value).getDate();
  }

  /** Get the archive cutoff date */
  public Date getArchiveCutoff() 
  {
    return archiveCutoff;
  }

  /** Format value */
  @Override
  public String formatValue(String indent, boolean withValueTag)
          throws ParseException {
    StringBuffer buffer = new StringBuffer();
    if(withValueTag) {
      buffer.append(indent);
    }
    buffer.append(archiveCutoff);
    return buffer.toString();
  }
}
