/*
 * Serializes and applies an XPath Filter 2.0 transform built from filters that each hold an XPath,
 * its namespace bindings and an operation. toElement writes one XPath child per filter. transform
 * starts from all descendants of the document and evaluates each XPath at the document root. It
 * widens the selected nodes to their subtrees and intersects, subtracts or unites them with the
 * running set in filter order. Finally it keeps only the input nodes that remain in that set.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

/**
 * The XPath Filter 2.0 transform.
 */
public class FilterTransform extends DsigTransform
{
   private final TransformFilter[] filters;

   public FilterTransform( TransformFilter[] filters, String prefix )
   {
      super( FILTER2, prefix );
      this.filters = filters;
   }

   @Override
   public Element toElement()
   {
      Element e = super.toElement();
      for( TransformFilter f : filters )
      {
         Element x = new Element( "dsig-xpath", "XPath" );
         x.declareNamespace( "dsig-xpath", FILTER2 );
         for( Map.Entry<String, String> ns : f.namespaces.entrySet() )
            x.declareNamespace( ns.getKey(), ns.getValue() );
         x.setAttribute( "Filter", f.operation );
         x.addText( new XmlTextNode( f.xpath, true ) );
         e.addChild( x );
      }
      return e;
   }

   /**
    * Evaluates each XPath at the document and combines the subtrees of the selected nodes by its
    * operation; the result is the input nodes that remain in the combined set.
    */
   @Override
   public NodeSet transform( Document root, NodeSet nodes, NodeCache cache ) throws ParseException
   {
      // The starting set is every descendant of the document, so a first subtract or intersect
      // acts on the whole document.
      NodeSet filter = root.getAllDescendants();
      for( TransformFilter f : filters )
      {
         NamespaceBindings ns = new NamespaceBindings();
         for( Map.Entry<String, String> e : f.namespaces.entrySet() )
            ns.addNamespace( e.getKey(), e.getValue() );
         // Each XPath is evaluated with the document as context node, context size and position 1,
         // and no here() node.
         Value v = XPathParser.parse( f.xpath ).evaluate( new EvalContext( root, 1, 1, null, ns ) );
         if( !( v instanceof NodeSet ) )
            throw new ParseException( "XPath filter does not give a node set: " + f.xpath, 0 );
         NodeSet subtrees = new NodeSet();
         for( Iterator<Node> it = ((NodeSet)v).iterator();it.hasNext(); )
         {
            Node n = it.next();
            subtrees.add( n );
            subtrees.addAll( n.getAllDescendants() );
         }
         // Filter order matters: a union after a subtract can bring removed nodes back.
         if( "intersect".equals( f.operation ) )
            filter = NodeSet.intersect( filter, subtrees );
         else if( "subtract".equals( f.operation ) )
            filter = NodeSet.difference( filter, subtrees );
         else if( "union".equals( f.operation ) )
            filter = NodeSet.union( filter, subtrees );
         else
            throw new ParseException( "Unknown XPath filter operation " + f.operation, 0 );
      }
      return NodeSet.intersect( nodes, filter );
   }
}
