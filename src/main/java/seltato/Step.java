/*
 * Location step that pairs either a name test or a node-type test with filtering: filter() takes
 * candidate nodes, keeps those that pass the test in their input order, and drops duplicates.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;

public class Step extends CompositeExpr {

   private NodeTest nodeTest;
   private NodeTypeTest typeTest;
   private StringLiteral argument;
   
   
   public Step(NodeTest nodeTest) { 
      super();
      this.nodeTest = nodeTest;
   }

   public Step(NodeTypeTest typeTest, StringLiteral argument) { 
      super();
      this.typeTest=typeTest;
      this.argument=argument;
   }

   public int getCost() {
      // Each constructor sets one of nodeTest and typeTest; the other stays null.
      if (null!=nodeTest) {
         return nodeTest.getWidth();
      } 
      // Type-test cost adds the type name length plus 2 for "()" or 3 with a literal argument.
      return typeTest.length()+(null==argument ? 2 : 3);
   }

   public NodeSet filter(
         EvalContext context, int principalNodeType, NodeSet ns) throws ParseException {
      NodeSet ns2 = new NodeSet();
      Iterator<Node> it = ns.iterator();
      while(it.hasNext()) {
         Node node= it.next();
         if (null != typeTest) {
            if (typeTest.matches(node))
               ns2.addUnique(node);
         } else {
            // The principal-type check runs first, so that only attribute or element nodes reach
            // the NamespaceContext cast.
            if (!NodeTypeTest.matchesPrincipal(node, principalNodeType)) {
               continue;
            }
            if (nodeTest.matches(context,(NamespaceContext) node)) { 
               ns2.addUnique(node);
            }
         }
      }
      return ns2;
   }

}
