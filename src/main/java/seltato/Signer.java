package seltato;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * A TLS server's RSA key and certificate chain.
 */
public class Signer {

  private final X509Cert[] certificates;

  private final PrivateKey key;

  public Signer(X509Cert[] certificates, PrivateKey key) {
    this.certificates = certificates;
    this.key = key;
  }

  public X509Cert[] getCertificates() {
    return certificates;
  }

  /** Raw RSA signature of the given bytes with PKCS#1 v1.5 type-1 padding. */
  public byte[] sign(byte[] data) throws TlsException {
    // With the private key, ENCRYPT_MODE under PKCS1Padding applies type-1 padding. The data is
    // padded as given and not hashed here.
    return rsa(Cipher.ENCRYPT_MODE, data);
  }

  /** Decrypts a PKCS#1 v1.5 type-2 block, e.g. the RSA pre-master secret. */
  public byte[] decrypt(byte[] data) throws TlsException {
    return rsa(Cipher.DECRYPT_MODE, data);
  }

  private byte[] rsa(int mode, byte[] data) throws TlsException {
    try {
      // A new Cipher on each call, so concurrent calls share no cipher state.
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(mode, key);
      return c.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new TlsException("RSA with the server key failed: " + e.getMessage());
    }
  }
}
