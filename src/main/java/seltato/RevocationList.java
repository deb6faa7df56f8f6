package seltato;

/** Revocation data (a CRL or an OCSP response) as read. */
public class RevocationList extends RevocationInfo {

   private final DerSequence sequence;

   public RevocationList(DerSequence sequence) {
      this.sequence = sequence;
   }

   @Override
   public byte[] getDerEncoded() {
      // Encoding and text come from the wrapped sequence, which must not be null.
      return sequence.getDerEncoded();
   }

   @Override
   public String toString() {
      return sequence.toString();
   }
}
