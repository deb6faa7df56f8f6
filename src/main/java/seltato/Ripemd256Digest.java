/*
 * Computes RIPEMD-256 with the tables and boolean functions of Ripemd160Digest, but with four-word
 * lines, 64 steps and eight chaining words. The left line starts from state[0..3] and the right
 * from state[4..7]; after each round one word is swapped between them, and each line is then added
 * to its own half of the state. No ECDSA OID and no XML identifiers are defined, so those getters
 * throw.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * RIPEMD-256.
 */
public final class Ripemd256Digest extends Md4FamilyDigest {

  /**
   * Per-round constants for the four rounds, left and right line.
   */
  private static final int[] KL = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC };

  private static final int[] KR = { 0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0 };

  @Override
  protected void compress() {
    // Unlike RIPEMD-160, the two lines start from different halves of the eight-word state.
    int[] l = { state[0], state[1], state[2], state[3] };
    int[] r = { state[4], state[5], state[6], state[7] };
    // Only the first 64 entries of the shared 80-entry tables are used.
    for (int j = 0; j < 64; j++) {
      int round = j >> 4;
      int t = Integer.rotateLeft(l[0] + Ripemd160Digest.f(round, l[1], l[2], l[3]) + X[Ripemd160Digest.R[j]] + KL[round],
          Ripemd160Digest.S[j]);
      // Four words rotate: the old D becomes A, C becomes D, B becomes C and the new value becomes
      // B; there is no rotate by 10 and no fifth word.
      l[0] = l[3];
      l[3] = l[2];
      l[2] = l[1];
      l[1] = t;
      // The right line calls f with 3 - round, so it runs the functions in reverse order of the
      // left line.
      t = Integer.rotateLeft(r[0] + Ripemd160Digest.f(3 - round, r[1], r[2], r[3]) + X[Ripemd160Digest.RR[j]] + KR[round],
          Ripemd160Digest.SR[j]);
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
    // Each line is added to its own half, giving eight 32-bit words, or 256 bits.
    for (int i = 0; i < 4; i++) {
      state[i] += l[i];
      state[i + 4] += r[i];
    }
  }

  public Ripemd256Digest() {
    super(0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0x76543210, 0xFEDCBA98, 0x89ABCDEF, 0x01234567);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Ripemd256Digest();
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
    // None of the four XML getters has a value, so callers must not use this hash in XML
    // signatures.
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
