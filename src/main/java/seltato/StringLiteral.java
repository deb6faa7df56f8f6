/*
 * Keeps the literal token as its child and its value with the first and last characters removed,
 * so 'ab' in quotes gives ab.
 */
package seltato;

public class StringLiteral extends CompositeExpr {

   private StringValue value;
   
   public StringLiteral(String v) {
      // v includes the ' or "
      value=new StringValue(v.substring(1,v.length()-1));
      this.add(new StringToken(v));
   }

   public StringValue getValue() {
      return value;
   }

   public int length() {
      return 1;
   }

}
