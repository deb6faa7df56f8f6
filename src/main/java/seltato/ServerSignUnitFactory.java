/*
 * Creates and tracks sign units for configured card readers and soft key files, and gives them
 * driver paths, resources from a server JAR and PKI data. The constructor can load the server JAR
 * and a PKI JAR and initialise OIDs from the server JAR. It then loads the driver libraries.
 * initSignUnits walks reader indexes until the configuration runs out, starting one unit per
 * reader and then adding soft certificate units. It shares its signUnits list with cancelSearches,
 * which nulls the list to make a running setup abort. Subclasses decide how setup errors are
 * reported.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class ServerSignUnitFactory extends SmartCardUnitFactory implements ServerSignContext {

    /**
     * The server JAR supplies images, driver resources and OID config; the PKI JAR feeds each
     * unit's certificate stack loader. Either may stay null.
     */
    private JarArchive serverJar, pkiJar;
    private ServerConfig config;
    /**
     * Holds the units created by the running initSignUnits. It is null before that call, after it
     * returns and after cancelSearches, and a null list is how a cancel is detected.
     */
    private LinkedList<CardEvent> signUnits;

    /**
     * A null jarFile skips all JAR loading, leaving images and driver resources unavailable.
     * Drivers are loaded either way, with checksums only when checkDrivers is set.
     */
    public ServerSignUnitFactory(ServerConfig config, CertificateResolver certificateResolver, SignUnitConfig signUnitConfig,
            boolean checkDrivers, String jarFile) throws SignUnitException {
        super(certificateResolver, signUnitConfig);

        // Must be set before initServerJar, which reads the OID config paths from it.
        this.config = config;
        if (jarFile != null) {
            byte[] serverJarBytes;
            try {
                serverJarBytes = FileBytesReader.read(jarFile);
                Log.debug("Loaded the server's JAR file as resource JAR from the working directory.");
            } catch (Exception ex) {
                Log.logException(ex);
                throw new SignUnitException(false, "Could not load SecSignerServer's JAR: " + ex.getMessage());
            }
            try {
                initServerJar(new JarArchive(serverJarBytes));

                String pkiJarFile = config.getPkiJarPath();

                // The PKI JAR is optional; without a configured path it stays null.
                if (null != pkiJarFile)
                    setPkiJar(new JarArchive(pkiJarFile));

            } catch (IOException e) {
                Log.logException(e);
                throw new SignUnitException(false, "Could not parse the content of the SecPKI server JAR: " + e.getMessage());
            }
        }
        // Runs after the server JAR is set, so checksum checks can restore missing drivers from
        // it.
        loadDrivers(checkDrivers);
    }

    /**
     * Returns every unit created. It throws if a reader unit fails outside soft key mode or if
     * cancelSearches ran meanwhile. Example: readers configured at indexes 0 and 1 give two
     * started units, index 2 finds no name and ends the loop, and two soft cert files then become
     * units with indexes 2 and 3.
     */
    public CardEvent[] initSignUnits(ServerConfig config,
            ReaderSettings readerSettings,
            String readerName,
            boolean acceptNoReader,
            boolean softKeyMode,
            int maxRetries,
            int retryDelay,
            boolean strictValidation,
            boolean strictCheck,
            boolean ignoreExpiry,
            boolean allowTestCert,
            boolean useSharedCache,
            boolean isVerbose,
            String configurationAlias,
            SignOptions signOptions,
            SignUnitCallback callback,
            SignUnitListener listener,
            ResultListener resultListener,
            SignRequestOptions requestOptions) throws SignUnitException {

        // A fresh list for each call; cancelSearches may replace it with null at any point during
        // the loop.
        signUnits = new LinkedList<>();

        // There is no bound: the loop ends only by returning from the no-reader branch or by an
        // exception.
        for (int readerIndex = 0;; readerIndex++) {
            String currentReader = config.getReaderName(readerIndex);
            // Only index 0 falls back to the readerName argument.
            if (null == currentReader && readerIndex == 0)
                currentReader = readerName;

            // with acceptNoReader, the first unit is created even without a reader name
            if (null == currentReader && (readerIndex != 0 || !acceptNoReader)) {
                // A missing name ends hardware setup; at this point readerIndex equals the number
                // of readers found, e.g. 2 after names at 0 and 1.
                String msg = "No entry \"" + config.getReaderKey(readerIndex) + "\" in property file. " +
                readerIndex + " smart card readers configured.";
                // A missing first reader is a warning; a later gap is just the normal end of the
                // list.
                if (readerIndex == 0)
                    Log.warn(msg);
                else
                    Log.info(msg);

                // initialize soft cert sign units
                for (int certIndex = 0; softKeyMode && config.getSoftCertFile(certIndex) != null; certIndex++) {
                    try {
                        String keyFile = config.getSoftCertFile(certIndex);
                        File k = new File(keyFile);
                        Log.debug("Initialising soft cert signature unit " + certIndex + '/' + readerIndex + " with label " + k.getName());
                        String password = config.getSoftCertPassword(certIndex);
                        // Soft cert units are added to the list without calling start(), unlike
                        // reader units.
                        SignUnit unit = new SignUnit(config.getSoftCertChainFile(certIndex), keyFile, password, ignoreExpiry, allowTestCert, useSharedCache, readerIndex, k.getName(), getConfig(), this);
                        Log.debug("Soft cert signature unit " + certIndex + '/' + readerIndex + " ok.");
                        signUnits.add(unit);
                    } catch (Exception unitCreationError) {
                        // A bad soft cert file is logged and skipped, and the remaining files
                        // still load.
                        Log.logException(unitCreationError);
                        Log.error("Could not initialise soft cert signature unit " + certIndex + '/' + readerIndex + ": " + unitCreationError);
                    }
                    // Each soft cert, even one that failed, uses up the next index.
                    readerIndex++;
                }

                // convert list of instances into an array and return the array
                if (null == signUnits)
                    throw new SignUnitException(false, "getSignUnits interrupted, because the search was canceled.");
                // The units go to the caller and the field is cleared, so a later cancelSearches
                // has nothing to cancel.
                CardEvent array[] = new CardEvent[signUnits.size()];
                array = signUnits.toArray(array);
                signUnits = null;
                return array;
            } else {
                // Card state comes from the callback, if there is one, for this reader index.
                CardStateInfo cardStateInfo = null;
                if (null != callback)
                    cardStateInfo = callback.getCardStateInfo(readerIndex);

                try {
                    CardEvent unit = null;
                    // With acceptNoReader and no name at index 0, currentReader is null here.
                    unit = new SignUnit(readerSettings, currentReader, readerIndex, currentReader,
                            drivers, softKeyMode, maxRetries, retryDelay, strictValidation, strictCheck,
                            getConfig(), getResolver(), ignoreExpiry, allowTestCert, useSharedCache, isVerbose,
                            configurationAlias, signOptions, this, cardStateInfo, callback, buildListeners(callback, listener, readerIndex), resultListener, requestOptions);

                    // A null list means cancelSearches ran while the unit was being built; the new
                    // unit is then dropped without being started.
                    if (null == signUnits)
                        throw new SignUnitException(false, "getSignUnits interrupted, because the search was canceled.");
                    else
                        signUnits.add(unit);

                    // Started only after being listed, so cancelSearches can reach it.
                    unit.start();
                } catch (SignUnitException unitCreationError) {
                    Log.logException(unitCreationError);
                    String msg = "Could not initialise card reader " + readerIndex + ": " + unitCreationError;
                    Log.log(msg, 10);
                    // Only in soft key mode does a failed reader get reported while the loop goes
                    // on; otherwise, or once the search was canceled, the first failure ends the
                    // whole setup.
                    if (!softKeyMode || null == signUnits)
                        throw unitCreationError;
                    // In soft key mode the failure is reported and the loop moves on to the next
                    // reader index.
                    reportError(msg);
                }
            }
        }
    }

    /**
     * Builds a single unit at reader index 0 from soft key credentials, labelled with the
     * certificate issuer name, and loads the key into it. CardException and listener vetoes are
     * both rethrown as SignUnitException.
     */
    public CardEvent[] initSoftKeySignUnit(SoftKeyCredentials credentials, String password, SignUnitCallback callback, SignUnitListener listener, ResultListener resultListener, SignRequestOptions options) throws SignUnitException {
        try {
            int iRDR = 0;
            CardStateInfo cardStateInfo = null;
            if (null != callback)
                cardStateInfo = callback.getCardStateInfo(iRDR);

            SoftKeyData skData = new SoftKeyData(credentials, password);
            // The unit gets no reader, drivers or sign unit config; it gets only this factory and
            // the resolver.
            SignUnit unit = new SignUnit(iRDR, skData.getCertificate().getIssuer().getName(), this, getResolver(), cardStateInfo, callback, buildListeners(callback, listener, iRDR), resultListener, options);
            unit.loadSoftKey(skData, cardStateInfo);
            return new CardEvent[]{unit};
        } catch (CardException ke) {
            Log.logException(ke);
            throw new SignUnitException(true, "Error at soft key init: " + ke.getMessage());
        } catch (PropertyVetoException pve) {
            Log.logException(pve);
            Log.error("Veto at soft key init: " + pve.getMessage());
            throw new SignUnitException(false, pve.getMessage());
        }
    }

    /**
     * Puts the explicit listener first, then the callback's listener for this reader. Either may
     * be missing, so the array has zero to two entries.
     */
    private final SignUnitListener[] buildListeners(SignUnitCallback callback, SignUnitListener listener, int readerIndex) {
        LinkedList<SignUnitListener> listeners = new LinkedList<>();
        if (null != listener)
            listeners.add(listener);

        SignUnitListener extListener = null;
        if (null != callback) {
            callback.getCardStateInfo(readerIndex);
            extListener = callback.getListener(readerIndex);
            if (null != extListener)
                listeners.add(extListener);
        }
        return listeners.toArray(new SignUnitListener[0]);
    }

    /**
     * Cancel all searches for sign units.
     */
    public void cancelSearches() {
        Log.trace("Canceling all smart card search threads.");
        if (null != signUnits) {
            // The iterator keeps the old list alive while the field is nulled, and the null field
            // tells initSignUnits to stop.
            Iterator iterator = signUnits.iterator();
            signUnits = null; // Must not be modified during the iteration.
            while (iterator.hasNext()) {
                CardEvent thread = (CardEvent) iterator.next();
                Log.trace("Canceling smart card search thread in " + thread);
                thread.cancelSearch();
            }
        }
    }

    @Override
    protected String getDriverDirectory() {
        // An override path is made absolute; otherwise the configured directory name is placed
        // under the user's home.
        String driverDir = getServerConfig().getDriverDirectoryOverride();
        if (null == driverDir)
            driverDir = getUserHome() + File.separator + getServerConfig().getDriverDirectoryName();
        else {
            File dir = new File(driverDir);
            String absDir = dir.getAbsolutePath();
            if (null != absDir)
                driverDir = absDir;
        }
        return driverDir;
    }

    /**
     * On Windows the USERPROFILE variable is tried first; if it is unset or cannot be read, the
     * user.home property is used.
     */
    private static String getUserHome() {
        String userHome = null;
        String osName = System.getProperty("os.name");
        if (osName.indexOf("Windows") >= 0)
            try {
                userHome = System.getenv("USERPROFILE");
            } catch (Throwable t) {
                Log.warn("Cannot query USERPROFILE: " + t.getMessage());
            }
        if (null == userHome)
            userHome = System.getProperty("user.home");
        return userHome;
    }

    /**
     * Stores the JAR before initialising OIDs, so a failing OID setup, which is only traced, still
     * leaves the JAR usable.
     */
    protected void initServerJar(JarArchive serverJar) {
        this.serverJar = serverJar;
        String ocspConfigPath = config.getOidConfigPath();
        String ocspConfigEntryName = config.getOidConfigName();
        try {
            // The initializer is built for its side effect, and the instance is not kept.
            new OidInitializer(this.serverJar, ocspConfigPath, ocspConfigEntryName);
        } catch (CardException ke) {
            Log.trace("Cannot init OIDs: " + ke);
        }
    }

    public JarArchive getPkiJar() {
        return pkiJar;
    }

    public void setPkiJar(JarArchive pkiJar) {
        this.pkiJar = pkiJar;
    }

    @Override
    protected byte[] getSignedImage() {
        // Image resources come from fixed entries in the server JAR, or null when there is no JAR.
        return (null == serverJar) ? null : serverJar.getEntryData("welroren/pdf/resources/gfx/signed.png");
    }

    @Override
    protected byte[] getSignerIcon() {
        return (null == serverJar) ? null : serverJar.getEntryData("welroren/pdf/resources/gfx/signericon.jpg");
    }

    @Override
    protected byte[] loadDriverResource(String fullPath) {
        // Driver resources sit under the driver/ folder of the server JAR.
        return (null == serverJar) ? null : serverJar.getEntryData("driver/" + fullPath);
    }

    @Override
    public ServerConfig getServerConfig() {
        return config;
    }

    /**
     * No extra configuration at this level; this always returns null.
     */
    public ExtraConfig getExtraConfig() {
        return null;
    }

    @Override
    protected abstract void reportError(String errorMessage);

}
