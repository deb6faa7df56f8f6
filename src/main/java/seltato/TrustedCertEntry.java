package seltato;

/** A trusted certificate of the trust store and the id of its trust center. */
public class TrustedCertEntry {

   private final byte[] certData;
   private final String caId;

   TrustedCertEntry(byte[] certData, String caId) {
      this.certData = certData;
      this.caId = caId;
   }

   /** The DER encoded certificate. */
   public byte[] getCertData() {
      // Returns a copy on each call, so callers cannot change the stored bytes through it.
      return certData.clone();
   }

   public String getCaId() {
      return caId;
   }
}
