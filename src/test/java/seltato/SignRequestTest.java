/*
 * Signs documents through one soft key unit built from the PKCS#12 file of SoftKeyTest and checks
 * each output: a CMS signature (also checked by openssl when it is installed), an embedded PDF
 * signature, an enveloped XML signature, and CMS signing and key agreement with a separate EC key.
 * A unit whose card reports itself unsupported must refuse to sign. The @BeforeAll hook reuses the
 * temporary directory of SoftKeyTest, and later tests write their files there.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Document requests signed on a soft key unit, each checked by the unit itself after signing.
 */
class SignRequestTest {

    /**
     * Shared by all tests; it is the first element of the array returned by initSoftKeySignUnit.
     */
    static CardEvent unit;
    static Path dir;

    @BeforeAll
    static void unit() throws Exception {
        SoftKeyTest.keys();
        dir = SoftKeyTest.dir;
        unit = SoftKeyTest.factory(new Properties()).initSoftKeySignUnit(new SoftKeyCredentials(SoftKeyTest.p12, null), "pass123", null, null, null, null)[0];
    }

    @Test
    void cmsSignatureOverDocumentVerifiesWithOpenssl() throws Exception {
        byte[] doc = "a document".getBytes();
        SignRequest request = new SignRequest(doc, 0);
        request.setIncludeSigningCert(true);
        unit.processSignRequest(request, null, null, null, false);
        // The unit sets verification info on the request once its own check of the new signature
        // has run. This assertion runs everywhere, while the openssl check below is skipped when
        // no openssl binary is found.
        assertNotNull(request.getVerificationInfo());
        assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl needed");
        Files.write(dir.resolve("doc.txt"), doc);
        Files.write(dir.resolve("doc.p7s"), request.getResult());
        // -noverify skips the chain check of the self-signed keytool certificate, so openssl
        // checks only the signature over doc.txt. -binary keeps the content bytes unchanged.
        CardTokenTest.run("openssl", "cms", "-verify", "-binary", "-noverify", "-inform", "DER", "-in", dir + "/doc.p7s", "-content", dir + "/doc.txt", "-out", dir + "/out.txt");
    }

    @Test
    void unsupportedCardIsRefused() throws Exception {
        // The anonymous subclass only changes isSupported to false. The soft key still loads, and
        // the refusal comes from processSignRequest with code 1014.
        SignUnit unsupported = new SignUnit(0, "unsupported", SoftKeyTest.factory(new Properties()), CardTokenTest.resolver(null), null, null, null, null, null) {
            @Override
            protected boolean isSupported() { return false; }
        };
        unsupported.loadSoftKey(new SoftKeyData(new SoftKeyCredentials(SoftKeyTest.p12, null), "pass123"), null);
        SignRequest request = new SignRequest("a document".getBytes(), 0);
        assertEquals(1014, assertThrows(SignException.class, () -> unsupported.processSignRequest(request, null, null, null, false)).getCode());
    }

    @Test
    void pdfGetsItsSignatureEmbedded() throws Exception {
        SignRequest request = new SignRequest(PdfReadTest.TWO_PAGES, 3);
        request.setIncludeSigningCert(true);
        request.setPdfSignatureOptions(new PdfSignatureOptions("Soft Signer"));
        unit.processSignRequest(request, null, null, null, false);
        // Exactly one signature must be found in the returned PDF. It must verify, and its signer
        // common name must match the keytool certificate.
        PdfSignature[] sigs = PdfSignTest.signatures(request.getResult());
        assertEquals(1, sigs.length);
        assertTrue(PdfSignTest.verify(sigs[0]));
        assertEquals("Soft Signer", sigs[0].getSignerCertificate().getSubjectCommonName());
    }

    @Test
    void xmlGetsAnEnvelopedSignature() throws Exception {
        SignRequest request = new SignRequest("<doc><item>1</item></doc>".getBytes("UTF-8"), 4);
        unit.processSignRequest(request, null, null, null, false);
        String signed = new String(request.getResult(), "UTF-8");
        // The signed text is passed as the failure message, so a failing run shows the whole
        // document. The check needs a dsig signature element with the original item still present.
        assertTrue(signed.contains("<dsig:Signature"), signed);
        assertTrue(signed.contains("<item>1</item>"), signed);
    }

    @Test
    void ecSoftKeySignsCmsAndAgreesKeys() throws Exception {
        // A fresh P-256 PKCS#12 is made in the shared directory with the same store password, so
        // the first unit's RSA key is left alone.
        CardTokenTest.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "e", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=EC Signer", "-validity", "30", "-storetype", "PKCS12", "-keystore", dir + "/ec.p12", "-storepass", "pass123");
        byte[] p12 = Files.readAllBytes(dir.resolve("ec.p12"));
        CardEvent ec = SoftKeyTest.factory(new Properties()).initSoftKeySignUnit(new SoftKeyCredentials(p12, null), "pass123", null, null, null, null)[0];
        // the card gives r and s; the CMS signature must carry them DER encoded to pass the self-check
        SignRequest request = new SignRequest("ec document".getBytes(), 0);
        request.setIncludeSigningCert(true);
        ec.processSignRequest(request, null, null, null, false);
        assertNotNull(request.getResult());

        // The key store is opened again with the JDK only to get the unit's public key for the
        // agreement check below.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(new java.io.ByteArrayInputStream(p12), "pass123".toCharArray());
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
        g.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        java.security.KeyPair peer = g.generateKeyPair();
        // the peer's public point (04 x y) ends its P-256 SubjectPublicKeyInfo
        byte[] spki = peer.getPublic().getEncoded();
        // For P-256 the uncompressed point has 65 bytes: one prefix byte and two 32-byte
        // coordinates.
        byte[] point = java.util.Arrays.copyOfRange(spki, spki.length - 65, spki.length);
        javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECDH");
        ka.init(peer.getPrivate());
        ka.doPhase(ks.getCertificate("e").getPublicKey(), true);
        // The JDK agrees the peer's private key with the unit's certificate key. decrypt, given
        // the peer's point, must return the same shared secret, so it agrees using the unit's
        // private key.
        assertArrayEquals(ka.generateSecret(), ec.decrypt(point, null, false));
    }
}
