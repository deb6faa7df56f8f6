package seltato;

/**
 * RSA signatures with PKCS#1 v1.5 padding.
 */
public class RsaPkcs1Scheme extends SignatureScheme {

  @Override
  public String getName() {
    // A fixed label; the hash and padding parameters are not part of it.
    return "RSA PKCS#1 v1.5";
  }
}
