/*
 * Makes an RSA PKCS#12 key with the JDK keytool and tests the sign units built from it: from bytes
 * and password, from PKCS#8 key and certificate files named in server properties, and through the
 * PEM and PKCS#12 readers. It also covers a canceled reader search, driver files that fail their
 * checksum, and a PIN pad whose entry is refused. SignQueueTest and SignRequestTest call keys()
 * and the factory and resolver helpers too. Each keys() call makes a new directory and key and
 * overwrites dir, p12 and publicKey, so callers must read those fields after calling it. Several
 * tests need openssl, Linux or a display and are skipped through assumeTrue when these are
 * missing.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign units on a soft key: PKCS#12 bytes and password, or PKCS#8 key and certificate files.
 */
class SoftKeyTest {

    /**
     * Temporary directory created by the latest keys() call; the openssl tests write their derived
     * files here.
     */
    static Path dir;
    static byte[] p12;
    static PublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        dir = Files.createTempDirectory("softkey");
        // The CN "Soft Signer" and store password "pass123" set here are the ones the tests check
        // and use.
        CardTokenTest.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Soft Signer", "-validity", "30", "-storetype", "PKCS12", "-keystore", dir + "/k.p12", "-storepass", "pass123");
        p12 = Files.readAllBytes(dir.resolve("k.p12"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(p12), "pass123".toCharArray());
        // The certificate under alias k holds the public key that assertSigns verifies against.
        publicKey = ks.getCertificate("k").getPublicKey();
    }

    static LocalSignUnitFactory factory(Properties props) throws Exception {
        // Each call builds a new ServerConfig from the given properties, so tests do not share
        // configuration.
        return new LocalSignUnitFactory(new ServerConfig(props), null, CardTokenTest.resolver(null));
    }

    static void assertSigns(CardEvent unit) throws Exception {
        byte[] doc = "document".getBytes();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(doc);
        // The unit gets both the raw SHA-256 hash and its DigestInfo. The JDK then checks the
        // result as SHA256withRSA over the document, so it must be a PKCS#1 v1.5 signature with
        // the key from keys().
        byte[] sig = unit.signWithSettings(hash, CardTokenTest.digestInfo(hash), new Sha256(), false, false, null, null, false);
        java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
        v.initVerify(publicKey);
        v.update(doc);
        assertTrue(v.verify(sig));
    }

    @Test
    void softKeyFromPkcs12BytesSignsAndWrongPasswordFails() throws Exception {
        // The listener records its calls. Building one unit must report exactly one change and no
        // login reset.
        List<String> events = new ArrayList<>();
        SignUnitListener listener = new SignUnitListener() {
            public void onSignUnitChanged(CardEvent u, CardHandle card, CardStateInfo info) { events.add("inserted"); }
            public void onLoginReset() { events.add("removed"); }
        };
        CardEvent unit = factory(new Properties()).initSoftKeySignUnit(new SoftKeyCredentials(p12, null), "pass123", null, listener, null, null)[0];
        assertTrue(unit.isSoftCard());
        assertEquals("Soft Signer", unit.getSigningCert().getSubjectCommonName());
        assertEquals(List.of("inserted"), events);
        assertSigns(unit);

        // With the wrong password no unit is built, and the factory throws with the soft key init
        // prefix on its message.
        SignUnitException e = assertThrows(SignUnitException.class,
                () -> factory(new Properties()).initSoftKeySignUnit(new SoftKeyCredentials(p12, null), "wrong", null, listener, null, null));
        assertTrue(e.getMessage().startsWith("Error at soft key init: "), e.getMessage());
    }

