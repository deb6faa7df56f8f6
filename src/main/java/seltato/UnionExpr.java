/*
 * Left-recursive chain of '|' operators whose evaluation merges node sets: the left chain is
 * evaluated first, then the right path, and both must yield node sets.
 */
package seltato;

import java.text.ParseException;

/**
 *     UnionExpr ::= PathExpr | UnionExpr '|' PathExpr   
 */
public class UnionExpr extends CompositeExpr {

   private PathExpr right;
   private UnionExpr left;
   
   public UnionExpr(UnionExpr left, PathExpr right) {
      super();
      this.left = left;
      this.right = right;
      this.add(left);
      this.add(right);
   }

   public UnionExpr(PathExpr right) {
      super();
      this.right = right;
      this.add(this.right);
   }

   
   public int getSize() {
      // Example: for a|b|c with a step count of 1 each, UnionExpr(a) is 1, the next is 1+1+1 = 3,
      // and the outer one is 3+1+1 = 5.
      int l = null==left ? 0 : left.getSize() + 1;
      return l + right.getStepCount();   
   }

   /**
    * UnionExpr ::= PathExpr | UnionExpr '|' PathExpr   
    */
   public Value evaluate(EvalContext context) throws ParseException {
      if (null==left) {
         // A single path is returned as is, even if it is not a node set.
         return right.evaluate(context);
      }
      Value val=left.evaluate(context);
      if (!(val instanceof NodeSet)) {
         throw new ParseException("Union operator cannot work, because " +
               "the type of the left operand is no node set, but "
               + val.getClass().getName(),0);
      }
      NodeSet ns1=(NodeSet) val;
      val=right.evaluate(context); 
      if (!(val instanceof NodeSet)) {
         throw new ParseException("Union operator cannot work, because " +
               "the type of the right operand is no node set, but "
               + val.getClass().getName(),0);
      }
      NodeSet ns2=(NodeSet) val;
      // The union keeps the left nodes first, then appends the right nodes that are not already
      // present.
      return NodeSet.union(ns1,ns2);
   }

}
