/*
 * Checks the project's hash engines, used through the PublicKeyInfo type, against the JDK's
 * MessageDigest, against published vectors for engines the JDK does not offer, and against the
 * identifiers and lookups each class reports. The static instances in JDK_ALGS are reused across
 * lengths, so each hash begins with reset.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.Random;

import org.junit.jupiter.api.Test;

class HashTest {

  /** Project class, the JDK's name for the same algorithm. */
  private static final Object[][] JDK_ALGS = { { new Sha1(), "SHA-1" }, { new Sha224(), "SHA-224" }, { new Sha256(), "SHA-256" },
      { new Sha384(), "SHA-384" }, { new Sha512(), "SHA-512" }, { new Sha512_224(), "SHA-512/224" }, { new Sha512_256(), "SHA-512/256" },
      { new Sha3_224(), "SHA3-224" }, { new Sha3_256(), "SHA3-256" }, { new Sha3_384(), "SHA3-384" }, { new Sha3_512(), "SHA3-512" },
      { new Md2(), "MD2" }, { new Md5(), "MD5" } };

  /**
   * Resets first, so an instance that has already hashed still gives a fresh digest.
   */
  private static byte[] hash(PublicKeyInfo h, byte[] data) {
    h.reset();
    h.update(data);
    return h.digest();
  }

  @Test
  void everyJdkAlgorithmMatchesMessageDigestAtBlockEdgesChunkedAndAfterReset() throws Exception {
    // Fixed seed, so the same data is hashed on every run.
    Random rnd = new Random(1);
    // Lengths straddle padding edges: 55 and 56 for 64-byte blocks with an 8-byte length, 111 and
    // 112 for 128-byte blocks, and 136 and 144, the SHA3-256 and SHA3-224 rates.
    int[] lengths = { 0, 1, 55, 56, 63, 64, 65, 111, 112, 127, 128, 135, 136, 144, 200, 1000 };
    for (Object[] alg : JDK_ALGS) {
      PublicKeyInfo h = (PublicKeyInfo) alg[0];
      MessageDigest md = MessageDigest.getInstance((String) alg[1]);
      for (int len : lengths) {
        byte[] data = new byte[len];
        rnd.nextBytes(data);
        byte[] expected = md.digest(data);
        assertArrayEquals(expected, hash(h, data), alg[1] + " of " + len + " bytes");
        // the same data in uneven chunks, on an instance that has hashed before
        h.reset();
        for (int off = 0; off < len;) {
          // Chunk sizes follow 1 + off % 37: 1, 2, 4, 8, 16, 32, then 27 at offset 63, with the
          // last chunk cut short at the end of the data.
          int n = Math.min(len - off, 1 + off % 37);
          h.update(data, off, n);
          off += n;
        }
        assertArrayEquals(expected, h.digest(), alg[1] + " chunked, " + len + " bytes");
      }
      assertEquals(md.getDigestLength(), h.getDigestLength(), (String) alg[1]);
      // the lookups hand out the same algorithm
      assertEquals(h.getClass(), HashAlgorithms.forOid(h.getHashOid()).getClass());
      assertEquals(h.getClass(), HashAlgorithms.forName((String) alg[1]).getClass());
      assertEquals(h.getClass(), h.newInstance().getClass());
    }
  }

  @Test
  void ownEnginesMatchPublishedVectors() throws Exception {
    String abc = "abc";
    // Eighty digits, longer than one 64-byte block.
    String digits = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
    String[][] vectors = { // RFC 1320
        { "MD4", "", "31d6cfe0d16ae931b73c59d7e0c089c0" }, { "MD4", abc, "a448017aaf21d8525fc10ae87aa6729d" },
        { "MD4", "message digest", "d9130a8164549fe818874806e1c7014b" }, { "MD4", digits, "e33b4ddc9c38f2199c3e7b164fcc0536" },
        // RIPEMD-160 and RIPEMD-256 authors' vectors
        { "RIPEMD-160", "", "9c1185a5c5e9fc54612808977ee8f548b2258d31" }, { "RIPEMD-160", abc, "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc" },
        { "RIPEMD-160", digits, "9b752e45573d4b39f4dbd3323cab82bf63326bfb" },
        { "RIPEMD-256", "", "02ba4c4e5f8ecd1877fc52d64d30e37a2d9774fb1e5d026380ae0168e3c5522d" },
        { "RIPEMD-256", abc, "afbd6e228b9d8cbbcef5ca2d03e6dba10ac0bc7dcbe4680e1e42d2e975459b65" },
        { "RIPEMD-256", digits, "06fdcc7a409548aaf91368c06a6275b553e3f099bf0ea4edfd6778df89a890dd" } };
    for (String[] v : vectors) {
      PublicKeyInfo h = HashAlgorithms.forName(v[0]);
      byte[] data = v[1].getBytes(StandardCharsets.US_ASCII);
      assertEquals(v[2], HexFormat.of().formatHex(hash(h, data)), v[0] + "(" + v[1] + ")");
      h.reset();
      // The half split crosses an update boundary; for empty input both halves are empty.
      h.update(data, 0, data.length / 2);
      h.update(data, data.length / 2, data.length - data.length / 2);
      assertEquals(v[2], HexFormat.of().formatHex(h.digest()), v[0] + " chunked");
      // The hex length halved is the digest length in bytes.
      assertEquals(h.getDigestLength(), v[2].length() / 2);
      assertEquals(h.getClass(), HashAlgorithms.forOid(h.getHashOid()).getClass());
    }
  }

  @Test
  void metadataAsTheClassesHoldIt() throws Exception {
    Sha256 sha256 = new Sha256();
    // Identifiers as the class returns them: the hash, RSA and ECDSA signature OIDs in dotted
    // form, then the XML identifiers.
    assertEquals("2.16.840.1.101.3.4.2.1", sha256.getHashOid().toDottedString());
    assertEquals("1.2.840.113549.1.1.11", sha256.getRsaSignatureOid().toDottedString());
    assertEquals("1.2.840.10045.4.3.2", sha256.getEcdsaOid().toDottedString());
    assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", sha256.getXmlId());
    assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", sha256.getRsaXmlId());
    assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", new Sha224().getRsaXmlId());
    assertEquals("SHA-256", sha256.getName());
    // Start dates are compared with calendar dates built in the default time zone.
    assertEquals(new GregorianCalendar(2023, 0, 1).getTime(), sha256.getStartDate());
    assertEquals(new GregorianCalendar(2016, 0, 1).getTime(), new Sha224().getStartDate());
    assertEquals(new GregorianCalendar(1700, 0, 1).getTime(), new Sha3_224().getStartDate());
    // SHA-3 has no PKCS#1 or ECDSA XML identifier
    assertThrows(IllegalStateException.class, () -> new Sha3_256().getRsaXmlId());
    assertThrows(IllegalStateException.class, () -> new Sha3_384().getEcdsaXmlId());
    for (String uri : new String[] { "http://www.w3.org/2000/09/xmldsig#sha1", "http://www.w3.org/2001/04/xmlenc#sha256",
        "http://www.w3.org/2001/04/xmldsig-more#sha384", "http://www.w3.org/2001/04/xmlenc#sha512",
        "http://www.w3.org/2007/05/xmldsig-more#sha3-256", "http://www.w3.org/2001/04/xmlenc#ripemd160" }) {
      // fromUri must map each identifier back to a class that reports the same identifier.
      assertEquals(uri, HashAlgorithms.fromUri(uri).getXmlId());
    }
    // forName also accepts a dotted OID string.
    assertEquals("SHA3-256", HashAlgorithms.forName("2.16.840.1.101.3.4.2.8").getAlgorithmName());
    // An unknown name throws UnknownAlgorithmException, while an unknown URI or an OID that is not
    // a hash throws UnsupportedAlgorithmException.
    assertThrows(UnknownAlgorithmException.class, () -> HashAlgorithms.forName("SHA-999"));
    assertThrows(UnsupportedAlgorithmException.class, () -> HashAlgorithms.fromUri("urn:none"));
    assertThrows(UnsupportedAlgorithmException.class, () -> HashAlgorithms.forOid(new Oid(Oid.RSA_ENCRYPTION)));
    // The name SHA3-512 resolves to a DigestOther instance.
    assertTrue(HashAlgorithms.forName("SHA3-512") instanceof DigestOther);
  }
}
