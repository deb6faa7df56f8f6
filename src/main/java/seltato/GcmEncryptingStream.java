/*
 * Encrypts a stream with AES-GCM through a JDK Cipher and forwards the ciphertext as update()
 * produces it. At close() it splits the 16-byte tag off the final output. initCipher is shared
 * with the decrypting stream, so both sides use the same 128-bit tag length and AAD handling. The
 * tag stays null until close() has run.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts what is written with AES-GCM and passes the ciphertext on; the 16-byte tag is
 * available from getTag() after close().
 */
public class GcmEncryptingStream extends OutputStream {

  private final OutputStream out;

  private final Cipher cipher;

  private byte[] tag;

  public GcmEncryptingStream(OutputStream out, AesBlockCipher aes, byte[] nonce, byte[] aad) throws KryptoException {
    this.out = out;
    cipher = initCipher(Cipher.ENCRYPT_MODE, aes, nonce, aad);
  }

  /**
   * AAD must reach the cipher before any data, so it is passed right after init; null means no
   * AAD. JDK failures become a KryptoException carrying the JDK's message.
   */
  static Cipher initCipher(int mode, AesBlockCipher aes, byte[] nonce, byte[] aad) throws KryptoException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, aes.key, new GCMParameterSpec(128, nonce));
      if (null != aad) cipher.updateAAD(aad);
      return cipher;
    } catch (GeneralSecurityException e) {
      throw new KryptoException("AES-GCM init failed: " + e.getMessage());
    }
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // update may return null while bytes are still buffered; a null result is simply not
    // forwarded.
    byte[] c = cipher.update(b, off, len);
    if (null != c) out.write(c);
  }

  @Override
  public void close() throws IOException {
    // A non-null tag means close has already run, so repeat calls do nothing.
    if (null != tag) return;
    byte[] last;
    try {
      last = cipher.doFinal();
    } catch (GeneralSecurityException e) {
      throw new IOException("AES-GCM encryption failed: " + e.getMessage(), e);
    }
    // doFinal returns the remaining ciphertext with the tag appended. For example, with 5 bytes
    // buffered, last is 21 bytes long: 5 are written out and 16 become the tag.
    out.write(last, 0, last.length - 16);
    tag = new byte[16];
    System.arraycopy(last, last.length - 16, tag, 0, 16);
    out.close();
  }

  public byte[] getTag() {
    return tag;
  }
}
