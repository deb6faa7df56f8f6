package seltato;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An XML element with attributes and child nodes.
 */
public class Element extends XmlNode implements NamespaceContext
{
   /** Some simple instance data to maintain element state. */
   private ElementInfo info;

   /**
    * Creates a new XML element from its element data.
    * @param info covers additional element data like its name.
    */
   public Element( ElementInfo info )
   {
      // The info keeps a back reference to this element, so the link is set here before any
      // attribute or child is added.
      this.info = info;
      info.setElement( this );
   }

   /**
    * Creates an XML element with a specified prefix.
    * @param prefix for its namespace or null.
    * @param localName a simple element name without any prefix.
    */
   public Element( String prefix, String localName )
   {
      // The element data is created with its back reference and is not marked as an empty tag.
      this.info = new ElementInfo( this, prefix, localName, false );
   }

   /**
    * Creates an empty element that is used for cloning.
    */
   protected Element()
   {}

   /**
    * Finds the desired children.
    * @param prefix is either null or the expected prefix of the child.
    * @param localName is the simple name of the searched child without
    *           any prefix.
    * @return the found elements or null if there is none.
    */
   public Element[] findChildren( String prefix, String localName )
   {
      // Name and prefix are compared ignoring case; a null name or prefix matches any child, so
      // findChildren(null, null) returns all child elements.
      if( children != null )
      {
         NodeSet ns = new NodeSet();
         for( Iterator allChildren = children.iterator();allChildren
            .hasNext(); )
         {
            Node n = (Node)allChildren.next();
            if( n instanceof Element )
            {
               Element e = (Element)n;
               // Check the local name match
               boolean matches = localName != null ? localName
                  .equalsIgnoreCase( e.getLocalName() ) : true;
               // Check the prefix match
               matches &= prefix != null ? prefix
                  .equalsIgnoreCase( e.getPrefix() ) : true;
               // Add matching elements to the list of results
               if( matches )
                  ns.addUnique( e );
            }
         }
         // An empty match yields null rather than an empty array, so callers test for null.
         if( ns.size() == 0 )
            return null;
         else
            return ns.toArray();
      }
      else
         return null;
   }

   /**
    * Adds an XML element as a child. The child becomes owned and belongs
    * to the XML document now.
    */
   public void addChild( Element child )
   {
      addChild( child, true );
   }

   /**
    * Adds an XML element as a child.
    * @param child a child element.
    * @param unique indicates whether the child may become added only once
    *           or not.
    */
   public void addChild( Element child, boolean unique )
   {
      // The child set is created lazily; a null set means no children at all.
      if( children == null )
         children = new NodeSet();
      if( unique )
         children.addUnique( child );
      else
         children.add( child );
      // The parent is set after the child is stored, so the child never points at a parent that
      // does not list it.
      child.setParent( this );
      // Once a child exists the element can no longer be written as "<a/>" and needs an end tag.
      info.setEmptyTag( false );
   }

   /**
    * Adds text as a new child to this element. The new child will be added
    * to the list of children.
    */
   public void addText( XmlTextNode text )
   {
      addText( text, true );
   }

   /**
    * Adds text as a new child to this element. The new child will be added
    * to the list of children.
    * @param text contains text of a node.
    * @param unique indicates whether the node should be unique or not.
    */
   public void addText( XmlTextNode text, boolean unique )
   {
      if( children == null )
         children = new NodeSet();
      if( unique )
         children.addUnique( text );
      else
         children.add( text );
      text.setParent( this );
      // As with addChild, the element now needs an end tag.
      info.setEmptyTag( false );
   }

   /**
    * Collects all children.
    */
   @Override
   public NodeSet getChildren()
   {
      // Creating the set here means the returned set is the live child list, so changes to it
      // change this element.
      if( children == null )
         children = new NodeSet();
      return children;
   }

   /**
    * Gets the number of children of this element.
    */
   public int childCount()
   {
      if( children == null )
         return 0;
      else
         return children.size();
   }

   /**
    * Creates an iterator for all children within this element.
    */
   public Iterator<Node> childIterator()
   {
      // Returns an iterator that yields nothing when there are no children, so callers need no
      // null test.
      if( children == null )
         return new EmptyChildIterator();
      else
         return children.iterator();
   }

