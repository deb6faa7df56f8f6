package seltato;

import java.text.ParseException;
import java.util.TreeMap;

/**
 * An abstract class for a node within an XML document. It can be an
 * element, text within an element or attribute node of an element.
 */
public abstract class XmlNode extends Node
{
   /**
    * Creates an XML document.
    * @return an XML document containing this node.
    */
   public abstract String toXml() throws ParseException;

   /**
    * Gets all namespaces that are valid within this XML node, because they
    * have been declared by this node or one of its parents and were not
    * overriden by descendants.
    */
   public abstract TreeMap<String, String> getNamespaces();

}
