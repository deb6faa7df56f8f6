package seltato;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * An attribute of an element. Its parent is the owning element; the value is kept unescaped.
 */
public class XmlAttribute extends XmlNode implements NamespaceContext
{
   private final String prefix;
   private final String localName;
   private String value;

   /**
    * @param qname is the attribute name, maybe with a prefix.
    * @param value is the unescaped value.
    */
   public XmlAttribute( String qname, String value )
   {
      // Only the first colon splits. "xml:lang" gives prefix xml and local lang, while "id" gives
      // a null prefix and, through substring(0), the whole name.
      int colon = qname.indexOf( ':' );
      this.prefix = colon < 0 ? null : qname.substring( 0, colon );
      this.localName = qname.substring( colon + 1 );
      this.value = value;
   }

   public String getPrefix()
   {
      return prefix;
   }

   public String getLocalName()
   {
      return localName;
   }

   /**
    * Gets the value, unescaped or in the escaped form of an attribute value.
    */
   public String getValue( boolean unescaped )
   {
      return unescaped ? value : escape( value );
   }

   void setValue( String value )
   {
      this.value = value;
   }

   /**
    * Escapes an attribute value as canonical XML does.
    */
   static String escape( String s )
   {
      // Escapes '&', '<', '"', tab, newline and CR; '>' and the apostrophe stay as they are.
      // Character references keep whitespace from being normalized to spaces when read back.
      StringBuilder sb = new StringBuilder( s.length() + 8 );
      for( int i = 0;i < s.length();i++ )
      {
         char c = s.charAt( i );
         switch( c )
         {
            case '&':
               sb.append( "&amp;" );
               break;
            case '<':
               sb.append( "&lt;" );
               break;
            case '"':
               sb.append( "&quot;" );
               break;
            case '\t':
               sb.append( "&#x9;" );
               break;
            case '\n':
               sb.append( "&#xA;" );
               break;
            case '\r':
               sb.append( "&#xD;" );
               break;
            default:
               sb.append( c );
         }
      }
      return sb.toString();
   }

   /**
    * The namespace URI of this attribute: none without a prefix.
    */
   String getUri()
   {
      // Unprefixed attributes are in no namespace, since the default namespace never applies to
      // them.
      if( null == prefix )
         return "";
      // The xml prefix is bound by definition and needs no declaration.
      if( "xml".equals( prefix ) )
         return "http://www.w3.org/XML/1998/namespace";
      String uri = getNamespaceUri( prefix );
      // An unbound prefix gives "" as well.
      return null == uri ? "" : uri;
   }

   @Override
   public String getNamespaceUri( String p )
   {
      XmlNode parent = getParent();
      // Resolves through the owning element, so a detached attribute has no bindings.
      return null == parent ? null : parent.getNamespaceUri( p );
   }

   @Override
   public NodeSet getChildren()
   {
      // Attributes have no children or attributes. Each call returns a new empty set.
      return new NodeSet();
   }

   @Override
   public NodeSet getAttributeNodes()
   {
      return new NodeSet();
   }

   @Override
   public TreeMap<String, String> getNamespaces()
   {
      XmlNode parent = getParent();
      return null == parent ? null : parent.getNamespaces();
   }

   @Override
   public String toXml() throws ParseException
   {
      // No leading space, so the caller must separate attributes.
      return ( null == prefix ? "" : prefix + ":" ) + localName + "=\"" + escape( value ) + "\"";
   }

   /**
    * The value, which is the XPath string value of an attribute.
    */
   @Override
   public String toString()
   {
      return value;
   }
}
