package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * A simple parser that creates an XML tree object from a byte array.
 */
public class XmlParser
{
   /**
    * A protected constructor to prevent it from being instantiated.
    */
   protected XmlParser()
   {}

   /**
    * Parses an XML document synchronously.
    * @param xml is the XML document as a string with detected encoding.
    * @param rawData is the byte array that was used to create the string.
    * @param encoding is the encoding that was used to decode the original
    *           character data. If it differs from the encoding declared
    *           within the document, the raw data is decoded and parsed again.
    * @param validating says whether the encoding should be tested.
    * @return the root element of the XML document.
    * @throws ParseException in case the document cannot be parsed.
    */
   public static Element parseDocument( String xml, byte[] rawData,
      String encoding, boolean validating ) throws ParseException
   {
      // Without an XML header the document is taken to be UTF-8.
      String originalEncoding = "UTF-8";
      int xmlStart = 0;
      // Parses the XML header; "<?xml-stylesheet" and other instructions are no header.
      int start = xml.indexOf( "<?xml" );
      if( 0 <= start && start + 5 < xml.length() && Character.isWhitespace( xml.charAt( start + 5 ) ) )
      {
         int end = xml.indexOf( "?>", start );
         if( 0 > end )
            throw new ParseException( "End of XML version tag not found", 0 );
         // Skips "<?" so that the header parses like a start tag named "xml" with its version and
         // encoding as attributes.
         String startLine = xml.substring( start + 2, end );
         xmlStart = end + 2;
         ElementInfo properties = new ElementInfo( startLine );
         if( !properties.getLocalName().equals( "xml" ) )
            throw new ParseException( "Invalid XML start line: " + startLine,
               0 );
         String v = properties.getAttribute( "version" );
         // Only version "1.0" is accepted; a missing version fails too.
         if( !"1.0".equals( v ) )
            throw new ParseException(
               "Unsupported XML version: " + startLine, 0 );
         // A header without an encoding attribute yields null, which turns off the encoding check
         // below.
         originalEncoding = properties.getAttribute( "encoding" );
      }
      // Test encoding differences
      if( validating && null != originalEncoding )
      {
         // Detected encoding
         if( null == encoding )
         {
            Log.warn( "Unknown which character set 'null' was used"
               + " to decode the XML document. Will decode it again if"
               + " its encoding '" + originalEncoding + "' is specified"
               + " within the document." );
            // A placeholder that never equals a real encoding, so the raw bytes are always decoded
            // again.
            encoding = "<unknown>";
         }
         // Detect whether the encoding of the encoded XML matches the
         // encoding header of the file.
         if( !encoding.equalsIgnoreCase( originalEncoding ) )
         {
            if( null == rawData )
            {
               throw new ParseException( "XML decoded with wrong character set"
                  + " (" + encoding + " instead of " + originalEncoding + "),"
                  + " but original byte array is missing.", 0 );
            }
            try
            {
               // Decode the raw data again with the declared encoding.
               String escapedContent = new String( rawData,
                  originalEncoding );
               // The second pass decodes with the declared encoding, so the names match and no
               // further recursion happens.
               return parseDocument( escapedContent, rawData,
                  originalEncoding, validating );
            }
            catch( UnsupportedEncodingException e )
            {
               throw new ParseException( "Unknown XML encoding "
                  + originalEncoding + ": " + e, 0 );
            }
         }
      }
      // The following variables are accessed frequently.
      int xmlLength = xml.length();
      int pos = xmlStart;
      int textStart = 0;
      boolean ignoreText = false;
      ElementInfo tagInfo = null;
      // The open elements. The parser assumes a valid XML file that
      // only contains a single root node.
      ElementStack stack = new ElementStack();
      Element root = null;
      while( pos < xmlLength )
      {
         // Any other character starts or continues text, but only inside an open element; text
         // before the root is dropped.
         if( xml.charAt( pos++ ) != '<' )
         {
            if( !ignoreText && stack.size() > 0 )
            {
               ignoreText = true;
               textStart = pos - 1;
            }
            continue;
         }
         char c = xml.charAt( pos++ );
         // A start tag, a comment, a CDATA section or a processing
         // instruction.
         if( c != '/' )
         {
            // Adds text to the last element.
            if( ignoreText )
            {
               ignoreText = false;
               // Text runs from its first character up to before the '<' that ended it, as pos is
               // already past '<' and the next character.
               StringBuilder buf = new StringBuilder( pos + 2 - textStart );
               for( int i = textStart;i < pos - 2; i++ )
               {
                  char ch = xml.charAt( i );
                  // A carriage return becomes a newline; a line feed right after it is skipped.
                  if( ch == '\r' )
                  {
                     buf.append( '\n' );
                     if( i + 1 < pos - 2 && xml.charAt( i + 1 ) == '\n' )
                        i++;
                  }
                  else
                     buf.append( ch );
               }
               // Adds the text node to its element.
               stack.peek().addText( new XmlTextNode( buf.toString() ), false );
            }
            // Skip a comment "<!-- comment -->" up to its end; text before it was added above and
            // text after it starts a new text node.
            if( c == '!' && xml.charAt( pos + 1 ) == '-' )
            {
               for( ;!( xml.charAt( pos ) == '-' && xml.charAt( pos + 1 ) == '-'
                  && xml.charAt( pos + 2 ) == '>' ); pos++ )
                  ;
               pos += 3;
               continue;
            }
            // The start of an element
            int tagStart = pos - 1;
            // Read in the rest of the start line
            for( ; xml.charAt( pos++ ) != '>'; ) ;
            // Parse the xml tag
            if( c == '?' )
            {} // Ignore a processing line "<?php echo 'this';?>".
            else if( c == '!' )
            {
               String data = xml.substring( tagStart - 1, pos );
               // A CDATA section that contains '>' is cut early by the scan above, so its real end
               // "]]>" is searched again.
               if( data.startsWith( "<![CDATA[" ) )
               {
                  if( !data.endsWith( "]]>" ) )
                  {
                     int end = xml.indexOf( "]]>", pos );
                     data = xml.substring( tagStart - 1, end );
                     pos = end + 3;
                  }
                  // Drops the "<![CDATA[" prefix of 9 characters; CDataNode drops a trailing "]]>"
                  // left when the section had no inner '>'.
                  stack.peek().addText( new CDataNode( data
                     .substring( 9 ) ), false );
               }
            }
            else
            {
               String name = xml.substring( tagStart, pos - 1 );
               tagInfo = new ElementInfo( name );
               Element t = new Element( tagInfo );
               if( stack.size() > 0 )
                  stack.peek().addChild( t, false );
               // Do not descent into tags like "<tel/>"
               if( !tagInfo.isEmptyTag() && !tagInfo.isClosed() )
               {
                  stack.push( t );
               }
               else if( stack.size() == 0 )
               {
                  // An empty root element such as "<doc/>" ends the document.
                  root = t;
                  break;
               }
            }
            continue;
         }
         // The first letter is '/', meaning that this is the end of usually
         // last tag that was pushed on the stack already.
         else
         {
            if( ignoreText )
            {
               ignoreText = false;
               StringBuilder buf = new StringBuilder( pos + 2 - textStart );
               for( int i = textStart;i < pos - 2; i++ )
               {
                  char ch = xml.charAt( i );
                  if( ch == '\r' )
                  {
                     buf.append( '\n' );
                     if( i + 1 < pos - 2 && xml.charAt( i + 1 ) == '\n' )
                        i++;
                  }
                  else
                     buf.append( ch );
               }
               // Adds the text node to its element.
               stack.peek().addText( new XmlTextNode( buf.toString() ), false );
            }
            for( ; xml.charAt( pos++ ) != '>'; ) ;
            // The end tag name is not compared with the popped element; nesting is trusted.
            Element e = stack.pop();
            if( stack.size() == 0 )
            {
               // Parsing stops at the end of the root, ignoring anything after it.
               root = e;
               break;
            }
         }
      }
      stack.dispose();
      tagInfo = null;
      if( root != null )
      {
         Document d = new Document( root );
         // The root gets a document parent, so namespace lookups and getDocument stop there.
         root.setParent( d );
         return root;
      }
      else
         throw new ParseException( "Root element could not be found " +
            "in xml document.", 0 );
   }

