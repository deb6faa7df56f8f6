/*
 * Parses the hex digits of a PDF string into bytes and writes those bytes back as hex between
 * angle brackets.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A PDF string written in hex digits: <48656C6C6F>.
 */
public class PdfHexString extends PdfTextObject
{
   /** @param hexDigits The digits between the angle brackets; an odd count is padded with 0. */
   public PdfHexString(String hexDigits) throws ParseException
   {
      // An odd count gets a trailing 0, so "ABC" becomes the two bytes AB and C0.
      String s = (hexDigits.length() % 2 == 1) ? hexDigits + "0" : hexDigits;
      value = new byte[s.length() / 2];
      for (int i = 0; i < value.length; i++) {
         int hi = Character.digit(s.charAt(2*i), 16), lo = Character.digit(s.charAt(2*i+1), 16);
         if (hi < 0 || lo < 0) {
            // Any character that is not a hex digit fails here, white space included, and the
            // error offset is always 0.
            throw new ParseException("Not a hex digit in PDF hex string: " + s.substring(2*i, 2*i+2), 0);
         }
         value[i] = (byte)(hi << 4 | lo);
      }
   }

   PdfHexString(byte[] value)
   {
      this.value = value;
   }

   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      os.write('<');
      os.write(HexUtil.toHex(value).getBytes("US-ASCII"));
      os.write('>');
   }

   @Override
   public PdfHexString copy()
   {
      // The copy gets its own clone of the bytes and keeps the object and generation numbers.
      PdfHexString copy = new PdfHexString(value.clone());
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }
}