   /**
    * Checks whether a child element with a specified name exists.
    * @param name is a valid name for an existing child of this element.
    * @return true if the node exists and false otherwise.
    */
   public boolean hasChild( String name )
   {
      // The prefix is ignored, so children with the same local name under different prefixes all
      // count.
      Element[] nodes = findChildren( null, name );
      return nodes != null && nodes.length > 0;
   }

   /**
    * Gets the next node with exactly this name.
    * @param prefix is the namespace prefix of the desired child namespace
    *           or null.
    * @param localName is the name of the any direct child element of this
    *           element without the namespace prefix.
    * @return the found child or null if there is no child with this name.
    * @throws ParseException in case there is more than one child with the
    *            same name.
    */
   public Element getChild( String prefix, String localName )
      throws ParseException
   {
      Element[] nodes = findChildren( prefix, localName );
      if( null == nodes )
         return null;
      // Two or more matches are treated as a parse error rather than returning the first one.
      if( nodes.length > 1 )
         throw new ParseException( "There is another child named "
            + localName, 0 );
      return nodes[0];
   }

   /**
    * Gets the next text node.
    */
   public XmlTextNode getTextNode()
   {
      if( children != null )
      {
         // The local iterator hides the field of the same name; the field is reached through
         // this.children.
         for( Iterator children = this.children.iterator();children
            .hasNext(); )
         {
            Node child = (Node)children.next();
            if( child instanceof XmlTextNode )
               return (XmlTextNode)child;
         }
      }
      return null;
   }

   /**
    * Gets the text of the first child text node.
    * @return the text of a child node or null if there is no child
    *         that represents text.
    */
   public String getText()
   {
      XmlTextNode node = getTextNode();
      if( node != null )
         return node.getText();
      else
         return null;
   }

   /**
    * Gets all the attributes.
    */
   @Override
   public NodeSet getAttributeNodes()
   {
      NodeSet set = new NodeSet();
      // Attribute values are the nodes; the map keys are dropped.
      for( Iterator attributes = info.attributeIterator();attributes
         .hasNext(); )
      {
         Map.Entry entry = (Map.Entry)attributes.next();
         set.addUnique( (Node)entry.getValue() );
      }
      return set;
   }

   /**
    * Collects a simple axis like following, following-sibling,
    * preceding or preceding-sibling.
    * @param following says whether all following siblings should be
    *           returned or all preceding siblings should be returned.
    * @param withDescendants says whether the descendants of siblings should be
    *           collected also or not.
    */
   @Override
   protected NodeSet collectAxis( boolean following, boolean withDescendants )
   {
      // This needs a parent; an element without one fails here with a NullPointerException.
      NodeSet siblings = getParent().getChildren();
      int index = siblings.indexOf( this );
      if( 0 > index )
         throw new IllegalArgumentException(
            "Did not find myself in the list of siblings." );
      NodeSet result = new NodeSet();
      // For following, siblings after this element are taken; for preceding, siblings before it,
      // in document order. With three siblings and index 1, following gives [2,3) and preceding
      // gives [0,1).
      int start = following ? index + 1 : 0;
      int end = following ? siblings.size() : index;
      for( int i = start;i < end;i++ )
      {
         Node n = siblings.get( i );
         result.addUnique( n );
         if( withDescendants )
            result.addAll( n.getAllDescendants() );
      }
      return result;
   }

   /**
    * Gets the XML document of this element.
    */
   @Override
   public String toXml() throws ParseException
   {
      // Each encoding starts with no declarations inherited from an outer scope, in mode 1.
      Map<String, String> declaredNamespaces = new HashMap<String, String>();
      return encodeToString( null, declaredNamespaces, 1 );
   }

   /**
    * Writes this element into a writer. It is the same as the
    * {@link #toXml()} method, but it writes to a character stream.
    * @param writer is a writer that accepts the character data.
    */
   public void writeTo( Writer writer ) throws ParseException, IOException
   {
      Map<String, String> declaredNamespaces = new HashMap<String, String>();
      writeNodes( writer, null, declaredNamespaces, 1 );
   }

