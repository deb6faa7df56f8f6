/*
 * Wraps the key usage certificate extension, whose value must be a DER bit string. Bit numbers
 * index NAMES, and the two getters test bits 0 and 5.
 */
package seltato;

import java.text.ParseException;

/** Key usage (2.5.29.15). */
public class KeyUsageExtension extends Attribute {

   /**
    * Each index is a bit number in the key usage BIT STRING, so the order of the names must not
    * change.
    */
   private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
         "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

   private final DerBitString bits;

   KeyUsageExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      // Other value types are refused here, so the cast below holds.
      if (!(value instanceof DerBitString)) {
         throw new ParseException("Key usage must be a BIT STRING", 0);
      }
      bits = (DerBitString) value;
   }

   public boolean isDigitalSignature() {
      return bits.isSet(0);
   }

   public boolean isKeyCertSign() {
      return bits.isSet(5);
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      StringBuilder sb = new StringBuilder();
      // Lists the set usages separated by commas; for example, bits 0 and 5 give
      // "digitalSignature, keyCertSign". Bits beyond the last name are not shown.
      for (int i = 0; i < NAMES.length; i++) {
         if (bits.isSet(i)) {
            sb.append(sb.length() > 0 ? ", " : "").append(NAMES[i]);
         }
      }
      return sb.toString();
   }
}
