/*
 * Wraps a BigDecimal as a PDF real number. Reads go through BigDecimal's int and double
 * conversions, output is the plain decimal string in ASCII, and copies keep the object and
 * generation numbers.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * A PDF real number.
 */
public class PdfReal extends PdfNumber
{
   private final BigDecimal value;

   public PdfReal(BigDecimal value)
   {
      this.value = value;
   }

   @Override
   public int intValue()
   {
      return value.intValue();
   }

   @Override
   public double doubleValue()
   {
      return value.doubleValue();
   }

   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      os.write(toString().getBytes("US-ASCII"));
   }

   @Override
   public PdfReal copy()
   {
      PdfReal copy = new PdfReal(value);
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      // compareTo ignores scale, so 1.0 and 1.00 count as equal.
      return o instanceof PdfReal && ((PdfReal)o).value.compareTo(value) == 0;
   }

   @Override
   public int hashCode()
   {
      // Hashes the double value rather than the BigDecimal, so 1.0 and 1.00, which equals treats
      // as equal, also get the same hash.
      return Double.hashCode(value.doubleValue());
   }

   @Override
   public String toString()
   {
      // PDF has no exponent form, so the plain notation is written.
      return value.toPlainString();
   }
}
