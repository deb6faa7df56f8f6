package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * Verifies ECDSA signatures over a hash (X9.62 / BSI TR-03111) with the curve's own arithmetic.
 */
public class EcdsaVerifier extends SignatureVerifier {

  private final EcCurve curve;

  public EcdsaVerifier(EcCurve curve) {
    this.curve = curve;
  }

  /** Verifies an X9.62 signature SEQUENCE { r INTEGER, s INTEGER }. */
  public boolean verifyDer(DerSequence signature, byte[] hash, EcPublicKey key) throws ParseException {
    // A malformed structure throws instead of returning false, so callers can tell a parse error
    // from a bad signature.
    if (signature.size() != 2 || !(signature.get(0) instanceof DerInteger) || !(signature.get(1) instanceof DerInteger)) {
      throw new ParseException("ECDSA signature is no SEQUENCE of two INTEGERs", 0);
    }
    return verifyPlain(((DerInteger) signature.get(0)).getValue(), ((DerInteger) signature.get(1)).getValue(), hash, key);
  }

  /** Verifies the signature (r, s) of hash; a hash longer than the order is cut to its leftmost bits. */
  public boolean verifyPlain(BigInteger r, BigInteger s, byte[] hash, EcPublicKey key) {
    BigInteger n = curve.getOrder();
    // r and s must lie in 1 to n-1; this also keeps s invertible for modInverse below.
    if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0) return false;
    BigInteger e = new BigInteger(1, hash);
    // Example: a 64-byte hash with a 256-bit order gives excess 256, keeping the leftmost 256
    // bits; a hash no longer than the order is used whole.
    int excess = 8 * hash.length - n.bitLength();
    if (excess > 0) e = e.shiftRight(excess);
    BigInteger w = s.modInverse(n);
    // Computes u1*G + u2*Q with u1 = e*w and u2 = r*w mod n, where w = 1/s; a null sum is
    // rejected.
    BigInteger[] point = curve.add(curve.multiply(e.multiply(w).mod(n), curve.g), curve.multiply(r.multiply(w).mod(n), key.point));
    return null != point && point[0].mod(n).equals(r);
  }

  @Override
  public void checkValidity(Date checkDate, Date signDate, int keyBits, int ecKeyBits, boolean skipDates, Vector infos) {
    new EcdsaSignature(curve).checkValidity(checkDate, signDate, keyBits, ecKeyBits, skipDates, infos);
  }
}
