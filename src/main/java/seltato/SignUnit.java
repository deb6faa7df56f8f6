/*
 * A sign unit backed either by a card reader or by a soft key, plus the certificate checks it runs
 * for the server factory. Its three constructors cover a reader unit, an empty unit that gets soft
 * key credentials later, and one that reads key and chain files and loads them at once.
 * Certificate checks validate the chain against a store built lazily from the factory's PKI JAR.
 * When asked, they also query OCSP using the connector's URL, proxy and timeout. Attribute
 * certificates come from the resolver when present, otherwise from a directory named in the sign
 * unit config.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

class SignUnit extends CardEvent {

    private SignUnitConfig config;
    private CertificateResolver resolver;
    /**
     * The resolver when present, else the config; it supplies the OCSP URL, proxy and timeout.
     */
    private ConnectorBase connector;
    private ServerSignUnitFactory factory;

    private CertStackLoader certStackLoader;
    /**
     * Built on first use from the certificate store; a shared cache, when set, takes its place.
     */
    private CertPathValidator cache;
    private java.util.Map<Long, CertPathValidator> sharedCache;

    protected SignUnit(ReaderSettings readerSettings, String readerName, int iRDR, String label, DriverLibraries driverlibs,
                    boolean noReaderNeeded, int maxRetries, int retryDelay, boolean strictValidation,
                    boolean strictCheck, SignUnitConfig signUnitconfig, CertificateResolver certificateResolver,
                    boolean ignoreExpiry, boolean ignoreTestCA, boolean useSharedCache, boolean isVerbose, String configurationAlias,
                    SignOptions options, ServerSignUnitFactory pool, CardStateInfo cardState,
                    SignUnitCallback callback, SignUnitListener[] listeners, ResultListener resultListener, SignRequestOptions requestOptions) throws SignUnitException {
        // The third argument is true when no resolver is given.
        super(readerSettings, readerName, (null == certificateResolver), iRDR, label, driverlibs, noReaderNeeded, maxRetries,
                    retryDelay, strictValidation, strictCheck, ignoreExpiry, ignoreTestCA,
                    useSharedCache, isVerbose, configurationAlias, options, pool, cardState, callback, listeners, resultListener, requestOptions);
        factory = pool;
        config = signUnitconfig;
        resolver = certificateResolver;
        // Parsed as (config == null) == (resolver == null): it throws when both or neither are
        // set, so exactly one connector must be given.
        if (config == null == (resolver == null))
            throw new SignUnitException(false, "Must set either SecSignerServer- or SecSigner-Connector");
        connector = (null != resolver) ? (ConnectorBase) resolver : config;
    }

    /**
     * For soft key units whose credentials arrive later through loadSoftKey; only the factory and
     * resolver are stored.
     */
    public SignUnit(int iRDR, String label, ServerSignUnitFactory pool, CertificateResolver certificateResolver, CardStateInfo cardState, SignUnitCallback callback, SignUnitListener[] listeners, ResultListener resultListener, SignRequestOptions requestOptions) {
        super(null, null, false, iRDR, label, null, false, 0, 0, true, false, false, true, true, false, null, null, pool, cardState, callback, listeners, resultListener, requestOptions);
        factory = pool;
        resolver = certificateResolver;
    }

    protected SignUnit(String chainFile, String keyFile, String passwd, boolean useStrictValidation, boolean useStrictCheck, boolean ignoreExpiry, int iRDR, String label, SignUnitConfig signUnitConfig, ServerSignUnitFactory pool) throws CardException, IOException {
        // build an internal signature context for a soft cert signature
        super(iRDR, label, useStrictValidation, useStrictCheck, ignoreExpiry, pool);
        factory = pool;
        config = signUnitConfig;
        connector = config;

        // The key file is required; the chain file is optional and read only when named.
        byte[] privateKey;
        privateKey = FileBytesReader.read(keyFile);
        byte[] keychain;
        keychain = (chainFile == null) ? null : FileBytesReader.read(chainFile);

        SoftKeyData sd = new SoftKeyData(new SoftKeyCredentials(privateKey, keychain), passwd);
        try {
            loadSoftKey(sd, null);
        } catch (PropertyVetoException ex) {
            throw new IllegalStateException("Null listener vetoed: " + ex.getMessage());
        }
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    /**
     * The resolver's result is returned as given. If the resolver fails, or the directory yields
     * nothing, the array is empty; otherwise it holds the one certificate found.
     */
    @Override
    protected AttributeCertificate[] getAttributeCertificates(X509Cert targetCert) {

        AttributeCertificate ac = null;
        if (null != resolver)
            try {
                return resolver.getAttributeCertificates(targetCert);
            } catch (SignUnitException ex) {
                Log.warn("Signature certificate in " + this + " requests an attribute certificate, but SecSigner cannot parse them again.");
            }
        else {
            if (null == config)
                Log.error("attrCert: signUnitSecSignerServerConnector is null");

            // Without a resolver, the config's attribute certificate directory is searched for a
            // match to targetCert.
            String attrDir = config.getAttributeCertDir();
            if (null == attrDir)
                Log.warn("Signature certificate in " + this + " requests an attribute certificate, but no attribute certificate directory was set in the property file.");
            else {
                try {
                    ac = AttributeCertLoader.loadForCertificate(new File(attrDir), targetCert);
                } catch (CardException ke) {
                    Log.logException(ke);
                    Log.warn("Cannot read the attribute certificate for signature certificate in " + this + " from path \"" + attrDir + "\".");
                }
                if (null == ac)
                    Log.warn("No attribute certificate found for signature certificate in " + this + " in path \"" + attrDir + "\". " + ((null == targetCert) ? "" : ("The certificate SN=" + targetCert.getSerialNumber() + " belongs to " + targetCert.getIssuer().getName())));
                else
                    Log.info("Using attribute certificate for " + this + ": " + ac.toString());
            }
        }
        return (null == ac) ? new AttributeCertificate[0] : new AttributeCertificate[]{ac};
    }

    /**
     * Builds a SignatureResult from the chain check and an optional OCSP check. The time defaults
     * to the certificate's notBefore and is replaced by the OCSP revocation date when the
     * certificate is revoked.
     */
    @Override
    protected SignatureResult checkCertificate(Certificate cert, boolean checkOCSP) throws SignUnitException {
        Date revTime = cert.getNotBefore();

        byte[] encoded;
        try {
            encoded = cert.getDerEncoded();
        } catch (IOException e) {
            throw new SignUnitException(false, "Cannot encode the certificate: " + e.getMessage());
        }

        String subject = "SN=" + cert.getSerialNumber();
        boolean verifiedOnline = true;
        if (cert instanceof X509Cert) {
            // X509Cert instances are marked as not verified online; other certificate types keep
            // true.
            verifiedOnline = false;
            subject += ", subject=" + ((X509Cert) cert).getIssuer().getName();
        }
        subject += ", issuer=" + cert.getIssuerName().getName();

        Vector certStack = new Vector();
        Vector uCerts = new Vector();
        Vector seenTsts = new Vector();

        byte[] ocspResponse = null;

        // status codes: 1 chain invalid, 2 OCSP unresolved, 3 revoked, 4 good, 7 OCSP disabled
        int ocspStatus;
        // Any validate result other than 1 counts as an invalid chain (status 1) and skips OCSP.
        if (1 != getCache(null).validate(cert,
                new Date(),               // valid at the moment of check
                certStack, uCerts, seenTsts, null,
                false, false, false))
            ocspStatus = 1;
        else {
            // With a valid chain the status is 7 if OCSP is off, else 2 until a response resolves
            // it.
            ocspStatus = checkOCSP ? 2 : 7;
            if (checkOCSP) {
                // seenTsts entry 1 is taken as the issuing CA, so at least two entries are needed.
                if (seenTsts.size() <= 1)
                    throw new SignUnitException(true, "no CACert found -> OCSP not possible");
                X509Cert caCert = (X509Cert) seenTsts.get(1);
                OcspResult ocspResult = new OcspResult();
                try {
                    OcspChecker checker = new OcspChecker(getCertStackLoader().getTrustCenters(),
                                                          connector.getOcspUrl(),
                                                          connector.getOcspProxy(),
                                                          connector.getOcspTimeout(),
                                                          getFactory().getServerConfig());
                    checker.checkRevocation(cert, caCert, ocspResult, getCache(null));
                } catch (CardException ce) {
                    // Error 319 is tolerated: the status stays 2 (unresolved) and the result's
                    // response bytes are still read.
                    if (ce.getErrorCode() != 319) {
                        Log.logException(ce);
                        throw new SignUnitException(ce.getErrorCode(), true, ce.getMessage());
                    }
                }

                ocspResponse = ocspResult.getResponseBytes();
                // OCSP status 0 maps to 4 (good) and 1 maps to 3 (revoked); any other value keeps
                // 2.
                switch (ocspResult.getStatus()) {
                    case 0:
                        ocspStatus = 4;
                        break;
                    case 1: {
                        ocspStatus = 3;
                        Date od = ocspResult.getRevocationDate();
                        if (null != od)
                            revTime = od;
                        break;
                    }
                    default:
                        break;
                }
            } else
                Log.warn("OCSP check required but disabled - SIGNATURES CREATED MAY NOT BE QUALIFIED");
        }
        return new SignatureResult(revTime, encoded, ocspResponse, subject, verifiedOnline, ocspStatus, null);
    }

    /**
     * With a shared cache, the validator for sessionId is looked up and may be null. Otherwise one
     * validator is created lazily and reused. checkCertificate passes null as the key.
     */
    public CertPathValidator getCache(Long sessionId) {
        if (null != sharedCache)
            return sharedCache.get(sessionId);
        else if (null == cache)
            cache = new CertPathValidator(getCertStackLoader().loadCertStore());
        return cache;
    }

    /**
     * Created lazily from the factory's PKI JAR; throws if there is no factory.
     */
    private final CertStackLoader getCertStackLoader() {
        if (null == certStackLoader)
            certStackLoader = new CertStackLoader(getFactory().getPkiJar());
        return certStackLoader;
    }

    /**
     * Returns a new checker on each call, configured like the one in checkCertificate.
     */
    public OcspChecker getOcspChecker() {
        
        return new OcspChecker(getCertStackLoader().getTrustCenters(),
                        connector.getOcspUrl(),
                        connector.getOcspProxy(),
                        connector.getOcspTimeout(),
                        getFactory().getServerConfig());
    }

    @Override
    protected long[] archiveSignature(byte[] docHash, byte[] pkcsSignature, byte[][] chain, byte[] infoCert, boolean sigVerified, boolean isSoftKeyAvailable) throws CardException {
        return null;
    }

    @Override
    protected void storeInDatabase(byte[] signatureId, byte[] docHash, long[] signatureData, String location) throws CardException {
        // do nothing
    }

    /**
     * Throws a NullPointerException with a message when no factory was given.
     */
    private final ServerSignUnitFactory getFactory() {
        if (null == factory)
            throw new NullPointerException("No sign unit factory available");
        return factory;
    }
}
