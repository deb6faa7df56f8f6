/*
 * Names the RSA scheme and forwards verify unchanged to RsaVerifier.verify, whose parameter rules,
 * such as saltLength 0 choosing PKCS#1 v1.5, apply here.
 */
package seltato;

import java.text.ParseException;

/**
 * RSA signatures, PKCS#1 v1.5 or PSS.
 */
public class RsaSignature extends SignatureScheme {

  /** See RsaVerifier.verify(). */
  public static boolean verify(byte[] signature, byte[] hash, int saltLength, String hashName, RsaPublicKey key)
      throws ParseException {
    return RsaVerifier.verify(signature, hash, saltLength, hashName, key);
  }

  @Override
  public String getName() {
    return "RSA";
  }
}
