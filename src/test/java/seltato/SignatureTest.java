/*
 * Checks the project's own signature code against signatures made by the JDK: RSA PKCS#1 v1.5 and
 * PSS verification, DigestInfo encoding and parsing, ECDSA on several curves, and named-curve
 * arithmetic with ECDH. Most checks follow one pattern: the JDK signs DATA, a project digest class
 * hashes the same bytes, and the project verifier must accept the result and reject a copy with
 * one bit flipped. The helpers turn JDK keys into the project's key types: rsaKey takes modulus
 * and exponent, and ecKey reads curve and point out of the encoded SubjectPublicKeyInfo.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

/**
 * One fixed message is signed everywhere, so any failure comes from the algorithm or key under
 * test.
 */
class SignatureTest {

  private static final byte[] DATA = "signed data".getBytes(StandardCharsets.US_ASCII);

  private static byte[] hash(PublicKeyInfo h, byte[] data) {
    // Resetting first lets a digest object that already took data start over, so hash returns the
    // digest of data alone.
    h.reset();
    h.update(data);
    return h.digest();
  }

  private static KeyPair rsaKeys(int bits) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(bits);
    return g.generateKeyPair();
  }

  private static RsaPublicKey rsaKey(KeyPair kp) {
    RSAPublicKey k = (RSAPublicKey) kp.getPublic();
    // Only the modulus and public exponent go over; the verifier needs nothing else from the JDK
    // key.
    return new RsaPublicKey(k.getModulus(), k.getPublicExponent());
  }

  private static byte[] flip(byte[] b, int pos) {
    byte[] c = b.clone();
    // Flipping the lowest bit works on a clone, so the untouched array stays valid for the asserts
    // that follow.
    c[pos] ^= 1;
    return c;
  }

  @Test
  void rsaPkcs1SignaturesOfTheJdkVerifyAndChangesFail() throws Exception {
    KeyPair kp = rsaKeys(2048);
    RsaPublicKey key = rsaKey(kp);
    // Each row pairs a project digest with the JDK name of the same scheme. The salt argument 0
    // passed to verify selects PKCS#1 v1.5, as the PSS test shows when it expects salt 0 to fail.
    Object[][] algs = { { new Sha1(), "SHA1withRSA" }, { new Sha256(), "SHA256withRSA" }, { new Sha512_256(), "SHA512/256withRSA" },
        { new Sha3_384(), "SHA3-384withRSA" }, { new Md5(), "MD5withRSA" } };
    for (Object[] a : algs) {
      PublicKeyInfo h = (PublicKeyInfo) a[0];
      Signature s = Signature.getInstance((String) a[1]);
      s.initSign(kp.getPrivate());
      s.update(DATA);
      byte[] sig = s.sign();
      byte[] hash = hash(h, DATA);
      assertTrue(RsaVerifier.verify(sig, hash, 0, h.getAlgorithmName(), key), (String) a[1]);
      // Byte 100 lies inside the 256-byte signature of a 2048-bit key.
      assertFalse(RsaVerifier.verify(flip(sig, 100), hash, 0, h.getAlgorithmName(), key), a[1] + " changed signature");
      assertFalse(RsaVerifier.verify(sig, flip(hash, 0), 0, h.getAlgorithmName(), key), a[1] + " changed hash");
    }
    // a SHA-256 DigestInfo does not pass as SHA3-256, though the hashes have the same length
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(kp.getPrivate());
    s.update(DATA);
    byte[] sig = s.sign();
    assertFalse(RsaSignature.verify(sig, hash(new Sha256(), DATA), 0, "SHA3-256", key));
    // An unknown hash name throws instead of returning false.
    assertThrows(UnsupportedAlgorithmException.class, () -> RsaVerifier.verify(sig, new byte[32], 0, "SHA-999", key));

    // the recovered block without its leading zero, as TLS and PDF hand it over
    byte[] em = new BigInteger(1, sig).modPow(key.exponent, key.modulus).toByteArray();
    // With true only the bare hash comes back; with false the whole DigestInfo does, equal to what
    // encodeDigestInfo builds.
    assertArrayEquals(hash(new Sha256(), DATA), PkcsSignature.decodeDigestInfo(em, true, null));
    assertArrayEquals(PkcsSignature.encodeDigestInfo(hash(new Sha256(), DATA)), PkcsSignature.decodeDigestInfo(em, false, null));
    // Byte 5 of the block without its leading zero sits in the FF padding (01 FF FF ...). Flipping
    // it to FE must be refused as a parse error.
    assertThrows(ParseException.class, () -> PkcsSignature.decodeDigestInfo(flip(em, 5), false, null));
  }

  @Test
  void digestInfoEncodesAndParsesForEveryRsaHash() throws Exception {
    // Fourteen digests, including the SHA-3, SHA-512/t, MD2 and RIPEMD-160 variants.
    for (PublicKeyInfo h : new PublicKeyInfo[] { new Sha1(), new Sha224(), new Sha256(), new Sha384(), new Sha512(), new Sha512_224(),
        new Sha512_256(), new Sha3_224(), new Sha3_256(), new Sha3_384(), new Sha3_512(), new Md2(), new Md5(), new Ripemd160Digest() }) {
      byte[] hash = hash(h, DATA);
      byte[] der = DigestInfoEncoder.encode(hash, h);
      // Parsing with the digest's own OID must give back the hash. PublicKeyInfoParser must also
      // recognize the digest class from the DER alone.
      DigestInfoEncoder parsed = DigestInfoEncoder.parse(der, h.getHashOid());
      assertArrayEquals(hash, parsed.getDigest());
      assertEquals(h.getClass(), PublicKeyInfoParser.parse(der).getClass());
      // The MD2-with-RSA signature OID is not a plain hash OID, so parsing against it is refused
      // for every digest, Md2 included.
      assertThrows(ParseException.class, () -> DigestInfoEncoder.parse(der, new Oid(Oid.MD2_WITH_RSA)));
    }
    // SHA-256's DigestInfo prefix from RFC 8017 9.2
    assertEquals("3031300d060960864801650304020105000420",
        java.util.HexFormat.of().formatHex(DigestInfoEncoder.encode(new byte[32], new Sha256())).substring(0, 38));
  }

  @Test
  void rsaPssSignaturesOfTheJdkVerifyIncludingShortEncodedMessage() throws Exception {
    // 1025 bits: the PSS block is one byte shorter than the modulus
    for (int bits : new int[] { 2048, 1025 }) {
      // Key sizes 2048 and 1025 bits are tested with both parameter rows.
      KeyPair kp = rsaKeys(bits);
      RsaPublicKey key = rsaKey(kp);
      // Rows give the salt length each way: 32 bytes for SHA-256 and 20 for SHA-384, both with
      // MGF1 on the same hash and trailer field 1.
      Object[][] params = { { new Sha256(), "SHA-256", MGF1ParameterSpec.SHA256, 32 }, { new Sha384(), "SHA-384", MGF1ParameterSpec.SHA384, 20 } };
      for (Object[] p : params) {
        Signature s = Signature.getInstance("RSASSA-PSS");
        int salt = (Integer) p[3];
        s.setParameter(new PSSParameterSpec((String) p[1], "MGF1", (MGF1ParameterSpec) p[2], salt, 1));
        s.initSign(kp.getPrivate());
        s.update(DATA);
        byte[] sig = s.sign();
        byte[] hash = hash((PublicKeyInfo) p[0], DATA);
        // The verifier must be told the exact salt length. The asserts below show that salt+1
        // fails, and so does 0, which selects PKCS#1 v1.5.
        assertTrue(RsaVerifier.verify(sig, hash, salt, (String) p[1], key), p[1] + " " + bits);
        assertFalse(RsaVerifier.verify(flip(sig, 50), hash, salt, (String) p[1], key));
        assertFalse(RsaVerifier.verify(sig, flip(hash, 3), salt, (String) p[1], key));
        assertFalse(RsaVerifier.verify(sig, hash, salt + 1, (String) p[1], key), "other salt length");
        assertFalse(RsaVerifier.verify(sig, hash, 0, (String) p[1], key), "PSS is no PKCS#1 v1.5");
      }
    }
  }

  /** The JDK key's curve and point through the SubjectPublicKeyInfo, as X509Cert reads them. */
  private static EcPublicKey ecKey(KeyPair kp) throws Exception {
    DerSequence spki = (DerSequence) Asn1Parser.parse(kp.getPublic().getEncoded());
    // Element 0 of the SubjectPublicKeyInfo is the algorithm identifier, whose second item names
    // the curve. Element 1 is the bit string holding the encoded point.
    EcCurve curve = EcCurve.fromAsn1(((DerSequence) spki.get(0)).get(1));
    return new EcPublicKey(curve, ((DerBitString) spki.get(1)).getBytes());
  }

  @Test
  void ecdsaSignaturesOfTheJdkVerifyAndChangesFail() throws Exception {
    // Each row holds the curve, the project digest, the JDK algorithm and the curve class expected
    // from the key. The SHA-1 and SHA-512 rows on P-256 test hashes shorter and longer than the
    // 256-bit order.
    Object[][] cases = { { "secp256r1", new Sha256(), "SHA256withECDSA", EcCurve256.class },
        { "secp256r1", new Sha1(), "SHA1withECDSA", EcCurve256.class }, { "secp256r1", new Sha512(), "SHA512withECDSA", EcCurve256.class },
        { "secp384r1", new Sha384(), "SHA384withECDSA", EcCurve384.class }, { "secp521r1", new Sha512(), "SHA512withECDSA", EcCurve521.class } };
    for (Object[] c : cases) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(new ECGenParameterSpec((String) c[0]));
      KeyPair kp = g.generateKeyPair();
      EcPublicKey key = ecKey(kp);
      assertEquals(c[3], key.getCurve().getClass());
      // Both sides go through toByteArray, so a sign byte added to a coordinate with its high bit
      // set appears on both.
      assertArrayEquals(((ECPublicKey) kp.getPublic()).getW().getAffineX().toByteArray(), key.getX().toByteArray());
      Signature s = Signature.getInstance((String) c[2]);
      s.initSign(kp.getPrivate());
      s.update(DATA);
      // The JDK returns a DER SEQUENCE of r and s. verifyDer takes that sequence, and verifyPlain
      // takes r and s as numbers.
      DerSequence rs = (DerSequence) Asn1Parser.parse(s.sign());
      byte[] hash = hash((PublicKeyInfo) c[1], DATA);
      EcdsaVerifier v = new EcdsaVerifier(key.getCurve());
      assertTrue(v.verifyDer(rs, hash, key), c[0] + " " + c[2]);
      assertFalse(v.verifyDer(rs, flip(hash, 0), key), c[0] + " " + c[2] + " changed hash");
      BigInteger r = ((DerInteger) rs.get(0)).getValue();
      BigInteger sv = ((DerInteger) rs.get(1)).getValue();
      // EcdsaSignature is a second entry point and must accept the same r, s and hash.
      assertTrue(new EcdsaSignature(key.getCurve()).verify(r, sv, hash, key));
      assertFalse(v.verifyPlain(r, sv.add(BigInteger.ONE), hash, key));
      // r + n gives the same value mod n but lies outside 1..n-1, so it must be refused and not
      // reduced.
      assertFalse(v.verifyPlain(r.add(key.getCurve().getOrder()), sv, hash, key), "r out of range");
    }
  }

  @Test
  void namedCurvesHaveTheirBasePointOfOrderNAndEcdhAgrees() throws Exception {
    // Seven named-curve OIDs; each must build a curve that gives its own OID back.
    String[] oids = { "1.2.840.10045.3.1.1", "1.3.132.0.33", "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35", "1.3.36.3.3.2.8.1.1.7",
        "1.3.36.3.3.2.8.1.1.13" };
    for (String oid : oids) {
      EcCurve curve = EcCurve.fromAsn1(PublicKeyInfo.oid(oid));
      assertEquals(oid, new Oid(curve.getOid()).toDottedString());
      // Multiplying the base point by the order gives the point at infinity, which multiply
      // returns as null.
      assertNull(curve.multiply(curve.getOrder(), curve.g), oid);
      EcKeyPair a = curve.generateKeyPair();
      EcKeyPair b = curve.generateKeyPair();
      // the public point survives encoding and the on-curve check
      EcPublicKey bPub = new EcPublicKey(curve, b.getPublicKey().getEncoded());
      // Each side agrees its own private key with the other's public key, and both results must
      // match.
      assertEquals(curve.agree(a.getPrivateKey(), bPub), curve.agree(b.getPrivateKey(), a.getPublicKey()), oid);
    }
    assertTrue(new EcCurve192() instanceof EcCurve);
    // A hash OID names no curve, so fromAsn1 throws instead of returning null.
    assertThrows(UnsupportedAlgorithmException.class, () -> EcCurve.fromAsn1(new Oid(Oid.SHA256)));

    // ECDH on P-256 gives the JDK's shared secret
    EcKeyPair own = new EcKeyPairGenerator().generateKeyPair();
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair jdk = g.generateKeyPair();
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    // The project's private scalar becomes a JDK private key on the JDK's P-256 parameters.
    ka.init(KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(own.getPrivateKey(), ((ECPublicKey) jdk.getPublic()).getParams())));
    ka.doPhase(jdk.getPublic(), true);
    // The JDK secret bytes are read as an unsigned number, because agree returns a BigInteger.
    assertEquals(new BigInteger(1, ka.generateSecret()), own.getPublicKey().getCurve().agree(own.getPrivateKey(), ecKey(jdk)));

    byte[] offCurve = own.getPublicKey().getEncoded();
    // Flipping the lowest bit of y changes the point. The constructor must then fail its on-curve
    // check with a ParseException.
    offCurve[offCurve.length - 1] ^= 1;
    assertThrows(ParseException.class, () -> new EcPublicKey(own.getPublicKey().getCurve(), offCurve));
  }
}
