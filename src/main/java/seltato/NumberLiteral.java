/*
 * Parses a numeric literal once, at construction, into a NumberValue and keeps its text tokens as
 * children.
 */
package seltato;

public class NumberLiteral extends CompositeExpr {

   private NumberValue number;
   
   public NumberLiteral(String integerPart, String fractionPart) {
      super();
      this.add(new StringToken(integerPart));
      this.add(new StringToken("."));
      this.add(new StringToken(fractionPart));
      String v = integerPart +"."+ fractionPart;    
      double val=Double.parseDouble(v) ;
      this.number=new NumberValue(val);
   }

   public NumberLiteral(String v) {
      super();
      this.add(new StringToken(v));
      // Long.parseLong throws NumberFormatException for text outside the long range or with
      // non-digit characters.
      long val = Long.parseLong(v) ;
      this.number=new NumberValue(val);
   }

   public NumberValue getNumber() {
      return number;
   }

   public int length() {
      return 1;
   }

}
