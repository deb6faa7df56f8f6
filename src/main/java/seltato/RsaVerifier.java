package seltato;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Verifies RSA signatures over a hash that the caller has already computed.
 */
public class RsaVerifier extends SignatureVerifier {

  /**
   * @param signature
   *          the signature value
   * @param hash
   *          the hash of the signed data
   * @param saltLength
   *          0 for PKCS#1 v1.5 (EMSA-PKCS1-v1_5 with DigestInfo), else the PSS salt length
   *          (EMSA-PSS with MGF1 over the same hash)
   * @param hashName
   *          the hash algorithm's name, e.g. "SHA-256"
   * @return true if the signature matches
   * @throws UnsupportedAlgorithmException
   *           if the hash is unknown
   */
  public static boolean verify(byte[] signature, byte[] hash, int saltLength, String hashName, RsaPublicKey key)
      throws UnsupportedAlgorithmException {
    PublicKeyInfo h;
    try {
      // An unknown hash name surfaces as UnsupportedAlgorithmException, not as a false result.
      h = HashAlgorithms.forName(hashName);
    } catch (UnknownAlgorithmException e) {
      throw new UnsupportedAlgorithmException(e.getMessage(), hashName);
    }
    BigInteger n = key.modulus;
    BigInteger s = new BigInteger(1, signature);
    // Rejects a value not below n or longer than the modulus, e.g. over 256 bytes for a 2048-bit
    // n.
    if (s.compareTo(n) >= 0 || signature.length > (n.bitLength() + 7) / 8) return false;
    BigInteger m = s.modPow(key.exponent, n);
    if (saltLength <= 0) {
      try {
        // A PKCS#1 block or DigestInfo that does not parse gives false and is logged at debug
        // level.
        byte[] digestInfo = PkcsSignature.decodeDigestInfo(toBytes(m, (n.bitLength() + 7) / 8), false, null);
        DigestInfoEncoder di = DigestInfoEncoder.parse(digestInfo, h.getHashOid());
        return MessageDigest.isEqual(di.getDigest(), hash);
      } catch (ParseException e) {
        Log.debug("RSA PKCS#1 block does not match: " + e.getMessage());
        return false;
      }
    }
    // EM is (bits - 1) bits long, so a 2048-bit n gives emBits 2047 and emLen 256.
    return pssVerify(toBytes(m, (n.bitLength() + 6) / 8), n.bitLength() - 1, hash, saltLength, h);
  }

  /** EMSA-PSS-VERIFY (RFC 8017 9.1.2). */
  private static boolean pssVerify(byte[] em, int emBits, byte[] mHash, int sLen, PublicKeyInfo h) {
    int hLen = h.getDigestLength();
    int emLen = em.length;
    if (emLen < hLen + sLen + 2 || em[emLen - 1] != (byte) 0xbc) return false;
    int dbLen = emLen - hLen - 1;
    byte[] hh = Arrays.copyOfRange(em, dbLen, dbLen + hLen);
    // The leftmost topBits of EM must be zero; that is 1 bit for a 2048-bit modulus.
    int topBits = 8 * emLen - emBits;
    if (topBits > 0 && (em[0] & 255) >>> (8 - topBits) != 0) return false;
    byte[] db = mgf1(hh, dbLen, h);
    for (int i = 0; i < dbLen; i++) {
      db[i] ^= em[i];
    }
    db[0] &= (byte) (0xff >>> topBits);
    // Example: emLen 256, hLen 32 and sLen 32 give dbLen 223, with zeros at 0..189, 0x01 at 190
    // and the salt at 191..222.
    for (int i = 0; i < dbLen - sLen - 1; i++) {
      if (db[i] != 0) return false;
    }
    if (db[dbLen - sLen - 1] != 1) return false;
    // M' is eight zero bytes, then the message hash, then the salt.
    h.reset();
    h.update(new byte[8]);
    h.update(mHash);
    h.update(db, dbLen - sLen, sLen);
    return MessageDigest.isEqual(h.digest(), hh);
  }

  private static byte[] mgf1(byte[] seed, int len, PublicKeyInfo h) {
    byte[] out = new byte[len];
    // The counter is big-endian and the last block is cut short, e.g. 223 bytes take 7 blocks of
    // 32 bytes.
    for (int counter = 0, pos = 0; pos < len; counter++) {
      h.reset();
      h.update(seed);
      h.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
      byte[] block = h.digest();
      int n = Math.min(block.length, len - pos);
      System.arraycopy(block, 0, out, pos, n);
      pos += n;
    }
    return out;
  }

  /** The value as exactly len big-endian bytes, or an empty array if it does not fit. */
  private static byte[] toBytes(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    // toByteArray may add a leading zero sign byte; anything longer than that does not fit.
    if (b.length > len + 1 || (b.length == len + 1 && b[0] != 0)) return new byte[0];
    byte[] out = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, len - n, n);
    return out;
  }
}
