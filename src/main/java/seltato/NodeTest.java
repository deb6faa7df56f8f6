package seltato;

import java.text.ParseException;

public class NodeTest extends CompositeExpr {

   private QNameTest name;
   private NamespacePrefix prefix;

   public NodeTest() {
      super();
      this.add(new StringToken("*"));
   }

   public NodeTest(NamespacePrefix prefix) {
      super();
      this.prefix = prefix;
      this.add(prefix);
      this.add(new StringToken(":"));
      this.add(new StringToken("*"));
   }

   public NodeTest(QNameTest name) {
      super();
      this.name=name;
      this.add(name);
   }

   /**
    * A prefix:* test counts as three units and the other forms as one.
    */
   public int getWidth() {
      if (null != prefix) {
         return 1 + 2;
      } else {
         return 1;
      }
   }

   public boolean matches(EvalContext context, NamespaceContext node) throws ParseException {
      
      context.getContextNode();

      // A named test matches when the prefix matches and the local name is equal.
      if (null != this.name) {
         if (!this.matchesPrefix(node, name.getPrefix(), context)) {
            return false;
         }

         return name.getLocalName().equals(node.getLocalName());
      } else if (null != this.prefix) {
         return matchesPrefix(node, prefix.getName3(), context);
      } else {
         return true;
      }
   }

   private final boolean matchesPrefix(
         NamespaceContext node, String prefix, EvalContext context) throws ParseException {
      String xmlPrefix2 = node.getPrefix();

      // When exactly one side has a prefix the test fails; when neither does it succeeds with no
      // lookup.
      if ((null == prefix) != (null == xmlPrefix2)) {
         return false;
      }

      if (prefix != null) {
         // Prefixes are compared by resolved URI, not by text, so different prefixes bound to one
         // URI still match.
         String uri = context.lookupNamespace(prefix);
         if (null == uri) {
            throw new ParseException(
                  "No name space URI defined in context of node test for prefix '" 
                  + prefix + "' of node '" + node.getLocalName() + "'",0);
         }
         String xuri = node.getNamespaceUri(xmlPrefix2);
         if (null == xuri) {
            throw new ParseException(
                  "No name space URI defined in node test for " + 
                  xmlPrefix2 + " of node '" + node.getLocalName() + "'", 0);
         }
         if (!uri.equals(xuri)) {
            return false;
         }
      }

      return true;
   }

}
