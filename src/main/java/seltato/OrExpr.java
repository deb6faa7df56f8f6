package seltato;

import java.text.ParseException;

/**
 * The operation is a boolean OR operation.
 */
public class OrExpr extends CompositeExpr
{
   /** The left hand side could be null. */
   private OrExpr left;

   /** The right side within the OR expression. */
   private AndExpr right;

   /**
    * Tests two compounds.
    * @param left is the left compound and must not be null.
    * @param right is the right compound.
    */
   public OrExpr( OrExpr left, AndExpr right )
   {
      // Both operands become parts of the composite; a null left is added too.
      this.left = left;
      this.right = right;
      add( left );
      add( right );
   }

   /**
    * Creates a single right compound.
    */
   public OrExpr( AndExpr right )
   {
      this.right = right;
      add( this.right );
   }

   /**
    * Gets the joint step count within both compound statements.
    */
   public int getStepCount()
   {
      // A chain a or b or c counts each operand's length plus one per "or"; for lengths 2, 1 and 3
      // that is 8.
      int thisSteps = right.length();
      // There is an additional comparison operator.
      if( null != left )
         thisSteps += left.getStepCount() + 1;
      return thisSteps;
   }

   /**
    * Evaluates this test compound that has possible two operands.
    * Both operands are evaluated; if one of them evaluates to true, the
    * result is also true.
    */
   public Value evaluate( EvalContext context ) throws ParseException
   {
      if( null == left )
         return right.evaluate( context );
      else
      {
         // Both sides are always evaluated, with no short cut, so side effects of the right side
         // always happen.
         boolean leftValue = (left.evaluate( context ).toBooleanValue()
            .getBoolean());
         boolean rightValue = (right.evaluate( context ).toBooleanValue()
            .getBoolean());
         return new BooleanValue( leftValue || rightValue );
      }
   }

}
