/*
 * The name is the text of the first child, which must be a StringToken or the cast fails.
 */
package seltato;

/**
 * FunctionName     := QName.RestrictedQName - (NodeTypeTest | NodeTest)
 */
public class FunctionName extends CompositeExpr {

   public String getName() {
      return ((StringToken) this.get(0)).getText();
   }
   
}
