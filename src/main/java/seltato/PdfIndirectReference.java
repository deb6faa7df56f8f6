package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class implements an indirect reference to a PDF object
 * which is also a PDF object.
 * The referenced object can be resolved via a {@link PdfObjectStore}.
 * 
 * The is different from {@link ObjectId} which does NOT
 * dereferencing.
 *
 */
public class PdfIndirectReference extends PdfObject
{
   /**
    * These fields hide the inherited numbers; they name the target object, while the inherited
    * ones name this reference's own slot.
    */
   private int objectNumber, generationNumber;

   /**
    * Creates a reference to the object with the given id.
    * It is not checked if the referenced object does indeed exist.
    * @param oid The object id of the object that this reference is referring to.
    */
   public PdfIndirectReference(ObjectId oid) {
      this(oid.getObjectNumber(), oid.getGenerationNumber());
   }


   /**
    * Creates a reference to the object with the given number and generation number 0.
    * It is not checked if the referenced object does indeed exist.
    * @param objectNumber The object number of the object that this reference is referring to
    */
   public PdfIndirectReference(int objectNumber) {
      this(objectNumber, 0);
   }

   /**
    * Creates a reference to the object with the given numbers.
    * It is not checked if the referenced object does indeed exist.
    * @param objectNumber The object number of the object that this reference is referring to
    * @param generationNumber The generation number of the object that this reference is referring to
    */
   public PdfIndirectReference(int objectNumber, int generationNumber) {
      this.objectNumber = objectNumber;
      this.generationNumber = generationNumber;
   }

   /**
    * Dereference or resolve a reference to a PDF object via a PDF object store.
    * @param store The PDF object store
    * @return The PDF object at the number given by the reference.
    * @throws ParseException 
    */
   public PdfObjectBase dereference(PdfObjectStore store) throws ParseException
   {
      // Looks up by object number only; the generation number is not passed to the store.
      return store.getObject(objectNumber);
   }

   @Override
   public int getObjectNumber() {
      return objectNumber;
   }


   @Override
   public int getGenerationNumber() {
      return generationNumber;
   }



   /**
    * Write this PDF object to a stream.
    */
   @Override
   public void writeTo(OutputStream os, boolean rawMode) throws IOException
   {
      // Writes the standard indirect reference form, e.g. object 12 generation 0 gives "12 0 R".
      os.write((objectNumber + " " + generationNumber + " R").getBytes("UTF-8"));
   }


   /** @return this indirect PDF object as String which is of this form: '<objectNumber> <generationNumber> R' */
   @Override
   public String toString()
   {
      return objectNumber + " " + generationNumber + " R";
   }



   /** Two references are equal if they refer to the same object number. */
   @Override
   public boolean equals(Object o)
   {
      if (o == null || !(o instanceof PdfIndirectReference)) {
         return false;
      }
      // Only the object number is compared, so "5 0 R" and "5 1 R" are equal.
      return ((PdfIndirectReference)o).objectNumber == objectNumber;
   }


   @Override
   public int hashCode()
   {
      return objectNumber;
   }


   @Override
   public PdfIndirectReference copy()
   {
      PdfIndirectReference copy = new PdfIndirectReference(objectNumber, generationNumber);
      // Copies the inherited slot numbers too, so the copy matches both the target and its own
      // position.
      copy.setRef(super.objectNumber, super.generationNumber);
      return copy;
   }
   

   @Override
   public boolean isReference()
   {
      return true;
   }

}
