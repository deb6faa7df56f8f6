package seltato;

/**
 * Encrypting or decrypting a TLS record failed.
 */
public class TlsCipherException extends TlsException {

  public TlsCipherException(String msg) {
    // As a TlsException it is also an IOException for callers.
    super(msg);
  }
}
