/*
 * Evaluates an XPath core-library function call. evaluate() dispatches on the function name,
 * checks the argument count, evaluates only the arguments that function needs, and hands the
 * values to a private helper. The name and the argument expressions are also added as children, so
 * size() and dump() walk the same tree. Every error, including unknown and unimplemented
 * functions, surfaces as a ParseException with offset 0. Calls without an argument that need the
 * context node wrap it in a one-node NodeSet, so the node-set conversions apply.
 */
package seltato;

import java.text.ParseException;
import java.util.StringTokenizer;

public class FunctionCall extends CompositeExpr {

   private FunctionName name;
   
   private OrExpr[] arguments;
   
   public FunctionCall(FunctionName name, OrExpr[] arguments) {
      super();
      this.name = name;
      this.arguments = arguments;
      // Children are the name followed by the arguments in call order; arguments must not be null,
      // since its length is read.
      this.add(name);
      for (int i=0; i<arguments.length; i++) {
         this.add(arguments[i]);
      }
   }

   public int textLength() {
      // Starts at 3 and adds each argument's step count, plus one for every argument after the
      // first; e.g. two arguments with step counts 2 and 4 give 3+2+4+1 = 10, and no arguments
      // give 3.
      int  l = 3;
      for (int i=0; i<this.arguments.length; i++) {
         l += this.arguments[i].getStepCount();
         if (i>0) {
            l++;
         }
      }
      return l;   
   }

