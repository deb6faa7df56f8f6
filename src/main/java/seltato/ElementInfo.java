package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The name, attributes and namespace declarations of an element, and the encoding of its tags.
 * The default namespace is declared under the prefix "".
 */
public class ElementInfo implements Cloneable
{
   private Element element;
   private String prefix;
   private String localName;
   private boolean emptyTag;
   private boolean closed;
   private LinkedHashMap<String, XmlAttribute> attributes = new LinkedHashMap<String, XmlAttribute>();
   private HashMap<String, String> namespaces = new HashMap<String, String>();

   /**
    * Parses the text of a start tag between '&lt;' and '&gt;', such as
    * <code>p:a xmlns:p="urn:x" b='1'/</code>.
    */
   public ElementInfo( String tagText ) throws ParseException
   {
      String s = tagText.trim();
      // Checked after trimming, so "a /" is an empty tag; the slash is cut off before the name is
      // read.
      if( s.endsWith( "/" ) )
      {
         closed = true;
         emptyTag = true;
         s = s.substring( 0, s.length() - 1 );
      }
      int i = 0;
      int n = s.length();
      // The name runs to the first whitespace; setName rejects an empty one.
      while( i < n && !isSpace( s.charAt( i ) ) )
         i++;
      setName( s.substring( 0, i ) );
      while( true )
      {
         while( i < n && isSpace( s.charAt( i ) ) )
            i++;
         if( i >= n )
            break;
         // The name is everything up to the next '=', trimmed, so spaces around '=' are allowed.
         int eq = s.indexOf( '=', i );
         if( eq < 0 )
            throw new ParseException( "Attribute without value in tag " + tagText, i );
         String name = s.substring( i, eq ).trim();
         i = eq + 1;
         while( i < n && isSpace( s.charAt( i ) ) )
            i++;
         char quote = i < n ? s.charAt( i ) : ' ';
         // The value ends at the next quote of the same kind, so the other kind may appear inside
         // it.
         int end = ( quote == '"' || quote == '\'' ) ? s.indexOf( quote, i + 1 ) : -1;
         if( end < 0 )
            throw new ParseException( "Attribute value not quoted in tag " + tagText, i );
         // Attribute value normalization: a line end (CR LF, CR or LF) or tab becomes one space,
         // then the references are replaced.
         String value = StringUtil.unescape( s.substring( i + 1, end ).replaceAll( "\r\n?|[\t\n]", " " ) );
         i = end + 1;
         // Namespace declarations are kept apart from attributes; a repeated name overwrites the
         // earlier value but keeps its first position.
         if( name.equals( "xmlns" ) )
            namespaces.put( "", value );
         else if( name.startsWith( "xmlns:" ) )
            namespaces.put( name.substring( 6 ), value );
         else
            attributes.put( name, new XmlAttribute( name, value ) );
      }
   }

   public ElementInfo( Element element, String prefix, String localName, boolean emptyTag )
   {
      this.prefix = prefix;
      this.localName = localName;
      this.emptyTag = emptyTag;
      setElement( element );
   }

   private static boolean isSpace( char c )
   {
      return c == ' ' || c == '\t' || c == '\r' || c == '\n';
   }

   private void setName( String qname ) throws ParseException
   {
      if( qname.length() == 0 )
         throw new ParseException( "Element name missing", 0 );
      int colon = qname.indexOf( ':' );
      // Example: "p:a" gives prefix "p" and local name "a"; without a colon the prefix is null and
      // the whole name is local.
      prefix = colon < 0 ? null : qname.substring( 0, colon );
      localName = qname.substring( colon + 1 );
   }

   /**
    * Sets the element this data belongs to; it becomes the parent of the attributes.
    */
   public void setElement( Element element )
   {
      // Attributes added later by setAttribute also get this element as parent.
      this.element = element;
      for( XmlAttribute a : attributes.values() )
         a.setParent( element );
   }

   public void setEmptyTag( boolean emptyTag )
   {
      this.emptyTag = emptyTag;
   }

   public boolean isEmptyTag()
   {
      return emptyTag;
   }

   /** Whether the tag text ended with '/'. */
   public boolean isClosed()
   {
      return closed;
   }

   public String getPrefix()
   {
      return prefix;
   }

   public String getLocalName()
   {
      return localName;
   }

   /** Gets the unescaped value of an attribute, or null. */
   public String getAttribute( String qname )
   {
      XmlAttribute a = attributes.get( qname );
      return null == a ? null : a.getValue( true );
   }

   public void setAttribute( String qname, String value )
   {
      XmlAttribute a = attributes.get( qname );
      // An existing attribute is updated in place and keeps its position in the order.
      if( null != a )
         a.setValue( value );
      else
      {
         a = new XmlAttribute( qname, value );
         a.setParent( element );
         attributes.put( qname, a );
      }
   }

   public Iterator<String> getAttributeNames()
   {
      return attributes.keySet().iterator();
   }

   public XmlAttribute getAttributeNode( String qname )
   {
      return attributes.get( qname );
   }

