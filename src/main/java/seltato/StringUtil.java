/*
 * Decodes byte arrays with a named character set and converts between plain text and XML text.
 * unescape resolves the five predefined entities and decimal or hex character references, and
 * escape replaces &, < and > with entities. The methods are static and keep no state.
 */
package seltato;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Character decoding and XML entity helpers.
 */
public final class StringUtil
{
   /**
    * Decodes bytes with the named character set.
    */
   public static String decode( byte[] data, String encoding ) throws ParseException
   {
      // Charset.forName throws IllegalArgumentException for an illegal, unsupported or null name,
      // and this becomes a checked ParseException at offset 0.
      try
      {
         return new String( data, Charset.forName( encoding ) );
      }
      catch( IllegalArgumentException e )
      {
         throw new ParseException( "Unknown encoding " + encoding, 0 );
      }
   }

   /**
    * Replaces the predefined entities and character references by their characters.
    */
   public static String unescape( String s )
   {
      // When there is no '&', the same instance is returned, and null is returned as null.
      if( null == s || s.indexOf( '&' ) < 0 )
         return s;
      StringBuilder sb = new StringBuilder( s.length() );
      int i = 0;
      while( i < s.length() )
      {
         char c = s.charAt( i );
         // end is the first ';' after an '&'. When no ';' follows, the '&' is copied as a literal.
         int end = c == '&' ? s.indexOf( ';', i ) : -1;
         if( end < 0 )
         {
            sb.append( c );
            i++;
            continue;
         }
         // The name lies between '&' and ';'. For example, "&#x41;" gives "#x41", which is parsed
         // as hex 41 and becomes "A", and "&#65;" gives the same character.
         String name = s.substring( i + 1, end );
         String r = null;
         if( name.equals( "amp" ) )
            r = "&";
         else if( name.equals( "lt" ) )
            r = "<";
         else if( name.equals( "gt" ) )
            r = ">";
         else if( name.equals( "quot" ) )
            r = "\"";
         else if( name.equals( "apos" ) )
            r = "'";
         else if( name.startsWith( "#" ) )
         {
            // Digits that do not parse, and code points that are negative or above 0x10FFFF, raise
            // IllegalArgumentException (NumberFormatException is one of these), so r stays null.
            try
            {
               int cp = name.startsWith( "#x" ) ? Integer.parseInt( name.substring( 2 ), 16 )
                  : Integer.parseInt( name.substring( 1 ) );
               r = new String( Character.toChars( cp ) );
            }
            catch( IllegalArgumentException e )
            {
               r = null;
            }
         }
         // For an unknown name such as "&nbsp;", only the '&' is copied and the position moves on
         // one character, so "nbsp;" then passes through as text.
         if( null == r )
         {
            sb.append( c );
            i++;
         }
         else
         {
            sb.append( r );
            // Moves past the ';' so the reference is consumed whole.
            i = end + 1;
         }
      }
      return sb.toString();
   }

   /**
    * Same as {@link #unescape(String)}.
    */
   public static String unescapeText( String s )
   {
      return unescape( s );
   }

   /**
    * Escapes the characters &amp;, &lt; and &gt; of plain text for an XML text node.
    */
   public static String escape( String s )
   {
      if( null == s )
         return null;
      // '&' must be replaced first. Otherwise the '&' inside the inserted "&lt;" would be escaped
      // again into "&amp;lt;".
      return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
   }
}
