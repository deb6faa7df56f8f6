/*
 * Wraps an integer of any size as a PDF number, writes it in decimal and compares by value.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A PDF integer number.
 */
public class PdfInteger extends PdfNumber
{
   private final BigInteger value;

   public PdfInteger(BigInteger value)
   {
      this.value = value;
   }

   @Override
   public int intValue()
   {
      // Values outside the int range are cut to their low 32 bits, as BigInteger.intValue does.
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
      os.write(value.toString().getBytes("US-ASCII"));
   }

   @Override
   public PdfInteger copy()
   {
      // The copy shares the immutable BigInteger and keeps the reference numbers.
      PdfInteger copy = new PdfInteger(value);
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      // Equal values compare equal whatever their object numbers, and a PdfInteger never equals
      // any other class.
      return o instanceof PdfInteger && ((PdfInteger)o).value.equals(value);
   }

   @Override
   public int hashCode()
   {
      return value.hashCode();
   }

   @Override
   public String toString()
   {
      return value.toString();
   }
}