   /**
    *     FunctionCall:       
    *         FunctionName    ( )    
    *         FunctionName    ( ArgumentList ) 
    */
   public Value evaluate(EvalContext context) throws ParseException {
      // Names are matched in a fixed if-chain, and the argument count is checked before any
      // argument is evaluated, so a call with the wrong count never evaluates its arguments.
      String name=this.name.getName(); 
      int length=this.arguments.length;
      // last() and position() take no arguments and read values that the caller stored in the
      // context.
      if (name.equals("last")) {
         if (length != 0) {
            throw new ParseException("The last() function takes 0 arguments, not " 
                  + length,0);
         }
         return evalLast(context); 
      }
      if (name.equals("position")) {
         if (length != 0) {
            throw new ParseException("The position() function takes 0 arguments, not " 
                  + length,0);
         }
         return evalPosition(context); 
      }
      if (name.equals("count")) {
         if (length != 1) {
            throw new ParseException("The count() function takes 1 argument, not " 
                  + length,0);
         }
         Value val = this.arguments[0].evaluate(context);
         // The argument must evaluate to a NodeSet; a string or number is rejected rather than
         // converted.
         if (!(val instanceof NodeSet)) {
            throw new ParseException(
                  "Cannot convert first argument of the count() function from "
                  + val.getClass().getName() + " to a node set.",0);
         }
         return count((NodeSet) val); 
      }
      if (name.equals("local-name")) {
         if (length>1) {
            throw new ParseException("The local-name() function takes 0 or 1 argument, not " 
                  + length,0);
         }
         // With one argument the first node of that set is used; with none, a null set tells the
         // helper to use the context node.
         if (length > 0) {
            Value val = this.arguments[0].evaluate(context);
            if (!(val instanceof NodeSet)) {
               throw new ParseException(
                     "Cannot convert first argument of the local-name() function from "
                     + val.getClass().getName() + " to a node set.",0);
            }
            return localName(context,(NodeSet) val); 
         } 
         return localName(context,null); 
      }
      if (name.equals("namespace-uri")) {
         if (length>1) {
            throw new ParseException("The namespace-uri function() takes 0 or 1 argument, not " 
                  + length,0);
         }
         // Same argument handling as local-name().
         if (length > 0) {
            Value val = this.arguments[0].evaluate(context);
            if (!(val instanceof NodeSet)) {
               throw new ParseException(
                     "Cannot convert first argument of the namespace-uri() function from "
                     + val.getClass().getName() + " to a node set.",0);
            }
            return namespaceUri(context,(NodeSet) val); 
         } 
         return namespaceUri(context,null); 
      }
      if (name.equals("name")) {
         if (length>1) {
            throw new ParseException("The name() function takes 0 or 1 argument, not " 
                  + length,0);
         }
         if (length > 0) {
            Value val = this.arguments[0].evaluate(context);
            if (!(val instanceof NodeSet)) {
               throw new ParseException(
                     "Cannot convert first argument of the name() function from "
                     + val.getClass().getName() + " to a node set.",0);
            }
            return name(context,(NodeSet) val); 
         } 
         return name(context,null); 
      }
      if (name.equals("string")) {
         if (length>1) {
            throw new ParseException("The string() function takes 0 or 1 argument, not " 
                  + length,0);
         }
         if (length > 0) {
            // Any value type is accepted and converted with asString().
            return this.arguments[0].evaluate(context).asString(); 
         }
         // The context node is wrapped in a one-node set, so its string value comes from the
         // NodeSet conversion.
         NodeSet ns=new NodeSet();
         ns.addUnique(context.getContextNode());
         return ns.asString();
      }
      if (name.equals("boolean")) {
         if (length != 1) {
            throw new ParseException("The boolean() function takes 1 argument, not " 
                  + length,0);
         }
         // Converts any value with asBoolean(); for a node set that means non-empty.
         return this.arguments[0].evaluate(context).asBoolean();
      }
      if (name.equals("not")) {
         if (length != 1) {
            throw new ParseException("The not() function takes 1 argument, not " 
                  + length,0);
         }
         Value arg=this.arguments[0].evaluate(context); 
         // Negates the boolean conversion of the argument.
         return new BooleanValue(!arg.asBoolean().getValue());
      }
      if (name.equals("true")) {
         if (length != 0) {
            throw new ParseException("The true() function takes 0 arguments, not " 
                  + length,0);
         }
         return new BooleanValue(true);
      }
      if (name.equals("false")) {
         if (length != 0) {
            throw new ParseException("The false() function takes 0 arguments, not " 
                  + length,0);
         }
         return new BooleanValue(false);
      }
      if (name.equals("number")) {
         if (length>1) {
            throw new ParseException("The number() function takes 0 or 1 argument, not " 
                  + length,0);
         }
         if (length > 0) {
            return this.arguments[0].evaluate(context).asNumber(); 
         }
         // With no argument, the context node's string value is converted to a number.
         NodeSet ns=new NodeSet();
         ns.addUnique(context.getContextNode());
         return ns.asNumber();
      }
      if (name.equals("here")) {
         if (length != 0) {
            throw new ParseException("The here() function takes 0 arguments, not " 
                  + length,0);
         }
         // here() needs the here node to be set on the context.
         return here(context);
      }
      if (name.equals("substring")) {
         if (length != 2 && length != 3) {
            throw new ParseException(
                  "The substring() function takes 2 or 3 arguments, not " + length,0);
         }
         // substring() evaluates its own arguments.
         return substring(context);
      }      
      if (name.equals("starts-with")) {
         if (length != 2) {
            throw new ParseException(
                  "The starts-with() function takes 2 arguments, not " + length,0);
         }
         // Both arguments are evaluated, first then second, before the comparison.
         return startsWith(
               this.arguments[0].evaluate(context),this.arguments[1].evaluate(context));
      }
      if (name.equals("contains")) {
         if (length != 2) {
            throw new ParseException(
                  "The contains() function takes 2 arguments, not " + length,0);
         }
         return contains(
               this.arguments[0].evaluate(context),this.arguments[1].evaluate(context));
      }
      if (name.equals("string-length")) {
         if (length != 1) {
            throw new ParseException(
                  "The string-length() function takes 1 arguments, not " + length,0);
         }
         // The length is String.length(), which counts UTF-16 code units, so a character outside
         // the Basic Multilingual Plane counts as 2.
         return new NumberValue(arguments[0].evaluate(context).asString().length());
      }
      if (name.equals("normalize-space")) {
         // Without an argument the string value of the context node is normalized.
         Value val=null; 
         if (length==0) {
            NodeSet ns=new NodeSet();
            ns.addUnique(context.getContextNode());
            val=ns;
         }
         else if (length==1) {
               val= this.arguments[0].evaluate(context);
         } else {
            throw new ParseException(
                  "The normalize-space() function takes 0 or 1 argument, not " + length,0);
         }
         // Any count other than 0 or 1 was rejected above, so val is set here.
         return normalizeSpace(val);
      }
      // These core functions are recognized by name but always fail at evaluation.
      if (name.equals("id")) {
         throw new ParseException("id function not implemented",0);
      }
      if (name.equals("concat")) {
         throw new ParseException("concat function not implemented",0);
      }
      if (name.equals("substring-before")) {
         throw new ParseException("substring-before function not implemented",0);
      }
      if (name.equals("substring-after")) {
         throw new ParseException("substring-after function not implemented",0);
      }
      if (name.equals("translate")) {
         throw new ParseException("translate function not implemented",0);
      }
      if (name.equals("lang")) {
         throw new ParseException("lang function not implemented",0);
      }
      if (name.equals("sum")) {
         throw new ParseException("sum function not implemented",0);
      }
      if (name.equals("floor")) {
         throw new ParseException("floor function not implemented",0);
      }
      if (name.equals("ceiling")) {
         throw new ParseException("ceiling function not implemented",0);
      }
      if (name.equals("round")) {
         throw new ParseException("round function not implemented",0);
      }
      // Any other name, including a prefixed one, ends here.
      throw new ParseException("Unresolved function " + name,0);
   }

   
   /**
    *     last ( )
    */
   private final NumberValue evalLast(EvalContext context) {
      // Reports the context size supplied by the evaluation context.
      return new NumberValue(context.getContextSize());
   }

