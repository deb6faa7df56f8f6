package seltato;

/**
 * A CDATA section. The text is kept without the CDATA markup.
 */
public class CDataNode extends XmlTextNode
{
   /**
    * @param data is the section content; a trailing "]]&gt;" is removed.
    */
   public CDataNode( String data )
   {
      // Only the end of data is checked, so "a]]>" becomes "a"; data must not be null.
      super( data.endsWith( "]]>" ) ? data.substring( 0, data.length() - 3 ) : data );
   }

   /**
    * In mode 1 the section with its markup, else the content escaped as text.
    */
   @Override
   public String getTextAt( int mode )
   {
      String text = getText();
      if( mode == 1 )
         return "<![CDATA[" + text + "]]>";
      return StringUtil.escape( text );
   }

   @Override
   public String getUnescapedText()
   {
      // Unlike getText and getTextAt, this drops leading and trailing whitespace of the section.
      return null == getText() ? null : getText().trim();
   }

   @Override
   public Object clone()
   {
      return new CDataNode( getText() );
   }
}
