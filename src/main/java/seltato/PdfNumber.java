package seltato;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * abstract super class for numerical objects
 * intval and doubleval
 * must be implemented in sub classes
 */
public abstract class PdfNumber extends PdfObject
{

   /**
    * Parse and create the object from a String representation
    * which is either an integer or a real number.
    * Does NOT resolve references.
    * 
    * @param value The string representation of the numeric object.
    * @return Either a new {@link PdfInteger} or a new {@link PdfReal} object or null if the input string value was not numeric. 
    */
   public static PdfNumber parse(String value)
   {
      // Returns null for an empty string rather than throwing, so callers must check the result.
      if (value.length() < 1) {
         return null;
      }
      
      boolean fract = false;
      // Only the first dot is remembered; a second one makes the value non-numeric, e.g. "1.2.3"
      // gives null.
      int point = value.indexOf('.');
      if (point >= 0) {
         fract = true;
         if (value.length() > point+1 && value.indexOf('.', point+1) > 0) {
            // There is more than one dot 
            return null;
         }
      }
      
      // A sign or dot is allowed only as the first character; after it only digits and the one dot
      // may follow.
      char first = value.charAt(0);
      if (!Character.isDigit(first) &&
          first != '+' &&
          first != '-' &&
          first != '.') {
         // first character is not a digit or + or - or .
         return null;
      }
      
      // Starts at 1 because the first character was checked above; "+5" passes here and "5-" does
      // not.
      for (int i = 1; i < value.length(); i++) {
         if (fract && i == point) {
            continue;
         }
         char c = value.charAt(i);
         if (!Character.isDigit(c)) {
            return null;
         }
      }
      
      // A sign or dot alone ("+", "-", ".", "+.") has no digit and is no number.
      if (!value.matches(".*[0-9].*")) {
         return null;
      }

      // Now we need to distinguish Integers and Real Number:
      if (fract) {
         // Any value with a dot becomes a PdfReal, so "3." and ".5" both parse as reals.
         BigDecimal d = new BigDecimal(value);
         return new PdfReal(d);
      } else {
         // BigInteger keeps integers of any length, so no overflow can happen at parse time.
         BigInteger i = new BigInteger(value);
         return new PdfInteger(i);
      }
   }

   /** numerical object must return an int representation */
   public abstract int intValue();

   /** numerical object must return a double representation */
   public abstract double doubleValue();
}
