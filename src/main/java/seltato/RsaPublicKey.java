package seltato;

import java.math.BigInteger;

/**
 * An RSA public key (n, e).
 */
public class RsaPublicKey {

  /**
   * Package-private and final; RsaVerifier reads modulus and exponent directly.
   */
  final BigInteger modulus;

  final BigInteger exponent;

  public RsaPublicKey(BigInteger modulus, BigInteger exponent) {
    this.modulus = modulus;
    this.exponent = exponent;
  }
}
