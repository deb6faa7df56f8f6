/*
 * Runs sign units against a SoftHSM2 token through its PKCS#11 driver. makeToken creates the token
 * "card" once per JVM, holding an RSA key and certificate imported from a keytool PKCS#12 store.
 * open builds units through LocalSignUnitFactory, with a listener and a callback that record
 * events into this instance's lists. The tests run in a fixed order, and each stores its unit in
 * the field so that close can shut it afterwards. Outputs are checked against the public key kept
 * in cardKey, and tests are skipped when softhsm2 or SOFTHSM2_CONF is missing.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Sign units on a card: the SoftHSM2 token (stand-in for card and reader) through its PKCS#11
 * driver. Needs softhsm2 and SOFTHSM2_CONF naming a config file this test may write.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardTokenTest {

    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    /**
     * digestInfo puts these 19 bytes in front of the 32-byte hash to form the DigestInfo handed to
     * signWithSettings.
     */
    static final byte[] SHA256_PREFIX = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

    /**
     * Set only by makeToken. Being non-null also marks that the token exists, so later calls of
     * makeToken return early.
     */
    static PublicKey cardKey;
    /**
     * Filled by open's listener and callback with "inserted <reader>", "removed" and "state N".
     * JUnit makes a new test instance per method by default, so each test starts with an empty
     * list.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Texts of the message dialogs made by prompter, recorded instead of shown.
     */
    final List<String> dialogs = new ArrayList<>();
    CardEvent unit;

    /**
     * All output is read before waitFor, so a full pipe cannot stall the child process; on a
     * nonzero exit that output becomes the failure message.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /* a token directory for the SoftHSM2 config; the driver reads it once, when first loaded */
    static Path tokenDir() throws Exception {
        // Each call overwrites the config at SOFTHSM2_CONF so that it points at a new empty temp
        // directory, and creates the config's parent directory first in case it does not exist.
        String conf = System.getenv("SOFTHSM2_CONF");
        Path tokens = Files.createTempDirectory("tokens");
        Files.createDirectories(Path.of(conf).toAbsolutePath().getParent());
        Files.writeString(Path.of(conf), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        return tokens;
    }

    /* the token "card" (PIN 1234) with an RSA key and its certificate; made once per JVM */
    @BeforeAll
    static synchronized void makeToken() throws Exception {
        // The check comes before the cardKey test, so a machine without the tools skips every test
        // instead of failing.
        assumeTrue(null != System.getenv("SOFTHSM2_CONF") && new File(MODULE).isFile() && new File("/usr/bin/softhsm2-util").canExecute(), "softhsm2 and SOFTHSM2_CONF needed");
        if (null != cardKey)
            return;
        Path tokens = tokenDir();
        // The provider below opens slotListIndex=0, so the token made here in the fresh directory
        // must be the first one listed.
        run("softhsm2-util", "--init-token", "--free", "--label", "card", "--pin", "1234", "--so-pin", "5678");
        File p12 = tokens.resolve("k.p12").toFile();
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Card Holder", "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "pass123");
        KeyStore src = KeyStore.getInstance("PKCS12");
        src.load(new FileInputStream(p12), "pass123".toCharArray());
        // A separate provider named "setup" is used only for the import. It logs out at the end so
        // this session does not leave the token logged in.
        Provider p = Security.getProvider("SunPKCS11").configure("--name=setup\nlibrary=" + MODULE + "\nslotListIndex=0\n");
        KeyStore token = KeyStore.getInstance("PKCS11", p);
        token.load(null, "1234".toCharArray());
        // The PKCS#11 keystore takes no key password, hence null; the private key and certificate
        // chain are stored under the alias "card".
        token.setKeyEntry("card", src.getKey("k", "pass123".toCharArray()), null, src.getCertificateChain("k"));
        cardKey = src.getCertificate("k").getPublicKey();
        ((java.security.AuthProvider) p).logout();
    }

    /**
     * resolveDriverPath returns the path it is given, or pkcs11 when that path is null, so
     * open(null) yields no driver path at all.
     */
    static CertificateResolver resolver(String pkcs11) {
        return new CertificateResolver() {
            public AttributeCertificate[] getAttributeCertificates(X509Cert c) { return null; }
            public String resolveDriverPath(String path, boolean win) { return null == path ? pkcs11 : path; }
            public String getOcspUrl() { return null; }
            public ProxyConfig getOcspProxy() { return null; }
            public int getOcspTimeout() { return 0; }
        };
    }

    /**
     * Sets up one reader, "card", through reader.0. The listener and callback append to events,
     * and the factory's array of units is returned.
     */
    CardEvent[] open(String pkcs11) throws Exception {
        Properties props = new Properties();
        props.setProperty("reader.0", "card");
        ServerConfig cfg = new ServerConfig(props);
        SignUnitListener listener = new SignUnitListener() {
            public void onSignUnitChanged(CardEvent u, CardHandle card, CardStateInfo info) { events.add("inserted " + card.getReaderName()); }
            public void onLoginReset() { events.add("removed"); }
        };
        SignUnitCallback callback = new SignUnitCallback() {
            public CardStateInfo getCardStateInfo(int i) { return null; }
            public SignUnitListener getListener(int i) { return null; }
            public void setLabel(int i, String l) { }
            public void onUnitStarted(int i) { }
            public void onUnitStopped(int i) { }
            public void notifyState(int state) { events.add("state " + state); }
        };
        return new LocalSignUnitFactory(cfg, null, resolver(pkcs11))
                .initSignUnits(cfg, null, null, false, false, 0, 0, false, false, false, false, false, false, null, null, callback, listener, null, null);
    }

    /**
     * No PIN dialog is created. Message dialogs only record their text into dialogs when made
     * visible.
     */
    PinPrompter prompter() {
        return new PinPrompter() {
            public PinDialog createPinDialog(X509Cert cert, int min, int max, String name, boolean secure, boolean field) { return null; }
            public MessageDialog createMessageDialog(String title, String text) {
                return new MessageDialog(null, title, text) {
                    @Override
                    public void setVisible(boolean b) { dialogs.add(text); }
                };
            }
        };
    }

    @AfterEach
    void close() throws Exception {
        // unit stays null when a test failed or was skipped before open.
        if (null != unit)
            unit.close();
    }

    /**
     * Concatenates SHA256_PREFIX and the hash; for SHA-256 that is 19 + 32 = 51 bytes.
     */
    static byte[] digestInfo(byte[] hash) {
        byte[] di = new byte[SHA256_PREFIX.length + hash.length];
        System.arraycopy(SHA256_PREFIX, 0, di, 0, SHA256_PREFIX.length);
        System.arraycopy(hash, 0, di, SHA256_PREFIX.length, hash.length);
        return di;
    }

    @Test
    @Order(1)
    void unitOnTokenReadsCertificatesAfterPinAndTellsListeners() throws Exception {
        // Opening alone must report the card once; verifying the PIN below must report it a second
        // time for the same reader.
        unit = open(MODULE)[0];
        assertEquals(List.of("inserted card"), events);
        assertTrue(unit.getCard() instanceof CardSession);
        // SunPKCS11 lists the token's objects only once the PIN is verified
        assertEquals(613, assertThrows(SignException.class, () -> unit.getSigningCert()).getCode());
        unit.verifyPin(prompter(), true, "1234", false);
        assertEquals("Card Holder", unit.getSigningCert().getSubjectCommonName());
        assertEquals("Card Holder", unit.getAuthCert().getSubjectCommonName());
        assertEquals(List.of("inserted card", "inserted card"), events);
    }

    @Test
    @Order(2)
    void readerWithoutPkcs11DriverFailsWithReaderError() {
        // With no driver path the factory must throw SignUnitException with code 601.
        SignUnitException e = assertThrows(SignUnitException.class, () -> open(null));
        assertEquals(601, e.getCode());
    }

    @Test
    @Order(3)
    void pinWrongEmptyAndRight() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless(), "PIN error dialogs need a display");
        unit = open(MODULE)[0];
        // Both failing calls pass true as the last argument and each adds one dialog text. The
        // successful call passes false, so dialogs ends with exactly two entries.
        SignException wrong = assertThrows(SignException.class, () -> unit.verifyPin(prompter(), true, "0000", true));
        assertEquals(603, wrong.getCode());
        // SoftHSM2 reports no remaining tries, so the dialog takes the text for "unknown"
        assertTrue(dialogs.get(0).endsWith(MessageFormatter.text(12000010)), dialogs.get(0));
        assertEquals(603, assertThrows(SignException.class, () -> unit.verifyPin(prompter(), true, "", true)).getCode());
        // Failed PIN attempts leave the session not ready; only the right PIN makes it ready.
        assertFalse(((CardSession) unit.getCard()).isReady());
        unit.verifyPin(prompter(), true, "1234", false);
        assertTrue(((CardSession) unit.getCard()).isReady());
        assertEquals(2, dialogs.size());
    }

    @Test
    @Order(4)
    void signAuthenticateDecryptAndRandomOnCard() throws Exception {
        unit = open(MODULE)[0];
        byte[] doc = "document".getBytes();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(doc);
        // no PIN verified yet: the PIN must come with the request
        assertEquals("PIN required", assertThrows(SignException.class,
                () -> unit.signWithSettings(hash, digestInfo(hash), new Sha256(), false, false, null, null, false)).getMessage());
        // Verifying with SHA256withRSA over the document accepts a PKCS#1 signature of the
        // DigestInfo of its SHA-256 hash, so this checks that the card signed exactly
        // digestInfo(hash).
        byte[] sig = unit.signWithSettings(hash, digestInfo(hash), new Sha256(), false, false, null, "1234", false);
        java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
        v.initVerify(cardKey);
        v.update(doc);
        assertTrue(v.verify(sig));

        byte[] challenge = "challenge".getBytes();
        // Decrypting the result with the public key under PKCS#1 padding must give back the
        // challenge, so the card signed the raw challenge bytes.
        byte[] auth = unit.authenticate(challenge, prompter(), false);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, cardKey);
        assertArrayEquals(challenge, rsa.doFinal(auth));

        rsa.init(Cipher.ENCRYPT_MODE, cardKey);
        // Round trip: the text is encrypted with the card's public key and must come back from the
        // card's decrypt.
        assertArrayEquals("secret".getBytes(), unit.decrypt(rsa.doFinal("secret".getBytes()), prompter(), false));

        assertNotNull(unit.getRandom());
        // notifyState(101) must have been called at least once during these operations.
        assertTrue(events.contains("state 101"));
    }

    @Test
    @Order(5)
    void tokenGoneClearsUnitAndTellsListeners() throws Exception {
        // a token that goes stays gone for the loaded driver, so this one has a driver copy
        // (loaded apart) and a token directory of its own
        Path module = Files.createTempDirectory("driver").resolve("libsofthsm2.so");
        // toRealPath resolves symlinks, so the copy is the library file itself. A library at a
        // different path loads as its own native instance and reads the config anew.
        Files.copy(Path.of(MODULE).toRealPath(), module);
        // The new config points only the copy, loaded later, at a fresh directory, so "card" in
        // the original driver is not touched.
        tokenDir();
        run("softhsm2-util", "--init-token", "--free", "--label", "gone", "--pin", "1234", "--so-pin", "5678");
        unit = open(module.toString())[0];
        run("softhsm2-util", "--delete-token", "--token", "gone");
        // Polls up to 50 times at 100 ms, about five seconds, for the unit to notice the deleted
        // token.
        for (int i = 0; i < 50 && null != unit.getCard(); i++)
            Thread.sleep(100);
        assertNull(unit.getCard());
        // The events name the configured reader "card", not the token label "gone".
        assertEquals(List.of("inserted card", "removed"), events);
        assertThrows(SignException.class, () -> unit.getSigningCert());
    }
}
