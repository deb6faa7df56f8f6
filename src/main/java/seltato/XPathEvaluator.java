package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

/**
 * Selects an element by an XPath expression.
 */
public final class XPathEvaluator
{
   /**
    * Evaluates an XPath at a context element. Prefixes resolve to the namespaces declared anywhere
    * in the document, and dsig and xades to the XMLDSig and XAdES 1.3.2 namespaces unless the
    * document binds them otherwise.
    * @return the first element selected, or null if none is.
    * @exception ParseException if the XPath has a syntax error or cannot be evaluated.
    */
   public static Element selectElement( Element contextNode, String xpath ) throws ParseException
   {
      OrExpr expr = XPathParser.parse( xpath );
      NamespaceBindings namespaces = new NamespaceBindings();
      // Set before the document's own prefixes, which the loop below adds afterwards.
      namespaces.addNamespace( "dsig", "http://www.w3.org/2000/09/xmldsig#" );
      namespaces.addNamespace( "xades", "http://uri.etsi.org/01903/v1.3.2#" );
      Node top = contextNode;
      // Climbs to the topmost element so that declarations anywhere in the document count.
      while( top.getParent() instanceof Element )
         top = top.getParent();
      NodeSet all = top.getAllDescendants();
      // Prepended so the root's own declarations are read as well, ahead of its descendants'.
      all.prepend( top );
      for( Iterator<Node> it = all.iterator();it.hasNext(); )
      {
         Node n = it.next();
         if( n instanceof Element )
            for( Map.Entry<String, String> e : ((Element)n).getNamespaces().entrySet() )
               if( e.getKey().length() > 0 )
                  namespaces.addNamespace( e.getKey(), e.getValue() );
      }
      Value result = expr.evaluate( new EvalContext( contextNode, 1, 1, null, namespaces ) );
      if( result instanceof NodeSet )
         for( Iterator<Node> it = ((NodeSet)result).iterator();it.hasNext(); )
         {
            Node n = it.next();
            if( n instanceof Element )
               return (Element)n;
         }
      return null;
   }
}
