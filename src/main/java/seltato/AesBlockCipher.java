package seltato;

/**
 * AES with a 16-, 24- or 32-byte key.
 */
public class AesBlockCipher extends BlockCipher {

  /**
   * A key of any other length is refused with a KryptoException.
   */
  public AesBlockCipher(byte[] key) throws KryptoException {
    super("AES", key);
  }
}
