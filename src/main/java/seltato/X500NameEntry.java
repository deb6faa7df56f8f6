/*
 * Turns one tagged GeneralName into a display text, worked out once in the constructor: e-mail,
 * DNS and URI names are read as Latin-1 bytes, a directory name is parsed into a Name and shown as
 * its DN string, an IP address goes through InetAddress, and any other tag uses the tagged
 * object's own text. The DER encoding is always the tagged object's.
 */
package seltato;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** A GeneralName (RFC 5280): e-mail, DNS name, directory name, URI, IP address or other. */
public class X500NameEntry extends RevocationInfo {

   private final TaggedObject tagged;
   private Name directoryName;
   private final String text;

   public X500NameEntry(TaggedObject tagged) throws ParseException {
      this.tagged = tagged;
      byte[] c = tagged.getContentBytes();
      switch (tagged.getTag()) {
      case 1:
      case 2:
      case 6:
         text = new String(c, StandardCharsets.ISO_8859_1);
         break;
      case 4:
         RevocationInfo dn = tagged.getObject();
         if (!(dn instanceof DerSequence)) {
            throw new ParseException("Invalid directory name", 0);
         }
         directoryName = new Name((DerSequence) dn);
         text = directoryName.toDnString();
         break;
      case 7:
         String ip;
         try {
            // getByAddress accepts only 4 or 16 bytes; for any other length the text falls back to
            // hex.
            ip = InetAddress.getByAddress(c).getHostAddress();
         } catch (UnknownHostException e) {
            ip = HexUtil.toHex(c);
         }
         text = ip;
         break;
      default:
         text = tagged.toString();
      }
   }

   /** The directory name, or null for another kind of name. */
   public Name getDirectoryName() {
      return directoryName;
   }

   @Override
   public byte[] getDerEncoded() {
      return tagged.getDerEncoded();
   }

   @Override
   public String toString() {
      return text;
   }
}
