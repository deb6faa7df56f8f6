/*
 * An ASN.1 NULL node whose DER form is always the two bytes 05 00.
 */
package seltato;

/** NULL. */
public class DerNull extends RevocationInfo {

   @Override
   public byte[] getDerEncoded() {
      return new byte[] { 0x05, 0x00 };
   }

   @Override
   public String toString() {
      return "NULL";
   }
}
