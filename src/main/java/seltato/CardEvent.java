/*
 * Wraps one card reader slot or software key as a sign unit: it reads the card's certificates,
 * tracks PIN and clearance state and makes raw, CMS, PDF and XML signatures. setCard loads
 * certificates and their earliest expiry, prepareSignatureSession opens a PIN session and
 * allowSigning clears the unit; isEnabled needs all of these. Queues given to addQueue wait in
 * pendingRequests until the inner SignThread runs processSignRequest, reaching the card via
 * buildSignature or signXml and signWithSettings, then archives each result. SignRunner and
 * PinVerifyTask run card calls beside a shown PIN dialog.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

/**
 * Holds one card session at a time in card; signing, PIN and decryption methods first reject a
 * null card through failNoCard, while subclasses supply certificate checking, attribute
 * certificates, archiving and database storage.
 */
public abstract class CardEvent implements Tagged,
    SignatureEventHandler,
    CardSignatureSource,
    CardLifecycle {

	/* Slot index and card reader name */
	private int slotIndex;
	private String readerName;

	/**
	 * Created and started only when the sign-thread flag is set; close terminates it and drops the
	 * reference.
	 */
	private SignThread signThread;

	private boolean verified = false;

	private boolean initialized = false;

	private SmartCardUnitFactory factory;

	/* Number of times, which this sign unit has failed on a document */
	private int failureCount;

	/**
	 * Copied from the settings in the constructor; in buildSignature it decides whether the
	 * decryption certificate is fetched and handed to generateFull next to the signing
	 * certificate.
	 */
	private boolean useSecurePin;
	/**
	 * Passed to the self-verification in buildSignature; when false, a verification result of 3 is
	 * accepted there as well as 1.
	 */
	boolean checkSignatures;
	boolean trusted;
	boolean revocationCheck;
	/**
	 * Passed to the reader session; when false, a card of type UnsupportedCard gets no
	 * certificates read in setCard.
	 */
	private boolean readCertificates;
	private String reportAddress;
	private SignOptions signOptions;
	/* Signature request queues waiting for this sign unit.
	 * A synchronized block must surround any modification or read access
	 * to pendingRequests. The sign thread waits on the pendingRequests list.
	 */
	private volatile LinkedList<CancelState> pendingRequests = new LinkedList<CancelState>();

	/* Current values */
	private X509Cert signingCert,
			authCert,
			decryptCert;
	/**
	 * Attribute certificates read from the card itself; collectAttributeCerts places them after
	 * the ones the subclass returns for a certificate.
	 */
	private AttributeCertificate[] attributeCerts;
	/**
	 * Earliest notAfter among all certificates loaded by loadCertificates; clearanceTime caps the
	 * clearance minutes by it and fails once it has passed.
	 */
	private Date earliestExpiry;
	private Date expiryOverride;

	private CardReaderSession cardReader;
	private CardHandle card;
	/**
	 * Null while no PIN session exists; prepareSignatureSession sets TRUE for a multi-sign card
	 * and FALSE for any other card, and lockCard, clearCard and close reset it to null.
	 * allowSigning and isEnabled only test that it is non-null.
	 */
	private Boolean pinVerified;
	/**
	 * Set to true only by allowSigning, and only while pinVerified is non-null;
	 * prepareSignatureSession, lockCard, clearCard and close set it back to false.
	 */
	private boolean clearedToSign = false;
	private boolean allowClearance = false;
	private CardLock cardLock;
	private SignatureClearance clearance;
	private String cardName;
	private ReaderSettings readerSettings;
	private boolean directAccess = false;
	private DriverLibraries drivers;
	/**
	 * Minutes of signature clearance for a hardware multi-sign card; soft keys and other cards get
	 * Integer.MAX_VALUE instead, and either value is capped by clearanceTime.
	 */
	private int clearanceMinutes;
	private boolean signThreadEnabled;
	/**
	 * Signatures allowed per PIN session on a multi-sign card; zero or less means no count limit,
	 * see hasRemainingClearance.
	 */
	private int signCountLimit;
	/**
	 * Counts down by one for each request the sign thread takes, starting from signCountLimit
	 * after prepareSignatureSession; reaching -1 is what ends the clearance.
	 */
	private int remainingSignatures;
	/**
	 * Newest OCSP response for the signing certificate; buildSignature feeds it into the
	 * self-verification and the sign thread archives its SHA-1 hash.
	 */
	private byte[] lastOcspResponse;
	private boolean loadCertsOnInsert;
	private Random random;
	private boolean secureEntrySupported;
	private String cardLabel;
	private CardStateInfo progressInfo;
	private SignUnitCallback callback;
	private SignUnitListener[] listeners;

	private ResultListener resultListener;
	protected SignRequestOptions flags;

	/**
	 * Set by setCard to whether the card is a SoftCardSession; picks the wording of toString and
	 * of several log and error messages.
	 */
	boolean softCert = false;


	/**
	 * The sign thread is started here, before the fields it reads (cardName, drivers,
	 * clearanceMinutes, signCountLimit, listeners) are assigned further down. Any code that the
	 * thread runs at once can still see their default values.
	 */
	protected CardEvent(ReaderSettings readerSettingsIn, String cardnameIn, boolean directAccessIn, int slot, String reader, DriverLibraries driversIn, boolean signThreadIn, int timeClearance, int countLimit, boolean allowClearanceIn, boolean loadCerts, boolean checkSigs, boolean trustedIn, boolean revocationCheckIn, boolean readCerts, String address, SignOptions signOptionsIn, SmartCardUnitFactory factoryIn, CardStateInfo info, SignUnitCallback callbackIn, SignUnitListener[] listenersIn, ResultListener resultListenerIn, SignRequestOptions flagsIn) {
		slotIndex = slot;
		readerName = reader;
		factory = factoryIn;
		failureCount = 0;
		/* Signature checking settings */
		checkSignatures = checkSigs;
		trusted = trustedIn;
		revocationCheck = revocationCheckIn;
		readCertificates = readCerts;
		/* message stuff */
		reportAddress = address;
		signOptions = signOptionsIn;
		flags = flagsIn;
		readerSettings = readerSettingsIn;
		// Settings come from the factory, which is why factory is assigned first; with no factory
		// both secure-PIN flags keep their default false and the card label falls back to the
		// plain message text.
		Settings settings = getSettings();
		if (null != settings) {//robustness
			useSecurePin = settings.useSecurePin();
			secureEntrySupported = settings.isSecureEntrySupported();
		}
		cardLabel = (null == settings ? MessageFormatter.text(12000011) : settings.getCardLabel(MessageFormatter.text(12000011)));
		/* Settings for signature clearance and signature thread */
		if (signThreadIn) {
			signThread = new SignThread(this);
			// The thread name joins the new thread's id and the creating thread's name with '>'.
			signThread.setName("Sign-"  + ThreadNaming.idOf(signThread) + '>' + ThreadNaming.current());
			signThread.start();
		}
		cardName = cardnameIn;
		directAccess = directAccessIn;
		drivers = driversIn;
		signThreadEnabled = signThreadIn;
		clearanceMinutes = timeClearance;
		signCountLimit = countLimit;
		allowClearance = allowClearanceIn;
		loadCertsOnInsert = loadCerts;
		progressInfo = info;
		callback = callbackIn;
		listeners = listenersIn;
		resultListener = resultListenerIn;
	}

	/**
	 * Delegates with the sign-thread flag set, so a sign thread starts, with zero clearance
	 * minutes and count limit, and with null reader settings, card name, drivers, options,
	 * progress info, callback, listeners and flags.
	 */
	protected CardEvent(int slot, String reader, boolean checkSigs, boolean trustedIn, boolean revocationCheckIn, SmartCardUnitFactory factoryIn) {
		this(null, null, false, slot, reader, null, true, 0, 0, false, false, checkSigs, trustedIn, revocationCheckIn, false, null, null, factoryIn, null, null, null, null, null);
	}

	/**
	 * Builds a new reader session and resets failureCount; only when no sign thread is used is the
	 * reader opened at once, and a CardException from open is rethrown as a reassignable
	 * SignException with the same code and message.
	 */
	protected void initReader() throws SignException {
		Log.info("Init card reader "+this);
		failureCount = 0;
		/* Create card reader object */
		cardReader = new CardReaderSession(readerSettings, cardName, directAccess, this, progressInfo, drivers, null, getSettings(), readCertificates, reportAddress, signOptions);
		/* Settings for signature clearance and signature thread */
		if (!signThreadEnabled) {
			try {
				cardReader.open(!signThreadEnabled);
			}
			catch (CardException e) {
				Log.exception(e);
				throw new SignException(e.getCode(), true, e.getMessage());
			}
		}
	}

	/**
	 * Converts the SignException from initReader into a SignUnitException, keeping code,
	 * reassignable flag and message.
	 */
	public void start() throws SignUnitException {
		try {
			initReader();
		}
		catch (SignException e) {
			throw new SignUnitException(e.getCode(), e.isReassignable(), e.getMessage());
		}
	}


	public String getCardName() {
		return (null == card ? "<no reader available>" : card.getName());
	}


	/**
	 * failNoCard always throws, so this getter and the two below never return null: a missing
	 * certificate becomes a SignException with code 613.
	 */
	public X509Cert getSigningCert() throws SignException {
		if (null == signingCert)
			failNoCard("");
		return signingCert;
	}


	public X509Cert getAuthCert() throws SignException {
		if (null == authCert)
			failNoCard("");
		return authCert;
	}


	public X509Cert getDecryptCert() throws SignException {
		if (null == decryptCert)
			failNoCard("");
		return decryptCert;
	}


	protected void requireCard() throws SignException {
		if (null == card) {
			failNoCard(MessageFormatter.text(13000033));
		}
	}


	protected abstract boolean isSupported() throws SignException;

	protected abstract AttributeCertificate[] getAttributeCertificates(X509Cert cert);


	/* joins the attribute certificates of the given certificate with those read from the card */
	protected AttributeCertificate[] collectAttributeCerts(X509Cert cert) {
		AttributeCertificate[] ac = getAttributeCertificates(cert);
		int aclen = (null == ac ? 0 : ac.length);
		int alen = (null == attributeCerts ? 0 : attributeCerts.length);
		AttributeCertificate[] result = new AttributeCertificate[aclen + alen];
		for (int i = 0; i < aclen; i++) {
			result[i] = ac[i];
		}
		for (int i = 0; i < alen; i++) {
			result[aclen + i] = attributeCerts[i];
		}
		return result;
	}

	protected void setOcspResponse(byte[] ocspResponse) {
		lastOcspResponse = ocspResponse;
	}

	public byte[] getOcspResponse() {
		return lastOcspResponse;
	}


	/* check revocation status of card certificate and validity */
	protected boolean isCertificateUsable() throws SignException {
		// Throws through getSigningCert when no signing certificate is loaded. The status lookup
		// uses the chain validator of the default session (null id); a null validator leaves the
		// status neither unknown nor revoked.
		X509Cert cert = getSigningCert();
		// check certificate
		boolean unknownStatus = false;
		boolean revoked = false;
		CertRequest request = new CertRequest(cert.getIssuerName(), cert.getSerialNumber().toByteArray());
		CertPathValidator validator = getCache(null);
		if (null != validator) {//if checking enabled
			// The status is looked up for the signing certificate itself, by its issuer name and
			// serial number.
			Integer status = validator.getStore().getIssuerInfo(request);
			if (null != status) {
				unknownStatus = CertStatus.isUnknown(status.intValue());
				revoked = CertStatus.isRevoked(status.intValue());
			}
		}
		// Usable means not revoked and either qualified or of unknown status. Example: a
		// non-qualified certificate with no stored status gives false, the same one with an
		// unknown status gives true, and a revoked qualified one gives false.
		boolean result = (!revoked) && (cert.isQualified() || unknownStatus);
		String notStr = (result ? "" : MessageFormatter.text(10270006)+" ");
		Log.log(MessageFormatter.text(13000086)+notStr+MessageFormatter.text(13000087)+notStr+MessageFormatter.text(13000088), 50);
		return result;
	}


	/**
	 * It is necessary, that the card has already been set.
	 */
	public Random getRandom() {
		// Built once and cached; without a card it logs and returns null, and a CardException
		// while seeding from the card also leaves null, so a later call tries again.
		if (random == null) {
			if (null == card) {
				Log.trace(MessageFormatter.text(13000091)+MessageFormatter.format(13000011, ""+this));
			} else {//card != null
				RandomSeed seed = new RandomSeed(null, card, callback);
				try {
					random = new SecureRandomImpl(seed);
					if (callback != null) {
						callback.notifyState(101);
					}
				}
				catch (CardException e) {
					Log.exception(e);
					Log.warn("Random number generation failed in " + this + ": " + e);
				}
			}
		}
		return random;
	}

	public boolean isSoftCard() {
		return (card instanceof SoftCardSession);
	}

	public void setCard(CardHandle card, CardStateInfo info) throws PropertyVetoException {
		// Previous certificates are dropped first, so a failed read below leaves the unit without
		// them instead of with the old card's certificates.
		softCert = (null != card && card instanceof SoftCardSession);
		Log.notice(softCert ? this + " activated" : "Smart card inserted in " + this);
		this.signingCert = null;
		this.authCert = null;
		this.decryptCert = null;
		this.attributeCerts = null;
		if (!(card instanceof MultiSignCard)) {
			this.card = null;
			Log.warn("The card inserted in  " + this + " is not able to sign several times after only one PIN check. You will have to enter the PIN again before each signature.");
		}
		// A null card returns here, after the certificates are cleared, without reading anything
		// or notifying listeners.
		if (null == card) {
			Log.warn(MessageFormatter.text(13000092) + this);
			return;
		}

		this.card = card;
		// For an UnsupportedCard certificates are read only when readCertificates is set; any
		// other card has them loaded, which may also start the clearance timer.
		if (card instanceof UnsupportedCard
				&& !readCertificates) {
			/* nothing to do... */
			Log.info("Identity card ePA in authentication mode: No certificates to read.");
		}
		else {
			loadCertificates();
		}

		/* get random, if loadcertsoninsert, catching exception */
		try {
			// Seeding the random generator needs the card, so it happens now only when
			// certificates are to be loaded on insert; a failure is logged and does not stop
			// listener notification.
			if (loadCertsOnInsert) {
				getRandom();
			}
		}
		catch (Exception e) {
			Log.exception(e);
			Log.trace("Cannot get certificates from smart card. " + e.getMessage());
		}

		// Listeners hear of the new card after certificates and random are in place.
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].onSignUnitChanged(this, card, info);
			}
		}
	}


	/**
	 * Wraps the software key in a SoftCardSession and installs it like an inserted card, so
	 * softCert becomes true.
	 */
	public void loadSoftKey(SoftKeyData key, CardStateInfo info) throws CardException, PropertyVetoException {
		setCard(new SoftCardSession(key), info);
	}


	/**
	 * Reports each step to progressInfo as setProgress(0, label) on start, (1, "OK") on success
	 * and (2, null) on failure. A failure reading the signing or attribute certificates returns at
	 * once, skipping the other certificates, the clearance and the result listener; failures for
	 * the authentication or decryption certificate are only logged.
	 */
	private final void loadCertificates() throws PropertyVetoException {
		//report progress
		if (null != progressInfo) {
			progressInfo.setProgress(0, "Signatur");
		}

		//read signature certificate
		byte[] signCertBytes = null;
		try {
			signCertBytes = card.getSigningCertificate();
			if (null != signCertBytes) {
				this.signingCert = new X509Cert(signCertBytes);
				// earliestExpiry starts from the signing certificate; each later certificate can
				// only move it earlier.
				earliestExpiry = signingCert.getNotAfter();
			}
			if (null != progressInfo) progressInfo.setProgress(1, "OK");
		}
		catch (Exception e) {
			Log.exception(e);
			Log.warn("Cannot read signing certificate " + (softCert ? "for " : "from smart card in ") + this + ": " + e);
			if (null != progressInfo) progressInfo.setProgress(2, null);
			return;
		}

		try {
			byte[][] attrCertBytes = card.getAttributeCertificates();
			if (null != attrCertBytes) {
				this.attributeCerts = new AttributeCertificate[attrCertBytes.length];
				for (int i = 0; i < attrCertBytes.length; i++) {
					this.attributeCerts[i] = new AttributeCertificate(attrCertBytes[i]);
				}
			}
		}
		catch (Exception e) {
			Log.exception(e);
			Log.warn("Cannot read attribute certificate " + (softCert ? "associated to " : "from smart card in ") + this + ": " + e);
			if (null != progressInfo) progressInfo.setProgress(2, null);
			return;
		}

		byte[] authCertBytes = null, decryptCertBytes = null;
		//read auth and decrypt certificate
		if (null == getSettings() ? true : getSettings().isReadAuthAndDecryptCerts()) {//robustness
			try {
				if (null != progressInfo) progressInfo.setProgress(0, "Authentifizierung");
				authCertBytes = card.getAuthCertificate();
				if (null != authCertBytes) {
					this.authCert = new X509Cert(authCertBytes);
					if (null == earliestExpiry || authCert.getNotAfter().before(earliestExpiry)) {
						earliestExpiry = authCert.getNotAfter();
					}
				}
				if (null != progressInfo) progressInfo.setProgress(1, "OK");
			}
			catch (Exception e) {
				Log.exception(e);
				Log.warn("Cannot read authentication certificate " + (softCert ? "associated to " : "from smart card in ") + this + ": " + e);
				if (null != progressInfo) progressInfo.setProgress(2, null);
			}
			try {
				if (null != progressInfo) progressInfo.setProgress(0, "Entschluesselung/Decrypt");
				// Cards without a separate decryption certificate have their authentication
				// certificate reused, so authCert and decryptCert may hold the same certificate.
				if (card instanceof CardSessionWithCert) {
					decryptCertBytes = ((CardSessionWithCert)card).getDecryptCertificate();
				} else {
					decryptCertBytes = card.getAuthCertificate();
				}
				if (null != decryptCertBytes) {
					this.decryptCert = new X509Cert(decryptCertBytes);
					if (null == earliestExpiry || decryptCert.getNotAfter().before(earliestExpiry)) {
						earliestExpiry = decryptCert.getNotAfter();
					}
				}
				if (null != progressInfo) progressInfo.setProgress(1, "OK");
			}
			catch (Exception e) {
				Log.exception(e);
				Log.warn("Cannot read decryption certificate " + (softCert ? "associated to " : "from smart card in ") + this + ": " + e);
				if (null != progressInfo) progressInfo.setProgress(2, null);
			}
		}
		else {
			Log.warn("Will ignore authentication or decryption certificate as configured.");
		}

		/* Log attribute certs, if applicable*/
		if (null != signingCert) {
			// Only logging here: with no attribute certificates the note is a warning when
			// getSignerCertificateStrings gives a non-null value for the signing certificate and
			// information otherwise; each attribute certificate found may still lower
			// earliestExpiry.
			AttributeCertificate[] certs = collectAttributeCerts(signingCert);
			if (certs.length < 1) {
				String message = "No attribute certificate found for signing certificate " + (softCert ? "associated to " : "on smart card in ") + this + ". The certificate SN=" + signingCert.getSerialNumber() + " belongs to " + signingCert.getSubject().getCommonName();
				boolean limitingAC = CmsSignedData.getSignerCertificateStrings(signingCert, null) != null;
				if (limitingAC) {
					Log.warn(message + ". The liability of the signature certificate is limited by an attribute certificate but this attribute certificate has not been configured.");
				} else {
					Log.info(message + ". The liability of the signature certificate is not limited. Therefore there may be no attribute certificate at all.");
				}
			}
			else {
				for (int i = 0; i < certs.length; i++) {
					AttributeCertificate cert = certs[i];
					Log.notice("Using attribute certificate for " + this + ": " + cert.toString());
					if (null == earliestExpiry || cert.getNotAfter().before(earliestExpiry)) {
						earliestExpiry = cert.getNotAfter();
					}
				}
			}
		}


		// With a sign thread, a clearance timer is started only while none exists; resetClearance
		// or close clears it so a later load can start a new one.
		if (signThreadEnabled) {
			/* Receive time of signature clearance and build object, which signals this object,
			 * when clearance has ended.
			 */
			if (null == clearance) {
				// Hardware multi-sign cards get the configured clearanceMinutes; soft keys and
				// single-sign cards get Integer.MAX_VALUE, which clearanceTime lowers to the
				// minutes left until earliestExpiry. Any failure, such as an expired certificate,
				// leaves clearance null.
				int minutes = (card instanceof MultiSignCard && !(card instanceof SoftCardSession) ? clearanceMinutes : Integer.MAX_VALUE);
				try {
					int timeLeft = clearanceTime(minutes);
					clearance = new SignatureClearance(this, timeLeft, earliestExpiry, allowClearance, getSettings());
					clearance.start();
				}
				catch (Exception e) {
					Log.exception(e);
					Log.error("Cannot get signature clearance for " + this + ": " + e);
					clearance = null;
				}
			}
		}

		// Gets the raw bytes of the three certificates; any of them may be null when the card had
		// none, reading was skipped, or reading failed before the bytes arrived.
		if (null != resultListener) {
			resultListener.onResult(signCertBytes, authCertBytes, decryptCertBytes);
		}
	}


	/**
	 * Drops the card and every PIN, clearance and certificate state without closing the card
	 * session, reports the removal through notifyError, releases the card lock and tells listeners
	 * the login was reset. The clearance timer and the reader session stay as they are.
	 */
	public void clearCard() {
		String message = MessageFormatter.format(13000011, this + " " + MessageFormatter.text(13000027));
		if (null != card && card instanceof SoftCardSession) {
			message = MessageFormatter.format(13000097, ""+this);
		}
		this.card = null;
		this.pinVerified = null;
		this.clearedToSign = false;
		this.signingCert = null;
		this.authCert = null;
		this.decryptCert = null;
		this.attributeCerts = null;
		this.earliestExpiry = null;

		notifyError(message);
		Log.warn(message);

		//release locks
		if (null != cardLock) {
			cardLock.release();
		}
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].onLoginReset();
			}
		}
	}


	/**
	 * All four conditions must hold; when one fails, the debug line shows which, so each
	 * one-second poll of the sign thread in processRequest leaves a trace of why it waits.
	 */
	public boolean isEnabled() {
		boolean result = signingCert != null
			&& pinVerified != null
			&& clearedToSign
			&& hasRemainingClearance();
		if (!result) {
			Log.debug(this + " is not enabled: signingCert set = " + (signingCert != null) + ", pinVerified = " + pinVerified + ", clearedToSign=" + clearedToSign + ", sig count limit OK = " + hasRemainingClearance());
		}
		return result;
	}

	/**
	 * Lets the reader session check the card's presence first, then reports whether any of the
	 * three certificates is loaded.
	 */
	public boolean hasCertificates() {
		if (null != cardReader) {
			cardReader.checkPresence();
		}
		return (signingCert != null || authCert != null || decryptCert != null);
	}

	public CardHandle getCard() {
		return card;
	}

	/**
	 * Returns the requested minutes, but no more than the whole minutes left until earliestExpiry,
	 * which must be non-null; zero or negative requests also get that remaining time. Example:
	 * with expiry 90 minutes away, 120 gives 90, 60 gives 60 and 0 gives 90.
	 */
	private final int clearanceTime(int minutes) throws SignException {
		// Integer division truncates, so with 59 seconds left the result is 0 and the certificate
		// is already treated as expired: the error is reported and thrown.
		int remainingMinutes = (int)((earliestExpiry.getTime() - System.currentTimeMillis()) / 60000L);
		if (remainingMinutes <= 0) {
			//Signature certificate (or one of its attribute certs) has expired!
			String errMsg = MessageFormatter.format(13000028, ""+this);
			notifyError(errMsg);
			throw new SignException(true, errMsg);
		}
		else if (remainingMinutes < minutes
				 || minutes <= 0) {
			minutes = remainingMinutes;
			Log.info("The requested signature clearance time was limited to the expiry date of the signature certificate or decrypt certificate or any attribute certificate " + earliestExpiry + " in " + this);
		}
		return minutes;
	}


	/**
	 * Called once for each request the sign thread takes, before signing. Example with
	 * signCountLimit 3: remainingSignatures goes 2, 1, 0 for the first three requests, which are
	 * signed; the fourth makes it -1, locks the card and releases the card lock, and
	 * hasRemainingClearance then refuses that request. Non-multi-sign cards, or a limit of zero,
	 * are never counted.
	 */
	protected void releaseClearance() {
		int maxClearances = (card instanceof MultiSignCard ? signCountLimit : 0);
		if (maxClearances > 0) {
			remainingSignatures--;
			if (remainingSignatures < 0) {
				try {
					lockCard();
					if (null != cardLock) {
						cardLock.release();
					}
				}
				catch (Exception e) {
					Log.error("Cannot lock smart card, but signature clearance count has ended." + e);
					Log.exception(e);
				}
			}
		}
	}

	protected boolean hasRemainingClearance() {
		int maxClearances = (card instanceof MultiSignCard ? signCountLimit : 0);
		if (maxClearances > 0) {
			return remainingSignatures >= 0;
		}
		else {
			//no clearance count limit was set
			return true;
		}
	}


	protected void setCardLock(CardLock lock) {
		cardLock = lock;
	}

	protected CardLock getCardLock() {
		return cardLock;
	}

	/**
	 * Dropping the clearance lets the next loadCertificates or lockCard start a new timer.
	 */
	protected void resetClearance() {
		clearance = null;
	}


	/**
	 * Index 0 holds the check of the signing certificate, followed by one entry per attribute
	 * certificate in collectAttributeCerts order; a non-null OCSP response from the first check
	 * replaces lastOcspResponse.
	 */
	public SignatureResult[] getSignatureCertificates(boolean includeChain) throws SignException {
		if (null == signingCert) {
			failNoCard(MessageFormatter.text(13000032));
		}
		SignatureResult first = checkCertificate(signingCert, includeChain);
		// the newest OCSP response of the signing certificate serves the self-check and the archive
		if (null != first.getOcspResponse()) {
			setOcspResponse(first.getOcspResponse());
		}
		AttributeCertificate[] attrCerts = collectAttributeCerts(signingCert);
		SignatureResult[] result = new SignatureResult[1 + attrCerts.length];
		result[0] = first;
		for (int i = 0; i < attrCerts.length; i++) {
			result[1 + i] = checkCertificate(attrCerts[i], includeChain);
		}
		return result;
	}


	/**
	 * Always throws with code 613, marked reassignable unless a soft key is loaded; with no card
	 * at all the error is reassignable.
	 */
	private final void failNoCard(String prefix) throws SignException {
		if (null != card && card instanceof SoftCardSession) {
			throw new SignException(613, false, prefix+" "+MessageFormatter.format(13000096, "" +this));
		} else {
			throw new SignException(613, true, prefix+" "+MessageFormatter.format(13000011, "" + this));
		}
	}


	protected abstract SignatureResult checkCertificate(Certificate cert, boolean includeChain) throws SignException;

	/* the chain validator for a session; null if checking is disabled */
	public abstract CertPathValidator getCache(Long sessionId);


	/**
	 * Delegates to SignatureBuilder, passing this unit and the current time.
	 */
	public SignatureResultCms verifySignature(byte[] tbs, SignedDataInterface signature, String mechanism, byte[] additionalAuthenticatedData, SignatureVerifier dataSource, String partnerId, byte[] tbsCanonical, byte[] signerCanonical, byte[][] message, int timeLimit, ByteTransform transform, boolean useSoftPin, boolean wantAttr, int signerIndex, String xpath, X509Cert[] additionalCerts, boolean isActive, Long id, boolean maskPassword, boolean removePasswords, boolean includeCerts) {
		return SignatureBuilder.verify(this,
				tbs, signature, mechanism, additionalAuthenticatedData, dataSource, partnerId, tbsCanonical, signerCanonical, message, timeLimit, transform, useSoftPin,
				wantAttr, signerIndex, xpath, additionalCerts, isActive, id, maskPassword, removePasswords, includeCerts, new Date());
	}

	/**
	 * Stores the signature in the hash tree archive.
	 * @return the ids of the new archive records
	 */
	protected abstract long[] archiveSignature(byte[] existingSignature, byte[] documentHash, byte[][] ocspCertHashes, byte[] samSignature, boolean signed, boolean includeDoc) throws CardException;


	/* Stores the signature in the database. */
	protected abstract void storeInDatabase(byte[] existingSignature, byte[] data, long[] archiveIds, String description) throws CardException;


	/**
	 * Without a factory the message is only logged as a warning; otherwise the factory reports it.
	 */
	protected void notifyError(String message) {
		if (null == factory) {
			Log.warn(message+" (no e-mail sent)");
		}
		else {
			factory.reportError(message);
		}
	}


	/**
	 * Null when no factory was given, which the callers in this class check for.
	 */
	public Settings getSettings() {
		return (factory == null ? null : factory.getSettings());
	}


	/* L O W - L E V E L   S I G N A T U R E   M E T H O D */

	public byte[] signWithSettings(byte[] tbsData, byte[] additionalAuthenticatedData, PublicKeyInfo hashAlgorithm, boolean pss, boolean enablePINRaw, PinPrompter _prompter, String pin, boolean ignorePinParam) throws SignException {
		// PIN handling below depends on ignorePinParam, which after the next block is true
		// whenever a fresh PIN must be supplied.
		if (null == card) {
			failNoCard(MessageFormatter.text(13000033));
		}

		// A false ignorePinParam stays false only while a multi-sign card still has signatures
		// left from its verified PIN; a single-sign card, or a multi-sign card whose
		// getRemainingSignatures is below 1, needs a PIN.
		if (!ignorePinParam) {
			if (card instanceof MultiSignCard) {
				ignorePinParam = ((MultiSignCard)card).getRemainingSignatures() < 1;
			}
			else {
				ignorePinParam = true;
			}
		}

		/* A PIN is needed: without secure PIN entry it has to be passed in */
		if (ignorePinParam) {
			// When a PIN is needed and neither secure entry (allowed by settings and offered by
			// the card) nor a pin argument is available, the call fails before touching the card;
			// a failed query counts as no secure entry.
			boolean supportsNativePin = false;
			try {
				supportsNativePin = secureEntrySupported && card.hasSecurePinEntry();
			}
			catch (CardException e) {
				Log.exception(e);
				Log.warn("Could not query the availability of secure PIN entry: " + e.getMessage());
			}
			if (!supportsNativePin && null == pin) {
				throw new SignException(false, "PIN required");
			}
		}

		// Raw mode bypasses the sign call and goes through authenticate, which uses the card's
		// signAuthentication.
		if (enablePINRaw) {
			return authenticate(tbsData, _prompter, ignorePinParam);
		}

		try {
			// Four cases: no pin with a PIN needed signs with a dialog or the reader's own entry;
			// no pin and no PIN needed signs on the multi-sign card's open session; a pin with a
			// PIN needed sends it as ISO-8859-1 bytes; a pin but no PIN needed ignores it and uses
			// the open session.
			if (null == pin) {
				if (ignorePinParam) {
					if (card.needsPinDialog()) {
						//start PIN dialog and sign in parallel
						PinDialog pinDialog = showPinDialog(_prompter, "Signatur-PIN", 1, true);
						// With a dialog, the card signs on a SignRunner thread while this thread
						// shows the dialog, and the runner's result or exception is taken
						// afterwards; without a prompter the card signs with no dialog.
						if (null != pinDialog) {
							SignRunner runner = new SignRunner(getCard(), tbsData, additionalAuthenticatedData, hashAlgorithm, pss, pinDialog);
							runner.start();
							pinDialog.show();
							return runner.getResult();
						}
						else {
							return card.sign(tbsData, additionalAuthenticatedData, hashAlgorithm, pss, (PinDialog) null);
						}
					}
					else {
						return card.sign(tbsData, additionalAuthenticatedData, hashAlgorithm, pss, (PinDialog) null);
					}
				}
				else {
					return ((MultiSignCard)card).sign(tbsData, additionalAuthenticatedData, hashAlgorithm, pss, false, null);
				}
			}
			else {
				if (ignorePinParam) {//pin is not null
					return card.sign(tbsData, additionalAuthenticatedData, hashAlgorithm, pss, pin.getBytes("ISO-8859-1"));
				} else {
					return ((MultiSignCard)card).sign(tbsData, additionalAuthenticatedData, hashAlgorithm, pss, false, null);
				}
			}
		}

		catch (Exception e) {
			// Card codes 602 and 603 pass through unchanged; anything else, including non-card
			// exceptions, becomes 614, and the SignException is always reassignable.
			int errcode = 614;
			if (e instanceof CardException) {
				int exceptionCode = ((CardException)e).getCode();
				switch (exceptionCode) {
				case 602:
				case 603:
					errcode = exceptionCode;
					break;
				default:
					break;
				}
			}
			Log.exception(e, "sign");
			throw new SignException(errcode, true, MessageFormatter.format(13000034, ""+this) + (null == e.getMessage() ? ""+e : e.getMessage()));
		}
	}


	/**
	 * The card's preferred hash algorithm, used when a request asks for autoselect.
	 */
	public String getHashAlgorithmName() throws SignException {
		if (null == card) {
			failNoCard(MessageFormatter.text(13000035));
		}
		return card.getHashAlgorithm();
	}


	/**
	 * processSignRequest uses it to decide whether RSA-PSS padding can be used.
	 */
	public boolean supportsPss() throws SignException {
		if (null == card) {
			failNoCard(MessageFormatter.text(13000035));
		}
		return card.supportsPss();
	}

	/**
	 * Validates the request, resolves hash algorithm and padding, then branches: XML returns early
	 * through signXml; PDF input is checked for PDF/A; embedding in a PDF reserves space before
	 * buildSignature and inserts the signature afterwards; other types take buildSignature's bytes
	 * as they are. Results and findings are set on the request, not returned.
	 */
	protected void processSignRequest(SignRequest request, PinPrompter _prompter, String bannerUri, X509Cert[] addCerts, boolean includeGeneralizeTimeInCMSSignature) throws SignException {
		requireCard();
		// A card for which isSupported() is false has the request rejected with code 1014.
		if (!isSupported()) {
			throw new SignException(1014, false, MessageFormatter.text(13000033)+MessageFormatter.format(13000095,""+this));
		}
		byte[] data = request.getData();
		SignatureVerifier dataSource = request.getDataSource();
		InputStream dataInStream = (null == dataSource ? null : dataSource.getInputStream());
		String hashAlgorithm = request.getHashAlgorithm();
		String hashAlgOid = (null == hashAlgorithm ? "autoselect" : hashAlgorithm);

		/* Signature type: raw, PDF, XML or CMS */
		byte[] existingSignature = request.getExistingSignature();
		// Type 4 selects the XML path, 3 the PDF path and 1 or 2 the raw path; an existing
		// signature that PdfDetector recognises also counts as PDF. Raw and XML signatures never
		// include the document, and type 3 always embeds into the PDF.
		int signatureType = request.getSignatureType();
		boolean xmlDigSig = signatureType == 4;
		boolean pdfSig = signatureType == 3 || PdfDetector.isPdf(existingSignature);
		boolean rawSig = signatureType == 1 || signatureType == 2;
		if (rawSig || xmlDigSig) {
			request.setIncludeDocument(false);
		}
		request.setEmbedInPdf(request.isEmbedInPdf() || signatureType == 3);

		// Data may come from a byte array or a stream but not both, a document excludes supplied
		// digests, and including the document needs the bytes.
		if (null != data && null != dataInStream) {
			throw new SignException(false, "sign: data-stream and data set");
		}
		if (null != data
				&& (null != request.getSha1Digest()
					|| null != request.getSha224Digest()
					|| null != request.getSha256Digest()
					|| null != request.getSha384Digest()
					|| null != request.getRipemd160Digest())) {
			throw new SignException(false, "document and document's hash must not be set both");
		}
		if (null == data && request.isIncludeDocument()) {
			throw new SignException(false, "document must not be null if it shall be included");
		}

		/* get the hash algorithm supported by this card */
		Log.trace("Wanted hash alg: "+hashAlgOid);
		// "autoselect", also used when the request names no algorithm, is replaced by the card's
		// own hash algorithm, and the resolved name is written back into the request.
		if ("autoselect".equals(hashAlgOid)) {
			hashAlgOid = getHashAlgorithmName();
			Log.trace("Hash alg chosen for this card: "+hashAlgOid);
		}
		request.setHashAlgorithm(hashAlgOid);
		PublicKeyInfo hashAlg = null;
		try {
			hashAlg = HashAlgorithms.forName(hashAlgOid);
		}
		catch (UnknownAlgorithmException e) {
			Log.error(e.getMessage());
			Log.exception(e);
			throw new SignException(2006, false, MessageFormatter.format(13000084, hashAlgOid));
		}

		/* Shall the signature be calculated using the RSA-PSS padding? */
		boolean pss = request.isPssRequested() && supportsPss();
		Log.info("Will use RSA-PSS padding = " + pss);

		// The signing and attribute certificates are fixed once here and used by every path below.
		X509Cert signingCert = getSigningCert();
		AttributeCertificate[] atrCerts = collectAttributeCerts(signingCert);

		// One timestamp serves the CMS signing time, the PDF preparation and the XML signature.
		Date now = new Date();

		//check status , if ignorecertstat is false
		boolean checkCertStatus = (request.isIgnoreCertStatus() ? false : isCertificateUsable());

		if (xmlDigSig) {
			// XML needs the whole document in memory: without data it is read from the stream,
			// which must be a FileInputStream rewound to position 0; an IOException only logs and
			// leaves data null.
			if (data == null) {
				Log.info("No data was set for XML signature, using stream data.");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					if (dataInStream instanceof FileInputStream) {
						FileInputStream finput = (FileInputStream)dataInStream;
						FileChannel fch = finput.getChannel();
						if (fch != null) {
							fch.position(0L);
						}
						StreamUtils.copy(dataInStream, bos);
						data = bos.toByteArray();
					} else {
						throw new SignException(false, "document stream for SignaturRecord must be a FileInputStream");
					}
				}
				catch (IOException e) {
					Log.trace("cannot get stream data for xml signature :" + e.getMessage());
				}
			}
			Vector findings = new Vector();
			byte[] newXmlDocument = signXml(data, hashAlg, pss, signingCert, now, request.getSignaturePrefix(), request.isNoKeyInfo(), request.isEnveloped(), request.getXpath(), request.getSignatureId(), request.getReferenceUri(), request.getTransforms(), atrCerts, _prompter, bannerUri, includeGeneralizeTimeInCMSSignature, findings, checkCertStatus);
			request.setResult(newXmlDocument);
			request.setVerificationInfo(findings);
			return;
		}

		PdfObjectStore pdfDoc = null;
		if (pdfSig) {
			/* PDF: check PDF/A compliance */
			boolean compliant = false;
			// The PDF/A check runs on a separate PdfObjectStore that is closed again, and the
			// findings' texts become the request message. Every exception inside, including the
			// non-compliance one thrown there, lands in the catch, which overwrites the message
			// and throws again only when PDF/A is required.
			try {
				pdfDoc = new PdfObjectStore(data);
				pdfDoc.setContentType(request.getContentType());
				Vector findings = new Vector();
				compliant = pdfDoc.checkPdfA(findings);
				String findingsStr = "";
				if (!compliant) {//not compliant? Create error message as request response
					for (int i = 0; i < findings.size(); i++) {
						PdfFinding finding = (PdfFinding)findings.elementAt(i);
						findingsStr += finding.getText();
					}
					request.setMessage(findingsStr);
				}
				findings.clear();
				pdfDoc.close();
				pdfDoc = null;

				if (!compliant
						&& request.isPdfaRequired()) {
					throw new SignException(false, findingsStr);
				}
			}
			catch (Exception e) {
				request.setMessage("Could not parse PDF document: "+e);
				if (request.isPdfaRequired()) {
					throw new SignException(false, "Compliance with PDF/A specification cannot be checked: "+e);
				}
			}
		}

		// Embedding the signature in the PDF and including the document in the signature exclude
		// each other.
		if (request.isEmbedInPdf()) {
			if (request.isIncludeDocument()) {
				throw new SignException(false, "The document cannot be put into the signature, when the signature is put into the document (PDF).");
			}

			/* Reserve room for the signature and the certificates included in it */
			int lengthForEmptySignature = 6400;
			// The reserved size starts at 6400 bytes and grows by the encoded length of each
			// certificate the signature may carry. Example: an included 1500-byte signing
			// certificate plus one 1200-byte additional certificate reserve 6400 + 1500 + 1200 =
			// 9100 bytes.
			try {
				if (request.isIncludeSigningCert()) {
					lengthForEmptySignature += (null == signingCert ? 6000 : signingCert.getEncoded().length);
				}
				if (null != addCerts) {
					for (int i = 0; i < addCerts.length; i++) {
						lengthForEmptySignature += addCerts[i].getEncoded().length;
					}
				}
				if (null != atrCerts) {
					for (int i = 0; i < atrCerts.length; i++) {
						AttributeCertificate cert = atrCerts[i];
						if (null != cert) {
							lengthForEmptySignature += cert.getEncoded().length;
						}
					}
				}
			}
			catch (Exception e) {
				Log.exception(e);
				throw new SignException(false, "Cannot get length of included certs for PDF sig: "+e);
			}

			try {
				pdfDoc = new PdfObjectStore(data);
				PdfSignatureOptions pdfSignatureOpts = request.getPdfSignatureOptions();
				//take appearance from configuration if not stated by the request
				if (null != pdfSignatureOpts
						&& null == pdfSignatureOpts.getAppearance()) {
					// Missing appearance and layout in the request's PDF options are filled from
					// the factory; with no options object nothing is filled.
					pdfSignatureOpts.setAppearance(factory.getSignedImage());
				}
				if (null != pdfSignatureOpts
						&& null == pdfSignatureOpts.getLayout()) {
					pdfSignatureOpts.setLayout(factory.getSignerIcon());
				}

				pdfDoc.setContentType(request.getContentType());
				pdfDoc.setOptions(pdfSignatureOpts);

				// The signer name shown in the PDF defaults to the signing certificate's common
				// name.
				String signerName = (pdfSignatureOpts == null ? null : pdfSignatureOpts.getSignerName());
				if (null == signerName && signingCert != null) {
					signerName = signingCert.getSubject().getCommonName();
				}
				try {
					// Afterwards data holds the prepared document, so buildSignature signs those
					// bytes while pdfDoc stays open for the insertion below; lack of memory and
					// any other preparation failure become SignExceptions.
					data = pdfDoc.prepareSignature(lengthForEmptySignature, signerName, now);
				}
				catch (OutOfMemoryError oome) {
					String errMsg = "Cannot prepare PDF document for signature insertion due to insufficent memory: "+oome.getMessage();
					Log.exception(oome, errMsg);
					throw new SignException(false, errMsg);
				}
			}
			catch (Exception e) {
				Log.exception(e);
				throw new SignException(false, "The data to be signed are no PDF document or it is not understood: "+e.getMessage());
			}
		}

		byte[] signature = buildSignature(request, existingSignature, data, dataInStream, hashAlg, signingCert, atrCerts, addCerts, now, signatureType, pdfSig, rawSig, pss, checkCertStatus, _prompter, bannerUri, includeGeneralizeTimeInCMSSignature);
		// The signature goes into the space reserved in the prepared document, and the request
		// receives the whole document instead of the bare signature.
		if (request.isEmbedInPdf()) {
			try {
				pdfDoc.insertSignature(signature);
			}
			catch (ParseException e) {
				Log.exception(e);
				throw new SignException(false, "Could not put the signature into the signRequest: " + e);
			}
			request.setResult(pdfDoc.getBytes()); //the original buffer, which now includes the sig.
			pdfDoc.close();
		}
		else {
			request.setResult(signature);
		}
	}

	/**
	 * Produces a CMS SignedData, or for raw types a bare card signature. An existing non-PDF
	 * signature is parsed and extended with a new SignerInfo; otherwise a new SignedData is built.
	 * The digest comes from the request when supplied, else from data or the stream. After the
	 * card signs, the result is re-parsed and verified, and signing repeats until verification
	 * succeeds or the attempts run out.
	 */
	protected byte[] buildSignature(
			SignRequest request, byte[] existingSignature,
			byte[] data, InputStream dataInStream,
			PublicKeyInfo hashAlg,
			X509Cert signingCert,
			AttributeCertificate[] atrCerts,
			X509Cert[] addCerts,
			Date now,
			int signatureType,
			boolean pdfSig,
			boolean rawSig,
			boolean pss,
			boolean checkCertStatus,
			PinPrompter _prompter,
			String bannerUri,
			boolean includeGeneralizeTimeInCMSSignature)
			throws SignException {
		CmsSignedData sigBlock = null;
		// For a PDF the existing bytes are not parsed as CMS; any parse failure, lack of memory
		// included, is raised with code -6.
		if (null != existingSignature
				&& !pdfSig) {
			try {
				sigBlock = new CmsSignedData(existingSignature);
			}
			catch (java.lang.OutOfMemoryError oome) {
				Log.exception(oome);
				throw new SignException(-6, false, "Not enough memory to parse the signature to be extended.");
			}
			catch(Exception e) {	//for robustness
				Log.exception(e);
				throw new SignException(-6, false, "Signature to be extended is not in SignedData format.");
			}
		}


		/* Content type: from the existing signature or the request */
		String oid = null;
		if (null != sigBlock) {
			try {
				oid = sigBlock.getContentType(0);
			}
			catch (Exception e) {
			}
		}
		// The content type of the first signer of an existing signature wins; if it cannot be
		// read, the request's content type is used.
		if (null == oid) {
			oid = request.getContentType();
		}


		/* For raw signatures : bypass CMS*/
		if (rawSig) {
			// Raw signatures skip CMS: the request gets the signing certificate, and the card
			// signs the data as given (type 2) or only the digest parsed out of its DigestInfo
			// (type 1). Unparseable data leaves digest null.
			request.setSigningCertificate(signingCert.getEncoded());
			byte[] digest = null;
			try {
				digest = DigestInfoEncoder.parse(data, null).getDigest();
			}
			catch (Exception e) {
				Log.trace("No OID found in signRaw hash: "+e.getMessage());
				Log.exception(e);
			}

			boolean setOIDinSignature = (signatureType == 2);
			return signWithSettings(setOIDinSignature ? data : digest, data, hashAlg, pss, setOIDinSignature, _prompter, bannerUri, includeGeneralizeTimeInCMSSignature);
		}


		/* Take a precomputed digest for the hash algorithm */
		byte[] digest = null;
		// A digest handed in by the request is picked by the hash algorithm's class; an algorithm
		// outside this list is refused with code 2006.
		if (hashAlg instanceof Sha1) {
			digest = request.getSha1Digest();
		}
		else if (hashAlg instanceof Sha224) {
			digest = request.getSha224Digest();
		}
		else if (hashAlg instanceof Sha256) {
			digest = request.getSha256Digest();
		}
		else if (hashAlg instanceof Sha384) {
			digest = request.getSha384Digest();
		} else if (hashAlg instanceof Sha512) {
			digest = request.getSha512Digest();
		} else if (hashAlg instanceof Md5) {
			digest = request.getMd5Digest();
		} else if (hashAlg instanceof Md2) {
			digest = request.getMd2Digest();
		} else if (hashAlg instanceof DigestMd4) {
			digest = request.getMd4Digest();
		}
		else if (hashAlg instanceof Ripemd160Digest) {
			digest = request.getRipemd160Digest();
		}
		else if (hashAlg instanceof DigestOther) {
			digest = request.getOtherDigest();
		}
		else {//should not be reached
			throw new SignException(2006, false, "Unknown hash algorithm found late: "+hashAlg.getName());
		}


		byte[] newSig = null;
		try {
			/* If a signature to be extended was passed, follow its choice of including the document */
			if (null != sigBlock) {
				// An extended signature dictates inclusion: an attached one forces the document
				// in, a detached one forces it out, overriding the request.
				if (sigBlock.hasContent()) {
					if (!request.isIncludeDocument()) {
						Log.info("Will include document (like in existing SignedData)");
						request.setIncludeDocument(true);
					}
				} else {
					if (request.isIncludeDocument()) {
						Log.info("Will NOT include document (like in existing SignedData)");
						request.setIncludeDocument(false);
					}
				}
			}
			// Including the document needs data or an existing signature that already carries it.
			if (request.isIncludeDocument()) {
				if (null == data && null == sigBlock) {
					throw new SignException(false, "sign: data null");
				}
			}
			else if (digest == null) {//digest != null: nothing to do
				// Without data or stream the digest must come from the request; the lookup is
				// repeated for fewer algorithms, and none found fails with code 320.
				if (null == data && null == dataInStream) {
					if (hashAlg instanceof DigestOther) {
						digest = request.getOtherDigest();
					} else if (hashAlg instanceof Sha384) {
						digest = request.getSha384Digest();
					} else if (hashAlg instanceof Sha1) {
						digest = request.getSha1Digest();
					} else if (hashAlg instanceof Sha224) {
						digest = request.getSha224Digest();
					} else if (hashAlg instanceof Sha256) {
						digest = request.getSha256Digest();
					} else if (hashAlg instanceof Ripemd160Digest) {
						digest = request.getRipemd160Digest();
					}

					if (null == digest) {
						throw new SignException(320, false, "no signed content in old sig and no tbsData or hash");
					}
				}
				else {//data != null || dataInStream != null
					// Otherwise the digest is computed over data, or over the stream after
					// rewinding it to position 0; only a FileInputStream can be rewound, other
					// streams are refused.
					hashAlg.reset();
					if (null != data) {
						hashAlg.update(data);
					}
					else {
						if (dataInStream instanceof FileInputStream) {
							FileInputStream finput = (FileInputStream)dataInStream;
							FileChannel fch = finput.getChannel();

							if (fch != null) {
								fch.position(0L);
							}
							hashAlg.update(dataInStream);
						}
						else {
							throw new SignException(false, "document stream for SignaturRecord must be a FileInputStream");
						}
					}
					digest = hashAlg.digest();
				}
			}

			// A new SignedData carries the data only when the document is to be included.
			if (null == sigBlock) {//Build new SignedData
				if (request.isIncludeDocument()) {
					sigBlock = new CmsSignedData(data, null);
				}
				else {
					sigBlock = new CmsSignedData(null, null);
				}
			}
			else {//append to existing SignedData
				// Extending an attached signature requires identical content; if no data was
				// given, the embedded content is taken over into the request.
				if (sigBlock.hasContent()) {
					if (null != data) {
						if (!ArrayUtils.isEqual(sigBlock.getContent(), data)) {
							throw new SignException(false, "Existing SignedData contains different data.");
						}
					}
					else {
						request.setIncludeDocument(sigBlock.getContent());
					}
				}
				else {
					// For a detached signature the first signer's message digest must equal the
					// new digest. If not, the data is hashed again with the first signer's own
					// algorithm, covering a signature made with another hash algorithm, and only a
					// mismatch there fails.
					byte[] signedDigest = sigBlock.getMessageDigest(0);
					if (!ArrayUtils.isEqual(signedDigest, digest)) {
						SignerInfo oldSignature = sigBlock.getSignerInfo(0);
						PublicKeyInfo algId = (null == oldSignature ? null : oldSignature.getDigest());
						byte[] embDataHash = (null == algId ? null : SignedDataEngine.digest(algId, data, new SignatureVerifier(dataInStream)));
						if (null == embDataHash
							|| !ArrayUtils.isEqual(signedDigest, embDataHash)) {
							throw new SignException(false, "Existing SignedData contains different digest.");
						}
					}
				}
			}

			X509Cert attrBaseCert = null;
			// With secure PIN settings the decryption certificate is also handed to generateFull;
			// if it cannot be fetched, null is passed.
			if (useSecurePin) {
				try {
					attrBaseCert = getDecryptCert();
				}
				catch (Exception e) {
					Log.trace("Cannot get decrypt cert: "+e);
				}
			}
			// PDF signatures are built with a null signing time instead of now; getToBeSigned then
			// yields the value the card signs in the loop below.
			SignerInfo signerInfo = sigBlock.generateFull(true, digest, hashAlg, pss, signingCert, request.isIncludeSigningCert(), pdfSig ? null : now, atrCerts, oid, useSecurePin, attrBaseCert, request.getFirstSignerOption(), request.getSecondSignerOption());
			byte[] signedDigest = signerInfo.getToBeSigned();

			// Additional certificates are only added to the SignedData when the signing
			// certificate is included too.
			if (request.isIncludeSigningCert() && null != addCerts) {
				for (int i = 0; i < addCerts.length; i++) {
					sigBlock.addCertificate(addCerts[i], 0);
				}
			}

			// The DigestInfo encoding of the to-be-signed value is passed as the second argument,
			// while rawDigest stays false for the card call.
			byte[] oidEnclosedDigest = DigestInfoEncoder.encode(signedDigest, hashAlg);
			boolean rawDigest = false;
			boolean verSucc = false;
			int count = 0;
			// Each attempt signs again on the card and writes the new value into the same
			// SignerInfo, then re-reads and verifies the whole structure; a verification failure
			// repeats the loop, an exception leaves it.
			while (!verSucc) {

				/* Pass the hash of the to-be-signed data */
				byte[] samSignature = signWithSettings(signedDigest, oidEnclosedDigest, hashAlg, pss, rawDigest, _prompter, bannerUri, includeGeneralizeTimeInCMSSignature);
				/* Sets the signature value */
				sigBlock.addSignature(signerInfo, samSignature, count > 0);

				newSig = sigBlock.getDerEncoded();

				/* Verify signature: the enveloped signature is re-read */
				CmsSignedData v = new CmsSignedData(newSig);
				// The signing certificate is added only to the verification copy when the output
				// lacks it, so verification can find the key without changing newSig.
				if (!request.isIncludeSigningCert()) {
					v.addCertificate(getSigningCert());
				}

				//get index of newly generated signature
				int signIndex = -1;
				// The new signer is found by comparing each stored signature value with the card's
				// output padded the same way; no match means the signature did not survive
				// encoding.
				for (int i = 0; i < v.getSignerInfoCount(); i++) {
					SignerInfo candidate = v.getSignerInfo(i);
					byte[] signerInfoRaw = CmsSignedData.padSignatureValue(candidate, samSignature);
					if (ArrayUtils.isEqual(candidate.getSignatureValue(), signerInfoRaw)) {
						signIndex = i;
						break;
					}
				}
				if (0 > signIndex) {
					throw new SignException(false, "SignerInfo disappeared");
				}

				Vector verificationInfo;
				// With data at hand, verification runs through verifySignature with the newest
				// OCSP response preloaded for the signing certificate; without data, an attached
				// signature is checked with verifyAt and a detached one against the digest.
				if (null != data) {
					OcspCache ocspCache = null;
					byte[] ocspResponse = getOcspResponse();
					if (null != ocspResponse) {
						ocspCache = new OcspCache();
						try {
							ocspCache.put(getSigningCert().getEncoded(), ocspResponse);
						}
						catch (Exception e) {
							Log.warn("Cannot use the newest OCSP response of the signers cert.");
							Log.exception(e);
						}
					}

					SignatureResultCms sigResult = verifySignature(v.getDerEncoded(), v, request.getMimeType(), data, null, null, null, null, null, 0, ocspCache, true, false, signIndex, request.getXpath(), new X509Cert[] { getSigningCert() }, checkSignatures, request.getRequestId(), trusted, revocationCheck, pss);
					int res = sigResult.getResult();
					verificationInfo = sigResult.getVerificationInfo();

					// Only result 1 counts as success, and result 3 too when checkSignatures is
					// false; the errors of a failed check are logged one by one.
					verSucc = (res == 1);
					if (!checkSignatures) {
						verSucc |= (res == 3);
					}
					if (!verSucc) {
						Log.error("Verification of signature of " + this + " failed.");
						Vector errors = sigResult.getErrors();
						for (int i = 0; i < errors.size(); i++) {
							Log.error((String)errors.get(i));
						}
					}
				}
				else {
					verificationInfo = new Vector();
					try {
						if (request.isIncludeDocument()) {
							verSucc = v.verifyAt(signIndex, null, getCache(null), pss, false, verificationInfo);
						}
						else {
							verSucc = v.verifyWithoutSigner(signIndex, digest, null, pss, verificationInfo);
						}
					}
					catch (VerificationException e) {//hash alg expired
						// An expired hash algorithm aborts at once instead of retrying.
						throw new SignException(false, "Signature uses an expired hash algorithm: "+e.getMessage());
					}
				}
				request.setVerificationInfo(verificationInfo);
				// count holds the failed attempts: the first failure logs "0 time" and sets count
				// to 1, and the eleventh failure makes it 11 and aborts, so at most 11 signatures
				// are made on the card per request.
				if (!verSucc) {
					String alarmStr = "Signature verification in " + this.toString() + " failed for the " + count + " time. ";
					count++;
					if (count > 10) {
						throw new SignException(false, alarmStr+"Aborting the signature request.");
					}
					Log.warn(alarmStr+"Retrying the signature.");
				}
			}
		}
		catch (IOException e) {
			Log.exception(e);
			throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + this.readerName + "\", because of an IO error: " + e.getMessage());
		}
		catch (ParseException e) {
			Log.exception(e);
			throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + this.readerName + "\", because of a parsing error: " + e.getMessage());
		}
		return newSig;
	}


	/*
	 * Builds the XML signature into the document, signs it and verifies the result.
	 */
	private final byte[] signXml(byte[] data,
		PublicKeyInfo hashAlg,
		boolean pss,
		X509Cert signingCert,
		Date now,
		String prefix,
		boolean noKeyInfo,
		boolean enveloped,
		String xpathSyntax,
		String signatureId,
		String referenceUri,
		SetOperation[] transforms,
		AttributeCertificate[] atrCerts,
		PinPrompter _prompter,
		String bannerUri,
		boolean includeGeneralizeTimeInCMSSignature,
		Vector vector,
		boolean checkCertStatus) throws SignException {
		// Parses the document, inserts a Signature element under the root or the XPath-selected
		// element, signs the canonical SignedInfo on the card, writes the document as UTF-8, then
		// re-parses and verifies it, collecting findings in vector. RIPEMD-160 is refused first.
		if (hashAlg instanceof Ripemd160Digest) {
			throw new SignException(false, "XML-DSig with RIPEMD-160 no longer supported.");
		}

		boolean isNodelist = false;
		Element document;
		try {
			document = XmlParser.parse(data);
		}
		catch (Exception e) {
			Log.exception(e);
			throw new SignException(false, "Could not parse XML document to be signed: "+e.getMessage());
		}

		/* select a node with the xpath syntax*/
		Element signParentNode;
		// Without XPath the signature goes under the root; an XPath that fails or selects nothing
		// is an error.
		if (null == xpathSyntax) {
			signParentNode = document;
		}
		else {
			try {
				signParentNode = XPathEvaluator.selectElement(document, xpathSyntax);
				isNodelist = true;
			}
			catch (Exception e) {
				Log.exception(e);
				throw new SignException(false, "The XPath of the parent of the sig node \""+xpathSyntax+"\" could not be evaluated: "+e.getMessage());
			}
			if (null == signParentNode) {
				throw new SignException(false, "The XPath of the parent of the sig node \""+xpathSyntax+"\" did not select any element node.");
			}
		}

		// "dsig" is the default prefix; the self-verification below builds its path with the same
		// prefix.
		if (prefix==null) {
			prefix="dsig";
		}

		/* Sign */
		byte[] signedDoc;
		try {
			/* signature type from the key of the signing cert */
			String type = (null == signingCert || null == signingCert.getEcPublicKey() ? "rsa" : "ecdsa");
			// The key type is RSA unless the signing certificate has an EC public key; a missing
			// reference URI becomes empty, and a freshly generated id links the reference.
			String uri = (null == referenceUri ? "" : referenceUri);
			String id = XmlSignature.generateId("ref-id");
			XmlSignature sig = new XmlSignature(prefix, signatureId, id, hashAlg, pss, type, now, noKeyInfo, !enveloped);
			Element signElem = sig.getSignatureElement();

			// The signature element is attached to the document before the reference is added.
			signParentNode.addChild(signElem);
			/* add all transform objects to reference object */
			sig.addReference(uri, id, "", hashAlg, true, transforms);

			X509Cert caCert = null;
			// Only enveloped signatures look for the issuing CA certificate: a single candidate is
			// taken as is, several are tested with verifyIssuer and the first match wins; errors
			// only log and leave caCert null.
			CertPathValidator validator = (enveloped ? getCache(null) : null);
			if (null != validator) {
				try {
					/* Get issuer certificate of signing cert */
					X509Cert[] ces = validator.collectIssuers(signingCert.getIssuerName(), null);
					if (null != ces && ces.length > 0) {
						// if only one cacert exists , take this , else check
						if (ces.length == 1) {
							caCert = ces[0];
						} else {
							for (int i = 0; i < ces.length; i++) {
								X509Cert caCertTmp = ces[i];
								if (validator.verifyIssuer(signingCert, caCertTmp)) {
									caCert = caCertTmp;
									break;
								}
							}
						}
					}
				}
				catch (Exception e) {
					Log.warn("Unable get the issuer certificate of the signature certificate from the chain validator: "+e.getMessage());
				}
			}

			sig.addSigningCertificate(signingCert, caCert);

			/* Build array of cert bytes */
			byte[][] chainCertBytes = new byte[atrCerts.length][];
			// Null attribute certificates leave null slots in the array passed to
			// addCertifiedRoles.
			for (int i = 0; i < atrCerts.length; i++) {
				if (null == atrCerts[i]) {
					continue;
				}
				chainCertBytes[i] = atrCerts[i].getEncoded();
			}
			sig.addCertifiedRoles(chainCertBytes, enveloped);

			/* Hash over children */
			byte[] signedInfoDigest = sig.getCanonicalSignedInfo(true);
			/* Add ASN.1 ID */
			byte[] signedInfoDigestOid;
			// The DigestInfo form of the SignedInfo digest is passed with the plain digest to
			// signWithSettings.
			try {
				signedInfoDigestOid = DigestInfoEncoder.encode(signedInfoDigest, hashAlg);
			}
			catch (Exception e) {
				throw new SignException(false, "Could not add OID to XML hash: "+e);
			}

			byte[] signatureValue = signWithSettings(signedInfoDigest, signedInfoDigestOid, hashAlg, pss, false, _prompter, bannerUri, includeGeneralizeTimeInCMSSignature);
			sig.setSignature(signatureValue, signingCert, (enveloped ? caCert : null), null);

			ByteArrayOutputStream xmlsigOut = new ByteArrayOutputStream();
			// The XML declaration is written by hand before the serialised document, and closing
			// the writer flushes its buffer into the byte stream.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(xmlsigOut, "UTF-8"));
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			document.writeTo(writer);
			writer.close();
			signedDoc=xmlsigOut.toByteArray();
			signParentNode.detach();
			if (isNodelist) {
				document.detach();
			}
		}
		catch (ParseException e) {
			Log.exception(e);
			throw new SignException(false, "Could not sign XML document: "+e.getMessage());
		} catch (IOException e) {
			Log.exception(e);
			throw new SignException(false, "Could not sign XML document: "+e.getMessage());
		}

		/*Self-verify sig*/
		boolean verifyResult = false;
		try {
			// The self-check parses the written bytes again, finds the signature at the root or at
			// the XPath plus prefix:Signature, and verifies it with the status check chosen in
			// processSignRequest; an exception or a false result rejects the signed document.
			Element signedDocNode = XmlParser.parse(signedDoc, null, false);
			XmlSignatureVerifier verifier = null;
			if (null == xpathSyntax) {
				verifier = new XmlSignatureVerifier(signedDocNode);
			} else {
				// path of the signature, starting from the selected element
				String xpathToSignature = xpathSyntax + "/" + prefix + ":Signature";
				verifier = new XmlSignatureVerifier(signedDocNode, xpathToSignature);
			}
			verifyResult = verifier.getCurrentSignature().verify(0, null, null, checkCertStatus, vector);
			signedDocNode.detach();
			verifier.clear();
		}
		catch (Exception e) {
			Log.exception(e);
			throw new SignException(false, "Signed XML document could not be parsed: "+e.getMessage());
		}
		if (!verifyResult) {
			throw new SignException(false, "Signed XML document could not be verified.");
		}
		return signedDoc;
	}


	/**
	 * Opens a PIN session: a hardware multi-sign card has its signature PIN verified on the card,
	 * a soft key skips that, and other cards only get pinVerified FALSE. The signature count
	 * restarts at signCountLimit and the unit stays uncleared until allowSigning.
	 */
	protected void prepareSignatureSession() throws CardException, CardProtocolException {
		if (null == card) {
			failNoCard(MessageFormatter.text(13000012));
		}
		if (card instanceof MultiSignCard) {
			/* Verify the signature PIN */
			if (!(card instanceof SoftCardSession)) {
				Log.info(MessageFormatter.format(13000085, toString()));
				((MultiSignCard)card).verifySignaturePin(null);
				Log.info(MessageFormatter.text(13000083)+this);
			}
			pinVerified = Boolean.TRUE;
		}
		else {
			pinVerified = Boolean.FALSE;
		}
		clearedToSign = false;
		remainingSignatures = signCountLimit;
	}

	/**
	 * Ends the PIN session: resets PIN and clearance flags and locks a multi-sign card. With a
	 * sign thread and no running clearance timer, a new timer is started for the time left until
	 * earliestExpiry, as in loadCertificates.
	 */
	protected void lockCard() throws CardException, CardProtocolException {
		pinVerified = null;
		clearedToSign = false;
		if (null != card && card instanceof MultiSignCard) {
			((MultiSignCard)card).lock();
			if (signThreadEnabled) {
				/* Receive time of signature clearance and build object, which signals this object,
				 * when clearance has ended.
				 */
				if (null == clearance) {
					int minutes = (card instanceof MultiSignCard && !(card instanceof SoftCardSession) ? clearanceMinutes : Integer.MAX_VALUE);
					try {
						int timeLeft = clearanceTime(minutes);
						clearance = new SignatureClearance(this, timeLeft, earliestExpiry, allowClearance, getSettings());
						clearance.start();
					}
					catch (Exception e) {
						Log.exception(e);
						Log.error("Cannot get signature clearance for " + this + ": " + e);
						clearance = null;
					}
				}
			}
		}
	}

	/**
	 * Only a unit with an open PIN session (pinVerified non-null) can be cleared; otherwise the
	 * call just logs.
	 */
	public void allowSigning() {
		if (pinVerified != null) {
			clearedToSign = true;
			Log.notice("Setting the sign unit cleared to sign.");
		}
		else {
			Log.notice("Cannot set the sign unit cleared to sign, since the PIN has not been verified yet.");
		}
	}


	/* hands a queue of requests to the sign thread */
	public void addQueue(SignRequestQueue queue) {
		// Each queue is wrapped in a fresh CancelState and appended; notifyAll wakes the sign
		// thread if it waits on the empty list.
		synchronized (pendingRequests) {
			pendingRequests.add(new CancelState(queue));
			pendingRequests.notifyAll();
		}
	}


	/**
	 * A CardSession or ExtendedCardSession gets a PIN verified with the given dialog, the decrypt
	 * PIN for an ExtendedCardSession; other cards are left untouched.
	 */
	protected void setPinCallback(PinDialog _prompter) throws CardException, CardProtocolException {
		if (null == card) {
			failNoCard(MessageFormatter.text(13000038));
		}
		if (card instanceof ExtendedCardSession || card instanceof CardSession) {
			if (card instanceof ExtendedCardSession) {
				((ExtendedCardSession)card).verifyDecryptPin(_prompter);
			}
			else {
				((CardSession)card).verify(_prompter);
			}
		}
	}


	/**
	 * True for the same two session kinds that setPinCallback works with.
	 */
	protected boolean isPinSession() {
		if (card instanceof ExtendedCardSession || card instanceof CardSession) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * Verifies the authentication PIN (useAuthPin) or the decrypt PIN of the card.
	 * If securePin is null, the PIN is entered via secure PIN entry or asked for in a dialog.
	 */
	public void verifyPin(PinPrompter _prompter, boolean useAuthPin, String securePin, boolean maskPassword) throws SignException {
		if (null == card) {
			failNoCard(MessageFormatter.text(13000038));
		}
		if (null == _prompter) {
			throw new SignException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
		}
		// The card is cast to CardSession without a check, so callers must hold one; the
		// decrypt-PIN case further needs an ExtendedCardSession.
		CardSession session = (CardSession)card;
		boolean success = false;
		// Entry on the reader is used only when settings allow it and the card reports it for this
		// PIN; a failed query falls back to a typed PIN.
		boolean isPolled = secureEntrySupported;
		String pinName;
		if (useAuthPin) {
			success = session.isReady();
			try {
				isPolled &= card.hasSecurePinEntry();
			}
			catch (CardException e) {
				Log.exception(e);
				Log.warn("Could not query the availability of secure authentication PIN entry: "+e.getMessage());
				isPolled = false;
			}
			pinName = session.getLabel();
		}
		else {
			ExtendedCardSession extendedSession = (ExtendedCardSession)card;
			success = extendedSession.isDecryptPinVerified();
			try {
				isPolled &= extendedSession.hasSecureDecryptPinEntry();
			}
			catch (CardException e) {
				Log.exception(e);
				Log.warn("Could not query the availability of secure decrypt PIN entry: "+e.getMessage());
				isPolled = false;
			}
			pinName = extendedSession.getDecryptPinName();
		}
		// An already verified PIN is not asked for again unless maskPassword is true.
		if (success
				&& !maskPassword) {
			//do not re-verify the PIN
			return;
		}
		PinDialog displayedDialog = null;
		try {
			// Secure entry runs the card verification on a PinVerifyTask while this thread shows
			// the dialog, which the task disposes when the card answers.
			if (isPolled && null == securePin) {
				displayedDialog = showPinDialog(_prompter, pinName, useAuthPin ? 2 : 3, true);
				PinVerifyTask worker = new PinVerifyTask(session, useAuthPin, displayedDialog);
				worker.start();
				displayedDialog.show();
				success = worker.getResult();
				// a PIN entry the reader refused counts as a wrong PIN
				if (!success) {
					throw new CardException(603, "The PIN entered at the card reader was not accepted.");
				}
			}
			else {
				// Otherwise the given PIN, or one typed into askPin's dialog, is sent as
				// ISO-8859-1 bytes to login, or to setPin for the decrypt PIN.
				if (null == securePin) {
					securePin = askPin(_prompter, pinName);
				}
				byte[] encodedPin = null;
				try {
					encodedPin = securePin.getBytes("ISO-8859-1");
				}
				catch (UnsupportedEncodingException ex) {
					throw new IllegalStateException("JVM does not know ISO-8859-1: " + ex.getMessage());
				}
				if (useAuthPin) {
					session.login(encodedPin);
				}
				else {
					((ExtendedCardSession)session).setPin(encodedPin);
				}
			}
		}
		catch (CardException e) {
			// Each failure is shown in a message dialog and rethrown as a reassignable
			// SignException. Code 603 keeps its code and adds the number of remaining tries when
			// the card reports it; protocol codes 25600 and 25601 map to 617 and 616, and the
			// other cases carry no code of their own.
			switch(e.getCode()) {
			case 9:
				{
					String message = MessageFormatter.text(93130020);
					_prompter.createMessageDialog(message, message).setVisible(true);
					throw new SignException(true, e.getMessage());
				}
			case 603:
				{
					Log.exception(e);
					String shortMessage = MessageFormatter.text(12000001);
					String longMessage = this.cardLabel;
					Integer attemptCount = e.getRemainingTries();
					if (null != attemptCount) {
						longMessage += MessageFormatter.text(12000002)+ attemptCount + MessageFormatter.text(12000003);
					} else {
						longMessage += MessageFormatter.text(12000010);
					}
					_prompter.createMessageDialog(shortMessage, longMessage).setVisible(true);
					throw new SignException(e.getCode(), true, e.getMessage());
				}
			default:
				{
					String errMsg = MessageFormatter.text(12000005);
					_prompter.createMessageDialog(errMsg, errMsg+e.getMessage()).setVisible(true);
					throw new SignException(true, e.getMessage());
				}
			}
		}
		catch (CardProtocolException kp) {
			Log.exception(kp, kp.getMessage());
			switch (kp.getCode()) {
			case 25600:
				{
					_prompter.createMessageDialog(MessageFormatter.text(91000067), kp.getDescription()).setVisible(true);
					throw new SignException(617, true, kp.getDescription());
				}
			case 25601:
				{
					_prompter.createMessageDialog(MessageFormatter.text(91000067), kp.getDescription()).setVisible(true);
					throw new SignException(616, true, kp.getDescription());
				}
			case 27011:
				{
					_prompter.createMessageDialog(MessageFormatter.text(91000067), MessageFormatter.text(12000006)).setVisible(true);
					throw new SignException(true, kp.getDescription());
				}
			default:
				{
					_prompter.createMessageDialog(MessageFormatter.text(91000067), MessageFormatter.text(12000005)+kp.getDescription()).setVisible(true);
					throw new SignException(true, kp.getDescription());
				}
			}
		}
		finally {
			// The secure-entry dialog is disposed on every exit, in addition to the disposal
			// inside PinVerifyTask.
			if (null != displayedDialog) {
				displayedDialog.dispose();
			}
		}
	}


	/**
	 * Signs with the card's authentication function; the authentication PIN is checked here only
	 * without a sign thread and for a CardSession, with ignorePinParam passed as verifyPin's
	 * maskPassword. Errors keep code 603 and otherwise become 614.
	 */
	public byte[] authenticate(byte[] tbsAuthData, PinPrompter _prompter, boolean ignorePinParam) throws SignException
	{
		if (null == card) failNoCard(MessageFormatter.text(13000089));

		try {
			if (!signThreadEnabled && card instanceof CardSession) verifyPin(_prompter,true,null,ignorePinParam);

			return card.signAuthentication(tbsAuthData);
		}
		catch(Exception e) {
			boolean cardLocked = false;
			if (e instanceof CardException) {
				cardLocked = (((CardException)e).getCode() == 603);
			}
			Log.exception(e,"signAuth");
			throw new SignException(cardLocked ? 603 : 614, true, MessageFormatter.format(13000090, ""+this) + e);
		}
	} /* authenticate */


	/**
	 * Decrypts with the card, first verifying the decrypt PIN, or the authentication PIN for a
	 * plain CardSession, when no sign thread is used.
	 */
	public byte[] decrypt(byte[] encrypted, PinPrompter _prompter, boolean pinRequiredCheck) throws SignException
	{
		if (null == card) failNoCard(MessageFormatter.text(13000024));

		// A SignException with code 603 or a CardProtocolException with code 27010 restarts the
		// loop with a fresh PIN check; other errors end it, mostly as code 614. It only ends by a
		// successful decryption or another error.
		while (true) {
			try {
				/* Verify the decryption PIN, or the authentication PIN if there is no separate one */
				if (!signThreadEnabled && card instanceof CardSession) {
					if (card instanceof ExtendedCardSession)
						verifyPin(_prompter,false,null,pinRequiredCheck);
					else
						verifyPin(_prompter,true,null,pinRequiredCheck);
				}

				/* Start decryption */
				return card.decrypt(encrypted);

			} catch (SignException e) {//retried on code 603
				Log.error("Cannot decrypt with sign unit "+this+": "+e.getMessage());
				Log.exception(e,"decrypt");
				if (e.getCode() != 603) {
					throw e;
				}
			} catch (CardProtocolException e) {//retried on code 27010
				Log.error("Cannot decrypt with sign unit "+this+": "+e.getMessage());
				Log.exception(e);
				if (27010 != e.getCode()) {
					throw new SignException(614, true, MessageFormatter.format(13000036, toString()) + e.getMessage());
				}
			} catch (Exception e) {
				Log.exception(e,"decrypt");
				throw new SignException(614, true, MessageFormatter.format(13000036, toString()) + e.getMessage());
			}
		}
	} /* decrypt */


	/**
	 * PIN length bounds come from the most specific session type: decrypt-PIN bounds for an
	 * ExtendedCardSession, authentication-PIN bounds for a CardSession, and the card's general
	 * bounds otherwise. The dialog shows the signing certificate, so one must be loaded.
	 */
	private final String askPin(PinPrompter _prompter, String pinName) throws SignException {
		if (null == _prompter) {
			throw new SignException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
		}
		if (null == card) {
			failNoCard(MessageFormatter.text(13000012));
		}

		int minLength, maxLength;

		if (card instanceof ExtendedCardSession) {
			ExtendedCardSession extendedSession = (ExtendedCardSession)card;
			minLength = extendedSession.getMinDecryptPinLength();
			maxLength = extendedSession.getMaxDecryptPinLength();
		} else if (card instanceof CardSession) {
			CardSession session = (CardSession)card;
			minLength = session.getMinAuthPinLength();
			maxLength = session.getMaxAuthPinLength();
		} else {
			minLength = card.getMinPinLength();
			maxLength = card.getMaxPinLength();
		}

		PinDialog dialog = _prompter.createPinDialog(getSigningCert(), minLength, maxLength, pinName, false, true);
		dialog.show();
		try {
			return dialog.getPin();
		}
		catch (CardException e) {
			throw new SignException(true, e.getMessage());
		}
	} /* askPin */


	/* pinType: 1 signature PIN, 2 authentication PIN, 3 decrypt PIN */
	private final PinDialog showPinDialog(PinPrompter _prompter, String pinName, int pinType, boolean securePinEntry) throws SignException {
		// Without a prompter null is returned, which signWithSettings treats as signing without a
		// dialog. pinType 1 uses the card's general bounds, 2 the authentication bounds and 3 the
		// decrypt bounds, falling back when the card lacks the matching session type; the
		// certificate shown follows the type and must be loaded, since its getter throws
		// otherwise.
		if (null == _prompter) {
			Log.warn("No PIN dialog can be displayed. It could only be displayed on a client with GUI");
			return null;
		}
		if (null == card) {
			failNoCard(MessageFormatter.text(13000012));
		}
		int minLength, maxLength;
		if (pinType == 3 && card instanceof ExtendedCardSession) {
			ExtendedCardSession extendedSession = (ExtendedCardSession)card;
			minLength = extendedSession.getMinDecryptPinLength();
			maxLength = extendedSession.getMaxDecryptPinLength();
		} else if (pinType != 2 && pinType != 3 || !(card instanceof CardSession)) {
			minLength = card.getMinPinLength();
			maxLength = card.getMaxPinLength();
		} else {
			CardSession session = (CardSession)card;
			minLength = session.getMinAuthPinLength();
			maxLength = session.getMaxAuthPinLength();
		}
		return _prompter.createPinDialog(pinType == 2 ? getAuthCert() : pinType == 3 ? getDecryptCert() : getSigningCert(), minLength, maxLength, pinName, true, securePinEntry);
	}


	/**
	 * Tears down in order: stops the sign thread, clears PIN and certificate state, releases the
	 * card lock, cancels the clearance timer, closes the card and finally the reader. A failing
	 * card close throws at once, leaving card and reader set.
	 */
	public void close() throws SignException {
		if (null != signThread) {
			signThread.terminate();
		}
		signThread = null;
		pinVerified = null;
		clearedToSign = false;
		signingCert = null;
		authCert = null;
		decryptCert = null;
		attributeCerts = null;
		if (null != cardLock) {
			cardLock.release();
			cardLock = null;
		}
		if (null != clearance) {
			clearance.cancel();
			clearance = null;
		}
		if (null != card) {
			try {
				card.close();
			}
			catch (CardException e) {
				throw new SignException(e.getCode(), true, "Close of " + this + " failed: " + e.getMessage());
			}
			card = null;
		}
		if (null != cardReader) {
			cardReader.close();
			cardReader = null;
		}
	}


	/**
	 * Releases the reader session without closing it; cancelSearch does the same.
	 */
	public void releaseReader() {
		if (null != cardReader) {
			cardReader.release();
		}
	}

	public void cancelSearch() {
		releaseReader();
	}

	@Override
	public String toString() {
		return (softCert ? "soft cert sign unit \"" : "card reader \"") + readerName + "\"";
	}


	/**
	 * Only hardwareOnly is examined; id, import time and the export flag do not affect the result.
	 */
	public boolean checkAgainst(Long id, Long importTime, boolean exportOnly, Boolean hardwareOnly) {
		// The XOR rejects a mismatch: hardwareOnly true refuses a soft key, false refuses a
		// hardware card, and null accepts both. Example: false with a card reader gives false ^
		// true = true, so the unit is rejected.
		if (null != hardwareOnly && hardwareOnly ^ !isSoftCard()) {
			return false;
		}
		return true;
	}


	/**
	 * Without flags the unit is neither simulated nor restricted.
	 */
	public boolean isSimulated() {
		return (null != flags ? flags.isSimulated() : false);
	}


	public boolean isRestricted() {
		return (null != flags ? flags.isRestricted() : false);
	}


	public void setExpiryOverride(Date date) {
		expiryOverride = date;
	}


	public boolean isTrusted() {
		return trusted;
	}


	/**
	 * Daemon worker that serves request queues one at a time from pendingRequests, sleeping on
	 * that list while it is empty.
	 */
	private class SignThread extends Thread {
		private CardEvent owner;
		private boolean stopped = false;


		public SignThread(CardEvent owner) {
			setDaemon(true);
			this.owner = owner;
		}


		@Override
		public void run() {

			// Loops until terminate sets stopped; the wakeups in terminate let a waiting thread
			// reach this check.
			while (!stopped) {
				/* Retrieve the next sign request queue */
				CancelState first = null;
				synchronized (pendingRequests) {
					// An empty list makes the thread wait until addQueue or terminate notifies; an
					// interrupt only logs.
					if (pendingRequests.isEmpty()) {
						try {
							pendingRequests.wait();
						}
						catch (InterruptedException e) {
							Log.info("Interrupted while waiting for a new SignRequestQueue.");
							Log.exception(e);
						}
					}
					// The list is checked again after waking, since a wakeup from terminate
					// arrives with nothing queued.
					if (!pendingRequests.isEmpty()) {
						try {
							first = pendingRequests.removeFirst();
						}
						catch (NoSuchElementException e) {
							Log.warn("First sign request queue disappeared from the list: "+e.getMessage());
						}
					}
				}

				/* Process the queue; if it is not finished, put it back to the list */
				if (null != first) {
					// A finished queue wakes whoever waits on its CancelState; an unfinished one
					// is marked canceled and appended at the end, so queues behind it get a turn
					// first.
					if (processRequest(first)) {
						synchronized (first) {
							first.notifyAll();
						}
					} else {
						synchronized (pendingRequests) {
							first.cancel();
							pendingRequests.add(first);
						}
					}
				}
			}
			Log.event("Signature thread of "+this+" ends");
		}


		/**
		 * Returns true when the queue is done or given up and false when it has no request ready
		 * now. While the unit is not enabled it polls once a second as long as the queue's timeout
		 * is non-negative; each request taken counts against the clearance, is signed, archived
		 * and possibly stored, then marked complete.
		 */
		private final boolean processRequest(CancelState first) {
			SignRequestQueue rq = first.getParent();
			String isClearedStr = "";
			while (true) {
				if (!owner.isEnabled()) {

					if (rq.isFinished()) {
						Log.notice("Signature thread of "+this+" ends, because there are no more documents to be signed.");
						return true;
					}

					String waitMessage = "Signature thread of "+this;
					final String waitMessageFooter = ", because no card is inserted, the PIN was not entered yet, the mass signature start was not allowed yet or the revocation check did not finish yet.";
					//timeout generated?
					if (rq.getTimeout() >= 0) {
						Log.info(waitMessage+" is waiting"+waitMessageFooter);
						try {
							synchronized (owner) {
								owner.wait(1000L);
							}
						}
						catch (InterruptedException e) {
							Log.exception(e);
						}
						continue;	//=return to top of loop
					}
					else {
						//No more timeout: Terminate request queue
						Log.warn(waitMessage+" terminates"+waitMessageFooter);
						return true;
					}
				}


				//Get next sign request from the queue
				SignRequest nextSigRequest = null;
				try {
					// The queue is told whether it was put back before; a null request sends it
					// back to the list, and NoSuchElementException means it is exhausted.
					nextSigRequest = rq.nextRequest(owner, first.isCanceled());
					if (null == nextSigRequest) {//no request found: sign thread waits
						return false;
					}
				}
				catch (NoSuchElementException e) {
					Log.notice("No more sign requests. Signature thread of "+this+" terminates this signature request queue.");
					return true;
				}

				//count down the current clearance
				owner.releaseClearance();

				// the count limit is used up: the request goes back to the queue unsigned
				if (!owner.hasRemainingClearance()) {
					// After this the unit is no longer enabled, so the next round of the loop
					// waits or gives up instead of signing.
					rq.reassign(nextSigRequest);
					continue;
				}

				boolean signSuccess = false;
				boolean signEnabled = false;
				//signature
				try {
					// The thread signs without a prompter, banner URI or additional certificates.
					String bannerUri = null;
					boolean forceTime = false;
					X509Cert[] addCerts = null;
					long startMillis = System.currentTimeMillis();
					owner.processSignRequest(nextSigRequest, null, bannerUri, addCerts, forceTime);
					double time = (System.currentTimeMillis() - startMillis) / 1000d;
					new DecimalFormat(" #.###s").format(time);
					signEnabled = true;
					signSuccess = true;
				}
				catch (SignException e) {
					Log.exception(e);

					//Signature request is reassigned, if the queue and the exception allow it, unless the code is 602
					if (rq.isReassignable()
					   && e.isReassignable()
					   && e.getCode() != 602) {
						// failureCount counts this unit's consecutive failed signatures, is reset
						// after a success and only appears in the log.
						failureCount++;
						Log.error("Signature in "+owner+" failed for the "+failureCount+". time. The current signature request is reassigned to another sign unit.");
						Log.exception(e);
						rq.reassign(nextSigRequest);
					} else {//report the failure
						// Otherwise the failure goes to the queue with this thread's id in the
						// message, and signEnabled makes the request count as completed below.
						rq.fail(new SignException(e.getCode(),
							   e.isReassignable(),
							   "SignUnit "+this.getId()+": "+e.getMessage()),
						    false);
						signEnabled = true;
					}
				}


				/* Store the signature */
				if (signSuccess) {
					failureCount = 0;

					long[] archives = null;
					try {
						// The archive gets a SHA-1 hash of the data, or of the alternative data,
						// and falls back to the request's own SHA-1 digest when neither exists.
						byte[] signedHash = nextSigRequest.getSha1Digest();
						byte[] data = nextSigRequest.getData();
						byte[] alternativeData = nextSigRequest.getAlternativeData();
						if (null != data
								|| null != alternativeData) {
							Sha1 hashAlgo = new Sha1();
							hashAlgo.update((null != data ? data : alternativeData));
							signedHash = hashAlgo.digest();
						}
						// With an OCSP response at hand, its SHA-1 hash is archived as a single
						// entry.
						byte[][] ocspCertHashes = null;
						byte[] ocspResponse = getOcspResponse();
						if (null != ocspResponse) {
							ocspCertHashes = new byte[1][];
							Sha1 hashAlgo = new Sha1();
							hashAlgo.update(ocspResponse);
							ocspCertHashes[0] = hashAlgo.digest();
						}
						//Store in the hash tree and get the ids
						byte[] samsig = null;

						boolean ensureArchiveServer = nextSigRequest.isStoreInDatabase();
						boolean includeDoc = nextSigRequest.isArchiveDocument();
						// The request's database and archive-document flags are passed on, with
						// samsig as null.
						archives = archiveSignature(nextSigRequest.getExistingSignature(),
								signedHash,
								ocspCertHashes,
								samsig,
								ensureArchiveServer,
								includeDoc);
						signEnabled = true;
					}
					catch (Exception e) {
						// An archive failure is reported, the request reassigned if the queue
						// allows, and processRequest returns true, so run treats the whole queue
						// as done.
						String message = "Signature from "+owner+" could not be stored in the hash tree archive: "+e.getMessage();
						notifyError(message);
						Log.error(message);
						Log.exception(e);
						if (rq.isReassignable()) {
							Log.error("The current signature request is reassigned to another sign unit.");
							rq.reassign(nextSigRequest);
						}
						return true;
					}

					// Database storage gets the archive ids, and its failure is handled the same
					// way as an archive failure.
					if (nextSigRequest.isStoreInDatabase()) {
						try {
							storeInDatabase(nextSigRequest.getExistingSignature(), nextSigRequest.getData(), archives, nextSigRequest.getDescription());
						}
						catch (Exception e) {
							String message = "Signature from "+owner+" could not be stored in the database: "+e.getMessage();
							notifyError(message);
							Log.error(message);
							Log.exception(e);
							if (rq.isReassignable()) {
								Log.error("The current signature request is reassigned to another sign unit.");
								rq.reassign(nextSigRequest);
							}
							return true;
						}
					}
				}

				// A request is completed after a stored signature or a reported failure; a
				// reassigned one is not.
				if (signEnabled) {
					rq.complete(nextSigRequest);
				}
			}
		}


		/*
		 * Allow external threads to stop this thread
		 */
		public void terminate() {
			// The flag is set before the notifications; processRequest itself does not read it, so
			// a thread busy with a queue continues until that queue returns.
			stopped = true;
			Log.trace("Terminating the signature thread of "+owner+" step 1/2");
			synchronized (pendingRequests) {
				/* Wake up the thread if waiting for the next sign request queue */
				pendingRequests.notifyAll();
			}
			Log.trace("Terminating the signature thread of "+owner+" step 2/2");
			synchronized (owner) {
				/* Wake up the thread if waiting inside processRequest */
				owner.notifyAll();
			}
		}
	}


	/**
	 * Runs the card signature on its own daemon thread so the caller's thread can show the PIN
	 * dialog; exceptions are kept for getResult.
	 */
	class SignRunner extends Thread {
		private CardHandle card;
		private byte[] data, hashData;
		private PublicKeyInfo algorithm;
		private boolean pss;
		private PinDialog dialog;
		private byte[] result = null;
		private CardProtocolException failure;
		private CardException error;


		public SignRunner(CardHandle card, byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, PinDialog dialog) {
			setDaemon(true);
			this.card = card;
			this.data = data;
			this.hashData = hashData;
			this.algorithm = algorithm;
			this.pss = pss;
			this.dialog = dialog;
		}


		@Override
		public void run() {
			try {
				result = card.sign(data, hashData, algorithm, pss, dialog);
			}
			catch (CardProtocolException e) {
				failure = e;
				return;
			}
			catch (CardException e) {
				error = e;
				return;
			}
			finally {
				dialog.dispose();
			}
		}

		/**
		 * A protocol failure is rethrown before a card error; with neither, the signature bytes
		 * are returned.
		 */
		public byte[] getResult() throws CardProtocolException, CardException {
			if (null != failure) {
				throw failure;
			}
			if (null != error) {
				throw error;
			}
			return result;
		}

	} /* SignRunner */


	/* Thread to allow user interaction when verifying the PIN */
	class PinVerifyTask extends Thread {
		CardSession session;
		boolean authPin;
		PinDialog dialog;
		boolean result = false;
		CardProtocolException protocolError;
		CardException cardError;

		/**
		 * Verifies the authentication PIN, or with authPin false the decrypt PIN of an
		 * ExtendedCardSession, using the dialog for the PIN entry.
		 */
		public PinVerifyTask(CardSession session, boolean authPin, PinDialog dialog) {
			setDaemon(true);
			this.session = session;
			this.authPin = authPin;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			try {
				if (authPin) {
					result = session.verify(dialog);
				}
				else {
					result = ((ExtendedCardSession)session).verifyDecryptPin(dialog);
				}
			}
			catch (CardProtocolException e) {
				protocolError = e;
				return;
			}
			catch (CardException e) {
				cardError = e;
				return;
			}
			finally {
				dialog.dispose();
			}
		}

		/**
		 * Same order as SignRunner.getResult; false comes back when the card refused the PIN
		 * without throwing.
		 */
		public boolean getResult() throws CardProtocolException, CardException {
			if (null != protocolError) {
				throw protocolError;
			}
			if (null != cardError) {
				throw cardError;
			}
			return result;
		}
	}
}
