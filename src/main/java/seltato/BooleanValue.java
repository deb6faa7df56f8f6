/*
 * An immutable XPath boolean. As a string it gives "true" or "false", as a number 1 or 0, and as a
 * boolean it returns the same instance.
 */
package seltato;

/**
 * An XPath boolean.
 */
public class BooleanValue extends Value
{
   private final boolean value;

   public BooleanValue( boolean value )
   {
      this.value = value;
   }

   public boolean getValue()
   {
      return value;
   }

   public boolean booleanValue()
   {
      return value;
   }

   public boolean getBoolean()
   {
      return value;
   }

   @Override
   public StringValue asString()
   {
      return new StringValue( value ? "true" : "false" );
   }

   @Override
   public NumberValue asNumber()
   {
      return new NumberValue( value ? 1 : 0 );
   }

   @Override
   public BooleanValue asBoolean()
   {
      // No new object is needed, because the value never changes.
      return this;
   }

   @Override
   public String getTypeName()
   {
      return "boolean";
   }
}
