/*
 * A character string node whose tag picks the charset used both to decode parsed content and to
 * encode the value again. The public constructor always uses tag 0x0C with UTF-8.
 */
package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A character string (UTF8String when built; any string type when read). */
public class DerString extends RevocationInfo {

   private final int tag;
   private final String value;

   public DerString(String value) {
      this.tag = 0x0C;
      this.value = value;
   }

   DerString(int tag, byte[] content) {
      this.tag = tag;
      this.value = new String(content, charset(tag));
   }

   /**
    * Tags other than the three listed fall back to ISO-8859-1, which maps every byte to one char
    * and back, so their content round-trips byte for byte.
    */
   private static Charset charset(int tag) {
      switch (tag) {
      case 0x0C:
         return StandardCharsets.UTF_8;
      case 0x1E:
         return StandardCharsets.UTF_16BE;
      case 0x1C:
         return Charset.forName("UTF-32BE");
      default:
         return StandardCharsets.ISO_8859_1;
      }
   }

   @Override
   public byte[] getDerEncoded() {
      return null != encoded ? encoded : tlv(tag, value.getBytes(charset(tag)));
   }

   @Override
   public String toString() {
      return value;
   }
}
