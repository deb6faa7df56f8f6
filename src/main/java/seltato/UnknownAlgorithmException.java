package seltato;

/**
 * A hash algorithm name is not known.
 */
public class UnknownAlgorithmException extends Exception {

  /**
   * Checked, so every caller must handle or declare an unknown hash algorithm name.
   */
  public UnknownAlgorithmException(String msg) {
    super(msg);
  }
}
