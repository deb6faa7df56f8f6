package seltato;

/**
 * One finding of a PDF/A check.
 */
public class PdfFinding
{
   /**
    * The texts PdfObjectStore makes end in ". ", so several can be joined without a separator.
    */
   private final String text;

   public PdfFinding(String text)
   {
      this.text = text;
   }

   public String getText()
   {
      return text;
   }
}
