/*
 * An ASN.1 OCTET STRING node that keeps its own copy of the bytes and encodes them under tag 0x04.
 */
package seltato;

/** OCTET STRING. */
public class DerOctetString extends RevocationInfo {

   /**
    * This field is protected so DerBitString can hold its bits here; the constructor and getOctets
    * copy, so their callers never share this array.
    */
   protected byte[] octets;

   public DerOctetString(byte[] octets) {
      this.octets = octets.clone();
   }

   public byte[] getOctets() {
      return octets.clone();
   }

   @Override
   public byte[] getDerEncoded() {
      return null != encoded ? encoded : tlv(0x04, octets);
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      StringBuffer sb = new StringBuffer();
      // The bytes are printed as a hex dump indented four spaces deeper than the node, with the
      // surrounding whitespace trimmed.
      appendBytes(octets, sb, indent + "    ", false);
      return sb.toString().trim();
   }

   @Override
   public String toString() {
      return HexUtil.toHex(octets);
   }
}
