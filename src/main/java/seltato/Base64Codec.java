package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding.
 */
public final class Base64Codec
{
   /**
    * Encodes data, in lines of 76 characters separated by LF if multiLine is set.
    */
   public static byte[] encode( byte[] data, boolean multiLine )
   {
      return encode( data, multiLine, true );
   }

   /**
    * Encodes data; without padding the trailing '=' characters are left out.
    */
   public static byte[] encode( byte[] data, boolean multiLine, boolean padding )
   {
      // The MIME encoder breaks lines every 76 characters with LF, and adds no separator after the
      // last line.
      java.util.Base64.Encoder enc = multiLine
         ? java.util.Base64.getMimeEncoder( 76, new byte[] { '\n' } )
         : java.util.Base64.getEncoder();
      if( !padding )
         enc = enc.withoutPadding();
      return enc.encode( data );
   }

   /**
    * Decodes Base64 text; whitespace is ignored.
    * @exception IllegalArgumentException if the text is no Base64.
    */
   public static byte[] decode( String text )
   {
      // All whitespace, including line breaks from multiLine output, is removed first, because the
      // basic decoder refuses it. A null text throws NullPointerException.
      return java.util.Base64.getDecoder().decode(
         text.replaceAll( "\\s", "" ).getBytes( StandardCharsets.US_ASCII ) );
   }
}