   /** Iterates the entries name to XmlAttribute in the order they were added. */
   public Iterator<Map.Entry<String, XmlAttribute>> attributeIterator()
   {
      return attributes.entrySet().iterator();
   }

   /** The namespaces declared by this element only. */
   public Map<String, String> getNamespaces()
   {
      // This is the live map, so changes to it change this element's declarations.
      return namespaces;
   }

   public void declareNamespace( String prefix, String uri )
   {
      // A null prefix stores the default namespace under "".
      namespaces.put( null == prefix ? "" : prefix, uri );
   }

   private String qname()
   {
      return null == prefix ? localName : prefix + ":" + localName;
   }

   /**
    * Encodes the start tag.
    * @param declarations are the namespaces the enclosing output declared ("" for the default).
    * @param inclusivePrefixes are the prefixes visibly used, for mode 3.
    * @param mode is 1 for normal output, 2 for inclusive and 3 for exclusive canonical XML.
    * @param declaredNamespaces receives the namespaces declared by this tag.
    */
   public String encodeStartTag( Map<String, String> declarations, TreeSet inclusivePrefixes,
      int mode, Map declaredNamespaces )
   {
      StringBuilder sb = new StringBuilder( "<" ).append( qname() );
      if( mode == 1 )
      {
         // The TreeMap sorts by prefix, so the default "" comes first; every own declaration is
         // written, whatever declarations holds.
         for( Map.Entry<String, String> e : new TreeMap<String, String>( namespaces ).entrySet() )
         {
            sb.append( e.getKey().length() == 0 ? " xmlns" : " xmlns:" + e.getKey() );
            sb.append( "=\"" ).append( XmlAttribute.escape( e.getValue() ) ).append( '"' );
            declaredNamespaces.put( e.getKey(), e.getValue() );
         }
         for( XmlAttribute a : attributes.values() )
            sb.append( ' ' ).append( toXml( a ) );
         // Only normal output uses an empty-element tag; the canonical modes always end with '>'
         // and need getEndTag.
         return sb.append( emptyTag ? "/>" : ">" ).toString();
      }
      Map<String, String> inScope = element.getNamespaces();
      // An empty default lets the check below emit xmlns="" when a non-empty default was rendered
      // further out.
      if( !inScope.containsKey( "" ) )
         inScope.put( "", "" );
      // Exclusive mode considers only the visibly used prefixes, inclusive mode every prefix in
      // scope; the TreeSet puts "" first, then the prefixes in order.
      Iterable<String> prefixes = mode == 3 ? (Iterable<String>)inclusivePrefixes : inScope.keySet();
      for( String p : new TreeSet<String>( (java.util.Collection<String>)prefixes ) )
      {
         String uri = inScope.get( p );
         // A prefix with no in-scope binding, and the xml prefix, are never declared.
         if( null == uri || "xml".equals( p ) )
            continue;
         // A binding the enclosing output already rendered with the same URI is not repeated.
         String rendered = declarations.get( p );
         // An empty default is only declared to undo a rendered non-empty one.
         if( uri.equals( rendered ) || ( p.length() == 0 && uri.length() == 0 && null == rendered ) )
            continue;
         sb.append( p.length() == 0 ? " xmlns" : " xmlns:" + p );
         sb.append( "=\"" ).append( XmlAttribute.escape( uri ) ).append( '"' );
         declaredNamespaces.put( p, uri );
      }
      List<XmlAttribute> sorted = new ArrayList<XmlAttribute>( attributes.values() );
      // Canonical attribute order: by namespace URI, then by local name.
      sorted.sort( ( a, b ) -> {
         int c = a.getUri().compareTo( b.getUri() );
         return c != 0 ? c : a.getLocalName().compareTo( b.getLocalName() );
      } );
      for( XmlAttribute a : sorted )
         sb.append( ' ' ).append( toXml( a ) );
      return sb.append( '>' ).toString();
   }

   private static String toXml( XmlAttribute a )
   {
      return ( null == a.getPrefix() ? "" : a.getPrefix() + ":" ) + a.getLocalName() + "=\""
         + a.getValue( false ) + "\"";
   }

   public String getEndTag()
   {
      return "</" + qname() + ">";
   }

   /**
    * A deep copy; the element is set by the caller.
    */
   @Override
   public ElementInfo clone()
   {
      try
      {
         // super.clone copies the element reference and the flags; the caller must set the
         // element, which also parents the copied attributes.
         ElementInfo c = (ElementInfo)super.clone();
         c.namespaces = new HashMap<String, String>( namespaces );
         c.attributes = new LinkedHashMap<String, XmlAttribute>();
         for( Map.Entry<String, XmlAttribute> e : attributes.entrySet() )
            c.attributes.put( e.getKey(), new XmlAttribute( e.getKey(), e.getValue().getValue( true ) ) );
         return c;
      }
      catch( CloneNotSupportedException e )
      {
         throw new IllegalStateException( e );
      }
   }
}
