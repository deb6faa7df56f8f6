/*
 * An ASN.1 BOOLEAN node holding a fixed value, encoded as the content byte 0xFF for TRUE and 0x00
 * for FALSE.
 */
package seltato;

/** BOOLEAN. */
public class DerBoolean extends RevocationInfo {

   private final boolean value;

   public DerBoolean(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return value;
   }

   @Override
   public byte[] getDerEncoded() {
      return null != encoded ? encoded : tlv(0x01, new byte[] { (byte) (value ? 0xFF : 0) });
   }

   @Override
   public String toString() {
      return value ? "TRUE" : "FALSE";
   }
}
