/*
 * Pairs an EC public key with its private scalar, as EcCurve.generateKeyPair returns them; it
 * stores both references and computes nothing.
 */
package seltato;

import java.math.BigInteger;

/**
 * An EC public key and its private scalar.
 */
public class EcKeyPair {

  private final EcPublicKey publicKey;

  private final BigInteger privateKey;

  public EcKeyPair(EcPublicKey publicKey, BigInteger privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  public EcPublicKey getPublicKey() {
    return publicKey;
  }

  public BigInteger getPrivateKey() {
    return privateKey;
  }
}
