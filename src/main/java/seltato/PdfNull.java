/*
 * Models the PDF null object, written as the keyword null; all instances are equal, and copies
 * keep the object and generation numbers.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class that represents the PDF null object.
 */
public class PdfNull extends PdfObject
{
   @Override
   public void writeTo(OutputStream os, boolean rawMode) throws IOException
   {
      os.write("null".getBytes("UTF-8"));
   }

   @Override
   public PdfNull copy()
   {
      PdfNull copy = new PdfNull();
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      return (o instanceof PdfNull);
   }

   @Override
   public int hashCode()
   {
      // Constant, since all instances are equal.
      return 0;
   }

}
