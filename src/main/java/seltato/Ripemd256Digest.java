package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * RIPEMD-256.
 */
public final class Ripemd256Digest extends PublicKeyInfo {

  private static final int[] R = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14,
      11, 8, 3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12, 1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2, 4, 0, 5, 9, 7,
      12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13 };

  private static final int[] RR = { 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12, 6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4,
      9, 1, 2, 15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13, 8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14, 12, 15, 10, 4,
      1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11 };

  private static final int[] S = { 11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8, 7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11,
      7, 13, 12, 11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5, 11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12, 9, 15,
      5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6 };

  private static final int[] SR = { 8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6, 9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6,
      15, 13, 11, 9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5, 15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8, 8, 5,
      12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11 };

  /** The five boolean functions of RIPEMD, by round. */
  private static int f(int round, int x, int y, int z) {
    switch (round) {
    case 0:
      return x ^ y ^ z;
    case 1:
      return x & y | ~x & z;
    case 2:
      return (x | ~y) ^ z;
    case 3:
      return x & z | y & ~z;
    default:
      return x ^ (y | ~z);
    }
  }

  private static final int[] KL = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC };

  private static final int[] KR = { 0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0 };

  private void compress() {
    int[] l = { state[0], state[1], state[2], state[3] };
    int[] r = { state[4], state[5], state[6], state[7] };
    for (int j = 0; j < 64; j++) {
      int round = j >> 4;
      int t = Integer.rotateLeft(l[0] + f(round, l[1], l[2], l[3]) + X[R[j]] + KL[round], S[j]);
      l[0] = l[3];
      l[3] = l[2];
      l[2] = l[1];
      l[1] = t;
      t = Integer.rotateLeft(r[0] + f(3 - round, r[1], r[2], r[3]) + X[RR[j]] + KR[round], SR[j]);
      r[0] = r[3];
      r[3] = r[2];
      r[2] = r[1];
      r[1] = t;
      if ((j & 15) == 15) {
        // After round i the i-th words of both lines are swapped (A after round 1, B after 2, ...).
        int w = round;
        t = l[w];
        l[w] = r[w];
        r[w] = t;
      }
    }
    for (int i = 0; i < 4; i++) {
      state[i] += l[i];
      state[i + 4] += r[i];
    }
  }

  private byte[] buffer = new byte[64];

  private int bufferPos;

  private long byteCount;

  private int[] state;

  private final int[] X = new int[16];

  public Ripemd256Digest() {
    reset();
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Ripemd256Digest();
  }

  @Override
  public void reset() {
    state = new int[] { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0x76543210, 0xFEDCBA98, 0x89ABCDEF, 0x01234567 };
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
    return 32;
  }

  private void processBlock(byte[] b) {
    for (int i = 0; i < 16; i++) {
      X[i] = b[4 * i] & 255 | (b[4 * i + 1] & 255) << 8 | (b[4 * i + 2] & 255) << 16 | b[4 * i + 3] << 24;
    }
    compress();
  }

  @Override
  public Oid getHashOid() {
    return oid("1.3.36.3.2.3");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.RSA_WITH_RIPEMD256);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    throw new IllegalStateException("ECDSA OID for RIPEMD-256 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "RIPEMD-256";
  }

  @Override
  public String getXmlId() {
    throw new IllegalStateException("XML identifier for RIPEMD-256 not defined.");
  }

  @Override
  public String getRsaXmlId() {
    throw new IllegalStateException("XML identifier for RSA with RIPEMD-256 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    throw new IllegalStateException("XML identifier for RSA-PSS with RIPEMD-256 not defined.");
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with RIPEMD-256 not defined.");
  }

  @Override
  public Date getStartDate() {
    return new GregorianCalendar(1700, 0, 1).getTime();
  }
}
