package seltato;

/**
 * A cryptographic operation was given unsuitable parameters.
 */
public class KryptoException extends Exception {

  /**
   * Checked, so every caller must handle or declare unsuitable parameters.
   */
  public KryptoException(String msg) {
    super(msg);
  }
}
