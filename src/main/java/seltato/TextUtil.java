package seltato;

/**
 * Text clean-up helper.
 */
public final class TextUtil
{
   /**
    * Removes control characters other than whitespace; null gives an empty string.
    */
   public static String clean( String s )
   {
      if( null == s )
         return "";
      // Keeps tab, newline and other whitespace controls; drops for example NUL, ESC and DEL.
      return s.replaceAll( "[\\p{Cntrl}&&[^\\s]]", "" );
   }
}
