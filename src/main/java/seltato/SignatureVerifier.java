package seltato;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

/**
 * The check of a signature with a public key (RsaVerifier, EcdsaVerifier), or, made from a
 * stream, the source of the signed data.
 */
public class SignatureVerifier {

  private InputStream in;

  /**
   * This constructor leaves the stream null, so SignedDataEngine.digest treats the object as no
   * source.
   */
  protected SignatureVerifier() {
  }

  public SignatureVerifier(InputStream in) {
    this.in = in;
  }

  public InputStream getInputStream() {
    return in;
  }

  /** Logs when the key size is past its catalogue date; see SignatureScheme.getExpirationDate(). */
  public void checkValidity(Date checkDate, Date signDate, int keyBits, int ecKeyBits, boolean skipDates, Vector infos) {
    // The check goes to RsaSignature for every key type, with both sizes passed on.
    new RsaSignature().checkValidity(checkDate, signDate, keyBits, ecKeyBits, skipDates, infos);
  }
}
