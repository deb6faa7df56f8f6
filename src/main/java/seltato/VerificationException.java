package seltato;

/** A signature or an algorithm did not pass a check. */
public class VerificationException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Checked, so callers must handle or declare a failed signature or algorithm check.
    */
   public VerificationException(String message) {
      super(message);
   }
}