   /**
    * Writes this element with its start tag, its content and its end tag
    * to a writer.
    * @param writer is a character stream.
    * @param selection is an optional set of nodes to select.
    * @param declarations is a map with the namespaces declared so far.
    * @param mode is the encoding mode; 1 is the normal mode.
    */
   public void writeNodes( Writer writer, NodeSet selection,
      Map<String, String> declarations, int mode )
      throws ParseException, IOException
   {
      // The default namespace is empty unless declared otherwise.
      if( !declarations.containsKey( "" ) )
         declarations.put( "", "" );
      // The inclusive prefixes are only collected in mode 3.
      TreeSet inclusivePrefixes = null;
      // Mode 3 collects the prefixes used by this element and its attributes before the start tag
      // is encoded.
      if( mode == 3 )
      {
         inclusivePrefixes = new TreeSet();
         collectPrefixes( inclusivePrefixes );
      }
      // The declared namespace of this element.
      Map declaredNamespaces = new LinkedHashMap();
      String tag = info.encodeStartTag( declarations, inclusivePrefixes, mode,
         declaredNamespaces );
      // The prefixes with their namespaces. 
      Map<String, String> effectiveDeclarations = new HashMap<String, String>();
      // Declarations of this element override inherited ones for the children only; the caller's
      // map is left unchanged apart from the default entry.
      effectiveDeclarations.putAll( declarations );
      effectiveDeclarations.putAll( declaredNamespaces );
      writer.write( tag );
      writeContent( writer, selection, effectiveDeclarations, mode );
      // The end tag
      String end = null;
      // An empty tag written as "<a/>" has no end tag, but in any mode other than 1 the end tag is
      // always asked for.
      if( !info.isEmptyTag() || mode != 1 )
         end = info.getEndTag();
      if( null != end )
         writer.write( end );
   }

   /**
    * Encodes this element to a string.
    * @param selection are the nodes to select.
    * @param declarations are the declared prefixes with their namespaces.
    * @param mode is the encoding mode.
    * @return the XML representation of this element.
    */
   public String encodeToString( NodeSet selection,
      Map<String, String> declarations, int mode ) throws ParseException
   {
      // Bytes are copied out of the buffer, so the decoded string covers exactly the written
      // length.
      byte[] rawData = encodeToBytes( selection, declarations, mode );
      try
      {
         return new String( rawData, 0, rawData.length, "UTF-8" );
      }
      catch( UnsupportedEncodingException e )
      {
         Log.error( e );
         // The error offset is the number of bytes produced so far.
         throw new ParseException( e.getMessage(), rawData.length );
      }
   }

   /**
    * Represents internal buffer that can be returned without copying the
    * bytes.
    */
   private class ByteCollector extends ByteArrayOutputStream
   {
      /**
       * Gets the internal byte array. After calling this method you may not
       * add any additional character to this stream anymore.
       */
      @Override
      public synchronized byte[] toByteArray()
      {
         // Returns the internal buffer itself, which may be longer than the written data; only
         // bytes up to size() are valid.
         return buf;
      }

      public byte[] getBytes( boolean copy )
      {
         // A copy trims the buffer to the written length; without a copy the caller must use count
         // itself.
         if( copy )
         {
            byte[] rawData = new byte[count];
            System.arraycopy( buf, 0, rawData, 0, count );
            return rawData;
         }
         else
         {
            return toByteArray();
         }
      }
   }

