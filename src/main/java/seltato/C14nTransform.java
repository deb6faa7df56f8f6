package seltato;

/**
 * A canonicalization transform, inclusive or exclusive; canonicalizing is done when the reference
 * is hashed, so the transform leaves the nodes as they are.
 */
public class C14nTransform extends DsigTransform
{
   private final boolean inclusive;

   /**
    * @param inclusive is true for inclusive and false for exclusive canonicalization.
    */
   public C14nTransform( boolean inclusive, String prefix )
   {
      // The algorithm chosen here and isInclusive must stay in step, since both come from the same
      // flag.
      super( inclusive ? C14N : EXC_C14N, prefix );
      this.inclusive = inclusive;
   }

   /** Whether this is inclusive canonicalization. */
   public boolean isInclusive()
   {
      return inclusive;
   }

   @Override
   public NodeSet transform( Document root, NodeSet nodes, NodeCache cache )
   {
      // The nodes pass through unchanged, but the result is a new set rather than the input one.
      NodeSet result = new NodeSet();
      result.addAll( nodes );
      return result;
   }
}
