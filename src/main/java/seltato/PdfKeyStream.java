package seltato;

import java.io.InputStream;
import java.text.ParseException;

/**
 * A string literal which contains an encryption key.
 * If the hash of the key is longer than 32 bytes, its first 32 bytes
 * are hashed again and stored as the value.
 *
 */
public class PdfKeyStream extends PdfStringLiteral
{   
   /**
    * Create a new PdfKey with the given value which is usually retrieved by the security handler. 
    * @param s The stream to read the value from.
    * @param decrypt True if the string is encrypted; passed on to PdfStringLiteral.
    * @throws ParseException If the value cannot be read.
    */
   public PdfKeyStream(InputStream s, boolean decrypt) throws ParseException
   {
      // The last argument passes true to the superclass before value is post-processed here.
      super(s, decrypt, true);
      // Only a hash longer than 32 bytes is shortened and rehashed; a hash of 32 bytes or fewer is
      // not stored as value, which keeps the raw read bytes.
      byte[] hash = ArrayUtils.hash(value);
      if (hash.length > 32) {
         byte[] head = new byte[32];
         System.arraycopy(hash, 0, head, 0, head.length);
         value = ArrayUtils.hash(head);
      }
   }


}
