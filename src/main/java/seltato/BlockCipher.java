package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single-block (ECB) encryption with a JDK block cipher: "DES", "DESede" (3DES, 16- or 24-byte
 * key) or "AES".
 */
public class BlockCipher {

  final SecretKeySpec key;

  private final Cipher cipher;

  public BlockCipher(String algorithm, byte[] key) throws KryptoException {
    if ("DESede".equals(algorithm) && key.length == 16) {
      // two-key 3DES is K1 K2 K1
      byte[] k = new byte[24];
      System.arraycopy(key, 0, k, 0, 16);
      // Bytes 0 to 7 of the key are repeated as the third eight bytes.
      System.arraycopy(key, 0, k, 16, 8);
      key = k;
    }
    try {
      this.key = new SecretKeySpec(key, algorithm);
      // With NoPadding, encrypt accepts only whole blocks. ECB encrypts each block independently.
      cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, this.key);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      // SecretKeySpec throws IllegalArgumentException for an empty key.
      throw new KryptoException(algorithm + " key refused: " + e.getMessage());
    }
  }

  public int getBlockSize() {
    return cipher.getBlockSize();
  }

  /** Encrypts exactly one block. */
  public byte[] encrypt(byte[] block) {
    try {
      // doFinal returns the cipher to its initialised state for the next block. Cipher is not
      // thread-safe, so one instance must not serve two threads at once.
      return cipher.doFinal(block);
    } catch (GeneralSecurityException e) {
      // A length that is not a multiple of the block size ends up here.
      throw new IllegalArgumentException("Block of " + block.length + " bytes: " + e.getMessage());
    }
  }
}
