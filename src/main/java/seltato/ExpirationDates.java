package seltato;

import java.util.Date;

/** The dates until which the hash and the signature algorithm of a signature are considered secure. */
public class ExpirationDates {

   private final Date digestExpiry;
   private final Date signatureExpiry;

   public ExpirationDates(Date digestExpiry, Date signatureExpiry) {
      this.digestExpiry = digestExpiry;
      this.signatureExpiry = signatureExpiry;
   }

   @Override
   public String toString() {
      // The dates are only used for display; a null date prints as null.
      return "digest expires " + digestExpiry + ", signature expires " + signatureExpiry;
   }
}
