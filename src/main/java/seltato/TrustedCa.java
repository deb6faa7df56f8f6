package seltato;

/** A trust center of the trust store: id, certificate class and optional auth info text. */
public class TrustedCa {

   private final String id;
   private final Long certificateClass;
   private final String authInfo;

   /**
    * Package-private; the values are stored as given, without checks, and never change.
    */
   TrustedCa(String id, Long certificateClass, String authInfo) {
      this.id = id;
      this.certificateClass = certificateClass;
      this.authInfo = authInfo;
   }

   public String getId() {
      return id;
   }

   /** The certificate class, or null when none is given. */
   public Long getCertificateClass() {
      return certificateClass;
   }

   /** The auth info text, or null. */
   public String getAuthInfo() {
      return authInfo;
   }
}
