package seltato;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public final class ByteUtil
{
   public static boolean areEqual( byte[] a, byte[] b )
   {
      return Arrays.equals( a, b );
   }

   /**
    * Removes leading zero bytes, keeping at least one byte.
    */
   public static byte[] stripLeadingZeros( byte[] data )
   {
      if( null == data )
         return null;
      int i = 0;
      // Stops before the last byte: {0,0,5} gives {5}, {0,0} gives {0}, and an empty array stays
      // empty.
      while( i < data.length - 1 && data[i] == 0 )
         i++;
      return Arrays.copyOfRange( data, i, data.length );
   }
}