   /**
    *     position ( )
    */
   private final NumberValue evalPosition(EvalContext context) {
      // Reports the position held by the evaluation context.
      return new NumberValue(context.getPosition());
   } 

   /**
    *     contains (  string ,  string )  
    */
   private final BooleanValue contains(Value arg1, Value arg2) {
      // A null argument yields false.
      if (arg1==null || arg2 == null) {
         return new BooleanValue(false);
      }
      String s1=arg1.asString().toString();
      String s2=arg2.asString().toString();
      if (s1==null || s2 == null) {
         return new BooleanValue(false);
      }
      // An empty second string is found at index 0, so contains(x, '') is true.
      int i=s1.indexOf(s2); 
      return new BooleanValue(i>-1);
   }

   /**
    *     starts-with (  string ,  string )  
    */
   private final BooleanValue startsWith(Value arg1, Value arg2) {
      if (arg1==null || arg2 == null) {
         return new BooleanValue(false);
      }
      String s1=arg1.asString().toString();
      String s2=arg2.asString().toString();
      if (s1==null || s2 == null) {
         return new BooleanValue(false);
      }
      // startsWith with an empty prefix is true for any string.
      return new BooleanValue(s1.startsWith(s2));
   }
   
   /**
    *     substring (  string ,  number ,  number ) 
    */
   private final StringValue substring(EvalContext context) throws ParseException {
      Value[] vals = new Value[this.arguments.length];
      // The two or three arguments are all evaluated in order before any conversion.
      for (int i=0; i<this.arguments.length; i++) {
         vals[i]=this.arguments[i].evaluate(context);
      }
      // XPath 1.0: the characters at positions p with round(start) <= p < round(start) +
      // round(length), counted from 1; e.g. substring('abcdef', 2, 4) is "bcde".
      String s = vals[0].asString().toString();
      // Adding 0.5 and flooring rounds halves upward: 1.5 gives 2 and -0.5 gives 0.
      double start = Math.floor(vals[1].asNumber().getValue() + 0.5);
      // Without a length the end is positive infinity, so the rest of the string is taken.
      double end = vals.length < 3 ? Double.POSITIVE_INFINITY
            : start + Math.floor(vals[2].asNumber().getValue() + 0.5);
      StringBuilder sb = new StringBuilder();
      // Positions count from 1, and a NaN start or end makes both comparisons false, which yields
      // an empty string. Example: substring('12345', 1.5, 2.6) has start 2 and end 2+3 = 5, giving
      // 234.
      for (int p = 1; p <= s.length(); p++) {
         if (p >= start && p < end) {
            sb.append(s.charAt(p - 1));
         }
      }
      return new StringValue(sb.toString());
   }

