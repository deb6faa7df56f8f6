package seltato;

/**
 * Tells whether bytes are a PDF document.
 */
public final class PdfDetector
{
   /** @return True if the header "%PDF-" is within the first 1024 bytes, as readers allow. */
   public static boolean isPdf(byte[] data)
   {
      if (data == null) {
         return false;
      }
      // The header must start by index 1019, so that all five bytes lie within the first 1024.
      // Input shorter than 5 bytes makes end negative, and the result is false.
      int end = Math.min(data.length, 1024) - 5;
      for (int i = 0; i <= end; i++) {
         if (data[i] == '%' && data[i+1] == 'P' && data[i+2] == 'D' && data[i+3] == 'F' && data[i+4] == '-') {
            return true;
         }
      }
      return false;
   }
}
