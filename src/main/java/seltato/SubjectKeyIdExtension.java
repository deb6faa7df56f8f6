/*
 * Holds the subject key identifier. The extension value must be an OCTET STRING, and its octets
 * are kept and printed as hex.
 */
package seltato;

import java.text.ParseException;

/** Subject key identifier (2.5.29.14). */
public class SubjectKeyIdExtension extends Attribute {

   private final byte[] keyId;

   SubjectKeyIdExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      // A DerBitString value is refused even when it also passes the octet-string test.
      if (!(value instanceof DerOctetString) || value instanceof DerBitString) {
         throw new ParseException("Subject key identifier must be an OCTET STRING", 0);
      }
      keyId = ((DerOctetString) value).getOctets();
   }

   public byte[] getKeyId() {
      // Returns a copy, so the stored identifier cannot be changed through the result.
      return keyId.clone();
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      return HexUtil.toHex(keyId);
   }
}
