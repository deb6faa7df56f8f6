package seltato;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Date;

/** Builds small test certificates with the project's ASN.1 classes, signed by the JDK. */
final class PkiTestData {

   static final long DAY = 86400000L;
   static final Date NOW = new Date(System.currentTimeMillis() / 1000 * 1000);

   static KeyPair rsa() throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(1024);
      return g.generateKeyPair();
   }

   static KeyPair ec(String curve) throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(new ECGenParameterSpec(curve));
      return g.generateKeyPair();
   }

   static Oid oid(byte[] o) {
      return new Oid(o);
   }

   /** A name of one CN and (if given) one O attribute, O first as in "CN=cn,O=o". */
   static DerSequence name(String cn, String o) {
      DerSequence n = new DerSequence(true);
      if (null != o) {
         n.add(rdn(Oid.ORGANIZATION, o));
      }
      n.add(rdn(Oid.COMMON_NAME, cn));
      return n;
   }

   static DerSequence rdn(byte[] type, String value) {
      DerSequence ava = new DerSequence(true);
      ava.add(oid(type));
      ava.add(new DerString(value));
      DerSequence set = new DerSequence(false);
      set.add(ava);
      return set;
   }

   static DerSequence seq(RevocationInfo... items) {
      DerSequence s = new DerSequence(true);
      for (RevocationInfo i : items) {
         s.add(i);
      }
      return s;
   }

   static DerSequence ext(byte[] type, boolean critical, RevocationInfo value) {
      DerSequence e = seq(oid(type));
      if (critical) {
         e.add(new DerBoolean(true));
      }
      e.add(new DerOctetString(value.getEncoded()));
      return e;
   }

   static DerSequence basicConstraints(Integer pathLen) {
      DerSequence v = seq(new DerBoolean(true));
      if (null != pathLen) {
         v.add(new DerInteger(BigInteger.valueOf(pathLen)));
      }
      return ext(Oid.BASIC_CONSTRAINTS, true, v);
   }

   /** keyCertSign and cRLSign. */
   static DerSequence caKeyUsage() {
      return ext(Oid.KEY_USAGE, true, new DerBitString(new byte[] { 1, 0x06 }));
   }

   static DerSequence keyId(byte[] type, PublicKey key) throws Exception {
      byte[] id = java.security.MessageDigest.getInstance("SHA-1").digest(key.getEncoded());
      if (type == Oid.SUBJECT_KEY_IDENTIFIER) {
         return ext(type, false, new DerOctetString(id));
      }
      return ext(type, false, seq(new TaggedObject(new DerOctetString(id), 0, true)));
   }

   static AlgorithmIdentifier sigAlg(String alg) {
      switch (alg) {
      case "SHA256withRSA":
         return new AlgorithmIdentifier(oid(Oid.SHA256_WITH_RSA), new DerNull());
      case "RSASSA-PSS":
         return new AlgorithmIdentifier(oid(Oid.RSASSA_PSS), new RsaPssParams(oid(Oid.SHA256), 32));
      case "SHA256withECDSA":
         return new AlgorithmIdentifier(oid(Oid.ECDSA_WITH_SHA256), null);
      case "SHA384withECDSAinP1363Format":
         return new AlgorithmIdentifier(oid(Oid.ECDSA_PLAIN_SHA384), null);
      case "SHA512withECDSAinP1363Format":
         return new AlgorithmIdentifier(oid(Oid.ECDSA_PLAIN_SHA512), null);
      default:
         throw new IllegalArgumentException(alg);
      }
   }

   /** The TBSCertificate; version 1 leaves out the version field and the extensions. */
   static DerSequence tbs(int version, long serial, DerSequence issuer, DerSequence subject, Date from, Date to,
         PublicKey key, String alg, DerSequence... exts) throws Exception {
      DerSequence tbs = new DerSequence(true);
      if (version > 1) {
         tbs.add(new TaggedObject(new DerInteger(BigInteger.valueOf(version - 1)), 0, false));
      }
      tbs.add(new DerInteger(BigInteger.valueOf(serial)));
      tbs.add(sigAlg(alg));
      tbs.add(issuer);
      tbs.add(seq(new DerTime(from, false), new DerTime(to, true)));
      tbs.add(subject);
      tbs.add(Asn1Parser.parse(key.getEncoded()));
      if (exts.length > 0) {
         tbs.add(new TaggedObject(seq(exts), 3, false));
      }
      return tbs;
   }

   static byte[] sign(DerSequence tbs, PrivateKey signer, String alg) throws Exception {
      Signature s = Signature.getInstance(alg);
      if (alg.equals("RSASSA-PSS")) {
         s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
      }
      s.initSign(signer);
      s.update(tbs.getEncoded());
      byte[] sig = s.sign();
      byte[] bits = new byte[sig.length + 1];
      System.arraycopy(sig, 0, bits, 1, sig.length);
      return seq(tbs, sigAlg(alg), new DerBitString(bits)).getEncoded();
   }

   static byte[] cert(int version, long serial, DerSequence issuer, DerSequence subject, Date from, Date to,
         PublicKey key, PrivateKey signer, String alg, DerSequence... exts) throws Exception {
      return sign(tbs(version, serial, issuer, subject, from, to, key, alg, exts), signer, alg);
   }

   /** A CA certificate valid from yesterday for a year. */
   static byte[] ca(long serial, DerSequence issuer, DerSequence subject, KeyPair key, KeyPair signer, Integer pathLen)
         throws Exception {
      return cert(3, serial, issuer, subject, new Date(NOW.getTime() - DAY), new Date(NOW.getTime() + 365 * DAY),
            key.getPublic(), signer.getPrivate(), "SHA256withECDSA", basicConstraints(pathLen), caKeyUsage(),
            keyId(Oid.SUBJECT_KEY_IDENTIFIER, key.getPublic()), keyId(Oid.AUTHORITY_KEY_IDENTIFIER, signer.getPublic()));
   }
}
