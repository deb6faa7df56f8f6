package seltato;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A PDF string, written either as a literal (...) or as hex <...>.
 */
public abstract class PdfTextObject extends PdfObject
{
   /** The string's bytes */
   protected byte[] value;

   /** @return The string's bytes. */
   public byte[] getBytes()
   {
      // This is the internal array; changing it changes this string.
      return value;
   }

   /**
    * Decodes the string as text: UTF-16BE or UTF-8 when it starts with their byte order mark,
    * otherwise with the given encoding (ISO-8859-1 if null).
    */
   public String getValue(String encoding) throws UnsupportedEncodingException
   {
      // Bytes are masked with 0xff because Java bytes are signed; FE FF marks UTF-16BE and is not
      // part of the text.
      if (value.length >= 2 && (value[0] & 0xff) == 0xfe && (value[1] & 0xff) == 0xff) {
         return new String(value, 2, value.length - 2, "UTF-16BE");
      }
      // EF BB BF marks UTF-8.
      if (value.length >= 3 && (value[0] & 0xff) == 0xef && (value[1] & 0xff) == 0xbb && (value[2] & 0xff) == 0xbf) {
         return new String(value, 3, value.length - 3, "UTF-8");
      }
      return new String(value, encoding == null ? "ISO-8859-1" : encoding);
   }

   @Override
   public boolean equals(Object o)
   {
      // Only the bytes count, so a literal and a hex string with equal bytes are equal.
      return o instanceof PdfTextObject && Arrays.equals(((PdfTextObject)o).value, value);
   }

   @Override
   public int hashCode()
   {
      return Arrays.hashCode(value);
   }

   @Override
   public String toString()
   {
      try {
         return getValue(null);
      } catch (UnsupportedEncodingException e) {
         // The standard charsets used here exist on every JVM, so this is not expected.
         throw new IllegalStateException(e);
      }
   }
}
