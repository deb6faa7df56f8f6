/*
 * The token field is shared by open, the watcher thread, checkPresence and close, and it is read
 * and set only under this session's lock. open stores a new TokenSession and hands it to the
 * owner. TokenSession hands itself over once more after its first successful login. checkPresence
 * sets the field to null when the token goes away, and close takes it and logs it out.
 */
package seltato;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import welroren.windows.WinTools;

/**
 * The card reader of a sign unit. A card is reached through the PKCS#11 driver the driver
 * libraries name (JDK SunPKCS11); the token in the first slot is the card. SunPKCS11 lists the
 * token's objects only after the PIN, so the card is handed to the owner at once and again,
 * with its certificates readable, after the first PIN verification. While open, a daemon thread
 * watches the token and clears the owner's card when it is gone. CT-API and PC/SC drivers are
 * not supported here: opening them fails.
 */
public class CardReaderSession {

    /* card reader error codes */
    static final int NO_CARD = 600, DRIVER_ERROR = 601;
    /**
     * Pause between the watcher's checks. When the token is not logged in, each check configures a
     * new provider instance, so a shorter pause creates more of them.
     */
    static final long POLL_MILLIS = 1000;

    private final String cardName;
    private final CardEvent owner;
    private final CardStateInfo info;
    private final DriverLibraries drivers;
    private final String providerName;
    /**
     * Null before open, after the token is found removed, and after close. The watcher thread
     * reads it as well, hence the locking.
     */
    private TokenSession token;
    /**
     * Set only by open(true) and cleared by release, so at most one watcher runs at a time.
     */
    private Thread watcher;

    public CardReaderSession(ReaderSettings readerSettings, String cardName, boolean directAccess, CardEvent owner, CardStateInfo info, DriverLibraries drivers, WinTools winTools, Settings settings, boolean readCerts, String address, SignOptions options) {
        this.cardName = cardName;
        this.owner = owner;
        this.info = info;
        this.drivers = drivers;
        // Only ASCII letters and digits are kept because the name goes into the configuration text
        // that configure builds. For example "Card 1/A" becomes "Card1A", and a null card name
        // gives "reader".
        this.providerName = (null == cardName ? "reader" : cardName.replaceAll("[^A-Za-z0-9]", ""));
    }

    /* a new SunPKCS11 instance on the first slot; it fails when no token is there */
    private Provider configure(String module) {
        // With the "--" prefix, SunPKCS11's configure reads the argument as inline configuration
        // lines rather than a file name. Each call returns a new provider instance that is not
        // added to the installed providers.
        return Security.getProvider("SunPKCS11").configure("--name=" + providerName + "\nlibrary=" + module + "\nslotListIndex=0\n");
    }

