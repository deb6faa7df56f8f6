/*
 * Hashes bytes in the MD4 family's block scheme. update gathers input into 64-byte blocks, and
 * processBlock reads each full block as 16 little-endian words into X for the subclass's compress,
 * which changes state. digest pads the tail, appends the bit length and writes state out
 * little-endian. The initial words the subclass passes set both the starting state and the digest
 * length, at 4 bytes per word.
 */
package seltato;

/**
 * Engine of the MD4 family (MD4, RIPEMD): 64-byte blocks, little-endian words and length.
 */
abstract class Md4FamilyDigest extends PublicKeyInfo {

  private final int[] iv;

  private final byte[] buffer = new byte[64];

  private int bufferPos;

  private long byteCount;

  protected int[] state;

  protected final int[] X = new int[16];

  protected Md4FamilyDigest(int... iv) {
    this.iv = iv;
    reset();
  }

  protected abstract void compress();

  @Override
  public void reset() {
    state = iv.clone();
    bufferPos = 0;
    byteCount = 0;
  }

  @Override
  public void update(byte[] in) {
    update(in, 0, in.length);
  }

  @Override
  public void update(byte[] in, int off, int len) {
    byteCount += len;
    while (len > 0) {
      int n = Math.min(len, 64 - bufferPos);
      System.arraycopy(in, off, buffer, bufferPos, n);
      bufferPos += n;
      off += n;
      len -= n;
      if (bufferPos == 64) {
        processBlock(buffer);
        bufferPos = 0;
      }
    }
  }

  @Override
  public byte[] digest() {
    // MD-style padding: 0x80, zeros, then the bit length as 8 little-endian bytes.
    byte[] pad = new byte[64];
    System.arraycopy(buffer, 0, pad, 0, bufferPos);
    pad[bufferPos] = -128;
    // With 56 or more bytes buffered, the 0x80 marker would overlap the 8-byte length at 56..63,
    // so that block is processed first and the length goes into a fresh zero block. For example,
    // 56 buffered bytes need two final blocks, while 55 need one.
    if (bufferPos >= 56) {
      processBlock(pad);
      pad = new byte[64];
    }
    long bits = byteCount << 3;
    for (int i = 0; i < 8; i++) {
      pad[56 + i] = (byte) (bits >>> (8 * i));
    }
    processBlock(pad);
    byte[] out = new byte[4 * state.length];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
    }
    return out;
  }

  @Override
  public int getDigestLength() {
    return 4 * iv.length;
  }

  private void processBlock(byte[] b) {
    for (int i = 0; i < 16; i++) {
      // The top byte needs no mask, because shifting it left by 24 discards its sign-extension
      // bits.
      X[i] = b[4 * i] & 255 | (b[4 * i + 1] & 255) << 8 | (b[4 * i + 2] & 255) << 16 | b[4 * i + 3] << 24;
    }
    compress();
  }
}
