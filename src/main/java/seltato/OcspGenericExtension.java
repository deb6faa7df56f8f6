package seltato;

import java.text.ParseException;

/**
 * Generic OCSP extension whose value is not parsed further.
 */
public class OcspGenericExtension extends Attribute {
  
  /** Create an extension */
  public OcspGenericExtension(RevocationInfo octetString)
      throws ParseException {
    // Always non-critical with the generic OID; the octet string is kept unparsed.
    oid = new Oid(Oid.OCSP_NONCE);
    critical = false;
    value = octetString;
  }

  /** Create an extension */
  public OcspGenericExtension(Oid oid, boolean critical, RevocationInfo value)
      throws ParseException {
    super.oid = oid;
    this.critical = critical;
    this.value = value;
  }

  /** Get value */
  public RevocationInfo getValue() {
    return value;
  }

  /** Format value */
  @Override
  public String formatValue(String indent, boolean withValueTag)
          throws ParseException {
    StringBuffer buffer = new StringBuffer();
    // Formatting is passed on unchanged to the contained value.
    buffer.append(value.formatValue(indent, withValueTag));
    return buffer.toString();
  }
}
