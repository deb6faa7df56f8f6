package seltato;

/**
 * The id of a PDF object: its object number and generation number.
 */
public final class ObjectId
{
   private final int objectNumber, generationNumber;

   /**
    * In PDF both numbers together name an object; the generation tells reuses of one number apart.
    */
   public ObjectId(int objectNumber, int generationNumber)
   {
      this.objectNumber = objectNumber;
      this.generationNumber = generationNumber;
   }

   public int getObjectNumber()
   {
      return objectNumber;
   }

   public int getGenerationNumber()
   {
      return generationNumber;
   }
}
