/*
 * Checks X509Cert, the project's certificate reader, against certificates made by openssl and by
 * the PkiTestData helpers, with the JDK's CertificateFactory as the reference for field values.
 * One test builds an EC root and an RSA leaf carrying many extensions through openssl commands in
 * the per-test temp directory, then compares names, keys, extensions, the re-encoding and the
 * signature check. Others verify each supported signature kind, equality by serial and issuer,
 * rejection of malformed input, and HostNameMatcher's wildcard rules.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509CertTest {

   /**
    * A fresh directory for each test; run() uses it as working directory, so the relative file
    * names in the openssl commands land there.
    */
   @TempDir
   Path dir;

   private void run(String... cmd) throws Exception {
      Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
      // Reading all output before waitFor keeps a full pipe from stalling the process; the output
      // becomes the failure message.
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(0, p.waitFor(), out);
   }

   /** An RSA certificate with the usual extensions, issued by an EC CA, both made by openssl. */
   @Test
   void readsAndReencodesOpensslCertificate() throws Exception {
      Assumptions.assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl missing");
      // The [ext] section gives the leaf four alternative names, a policy with a user notice text,
      // key usage, basic constraints and both key identifiers; -extensions ext below selects it.
      Files.writeString(dir.resolve("cfg"), "[req]\ndistinguished_name=dn\n[dn]\n[ext]\n"
            + "subjectAltName=DNS:host.example,DNS:*.example.org,email:a@example.org,IP:127.0.0.1\n"
            + "certificatePolicies=@pol\nkeyUsage=digitalSignature\nbasicConstraints=CA:FALSE\n"
            + "subjectKeyIdentifier=hash\nauthorityKeyIdentifier=keyid,issuer:always\n"
            + "[pol]\npolicyIdentifier=1.3.6.1.4.1.99999.1\nuserNotice.1=@notice\n[notice]\nexplicitText=\"Test policy\"\n");
      // A self-signed P-256 EC root written as DER, then converted to PEM for the -CA option.
      run("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-keyout", "ca.key",
            "-out", "ca.der", "-outform", "DER", "-subj", "/O=Test/CN=Test Root", "-days", "30");
      run("openssl", "x509", "-in", "ca.der", "-inform", "DER", "-out", "ca.pem");
      // With -CA and -CAkey the RSA leaf is signed by the EC root instead of by itself.
      run("openssl", "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "leaf.key", "-out", "leaf.der", "-outform",
            "DER", "-subj", "/C=DE/O=Example/CN=host.example", "-CA", "ca.pem", "-CAkey", "ca.key", "-days", "30",
            "-config", "cfg", "-extensions", "ext");
      byte[] der = Files.readAllBytes(dir.resolve("leaf.der"));
      X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
      X509Cert ca = new X509Cert(Files.readAllBytes(dir.resolve("ca.der")));
      X509Cert cert = new X509Cert(der);

      // getIssuer() is the subject, getIssuerName() the issuer
      assertEquals("CN=host.example,O=Example,C=DE", cert.getIssuer().toDnString());
      assertEquals("host.example", cert.getSubject().getCommonName());
      assertEquals("Test Root", cert.getIssuerName().getCommonName());
      assertEquals(ca.getSubject(), cert.getIssuerName());
      assertEquals(jdk.getSerialNumber(), cert.getSerialNumber());
      assertEquals(jdk.getNotBefore(), cert.getNotBefore());
      assertEquals(jdk.getNotAfter(), cert.getNotAfter());
      // BigInteger(1, bytes) reads the bytes as an unsigned magnitude, so the modulus compares
      // equal with or without a leading zero byte.
      assertEquals(((RSAPublicKey) jdk.getPublicKey()).getModulus(), new BigInteger(1, cert.getModulus()));
      assertEquals(BigInteger.valueOf(65537), new BigInteger(1, cert.getPublicExponent()));
      assertNull(cert.getEcPublicKey());
      assertNotNull(ca.getEcPublicKey());
      // The expected names start with the subject's common name, then the four entries in
      // extension order, the email and IP address given as text.
      assertArrayEquals(new String[] { "host.example", "host.example", "*.example.org", "a@example.org", "127.0.0.1" },
            cert.getSubjectAltNames());
      assertTrue(Arrays.stream(cert.getSubjectAltNames()).anyMatch(n -> HostNameMatcher.matches("www.example.org", n)));
      assertEquals("Test policy", cert.getPolicyText());
      // -1 for the leaf, whose basic constraints say CA:FALSE.
      assertEquals(-1, cert.getBasicConstraintsDepth());
      // openssl's CA has cA=true but no key usage: since 2005 a CA needs both
      assertEquals(-1, ca.getBasicConstraintsDepth());
      assertFalse(cert.isUntrusted());
      // getExtensionValue returns an OCTET STRING wrapping the inner OCTET STRING; bytes 4 to 24
      // skip both two-byte headers and leave the 20-byte hash key id.
      assertArrayEquals(Arrays.copyOfRange(jdk.getExtensionValue("2.5.29.14"), 4, 24), cert.getSubjectKeyId());
      // issuer:always makes openssl put the CA's key id, name and serial number into the authority
      // key identifier, and each must match the CA.
      AuthorityKeyIdExtension aki = (AuthorityKeyIdExtension) cert.findExtensions(new Oid(Oid.AUTHORITY_KEY_IDENTIFIER))[0];
      assertArrayEquals(ca.getSubjectKeyId(), aki.getKeyId());
      assertEquals(ca.getSubject(), aki.getIssuer());
      assertEquals(ca.getSerialNumber(), aki.getSerialNumber());

      // byte for byte, and the digest is taken over the original TBS
      assertArrayEquals(der, cert.getEncoded());
      // getSignedData must equal the SHA-256 digest of the TBS bytes as the JDK extracted them.
      assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(jdk.getTBSCertificate()), cert.getSignedData());
      assertTrue(cert.verifySignature(ca));
      assertTrue(cert.isIssuedBy(ca));
      // The relation is one way: the CA is not issued by its leaf.
      assertFalse(ca.isIssuedBy(cert));
   }

   /** Each signature kind verifies with the right key and fails with a changed signature. */
   @Test
   void checksSignatures() throws Exception {
      KeyPair rsa = PkiTestData.rsa();
      // Two RSA padding schemes and three ECDSA curves; the P1363 variants encode the signature as
      // fixed-length r and s rather than DER.
      Object[][] cases = { { rsa, "SHA256withRSA" }, { rsa, "RSASSA-PSS" }, { PkiTestData.ec("secp256r1"), "SHA256withECDSA" },
            { PkiTestData.ec("secp384r1"), "SHA384withECDSAinP1363Format" },
            { PkiTestData.ec("secp521r1"), "SHA512withECDSAinP1363Format" } };
      Date now = new Date();
      for (Object[] c : cases) {
         KeyPair key = (KeyPair) c[0];
         String alg = (String) c[1];
         DerSequence name = PkiTestData.name("Self " + alg, null);
         // Self-signed: subject and issuer share one name, and the same key pair signs and
         // verifies.
         byte[] der = PkiTestData.cert(1, 7, name, name, now, new Date(now.getTime() + PkiTestData.DAY), key.getPublic(),
               key.getPrivate(), alg);
         X509Cert cert = new X509Cert(der);
         // Version zero is the X.509 v1 value, and with no extensions findExtensions returns null
         // rather than an empty array.
         assertEquals(BigInteger.ZERO, cert.version, alg);
         assertNull(cert.findExtensions(new Oid(Oid.BASIC_CONSTRAINTS)), alg);
         assertArrayEquals(der, cert.getEncoded(), alg);
         assertTrue(cert.verifySignature(cert), alg);

         // The signature is the certificate's last field, so the second-to-last byte lies in it;
         // the changed certificate still parses but must fail verification.
         der[der.length - 2] ^= 0x01;
         assertFalse(new X509Cert(der).verifySignature(cert), alg);
      }
   }

   /** Equal by serial and issuer; null and other objects, as in a mixed collection, are not equal. */
   @Test
   void equalsOnlyCertificatesWithSameSerialAndIssuer() throws Exception {
      KeyPair key = PkiTestData.ec("secp256r1");
      DerSequence name = PkiTestData.name("Eq", null);
      byte[] der = PkiTestData.cert(3, 7, name, name, PkiTestData.NOW, PkiTestData.NOW, key.getPublic(), key.getPrivate(), "SHA256withECDSA");
      X509Cert cert = new X509Cert(der);
      // Two separately parsed copies are equal.
      assertEquals(new X509Cert(der), cert);
      assertFalse(cert.equals(null));
      // Vector.indexOf calls cert.equals on each element, so comparing with the DerSequence at
      // index 0 must give false, not throw, and the match is found at index 1.
      assertEquals(1, new java.util.Vector<RevocationInfo>(Arrays.asList(name, cert)).indexOf(cert));
   }

   @Test
   void rejectsMalformedData() throws Exception {
      // A DER INTEGER 5 where a SEQUENCE is required gives ParseException.
      assertThrows(java.text.ParseException.class, () -> new X509Cert(new byte[] { 0x02, 0x01, 0x05 }));
      // A SEQUENCE announcing five content bytes but holding two runs out of data, which gives
      // IOException.
      assertThrows(java.io.IOException.class, () -> new X509Cert(new byte[] { 0x30, 0x05, 0x02, 0x01 }));
      // a tagged field other than [1], [2], [3] in the TBS
      KeyPair key = PkiTestData.ec("secp256r1");
      Date now = new Date();
      DerSequence tbs = PkiTestData.tbs(3, 1, PkiTestData.name("A", null), PkiTestData.name("A", null), now, now,
            key.getPublic(), "SHA256withECDSA");
      // A context tag 5 is appended to an otherwise valid TBS; the signature is correct, so only
      // the unknown tag can cause the ParseException.
      tbs.add(new TaggedObject(new DerNull(), 5, false));
      assertThrows(java.text.ParseException.class, () -> new X509Cert(PkiTestData.sign(tbs, key.getPrivate(), "SHA256withECDSA")));
   }

   @Test
   void matchesHostNames() {
      // Case is ignored on both sides.
      assertTrue(HostNameMatcher.matches("Host.Example.org", "host.example.ORG"));
      assertTrue(HostNameMatcher.matches("a.example.org", "*.example.org"));
      // A wildcard stands for exactly one label: not none, not two, and not directly below a
      // one-label suffix.
      assertFalse(HostNameMatcher.matches("example.org", "*.example.org"));
      assertFalse(HostNameMatcher.matches("a.b.example.org", "*.example.org"));
      assertFalse(HostNameMatcher.matches("a.org", "*.org"));
      assertFalse(HostNameMatcher.matches("other.org", "host.example.org"));
      // A null pattern matches nothing.
      assertFalse(HostNameMatcher.matches("host", null));
   }
}