   /**
    *    normalize-space (string?)  
    *    Returns the argument string with whitespace normalized by stripping 
    *    leading and trailing whitespace and replacing sequences of whitespace characters by a 
    *    single space. Whitespace characters are the same as those allowed by the S production 
    *    in XML.
    */
   private final StringValue normalizeSpace(Value val) throws ParseException {
      String s = val.asString().toString();
      StringBuilder sb = new StringBuilder();
      // Splitting on space, tab, CR and LF drops empty tokens, so leading, trailing and repeated
      // whitespace vanish; the tokens are rejoined with single spaces, e.g. '  a \t b\n' becomes
      // 'a b', and all-whitespace input becomes ''.
      StringTokenizer st = new StringTokenizer(s," \t\r\n");
      while(st.hasMoreTokens()) {
         sb.append(st.nextToken());
         if (st.hasMoreTokens()) {
            sb.append(' ');
         }
      } 

      return new StringValue(sb.toString());    
   }
   
   
   /**
    *     count ( NodeSet )
    */
   private final NumberValue count(NodeSet val) {
      // Counts the nodes in the set; an empty set gives 0.
      return new NumberValue(val.size());
   }

   /**
    *     local-name ( NodeSet )
    */
   private final StringValue localName(EvalContext context, NodeSet val) {
      Node node=null;
      // A null set means the function was called without an argument; an empty set leaves node
      // null.
      if (null==val) {
         node=context.getContextNode();
      } else if (!val.isEmpty()) {
         node=val.get(0);
      }
      if (node == null) {
         return new StringValue(""); 
      }
      // Nodes that are not NamespaceContext have no name here and give the empty string.
      if (!(node instanceof NamespaceContext)) {
         return new StringValue("");
      }
      return new StringValue(((NamespaceContext) node).getLocalName());
   }

   /**
    *     namespace-uri ( NodeSet )
    */
   private final StringValue namespaceUri(EvalContext context, NodeSet val) {
      Node node=null;
      if (null==val) {
         node=context.getContextNode();
      } else if (!val.isEmpty()) {
         node=val.get(0);
      }
      if (node == null) {
         return new StringValue(""); 
      }
      if (!(node instanceof NamespaceContext)) {
         return new StringValue("");
      }
      // The URI is looked up through the node's own prefix; an attribute without a prefix has
      // no namespace.
      String pref = ((NamespaceContext) node).getPrefix();
      String uri = (null == pref && node instanceof XmlAttribute) ? null
            : ((NamespaceContext) node).getNamespaceUri(pref);
      // An unresolved prefix also ends as the empty string.
      return new StringValue(null == uri ? "" : uri);
   }

   /**
    *     name ( NodeSet )
    */
   private final StringValue name(EvalContext context, NodeSet val) {
      Node node=null;
      if (null==val) {
         node=context.getContextNode();
      } else if (!val.isEmpty()) {
         node=val.get(0);
      }
      if (node == null) {
         return new StringValue(""); 
      }
      if (!(node instanceof NamespaceContext)) {
         return new StringValue("");
      }
      String pref = ((NamespaceContext) node).getPrefix();
      String name= ((NamespaceContext) node).getLocalName();
      // The prefix is kept as written on the node, not resolved: prefix x and local name a give
      // x:a, and no prefix gives just a.
      if (null != pref) {
         name = pref + ":" + name;
      }
      return new StringValue(name);
   }
   
   /**
    *     here ( )
    */
   private final NodeSet here(EvalContext context) throws ParseException {
      // The result is a NodeSet, so here() can feed count(), name() and the other node-set
      // functions.
      Node node=context.getHereNode();
      if (null == node) {
         throw new ParseException("No node for here() function was set.",0);
      } 
      NodeSet ns = new NodeSet();
      ns.addUnique(node);
      return ns;
   }
   
}