   /**
    * Encodes this element to UTF-8 bytes.
    * @param selection is a selected set of nodes or null.
    * @param declarations represents declared namespaces with their prefixes.
    * @param mode is the encoding mode.
    * @return the XML representation of this element.
    * @exception ParseException that hides an exception due to an
    *               unsupported encoding.
    */
   private final byte[] encodeToBytes( NodeSet selection,
      Map<String, String> declarations, int mode ) throws ParseException
   {
      ByteCollector collector = new ByteCollector();
      try
      {
         // The writer is flushed before the bytes are read, otherwise buffered characters would be
         // missing.
         BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter( collector, "UTF-8" ) );
         writeNodes( writer, selection, declarations, mode );
         writer.flush();
         // Extract the data
         return collector.getBytes( true );
      }
      catch( Exception e )
      {
         Log.error( e );
         // Any failure, including IOException, is reported as a ParseException with the byte count
         // reached.
         throw new ParseException( e.getMessage(), collector.size() );
      }
   }

   /**
    * Encodes this XML element to a string.
    * @return the data that represents this element.
    */
   @Override
   public String toString()
   {
      try
      {
         // Encoding errors are logged and turned into a message text, so toString never throws.
         return toXml();
      }
      catch( ParseException pe )
      {
         Log.error( pe );
         return "Could not encode this XML element: " + pe;
      }
   }

   /**
    * Gets the namespace prefix of this element.
    */
   public String getPrefix()
   {
      return info.getPrefix();
   }

   /**
    * Gets the name of this element without its prefix.
    */
   public String getLocalName()
   {
      return info.getLocalName();
   }

   /**
    * Gets an element attribute or null if there is no such attribute.
    * @see #getAttributeNode(String)
    */
   public String getAttribute( String name )
   {
      return info.getAttribute( name );
   }

   public Iterator<String> getAttributeNames()
   {
      return info.getAttributeNames();
   }

   /**
    * Sets the value of an XML attribute.
    * @param name is the simple name of the attribute without any namespace.
    * @param value is the value for this attribute.
    */
   public void setAttribute( String name, String value )
   {
      info.setAttribute( name, value );
   }

   /**
    * Gets an attribute node.
    */
   public XmlAttribute getAttributeNode( String name )
   {
      return info.getAttributeNode( name );
   }

   /**
    * Collects all declared namespaces that are visible within this
    * document that are inherited from ancesstors or that are declared
    * in this element explicitelty as overriden namespaces.
    * @return a set that includes all prefixes with their namespaces.
    */
   @Override
   public TreeMap<String, String> getNamespaces()
   {
      // Parent namespaces are copied first so that declarations of this element override them for
      // the same prefix.
      TreeMap<String, String> declaredNamespaces = new TreeMap();
      XmlNode parent = getParent();
      if( null != parent )
      {
         TreeMap<String, String> parentNamespaces = parent.getNamespaces();
         // A document returns null namespaces, which is why the parent result is tested.
         if( null != parentNamespaces )
            declaredNamespaces.putAll( parentNamespaces );
      }
      declaredNamespaces.putAll( info.getNamespaces() );
      return declaredNamespaces;
   }

   /**
    * Collects the prefixes of this element and of its attributes within the
    * prefix set. They are used for encoding mode 3.
    */
   private final void collectPrefixes( Set<String> prefixes )
   {
      String p = getPrefix();
      // An element without a prefix is recorded as the default prefix "", but unprefixed
      // attributes add nothing.
      if( p == null )
         prefixes.add( "" );
      else
         prefixes.add( p );
      for( Iterator attributes = info.attributeIterator();attributes
         .hasNext(); )
      {
         Map.Entry entry = (Map.Entry)attributes.next();
         XmlAttribute attribute = (XmlAttribute)entry.getValue();
         p = attribute.getPrefix();
         if( null != p )
            prefixes.add( p );
      }
   }

   /**
    * Gets the namespace of a specified prefix. A document parent is not
    * asked for it.
    */
   @Override
   public String getNamespaceUri( String prefix )
   {
      // The default namespace is declared under "".
      String ns = info.getNamespaces().get( null == prefix ? "" : prefix );
      // Lookup walks up through elements only and stops below the document, returning null when no
      // element declares the prefix.
      if( ns == null )
      {
         XmlNode parent = getParent();
         if( null != parent && !( parent instanceof Document ) )
            ns = parent.getNamespaceUri( prefix );
      }
      return ns;
   }

   /**
    * Defines a prefix and a namespace within the current scope for this
    * element. In case there is already a declaration within parent nodes the
    * previous declaration is overridden within the current element scope.
    * @param prefix is the namespace prefix.
    * @param namespace is the namespace.
    */
   public void declareNamespace( String prefix, String namespace )
   {
      info.declareNamespace( prefix, namespace );
   }

   /**
    * Gets the content of this element without its start and end tag.
    */
   public String toContentString() throws ParseException
   {
      return serializeContent( null, new HashMap<String, String>(), 1 );
   }

   /**
    * Writes the content of this element to a string with no start
    * and no end tag.
    * @param mode is the encoding mode.
    */
   public String serializeContent( NodeSet selectedNodes,
      Map<String, String> declaredNamespaces, int mode )
      throws ParseException
   {
      // The internal buffer is decoded only up to size(), because it may hold unused trailing
      // bytes.
      ByteCollector out = new ByteCollector();
      try
      {
         BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter( out, "UTF-8" ) );
         writeContent( writer, selectedNodes, declaredNamespaces, mode );
         writer.flush();
         return new String( out.toByteArray(), 0, out.size(), "UTF-8" );
      }
      catch( Exception e )
      {
         Log.error( e );
         throw new ParseException( e.getMessage(), out.size() );
      }
   }

   /**
    * Writes the content of this element without any tag to a character
    * stream.
    * @param selectedNodes are the nodes of a document to select when
    *           selection is performed.
    * @param declaredNamespaces declares the prefixes and represents the
    *           previously declared namespaces.
    * @param mode is the encoding mode; text is escaped in any mode
    *           other than 1.
    */
   public void writeContent( Writer writer, NodeSet selectedNodes,
      Map<String, String> declaredNamespaces, int mode )
      throws ParseException, IOException
   {
      if( children == null )
         return;
      for( Iterator iterator = children.iterator();iterator.hasNext(); )
      {
         Node child = (Node)iterator.next();
         // Without a selection every child is written; with one, unselected children are skipped
         // but a selected child's subtree is still filtered by the same set.
         boolean doEncode = true;
         // Only selected nodes are written when there is a selection.
         if( null != selectedNodes )
            doEncode = selectedNodes.contains( child );
         if( doEncode )
         {
            if( child instanceof Element )
               ((Element)child).writeNodes( writer, selectedNodes,
                  declaredNamespaces, mode );
            else
            {
               // Non-element children are assumed to be text nodes; any other node type fails with
               // a ClassCastException.
               String text = ((XmlTextNode)child).getTextAt( mode );
               if( mode != 1 )
               {
                  // In modes other than 1 text is unescaped and escaped again, so equal text
                  // always gets one form. For example "a &lt; b\r" becomes "a &lt; b&#xD;"; quotes
                  // are left as they are.
                  text = StringUtil.unescape( text );
                  // Escapes the text again
                  int textLength = text.length();
                  StringBuilder buffer = new StringBuilder( textLength );
                  for( int index = 0;index < textLength;index++ )
                  {
                     char c = text.charAt( index );
                     switch( c )
                     {
                        case '&':
                           buffer.append( "&amp;" );
                           break;
                        case '<':
                           buffer.append( "&lt;" );
                           break;
                        case '>':
                           buffer.append( "&gt;" );
                           break;
                        case '\r':
                           buffer.append( "&#xD;" );
                           break;
                        default:
                           buffer.append( c );
                     }
                  }
                  text = buffer.toString();
                  buffer = null;
               }
               writer.write( text );
            }
         }
      }
   }

   /**
    * Gets the unescaped text of the first child text node or null if
    * there is no such node.
    */
   public String getRawText()
   {
      XmlTextNode n = getTextNode();
      return null == n ? null : n.getUnescapedText();
   }

   /**
    * Creates a clone of this element with its element data. The children
    * are moved to the clone and all visible namespaces are declared
    * within the clone.
    */
   @Override
   public Element clone()
   {
      // The protected constructor leaves info unset, so it is assigned and linked back right away.
      Element e = new Element();
      e.info = info.clone();
      e.info.setElement( e );
      // Copy all the children
      if( children != null )
      {
         // Children are moved, not copied: their parent becomes the clone, so this element still
         // lists them while they no longer point back here.
         Iterator originalChildren = children.iterator();
         e.children = new NodeSet();
         for( ;originalChildren.hasNext(); )
         {
            Node child = (Node)originalChildren.next();
            e.children.addUnique( child );
            child.setParent( e );
         }
      }
      // Transfer all the namespaces to the cloned XML element.
      // The exact namespace scope doesn't matter at all.
      Map namespaces = getNamespaces();
      for( Iterator prefixes = namespaces.keySet().iterator();prefixes
         .hasNext(); )
      {
         String prefix = (String)prefixes.next();
         e.declareNamespace( prefix, (String)namespaces.get( prefix ) );
      }
      return e;
   }

   /**
    * An iterator that never returns any node.
    */
   private class EmptyChildIterator implements Iterator<Node>
   {
      public boolean hasNext()
      {
         return false;
      }

      public Node next()
      {
         // Returns null instead of throwing NoSuchElementException, but hasNext is always false.
         return null;
      }

      public void remove()
      {}
   }

}
