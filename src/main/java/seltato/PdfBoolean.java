/*
 * Wraps one boolean as a PDF object that writes the ASCII keyword true or false. Copies keep the
 * object and generation numbers, and equality and hashing go by value alone.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PDF boolean object: true or false.
 */
public class PdfBoolean extends PdfObject
{
   private final boolean value;

   public PdfBoolean(boolean value)
   {
      this.value = value;
   }

   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      os.write(toString().getBytes("US-ASCII"));
   }

   @Override
   public PdfBoolean copy()
   {
      PdfBoolean copy = new PdfBoolean(value);
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof PdfBoolean && ((PdfBoolean)o).value == value;
   }

   @Override
   public int hashCode()
   {
      return value ? 1 : 0;
   }

   @Override
   public String toString()
   {
      return value ? "true" : "false";
   }
}
