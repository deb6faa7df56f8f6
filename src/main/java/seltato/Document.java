package seltato;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * An XML document that basically contains a single root element.
 */
public class Document extends XmlNode
{

   /**
    * The single root element of the document.
    */
   private Element element;

   public Document( Element element )
   {
      this.element = element;
   }

   /**
    * A document has no attributes.
    */
   @Override
   public NodeSet getAttributeNodes()
   {
      return new NodeSet();
   }

   /**
    * Gets the root element of an XML document.
    */
   @Override
   public NodeSet getChildren()
   {
      // A new set is built on each call, so changes to it do not affect the document.
      NodeSet set = new NodeSet();
      set.addUnique( element );
      return set;
   }

   /**
    * Gets the namespace of a specified prefix.
    * @see NamespaceContext#getNamespaceUri(String)
    * @see Element#getNamespaceUri(String)
    */
   @Override
   public String getNamespaceUri( String prefix )
   {
      return element.getNamespaceUri( prefix );
   }

   /**
    * A document has no namespaces.
    */
   @Override
   public TreeMap<String, String> getNamespaces()
   {
      // Callers must expect null here, as Element.getNamespaces does.
      return null;
   }

   /**
    * Encodes the root element.
    */
   @Override
   public String toXml() throws ParseException
   {
      return element.toXml();
   }

}
