/*
 * Parses a PolicyInformation sequence. Element 0 must be the policy OID, and element 1, if
 * present, is a sequence whose entries each become a PolicyQualifier. The input's DER encoding is
 * kept for getDerEncoded.
 */
package seltato;

import java.text.ParseException;

/** PolicyInformation: policy OID and optional qualifiers. */
public class PolicyInformation extends RevocationInfo {

   private final Oid policy;
   private final PolicyQualifier[] qualifiers;

   PolicyInformation(DerSequence seq) throws ParseException {
      if (seq.size() < 1 || !(seq.get(0) instanceof Oid)) {
         throw new ParseException("Invalid policy information", 0);
      }
      policy = (Oid) seq.get(0);
      // An absent qualifier list is replaced by an empty sequence, so the array is empty rather
      // than null.
      DerSequence q = seq.size() > 1 ? (DerSequence) seq.get(1) : new DerSequence(true);
      qualifiers = new PolicyQualifier[q.size()];
      for (int i = 0; i < qualifiers.length; i++) {
         qualifiers[i] = new PolicyQualifier((DerSequence) q.get(i));
      }
      encoded = seq.getDerEncoded();
   }

   /** The qualifiers, or null when there are none. */
   public PolicyQualifier[] getQualifiers() {
      // The empty case maps to null, otherwise a shallow copy is returned so callers cannot change
      // the stored array.
      return qualifiers.length == 0 ? null : qualifiers.clone();
   }

   @Override
   public byte[] getDerEncoded() {
      return encoded;
   }

   @Override
   public String toString() {
      return policy.toString();
   }
}
