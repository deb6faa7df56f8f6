package seltato;

import java.text.ParseException;

/**
 * Evaluates an inner expression as a predicate.
 */
public class ComparisonExpr extends CompositeExpr
{
   /** The inner expression. */
   private OrExpr inner;

   /**
    * Creates a predicate for an inner expression.
    * @param inner is the inner expression.
    */
   public ComparisonExpr( OrExpr inner )
   {
      this.inner = inner;
   }

   /**
    * Gets the step count of the inner expression plus two.
    */
   public int getStepCount()
   {
      int thisSteps = inner.getStepCount();
      // Two extra steps are counted for the brackets around the inner expression.
      return thisSteps + 2;
   }

   /**
    * Evaluates the inner expression. A number result is compared with the
    * context position; any other result is converted to a boolean.
    */
   public boolean evaluate( EvalContext context ) throws ParseException
   {
      Value value = inner.evaluate( context );
      if( value instanceof NumberValue )
      {
         NumberValue number = (NumberValue)value;
         // A number predicate such as [2] selects the node whose context position equals it.
         double d = number.compareTo( new NumberValue( context
            .getPosition() ) );
         return 0 == d;
      }
      else
         return value.toBooleanValue().getBoolean();
   }

}
