package seltato;

/**
 * Implementierung des Retail-MAC (ISO 9797-1, Algorithmus 3).
 */
public final class RetailMac extends Mac {

  /**
   * Pads with 0x80 and zeros and chains blocks CBC-style. Every block except the padded last one
   * is encrypted with cipher, and the padded last one with finalCipher.
   */
  private BlockCipher cipher;
  private BlockCipher finalCipher;
  private byte[] chain;
  private byte[] buffer;
  private int bufferPos = 0;
  private int blockSize;

  /**
   * @param cipher
   *          die Blockchiffre zur Chiffrierung mit MAC-Key
   * @param finalCipher
   *          die Blockchiffre zur letzten Chiffrierung mit einem zweiten Schlüssel K'
   * @param iv
   *          der vom aufrufer zu liefernde Initialisierungsvektor.
   * @param encryptIv
   *          wenn true, wird der IV vorher mit cipher chiffriert
   * @throws KryptoException
   *           wenn die Parameter nicht zusammenpassen
   */
  public RetailMac(BlockCipher cipher, BlockCipher finalCipher, byte[] iv, boolean encryptIv) throws KryptoException {
    this.cipher = cipher;
    this.finalCipher = finalCipher;
    blockSize = cipher.getBlockSize();
    buffer = new byte[blockSize];
    // The IV is XORed byte for byte into the first block, so it must be exactly one cipher block
    // long. For example, an 8-byte block cipher needs an 8-byte IV.
    if (iv.length != blockSize) {
      throw new KryptoException("Wrong init vector len: " + iv.length + ". Use " + blockSize + ".");
    }
    if (encryptIv) {
      chain = cipher.encrypt(iv);
    } else {
      chain = iv;
    }
  }

  @Override
  public void update(int input) {
    buffer[bufferPos] = (byte) (input & 0xFF);
    bufferPos++;
    // A full block is chained at once, so bufferPos stays below blockSize between calls and
    // finish() always has room for its padding byte.
    if (bufferPos >= blockSize) {
      chain = cipherBlock(buffer, false);
      bufferPos = 0;
    }
  }

  @Override
  public void update(byte in[]) {
    update(in, 0, in.length);
  }

  @Override
  public void update(byte[] input, int inPos, int inLen) {
    int remaining = inLen;
    int pos = inPos;
    while (remaining > 0) {
      // Copies at most what fits into the current block. With blockSize 8, bufferPos 5 and 10
      // input bytes, it copies 3 bytes and then 7.
      int copyLen = Math.min(remaining, blockSize - bufferPos);
      System.arraycopy(input, pos, buffer, bufferPos, copyLen);
      pos += copyLen;
      bufferPos += copyLen;
      remaining -= copyLen;
      if (bufferPos >= blockSize) {
        chain = cipherBlock(buffer, false);
        bufferPos = 0;
      }
    }
  }

  @Override
  public void finish() {
    // Padding is 0x80 (-128) followed by zeros. If the data ended on a block boundary, this
    // produces a whole extra block 80 00 .. 00.
    buffer[bufferPos] = -128;
    bufferPos++;
    while (bufferPos < blockSize) {
      buffer[bufferPos] = 0;
      bufferPos++;
    }
  }

  @Override
  public byte[] doFinal(int outLen) {
    // Truncated MACs are refused; the result is always exactly one block.
    if (outLen != blockSize) {
      throw new IllegalArgumentException("RetailMAC only works MAC length = block size.");
    }
    finish();
    return cipherBlock(buffer, true);
  }

  /**
   * @param block
   *          der Block
   * @param isLast
   *          ermögliche gleichzeitig die Wahl der Chiffre
   * @return der neue Wert des accumulators (Kette)
   */
  protected byte[] cipherBlock(byte[] block, boolean isLast) {
    // XORs the block with the current chain value. This builds a new array and leaves chain itself
    // unchanged.
    byte[] toCipher = new byte[blockSize];
    for (int i = 0; i < blockSize; i++) {
      toCipher[i] = (byte) (chain[i] ^ block[i]);
    }
    byte[] result;
    if (isLast) {
      result = finalCipher.encrypt(toCipher);
    } else {
      result = cipher.encrypt(toCipher);
    }
    return result;
  }
}
