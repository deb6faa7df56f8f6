package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static seltato.PdfReadTest.b;
import static seltato.PdfReadTest.s;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.function.Function;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signing PDFs and finding and verifying their signatures. */
class PdfSignTest {
    @TempDir
    static Path dir;
    static PrivateKey key;
    static X509Cert cert;

    @BeforeAll
    static void makeKey() throws Exception {
        assertEquals(0, run(dir, new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "s", "-keyalg", "RSA",
            "-dname", "CN=PDF Signer", "-keystore", "ks.p12", "-storepass", "secret", "-storetype", "PKCS12"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("ks.p12").toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        key = (PrivateKey) ks.getKey("s", "secret".toCharArray());
        cert = new X509Cert(ks.getCertificate("s").getEncoded());
    }

    static int run(Path dir, String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
            return p.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    static byte[] rsa(String alg, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    static byte[] hash(PublicKeyInfo h, byte[] data) {
        h.update(data);
        return h.digest();
    }

    /** A CMS SignedData made with the project's classes: detached over a digest, or with the content. */
    static byte[] cms(byte[] content, byte[] digest, PublicKeyInfo alg) throws Exception {
        CmsSignedData cms = new CmsSignedData(content, null);
        SignerInfo si = cms.generateFull(true, digest, alg, false, cert, true, new Date(), null, null, false, null, null, null);
        cms.addSignature(si, rsa("NONEwithRSA", DigestInfoEncoder.encode(si.getToBeSigned(), alg)), false);
        return cms.getEncoded();
    }

    static byte[] detached(byte[] data) throws Exception {
        return cms(null, hash(new Sha256(), data), new Sha256());
    }

    static PdfSignature[] signatures(byte[] pdf) throws Exception {
        return new PdfObjectStore(pdf).getSignatures();
    }

    static boolean verify(PdfSignature sig) throws Exception {
        return sig.verify(new Date(), null, false, new Vector());
    }

    static byte[] sign(byte[] pdf, PdfSignatureOptions options) throws Exception {
        PdfObjectStore store = new PdfObjectStore(pdf);
        store.setOptions(options);
        byte[] covered = store.prepareSignature(3000, "PDF Signer", new Date());
        store.insertSignature(detached(covered));
        byte[] signed = store.getBytes();
        assertArrayEquals(pdf, Arrays.copyOf(signed, pdf.length), "an incremental update");
        PdfSignature[] sigs = signatures(signed);
        PdfSignature last = sigs[sigs.length - 1];
        assertArrayEquals(covered, last.getSignedBytes());
        assertTrue(last.isWholeDocument());
        return signed;
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void signsAsIncrementalUpdateThatQpdfAndPdfsigAccept() throws Exception {
        PdfSignatureOptions options = new PdfSignatureOptions("PDF Signer");
        options.setAppearance(png());
        options.setLayout(png());
        byte[] signed = sign(PdfReadTest.TWO_PAGES, options);
        PdfSignature sig = signatures(signed)[0];
        assertEquals("adbe.pkcs7.detached", sig.getSubFilter());
        assertEquals("PDF Signer", sig.getDictionaryString("Name", null));
        assertTrue(verify(sig));
        assertArrayEquals(cert.getEncoded(), sig.getSignerCertificate().getEncoded());
        PdfPage page = new PdfObjectStore(signed).getPage(0);
        assertEquals(java.util.List.of("Link", "Text", "Widget"), PdfReadTest.subtypes(page));
        // The widget stands upright on the page turned by 90 degrees: 60 wide, 180 high.
        PdfDictionary widget = (PdfDictionary) new PdfObjectStore(signed).getObject(12);
        assertEquals(new java.awt.Rectangle(36, 36, 60, 180), PdfPage.toRectangle((PdfArray) widget.get("Rect")));

        PdfObjectStore store = new PdfObjectStore(PdfReadTest.TWO_PAGES);
        store.prepareSignature(100, null, null);
        assertThrows(ParseException.class, () -> store.insertSignature(new byte[101]));
        assertThrows(ParseException.class, () -> store.prepareSignature(100, null, null));

        assumeTrue(run(dir, "qpdf", "--version") == 0 && run(dir, "pdfsig", "-v") == 0);
        Files.write(dir.resolve("signed.pdf"), signed);
        assertEquals(0, run(dir, "qpdf", "--check", "signed.pdf"), Files.readString(dir.resolve("out.txt")));
        run(dir, "pdfsig", "signed.pdf");
        String out = Files.readString(dir.resolve("out.txt"));
        assertTrue(out.contains("Signature is Valid"), out);
    }

    @Test
    void secondSignatureAndChangesAfterSigningAreFound() throws Exception {
        byte[] once = sign(PdfReadTest.TWO_PAGES, null);
        byte[] twice = sign(once, null);
        PdfSignature[] sigs = signatures(twice);
        assertEquals(2, sigs.length);
        assertFalse(sigs[0].isWholeDocument());
        assertTrue(verify(sigs[0]) && verify(sigs[1]));

        // A changed byte in the signed part: the first page's /Count 2 becomes /Count 3.
        String text = s(once);
        byte[] changed = b(text.replaceFirst("/Count 2", "/Count 3"));
        assertFalse(verify(signatures(changed)[0]));
    }

    @Test
    void signsAPdfWithCrossReferenceStreamWithOneOfItsOwn() throws Exception {
        assumeTrue(run(dir, "qpdf", "--version") == 0);
        Files.write(dir.resolve("in.pdf"), PdfReadTest.TWO_PAGES);
        assertEquals(0, run(dir, "qpdf", "--object-streams=generate", "in.pdf", "xstm.pdf"));
        byte[] signed = sign(Files.readAllBytes(dir.resolve("xstm.pdf")), null);
        assertTrue(s(signed).substring(signed.length - 600).contains("/Type/XRef"));
        assertTrue(verify(signatures(signed)[0]));
        Files.write(dir.resolve("signed.pdf"), signed);
        assertEquals(0, run(dir, "qpdf", "--check", "signed.pdf"), Files.readString(dir.resolve("out.txt")));
    }

    @Test
    void verifiesAndSignsOnAPdfSignedByPdfsig() throws Exception {
        assumeTrue(run(dir, "certutil", "-H") != -1 && run(dir, "pk12util", "-H") != -1 && run(dir, "pdfsig", "-v") == 0);
        Files.createDirectories(dir.resolve("nss"));
        assertEquals(0, run(dir, "certutil", "-N", "-d", "sql:nss", "--empty-password"));
        assertEquals(0, run(dir, "pk12util", "-i", "ks.p12", "-d", "sql:nss", "-W", "secret"));
        Files.write(dir.resolve("in.pdf"), PdfReadTest.TWO_PAGES);
        assertEquals(0, run(dir, "pdfsig", "-nssdir", "sql:nss", "-add-signature", "-nick", "s", "in.pdf", "poppler.pdf"));
        byte[] poppler = Files.readAllBytes(dir.resolve("poppler.pdf"));
        PdfSignature first = signatures(poppler)[0];
        assertTrue(first.isWholeDocument());
        assertTrue(verify(first));
        Files.write(dir.resolve("in.pdf"), sign(poppler, null));
        // pdfsig puts its second field on the page but not into the form's fields.
        assertEquals(0, run(dir, "pdfsig", "-nssdir", "sql:nss", "-add-signature", "-nick", "s", "in.pdf", "poppler.pdf"));
        PdfSignature[] sigs = signatures(Files.readAllBytes(dir.resolve("poppler.pdf")));
        assertEquals(3, sigs.length);
        assertFalse(sigs[0].isWholeDocument() || sigs[1].isWholeDocument());
        assertTrue(verify(sigs[0]) && verify(sigs[1]) && verify(sigs[2]));
    }

    /**
     * A PDF whose signature dictionary is written here, as another signing tool would: the
     * ByteRange is filled in and the contents, made from the covered bytes, put into /Contents.
     */
    static byte[] signedAs(String subFilter, String extra, Function<byte[], byte[]> contents, String... dss) {
        byte[] pdf = PdfReadTest.pdf("<</Type/Catalog/Pages 2 0 R/AcroForm<</Fields[4 0 R]/SigFlags 3>>" + (dss.length > 0 ? "/DSS<</OCSPs[6 0 R]>>" : "") + ">>",
            "<</Type/Pages/Kids[3 0 R]/Count 1/MediaBox[0 0 100 100]>>", "<</Type/Page/Parent 2 0 R/Annots[4 0 R]>>",
            "<</FT/Sig/T(S)/Type/Annot/Subtype/Widget/Rect[0 0 0 0]/F 132/P 3 0 R/V 5 0 R>>",
            "<</Type/Sig/Filter/Adobe.PPKLite/SubFilter/" + subFilter + extra + "/M(D:20250102030405+01'00')"
                + "/ByteRange[0 ########## ########## ##########]/Contents<" + "0".repeat(6000) + ">>>", dss.length > 0 ? dss[0] : "null");
        String text = s(pdf);
        int start = text.indexOf("/Contents<") + 9, end = start + 6002;
        text = text.replace("########## ########## ##########", String.format("%010d %010d %010d", start, end, pdf.length - end));
        byte[] covered = b(text.substring(0, start) + text.substring(end));
        String hex = HexUtil.toHex(contents.apply(covered));
        return b(text.substring(0, start + 1) + hex + text.substring(start + 1 + hex.length()));
    }

    @Test
    void verifiesEachSubFilterAndFailsWhenChanged() throws Exception {
        String certHex = "/Cert<" + HexUtil.toHex(cert.getEncoded()) + ">";
        Function<byte[], byte[]> detached = d -> call(() -> detached(d));
        Function<byte[], byte[]> sha1 = d -> call(() -> cms(hash(new Sha1(), d), null, new Sha1()));
        Function<byte[], byte[]> raw = d -> call(() -> new DerOctetString(rsa("SHA1withRSA", d)).getEncoded());
        Object[][] cases = { { "adbe.pkcs7.detached", "", detached }, { "ETSI.CAdES.detached", "", detached },
            { "adbe.pkcs7.sha1", "", sha1 }, { "adbe.x509.rsa_sha1", certHex, raw } };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            byte[] pdf = signedAs((String) c[0], (String) c[1], (Function<byte[], byte[]>) c[2]);
            PdfSignature sig = signatures(pdf)[0];
            assertEquals(c[0], sig.getSubFilter());
            assertEquals(new Date(1735783445000L), sig.getSignDate());
            assertTrue(verify(sig), (String) c[0]);
            assertEquals("PDF Signer", sig.getSignerCertificate().getSubject().getCommonName());
            byte[] changed = b(s(pdf).replace("/MediaBox[0 0 100 100]", "/MediaBox[0 0 100 200]"));
            assertFalse(verify(signatures(changed)[0]), (String) c[0]);
        }
    }

    @Test
    void usesTheOcspResponseOfTheDocumentSecurityStore() throws Exception {
        assumeTrue(run(dir, "openssl", "version") == 0);
        Files.writeString(dir.resolve("s.pem"), "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(cert.getEncoded())
            + "\n-----END CERTIFICATE-----\n");
        Files.writeString(dir.resolve("s.key"), "-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder().encodeToString(key.getEncoded())
            + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(dir.resolve("index.txt"), "V\t391231235959Z\t\t" + cert.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=PDF Signer\n");
        assertEquals(0, run(dir, "openssl", "ocsp", "-issuer", "s.pem", "-cert", "s.pem", "-no_nonce", "-reqout", "req.der"));
        assertEquals(0, run(dir, "openssl", "ocsp", "-index", "index.txt", "-CA", "s.pem", "-rsigner", "s.pem", "-rkey", "s.key", "-reqin", "req.der",
            "-respout", "resp.der"));
        byte[] resp = Files.readAllBytes(dir.resolve("resp.der"));
        byte[] pdf = signedAs("adbe.pkcs7.detached", "", d -> call(() -> detached(d)),
            PdfReadTest.stream("<</Length " + resp.length + ">>", resp));
        assertArrayEquals(resp, signatures(pdf)[0].getOcspFor(cert.getEncoded()));
    }

    interface Call {
        byte[] get() throws Exception;
    }

    static byte[] call(Call c) {
        try {
            return c.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
