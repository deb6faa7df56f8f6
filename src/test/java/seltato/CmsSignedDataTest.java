/*
 * Builds a small throwaway PKI in a temporary directory and checks the project's CMS SignedData
 * and EnvelopedData code against it and against the openssl command line. makeKeys issues a CA and
 * three leaf certificates once, and their key pairs and DER certificates live in static maps keyed
 * by alias. Each certificate and key is also written as PEM so openssl can read it from dir. Tests
 * prepare a signer through generateFull or generate, pass getToBeSigned to signHash as an outside
 * signer, add the signature, and reparse the encoding before verifying with the CA-anchored
 * validator. The openssl parts run only after assumeTrue(hasOpenssl()), so without the tool they
 * are skipped rather than failed.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CMS SignedData and EnvelopedData made and read here, and cross-checked with openssl. */
class CmsSignedDataTest {
    /**
     * The openssl sign and detached-verify calls pass -binary, so no line-ending translation
     * changes these bytes before they are hashed.
     */
    private static final byte[] DATA = "signed content\n".getBytes();

    /**
     * Static, so every test shares it; run uses it as the working directory, which is why the file
     * names in commands carry no path.
     */
    @TempDir
    static Path dir;
    /**
     * Key pairs by alias; issue stores each pair before signing, which is how the CA finds its own
     * key while self-signing.
     */
    static HashMap<String, KeyPair> keys = new HashMap<String, KeyPair>();
    /**
     * DER certificates by alias; the map's size also sets the serial number of the next
     * certificate issued.
     */
    static HashMap<String, byte[]> certs = new HashMap<String, byte[]>();
    /**
     * Trusts only the CA certificate, keyed by its subject, so every accepted chain has to end at
     * that CA.
     */
    static CertPathValidator validator;

    @BeforeAll
    static void makeKeys() throws Exception {
        // The CA must be issued first, because every later issue signs with keys.get("ca"); only
        // the CA gets a basic constraints value, with cA true, and only tsa gets an extended key
        // usage OID.
        issue("ca", "RSA", "Test CA", seq(new DerBoolean(true)), new byte[] { 0x01, 0x06 }, null);
        issue("rsa", "RSA", "RSA Signer", null, new byte[] { 0x05, (byte) 0xA0 }, null);
        issue("ec", "EC", "EC Signer", null, new byte[] { 0x03, (byte) 0x88 }, null);
        issue("tsa", "RSA", "Test TSA", null, new byte[] { 0x07, (byte) 0x80 }, new byte[] { 0x2B, 6, 1, 5, 5, 7, 3, 8 });
        HashMap<CertRequest, X509Cert[]> anchors = new HashMap<CertRequest, X509Cert[]>();
        X509Cert ca = new X509Cert(certs.get("ca"), true);
        anchors.put(new CertRequest(ca.getSubject(), null), new X509Cert[] { ca });
        validator = new CertPathValidator(new CertStore(anchors, null, null));
    }

    /**
     * Builds a SEQUENCE (the true flag) of the items in the order given; with no items it is an
     * empty SEQUENCE, which signerNamesWithBasicConstraints uses as basic constraints with cA left
     * at its default.
     */
    static DerSequence seq(RevocationInfo... items) {
        DerSequence seq = new DerSequence(true);
        for (RevocationInfo item : items)
            seq.add(item);
        return seq;
    }

    /**
     * A Name of one RDN, and that RDN is a SET (the false flag) holding a single common-name type
     * and value pair.
     */
    static DerSequence name(String cn) {
        DerSequence rdn = new DerSequence(false);
        rdn.add(seq(new Oid(Oid.COMMON_NAME), new DerString(cn)));
        return seq(rdn);
    }

    /**
     * Every extension here is marked critical, and its value is the DER of value wrapped in an
     * OCTET STRING, as X.509 extensions need.
     */
    static DerSequence extension(byte[] type, RevocationInfo value) {
        return seq(new Oid(type), new DerBoolean(true), new DerOctetString(value.getEncoded()));
    }