    @Test
    void softCertUnitsFromKeyAndCertificateFiles() throws Exception {
        assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl needed");
        // The key is exported unencrypted, re-encrypted as DER PKCS#8 with AES-256-CBC under
        // "secret", and its certificate is written as PEM.
        CardTokenTest.run("openssl", "pkcs12", "-in", dir + "/k.p12", "-passin", "pass:pass123", "-nocerts", "-nodes", "-out", dir + "/key.pem");
        CardTokenTest.run("openssl", "pkcs8", "-topk8", "-v2", "aes-256-cbc", "-in", dir + "/key.pem", "-passout", "pass:secret", "-outform", "DER", "-out", dir + "/key.p8");
        CardTokenTest.run("openssl", "pkcs12", "-in", dir + "/k.p12", "-passin", "pass:pass123", "-clcerts", "-nokeys", "-out", dir + "/cert.pem");
        Properties props = new Properties();
        // Unit 0 gets the right password and a chain file. Unit 1 uses the same key with a wrong
        // password and has no chain.
        props.setProperty("softcert.0.file", dir + "/key.p8");
        props.setProperty("softcert.0.password", "secret");
        props.setProperty("softcert.0.chain", dir + "/cert.pem");
        props.setProperty("softcert.1.file", dir + "/key.p8");
        props.setProperty("softcert.1.password", "wrong");
        // file units take attribute certificates from the connector's directory (none here)
        SignUnitConfig connector = new SignUnitConfig() {
            public String getAttributeCertDir() { return null; }
            public String getOcspUrl() { return null; }
            public ProxyConfig getOcspProxy() { return null; }
            public int getOcspTimeout() { return 0; }
        };
        // reportError does nothing here, so the failure of unit 1 is dropped silently while unit 0
        // is still returned.
        ServerSignUnitFactory f = new ServerSignUnitFactory(new ServerConfig(props), null, connector, false, null) {
            protected void reportError(String message) { }
        };
        // soft key mode without readers: the soft cert files are the units; the one with the
        // wrong password is left out
        CardEvent[] units = f.initSignUnits(f.getServerConfig(), null, null, false, true, 0, 0, false, false, false, false, false, false, null, null, null, null, null, null);
        // Only unit 0 remains, and it signs like the PKCS#12 unit did.
        assertEquals(1, units.length);
        assertEquals("Soft Signer", units[0].getSigningCert().getSubjectCommonName());
        assertSigns(units[0]);
        units[0].close();
    }

