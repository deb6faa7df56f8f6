/*
 * Builds and parses a DER DigestInfo with its own small TLV helpers. encode nests the hash OID and
 * a NULL parameter in an algorithm sequence and appends the hash as an OCTET STRING. parse walks
 * the same layout through header and requires both the outer sequence and the hash to end exactly
 * at the end of the input. It can also check the hash OID.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

/**
 * The PKCS#1 DigestInfo: SEQUENCE { AlgorithmIdentifier { hash OID, NULL }, OCTET STRING hash }.
 */
public final class DigestInfoEncoder {

  private final Oid algorithm;

  private final byte[] digest;

  private DigestInfoEncoder(Oid algorithm, byte[] digest) {
    this.algorithm = algorithm;
    this.digest = digest;
  }

  /** The DER DigestInfo of hash under the OID of alg. */
  public static byte[] encode(byte[] hash, PublicKeyInfo alg) {
    byte[] oid = tlv(6, alg.getHashOid().getOidBytes());
    byte[] algId = tlv(0x30, concat(oid, new byte[] { 5, 0 }));
    return tlv(0x30, concat(algId, tlv(4, hash)));
  }

  /**
   * Parses a DER DigestInfo.
   * 
   * @param expected
   *          if not null, the hash OID the DigestInfo must carry
   */
  public static DigestInfoEncoder parse(byte[] der, Oid expected) throws ParseException {
    int[] outer = header(der, 0, 0x30);
    if (outer[0] + outer[1] != der.length) throw new ParseException("DigestInfo has trailing bytes", 0);
    int[] algId = header(der, outer[0], 0x30);
    // Only the OID is read from the algorithm sequence; anything after it there, such as the NULL,
    // is skipped because the hash header starts where that sequence ends.
    int[] oid = header(der, algId[0], 6);
    byte[] oidBytes = new byte[oid[1]];
    System.arraycopy(der, oid[0], oidBytes, 0, oid[1]);
    int[] hash = header(der, algId[0] + algId[1], 4);
    if (hash[0] + hash[1] != der.length) throw new ParseException("DigestInfo has extra elements", 0);
    byte[] digest = new byte[hash[1]];
    System.arraycopy(der, hash[0], digest, 0, hash[1]);
    Oid algorithm = new Oid(oidBytes);
    if (null != expected && !expected.equals(algorithm)) {
      throw new ParseException("DigestInfo carries " + algorithm + ", expected " + expected, 0);
    }
    return new DigestInfoEncoder(algorithm, digest);
  }

  public byte[] getDigest() {
    // This returns the stored array itself, not a copy.
    return digest;
  }

  public Oid getAlgorithm() {
    return algorithm;
  }

  /** Reads the tag and definite length at pos; returns {content start, content length}. */
  static int[] header(byte[] b, int pos, int tag) throws ParseException {
    if (pos + 2 > b.length || (b[pos] & 255) != tag) throw new ParseException("DER tag " + tag + " expected at " + pos, pos);
    int len = b[pos + 1] & 255;
    pos += 2;
    // In the long form, the low seven bits count the length bytes, at most three; for example, 82
    // 01 00 gives n = 2 and a length of 256.
    if (len > 127) {
      int n = len & 127;
      if (n > 3 || pos + n > b.length) throw new ParseException("Bad DER length at " + pos, pos);
      len = 0;
      for (int i = 0; i < n; i++) len = len << 8 | b[pos++] & 255;
    }
    if (pos + len > b.length) throw new ParseException("DER content runs past the end at " + pos, pos);
    return new int[] { pos, len };
  }

  static byte[] tlv(int tag, byte[] content) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int len = content.length;
    // Lengths below 128 use the short form, lengths up to 255 use 0x81 plus one byte, and longer
    // ones use two bytes: 200 writes 81 C8 and 300 writes 82 01 2C.
    if (len < 128) {
      out.write(len);
    } else if (len < 256) {
      out.write(0x81);
      out.write(len);
    } else {
      out.write(0x82);
      out.write(len >> 8);
      out.write(len);
    }
    out.write(content, 0, len);
    return out.toByteArray();
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
}
