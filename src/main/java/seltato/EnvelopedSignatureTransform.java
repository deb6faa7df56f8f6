/*
 * Implements the enveloped signature transform. Only transformWithSignature does the work: it
 * drops the signature element and all its descendants from the input nodes and keeps the rest. The
 * plain transform always fails because it has no signature element.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;

/**
 * The enveloped signature transform: removes the Signature element and its content.
 */
public class EnvelopedSignatureTransform extends DsigTransform
{
   public EnvelopedSignatureTransform( String prefix )
   {
      super( ENVELOPED, prefix );
   }

   @Override
   public int getType()
   {
      return 0;
   }

   /**
    * Returns the nodes without the signature element and its descendants.
    */
   public NodeSet transformWithSignature( Document root, Element sigElement, NodeSet nodes,
      NodeCache cache ) throws ParseException
   {
      if( null == sigElement )
         throw new ParseException( "Enveloped signature transform without signature element", 0 );
      // The signature element is added to its own descendants so that one contains test per node
      // removes both.
      NodeSet removed = sigElement.getAllDescendants();
      removed.prepend( sigElement );
      NodeSet result = new NodeSet();
      for( Iterator<Node> it = nodes.iterator();it.hasNext(); )
      {
         Node n = it.next();
         if( !removed.contains( n ) )
            result.add( n );
      }
      return result;
   }

   @Override
   public NodeSet transform( Document root, NodeSet nodes, NodeCache cache ) throws ParseException
   {
      throw new ParseException( "The enveloped signature transform needs the signature element", 0 );
   }
}