   /**
    * Tries to parse an XML document from its byte array.
    * @param xmlData the encoded XML data.
    * @param encoding is the name of the original encoding that should not
    *           differ more than with some capital letters compared to the
    *           value within the &lt;?xml&gt; starting line.
    * @param validating can be set to false in case the encoding should
    *           not be tested. The encoding testing performs a new
    *           parsing in case the encoding was wrong.
    * @return the root element of an XML document.
    * @exception ParseException in case it cannot be converted to a document.
    */
   public static Element parse( byte[] xmlData, String encoding,
      boolean validating ) throws ParseException
   {
      if( xmlData == null )
         throw new ParseException(
            "Cannot decode XML, because XML data is null.", 0 );
      if( encoding == null )
         encoding = "UTF-8";
      String xmlDoc = StringUtil.decode( xmlData, encoding );
      return parseDocument( xmlDoc, xmlData, encoding, validating );
   }

   /**
    * Tries to parse an XML document from its byte array.
    * @param xmlData the encoded XML data.
    * @param encoding is the name of the original encoding that should not
    *           differ more than with some capital letters compared to the
    *           value within the &lt;?xml&gt; starting line.
    * @return the root element of an XML document.
    * @exception ParseException in case it cannot be converted to a document.
    */
   public static Element parse( byte[] xmlData, String encoding )
      throws ParseException
   {
      if( xmlData == null )
         throw new ParseException(
            "Cannot decode XML, because XML data is null.", 0 );
      if( encoding == null )
         encoding = "UTF-8";
      String xmlDoc = StringUtil.decode( xmlData, encoding );
      return parseDocument( xmlDoc, xmlData, encoding, true );
   }

   /**
    * Tries to parse an XML document from its UTF-8 encoded byte array.
    * @param xmlData the encoded XML data.
    * @return the root element of an XML document.
    * @exception ParseException in case it cannot be converted to a document.
    */
   public static Element parse( byte[] xmlData ) throws ParseException
   {
      return parse( xmlData, "UTF-8" );
   }

}
