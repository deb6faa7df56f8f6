/*
 * Builds a three-level EC hierarchy in memory and checks what CertPathValidator returns for it: a
 * root, an intermediate signed by the root with path length 0, and leaves signed by whichever key
 * a test picks. A valid path must give 1, a missing issuer 0, and a broken path -1, together with
 * the expected message text. Trust anchors come from a certStack.zip built in memory by certStack,
 * or made by stubs/certstack.sh and wrapped in a jar. keys makes the key pairs and the
 * intermediate once, while validator rebuilds the root each time with the path length under test.
 * A short test also covers LimitedHashMap when it is full.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trust store from certStack.zip and path validation: root, intermediate (path length 0), leaf. */
class CertPathValidatorTest {

   /**
    * Shared by all tests and set in keys. leafKey is the leaves' subject key, and
    * rejectsInvalidChains also uses it as a wrong signing key.
    */
   static KeyPair rootKey;
   static KeyPair interKey;
   static KeyPair leafKey;
   static DerSequence rootName = PkiTestData.name("Test Root", "Test");
   static DerSequence interName = PkiTestData.name("Test Intermediate", "Test");
   static X509Cert inter;

   @BeforeAll
   static void keys() throws Exception {
      // The assertions below compare English message texts.
      MessageFormatter.setLanguage("en");
      rootKey = PkiTestData.ec("secp256r1");
      interKey = PkiTestData.ec("secp256r1");
      leafKey = PkiTestData.ec("secp256r1");
      inter = new X509Cert(PkiTestData.ca(2, rootName, interName, interKey, rootKey, 0));
   }

