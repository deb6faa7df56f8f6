package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Decrypts the AES-GCM ciphertext written to it. The plaintext reaches out only at close(), once
 * the tag has been checked; a wrong tag makes close() throw an IOException.
 */
public class GcmDecryptingStream extends OutputStream {

  private final OutputStream out;

  private final Cipher cipher;

  private final byte[] tag;

  private boolean closed;

  public GcmDecryptingStream(OutputStream out, AesBlockCipher aes, byte[] nonce, byte[] aad, byte[] tag) throws KryptoException {
    this.out = out;
    // The tag is copied, so later changes to the caller's array cannot alter what close() checks.
    this.tag = tag.clone();
    cipher = GcmEncryptingStream.initCipher(Cipher.DECRYPT_MODE, aes, nonce, aad);
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // The JDK holds GCM plaintext back until the tag is checked, so nothing comes out here.
    cipher.update(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // A second close() returns at once and never runs doFinal twice; closed is set first, so a
    // failed close is not retried.
    if (closed) return;
    closed = true;
    byte[] plain;
    try {
      // The JDK expects the tag as the last ciphertext bytes, so it is fed in here and checked.
      plain = cipher.doFinal(tag);
    } catch (GeneralSecurityException e) {
      throw new IOException("AES-GCM tag check failed: " + e.getMessage(), e);
    }
    // Nothing is written when the tag check fails, because the throw comes first.
    out.write(plain);
    out.close();
  }
}
