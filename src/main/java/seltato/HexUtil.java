package seltato;

import java.util.HexFormat;

/**
 * Hex encoding for messages.
 */
public final class HexUtil
{
   public static String toHex( byte[] data )
   {
      // null prints as the word "null", for use in messages.
      return null == data ? "null" : HexFormat.of().formatHex( data );
   }

   /**
    * Encodes each value as four hex digits, separated by spaces.
    */
   public static String toHex( int[] values )
   {
      StringBuilder sb = new StringBuilder();
      for( int v : values )
         sb.append( sb.length() == 0 ? "" : " " ).append( String.format( "%04x", v ) );
      return sb.toString();
   }

   public static String encode( byte[] data )
   {
      return toHex( data );
   }
}
