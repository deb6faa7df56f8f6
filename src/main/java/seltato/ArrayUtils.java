/*
 * Static helpers that append vectors, compare byte arrays by content, join string arrays and hash
 * with SHA-256.
 */
package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Array and vector helpers.
 */
public final class ArrayUtils
{
   /**
    * Appends all elements of src to dst; nothing happens if either is null.
    */
   public static <T> void addAll( Vector<? extends T> src, Vector<T> dst )
   {
      if( null != src && null != dst )
         dst.addAll( src );
   }

   public static boolean isEqual( byte[] a, byte[] b )
   {
      return Arrays.equals( a, b );
   }

   public static boolean areEqual( byte[] a, byte[] b )
   {
      return Arrays.equals( a, b );
   }

   public static boolean bytesEqual( byte[] a, byte[] b )
   {
      return Arrays.equals( a, b );
   }

   public static String[] concat( String[] a, String[] b )
   {
      // copyOf makes an array of the combined length that holds a's elements, and arraycopy fills
      // the rest from b. For example, {x} and {y, z} give {x, y, z}.
      String[] r = Arrays.copyOf( a, a.length + b.length );
      System.arraycopy( b, 0, r, a.length, b.length );
      return r;
   }

   /**
    * SHA-256 of the data.
    */
   public static byte[] hash( byte[] data )
   {
      try
      {
         return MessageDigest.getInstance( "SHA-256" ).digest( data );
      }
      catch( NoSuchAlgorithmException e )
      {
         // Every Java platform must provide SHA-256, so a missing algorithm is turned into an
         // unchecked error.
         throw new IllegalStateException( e );
      }
   }
}