    @Test
    void searchCanceledInSoftKeyModeAborts() throws Exception {
        Properties props = new Properties();
        // One configured reader gives the search a unit to build, so the callback gets called.
        props.setProperty("reader.0", "card");
        LocalSignUnitFactory f = factory(props);
        // the search is canceled while the unit of reader 0 is built
        SignUnitCallback callback = (SignUnitCallback) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SignUnitCallback.class },
                (proxy, m, args) -> {
                    // The cancel comes from inside the search, through a callback method. Every
                    // other callback method answers null.
                    if (m.getName().equals("getCardStateInfo"))
                        f.cancelSearches();
                    return null;
                });
        SignUnitException e = assertThrows(SignUnitException.class, () -> f.initSignUnits(f.getServerConfig(), null, null, false, true, 0, 0, false, false,
                false, false, false, false, null, null, callback, null, null, null));
        // The cancellation surfaces as a SignUnitException whose message says canceled.
        assertTrue(e.getMessage().contains("canceled"), e.getMessage());
    }

    @Test
    void keyReadersAsThePanelsCallThem() throws Exception {
        assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl needed");
        // This time the encrypted PKCS#8 is written as PEM rather than DER, which is the form
        // KeyStoreLoader reads here.
        CardTokenTest.run("openssl", "pkcs12", "-in", dir + "/k.p12", "-passin", "pass:pass123", "-nocerts", "-nodes", "-out", dir + "/plain.pem");
        CardTokenTest.run("openssl", "pkcs8", "-topk8", "-v2", "aes-256-cbc", "-in", dir + "/plain.pem", "-passout", "pass:secret", "-out", dir + "/enc.pem");
        // The right password yields an RSA key; the wrong one ends in a CardException.
        assertEquals("RSA", KeyStoreLoader.load(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("enc.pem"))), "secret").getAlgorithm());
        assertThrows(CardException.class, () -> KeyStoreLoader.load(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("enc.pem"))), "wrong"));
        // PKCS#12 bytes are no PKCS#8 key; the panels then read them as PKCS#12
        assertThrows(CardException.class, () -> KeyStoreLoader.load(new ByteArrayInputStream(p12), "pass123"));
        // Pkcs12Reader opens the same bytes with the store password, and its first certificate is
        // the keytool one.
        assertEquals("Soft Signer", new Pkcs12Reader(new ByteArrayInputStream(p12), "pass123").getCertificates()[0].getSubjectCommonName());
        assertThrows(CardException.class, () -> new Pkcs12Reader(new ByteArrayInputStream(p12), "wrong"));
    }

    @Test
    void unknownDriverFilesFailTheirChecksum() throws Exception {
        // The driver file names used below are the Linux ones.
        assumeTrue("Linux".equals(System.getProperty("os.name")));
        Path drivers = Files.createTempDirectory("driver");
        // Each file holds only the four ELF magic bytes, so none of them can match a real driver's
        // checksum.
        for (String name : new String[] { "libsecCtApiLux86.so", "libsecCtApiLux86_64.so", "libsecpcsc.so", "libsecpcsc64.so" })
            Files.write(drivers.resolve(name), new byte[] { 0x7f, 'E', 'L', 'F' });
        Properties props = new Properties();
        props.setProperty("driver.dir", drivers.toString());
        LocalSignUnitFactory f = factory(props);
        // The check must fail, and initialize must then throw with code 608.
        assertFalse(f.checkDriverFiles());
        assertEquals(608, assertThrows(SignUnitException.class, f::initialize).getCode());
        // a file failing its check is deleted; no JAR copy replaces it
        assertFalse(Files.exists(drivers.resolve("libsecCtApiLux86.so")));
    }

    @Test
    void refusedPinPadEntryIsAWrongPin() throws Exception {
        assumeTrue(!java.awt.GraphicsEnvironment.isHeadless(), "the PIN error dialog needs a display");
        // The DER certificate from the PKCS#12 is what the proxy card reports as both its signing
        // and authentication certificate.
        byte[] cert = new Pkcs12Reader(new ByteArrayInputStream(p12), "pass123").getCertificates()[0].getEncoded();
        // a card with a PIN pad whose PIN entry the reader refuses
        CardSession padCard = (CardSession) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CardSession.class },
                (proxy, m, args) -> {
                    // The card claims secure PIN entry but is never ready and its verify returns
                    // false. All four PIN length limits are 4.
                    switch (m.getName()) {
                    case "getSigningCertificate": case "getAuthCertificate": return cert;
                    case "hasSecurePinEntry": return true;
                    case "verify": case "isReady": case "needsPinDialog": case "hasPinPad": case "supportsPss": return false;
                    case "getMinAuthPinLength": case "getMaxAuthPinLength": case "getMinPinLength": case "getMaxPinLength": return 4;
                    default: return null;
                    }
                });
        Properties props = new Properties();
        // Secure entry is switched on so that verifyPin takes the PIN pad path of the proxy card.
        props.setProperty("card.secureEntry", "true");
        CardEvent unit = factory(props).initSoftKeySignUnit(new SoftKeyCredentials(p12, null), "pass123", null, null, null, null)[0];
        unit.setCard(padCard, null);
        // The latch ties show to dispose: show blocks until the unit disposes the dialog, as a
        // modal dialog would stay open until closed.
        java.util.concurrent.CountDownLatch disposed = new java.util.concurrent.CountDownLatch(1);
        PinPrompter prompter = new PinPrompter() {
            public PinDialog createPinDialog(X509Cert c, int min, int max, String name, boolean secure, boolean field) {
                return new PinDialog() {
                    public void show() {
                        try {
                            disposed.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    public void dispose() { disposed.countDown(); }
                    // No PIN is typed into the dialog; on the pad path the reader alone takes the
                    // entry.
                    public String getPin() { return null; }
                };
            }
            public MessageDialog createMessageDialog(String title, String text) {
                // setVisible does nothing, so the error message never opens a window that would
                // block the test.
                return new MessageDialog(null, title, text) {
                    @Override
                    public void setVisible(boolean b) { }
                };
            }
        };
        // The refused pad entry surfaces as a SignException with code 603.
        assertEquals(603, assertThrows(SignException.class, () -> unit.verifyPin(prompter, true, null, false)).getCode());
    }
}
