/*
 * Computes RIPEMD-160 over the five chaining words in state and the 16 message words in X, both
 * inherited from Md4FamilyDigest. compress runs two lines of 80 steps over the same block, each
 * with its own word order, rotations, constants and order of boolean functions, then folds both
 * lines into the state. The tables and f are package-visible so Ripemd256Digest reuses them. The
 * other methods return the algorithm's identifiers; no ECDSA OID is defined, so getEcdsaOid
 * throws.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * RIPEMD-160.
 */
public final class Ripemd160Digest extends Md4FamilyDigest {

  /**
   * Left line: entry j is the index into X of the message word used at step j, so each entry must
   * stay within 0..15 and there must be 80 of them.
   */
  static final int[] R = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14,
      11, 8, 3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12, 1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2, 4, 0, 5, 9, 7,
      12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13 };

  /**
   * Right line: the index into X of the message word used at step j, with the same 0..15 range and
   * 80 entries as R.
   */
  static final int[] RR = { 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12, 6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4,
      9, 1, 2, 15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13, 8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14, 12, 15, 10, 4,
      1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11 };

  /**
   * Left line: the left rotation applied at step j.
   */
  static final int[] S = { 11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8, 7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11,
      7, 13, 12, 11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5, 11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12, 9, 15,
      5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6 };

  /**
   * Right line: the left rotation applied at step j.
   */
  static final int[] SR = { 8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6, 9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6,
      15, 13, 11, 9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5, 15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8, 8, 5,
      12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11 };

  /** The five boolean functions of RIPEMD, by round. */
  static int f(int round, int x, int y, int z) {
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

  /**
   * Per-round constants added on each line, indexed by round 0..4.
   */
  private static final int[] KL = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xA953FD4E };

  private static final int[] KR = { 0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0x7A6D76E9, 0 };

  @Override
  protected void compress() {
    // Both lines start from the same five chaining words and never read each other's variables
    // until the final combination.
    int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4];
    int ar = a, br = b, cr = c, dr = d, er = e;
    for (int j = 0; j < 80; j++) {
      // Shifting by 4 groups the steps in sixteens: steps 0-15 are round 0 and steps 64-79 round
      // 4.
      int round = j >> 4;
      int t = Integer.rotateLeft(a + f(round, b, c, d) + X[R[j]] + KL[round], S[j]) + e;
      a = e;
      e = d;
      d = Integer.rotateLeft(c, 10);
      c = b;
      b = t;
      t = Integer.rotateLeft(ar + f(4 - round, br, cr, dr) + X[RR[j]] + KR[round], SR[j]) + er;
      ar = er;
      er = dr;
      dr = Integer.rotateLeft(cr, 10);
      cr = br;
      br = t;
    }
    // Each new chaining word adds an old word to one word from each line at shifted positions; the
    // new state[0] waits in t because state[4] still needs the old state[0].
    int t = state[1] + c + dr;
    state[1] = state[2] + d + er;
    state[2] = state[3] + e + ar;
    state[3] = state[4] + a + br;
    state[4] = state[0] + b + cr;
    state[0] = t;
  }

  public Ripemd160Digest() {
    // The five initial chaining words, handed to Md4FamilyDigest as the state.
    super(0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Ripemd160Digest();
  }

  @Override
  public Oid getHashOid() {
    return oid("1.3.36.3.2.1");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.RIPEMD160_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    // Callers must not ask for an ECDSA OID with this hash, as the call always throws.
    throw new IllegalStateException("ECDSA OID for RIPEMD-160 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "RIPEMD-160";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2001/04/xmlenc#ripemd160";
  }

  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
  }

  @Override
  public Date getStartDate() {
    return new GregorianCalendar(2011, 0, 1).getTime();
  }
}
