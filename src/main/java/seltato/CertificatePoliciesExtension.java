/*
 * Keeps the certificate policies value as PolicyInformation entries parsed in the constructor, and
 * formats them as a comma-separated list.
 */
package seltato;

import java.text.ParseException;

/** Certificate policies (2.5.29.32). */
public class CertificatePoliciesExtension extends Attribute {

   private final PolicyInformation[] policies;

   CertificatePoliciesExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      // A value that is not a sequence gives ParseException. An element that is not a sequence
      // fails with ClassCastException instead.
      if (!(value instanceof DerSequence)) {
         throw new ParseException("Certificate policies must be a SEQUENCE", 0);
      }
      DerSequence seq = (DerSequence) value;
      policies = new PolicyInformation[seq.size()];
      for (int i = 0; i < policies.length; i++) {
         policies[i] = new PolicyInformation((DerSequence) seq.get(i));
      }
   }

   public PolicyInformation[] getPolicies() {
      // Returns a copy of the array, so callers cannot replace entries.
      return policies.clone();
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      StringBuilder sb = new StringBuilder();
      for (PolicyInformation p : policies) {
         sb.append(sb.length() > 0 ? ", " : "").append(p);
      }
      return sb.toString();
   }
}
