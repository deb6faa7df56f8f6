package seltato;

/**
 * Base of parsed PDF objects; holds the object and generation numbers, with 0 as the object number
 * when the object is not referenced.
 */
public abstract class PdfObjectBase
{

   /** The number of the PDF object */
   protected int objectNumber;

   /** The generation number of the object */
   protected int generationNumber;

   /** @return The object's number which may be 0 if this object is not referenced. */
   public int getObjectNumber()
   {
      return objectNumber;
   }

   /** @return The object's generation number. */
   public int getGenerationNumber()
   {
      return generationNumber;
   }


   /** @return A copy of this object. */
   public abstract PdfObjectBase copy();
   
   
   /**
    * Abstract so every subclass decides on equality; PdfInteger and PdfName compare only their
    * values, not the object numbers.
    */
   @Override
   public abstract boolean equals(Object o);
   
   
   @Override
   public int hashCode()
   {
      // Identity hashing; every subclass whose equals compares values overrides this too.
      return super.hashCode();
   }
   

}
