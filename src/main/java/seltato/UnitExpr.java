package seltato;

public class UnitExpr extends CompositeExpr {

   /**
    * Kind constant shared by the literal expression classes.
    */
   public int getKind() {
      return 1;
   }

}
