package seltato;

/** Certificate status codes as in OCSP: 1 revoked, 2 unknown. */
public final class CertStatus {

   /**
    * Any other value, such as good, is neither revoked nor unknown.
    */
   public static final int REVOKED = 1;
   public static final int UNKNOWN = 2;

   public static boolean isUnknown(int status) {
      return status == UNKNOWN;
   }

   public static boolean isRevoked(int status) {
      return status == REVOKED;
   }
}
