/*
 * Name test of a location step, in one of three forms: any name, prefix with wildcard, or
 * qualified name. matches() checks the namespace through matchesPrefix and, for the qualified
 * form, the local name too. Prefixes resolve through the evaluation context, so an unbound test
 * prefix fails at match time rather than at construction.
 */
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

   public int getWidth() {
      // Counts the tokens of the form: prefix, colon and star give 3; the other forms are one
      // token.
      if (null != prefix) {
         return 1 + 2;
      } else {
         return 1;
      }
   }

   public boolean matches(EvalContext context, NamespaceContext node) throws ParseException {
      
      context.getContextNode();

      if (null != this.name) {
         if (!this.matchesPrefix(node, name.getPrefix(), context)) {
            return false;
         }

         return name.getLocalName().equals(node.getLocalName());
      } else if (null != this.prefix) {
         return matchesPrefix(node, prefix.getName(), context);
      } else {
         return true;
      }
   }

   private final boolean matchesPrefix(
         NamespaceContext node, String prefix, EvalContext context) throws ParseException {
      String nodePrefix = node.getPrefix();

      // Names are compared by namespace URI (XPath 1.0): a test without a prefix matches only
      // nodes in no namespace, and a prefixed test also matches an element in a default
      // namespace with that URI. An attribute without a prefix is in no namespace.
      String uri = null;
      // With no test prefix, uri stays null and is compared as the empty string.
      if (prefix != null) {
         uri = context.lookupNamespace(prefix);
         if (null == uri) {
            throw new ParseException(
                  "No name space URI defined in context of node test for prefix '" 
                  + prefix + "' of node '" + node.getLocalName() + "'",0);
         }
      }
      String nodeUri = (null == nodePrefix && node instanceof XmlAttribute) ? null
            : node.getNamespaceUri(nodePrefix);
      // A node prefix that the node cannot resolve is an error, not a mismatch.
      if (null != nodePrefix && null == nodeUri) {
         throw new ParseException(
               "No name space URI defined in node test for " + 
               nodePrefix + " of node '" + node.getLocalName() + "'", 0);
      }
      // Null on either side counts as the empty string, so two names in no namespace match.
      if (!(null == uri ? "" : uri).equals(null == nodeUri ? "" : nodeUri)) {
         return false;
      }

      return true;
   }

}
