package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The result of an XPath expression: a node set, a string, a number or a boolean.
 */
public abstract class Value
{
   public abstract StringValue asString();

   public abstract NumberValue asNumber();

   public abstract BooleanValue asBoolean();

   public abstract String getTypeName();

   public BooleanValue toBooleanValue()
   {
      return asBoolean();
   }

   public NodeSet asNodeSet() throws ParseException
   {
      throw new ParseException( "Cannot convert a " + getTypeName() + " to a node set", 0 );
   }

   /**
    * Compares this value with another as XPath 1.0 (section 3.4) does.
    * @param operator 0 &lt;, 1 &gt;, 2 &lt;=, 3 &gt;=, 9 =, 10 !=.
    * @return a boolean value.
    */
   public Value compare( Value other, int operator ) throws ParseException
   {
      // Two scalars are compared directly by the equality and relational rules in compareScalars.
      if( !( this instanceof NodeSet ) && !( other instanceof NodeSet ) )
         return new BooleanValue( compareScalars( this, other, operator ) );
      // A node set compared with a boolean is compared as a boolean.
      if( this instanceof BooleanValue || other instanceof BooleanValue )
         return new BooleanValue( compareScalars( asBoolean(), other.asBoolean(), operator ) );
      // Otherwise the comparison is true if it holds for any pair of values.
      for( Value a : members( this ) )
         for( Value b : members( other ) )
            if( compareScalars( a, b, operator ) )
               return new BooleanValue( true );
      return new BooleanValue( false );
   }

   /**
    * Existential equality of this value with the nodes of a node set.
    */
   public BooleanValue compareEqual( NodeSet other ) throws ParseException
   {
      // compare always returns a BooleanValue, so these casts cannot fail.
      return (BooleanValue)compare( other, 9 );
   }

   public BooleanValue compareWith( BooleanValue other, int operator ) throws ParseException
   {
      return (BooleanValue)compare( other, operator );
   }

   public BooleanValue compareWith( NumberValue other, int operator ) throws ParseException
   {
      return (BooleanValue)compare( other, operator );
   }

   public BooleanValue compareWith( StringValue other, int operator ) throws ParseException
   {
      return (BooleanValue)compare( other, operator );
   }

   /** The string values of the nodes of a node set, or the value itself. */
   private static List<Value> members( Value v )
   {
      List<Value> list = new ArrayList<Value>();
      // Nodes become StringValues; compareScalars then converts them to number or boolean when the
      // other side needs it.
      if( v instanceof NodeSet )
      {
         for( Iterator<Node> it = ((NodeSet)v).iterator();it.hasNext(); )
            list.add( new StringValue( stringValue( it.next() ) ) );
      }
      else
         list.add( v );
      return list;
   }

   /**
    * The XPath string value of a node: the text of all descendant text nodes, unescaped, or the
    * value of an attribute.
    */
   static String stringValue( Node node )
   {
      // CDATA content is taken as is, while ordinary text is unescaped first.
      if( node instanceof CDataNode )
         return ((CDataNode)node).getText();
      if( node instanceof XmlTextNode )
         return StringUtil.unescape( ((XmlTextNode)node).getText() );
      if( node instanceof XmlAttribute )
         return node.toString();
      StringBuilder sb = new StringBuilder();
      for( Iterator<Node> it = node.getAllDescendants().iterator();it.hasNext(); )
      {
         Node n = it.next();
         // Only text node descendants add to an element's value.
         if( n instanceof XmlTextNode )
            sb.append( stringValue( n ) );
      }
      return sb.toString();
   }

   private static boolean compareScalars( Value a, Value b, int operator ) throws ParseException
   {
      // Equality picks the type by XPath precedence: boolean over number over string. NaN equals
      // nothing, so NaN != NaN is true.
      if( operator == 9 || operator == 10 )
      {
         boolean equal;
         if( a instanceof BooleanValue || b instanceof BooleanValue )
            equal = a.asBoolean().getValue() == b.asBoolean().getValue();
         else if( a instanceof NumberValue || b instanceof NumberValue )
            equal = a.asNumber().getValue() == b.asNumber().getValue();
         else
            equal = a.asString().toString().equals( b.asString().toString() );
         return operator == 9 ? equal : !equal;
      }
      // Relational operators always compare as numbers; any NaN makes them false.
      double x = a.asNumber().getValue();
      double y = b.asNumber().getValue();
      switch( operator )
      {
         case 0:
            return x < y;
         case 1:
            return x > y;
         case 2:
            return x <= y;
         case 3:
            return x >= y;
         // Only codes 0 to 3 reach here, because 9 and 10 return above.
         default:
            throw new ParseException( "Unknown comparison operator " + operator, 0 );
      }
   }
}
