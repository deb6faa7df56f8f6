package seltato;

/**
 * Makes ephemeral ECDH key pairs on P-256 (secp256r1).
 */
public class EcKeyPairGenerator {

  public EcKeyPair generateKeyPair() {
    // A new curve object each call, so every call asks the JDK for P-256's parameters.
    return new EcCurve256().generateKeyPair();
  }
}
