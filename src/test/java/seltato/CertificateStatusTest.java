/*
 * Checks the chain and revocation status of a sign unit's signing certificate. The first test uses
 * openssl to make a self-signed CA, two leaves with serials 0x1234 and 0x1235, and an index file
 * marking the second one revoked. It then runs openssl ocsp as a responder on a free local port;
 * unit loads a leaf as a soft key, together with a certStack.zip holding the CA and a resolver
 * naming the responder. The second test uses no responder: it edits a status map read by the
 * validator that getCache returns, to show that a REVOKED entry makes the certificate unusable.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chain and OCSP status of a unit's signing certificate, asked of "openssl ocsp" on 127.0.0.1.
 */
class CertificateStatusTest {

    /**
     * Also the working directory of every openssl call, so relative file names such as ca.pem
     * resolve inside it.
     */
    @TempDir
    Path dir;

    void openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    void leaf(String name, int serial) throws Exception {
        // Makes a key and CSR, then signs the CSR with ca.pem and ca.key for ten days. The serial
        // is passed in decimal, so 0x1234 becomes "4660".
        openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr", "-subj", "/CN=" + name);
        openssl("x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", String.valueOf(serial), "-days", "10", "-out", name + ".pem");
    }

    /* a unit whose connector names the responder, on the soft key of the named certificate */
    SignUnit unit(String name, String ocspUrl) throws Exception {
        // The certStack.zip sits inside an outer jar, the same nesting that setPkiJar hands to the
        // factory.
        ByteArrayOutputStream stack = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(stack)) {
            zip.putNextEntry(new ZipEntry("testca/ca.properties"));
            zip.write("class=3\n".getBytes());
            zip.putNextEntry(new ZipEntry("testca/ca.pem"));
            zip.write(Files.readAllBytes(dir.resolve("ca.pem")));
        }
        ByteArrayOutputStream pki = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pki)) {
            zip.putNextEntry(new ZipEntry("certStack.zip"));
            zip.write(stack.toByteArray());
        }
        CertificateResolver connector = new CertificateResolver() {
            public AttributeCertificate[] getAttributeCertificates(X509Cert c) { return null; }
            public String resolveDriverPath(String path, boolean win) { return path; }
            public String getOcspUrl() { return ocspUrl; }
            public ProxyConfig getOcspProxy() { return null; }
            public int getOcspTimeout() { return 5000; }
        };
        LocalSignUnitFactory factory = new LocalSignUnitFactory(new ServerConfig(new Properties()), null, connector);
        factory.setPkiJar(new JarArchive(pki.toByteArray()));
        SignUnit unit = new SignUnit(null, null, 0, name, null, false, 0, 0, false, false, null, connector,
                false, false, false, false, null, null, factory, null, null, null, null, null);
        // The soft key is read from the leaf's key file and certificate file, with a null
        // password.
        unit.loadSoftKey(new SoftKeyData(new SoftKeyCredentials(Files.readAllBytes(dir.resolve(name + ".key")), Files.readAllBytes(dir.resolve(name + ".pem"))), null), null);
        return unit;
    }

    @Test
    void chainAndOcspStatusOfTheSigningCertificate() throws Exception {
        assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl needed");
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "30", "-subj", "/CN=Test CA",
                "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign,digitalSignature");
        leaf("good", 0x1234);
        leaf("revoked", 0x1235);
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both times use the UTC YYMMDDHHMMSSZ form of openssl's index file: expiry ten days ahead
        // and revocation one hour ago.
        String expiry = utc.format(new Date(System.currentTimeMillis() + 10 * 86400000L));
        String revoked = utc.format(new Date(System.currentTimeMillis() - 3600000L));
        // Tab-separated fields: status, expiry, revocation time (empty when valid), serial in hex,
        // file name and subject. Hex 1234 and 1235 match the serials given to leaf.
        Files.writeString(dir.resolve("index.txt"), "V\t" + expiry + "\t\t1234\tunknown\t/CN=good\n"
                + "R\t" + expiry + "\t" + revoked + "\t1235\tunknown\t/CN=revoked\n");
        int port;
        // Binding to port 0 gets a free port from the system, which is then released for the
        // responder to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(port), "-rsigner", "ca.pem",
                "-rkey", "ca.key", "-CA", "ca.pem", "-ndays", "1").directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("ocsp.log").toFile()).start();
        try {
            // Gives the responder time to start listening before the first request.
            Thread.sleep(500);
            String url = "http://127.0.0.1:" + port + "/";
            SignUnit good = unit("good", url);
            // No OCSP response is held until getSignatureCertificates(true) asks the responder.
            assertNull(good.getOcspResponse());
            SignatureResult[] results = good.getSignatureCertificates(true);
            // The responder's log becomes the failure message.
            assertEquals(4, results[0].getOcspStatus(), Files.readString(dir.resolve("ocsp.log")));
            assertNotNull(good.getOcspResponse());
            // without OCSP the chain alone is checked
            assertEquals(7, good.getSignatureCertificates(false)[0].getOcspStatus());

            SignatureResult r = unit("revoked", url).getSignatureCertificates(true)[0];
            assertEquals(3, r.getOcspStatus());
            // Formatting with the same pattern compares the revocation time to the second written
            // into the index.
            assertEquals(utc.format(r.getRevocationTime()), revoked);
        } finally {
            responder.destroy();
        }
    }

    @Test
    void revokedSigningCertificateIsNotUsable() throws Exception {
        // keytool makes a self-signed RSA key and adds one extension given as raw hex.
        CardTokenTest.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=Qualified",
                "-ext", "1.3.6.1.5.5.7.1.3=300a3008060604008e460101", "-storetype", "PKCS12", "-keystore", dir + "/q.p12", "-storepass", "pass123");
        Map<CertRequest, Integer> status = new HashMap<>();
        // getCache is overridden so that validation reads the test's status map, which the test
        // changes between the two checks.
        SignUnit unit = new SignUnit(0, "qualified", SoftKeyTest.factory(new Properties()), CardTokenTest.resolver(null), null, null, null, null, null) {
            @Override
            public CertPathValidator getCache(Long id) { return new CertPathValidator(new CertStore(new HashMap<>(), status, null)); }
        };
        unit.loadSoftKey(new SoftKeyData(new SoftKeyCredentials(Files.readAllBytes(dir.resolve("q.p12")), null), "pass123"), null);
        X509Cert cert = unit.getSigningCert();
        // certStack.zip keys the class of a CA (here 1) by the issuer alone: no status of the certificate
        status.put(new CertRequest(cert.getIssuerName(), null), 1);
        assertTrue(unit.isCertificateUsable());
        // The key built from the issuer and serial bytes from toByteArray must be found for
        // REVOKED to take effect.
        status.put(new CertRequest(cert.getIssuerName(), cert.getSerialNumber().toByteArray()), CertStatus.REVOKED);
        assertFalse(unit.isCertificateUsable());
    }
}
