/*
 * Wraps a double as an XPath number. Arithmetic returns new instances, conversions to string and
 * boolean follow XPath's rules, and compareTo converts the other Value to a number first.
 */
package seltato;

import java.math.BigDecimal;

/**
 * An XPath number (a double).
 */
public class NumberValue extends Value implements Comparable<Object>
{
   private final double value;

   public NumberValue( double value )
   {
      this.value = value;
   }

   public double getValue()
   {
      return value;
   }

   public NumberValue add( NumberValue other )
   {
      return new NumberValue( value + other.value );
   }

   public NumberValue subtract( NumberValue other )
   {
      return new NumberValue( value - other.value );
   }

   public NumberValue multiply( NumberValue other )
   {
      return new NumberValue( value * other.value );
   }

   public NumberValue div( NumberValue other )
   {
      return new NumberValue( value / other.value );
   }

   /** The remainder of a truncating division, as XPath's mod. */
   public NumberValue mod( NumberValue other )
   {
      // Java's % truncates toward zero, so the sign follows the dividend: -5 mod 2 gives -1.
      return new NumberValue( value % other.value );
   }

   public int compareTo( Object other )
   {
      // Any Value is compared numerically; Double.compare puts NaN above every number and -0.0
      // below 0.0.
      return Double.compare( value, ((Value)other).asNumber().value );
   }

   @Override
   public StringValue asString()
   {
      return new StringValue( toString() );
   }

   @Override
   public NumberValue asNumber()
   {
      return this;
   }

   @Override
   public BooleanValue asBoolean()
   {
      // NaN and both zeros give false; every other value, including the infinities, gives true.
      return new BooleanValue( value != 0 && !Double.isNaN( value ) );
   }

   @Override
   public String getTypeName()
   {
      return "number";
   }

   /**
    * XPath's string form: NaN, Infinity, -Infinity, integers without a fraction, no exponent.
    */
   @Override
   public String toString()
   {
      if( Double.isNaN( value ) )
         return "NaN";
      if( Double.isInfinite( value ) )
         return value > 0 ? "Infinity" : "-Infinity";
      // Catches both 0.0 and -0.0, so each prints as "0".
      if( value == 0 )
         return "0";
      // BigDecimal.valueOf uses the shortest decimal digits of the double, so 3.0 prints "3", 0.1
      // prints "0.1" and 1e21 prints all 22 digits without an exponent.
      return BigDecimal.valueOf( value ).stripTrailingZeros().toPlainString();
   }
}
