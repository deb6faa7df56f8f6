package seltato;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Expression node for an XPath function call; the name and each argument are also added as
 * children, name first, so the generic child list mirrors the source order.
 */
public class FunctionCall extends CompositeExpr {

   private FunctionName name;
   
   private OrExpr[] arguments;
   
   public FunctionCall(FunctionName name, OrExpr[] arguments) {
      super();
      this.name = name;
      this.arguments = arguments;
      this.add(name);
      for (int i=0; i<arguments.length; i++) {
         this.add(arguments[i]);
      }
   }

   /**
    * Counts the name, the two parentheses and each argument's steps, plus one for every comma
    * after the first argument; e.g. two one-step arguments give 3 + 1 + 1 + 1 = 6.
    */
   public int textLength() {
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
      // Dispatch is by exact, case-sensitive name; every branch checks the argument count before
      // evaluating any argument, so a wrong arity fails without side effects.
      String name=this.name.getName2(); 
      int length=this.arguments.length;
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
         // count() only accepts a node set; a string or number argument is rejected rather than
         // converted.
         Value val = this.arguments[0].evaluate(context);
         if (!(val instanceof NodeSet)) {
            throw new ParseException(
                  "Cannot convert first argument of the count() function from "
                  + val.getClass().getName() + " to a node set.",0);
         }
         return count2((NodeSet) val); 
      }
      if (name.equals("local-name")) {
         if (length>1) {
            throw new ParseException("The local-name() function takes 0 or 1 argument, not " 
                  + length,0);
         }
         if (length > 0) {
            Value val = this.arguments[0].evaluate(context);
            if (!(val instanceof NodeSet)) {
               throw new ParseException(
                     "Cannot convert first argument of the local-name() function from "
                     + val.getClass().getName() + " to a node set.",0);
            }
            return localName(context,(NodeSet) val); 
         } 
         // A null node set tells localName to fall back to the context node, which differs from an
         // empty node set that yields "".
         return localName(context,(NodeSet) null); 
      }
      if (name.equals("namespace-uri")) {
         if (length>1) {
            throw new ParseException("The namespace-uri function() takes 0 or 1 argument, not " 
                  + length,0);
         }
         if (length > 0) {
            Value val = this.arguments[0].evaluate(context);
            if (!(val instanceof NodeSet)) {
               throw new ParseException(
                     "Cannot convert first argument of the namespace-uri() function from "
                     + val.getClass().getName() + " to a node set.",0);
            }
            return namespaceUri(context,(NodeSet) val); 
         } 
         return namespaceUri(context,(NodeSet) null); 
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
            return name2(context,(NodeSet) val); 
         } 
         return name2(context,(NodeSet) null); 
      }
      if (name.equals("string")) {
         if (length>1) {
            throw new ParseException("The string() function takes 0 or 1 argument, not " 
                  + length,0);
         }
         if (length > 0) {
            return this.arguments[0].evaluate(context).asString(); 
         }
         // With no argument the context node is wrapped in a one-node set so it gets node-set
         // string conversion.
         NodeSet ns=new NodeSet();
         ns.addUnique(context.getContextNode());
         return ns.asString();
      }
      if (name.equals("boolean")) {
         if (length != 1) {
            throw new ParseException("The boolean() function takes 1 argument, not " 
                  + length,0);
         }
         return this.arguments[0].evaluate(context).asBoolean();
      }
      if (name.equals("not")) {
         if (length != 1) {
            throw new ParseException("The not() function takes 1 argument, not " 
                  + length,0);
         }
         Value arg=this.arguments[0].evaluate(context); 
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
         NodeSet ns=new NodeSet();
         ns.addUnique(context.getContextNode());
         return ns.asNumber();
      }
      if (name.equals("here")) {
         if (length != 0) {
            throw new ParseException("The here() function takes 0 arguments, not " 
                  + length,0);
         }
         return here2(context);
      }
      if (name.equals("substring")) {
         // This checks this.arguments.length directly, which is the same value as length.
         if (arguments.length != 3) {
            throw new ParseException(
                  "The substring() function takes 3 arguments, not " + length,0);
         }
         return substring2(context);
      }      
      if (name.equals("starts-with")) {
         if (length != 2) {
            throw new ParseException(
                  "The starts-with() function takes 2 arguments, not " + length,0);
         }
         return startsWith(
               this.arguments[0].evaluate(context),this.arguments[1].evaluate(context));
      }
      if (name.equals("contains")) {
         if (length != 2) {
            throw new ParseException(
                  "The contains() function takes 2 arguments, not " + length,0);
         }
         return contains2(
               this.arguments[0].evaluate(context),this.arguments[1].evaluate(context));
      }
      if (name.equals("string-length")) {
         if (length != 1) {
            throw new ParseException(
                  "The string-length() function takes 1 arguments, not " + length,0);
         }
         // The length is taken from the string form of the argument, in UTF-16 code units.
         return new NumberValue(arguments[0].evaluate(context).asString().length());
      }
      if (name.equals("normalize-space")) {
         // A null value is passed on when there is no argument, and normalizeSpace then rejects
         // it.
         Value val=null; 
         if (length==0) {
            //nothing
         }
         else if (length==1) {
               val= this.arguments[0].evaluate(context);
         } else {
            throw new ParseException(
                  "The normalize-space() function takes 0 or 1 argument, not " + length,0);
         }
         return normalizeSpace(val);
      }
      // These core function names are recognized but always fail, so they give a clearer error
      // than "Unresolved function".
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
      throw new ParseException("Unresolved function " + name,0);
   }

   
   /**
    *     last ( )
    */
   private final NumberValue evalLast(EvalContext context) {
      return new NumberValue(context.getContextSize());
   }

   /**
    *     position ( )
    */
   private final NumberValue evalPosition(EvalContext context) {
      return new NumberValue(context.getPosition());
   } 

   /**
    *     contains (  string ,  string )  
    */
   private final BooleanValue contains2(Value arg1, Value arg2) {
      // A null operand yields false instead of an exception.
      if (arg1==null || arg2 == null) {
         return new BooleanValue(false);
      }
      String s1=arg1.asString().toString();
      String s2=arg2.asString().toString();
      if (s1==null || s2 == null) {
         return new BooleanValue(false);
      }
      // An empty second string always matches at index 0, so contains(x, "") is true.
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
      return new BooleanValue(s1.startsWith(s2));
   }
   
   /**
    *     substring (  string ,  number ,  number ) 
    */
   private final StringValue substring2(EvalContext context) throws ParseException {
      // Every argument is evaluated up front, before any type checks.
      Value[] vals = new Value[this.arguments.length];
      for (int i=0; i<this.arguments.length; i++) {
         vals[i]=this.arguments[i].evaluate(context);
      }
      // Position and length must already be number values; strings are not converted here.
      if (!(vals[1] instanceof NumberValue) 
            || !(vals[2] instanceof NumberValue)) {
         throw new ParseException(
               "Cannot convert arguments of the substring() function from "
               + vals[1].getClass().getName() 
               + " or " 
               + vals[2].getClass().getName()
               + " to an xpath-number.",0);
      }
      // The first argument is cast to NodeSet without a check, so any other type throws
      // ClassCastException.
      NodeSet ns = (NodeSet) vals[0];
      if (ns == null || ns.isEmpty()) {
         return new StringValue("");
      }
      Node n = ns.get(0);
      if (n == null) {
         return new StringValue("");
      }
      String s = n.toString();
      // Fractional positions are truncated toward zero.
      int i1 = (int) ((NumberValue) vals[1]).getValue();
      int i2 = (int) ((NumberValue) vals[2]).getValue();
      // Out-of-range bounds give "" rather than being clamped; e.g. for "abcdef", 2 and 4 give
      // "bcd", but any i2 of 6 or more gives "".
      if (i1 <=0 || i2 >= s.length()) {
         return new StringValue(""); 
      }
      return new StringValue(s.substring(i1-1,i2));    
   }

   /**
    *    normalize-space (string?)  
    *    Returns the argument string with whitespace normalized by stripping 
    *    leading and trailing whitespace and replacing sequences of whitespace characters by a 
    *    single space. Whitespace characters are the same as those allowed by the S production 
    *    in XML. The result is XML-escaped; a missing argument is rejected.
    */
   private final StringValue normalizeSpace(Value val) throws ParseException {
      if (null == val) {
         throw new ParseException("normalized-space() was called without parameter",0);
      }
      String s = val.asString().toString();
      // Decoding runs before tokenizing, so whitespace carried as escapes is also collapsed; the
      // output is re-escaped below.
      s=StringUtil.decode(s); 
      StringBuilder sb = new StringBuilder();
      // Only space, tab, CR and LF count as separators, matching the XML S production.
      StringTokenizer st = new StringTokenizer(s," \t\r\n");
      while(st.hasMoreTokens()) {
         sb.append(st.nextToken());
         if (st.hasMoreTokens()) {
            sb.append(' ');
         }
      } 

      int n = sb.length();
      StringBuilder sb2 = new StringBuilder(n);

      for (int i = 0; i < n; i++) { 
         char ch = sb.charAt(i); 
         if (ch == '&') { 
            sb2.append("&amp;"); 
         } else if (ch == '<') { 
            sb2.append("&lt;"); 
         } else if (ch == '>') { 
            sb2.append("&gt;"); 
         } else if (ch == '\r') { 
            sb2.append("&#xD;"); 
         } else { 
            sb2.append(ch); 
         } 
      } 

      return new StringValue(sb2.toString());    
   }
   
   
   /**
    *     count ( NodeSet )
    */
   private final NumberValue count2(NodeSet val) {
      return new NumberValue(val.size());
   }

   /**
    *     local-name ( NodeSet )
    */
   private final StringValue localName(EvalContext context, NodeSet val) {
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
      // The URI is looked up through the node's own prefix, which may be null.
      String pref = ((NamespaceContext) node).getPrefix();
      return new StringValue(((NamespaceContext) node).getNamespaceUri(pref));
   }

   /**
    *     name ( NodeSet )
    */
   private final StringValue name2(EvalContext context, NodeSet val) {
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
      // With no prefix the plain local name is returned.
      if (null != pref) {
         name = pref + ":" + name;
      }
      return new StringValue(name);
   }
   
   /**
    *     here ( )
    */
   private final NodeSet here2(EvalContext context) throws ParseException {
      // The here node must be set in the context up front; it has no fallback.
      Node node=context.getHereNode();
      if (null == node) {
         throw new ParseException("No node for here() function was set.",0);
      } 
      NodeSet ns = new NodeSet();
      ns.addUnique(node);
      return ns;
   }
   
}
