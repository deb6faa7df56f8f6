package seltato;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.SwingUtilities;

import welroren.secauthenticator.SecAuthenticator;

/**
 * Session of the SecAuthenticator.
 * Holds the configuration, the program archive and the trusted certificates
 * and performs the login communication with the SecRouter.
 */

public class SeltaToSession extends AuthAppBase implements SessionListener
  {
          /** Session configuration */
	private ConfigSettings sessionConfig;

	private HashMap<String, StyleFactory> loadedTemplates = new HashMap<String, StyleFactory>();

	/** Port of the SecRouter  server */
	private int port;
        
        /** Hostname of the SecRouter server */
	private String host;
	
	/** Target URL path ("/" if none was given) */
	private String targetPath;
	
	/** Configured trusted SecRouter TLS certificates */
	private HashSet<BytesKey> trustedCertificates;
	
	/** Validator for the trust center certificates, created on first use */
	private CertPathValidator trustStore;
	
	/**
	 * Handles the card access and the login operations.
	 */
	private SessionHandler sessionHandler;
        
        /** The SecAuthenticator connector which initiated this session */
        private SecAuthenticator authenticator;

        /** Session ID assigned by the SecRouter */
        private String sessionId;
        
        /** True if our session ID was set during construction instead of letting it assign by SecRouter */
        private boolean hasSessionId;

  /**
   * Create a session.
   * @param seltaTo The SecAuthenticator which started this session
   * @param sdkProperties Default properties or null if to be loaded from SecAuthenticator.properties in the program archive
   * @param application Application name
   * @param resourceLoader Loader for resources
   */
  public SeltaToSession(SecAuthenticator seltaTo, Properties sdkProperties, String application,
        ResourceLoader resourceLoader) throws CardException
    {
    this(seltaTo, sdkProperties, null, application, resourceLoader, null, null);
    }

	/**
	 * Create a Session.
	 * @param seltaTo The SecAuthenticator which started this session
	 * @param sdkProperties Default properties or null if to be loaded from SecAuthenticator.properties in the program archive
         * @param sdkPriorityProperties Priority properties overriding the sdkProperties (optional)
         * @param applicationName Application name
	 * @param resourceLoader Loader for resources
	 * @param sessionId Session ID assigned by SecRouter or null to let SecRouter assign one
	 * @param targetPath URL path on the Web application server, "/" if null
	 */
	public SeltaToSession(SecAuthenticator seltaTo, Properties sdkProperties, Properties sdkPriorityProperties, 
	      String applicationName, ResourceLoader resourceLoader,
	      String sessionId, String targetPath) throws CardException
	  {
	  // A null sdkProperties builds plain defaults here; the archive's SecAuthenticator.properties
	  // is then merged into them further down, after the superclass has loaded the archive.
	  super(null, new ConfigSettings(
	      (null == sdkProperties) ? new DefaultSettings() : new DefaultSettings(sdkProperties), sdkPriorityProperties),
            applicationName, "SecAuthenticator.jar", resourceLoader);
	  Log.info("SecAuthenticator version " + VersionInfo.getVersion());

	  // Print properties for debugging purposes only
	  if(null != sdkPriorityProperties)
	    {
	    Log.info("Priority properties:");
	    sdkPriorityProperties.list(System.out);
	    }

        Log.info("SecAuthenticator started with session ID " + sessionId + " and target path " + targetPath);
        this.authenticator = seltaTo;
	// Remembered separately because performLogin overwrites sessionId with the value the SecRouter
	// assigns, while InitRequest must only carry an ID that was given at construction.
	this.hasSessionId = null != sessionId;
	this.sessionId = sessionId;
	// Every later request that carries a target path sends "/" when none was given, never null.
	this.targetPath = (null == targetPath) ? "/" : targetPath;

	// Load properties from package
	sessionConfig = getSettings();
	// Has to run after getSettings() has been assigned to sessionConfig, because loadProperties
	// writes into that object.
	if(null == sdkProperties)
		loadProperties();

	// Message texts follow the configured language from this point on, so messages shown later in
	// this constructor use it.
	MessageFormatter.setLanguage(sessionConfig.getLanguage());

  String lang = sessionConfig.getLanguage();
  String country = sessionConfig.getCountry();
  new ConnectionSettings(getArchive(), lang, country);

        // Register this session at the static registry
	SessionRegistry.register(this);

	// Get the port from properties
	port = sessionConfig.getSecRouterPort();
        // A negative port only brings up a message dialog and construction still goes on, so later
        // requests would go to a URL with that negative port.
        if(port < 0)
          {
          getProcessManager().showMessage(getWindow(), getMessage(93130001)).setVisible(true);
          }

	// Runs while the host field is still null; resolveHost decides the value from the
	// configuration.
	host = sessionConfig.resolveHost(host);

        // Load the configured trusted SecRouter server certificates
	int i = 0;
	trustedCertificates = new HashSet<BytesKey>();
	// Trusted certificates are numbered from 0 with no gap; the first index that returns null ends
	// the list, so entries after a gap are never read.
	for(;;i++)
		{
		// Get the next configured SecPKI server TLS certificate
		String certPath = sessionConfig.getTrustedCertificate(i);
                        if(null == certPath)
          		{
          		// List of SecPKI trusted certificates completed.
			// Was there any trusted certificate loaded?
          		if(trustedCertificates.isEmpty())
            			{
            			// An empty set switches checkTlsCertificates to chain validation against
            			// the trust centers in the archive.
            			Log.info("No SecRouter server trusted TLS certificate configured.");
            			// Server certificates are then checked against the trust store
            			}
          		else
            			Log.info(trustedCertificates.size() + " trusted SecPKI server TLS certificates configured.");
		  	break;
    	  		}

                // Try to load the trusted certificate
		byte [] bytes = null;
        	// A certificate that cannot be read is only logged and skipped; construction goes on
        	// with the others.
        	try
          		{
          		bytes = readFileOrResource(certPath);
		        } catch(Exception e)
			  {
		          Log.logException(e);
			  Log.error("Trusted SecRouter certificate " + certPath + " not found in download location: " + e);
        		}

        	if(null != bytes)
          		{
          		Log.debug("Loaded trusted SecPKI server certificate " + certPath);
                	// BytesKey wraps the raw bytes so the set can match a server certificate by
                	// its exact encoding, and identical entries collapse into one.
                	trustedCertificates.add(new BytesKey(bytes));
          		}
      		}

	// Create the session handler
	sessionHandler = new SessionHandler(this);
	}

	/**
	 * Read properties like the language and the port from the properties file in the program archive.
	 */
	private final void loadProperties() throws CardException
	  {
	  // Load properties like language and port
		try
			{
			byte [] bytes = readResource("SecAuthenticator.properties");
			sessionConfig.loadFromBytes(bytes);
			}
      catch(IOException e)
        {
        throw new CardException("Could not load properties SecAuthenticator.properties from program archive SecAuthenticator.jar: " + e);
        }
	  }

  /** Read binary (media) resources */
  @Override
  public byte[] readResource(String path) throws IOException
    {
    JarArchive archive = getArchive();
    if(null == archive)
      throw new IOException("Program archive has vanished.");
    // The archive is set by loadResourceJar; a missing archive or entry becomes an IOException so
    // callers only handle one failure type.
    return archive.requireEntry(path);
    }

  /** Load the code JAR as a resource JAR at session initialization time. */
  @Override
  protected void loadResourceJar() throws CardException
    {
      // Load the program archive
      try
        {
        setArchive(new JarArchive(readResourceJar()));
        } catch (Exception e)
          {
          Log.logException(e);
          throw new CardException("Cannot load SecAuthenticator.jar as JAR resource: " + e.getMessage());
          }
    }

  /** Read our resource JAR */
  private final byte[] readResourceJar() throws IOException
    {
    Log.info("Using SecAuthenticator.jar as resource JAR.");
    byte[] bytes;
    // An installed client reads the JAR from the install path, otherwise through FileBytesReader's
    // own resource lookup.
    if(isInstalled())
      bytes = openResource("SecAuthenticator.jar").getBytes();
    else
      bytes = new FileBytesReader().readResource("SecAuthenticator.jar");
    if(null == bytes)
      throw new IOException("SecAuthenticator.jar is not on the class path.");
    return bytes;
    }
	
  /** Open a resource like an image or the language string files
   * @param relPath Relative path of the resource
   * @return Stream of the loaded resource
   */
  @Override
  public ResourceStream openResource(String relPath) throws IOException
    {
    // If an installation path is known, load the resource from there
    if (null != super.installPath)
      {
        String absPath = super.installPath + "/" + relPath;
        Log.info("Loading file from SecSigner installation path: " + absPath);
        // Load the resource
        return new ResourceStream(FileBytesReader.readFile(absPath), null, null);
      }
    else
      {
      return super.openResource(relPath);
      }
    }

  /** Read a file from the given installation path or via the download location as configured in PathResolver */
  private final byte [] readFileOrResource(String filename) throws IOException
    {
    File file;
    // A file found locally wins; only when no such file exists is the name resolved against the
    // PathResolver download URL.
    if(null != super.installPath)
      file = new File(new File(super.installPath), filename);
    else
      file = new File(filename);
    byte [] bytes;
    if(file.exists())
      bytes = FileBytesReader.readFile(file);
    else
      {
      URL base = PathResolver.getUrl();
      bytes = new FileBytesReader().readUrl(base, filename, false).getBytes();
      }
    return bytes;
    }

  /** Get string settings */
  public final ConfigSettings getConfig()
    {
    return sessionConfig;
    }

  /** Fonts and image buttons of the dialogs */
  public StyleFactory getStyleFactory()
    {
    return getDefaultButtonFactory();
    }

  /** Buttons of the default style */
  public ButtonFactory getDefaultButtonFactory()
    {
    return getButtonFactory("");
    }

  /** Buttons of the style whose images are named with the prefix, e.g. "yellow-" */
  public synchronized ButtonFactory getButtonFactory(String prefix)
    {
    StyleFactory factory = loadedTemplates.get(prefix);
    if(null == factory)
      {
      factory = new ButtonFactory(getArchive(), prefix);
      loadedTemplates.put(prefix, factory);
      }
    return (ButtonFactory) factory;
    }

  /** Prepare the card access (sign unit factory); may be called more than once. */
  public void initialize()
    {
    sessionHandler.initialize();
    }

  /** True if the card takes a PIN that has not been verified yet */
  public boolean isPinRequired()
    {
    return sessionHandler.isPinRequired();
    }

  //-----------------------------------------------------
  // Login and SecRouter communication
  //-----------------------------------------------------

  /**
   * Set the listener that gets the card events; null removes it.
   */
  public void setSignUnitListener(SignUnitListener listener)
    {
    sessionHandler.setListener(listener);
    }

  /**
   * Start authentication.
   */
  public void startAuthentication()
    {
    sessionHandler.start();
    }

  /** Card reader API access to get a handle for the card in the inserted card reader
   * @return Connected card */
  public CardHandle getCard() throws CardException
    {
    return sessionHandler.getCard();
    }

  /** Returns true if an authentication was successful and is still valid */
  public boolean isLoggedIn()
    {
    return sessionHandler.isLoggedIn();
    }

  /** Start login with card certificate */
  public void startLoginWithCard() throws CardException, IOException
    {
    boolean registration = false;
    boolean exactRetry = false;
    String url = null;
    IssuerList issuers = null;
    boolean allowNoCard = false;
    boolean acceptWarnings = true;
    boolean interactive = true;
    SignUnitCallback callback = null;
    LoginCallback loginCallback = null;
    LoginOptions options = null;

    // Retrieve the last used SecSign ID username
    String prevSecSignIdUsername = SessionHandler.getPrevSecSignId(getDataDir());

    // Login with card
    sessionHandler.startLogin(options, prevSecSignIdUsername, allowNoCard, acceptWarnings, interactive, registration, exactRetry, url, issuers, callback, loginCallback);
    }

  /** Log in with a software certificate
   *  @param password Password belonging to the softkey */
  public void loginWithCertificate(SoftKeyCredentials credentials, String password) throws CardException, IOException
    {
    sessionHandler.login(credentials, password, null, null);
    }

  /** Verify the card's authentication PIN; null: entered at the reader or in a dialog */
  public void verifyPin(String pin) throws CardException
    {
    // Only the first sign unit (index 0) is used.
    sessionHandler.getSignUnit(0).verifyPin(sessionHandler, true, pin, false);
    }

  /** Sign data via the session handler
   * @return signed data */
  public byte[] signData(byte[] data, boolean registration) throws CardException
    {
    return sessionHandler.signData(data, registration);
    }

  /** Get the authentication certificate as a one-element array */
  public X509Cert[] getCertificates() throws CardException
    {
    // The array always has exactly one element, which may be null if the handler returns no
    // certificate.
    return new X509Cert[]{ sessionHandler.getAuthCertificate() };
    }

  /** Get days until certificate validity ends, -1 if unknown */
  public int getDaysUntilExpiry()
    {
    try
      {
      long today = new Date().getTime();

      X509Cert [] certs = getCertificates();
      X509Cert cert = (null == certs) ? null : certs[0];
      if(null == cert)
        return -1;
      Date notAfter = cert.getNotAfter();
      long milliSeconds = notAfter.getTime() - today;
      // Whole days rounded down, e.g. 36 hours left gives 1, and a certificate expired less than a
      // day ago gives -1.
      return (int) Math.floorDiv(milliSeconds, 1000L * 60 * 60 * 24);
      } catch(Exception e)
      {
      Log.logException(e);
      return -1;
      }
    }

  /**
   * Try to authenticate.
   * Reports an error if not successful.
   */
  public boolean tryLogin(String secSignIdUsername)
    {
    boolean authSuccessful = false;

    try
      {
      // Start login request using the received prev. SecSign ID username
      performLogin(secSignIdUsername, false);
      authSuccessful = true;
    } catch(CardException e)
      {
      String message = e.getMessage();
      Log.warn("tlsConnectAndShowNextPage failed: " + message);
      switch(e.getCode())
        {
        // Code 9 withdraws the login at the SecRouter and at the authenticator; every other code
        // is only logged and falls through to the error dialog.
        case 9:
          cancelLogin();
          break;
        default:
          Log.logException(e);
        }
      }

    if(!authSuccessful)
      {
      // Get error message dialog
      MessageDialog dlg;

      if(secSignIdUsername == null)
        {
          // Create error message dialog
          dlg = getProcessManager().showMessage(getWindow(), "Anmeldefehler",
                  "Ihre Anmeldung konnte nicht durchgef\u00fchrt werden.");
        }
        else
        {
          // Create error message dialog
          dlg = getProcessManager().showMessage(getWindow(), "SecSign ID Zuordnungsfehler",
                  "Ihre SecSign ID \"" + secSignIdUsername + "\" konnte nicht zugeordnet werden.");
        }
        // Close the dialog automatically later
        new DialogCloser(dlg).start();
        // Show the error dialog
        dlg.setVisible(true);
      }

    return authSuccessful;
    }

  /** Perform the full SecAuthenticator login protocol from sending the card
   * certificate and receiving the challenge to signing and returning a session
   * cookie */
  public String performLogin(String secSignIdUsername, boolean registration) throws CardException
    {
    Log.info("Start login at SecRouter " + host + ":" + port);
    X509Cert cert = sessionHandler.getAuthCertificate();
    byte[] certBytes = cert.getEncoded();
    Log.info("Sending the authentication certificate SN=" + cert.getSerialNumber() +
      " of " + cert.getIssuer().getDisplayName() + " to SecRouter.");
    // Any other reply type than InitResponse (also an ErrorMessage with code 1) is a CardException;
    // ErrorMessage replies other than code 1 already raised a CardException in sendMessage.
    SecRouterMessage response = sendMessage(new InitRequest(hasSessionId ? sessionId : null, certBytes));
    if(!(response instanceof InitResponse))
      throw new CardException("Unexpected reply of type " + response.getType() + " from SecRouter to the login request.");
    InitResponse initResponse = (InitResponse) response;

    // Get the challenge (which is the session ID) and set the session ID
    byte[] challenge = initResponse.getChallenge();
    // From here on every request uses the ID the SecRouter assigned, even when one was given at
    // construction.
    this.sessionId = initResponse.getSessionId();
    Log.info("SecAuthenticator session ID set by SecRouter to " + this.sessionId);

    // Return the challenge signed with the auth certificate
    byte[] signature;
    try
      {
      // The SecRouter challenge is signed with the card key; any failure turns into a
      // CardException so the login stops before the username is saved.
      signature = signData(challenge, registration);
      } catch(Exception e)
      {
      Log.logException(e);
      throw new CardException( "Cannot sign the session ID from SecRouter: " + e.getMessage());
      }

    // Save the SecSign ID username to a file
    if(null != secSignIdUsername)
      saveSecSignId(secSignIdUsername);

    Log.info("Returning the signed challenge value to SecRouter.");
    SecRouterMessage secRouterMsg = sendMessage(
      new ChallengeResponseMessage(this.sessionId, signature, targetPath));

    // When the challenge response was accepted, the client receives a session cookie
    if (secRouterMsg instanceof SessionCookieMessage)
      {
        SessionCookieMessage rcvdCookieMsg = (SessionCookieMessage) secRouterMsg;
        String cookie = rcvdCookieMsg.getCookie();
        Log.info("Received the session cookie from SecRouter.");

        return cookie;
      }

    // A reply that carries no cookie yields null rather than an exception.
    return null;
    }

  /** Start a SecSign ID login at the SecRouter with a SecSign ID and the SecSign ID server name & port */
  public AuthSession startSecSignIdLogin(String username, String serverName, Integer port)
    {
    try
      {
      // Here "port" is the SecSign ID server port argument; this.port is the SecRouter port.
      Log.info("Start SecSign ID login at SecRouter " + host + ":" + this.port + " with SecSign ID \"" + username + "\" of SecSign ID server " + serverName + ":" + port);

      if ((null == username) || (username.length() < 1))
        throw new CardException("SecSign ID login not possible since no SecSign ID given.");

      if ((null == serverName) || (serverName.length() < 1))
        throw new CardException("SecSign ID login not possible since no SecSign ID server name given.");

      if (null == port)
        throw new CardException("SecSign ID login not possible since no SecSign ID server port given.");

      // Send the login request with the SecSign ID username and the server name and port
      AuthSession secSignIdResp = (AuthSession) sendMessage(
        new SecSignIdLoginRequest(this.sessionId, username, serverName, port.intValue()));

      // Save the username of the SecSign ID
      saveSecSignId(username);

      return secSignIdResp;
      }
    catch (Exception ex)
      {
        Log.logException(ex);
        MessageDialog secSignIdLoginErrorDialog =
          getProcessManager().showMessage(getWindow(), "SecSign ID login error",
            "SecSign ID login could not be started: " + ex.getMessage());
        secSignIdLoginErrorDialog.show();
      }

    return null;
    }

  /** Query the state of the SecSign ID login from the SecRouter.
   * Exits the program if the query fails.
   */
  public AuthSessionState queryLoginState(boolean retrieveCookie)
    {
    try
      {
      Log.info("Querying the state of the SecSign ID login session " + sessionId + " at SecRouter " + host + ":" + port + ".");
      return (AuthSessionState) sendMessage(new LoginStateRequest(this.sessionId, retrieveCookie, targetPath));
      }
    catch (Exception ex)
      {
        Log.logException(ex);
        MessageDialog secSignIdLoginErrorDialog =
          getProcessManager().showMessage(getWindow(), "SecSign ID login error",
            "SecSign ID login failed: " + ex.getMessage());
        secSignIdLoginErrorDialog.show();
        // A failed state query ends the whole JVM after the dialog closes; the return below is
        // reached only in theory.
        System.exit(0);
      }

    return null;
    }

  /** Cancel the SecSign ID login at the SecRouter */
  public void cancelSecSignIdLogin()
    {
    try
      {
      Log.info("Canceling the SecSign ID login session " + sessionId + " at SecRouter " + host + ":" + port + ".");
      sendMessage(new CancelLoginRequest(this.sessionId));
      }
    catch (Exception ex)
      {
      Log.logException(ex);
      Log.warn("Could not cancel the SecSign ID login session " + sessionId + " at SecRouter " + host + ":" + port + ": " + ex.getMessage());
      }
    }

  /**
   * Send any command to the SecRouter
   * The message is parsed and encoded automatically.
   */
  public SecRouterMessage sendMessage(SecRouterMessage send) throws CardException
    {
    Log.debug("Sending a message of type " + send.getType() + " to SecRouter " + host + ":" + port);
    // Send message
    int timeout = 60000;
    Map headers = null;
    HttpExchange httpReply = null;
    try
      {
      // Every message is a POST of the binary payload to one fixed path on the SecRouter with a 60
      // second timeout.
      httpReply = new HttpPostRequest("https://" + host + ":" + port + "/~~~SecRouterMsg~~~"
        , timeout, headers, send.getPayload(), "application/octet-stream");
      httpReply.execute();
      }
    catch(java.io.IOException e)
      {
      throw new CardException("Could not send a message to SecRouter: " + e.getMessage());
      }

    // Check that the reply used a trusted certificate
    checkTlsCertificates(host, httpReply.getServerCertificates());

    // Read response command
    SecRouterMessage rcvd;
    try
      {
      byte [] reply = httpReply.getResponse().getBody();
      rcvd = SecRouterMessage.parse(reply);
      } catch(Exception e)
      {
      String error = "Could not read or parse the response message from SecRouter: " + e.toString();
      Log.logException(e);
      Log.warn(error);
      throw new CardException(error);
      }

    Log.debug("Received a message of type " + rcvd.getType() + " from SecRouter.");

    // When there was an error with the SecRouter,
    // return the error message instead of the expected success message
    if (rcvd instanceof ErrorMessage)
      {
        ErrorMessage errMessage = (ErrorMessage) rcvd;
	switch(errMessage.getReturnCode())
	  {
	  // An ErrorMessage with return code 1 is passed back to the caller as a normal reply; every
	  // other code is thrown.
	  case 1: // Return code 1 is not an error
		  break;
	  default:
		  String err = errMessage.getErrorMessage();
		  Log.warn("SecRouter returned an error message. Return code " + errMessage.getReturnCode() + ": " + err);
		  throw new CardException(err);
	  }
      }

    return rcvd;
    }

	/**
	 * Check the HTTPS certificate sent by the SecRouter against the configured trusted certificates
	 * or, if none are configured, against the trust store.
	 * @throws CardException When the server did not use a trusted certificate
	 */
	private final void checkTlsCertificates(String hostName, byte [][] certs) throws CardException
		{
		if(null == certs || certs.length < 1)
			throw new CardException("No SecRouter https certificate to check.");

		X509Cert cert = null;
		X509Cert [] intermediate = null;
		try
			{
			// Parse the server certificate and the further sent certificates
			cert = new X509Cert(certs[0]);
			// Index 0 is the server's own certificate, and the rest go to the intermediate array;
			// a single certificate gives an empty array.
			intermediate = new X509Cert[certs.length - 1];
			for(int i = 1; i < certs.length; i++)
				intermediate[i - 1] = new X509Cert(certs[i]);
			} catch(Exception e)
			{
			Log.logException(e);
			throw new CardException("Could not parse SecRouter's TLS certificates: " + e.getMessage());
			}

		// Compare with a configured exact certificate if any
		if(null != trustedCertificates && trustedCertificates.contains(new BytesKey(certs[0])))
			{
			Log.debug("SecRouter's certificate of " + cert.getIssuer().getDisplayName() + " is identical to a configured trusted certificate.");
			return;
			}

		// Check if we have any trusted certificate. If so, we will not check with the trust store.
		boolean hasTrustedCertificate = (null != trustedCertificates) && !trustedCertificates.isEmpty();
		// Once any trusted certificate is configured, only an exact match is accepted and the
		// trust store is never consulted.
		if(!hasTrustedCertificate)
			{
			// Check certificate against trust store
			CertPathValidator trustStore = getTrustStore();
			if(null != trustStore)
				{
                                // Check certificate by verifying the chain up to the trust center
				Vector errors = new Vector();
				Vector chain = new Vector();
				boolean netscapeCompatibility = false;
				boolean checkValidityDates = true;
				boolean fullChain = false;
				trustStore.addCertificates(intermediate);
				// A return value of 1 means the chain validated against the trust centers at the
				// current time, with validity dates checked.
				if(1 == trustStore.validate(cert, new Date(), errors, chain, netscapeCompatibility, checkValidityDates, fullChain))
					{
                                        // Check if the certificate fits the given host name
					for(String subjectName : cert.getSubjectAltNames())
						{
						if(HostNameMatcher.matches(hostName, subjectName))
							{
							Log.debug("SecRouter certificate of " + cert.getIssuer().getDisplayName() + " contains the subject name \""
								+ subjectName + "\" which matches the connected host name \"" + hostName + "\".");
							return;
							}
						}
					Log.error("SecRouter certificate of " + cert.getIssuer().getDisplayName() + " does not contain a subject name matching"
						+ " the connected host name \"" + hostName + "\".");
					} else
					{
					Log.error("SecRouter certificate of " + cert.getIssuer().getDisplayName() + " not accepted during certificate chain validation.");
					for(int i = 0; i < errors.size(); i++)
						Log.error((String) errors.get(i));
					}
				}
			}

		// Every path that did not return above ends here, so the method accepts only by returning
		// early.
		String certInfo = (hasTrustedCertificate) ? cert.toString() : "";
		String errorMsg = (hasTrustedCertificate) ? "SecRouter sent untrusted certificate "
			: "SecRouter's certificate not accepted, because no trusted certificate was configured or the configured URL failed. See above in the log.";
		Log.warn(errorMsg + certInfo);
		throw new CardException(errorMsg);
		}

  /** Create the trust store from the program archive on first use. */
  private final CertPathValidator getTrustStore()
    {
    JarArchive archive = getArchive();
    // The validator is built once and cached; with no archive, null is returned and chain
    // validation is skipped, which leads to rejection.
    if((null == trustStore) && (null != archive))
      {
      // Create a certificate stack loader for the program archive
      CertStackLoader loader = new CertStackLoader(archive);
      trustStore = new CertPathValidator(loader.loadCertStore());
      }
    return trustStore;
    }

  /** Encrypt message with a temporary ECDH key */
  public byte[] encryptMessage(byte [] message) throws CardException
    {
    Random random = sessionHandler.getRandom();
    int keySize = getConfig().getKeySize();

    byte [][] recipients = new byte [1][];
    // The only recipient is the certificate of the inserted card, so only that card can decrypt
    // the result.
    recipients[0] = sessionHandler.getDecryptCert().getEncoded();

    // Encrypt the data
    return EcdhCipher.encrypt(message, recipients, random, keySize);
    }

	/** Decrypt received message with the card.
	 * @return decrypted message
	 * @throws CardException if the message could not be decoded, was not encrypted for my card or could not be decrypted
	 */
	public byte[] decryptMessage(byte[] encryptedMessage, boolean registration) throws CardException
		{
		DerSequence ber;
		EnvelopedData enveloped;
		try
			{
			// Read the sequence
			ber = (DerSequence) Asn1Parser.parse(encryptedMessage);

			// Read the enveloped data
			enveloped = (EnvelopedData) new CmsBaseData(ber).getParsedContent();
			} catch(Exception e)
			{
			Log.logException(e);
			throw new CardException("The encrypted data could not be decoded: " + e.getMessage());
			} catch(OutOfMemoryError e)
			{
			Log.logException(e);
			throw new CardException("Not enough memory available to decode the encrypted data: " + e.getMessage());
			}

		// Find the encrypted key to be decrypted with the smart card
		int myKey = -1;
		X509Cert myCert = sessionHandler.getDecryptCert();
		for(int i = 0; i < enveloped.size(); i++)
			{
			Log.info("Wanted issuer=" + enveloped.getIssuer(i).getDisplayName() + ", SN=" + enveloped.getSerial(i));
			// The recipient is found by issuer DN plus serial number; the first match wins.
			if(myCert.getIssuerName().equals(enveloped.getIssuer(i)) && myCert.getSerialNumber().equals(enveloped.getSerial(i)))
				{
				myKey = i;
				break;
				}
			}
		if(0 > myKey)
			throw new CardException("The encrypted data are not encrypted for the inserted smart card but for"
				+ " issuer=" + myCert.getIssuerName().getDisplayName() + ", SN=" + myCert.getSerialNumber());

		// Decrypt the key with the smart card
		byte [] cardKey = enveloped.getEphemeralKey(myKey);
		byte [] key = null;
		// A present ephemeral key means ECDH key agreement through the card; otherwise the content
		// key is stored encrypted and the card decrypts it directly.
		if(null != cardKey)
			{
			// Decrypt the key with the SmartCard
			byte [] cardDecrypted = sessionHandler.decryptBytes(cardKey, registration);

			// Decrypt the key with ECDH
                        try
       				{
                                key = enveloped.decryptEcdh(myKey, cardDecrypted);
       				} catch(Exception e)
       				{
       				Log.logException(e);
       				throw new CardException("ECDH decryption failed: " + e.getMessage());
       				}
			} else
			{
			// Received an encrypted key
			byte [] ekey = enveloped.getEncryptedKey(myKey);
			// Decrypt the encrypted key with the smart card
			key = sessionHandler.decryptBytes(ekey, registration);
			}

		// Decrypt the data with the already decrypted key
                try
                	{
                	return enveloped.decrypt(key);
                	} catch(Exception e)
                	{
                	Log.logException(e);
                	throw new CardException("Decryption failed: " + e.getMessage());
                	}
		}

  /** User cancelled session */
  public void cancelLogin()
    {
    // Log for debugging
    Log.info("SecAuthenticator cancelled");
    // Report that the SecAuthenticator session has been cancelled by the user
    if (null == this.sessionId)
      {
        Log.warn("Could not inform the SecRouter that the user cancelled the log-in.");
      }
    else
      {
        try
          {
            // A cancel reports the instance as unregistered, while reportError sends the same
            // notification with false.
            boolean reportInstanceUnregistration = true;
            String errorMsg = null;
            sendMessage(new CancelNotification(this.sessionId,
              reportInstanceUnregistration, errorMsg));
          }
        catch (Exception ex)
          {
            Log.warn("Could not inform the SecRouter that the user cancelled the log-in: " + ex.getMessage());
          }
      }

        // Inform the authenticator
        authenticator.cancel();
    }

    /** Report an error message from the SecAuthenticator to the SecRouter */
    public void reportError(String errorMsg)
    {
      Log.info("SecAuthenticator error: " + errorMsg);

      // Report that the SecAuthenticator session reported an error
      if (null == this.sessionId)
        {
          Log.warn("Could not inform the SecRouter about the error occurred here in SecAuthenticator since no session ID is known.");
        }
      else
        {
          try
            {
              boolean reportInstanceUnregistration = false;
              sendMessage(new CancelNotification(this.sessionId,
                reportInstanceUnregistration, errorMsg));
            }
          catch (Exception ex)
            {
              Log.warn("Could not inform the SecRouter about the error occurred here in SecAuthenticator: " + ex.getMessage());
            }
        }

    }

  /** Full-qualified path on the file system to the prev. used SecSign ID username */
  private final String getPrevSecSignIdPath()
    {
    return getDataDir() + File.separator + "seltaToPrevSecSignID.txt";
    }

  /** Save the username of the used SecSign ID to a file */
  private final void saveSecSignId(String secSignIdUsername)
    {
    String secSignIdFilename = getPrevSecSignIdPath();

    try
      {
      FileBytesReader.writeFile(new File(secSignIdFilename), secSignIdUsername.getBytes("UTF-8"));
      }
    catch (Exception ex)
      {
      // The text says read, but this path is taken when writing fails; the failure is only logged.
      Log.warn("Could not read or decode the previously used SecSign ID username stored in " + secSignIdFilename + ": " + ex.getMessage());
      }
    }

  /** Load the username of a previously used SecSign ID from a file */
  public String loadSecSignId()
    {
    File secSignIdFile = new File(getPrevSecSignIdPath());

    if (secSignIdFile.exists())
      {
      try
        {
        return new String(FileBytesReader.readFile(secSignIdFile), "UTF-8");
        }
      catch (Exception ex)
        {
        Log.warn("Could not read or decode the previously used SecSign ID username stored in " + secSignIdFile.getAbsolutePath() + ": " + ex.getMessage());
        }
      }

    return null;
    }

  /**
   * Closes an error message dialog after 10s automatically.
   */
  class DialogCloser extends Thread
    {
    private MessageDialog dialog;

    /**
     * Create a message dialog closer.
     */
    public DialogCloser(MessageDialog dialog)
      {
      this.dialog = dialog;
      }

    @Override
    public void run()
      {
      try
        {
        // If interrupted, the dialog is closed early rather than left open.
        sleep(10000);
        } catch(InterruptedException e)
        {
        Log.warn("Sleep interrupted before closing SecAuthenticator's error message dialog: " + e.getMessage());
        }

      // Close the dialog on the event dispatch thread.
      Log.info("Closing SecAuthenticator's error message dialog.");
      // The dialog is hidden on the event dispatch thread as Swing requires; the Thread object is
      // only used as a Runnable here.
      SwingUtilities.invokeLater(new Thread(){
        @Override
        public void run()
          {
          dialog.setVisible(false);
          }
        });
      }
    }

  }
