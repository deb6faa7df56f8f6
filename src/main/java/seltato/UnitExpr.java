package seltato;

public class UnitExpr extends CompositeExpr {

   /**
    * A variable reference has length 1, as a literal has.
    */
   public int length() {
      return 1;
   }

}