    /**
     * Opens the driver, hands the token found to the owner and, with watch, starts watching for
     * its removal.
     */
    public synchronized void open(boolean watch) throws CardException {
        String module = (null == drivers ? null : drivers.getPkcs11());
        if (null == module) {
            // The error names the PC/SC driver if there is one, otherwise the CT-API driver. It
            // names null when there is no drivers object.
            String other = (null == drivers ? null : (null != drivers.getPcsc() ? drivers.getPcsc() : drivers.getCtApi()));
            throw new CardException(DRIVER_ERROR, "Card reader driver " + other + " cannot be used: only PKCS#11 drivers are supported.");
        }
        // This check comes before configure, so a missing module file gives DRIVER_ERROR rather
        // than NO_CARD.
        if (!new File(module).isFile())
            throw new CardException(DRIVER_ERROR, "PKCS#11 driver " + module + " not found.");
        Provider provider;
        try {
            provider = configure(module);
        } catch (RuntimeException e) {
            // Every failure of configure is reported as NO_CARD. The message includes the
            // exception's text plus the text of its direct cause, if there is one.
            throw new CardException(NO_CARD, "No card in " + cardName + ": " + e.getMessage() + (null == e.getCause() ? "" : " " + e.getCause().getMessage()));
        }
        token = new TokenSession(provider, module);
        // This first hand-over happens before any PIN is entered, so the token's objects are not
        // listed yet. Certificate reads fail with code 603 until login.
        handOver(token);
        // A second open(true) starts no new thread. The running watcher reads the token field and
        // so checks the newest token.
        if (watch && null == watcher) {
            watcher = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // The thread sleeps before each check, so the first check comes one
                        // POLL_MILLIS after open. An interrupt during the sleep ends the thread.
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    checkPresence();
                }
            }, "Reader-" + cardName);
            // As a daemon thread, the watcher does not keep the JVM running.
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private void handOver(TokenSession t) throws CardException {
        try {
            owner.setCard(t, info);
        } catch (java.beans.PropertyVetoException e) {
            // A veto from the owner becomes a CardException with code 0 and the veto's message.
            throw new CardException(e.getMessage());
        }
    }

    /* clears the owner's card when the token is gone */
    public void checkPresence() {
        TokenSession t;
        synchronized (this) {
            t = token;
        }
        // isPresent runs outside the lock because it may configure a provider. Once the field is
        // null, later polls do nothing until the next open.
        if (null != t && !t.isPresent()) {
            synchronized (this) {
                token = null;
            }
            Log.notice("The card in " + cardName + " has been removed.");
            // The owner is notified without this session's lock held.
            owner.clearCard();
        }
    }

    /* stops watching the reader */
    public synchronized void release() {
        // Only stops the watcher. The token stays held and logged in, unlike with close.
        if (null != watcher) {
            watcher.interrupt();
            watcher = null;
        }
    }

    public void close() {
        release();
        TokenSession t;
        // The token is taken and set to null under the lock, then logged out outside it. A second
        // close finds null and does nothing more.
        synchronized (this) {
            t = token;
            token = null;
        }
        if (null != t)
            t.close();
    }

    /**
     * The PKCS#11 token as a card: one user PIN (C_Login), one key with its certificate for
     * signing, authentication and decryption. Once the PIN is verified it signs many times.
     */
    class TokenSession implements CardSession, MultiSignCard {

        /* PIN length limits; SunPKCS11 does not pass on the token's */
        static final int MIN_PIN = 4, MAX_PIN = 255;

        private final Provider provider;
        private final String module;
        /**
         * loggedIn records a successful login through this session. certificatesRead limits the
         * second hand-over to the first successful login.
         */
        private boolean loggedIn, certificatesRead;
        /**
         * Counts wrong-PIN failures. It is never reset, not even by a successful login.
         */
        private int failedLogins;

        TokenSession(Provider provider, String module) {
            this.provider = provider;
            this.module = module;
        }

        /* logged in, the certificate must still be listed; else a new driver instance must find the token */
        boolean isPresent() {
            synchronized (this) {
                // When logged in, presence means the certificate is still listed, and no new
                // provider is needed. Otherwise a provider is configured and then discarded, and
                // any RuntimeException means the token is gone.
                if (loggedIn)
                    return null != findCertificateAlias();
            }
            try {
                configure(module);
                return true;
            } catch (RuntimeException gone) {
                return false;
            }
        }

        private KeyStore keyStore() throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS11", provider);
            // Loading with null stream and null password lists the token's entries as the provider
            // sees them now. Each call creates a new KeyStore.
            ks.load(null, null);
            return ks;
        }

        /* alias of the first certificate on the token, null if there is none or no PIN was verified */
        String findCertificateAlias() {
            try {
                KeyStore ks = keyStore();
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    if (null != ks.getCertificate(alias))
                        return alias;
                }
            } catch (Exception e) {
                // Any failure is only logged and then counts as no certificate. Callers therefore
                // cannot tell an unreadable token from one that has no certificate.
                Log.debug("Token in " + cardName + " not readable: " + e);
            }
            return null;
        }

        private String alias() throws CardException {
            String alias = findCertificateAlias();
            // Before login a missing alias means the objects are not listed yet, which gives 603.
            // After login it means there is no certificate, which gives NO_CARD.
            if (null == alias)
                throw new CardException(loggedIn ? NO_CARD : 603, loggedIn ? "No certificate on the card in " + cardName + "." : "The PIN has not been verified.");
            return alias;
        }

        private PrivateKey key() throws CardException {
            if (!loggedIn)
                throw new CardException(603, "The PIN has not been verified.");
            try {
                KeyStore ks = keyStore();
                // getKey with a null password depends on the earlier login. A CardException from
                // alias() passes through unchanged, and any other failure becomes 614.
                return (PrivateKey) ks.getKey(alias(), null);
            } catch (CardException e) {
                throw e;
            } catch (Exception e) {
                throw new CardException(614, "Cannot get the card key: " + e);
            }
        }

        synchronized byte[] generateRandom(int length) throws CardException {
            try {
                // A negative length fails inside the try and comes out as a CardException with
                // code 0.
                byte[] b = new byte[length];
                java.security.SecureRandom.getInstance("PKCS11", provider).nextBytes(b);
                return b;
            } catch (Exception e) {
                throw new CardException("Cannot get random bytes from the card: " + e);
            }
        }

        @Override
        public synchronized void login(byte[] pin) throws CardException {
            // Logging out first makes every call check the PIN again. If the new check fails, the
            // session stays logged out.
            if (loggedIn)
                lock();
            try {
                // Each PIN byte becomes one char under ISO-8859-1.
                KeyStore.getInstance("PKCS11", provider).load(null, new String(pin, "ISO-8859-1").toCharArray());
                loggedIn = true;
            } catch (Exception e) {
                String reason = "";
                for (Throwable t = e; null != t; t = t.getCause())
                    reason = String.valueOf(t.getMessage());
                if (reason.contains("CKR_PIN_LOCKED"))
                    throw new CardException(602, "The PIN of the card is locked.");
                // A wrong PIN or a PIN of the wrong length counts as a failed try. It gives 603
                // with no remaining-tries count.
                if (reason.contains("CKR_PIN_INCORRECT") || reason.contains("CKR_PIN_LEN_RANGE")) {
                    failedLogins++;
                    throw new CardException(603, "Wrong PIN.", null);
                }
                throw new CardException(614, "PIN verification failed: " + reason);
            }
            // Only the first successful login hands the token to the owner again, now with its
            // certificates listed.
            if (!certificatesRead) {
                certificatesRead = true;
                handOver(this);
            }
        }

        @Override
        public boolean verify(PinDialog dialog) throws CardException {
            // Characters outside ISO-8859-1 become '?'. The method either returns true or throws.
            login(dialog.getPin().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            return true;
        }

        @Override
        public synchronized boolean isReady() {
            return loggedIn;
        }

        @Override
        public String getLabel() {
            return "User PIN";
        }

        /* failed PIN entries seen in this session */
        @Override
        public synchronized int getFailedPinTries() {
            return failedLogins;
        }

        /* the token does not report its number of tries */
        @Override
        public int getMaxPinTries() {
            return 0;
        }

        @Override
        public int getMinAuthPinLength() {
            return MIN_PIN;
        }

        @Override
        public int getMaxAuthPinLength() {
            return MAX_PIN;
        }

        @Override
        public byte[] getSigningCertificate() throws CardException {
            try {
                // Before login, alias() throws 603. The certificate is read through a new KeyStore
                // on each call.
                return keyStore().getCertificate(alias()).getEncoded();
            } catch (CardException e) {
                throw e;
            } catch (Exception e) {
                throw new CardException(NO_CARD, "Cannot read the certificate from the card: " + e);
            }
        }

        @Override
        public byte[][] getAttributeCertificates() {
            // Callers receive null, not an empty array.
            return null;
        }

        @Override
        public byte[] getAuthCertificate() throws CardException {
            // One key serves every use, so the authentication certificate is the signing
            // certificate.
            return getSigningCertificate();
        }

        @Override
        public synchronized byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, PinDialog dialog) throws CardException {
            // Without a dialog, signing relies on an earlier login, and key() throws 603 if there
            // was none. algorithm and pss are not passed to signHash.
            if (null != dialog)
                verify(dialog);
            return SoftCardSession.signHash(key(), provider, data, hashData);
        }

        @Override
        public synchronized byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, byte[] pin) throws CardException {
            login(pin);
            return SoftCardSession.signHash(key(), provider, data, hashData);
        }

        @Override
        public synchronized byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, boolean verifyPin, PinDialog dialog) throws CardException {
            // verifyPin without a dialog only checks that a login happened earlier.
            if (verifyPin || null != dialog)
                verifySignaturePin(dialog);
            return SoftCardSession.signHash(key(), provider, data, hashData);
        }

        @Override
        public synchronized byte[] signAuthentication(byte[] data) throws CardException {
            // The data serves as its own hash input.
            return SoftCardSession.signHash(key(), provider, data, data);
        }

        @Override
        public synchronized byte[] decrypt(byte[] data) throws CardException {
            return SoftCardSession.decryptWith(key(), provider, data);
        }

        @Override
        public String getName() {
            return provider.getName();
        }

        @Override
        public String getHashAlgorithm() {
            // Always SHA-256. The token is not asked.
            return "SHA-256";
        }

        @Override
        public boolean supportsPss() {
            return false;
        }

        @Override
        public int getMinPinLength() {
            return MIN_PIN;
        }

        @Override
        public int getMaxPinLength() {
            return MAX_PIN;
        }

        @Override
        public boolean hasSecurePinEntry() {
            return false;
        }

        @Override
        public boolean needsPinDialog() {
            return false;
        }

        @Override
        public boolean hasPinPad() {
            return false;
        }

        @Override
        public String getReaderName() {
            return cardName;
        }

        @Override
        public String getReaderDescription() {
            return "PKCS#11 " + module;
        }

        @Override
        public synchronized int getRemainingSignatures() {
            // Once logged in there is no count limit, which shows as Integer.MAX_VALUE. Before
            // login it is 0.
            return loggedIn ? Integer.MAX_VALUE : 0;
        }

        /* without a dialog, the PIN must have been verified before */
        @Override
        public synchronized void verifySignaturePin(PinDialog dialog) throws CardException {
            if (null != dialog)
                verify(dialog);
            else if (!loggedIn)
                throw new CardException(603, "The PIN has not been verified.");
        }

        @Override
        public synchronized void lock() {
            // Logout errors are only logged. loggedIn is cleared either way, so the next use needs
            // a new login.
            try {
                ((AuthProvider) provider).logout();
            } catch (Exception e) {
                Log.debug("Logout from " + cardName + " failed: " + e);
            }
            loggedIn = false;
        }

        @Override
        public void close() {
            // Closing only logs out. The provider is kept.
            lock();
        }
    }
}
