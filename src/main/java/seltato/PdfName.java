package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF name such as /Type. The value is kept without the slash and with #xx escapes decoded.
 */
public class PdfName extends PdfObject
{
   private final String value;

   /** @param name The name as written in the file, with its leading slash. */
   public PdfName(String name)
   {
      // The slash is optional; "Type" and "/Type" give the same name.
      String s = name.startsWith("/") ? name.substring(1) : name;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // #xx is decoded only with two hex digits after it; a "#" at the end or "#G1" stays as
         // written.
         if (c == '#' && i + 2 < s.length() && isHex(s.charAt(i+1)) && isHex(s.charAt(i+2))) {
            b.write(Integer.parseInt(s.substring(i+1, i+3), 16));
            i += 2;
         } else {
            b.write(c);
         }
      }
      // ISO-8859-1 turns each byte into the char of the same value, so toString can escape byte by
      // byte.
      value = new String(b.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
   }

   private static boolean isHex(char c)
   {
      return Character.digit(c, 16) >= 0;
   }

   /** @return The name without its slash. */
   public String getValue()
   {
      return value;
   }

   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      os.write(toString().getBytes("ISO-8859-1"));
   }

   @Override
   public PdfName copy()
   {
      // The constructor decodes #xx again, so each literal '#' is written as #23: value "a#41"
      // becomes "/a#2341" and reads back as "a#41".
      PdfName copy = new PdfName("/" + value.replace("#", "#23"));
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof PdfName && ((PdfName)o).value.equals(value);
   }

   @Override
   public int hashCode()
   {
      return value.hashCode();
   }

   /** @return The name as written in a file, e.g. "/Type", with delimiters and white space escaped. */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder("/");
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         // Controls, space, chars from 127 up, '#' and the delimiters are escaped: a space gives
         // "#20".
         if (c <= 32 || c >= 127 || "#()<>[]{}/%".indexOf(c) >= 0) {
            // forDigit yields lowercase hex, so "/" is written as "#2f".
            sb.append('#').append(Character.forDigit(c >> 4 & 15, 16)).append(Character.forDigit(c & 15, 16));
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }
}
