package seltato;

import java.text.ParseException;

/**
 * Extension with an unparsed value and its critical property.
 */
public class OcspExtensionValue extends Attribute {

  /** Create an extension */
  public OcspExtensionValue(Oid oid, boolean critical, RevocationInfo value)
          throws ParseException {
    super.oid = oid;
    this.critical = critical;
    this.value = value;
  }

  /** Format value */
  @Override
  public String formatValue(String indent, boolean withValueTag)
    throws ParseException
  {
    StringBuffer buffer = new StringBuffer();
    // Formatting is passed on unchanged to the contained value; the critical flag is not printed.
    buffer.append(value.formatValue(indent, withValueTag));
    return buffer.toString();
  }
}
