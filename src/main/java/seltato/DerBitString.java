package seltato;

/** BIT STRING; {@link #getOctets()} and {@link #getBytes()} give the bits without the unused-bits octet. */
public class DerBitString extends DerOctetString {

   private final int unusedBits;

   /** @param content the content octets: the unused-bits count followed by the bits */
   public DerBitString(byte[] content) {
      // Empty content throws here, because copyOfRange rejects a start of 1 past an end of 0. The
      // first octet is the unused-bits count and is not part of the bits.
      super(java.util.Arrays.copyOfRange(content, 1, content.length));
      this.unusedBits = content[0] & 0xFF;
   }

   public byte[] getBytes() {
      return getOctets();
   }

   /** Bit n as numbered in ASN.1 (bit 0 is the high bit of the first octet). */
   public boolean isSet(int n) {
      // Bits past the last octet read as unset. For example, bit 9 is mask 0x40 in octet 1.
      return n / 8 < octets.length && (octets[n / 8] & (0x80 >> (n % 8))) != 0;
   }

   @Override
   public byte[] getDerEncoded() {
      if (null != encoded) {
         return encoded;
      }
      // Puts the unused-bits count back in front of the bits, so the content read in is written
      // out again.
      byte[] c = new byte[octets.length + 1];
      c[0] = (byte) unusedBits;
      System.arraycopy(octets, 0, c, 1, octets.length);
      return tlv(0x03, c);
   }
}
