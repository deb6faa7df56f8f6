package seltato;

/**
 * An XPath string.
 */
public class StringValue extends Value
{
   private final String value;

   public StringValue( String value )
   {
      this.value = value;
   }

   public int length()
   {
      return value.length();
   }

   @Override
   public StringValue asString()
   {
      return this;
   }

   /**
    * The number the trimmed text gives, or NaN if it is no XPath number.
    */
   @Override
   public NumberValue asNumber()
   {
      String s = value.trim();
      // Accepts "12", "-1.5", ".5" and "3."; rejects exponents and a leading '+', so " 1e3 " gives
      // NaN.
      if( !s.matches( "-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)" ) )
         return new NumberValue( Double.NaN );
      return new NumberValue( Double.parseDouble( s ) );
   }

   @Override
   public BooleanValue asBoolean()
   {
      // Only the empty string is false; "false" and " " are true.
      return new BooleanValue( !value.isEmpty() );
   }

   @Override
   public String getTypeName()
   {
      return "string";
   }

   @Override
   public String toString()
   {
      return value;
   }
}
