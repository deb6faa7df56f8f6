/*
 * Node-type test of a step such as text() or node(). The constructor maps the type name to a code,
 * matches() checks a node against that code, and the static matchesPrincipal() checks a node
 * against a step's principal node type.
 */
package seltato;

import java.text.ParseException;

public class NodeTypeTest extends CompositeExpr {

   // 4 = comment, 5 = text, 6 = processing-instruction, 7 = node
   private int nodeType;

   public NodeTypeTest(String type) throws ParseException {
      super();
      if (type.equals("comment")) {
         nodeType=4; 
      } else if (type.equals("text")) {
         nodeType=5; 
      } else if (type.equals("processing-instruction")) {
         nodeType=6; 
      } else if (type.equals("node")) {
         nodeType=7; 
      } else {
         // Any other name, including an empty one, is rejected when the tree is built.
         throw new ParseException("Unknown node type "+type,0);
      }
      this.add(new StringToken(type));
   }

   public int getNodeType() {
      return nodeType;
   }

   /**
    * The parser drops comments and processing instructions, so those tests match no node.
    */
   public boolean matches(Node node) throws ParseException {
      if (nodeType == 5) {
         return node instanceof XmlTextNode;
      } else if (nodeType == 7) {
         // node() accepts every node, whatever its class.
         return true;
      } else if (nodeType == 4) {
         return false;
      } else if (nodeType == 6) {
         return false;
      }
      // Reached only if nodeType holds a value that none of the branches handle; the constructor
      // assigns only 4 to 7.
      throw new ParseException("Illegal node type: " + nodeType,0);
   }

   // principal node types: 1 = attribute, 2 = name-space, 3 = element
   public static boolean matchesPrincipal(Node node, int principalNodeType) throws ParseException {
      if (principalNodeType == 1) {
         return (node instanceof XmlAttribute);
      } else 
         if (principalNodeType == 2) {
         throw new ParseException("Principal node type name-space not supported.",0);
      } else if (principalNodeType == 3) {
         return (node instanceof Element);
      }
      throw new ParseException("Illegal principal node type: " + principalNodeType,0);
   }
   
   
   
   
   public int length() {
      // Counted as one token.
      return 1;
   }

}
