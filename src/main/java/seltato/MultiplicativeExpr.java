/*
 * Left-recursive chain of multiplicative operators: a*b*c nests as a MultiplicativeExpr for a*b on
 * the left with c on the right, and evaluation recurses down the left side first.
 */
package seltato;

import java.text.ParseException;

/**
 *     MultiplicativeExpr ::= UnaryExpr | MultiplicativeExpr MultiplyOperator 
 *       UnaryExpr | MultiplicativeExpr 'div' UnaryExpr | MultiplicativeExpr 
 *       'mod' UnaryExpr
 */
public class MultiplicativeExpr extends CompositeExpr {

   private UnaryExpr right;
   private MultiplicativeExpr left;
   private int operator;
   
   public MultiplicativeExpr(MultiplicativeExpr left, UnaryExpr right, int operator) {
      super();
      this.left = left;
      this.right = right;
      this.operator = operator;
      this.add(left);
      this.add(right);
   }

   /**
    * The single-operand form leaves left null and operator 0, so evaluate just passes the
    * operand's value through.
    */
   public MultiplicativeExpr(UnaryExpr right) {
      super();
      this.right = right;
      this.add(this.right);
   }

   
   public int getSize() {
      // Example: for a*b with a unary length of 1 on each side, the inner size is 1 and the outer
      // is 1+1+1 = 3.
      int l = right.length();
      if (null!=left) {
         l += left.getSize() + 1;
      }
      return l;   
   }

   /**
    *     MultiplicativeExpr       ::=       UnaryExpr |  MultiplicativeExpr MultiplyOperator UnaryExpr  |  MultiplicativeExpr 'div' UnaryExpr |  MultiplicativeExpr 'mod' UnaryExpr 
    */
   public Value evaluate(EvalContext context) throws ParseException {
      if (null==left) {
         return right.evaluate(context);
      }
      // Both sides are converted to numbers; operator 11 multiplies, 14 divides, 15 takes the
      // modulus, and any other code throws.
      NumberValue val1=left.evaluate(context).asNumber();
      NumberValue val2=right.evaluate(context).asNumber();
      if (operator==11) {
         return val1.multiply(val2);
      } else if (operator==15) {
         return val1.mod(val2);
      } else if (operator==14) {
         return val1.div(val2);
      }
      throw new ParseException(
            "Illegal operator in MultiplicativeExpr "+ operator,0);
   }

}
