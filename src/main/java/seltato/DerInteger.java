package seltato;

import java.math.BigInteger;

/** INTEGER (or ENUMERATED when read as such). */
public class DerInteger extends RevocationInfo {

   private final byte[] content;

   public DerInteger(BigInteger value) {
      // toByteArray gives the shortest two's complement form. For example, 128 becomes 00 80, so
      // it does not read back as negative.
      this.content = value.toByteArray();
   }

   /** @param twosComplement the content octets */
   public DerInteger(byte[] twosComplement) {
      // The array is cloned so later changes to the caller's array cannot alter this value.
      this.content = twosComplement.clone();
   }

   public BigInteger getValue() {
      // The content is read as signed, so FF gives -1.
      return new BigInteger(content);
   }

   /** The content octets, with a leading 0x00 sign byte where the value needs one. */
   public byte[] getBytes() {
      return content.clone();
   }

   @Override
   public byte[] getDerEncoded() {
      return null != encoded ? encoded : tlv(0x02, content);
   }

   @Override
   public String toString() {
      return getValue().toString();
   }
}
