/*
 * Base for expressions that yield node sets; the one-argument evaluate delegates to the
 * two-argument form with a null cache.
 */
package seltato;

import java.text.ParseException;

public abstract class NodeSetExpression extends CompositeExpr {

   public abstract int getPriority();

   public abstract NodeSet evaluate(EvalContext context, NodeCache cache) throws ParseException;

   public NodeSet evaluate(EvalContext context) throws ParseException {
      return evaluate(context, null);
   }
   
}
