package seltato;

import java.text.ParseException;

/**
 * PKCS#1 v1.5 signature blocks (EMSA-PKCS1-v1_5, block type 1).
 */
public final class PkcsSignature {

  /** The DER DigestInfo of a SHA-256 hash. */
  public static byte[] encodeDigestInfo(byte[] sha256) {
    return DigestInfoEncoder.encode(sha256, new Sha256());
  }

  /**
   * Strips the type-1 padding 00 01 FF..FF 00 from a recovered signature block. The leading 00
   * may be missing, as BigInteger.toByteArray() drops it.
   * 
   * @param unwrap
   *          if true the rest must be a DigestInfo and its hash is returned, otherwise the rest
   * @param unused
   *          not read
   */
  public static byte[] decodeDigestInfo(byte[] em, boolean unwrap, Object unused) throws ParseException {
    int pos = 0;
    if (pos < em.length && em[pos] == 0) pos++;
    if (pos >= em.length || em[pos] != 1) throw new ParseException("PKCS#1 block type 1 expected", pos);
    // The padding starts after the 01; -1 is the signed form of 0xFF.
    int ffStart = ++pos;
    while (pos < em.length && em[pos] == -1) pos++;
    // At least eight FF bytes and a 00 separator are required; 01, eight FF, 00 and 35 more bytes
    // leave 35 bytes in t.
    if (pos - ffStart < 8 || pos >= em.length || em[pos] != 0) throw new ParseException("Bad PKCS#1 type 1 padding", pos);
    pos++;
    byte[] t = new byte[em.length - pos];
    System.arraycopy(em, pos, t, 0, t.length);
    return unwrap ? DigestInfoEncoder.parse(t, null).getDigest() : t;
  }
}