   /** certStack.zip with one trust center "testca" holding the given certificates. */
   static byte[] certStack(byte[]... certs) throws Exception {
      // Lays out one trust center directory holding ca.properties (class 3 and an OCSP authInfo
      // line) and cert0.der, cert1.der and so on, one per certificate given.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         zip.putNextEntry(new ZipEntry("testca/ca.properties"));
         zip.write("class=3\nauthInfo=ocsp=http://127.0.0.1/ocsp\n".getBytes());
         for (int i = 0; i < certs.length; i++) {
            zip.putNextEntry(new ZipEntry("testca/cert" + i + ".der"));
            zip.write(certs[i]);
         }
      }
      return bytes.toByteArray();
   }

   /**
    * Only the root goes into the trust store. validator(0) gives a root that allows no
    * intermediate CA below it, which is what the strict case needs.
    */
   static CertPathValidator validator(Integer rootPathLen) throws Exception {
      byte[] root = PkiTestData.ca(1, rootName, rootName, rootKey, rootKey, rootPathLen);
      return new CertPathValidator(new CertStackLoader(null).loadCertStack(certStack(root), "in test"));
   }

   /**
    * Every leaf names the intermediate as issuer and carries leafKey's public key. Only signer and
    * exts vary, so a test can make the signature or the key identifier mismatch.
    */
   static X509Cert leaf(long serial, Date from, Date to, KeyPair signer, DerSequence... exts) throws Exception {
      return new X509Cert(PkiTestData.cert(3, serial, interName, PkiTestData.name("Leaf " + serial, null), from, to,
            leafKey.getPublic(), signer.getPrivate(), "SHA256withECDSA", exts));
   }

   static int validate(CertPathValidator v, X509Cert cert, Vector<String> messages) {
      // Validates at the current time. The second boolean is true here, and rejectsInvalidChains
      // shows that false makes the check reject EC leaves.
      return v.validate(cert, new Date(), messages, new Vector<String>(), false, true, false);
   }

   /** A full LimitedHashMap takes no new key but still replaces the value of a present one. */
   @Test
   void fullLimitedMapReplacesValues() {
      // After one put the map is full: replacing "a" returns the old value "1", while a new key
      // "b" throws.
      LimitedHashMap<String, String> map = new LimitedHashMap<String, String>(1, 8);
      map.put("a", "1");
      assertEquals("1", map.put("a", "2"));
      assertEquals("2", map.get("a"));
      assertThrows(IllegalArgumentException.class, () -> map.put("b", "3"));
   }

   /** certStack.zip made by stubs/certstack.sh, read from the resource archive. */
   @Test
   void loadsTrustStoreFromResourceArchive(@TempDir Path dir) throws Exception {
      // The root is written as DER and the intermediate as PEM, so the script must accept both
      // forms for the store to hold both certificates.
      Files.write(dir.resolve("root.der"), PkiTestData.ca(1, rootName, rootName, rootKey, rootKey, null));
      Files.write(dir.resolve("inter.pem"), ("-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(inter.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes());
      Process p = new ProcessBuilder("sh", "stubs/certstack.sh", dir.resolve("certStack.zip").toString(), "testca", "3",
            dir.resolve("root.der").toString(), dir.resolve("inter.pem").toString()).inheritIO().start();
      assertEquals(0, p.waitFor());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream jar = new ZipOutputStream(bytes)) {
         jar.putNextEntry(new ZipEntry("certStack.zip"));
         jar.write(Files.readAllBytes(dir.resolve("certStack.zip")));
      }
      // loadCertStore finds the certStack.zip entry inside the given jar bytes.
      CertStore store = new CertStackLoader(new JarArchive(bytes.toByteArray())).loadCertStore();
      // the root is a trust anchor; the intermediate is listed under its subject too
      X509Cert[] roots = store.getCaCerts(new CertRequest(new Name(rootName), null));
      assertEquals(1, roots.length);
      assertTrue(roots[0].isTrustedInput());
      assertTrue(store.getCaCerts(new CertRequest(new Name(interName), null))[0].isTrustedInput());
      // The class "3" passed to the script comes back as the issuer info of the root's name.
      assertEquals(Integer.valueOf(3), store.getIssuerInfo(new CertRequest(new Name(rootName), null)));
      // A trust anchor validated on its own gives 1.
      assertEquals(1, new CertPathValidator(store).validate(roots[0], new Date(), new Vector<String>(), new Vector<String>(),
            false, true, false));
   }

   @Test
   void validatesChainToTrustAnchor() throws Exception {
      Date now = new Date();
      X509Cert leaf = leaf(10, new Date(now.getTime() - PkiTestData.DAY), new Date(now.getTime() + PkiTestData.DAY), interKey,
            PkiTestData.keyId(Oid.AUTHORITY_KEY_IDENTIFIER, interKey.getPublic()));
      CertPathValidator v = validator(null);
      Vector<String> messages = new Vector<String>();
      // without the intermediate no issuer is found
      assertEquals(0, validate(v, leaf, messages));
      assertTrue(messages.get(0).contains("CN=Test Intermediate,O=Test"), messages.toString());

      v.addCertificates(new X509Cert[] { inter });
      messages.clear();
      Vector<Certificate> tested = new Vector<Certificate>();
      Vector<StatusInfo> status = new Vector<StatusInfo>();
      assertEquals(1, v.validate(leaf, now, messages, new Vector<String>(), tested, status, false, true, false), messages.toString());
      // Three certificates are tested: leaf, intermediate and root.
      assertEquals(3, tested.size());
      // an authority key identifier with the issuer's issuer name but no serial number
      byte[] keyId = inter.getSubjectKeyId();
      // The key identifier is given as [0], and [1] names the intermediate's issuer, the root,
      // with no [2] serial. The validator must still accept this leaf.
      DerSequence aki = PkiTestData.seq(new TaggedObject(new DerOctetString(keyId), 0, true),
            new TaggedObject(PkiTestData.seq(new TaggedObject(rootName, 4, false)), 1, true));
      X509Cert leaf2 = leaf(15, new Date(now.getTime() - PkiTestData.DAY), new Date(now.getTime() + PkiTestData.DAY), interKey,
            PkiTestData.ext(Oid.AUTHORITY_KEY_IDENTIFIER, false, aki));
      assertEquals(1, validate(v, leaf2, messages), messages.toString());
      assertTrue(v.verifyIssuer(leaf, inter));
      // The intermediate is signed with the root key, so it is not its own issuer.
      assertFalse(v.verifyIssuer(inter, inter));
   }

   @Test
   void rejectsInvalidChains() throws Exception {
      Date now = new Date();
      Date from = new Date(now.getTime() - PkiTestData.DAY);
      Date to = new Date(now.getTime() + PkiTestData.DAY);
      CertPathValidator v = validator(null);
      v.addCertificates(new X509Cert[] { inter });
      Vector<String> messages = new Vector<String>();

      // signed with another key than the intermediate's
      assertEquals(-1, validate(v, leaf(11, from, to, leafKey), messages));
      assertTrue(messages.get(0).endsWith("was not issued by CN=Test Intermediate,O=Test."), messages.toString());
      // expired
      messages.clear();
      // The validity runs from three days ago to one day ago; serial 12 is shown as 0xc.
      assertEquals(-1, validate(v, leaf(12, new Date(now.getTime() - 3 * PkiTestData.DAY), from, interKey), messages));
      assertTrue(messages.get(0).startsWith("Certificate of 'CN=Leaf 12', SN=0xc is not valid at"), messages.toString());
      // DER time keeps only whole seconds, so the expected end drops the milliseconds: for example
      // 1700000000123 becomes 1700000000000.
      assertTrue(messages.get(0).endsWith(" to " + new Date(from.getTime() / 1000 * 1000) + "."), messages.toString());
      // authority key identifier that names another key
      messages.clear();
      // The authority key identifier names leafKey, while the certificate is signed with interKey.
      assertEquals(-1, validate(v, leaf(13, from, to, interKey, PkiTestData.keyId(Oid.AUTHORITY_KEY_IDENTIFIER,
            leafKey.getPublic())), messages));
      assertTrue(messages.get(0).startsWith("The authority key identifier of Certificate of 'CN=Leaf 13'"), messages.toString());
      // an EC key fails the name constraints check unless it is skipped
      X509Cert good = leaf(14, from, to, interKey);
      assertEquals(1, validate(v, good, messages));
      messages.clear();
      // The same leaf that passes above is rejected once the second boolean is false.
      assertEquals(-1, v.validate(good, now, messages, new Vector<String>(), false, false, false));
      assertTrue(messages.get(0).endsWith("has an elliptic curve key, which this check does not accept."), messages.toString());

      // the root allows no intermediate CA below it
      CertPathValidator strict = validator(0);
      strict.addCertificates(new X509Cert[] { inter });
      messages.clear();
      // The root's path length 0 forbids the intermediate. The reason is the last message, not the
      // first.
      assertEquals(-1, validate(strict, good, messages));
      assertTrue(messages.lastElement().startsWith("The certificate path is longer than the issuer allows"), messages.toString());
   }
}