    /** A certificate signed by the test CA (self-signed for the CA), written as PEM with its key for openssl. */
    static void issue(String alias, String alg, String cn, DerSequence basicConstraints, byte[] keyUsage, byte[] eku) throws Exception {
        // EC keys are 256 bits and RSA keys 2048.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        generator.initialize("EC".equals(alg) ? 256 : 2048);
        KeyPair pair = generator.generateKeyPair();
        keys.put(alias, pair);
        // Validity runs from one hour before now to thirty days after it; changedBytesFail depends
        // on a time 400 days ahead falling outside it.
        long now = System.currentTimeMillis();
        // Every certificate, the EC one included, is signed with SHA256withRSA by an RSA key, so
        // this algorithm identifier holds for all of them.
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(new Oid(Oid.SHA256_WITH_RSA), new DerNull());
        DerSequence exts = seq(extension(Oid.KEY_USAGE, new DerBitString(keyUsage)));
        if (null != basicConstraints)
            exts.add(extension(Oid.BASIC_CONSTRAINTS, basicConstraints));
        if (null != eku)
            exts.add(extension(new byte[] { 0x55, 0x1D, 0x25 }, seq(new Oid(eku))));
        // Version [0] and extensions [3] have the last TaggedObject flag false, the explicit
        // tagging X.509 uses; the issuer is always Test CA and the serial is certs.size() + 10, so
        // ca gets 10, rsa 11, ec 12, tsa 13 and a later bc 14.
        DerSequence tbs = seq(new TaggedObject(new DerInteger(BigInteger.valueOf(2)), 0, false), new DerInteger(BigInteger.valueOf(certs.size() + 10)),
            sigAlg, name("Test CA"), seq(new DerTime(new Date(now - 3600000), false), new DerTime(new Date(now + 30L * 86400000), false)),
            name(cn), Asn1Parser.parse(pair.getPublic().getEncoded()), new TaggedObject(exts, 3, false));
        Signature s = Signature.getInstance("SHA256withRSA");
        // keys already holds the new pair under alias, so for the CA this finds its own key and
        // the certificate is self-signed; every other alias is signed with the CA key.
        s.initSign((keys.containsKey("ca") ? keys.get("ca") : pair).getPrivate());
        s.update(tbs.getEncoded());
        byte[] sig = s.sign();
        // The extra leading zero octet is the BIT STRING unused-bits count placed before the
        // signature bytes.
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        certs.put(alias, seq(tbs, sigAlg, new DerBitString(bits)).getEncoded());
        // Writes the certificate and the PKCS#8 private key under names openssl commands use by
        // alias, for example rsa.pem and rsa.key.
        pem(alias + ".pem", "CERTIFICATE", certs.get(alias));
        pem(alias + ".key", "PRIVATE KEY", pair.getPrivate().getEncoded());
    }

