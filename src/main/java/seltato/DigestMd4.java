/*
 * MD4 compression plus the OIDs and names it reports; identifiers that MD4 lacks throw
 * IllegalStateException. compress mixes one 16-word block X into the four-word chaining state.
 * That state is inherited from Md4FamilyDigest, and the constructor passes it the four start
 * words.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * MD4 (RFC 1320).
 */
public final class DigestMd4 extends Md4FamilyDigest {

  private static final int[] S = { 3, 7, 11, 19, 3, 5, 9, 13, 3, 9, 11, 15 };

  /**
   * This table gives the message word read at each of the 48 steps, sixteen per round.
   */
  private static final int[] ORDER = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3,
      7, 11, 15, 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };

  private static final int[] K = { 0, 0x5A827999, 0x6ED9EBA1 };

  @Override
  protected void compress() {
    int[] v = state.clone();
    for (int j = 0; j < 48; j++) {
      // Steps 0-15, 16-31 and 32-47 are rounds 0, 1 and 2. The round picks the boolean function,
      // the added constant (zero in round 0) and the row of shifts in S, which cycles with j mod
      // 4.
      int round = j >> 4;
      int x = v[1], y = v[2], z = v[3];
      // Round 0 takes y where x has a bit set and z elsewhere, round 1 takes the majority of x, y
      // and z, and round 2 takes their XOR.
      int f = round == 0 ? x & y | ~x & z : round == 1 ? x & y | x & z | y & z : x ^ y ^ z;
      int t = Integer.rotateLeft(v[0] + f + X[ORDER[j]] + K[round], S[4 * round + (j & 3)]);
      // Rotating the registers right by one puts t in v[1] and makes the old v[3] the word that
      // the next step adds to.
      v[0] = v[3];
      v[3] = v[2];
      v[2] = v[1];
      v[1] = t;
    }
    // Feed-forward step: the block's result is added to the state word by word, wrapping modulo
    // 2^32.
    for (int i = 0; i < 4; i++) {
      state[i] += v[i];
    }
  }

  public DigestMd4() {
    super(0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new DigestMd4();
  }

  @Override
  public Oid getHashOid() {
    return oid("1.2.840.113549.2.4");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return oid("1.2.840.113549.1.1.3");
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    throw new IllegalStateException("ECDSA OID for MD4 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "MD4";
  }

  @Override
  public String getXmlId() {
    throw new IllegalStateException("XML identifier for MD4 not defined.");
  }

  @Override
  public String getRsaXmlId() {
    throw new IllegalStateException("XML identifier for RSA with MD4 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    throw new IllegalStateException("XML identifier for RSA-PSS with MD4 not defined.");
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with MD4 not defined.");
  }

  @Override
  public Date getStartDate() {
    return new GregorianCalendar(1700, 0, 1).getTime();
  }
}
