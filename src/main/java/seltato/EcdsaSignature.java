/*
 * Gives the ECDSA scheme its name for one curve and checks an (r, s) pair over a hash by passing
 * it to a new EcdsaVerifier on that curve.
 */
package seltato;

import java.math.BigInteger;

/**
 * ECDSA on a given curve.
 */
public class EcdsaSignature extends SignatureScheme {

  private final EcCurve curve;

  public EcdsaSignature(EcCurve curve) {
    this.curve = curve;
  }

  /** See EcdsaVerifier.verifyPlain(). */
  public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcPublicKey key) {
    return new EcdsaVerifier(curve).verifyPlain(r, s, hash, key);
  }

  @Override
  public String getName() {
    return "ECDSA";
  }
}