    /**
     * Output and errors both go to out.txt in dir, replaced by each call; the method waits for the
     * exit code, and callers assert 0 for success.
     */
    static int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
        return p.waitFor();
    }

    /**
     * Any failure to start the process, such as openssl being absent from the path, counts as
     * unavailable rather than as an error.
     */
    static boolean hasOpenssl() {
        try {
            return 0 == run("openssl", "version");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Base64 lines are wrapped at 64 characters with newline separators, the PEM layout openssl
     * reads.
     */
    static void pem(String name, String type, byte[] der) throws Exception {
        Files.writeString(dir.resolve(name), "-----BEGIN " + type + "-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n");
    }

    static X509Cert cert(String alias) throws Exception {
        return new X509Cert(certs.get(alias));
    }

    /** The outside signer: PKCS#1 over the DigestInfo, or plain r||s for EC. */
    static byte[] signHash(String alias, byte[] hash) throws Exception {
        PrivateKey key = keys.get(alias).getPrivate();
        // RSA signs the DigestInfo with NONEwithRSA, which adds only PKCS#1 padding, so the hash
        // OID has to come from DigestInfoEncoder; EC signs the bare hash and returns fixed-width
        // r||s rather than a DER sequence.
        boolean ec = key instanceof ECPrivateKey;
        Signature s = Signature.getInstance(ec ? "NONEwithECDSAinP1363Format" : "NONEwithRSA");
        s.initSign(key);
        s.update(ec ? hash : DigestInfoEncoder.encode(hash, new Sha256()));
        return s.sign();
    }

    /**
     * A null content with a digest gives a detached signature over that digest; attrs chooses
     * signed attributes, time the signing time and withCert whether the signer certificate is
     * embedded.
     */
    static byte[] sign(String alias, byte[] content, byte[] digest, boolean attrs, Date time, boolean withCert) throws Exception {
        CmsSignedData cms = new CmsSignedData(content, null);
        // generateFull only prepares the signer info and its to-be-signed bytes; getEncoded
        // carries a signature only after addSignature has added one.
        SignerInfo si = cms.generateFull(attrs, digest, new Sha256(), false, cert(alias), withCert, time, null, null, false, null, null, null);
        cms.addSignature(si, signHash(alias, si.getToBeSigned()), false);
        return cms.getEncoded();
    }

    @Test
    void signedWithAttributesVerifiesHereAndInOpenssl() throws Exception {
        // Milliseconds are dropped so that the signing time still compares equal after its
        // encoding round trip.
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
        for (String alias : new String[] { "rsa", "ec" }) {
            byte[] der = sign(alias, DATA, null, true, time, true);
            CmsSignedData cms = new CmsSignedData(der);
            Vector messages = new Vector();
            // The message list goes into the failure text, so a failing alias shows why it failed.
            assertTrue(cms.verifyAt(0, new Date(), validator, false, false, messages), alias + " " + messages);
            assertTrue(cms.isSignerValid(0));
            assertEquals(time, cms.getSigningTime(0));
            assertArrayEquals(DATA, cms.getContent());
            // Depends on the common names set in makeKeys: the alias upper-cased, followed by
            // Signer.
            assertEquals(alias.toUpperCase() + " Signer", cms.getSignerName(0));
            assertEquals(new Sha256().getHashOid(), cms.getSignerDigest(0).getHashOid());
            // Kept for the openssl pass below, which runs only after this loop and only when
            // openssl exists.
            Files.write(dir.resolve(alias + ".sig.der"), der);
        }
        assumeTrue(hasOpenssl());
        for (String alias : new String[] { "rsa", "ec" }) {
            // openssl checks the chain against ca.pem and writes the content it extracted, which
            // is then compared byte for byte.
            assertEquals(0, run("openssl", "cms", "-verify", "-inform", "DER", "-in", alias + ".sig.der", "-CAfile", "ca.pem", "-out", "content.txt"), alias);
            assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("content.txt")));
        }
    }

    /** A signer certificate with basic constraints (cA false) keeps its names. */
    @Test
    void signerNamesWithBasicConstraints() throws Exception {
        // Issued inside the test, so it also goes into the shared maps and takes the next serial
        // number.
        issue("bc", "RSA", "BC Signer", seq(), new byte[] { 0x05, (byte) 0xA0 }, null);
        CmsSignedData cms = new CmsSignedData(sign("bc", DATA, null, true, new Date(), true));
        assertArrayEquals(new String[] { "BC Signer" }, cms.getSignerChain(0));
    }

    @Test
    void detachedWithoutAttributesNeedsTheCertificate() throws Exception {
        // Computed here because a detached signature without attributes signs over this digest
        // directly.
        Sha256 sha = new Sha256();
        sha.update(DATA);
        byte[] digest = sha.digest();
        byte[] der = sign("rsa", null, digest, false, null, false);
        CmsSignedData cms = new CmsSignedData(der);
        // The signer certificate was left out, so verification has no public key and fails until
        // addCertificate supplies it.
        assertFalse(cms.hasContent());
        assertFalse(cms.verify(0, DATA, null, null, null, false, new Vector()));
        cms.addCertificate(cert("rsa"));
        assertTrue(cms.verify(0, DATA, null, null, null, false, new Vector()));
        // verifyWithoutSigner is given the precomputed digest instead of the content.
        assertTrue(cms.verifyWithoutSigner(0, digest, null, false, new Vector()));
        // Other content gives another digest, so it must fail.
        assertFalse(cms.verify(0, "other content".getBytes(), null, null, null, false, new Vector()));

        assumeTrue(hasOpenssl());
        Files.write(dir.resolve("detached.der"), der);
        Files.write(dir.resolve("data.bin"), DATA);
        // -content supplies the detached data and -certfile the signer certificate that the
        // message does not carry.
        assertEquals(0, run("openssl", "cms", "-verify", "-binary", "-inform", "DER", "-in", "detached.der", "-content", "data.bin",
            "-certfile", "rsa.pem", "-CAfile", "ca.pem", "-out", "content.txt"));
    }

    /** The content-type attribute names the encapsulated type, here TSTInfo, not id-data. */
    @Test
    void contentTypeAttributeFollowsTheContent() throws Exception {
        // The second constructor argument sets the encapsulated content type; the other tests pass
        // null there.
        CmsSignedData cms = new CmsSignedData(DATA, new Oid(CmsBaseData.TST_INFO));
        SignerInfo si = cms.generateFull(true, null, new Sha256(), false, cert("rsa"), true, null, null, null, false, null, null, null);
        cms.addSignature(si, signHash("rsa", si.getToBeSigned()), false);
        CmsSignedData parsed = new CmsSignedData(cms.getEncoded());
        // getContentType returns the attribute value in dotted form.
        assertEquals("1.2.840.113549.1.9.16.1.4", parsed.getContentType(0));
        assertTrue(parsed.verifyAt(0, new Date(), validator, false, false, new Vector()));
    }

    @Test
    void changedBytesFail() throws Exception {
        byte[] der = sign("ec", DATA, null, true, null, true);
        // Flips a bit in the first content byte, so the message digest no longer matches while the
        // signed attributes are untouched.
        int at = indexOf(der, DATA);
        byte[] content = der.clone();
        content[at] ^= 1;
        assertFalse(new CmsSignedData(content).verifyAt(0, new Date(), validator, false, false, new Vector()));
        byte[] signature = der.clone();
        // A change near the end of the encoding, away from the content, must also be caught.
        signature[der.length - 10] ^= 1;
        assertFalse(new CmsSignedData(signature).verifyAt(0, new Date(), validator, false, false, new Vector()));
        Vector messages = new Vector();
        // 400 days ahead lies past the thirty-day validity set in issue, so the check fails and
        // leaves at least one message.
        assertFalse(new CmsSignedData(der).verifyAt(0, new Date(System.currentTimeMillis() + 400L * 86400000), validator, false, false, messages));
        assertFalse(messages.isEmpty());
    }

    /**
     * Returns the first match by sliding comparison, or -1 when there is none or part is longer
     * than in, since the loop then never runs.
     */
    static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i <= in.length - part.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part))
                return i;
        return -1;
    }

    @Test
    void opensslSignedVerifiesHere() throws Exception {
        assumeTrue(hasOpenssl());
        Files.write(dir.resolve("data.bin"), DATA);
        // Each pass signs with attached content; the alias before the space picks the key files,
        // the plain runs add -nosmimecap, and the stream run uses -stream, which gives
        // indefinite-length encodings.
        for (String alias : new String[] { "rsa", "ec", "rsa -stream" }) {
            assertEquals(0, run("openssl", "cms", "-sign", "-binary", "-nodetach", "-md", "sha256", "-in", "data.bin", "-signer", alias.split(" ")[0] + ".pem",
                "-inkey", alias.split(" ")[0] + ".key", "-outform", "DER", "-out", "ossl.der", alias.endsWith("stream") ? "-stream" : "-nosmimecap"));
            // ossl.der is rewritten on each pass.
            CmsSignedData cms = new CmsSignedData(Files.readAllBytes(dir.resolve("ossl.der")));
            assertTrue(cms.verifyAt(0, new Date(), validator, false, false, new Vector()), alias);
            assertArrayEquals(DATA, cms.getContent());
        }
    }

    @Test
    void signatureBuilderVerifiesAsCardEventCallsIt() throws Exception {
        // The signature carries no certificate, so the first call supplies the signer certificate
        // in the array argument.
        CmsSignedData v = new CmsSignedData(sign("rsa", DATA, null, true, new Date(), false));
        SignatureResultCms ok = SignatureBuilder.verify(null, v.getEncoded(), v, "text/plain", DATA, null, null, null, null, null, 0, null,
            true, false, 0, null, new X509Cert[] { cert("rsa") }, true, null, false, false, false, new Date());
        assertEquals(3, ok.getResult(), ok.getErrors().toString());
        // Changed content and no supplied certificate must give another result and record errors.
        SignatureResultCms bad = SignatureBuilder.verify(null, v.getEncoded(), v, "text/plain", "changed".getBytes(), null, null, null, null,
            null, 0, null, true, false, 0, null, null, true, null, false, false, false, new Date());
        assertEquals(2, bad.getResult());
        assertFalse(bad.getErrors().isEmpty());
    }

    @Test
    void timeStampTokenFromOpenssl() throws Exception {
        assumeTrue(hasOpenssl());
        Files.write(dir.resolve("data.bin"), DATA);
        Files.writeString(dir.resolve("ts.cnf"), "[ tsa ]\ndefault_tsa = t\n[ t ]\nserial = " + dir.resolve("serial")
            + "\nsigner_digest = sha256\ndefault_policy = 1.2.3.4\ndigests = sha256\naccuracy = secs:1, millisecs:500\nordering = yes\n"
            + "ess_cert_id_alg = sha256\n");
        Files.writeString(dir.resolve("serial"), "29\n");
        // -cert asks for the TSA certificate inside the token, so the token can be verified
        // without one being supplied.
        assertEquals(0, run("openssl", "ts", "-query", "-data", "data.bin", "-sha256", "-cert", "-out", "q.tsq"));
        // -token_out writes the bare token rather than a full response.
        assertEquals(0, run("openssl", "ts", "-reply", "-config", "ts.cnf", "-queryfile", "q.tsq", "-signer", "tsa.pem", "-inkey", "tsa.key",
            "-token_out", "-out", "token.der"));
        TimeStampParser tsp = new TimeStampParser(new FileInputStream(dir.resolve("token.der").toFile()));
        TimeStampToken tst = (TimeStampToken) tsp.getContentInfo().getParsedContent();
        Sha256 sha = new Sha256();
        sha.update(DATA);
        byte[] imprint = sha.digest();
        assertEquals("1.2.3.4", tst.getPolicy().toString());
        // openssl reads the serial file as hex 29, that is 41, and adds one before issuing, which
        // gives 42.
        assertEquals(BigInteger.valueOf(42), tst.getSerialNumber());
        assertArrayEquals(imprint, tst.getMessageImprint().getHashedMessage());
        assertTrue(tst.getOrdering());
        // The configured secs:1, millisecs:500 prints as 1 s 500 ms.
        assertTrue(tst.getAccuracy().toPrettyString("", false).contains("1 s 500 ms"));
        // The generation time must lie within ten minutes, 600000 ms, of now.
        assertTrue(Math.abs(tst.getGenTime().getTime() - System.currentTimeMillis()) < 600000);
        Vector messages = new Vector();
        assertTrue(tsp.verify(null, imprint, new Date(), validator, null, null, null, messages, 60L, true, false), messages.toString());
        // An all-zero 32-byte imprint has the SHA-256 length but the wrong value; messages keeps
        // growing across these calls.
        assertFalse(tsp.verify(null, new byte[32], new Date(), validator, null, null, null, messages, 60L, true, false));
        // One hour back is before the token was generated.
        assertFalse(tsp.verify(null, imprint, new Date(System.currentTimeMillis() - 3600000), validator, null, null, null, messages, 60L, true, false));
    }

    /** An RFC 5755 attribute certificate for the holder, signed by the test CA. */
    static AttributeCertificate attributeCert(X509Cert holder) throws Exception {
        // The holder is named by issuer and serial: the holder certificate's issuer as a [4]
        // directoryName, followed by its serial number.
        DerSequence issuerSerial = seq(seq(new TaggedObject(holder.getIssuerName(), 4, false)), new DerInteger(holder.getSerialNumber()));
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new Oid(Oid.SHA256_WITH_RSA), new DerNull());
        DerSequence role = new DerSequence(false);
        role.add(new DerString("signer"));
        long now = System.currentTimeMillis();
        // Version 1 is v2; the holder and the v2Form issuer use [0] tagging, serial 99 is checked
        // by the test, validity runs from an hour back to a day ahead, and one attribute carries
        // the role string.
        DerSequence info = seq(new DerInteger(BigInteger.ONE), seq(new TaggedObject(issuerSerial, 0, true)),
            new TaggedObject(seq(seq(new TaggedObject(name("Test CA"), 4, false))), 0, true), alg, new DerInteger(BigInteger.valueOf(99)),
            seq(new DerTime(new Date(now - 3600000), true), new DerTime(new Date(now + 86400000), true)), seq(seq(new Oid(new byte[] { 0x55, 4, 0x48 }), role)));
        // Signed with the CA key in the same way as issue, including the zero unused-bits octet.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keys.get("ca").getPrivate());
        s.update(info.getEncoded());
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return new AttributeCertificate(seq(info, alg, new DerBitString(bits)).getEncoded());
    }

    @Test
    void attributeCertificatesTravelWithTheSigner() throws Exception {
        X509Cert signer = cert("rsa");
        AttributeCertificate ac = attributeCert(signer);
        CmsSignedData cms = new CmsSignedData(DATA, null);
        // The attribute certificate goes into the certificate set here and into the signer through
        // generate, so it is added twice.
        cms.addCertificate(ac, 0);
        SignerInfo si = cms.generate(true, null, new Sha256(), false, signer, null, new AttributeCertificate[] { ac }, null, null);
        cms.addSignature(si, signHash("rsa", si.getToBeSigned()), false);
        CmsSignedData parsed = new CmsSignedData(cms.getEncoded());
        assertTrue(parsed.verifyAt(0, new Date(), validator, false, false, new Vector()));
        // The signer's attribute certificates from index 0 give back serial 99.
        assertEquals(BigInteger.valueOf(99), parsed.getAttributeCertificates(0)[0].getSerialNumber());
        assertEquals(1, parsed.getSigners().length);
        int found = 0;
        for (java.util.Enumeration e = parsed.getAttributeCertificatesFor(signer, 0); e.hasMoreElements(); e.nextElement())
            found++;
        // Two, one from each place the certificate was added.
        assertEquals(2, found);
        assumeTrue(hasOpenssl());
        Files.write(dir.resolve("ac.der"), parsed.getEncoded());
        assertEquals(0, run("openssl", "cms", "-verify", "-inform", "DER", "-in", "ac.der", "-CAfile", "ca.pem", "-out", "content.txt"));
    }

    /**
     * Used as the attribute type of the hash index inside the archive token.
     */
    static final byte[] ATS_HASH_INDEX_V3 = { 0x04, 0x00, (byte) 0x81, (byte) 0x95, 0x32, 0x01, 0x05 };

    /**
     * The SHA-256 of each value as an OCTET STRING, in a SEQUENCE in argument order.
     */
    static DerSequence hashes(byte[]... values) {
        DerSequence seq = new DerSequence(true);
        for (byte[] v : values) {
            Sha256 sha = new Sha256();
            sha.update(v);
            seq.add(new DerOctetString(sha.digest()));
        }
        return seq;
    }

    /**
     * Wraps the single value in the SET that attribute values need.
     */
    static SignedAttribute attribute(byte[] type, RevocationInfo value) {
        DerSequence set = new DerSequence(false);
        set.add(value);
        return new SignedAttribute(new Oid(type), set);
    }

    /** A CMS with an archive time stamp whose ATSHashIndexV3 lists the given certificate and attribute value hashes. */
    static CmsSignedData archived(DerSequence certHashes, DerSequence attrHashes, SignedAttribute other) throws Exception {
        // Every signature is a single zero byte, so the test outcomes rest on the hash index alone
        // and not on any signature.
        X509Cert cert = cert("rsa");
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(new Oid(Oid.SHA256), null);
        AlgorithmIdentifier rsa = new AlgorithmIdentifier(new Oid(Oid.RSA_ENCRYPTION), new DerNull());
        // Index order: certificate hashes, an empty SEQUENCE in second place, then the hashes of
        // unsigned attribute values.
        DerSequence index = new DerSequence(true);
        index.add(certHashes);
        index.add(new DerSequence(true));
        index.add(attrHashes);
        SignedAttributes tokenAttrs = new SignedAttributes();
        tokenAttrs.add(attribute(ATS_HASH_INDEX_V3, index));
        CmsSignedData token = new CmsSignedData("tst".getBytes(), null);
        // The token's own signer info carries the index as a signed attribute.
        token.addSignature(new SignerInfo(1, new X500Name(cert.getIssuerName(), BigInteger.ONE), sha256, null, rsa,
            new DerOctetString(new byte[1]), tokenAttrs), new byte[1], false);

        SignedAttributes unsigned = new SignedAttributes();
        unsigned.add(other);
        // The archive stamp is added after other, so other is an earlier unsigned attribute that
        // the index has to cover.
        unsigned.add(attribute(Oid.ARCHIVE_TIME_STAMP_V3, Asn1Parser.parse(token.getEncoded())));
        CmsSignedData cms = new CmsSignedData(DATA, null);
        cms.addCertificate(cert);
        cms.addSignature(new SignerInfo(1, new X500Name(cert.getIssuerName(), cert.getSerialNumber()), sha256, null, rsa,
            new DerOctetString(new byte[1]), unsigned), new byte[1], false);
        // Reparsed, so the checks run on the encoded form as a received message would.
        return new CmsSignedData(cms.getEncoded());
    }

    @Test
    void archiveTimeStampHashIndex() throws Exception {
        byte[] certDer = cert("rsa").getEncoded();
        SignedAttribute other = attribute(new byte[] { 0x2A, 0x03 }, new DerString("value"));
        // The index hashes each attribute value's encoding, not the whole attribute.
        byte[] otherValue = other.getEncodedValues()[0];
        assertTrue(archived(hashes(certDer), hashes(otherValue), other).validateAtsHashIndex(0, 0));
        assertNotNull(archived(hashes(certDer), hashes(otherValue), other).getCertificateArray(0)[0]);
        // A hash of bytes that are not in the message makes the index fail.
        assertFalse(archived(hashes(certDer, "missing".getBytes()), hashes(otherValue), other).validateAtsHashIndex(0, 0));
        // Hashing the whole attribute instead of its value fails.
        assertFalse(archived(hashes(certDer), hashes(other.getEncoded()), other).validateAtsHashIndex(0, 0));
    }

    /** Decrypts as SeltaToSession.decryptMessage does, with the JDK's ECDH standing in for the card. */
    static byte[] decryptAsSession(byte[] message, String alias) throws Exception {
        // The parsed content is cast to EnvelopedData, so a message of another content type throws
        // ClassCastException.
        EnvelopedData enveloped = (EnvelopedData) new CmsBaseData((DerSequence) Asn1Parser.parse(message)).getParsedContent();
        X509Cert myCert = cert(alias);
        int myKey = -1;
        // Recipients are matched by issuer and serial; the last match wins, and the test fails if
        // none matches.
        for (int i = 0; i < enveloped.size(); i++)
            if (myCert.getIssuerName().equals(enveloped.getIssuer(i)) && myCert.getSerialNumber().equals(enveloped.getSerial(i)))
                myKey = i;
        assertTrue(myKey >= 0);
        byte[] point = enveloped.getEphemeralKey(myKey);
        // No ephemeral key means a key-transport recipient, whose content key is unwrapped with
        // RSA PKCS#1 v1.5.
        if (null == point) {
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, keys.get(alias).getPrivate());
            return enveloped.decrypt(rsa.doFinal(enveloped.getEncryptedKey(myKey)));
        }
        ECPublicKey own = (ECPublicKey) keys.get(alias).getPublic();
        // The point is read as a lead byte, then X, then Y; a P-256 point is 65 bytes, so n = 32
        // and X is bytes 1 to 32.
        int n = (point.length - 1) / 2;
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(point, 1 + n, point.length)));
        KeyAgreement card = KeyAgreement.getInstance("ECDH");
        card.init(keys.get(alias).getPrivate());
        // The ephemeral key takes the recipient's curve parameters; the raw ECDH secret goes to
        // decryptEcdh, and its result is passed to decrypt.
        card.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, own.getParams())), true);
        return enveloped.decrypt(enveloped.decryptEcdh(myKey, card.generateSecret()));
    }

    @Test
    void envelopedForEcKeyDecrypts() throws Exception {
        byte[] message = "the session secret".getBytes();
        // Encrypts for the EC certificate only.
        byte[] encrypted = EcdhCipher.encrypt(message, new byte[][] { certs.get("ec") }, new java.security.SecureRandom(), 256);
        assertArrayEquals(message, decryptAsSession(encrypted, "ec"));
        // Given an RSA certificate, EcdhCipher refuses with CardException.
        assertThrows(CardException.class, () -> EcdhCipher.encrypt(message, new byte[][] { certs.get("rsa") }, new java.util.Random(), 128));

        assumeTrue(hasOpenssl());
        Files.write(dir.resolve("env.der"), encrypted);
        assertEquals(0, run("openssl", "cms", "-decrypt", "-inform", "DER", "-in", "env.der", "-recip", "ec.pem", "-inkey", "ec.key", "-out", "plain.bin"));
        assertArrayEquals(message, Files.readAllBytes(dir.resolve("plain.bin")));
        // Rewrites plain.bin with the message as input for the openssl encryptions below.
        Files.write(dir.resolve("plain.bin"), message);
        // openssl then encrypts for the EC recipient and next for an RSA recipient, and
        // decryptAsSession must open both.
        assertEquals(0, run("openssl", "cms", "-encrypt", "-binary", "-aes-128-cbc", "-in", "plain.bin", "-outform", "DER", "-out", "ossl-env.der", "ec.pem"));
        assertArrayEquals(message, decryptAsSession(Files.readAllBytes(dir.resolve("ossl-env.der")), "ec"));
        assertEquals(0, run("openssl", "cms", "-encrypt", "-binary", "-aes-256-cbc", "-in", "plain.bin", "-outform", "DER", "-out", "ossl-env.der", "rsa.pem"));
        assertArrayEquals(message, decryptAsSession(Files.readAllBytes(dir.resolve("ossl-env.der")), "rsa"));
    }
}
