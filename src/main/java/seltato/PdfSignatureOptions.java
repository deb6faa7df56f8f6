package seltato;

/**
 * Options for a signature put into a PDF: the appearance image, the signer icon (layout) and the
 * signer name shown.
 */
public class PdfSignatureOptions
{
   private byte[] appearance;
   private byte[] layout;
   private final String signerName;

   public PdfSignatureOptions(String signerName)
   {
      this.signerName = signerName;
   }

   /** @return The image (PNG or JPEG) shown in the signature field, or null for an invisible signature. */
   public byte[] getAppearance()
   {
      return appearance;
   }

   public void setAppearance(byte[] appearance)
   {
      // The array is stored as given, not copied, so later changes by the caller show through.
      this.appearance = appearance;
   }

   /** @return The signer icon (PNG or JPEG) drawn beside the signer's name, or null. */
   public byte[] getLayout()
   {
      return layout;
   }

   public void setLayout(byte[] layout)
   {
      // Stored without copying, like the appearance.
      this.layout = layout;
   }

   public String getSignerName()
   {
      return signerName;
   }
}
