/*
 * Runs one side of a TLS 1.0–1.2 handshake as a numbered state machine. On the client,
 * sendClientHello starts the run and moves to state 1. On the server, received messages are
 * processed from state 9 on. handleMessages splits incoming handshake bytes into messages and
 * checks each type against the current state. It then sends replies through the shared TlsContext
 * and derives keys with the TLS PRF. Three byte logs build up in parallel, and Finished and
 * CertificateVerify hash them. A change-cipher-spec reported through processChangeCipherSpec moves
 * the state to the one where a Finished is accepted.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.text.ParseException;

/**
 * Holds the state of a TLS handshake, either on the client or on the server side.
 */
class TlsHandshake {
	/**
	 * Step of the handshake. Client path: 0 initial, 1 hello sent, 2 ServerHello, 3 server
	 * Certificate, 4 ServerKeyExchange, 5 CertificateRequest, 6 ServerHelloDone handled, 7 peer
	 * change-cipher-spec, 8 finished. Server path: 9 waiting for ClientHello, 10 hello handled, 11
	 * ServerHelloDone sent, 12 client Certificate, 13 and 14 after ClientKeyExchange, 15 peer
	 * change-cipher-spec, 16 finished.
	 */
	private int state = 0;

	private TlsContext context;
	private SecureRandom random;
	private X509Cert[] serverCerts;
	private X509Cert[] clientCerts;
	/**
	 * Every received message, plus every message this side sends except its own Finished.
	 * sendFinished hashes it, so a Finished sent after the peer's Finished covers the peer's
	 * Finished.
	 */
	private ByteArrayOutputStream handshakeLog;
	/**
	 * Every message except a received Finished, but including this side's own Finished. It is
	 * hashed to check the peer's Finished, which covers everything the peer saw before sending it.
	 */
	private ByteArrayOutputStream finishedLog;
	/**
	 * Input to the CertificateVerify hash. It skips received Finished and CertificateVerify
	 * messages. It stops taking received messages once keyExchangeSent is true, and the sent
	 * CertificateVerify is never added.
	 */
	private ByteArrayOutputStream certVerifyLog;

	private ClientHello clientHello;
	private byte[] serverRandom;
	/**
	 * Set on the client by sendClientKeyExchange and on the server by processClientKeyExchange.
	 * generateKeys then feeds it into the master-secret derivation.
	 */
	private byte[] preMasterSecret;
	/**
	 * The 48-byte master secret. It is either derived by generateKeys(true) or copied from a
	 * cached suite when a session is resumed.
	 */
	private byte[] masterSecret;
	private byte[] sessionId;
	/**
	 * Session id offered for resumption in sendClientHello. A ServerHello echoing it switches the
	 * client to the abbreviated handshake.
	 */
	private byte[] resumeSessionId;
	private X509Cert[] resumeCerts;
	/**
	 * True during an abbreviated handshake. It changes which states processChangeCipherSpec
	 * accepts and who sends Finished first.
	 */
	private boolean resuming = false;
	/**
	 * The verify data the peer's Finished must match, filled by computeExpectedFinished just
	 * before the comparison.
	 */
	private byte[] expectedVerifyData;
	private int cipherSuite;
	/**
	 * The server's ephemeral EC key. It is set only after processServerKeyExchange has checked the
	 * signature, and it is required for an ECDHE ClientKeyExchange.
	 */
	private EcPublicKey serverKeyParams;
	/**
	 * Server-side ephemeral EC key pair. When non-null it selects the ECDH branch in
	 * processClientKeyExchange, and its curve is passed to the message parser.
	 */
	private EcKeyPair ecdhKeyPair;
	private HandshakeParams config;
	private Credentials localKeys;
	private boolean clientAuth;
	/**
	 * Non-null marks the server role. It picks the Finished labels, supplies the signer and
	 * resumable sessions, and is passed to cipherSuite.init.
	 */
	private SessionCache sessionCache;
	private Signer signer;
	private boolean requestClientCert;
	/**
	 * Becomes true when a CertificateVerify is sent or its hash is computed. From then on received
	 * messages no longer go into certVerifyLog.
	 */
	private boolean keyExchangeSent;
	/**
	 * HMAC instances reused by the TLS 1.0/1.1 PRF: SHA-1 for the second secret half, MD5 for the
	 * first.
	 */
	private Hmac hmacSha1  = new Hmac(new Sha1());
	private Hmac hmacMd5 = new Hmac(new Md5());

	public TlsHandshake(TlsContext context, HandshakeParams config, boolean clientAuth) {
		this.context = context;
		this.random = config.getRandom();
		this.localKeys = config.getCredentials();
		this.clientAuth = clientAuth;
		this.config =  config;
		// reset gives the three logs fresh, empty buffers, so it must run before any message is
		// logged.
		reset();
	}

	/**
	 * Clears all per-handshake data. It keeps state, configuration, keys, the session cache and
	 * the client-auth settings. state itself is not touched here.
	 */
	private final void reset() {
		handshakeLog = new ByteArrayOutputStream();
		finishedLog = new ByteArrayOutputStream();
		certVerifyLog = new ByteArrayOutputStream();
		resuming = false;
		serverCerts = null;
		clientCerts = null;
		clientHello = null ;
		serverRandom = null;
		preMasterSecret = null;
		masterSecret = null;
		sessionId = null;
		resumeSessionId = null;
		resumeCerts = null;
		expectedVerifyData = null;
		keyExchangeSent = false;
		cipherSuite = 0;
		serverKeyParams = null;
		ecdhKeyPair = null;
	}

	/**
	 * Processes a buffer that may hold several handshake messages, each with a 1-byte type and a
	 * 3-byte big-endian length. Each message is logged before it is parsed. It then drives one
	 * state transition, and a type not allowed in the current state throws. A type-0 message
	 * leaves the loop at once, and any bytes after it are not processed.
	 */
	public synchronized void handleMessages(final byte[] data, HandshakeListener listener)
			throws TlsException, IOException {
		int i = 0;

		while (i < data.length) {
			int type, len;

			type = data[i] & 0xff;
			boolean rightType = false;

			// Type 0 restarts the handshake, but only once a client handshake has finished (state
			// 8); in every other state it is just logged.
			if (type == 0) {
				// handshake restart requested by server
				if (this.state == 8) {
					Log.info("TLS server requested handshake restart");

					this.state = 0;
					byte[] sessId = null;
					// With client authentication configured, no session id is passed, so the new
					// handshake starts without resumption.
					if (null == this.localKeys || !this.clientAuth) {
						// Without client authentication the current session
						// may be reused for resumption.
						sessId = this.sessionId;
					}
					// reset clears sessionId as well, so the old id is saved in sessId first and
					// handed to startHandshake.
					reset();
					this.sessionId = this.context.startHandshake(sessId, this.context.getHostName(), this.context.getPeerAddress(), null, null);
					this.config.storeSession(this.sessionId, this.context.getSessionState(), this.context.getHostName(), this.context.getPeerAddress(), keyExchangeSent);
				} else {
					Log.warn("Ignored: TLS server requested handshake restart");
				}
				return;
			}

			// Example: length bytes 00 01 02 give (0<<16)|(1<<8)|2 = 258, so the whole message
			// including its header spans 262 bytes.
			len = (data[i + 1] & 0xff) << 16;
			len |= (data[i + 2] & 0xff) << 8;
			len |= data[i + 3] & 0xff;

			// The declared body plus the 4-byte header must fit into what is left of the buffer,
			// otherwise the fragment is rejected before anything is logged.
			if (data.length - i < len + 4) {
				throw new TlsException("TLS fragment too short " + (data.length - i) + " < " + len);
			}
			handshakeLog.write(data, i, len + 4);
			// Type 20 (Finished) stays out of finishedLog and certVerifyLog, and type 15
			// (CertificateVerify) stays out of certVerifyLog. The hashes over these logs must not
			// include the message they verify.
			if (type != 20) {
				finishedLog.write(data, i, len + 4);
				if (type != 15 && !keyExchangeSent) {
					certVerifyLog.write(data, i, len + 4);
				}
			}
			byte[] handshakeData = new byte[len];
			System.arraycopy(data, i + 4, handshakeData, 0, len);
			HandshakeMessage msg = null;
			try {
				// The flag is true for versions above 2 (TLS 1.2). The curve of this side's own
				// ECDH key, present only on the server after it sent its key exchange, lets the
				// parser read the client's EC point.
				msg = HandshakeMessage.parse(type, handshakeData, 2 < this.context.getVersion(), this.ecdhKeyPair == null ? null : this.ecdhKeyPair.getPublicKey().getCurve());
			} catch(TlsException e) {
				// A message that cannot be parsed gets a fatal alert on record type 21 before the
				// exception is passed on.
				context.sendRecord(Alert.create(10, 2), 21);
				throw e;
			}
			// i moves to the next message before the switch, so the loop goes on with the
			// following message after a successful transition.
			i += len + 4;
			switch (state) {
				case 1:
					if (type == 2) {
						rightType = true;
						state = 2;
						ServerHello serverHello = (ServerHello) msg;
						byte[] renegoInfo =  serverHello.getRenegotiationInfo();
						boolean hasRenegoExtension = false;
						if (null != renegoInfo) {
							hasRenegoExtension = true;
							// The server has sent the secure renegotiation
							// extension. Since no renegotiation is done, it
							// must be empty.
							if (0 < renegoInfo.length) {
								// This client does not support renegotiation.
								this.context.sendRecord(Alert.create(40, 2), 21);
								throw new TlsException("Server sent the secure TLS renegotiation extension with non empty verify_data. But renegotiation is not supported by this client.");
							}
						}
						if (hasRenegoExtension) {
							Log.debug("TLS server supports secure renegotiation.");
						}
						int serverVer = serverHello.getVersion();
						this.context.setPeerVersion(serverVer);
						int maxVer = this.context.getMaxVersion();
						// The lower of the server's version and the local maximum is used. For
						// example, a server offering 3 against a maximum of 2 gives 2, which is
						// then checked against the floor of 1 and the configured minimum.
						int negVer = Math.min(serverVer, maxVer);
						Log.debug("TLS server suggests " + TlsContext.versionName(serverVer) + ". This client supports " + TlsContext.versionName(maxVer) + ". Will use " + TlsContext.versionName(negVer) + ".");
						if(negVer < 1) {
							this.context.sendRecord(Alert.create(70, 2), 21);
							throw new TlsException("Server chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
						}
						if(negVer < this.context.getMinVersion()) {
							this.context.sendRecord(Alert.create(70, 2), 21);
							throw new TlsException("Cannot establish a TLS connection to the server since it only supports " + TlsContext.versionName(serverVer) + " whereas the configured minimum to accept is " + TlsContext.versionName(this.context.getMinVersion()) + ".");
						}
						this.context.setVersion(negVer);
						this.serverRandom = serverHello.getRandom();
						this.sessionId = serverHello.getSessionId();
						// Suites that are only legal with TLS 1.2 are rejected below when the
						// negotiated version is 2 or lower.
						boolean gte12 = (negVer > 2);
						this.cipherSuite = serverHello.getCipherSuite();
						if ((this.cipherSuite != 53)
							&& (this.cipherSuite != 47)
							&& (!gte12 || this.cipherSuite != 61)
							&& (!gte12 || this.cipherSuite != 60)
							&& (this.cipherSuite != 49171)
							&& (this.cipherSuite != 49172)
							&& (!gte12 || this.cipherSuite != 49191)
							&& (!gte12 || this.cipherSuite != 49199)
							&& (!gte12 || this.cipherSuite != 49200))
						{
							this.context.sendRecord(Alert.create(40, 2), 21);
							throw new TlsException("server chose illegal cipher suite " + this.cipherSuite);
						}
						// Resumption is taken only if the server echoes exactly the offered
						// session id. The cached master secret is kept, so keys are derived with
						// createMaster false and the server's change-cipher-spec is then expected
						// in state 2.
						if (null != this.resumeSessionId) {
							if (ArrayUtils.isEqual(this.sessionId, this.resumeSessionId)) {
								Log.info("Resuming old session");
								this.resuming = true;
								this.context.setPeerCertificates(this.resumeCerts);
								generateKeys(false);
							}
						}
					}
					break;
				case 2:
					if (type == 11) {
						rightType = true;
						state = 3;
						this.serverCerts = ((CertificateMessage) msg).getCertificates();
					}
					break;
				case 3:
					// After the server Certificate the next message is optional. A
					// ServerKeyExchange or CertificateRequest may come, or ServerHelloDone
					// directly, in which case no client certificate is sent.
					if (type == 12) {
						rightType = true;
						state = 4;
						processServerKeyExchange((ServerKeyExchange) msg);
					} else if (type == 13) {
						rightType = true;
						state = 5;
					} else if (type == 14) {
						rightType = true;
						state = 6;
						// Order matters: the key exchange fixes the premaster secret before
						// generateKeys, and the change-cipher-spec must go out before the Finished
						// it protects.
						sendClientKeyExchange();
						generateKeys(true);
						this.context.sendChangeCipherSpec();
						sendFinished();
					}
					break;
				case 4:
					if (type == 13) {
						rightType = true;
						state = 5;
					} else if (type == 14) {
						rightType = true;
						state = 6;
						sendClientKeyExchange();
						generateKeys(true);
						this.context.sendChangeCipherSpec();
						sendFinished();
					}
					break;
				case 5:
					if (type == 14) {
						rightType = true;
						state = 6;
						// After a CertificateRequest the client sends its Certificate and key
						// exchange, and, when it has a certificate, a CertificateVerify, then
						// change-cipher-spec and Finished.
						sendClientHandshake();
					}
					break;
				case 7:
					if (type == 20) {
						rightType = true;
						processFinished((Finished) msg);
						// In a resumed session the server sent its Finished first, so the client
						// answers with its own. In a full handshake the client already sent its
						// Finished, and only the peer certificates are stored.
						if (resuming) {
							this.context.sendChangeCipherSpec();
							sendFinished();
						} else {
							this.context.setPeerCertificates(this.serverCerts);
						}
						state = 8;
					}
					break;
				case 9:
					if (type == 1) {
						rightType = true;
						state = 10;
						this.clientHello = (ClientHello) msg;
						final String hostName = this.clientHello.getServerName();
						context.setServerName(hostName);
						// The listener gets the host name from the ClientHello together with the
						// whole raw buffer passed to handleMessages.
						if(hostName != null && listener != null)
							listener.onServerName(hostName, data);
						this.context.setPeerExtensions(this.clientHello.getExtensions());
						int[] cipherSuites = this.clientHello.getCipherSuites();
						byte[] sessionId = this.clientHello.getSessionId();
						int clientVersion = this.clientHello.getVersion();
						this.context.setPeerVersion(clientVersion);
						// The field requestClientCert is passed as the clientAuth parameter, so
						// server-side certificate requests follow setRequestClientCert, not the
						// constructor flag.
						processClientHello(cipherSuites, requestClientCert, sessionId, hostName, this.clientHello.getRenegotiationInfo());
					}
					break;
				case 11:
					// Without a client Certificate the key exchange leads to state 13. With one it
					// leads to state 14, where a CertificateVerify must follow.
					if (type == 16) {
						rightType = true;
						state = 13;
						processClientKeyExchange((ClientKeyExchange) msg);
					} else if (type == 11) {
						rightType = true;
						state = 12;
						this.clientCerts = ((CertificateMessage) msg).getCertificates();
					}
					break;
				case 12:
					if (type == 16) {
						rightType = true;
						state = 14;
						processClientKeyExchange((ClientKeyExchange) msg);
					}
					break;
				case 14:
					if (type == 15) {
						rightType = true;
						state = 13;
						// The client's certificates become the peer certificates only after their
						// CertificateVerify signature has been checked.
						processCertificateVerify((CertificateVerify) msg);
						context.setPeerCertificates(this.clientCerts);
					}
					break;
				case 15:
					if (type == 20) {
						rightType = true;
						state = 16;
						processFinished((Finished) msg);
						// In a resumed session the server's Finished was sent together with its
						// ServerHello, so nothing more is sent here.
						if (!resuming) {
							this.context.sendChangeCipherSpec();
							sendFinished();
						}
					}
					break;
			}
			// Any type that did not match the current state ends the handshake with an exception,
			// without an alert.
			if (!rightType) {
				throw new TlsException("TLS wrong handshake msg type "
						+ type + " for this state (" + state + ")");
			}
		}
	}

	/**
	 * Decides whether the server sends a CertificateRequest. It is read when the next ClientHello
	 * is processed.
	 */
	public void setRequestClientCert(boolean requestClientCert) {
		this.requestClientCert = requestClientCert;
	}

	/**
	 * Builds the server's reply to a ClientHello. It checks renegotiation_info, tries resumption
	 * from the session cache, and negotiates the version. It then picks a suite, unless resuming,
	 * and sends ServerHello. What follows is either the full server flight or, when resuming,
	 * keys, change-cipher-spec and Finished.
	 */
	private final void processClientHello(int[] cipherSuites, boolean clientAuth, byte[] sessionId, final String commonName, byte[] renegoInfo)
			throws TlsException, IOException
	{
		// Parse renegotiation indication information
        boolean hasRenegoExtension = false;
		if (null != renegoInfo) {
			hasRenegoExtension = true;
			// The client has sent the secure renegotiation extension. Since
			// no renegotiation is done, it must be empty.
			if (0 < renegoInfo.length) {
                // This server does not support renegotiation.
				this.context.sendRecord(Alert.create(40, 2), 21);
				throw new TlsException("Client sent the secure TLS renegotiation extension with non empty verify_data. But renegotiation is not supported by this server.");
			}
		}

		// Check if it wants to resume
		if (sessionId != null) {
			Log.debug("Client wants to resume session " + HexUtil.toHex(sessionId));

			// A cache hit returns the cached CipherSuite at index 0 and the peer certificates at
			// index 1. The session id, master secret and suite id are taken from it, and no new
			// suite is chosen.
			Object cachedObjs[] = this.sessionCache.lookup(sessionId);
			if (null != cachedObjs) {
				X509Cert certs[] = (X509Cert []) cachedObjs[1];
				Log.info("Resuming session " + HexUtil.toHex(sessionId));
				this.resuming = true;
				this.sessionId = sessionId;
				CipherSuite cachedSuite = (CipherSuite) cachedObjs[0];
				this.context.setPeerCertificates(certs);
				this.masterSecret = cachedSuite.getMasterSecret();
				this.cipherSuite = cachedSuite.getId();
			}
		}
		// Same version rule as on the client: the lower of peer and local maximum, refused below 1
		// or below the configured minimum.
		int clientVerMaj = this.context.getPeerVersion();
		int maxVer = this.context.getMaxVersion();
		int reqVer = Math.min(clientVerMaj, maxVer);
		Log.debug("TLS client suggests " + TlsContext.versionName(clientVerMaj) + ". This server supports " + TlsContext.versionName(maxVer) + ". Will use " + TlsContext.versionName(reqVer) + ".");
		if(reqVer < 1) {
			this.context.sendRecord(Alert.create(70, 2), 21);
			throw new TlsException("Client chose SSL 3.0 which is not supported any longer due to its POODLE vulnerability.");
		}
		if(reqVer < this.context.getMinVersion()) {
			this.context.sendRecord(Alert.create(70, 2), 21);
			throw new TlsException("Cannot establish a TLS connection to the client since it only supports " + TlsContext.versionName(clientVerMaj) + " whereas the configured minimum to accept is " + TlsContext.versionName(this.context.getMinVersion()) + ".");
		}
		// Check if it supports any of our ciphers in case we initiate a new session
		this.context.setVersion(reqVer);
		final boolean gte12 = (reqVer > 2);
		boolean isRsaAes256CbcShaSupported = false;
		boolean isRsaAes128CbcShaSupported = false;
		boolean isRsaAes256CbcSha256Supported = false;
		boolean isRsaAes128CbcSha256Supported = false;
		boolean isEcdheRsaAes256CbcShaSupported = false;
		boolean isEcdheRsaAes128CbcShaSupported = false;
		boolean isEcdheRsaAes128GcmSha256Supported = false;
		boolean isEcdheRsaAes128CbcSha256Supported = false;
		boolean isEcdheRsaAes256GcmSha384Supported = false;
		boolean isSafeRenegoSCSVSupported = false;

		// Check supported cipher suites
		for (int cipherSuite : cipherSuites) {
			if (cipherSuite == 53) {
				isRsaAes256CbcShaSupported = true;
			}
			else if (cipherSuite == 47) {
				isRsaAes128CbcShaSupported = true;
			}
			else if (gte12 && (cipherSuite == 61)) {
				isRsaAes256CbcSha256Supported = true;
			}
			else if (gte12 && (cipherSuite == 60)) {
				isRsaAes128CbcSha256Supported = true;
			}
			else if (cipherSuite == 49172) {
				isEcdheRsaAes256CbcShaSupported = true;
			}
			else if (cipherSuite == 49171) {
				isEcdheRsaAes128CbcShaSupported = true;
			}
			else if (cipherSuite == 49191) {
				isEcdheRsaAes128CbcSha256Supported = true;
			}
			else if (cipherSuite == 49199) {
				isEcdheRsaAes128GcmSha256Supported = true;
			}
			else if (cipherSuite == 49200) {
				isEcdheRsaAes256GcmSha384Supported = true;
			}
			else if (cipherSuite == 255) {
				isSafeRenegoSCSVSupported = true;
			}
		}
		int sel = 0;

		// Server preference runs from ECDHE over RSA key transport, each roughly from newer to
		// older MAC modes. Example: at version 3, a client offering 47 and 49171 gets 49171. With
		// none of the listed suites a fatal alert is sent.
		if (!this.resuming) {
			if (gte12 && isEcdheRsaAes128GcmSha256Supported) {
				sel = 49199;
			} else if (gte12 && isEcdheRsaAes128CbcSha256Supported) {
				sel = 49191;
			} else if (isEcdheRsaAes256CbcShaSupported) {
				sel = 49172;
			} else if (isEcdheRsaAes128CbcShaSupported) {
				sel = 49171;
			} else if (gte12 && isRsaAes256CbcSha256Supported) {
				sel = 61;
			} else if (gte12 && isRsaAes128CbcSha256Supported) {
				sel = 60;
			} else if (isRsaAes256CbcShaSupported) {
				sel = 53;
			} else if (isRsaAes128CbcShaSupported) {
				sel = 47;
			} else {
				this.context.sendRecord(Alert.create(71, 2), 21);
				throw new TlsException("Client chose unsupported cipher suite: " + HexUtil.toHex(cipherSuites));
			}
			this.cipherSuite = sel;
		}
		// Check, if the renegotiation info SCSV is present
		if (isSafeRenegoSCSVSupported) {
			Log.debug("TLS client supports secure renegotiation.");
			// An empty renegotiation_info is sent back when the client signalled support only
			// through the cipher-suite list.
			if (null == renegoInfo) {
				// Client has not sent any renegotiation extension, so send an
				// empty one
				renegoInfo = new byte[0];
			}
		}
		// 28 bytes are drawn for the server random, and the ServerHello builds the full random
		// from them. The value used later is read back from the ServerHello.
		byte[] serverRandom = new byte[28];
		try {
			this.random.nextBytes(serverRandom);
			if (!this.resuming) {
				// A new 32-byte random session id is made for a full handshake; a resumed one
				// keeps the id the client offered.
				this.sessionId = new byte[32];
				this.random.nextBytes(this.sessionId);
			}
		} catch (Exception e) {
			throw new TlsException("Could not get random numbers for server hello: " + e);
		}

		// The ServerHello goes into all three logs before it is sent. serverRandom is taken from
		// the message so later key derivation uses the exact bytes on the wire.
		ServerHello serverHello = new ServerHello(serverRandom, this.sessionId, this.cipherSuite, reqVer, null, renegoInfo);
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();

		serverHello.writeTo(hsData);
		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.serverRandom = serverHello.getRandom();
		this.context.sendRecord(buf, 22);
		if(!resuming) {
			// The signer is looked up by the server name from the client, and its certificates
			// form the Certificate message.
			this.signer = this.sessionCache.getSigner(commonName);
			CertificateMessage certMessage = new CertificateMessage(
				this.signer.getCertificates());
			hsData = new ByteArrayOutputStream();
			certMessage.writeTo(hsData);
			buf = hsData.toByteArray();
			this.handshakeLog.write(buf);
			this.finishedLog.write(buf);
			this.certVerifyLog.write(buf);
			this.context.sendRecord(buf, 22);
			// A ServerKeyExchange is sent only for ECDHE suites; RSA key transport needs none.
			if (CipherSuite.isEcdhe(this.cipherSuite)) {
				sendServerKeyExchange();
			}
			if (clientAuth) {
				sendCertificateRequest(gte12);
			}
			sendServerHelloDone();
		} else {
			// On resumption the cached master secret is reused, so only the key block is derived.
			// The server's Finished goes first, and the state stays 10 until the client's
			// change-cipher-spec.
			generateKeys(false);
			this.context.sendChangeCipherSpec();
			sendFinished();
		}
	}

	/**
	 * Makes an ephemeral EC key pair and signs its parameters together with both hello randoms
	 * using the server signer. It sends the result and keeps the key pair for
	 * processClientKeyExchange. The client must support secp256r1, and at TLS 1.2 also RSA with
	 * SHA-256; otherwise a fatal alert is sent.
	 */
	protected void sendServerKeyExchange()
			throws TlsException, IOException
	{
		if (!this.clientHello.supportsSecp256r1()) {
			this.context.sendRecord(Alert.create(71, 2), 21);
			throw new TlsException("Cannot initiate ECDHE since the client does not support the elliptic curve secp256r1. It should not say that it supports ECDHE cipher suites then.");
		}
		try {
			this.ecdhKeyPair = (new EcKeyPairGenerator()).generateKeyPair();
		} catch(Exception e) {
			throw new TlsException("ECDH server key generation failed: " + e.getMessage());
		}
		final boolean gte12 = (2 < this.context.getVersion());
		if (gte12) {
			if (!this.clientHello.supportsRsaSha256()) {
				this.context.sendRecord(Alert.create(71, 2), 21);
				throw new TlsException("Cannot initiate ECDHE since the client does not support RSA with SHA256.");
			}
		}
		// hash algorithm SHA256, signature algorithm RSA
		ServerKeyExchange serverKeyEx = new ServerKeyExchange(this.ecdhKeyPair.getPublicKey(), 23, gte12, 4, 1);
		byte[] hash = serverKeyEx.computeHash(this.clientHello.getRandom(), this.serverRandom);
		// The modulus length of the first signer certificate is the expected signature length.
		int keylen = this.signer.getCertificates()[0].getModulusByteLength();

		byte[] signature = this.signer.sign(hash);
		// Drop the leading byte if the signature is longer than the modulus
		if (signature.length > keylen) {
			byte b[] = new byte[keylen];

			System.arraycopy(signature, 1, b, 0, keylen);
			signature = b;
		}
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();
		serverKeyEx.writeTo(hsData, signature);
		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.context.sendRecord(buf, 22);
	}

	/**
	 * Sends a CertificateRequest, whose TLS 1.2 form is chosen by tls12, and logs it in all three
	 * logs.
	 */
	private final void sendCertificateRequest(boolean tls12) throws TlsException, IOException {
		CertificateRequest certReq = new CertificateRequest(tls12);
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();

		certReq.writeTo(hsData);
		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.context.sendRecord(buf, 22);
	}

	private final void sendServerHelloDone() throws TlsException, IOException {
		ServerHelloDone serverHelloDone = new ServerHelloDone();
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();

		serverHelloDone.writeTo(hsData);
		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.context.sendRecord(buf, 22);
		// Moving to 11 here is what lets handleMessages accept the client's Certificate or key
		// exchange next.
		this.state = 11;
	}

	/**
	 * Decrypts the RSA-encrypted premaster secret with the server signer. A failed decryption, a
	 * length other than 48, or wrong version bytes all lead on with 48 random bytes, not an error.
	 * The first two bytes are always set to 3 and the peer version at the end. Either way the
	 * result is 48 bytes that the handshake can continue with.
	 */
	private final byte[] decryptPreMaster(byte[] encPreMasterSecret) {
		byte[] preMasSecret = null;

		try {
			preMasSecret = this.signer.decrypt(encPreMasterSecret);
		} catch (Exception e) {
			Log.warn("Decrypt or PKCS#1 check failed for premaster-secret from client. "
					+ "Mismatch of my own key and certificate or possible Bleichenbacher attack. "
					+ e);
			// Continue the handshake with a random premaster secret instead
			// of aborting.
			preMasSecret = new byte[48];
			this.random.nextBytes(preMasSecret);
		}
		int ppmLen = preMasSecret.length;

		if (ppmLen != 48) {
			Log.warn("Unpadded premaster-secret from client has wrong length (" + ppmLen + "). Possible attack?");
			// Same handling as above
			preMasSecret = new byte[48];
			this.random.nextBytes(preMasSecret);
		}
		int clientMaj = preMasSecret[0] & 0xff;
		int clientMin = preMasSecret[1] & 0xff;
		int expectedMaj = 3;
		int expectedMin = this.context.getPeerVersion();
		// The second byte must equal the version number the client offered in its ClientHello, not
		// the negotiated one.
		if (clientMaj != expectedMaj || clientMin != expectedMin) {
			Log.error("Premaster-secret from client has wrong version (" + clientMaj + "." + clientMin + "). Possible Klima-Pokorny-Rosa attack?");
			// See preceding code for reasoning.
			preMasSecret = new byte[48];
			this.random.nextBytes(preMasSecret);
		}
		preMasSecret[0] = (byte) expectedMaj;
		preMasSecret[1] = (byte) expectedMin;

		return preMasSecret;
	}

	/**
	 * Starts a client handshake from state 0. Resumption is offered only when session id, cached
	 * suite and certificates are all non-null, and the cached master secret is kept for it. The
	 * suite list depends on the version passed in.
	 */
	public void sendClientHello(int version, byte[] sessionId, CipherSuite cachedSuite,
			X509Cert[] certificates, final String commonName, InetAddress peerIp) throws TlsException, IOException {
		if (this.state != 0) {
			throw new TlsException("Cannot send client hello in this state (" + this.state + ")");
		}
		if (sessionId != null && cachedSuite != null && certificates != null) {
			this.resumeSessionId = sessionId;
			this.resumeCerts = certificates;
			this.masterSecret = cachedSuite.getMasterSecret();
			Log.info("Trying to resume session " + HexUtil.toHex(sessionId));
		}
		final int suites[] =  new int[] {
			49199,
			49200,
			49191,
			49172,
			49171,
			61,
			60,
			53,
			47,
			255
		};
		// Without TLS 1.2 only suites usable with older versions are offered. Both lists end with
		// 255, the secure-renegotiation signal.
		final int suites10[] =  new int[] {
			49172,
			49171,
			53,
			47,
			255
		};
		final int supportedCipherSuites[] = (  version > 2 ) ? suites : suites10;
		// 28 bytes are drawn; as on the server, the hello message builds the full 32-byte random
		// that generateKeys later reads from clientHello.
		byte[] clientRandom = new byte[28];
		try {
			this.random.nextBytes(clientRandom);
		} catch (Exception e) {
			throw new TlsException("Could not get random numbers for client hello: " + e);
		}
		this.clientHello = new ClientHello(version, clientRandom,
			/* sessionId */ sessionId, supportedCipherSuites, commonName, peerIp, /* renegoInfo */ null);
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();
		this.clientHello.writeTo(hsData);

		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.context.sendRecord(buf, 22);
		this.state = 1;
	}

	/**
	 * Client flight after a CertificateRequest. It sends a Certificate, empty when there are no
	 * local keys or client auth is off, then the key exchange and keys. A CertificateVerify
	 * follows only if certificates were sent, then change-cipher-spec and Finished.
	 */
	protected void sendClientHandshake() throws TlsException, IOException {
		X509Cert certificates[] = null;
		if (null != this.localKeys && clientAuth) {
			certificates = localKeys.getCertificates();
		}
		CertificateMessage certMessage = new CertificateMessage(certificates);
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();
		certMessage.writeTo(hsData);
		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.context.sendRecord(buf, 22);

		// The key exchange must precede the CertificateVerify, because the verify hash covers
		// certVerifyLog, which by then includes the key exchange message.
		sendClientKeyExchange();
		generateKeys(true);
		// send cert verify only when we sent a non-empty cert
		if (null != certificates) {
			sendCertificateVerify();
		}
		this.context.sendChangeCipherSpec();
		sendFinished();
	}

	/**
	 * Sends the client's key exchange and sets the premaster secret. For ECDHE it makes a key pair
	 * on the server's curve and agrees with the verified server key. For RSA it hands 46 random
	 * bytes, the first server certificate and the local maximum version to ClientKeyExchange.
	 */
	protected void sendClientKeyExchange()
			throws TlsException, IOException
	{
		final boolean ecdh = CipherSuite.isEcdhe(this.cipherSuite);

		ClientKeyExchange clientKeyEx;

		if (ecdh) {
			if (null == this.serverKeyParams) {
				this.context.sendRecord(Alert.create(40, 2), 21);
				throw new TlsException("Server chose an ECDH cipher suite but did not send a server key exchange message.");
			}
			EcKeyPair clientKeys;
			try {
				clientKeys = this.serverKeyParams.getCurve().generateKeyPair();
				// The shared secret is the x-coordinate as a field element of fixed length, leading
				// zeros kept (RFC 8422 5.10).
				this.preMasterSecret = fieldElement(this.serverKeyParams.getCurve().agree(clientKeys.getPrivateKey(), this.serverKeyParams), this.serverKeyParams);
			} catch(Exception e) {
				this.context.sendRecord(Alert.create(40, 2), 21);
				throw new TlsException("ECDH key agreement on client side failed: " + e.getMessage());
			}
			clientKeyEx = new ClientKeyExchange(clientKeys.getPublicKey());
		} else {
			byte[] clientRandom = new byte[46];
			try {
				this.random.nextBytes(clientRandom);
			} catch (Exception e) {
				throw new TlsException("Could not get random numbers for client random: " + e);
			}
			clientKeyEx = new ClientKeyExchange(clientRandom, this.serverCerts[0], this.context.getMaxVersion());
		}
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();
		clientKeyEx.writeTo(hsData);
		byte[] buf = hsData.toByteArray();

		// For RSA the premaster secret is the one ClientKeyExchange assembled, read after the
		// message has been serialized.
		if (!ecdh) this.preMasterSecret = clientKeyEx.getPreMasterSecret();

		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.certVerifyLog.write(buf);
		this.context.sendRecord(buf, 22);
	}

	/**
	 * Signs certVerifyLog with the local keys. ECDSA uses a SHA-1 digest. RSA at TLS 1.2 uses a
	 * SHA-256 digest wrapped in DigestInfo; older RSA uses MD5 followed by SHA-1. The message is
	 * added to handshakeLog and finishedLog only, and keyExchangeSent then stops further
	 * certVerifyLog growth.
	 */
	protected void sendCertificateVerify()
			throws TlsException, IOException
	{
		final boolean gte12 = (2 < this.context.getVersion());
		final int keyLen = this.localKeys.getCertificates()[0].getModulusByteLength();
		byte[] certVerifyData = certVerifyLog.toByteArray();
		byte hash[] = null;
		if (this.localKeys.isEcdsa()) {
			Sha1 sha1 = new Sha1();
			sha1.update(certVerifyData);
			hash = sha1.digest();
		} else if (gte12) {
			Sha256 sha256 = new Sha256();
			sha256.update(certVerifyData);
			byte h[] = sha256.digest();
			hash = PkcsSignature.encodeDigestInfo(h);
		} else {
			Md5 md5 = new Md5();
			md5.update(certVerifyData);
			byte md5hash[] = md5.digest();
			Sha1 sha1 = new Sha1();
			sha1.update(certVerifyData);
			byte sha1hash[] = sha1.digest();

			// 36 bytes = the 16-byte MD5 digest followed by the 20-byte digest from Sha1.
			hash = new byte[36];
			System.arraycopy(md5hash, 0, hash, 0, 16);
			System.arraycopy(sha1hash, 0, hash, 16, 20);
		}
		byte[] sign = this.localKeys.sign(hash, false);

		// Drop the leading byte if the RSA signature is longer than the modulus
		if (!this.localKeys.isEcdsa() && sign.length > keyLen) {
			byte b[] = new byte[keyLen];

			System.arraycopy(sign, 1, b, 0, keyLen);
			sign = b;
		}
		// The algorithm ids sent in the message follow the hash chosen above for ECDSA and for TLS
		// 1.2 RSA.
		final int hashAlg = (this.localKeys.isEcdsa())
			? 2  // SHA1
			: 4; // SHA256
		final int sigAlg = (this.localKeys.isEcdsa())
			? 3  // ECDSA
			: 1; // RSA
		CertificateVerify certVerify = new CertificateVerify(sign, gte12, hashAlg, sigAlg);
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();
		certVerify.writeTo(hsData);
		byte[] buf = hsData.toByteArray();
		this.handshakeLog.write(buf);
		this.finishedLog.write(buf);
		this.context.sendRecord(buf, 22);
		keyExchangeSent = true;
	}

	/**
	 * Hashes handshakeLog with the suite's hash at TLS 1.2, or as MD5 followed by SHA-1 (36 bytes)
	 * below. It runs the PRF with the master secret to get 12 bytes of verify data. The label
	 * depends on the role, "server finished" when a session cache is set. The message is logged
	 * only in finishedLog.
	 */
	protected void sendFinished() throws TlsException, IOException {
		PublicKeyInfo hashFunction = null;
		byte[] buf = this.handshakeLog.toByteArray();
		boolean gte12 = (2 < this.context.getVersion());
		byte[] hash;
		if (gte12) {
			// Use the digest algorithm of the negotiated cipher suite
			hashFunction = this.context.getCipherSuite().createHash();
			hashFunction.update(buf);
			hash = hashFunction.digest();
		} else {
			Md5 md5 = new Md5();
			md5.update(buf);
			byte md5hash[] = md5.digest();
			Sha1 sha1 = new Sha1();
			sha1.update(buf);
			byte sha1hash[] = sha1.digest();

			hash = new byte[md5hash.length + sha1hash.length];
			System.arraycopy(md5hash, 0, hash, 0, md5hash.length);
			System.arraycopy(sha1hash, 0, hash, md5hash.length,
				sha1hash.length);
		}
		String label = null;
		if (null != this.sessionCache) {
			label = "server finished";
		} else {
			label = "client finished";
		}
		// The same suite hash serves as the PRF hash at TLS 1.2; null selects the split MD5/SHA-1
		// PRF of older versions.
		final byte[] verifyData = computeVerifyData(
			(gte12 ? this.context.getCipherSuite().createHash() : null),
			this.masterSecret, label, hash, 12);

		Finished finished = new Finished(verifyData);
		ByteArrayOutputStream hsData = new ByteArrayOutputStream();
		finished.writeTo(hsData);
		buf = hsData.toByteArray();
		this.finishedLog.write(buf);
		this.context.sendRecord(buf, 22);
	}

	/**
	 * Server side: gets the premaster secret either by ECDH with the client's point, when this
	 * server sent an ECDHE key exchange, or by RSA decryption. It then derives the master secret
	 * and key block.
	 */
	private final void processClientKeyExchange(ClientKeyExchange clientKeyEx)
			throws TlsException, IOException
	{
		if (null != this.ecdhKeyPair) {
			try {
				EcPublicKey clientPs = clientKeyEx.getPublicKey();
				this.preMasterSecret = fieldElement(this.ecdhKeyPair.getPublicKey().getCurve().agree(this.ecdhKeyPair.getPrivateKey(), clientPs), clientPs);
			} catch(Exception e) {
				this.context.sendRecord(Alert.create(40, 2), 21);
				throw new TlsException("ECDH key agreement on server side failed: " + e.getMessage());
			}
		} else {
			byte[] encPreMasSecret = clientKeyEx.getEncryptedPreMasterSecret();
			this.preMasterSecret = decryptPreMaster(encPreMasSecret);
		}
		generateKeys(true);
	}

	/**
	 * Derives the key block for the chosen suite id and installs the suite in the context. With
	 * createMaster it first makes the 48-byte master secret from the premaster secret and client
	 * random followed by server random. Both randoms must already be set and be at least 32 bytes.
	 */
	protected void generateKeys(boolean createMaster) throws TlsException {
		boolean gte12 = (2 < this.context.getVersion());
		byte[] seed = new byte[64];

		System.arraycopy(this.clientHello.getRandom(), 0, seed, 0, 32);
		System.arraycopy(this.serverRandom, 0, seed, 32, 32);

		CipherSuite cipherSuite = null;

		switch(this.cipherSuite) {
			case 47:
				cipherSuite = new TlsRsaWithAes128CbcSha();
				break;
			case 53:
				cipherSuite = new TlsRsaWithAes256CbcSha();
				break;
			case 60:
				cipherSuite = new TlsRsaWithAes128CbcSha256();
				break;
			case 61:
				cipherSuite = new TlsRsaWithAes256CbcSha256();
				break;
			case 49171:
				cipherSuite = new TlsEcdheRsaWithAes128CbcSha();
				break;
			case 49172:
				cipherSuite = new TlsEcdheRsaWithAes256CbcSha();
				break;
			case 49191:
				cipherSuite = new TlsEcdheRsaWithAes128CbcSha256();
				break;
			case 49199:
				cipherSuite = new TlsEcdheRsaWithAes128GcmSha256();
				break;
			case 49200:
				cipherSuite = new TlsEcdheRsaWithAes256GcmSha384();
				break;
			default:
				// Any suite id outside this switch stops key derivation. The hello checks only let
				// listed suites reach here.
				throw new TlsException("Unknown server chosen cipher suite " + this.cipherSuite);
		}

		Log.debug("TLS cipher = " + cipherSuite.toString());

		// createMaster is false only for resumption, where masterSecret was copied from the cache.
		if (createMaster) {
			PublicKeyInfo prfHash = (gte12) ? cipherSuite.createHash() : null;
			this.masterSecret = computeVerifyData(prfHash, this.preMasterSecret, "master secret", seed, 48);
		}
		int macLen = cipherSuite.getMacLength();
		int keyLen = cipherSuite.getKeyLength();
		int ivLength = cipherSuite.getIvLength();
		byte[] seed2 = new byte[64];

		// Key expansion uses the randoms in the opposite order: server random first, then client
		// random.
		System.arraycopy(this.serverRandom, 0, seed2, 0, 32);
		System.arraycopy(this.clientHello.getRandom(), 0, seed2, 32, 32);

		// Below version 3 (TLS 1.0 and 1.1), MAC keys of the MAC length are always derived. With a
		// value above 2, they are derived only when the suite declares a MAC key length.
		boolean writeMac = !gte12;
		// With TLS 1.2 a MAC key is derived if the suite has a MAC key length
		if (gte12 && 0 < cipherSuite.getMacKeyLength()) {
			writeMac = true;
		}
		// Example: below TLS 1.2 with a 20-byte MAC the MAC keys are 20 bytes. At TLS 1.2 they
		// take the suite's MAC key length, and the length is 0 when the suite declares none.
		int macKeyLen = (writeMac) ? ((gte12) ? cipherSuite.getMacKeyLength() : macLen) : 0;
		byte[] clientMacKey = (writeMac) ? new byte[macKeyLen] : null;
		byte[] serverMacKey = (writeMac) ? new byte[macKeyLen] : null;
		PublicKeyInfo prfHash = (gte12) ? cipherSuite.createHash() : null;
		// Block size = 2 × (MAC key + IV + key); AEAD suites have no MAC key but do get keys. For
		// example, a 20-byte MAC, 16-byte IV and 16-byte key give 2 × 52 = 104 bytes.
		byte[] masterKey = computeVerifyData(prfHash, this.masterSecret, "key expansion", seed2,
			2 * (macKeyLen
			+ ivLength
			+ keyLen));
		int keyptr = 0;
		byte[] clientKey = new byte[keyLen];
		byte[] serverKey = new byte[keyLen];
		byte[] clientIv = new byte[ivLength];
		byte[] serverIv = new byte[ivLength];

		// The block is cut in the order of RFC 5246 6.3: client MAC key, server MAC key, client
		// key, server key, client IV, server IV. Changing the order changes every derived key.
		if (writeMac) {
			System.arraycopy(masterKey, keyptr, clientMacKey, 0, macKeyLen);
			keyptr += macKeyLen;
			System.arraycopy(masterKey, keyptr, serverMacKey, 0, macKeyLen);
			keyptr += macKeyLen;
		}
		System.arraycopy(masterKey, keyptr, clientKey, 0, keyLen);
		keyptr += keyLen;
		System.arraycopy(masterKey, keyptr, serverKey, 0, keyLen);
		keyptr += keyLen;
		System.arraycopy(masterKey, keyptr, clientIv, 0, ivLength);
		keyptr += ivLength;
		System.arraycopy(masterKey, keyptr, serverIv, 0, ivLength);
		keyptr += ivLength;
		// The last flag is true on the server, where a session cache is set.
		cipherSuite.init(clientKey, serverKey, clientIv, serverIv,
			clientMacKey, serverMacKey, this.masterSecret,
			null != this.sessionCache);
		this.context.setCipherSuite(cipherSuite);
	}

	/**
	 * Rebuilds the hash the client signed in its CertificateVerify from certVerifyLog. At TLS 1.2
	 * the client's hash id selects SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512; any other id gets
	 * a fatal alert. Below TLS 1.2 it is SHA-1 for ECDSA and MD5 followed by SHA-1 for RSA. It
	 * also sets keyExchangeSent.
	 */
	protected byte[] computeCertVerifyHash(boolean ecdsa, int hashAlg)
			throws TlsException, IOException
	{
		byte[] certVerifyData = certVerifyLog.toByteArray();
		byte hash[] = null;
		boolean gte12 = (2 < this.context.getVersion());
		if (gte12) {
			PublicKeyInfo createdHash = null;
			switch (hashAlg) {
				case 2: // SHA1
					createdHash = new Sha1();
					break;
				case 3: // SHA224
					createdHash = new Sha224();
					break;
				case 4: // SHA256
					createdHash = new Sha256();
					break;
				case 5: // SHA384
					createdHash = new Sha384();
					break;
				case 6: // SHA512
					createdHash = new Sha512();
					break;
				default:
					this.context.sendRecord(Alert.create(51, 2), 21);
					throw new TlsException("Client cert verify: Client chose a hash alg not advertised in the CertificateRequest message " + hashAlg);
			}
			createdHash.update(certVerifyData);
			hash = createdHash.digest();
		} else {
			Sha1 sha1 = new Sha1();
			sha1.update(certVerifyData);
			byte sha1hash[] = sha1.digest();

			if (ecdsa) {
				hash = sha1hash;
			} else {
				Md5 md5 = new Md5();
				md5.update(certVerifyData);
				byte md5hash[] = md5.digest();
	
				hash = new byte[36];
				System.arraycopy(md5hash, 0, hash, 0, 16);
				System.arraycopy(sha1hash, 0, hash, 16, 20);
			}
		}
		keyExchangeSent = true;
		return hash;
	}

	/**
	 * Computes the verify data expected in the peer's Finished over finishedLog. It uses the same
	 * hash and PRF as sendFinished but the other role's label, e.g. "client finished" on the
	 * server.
	 */
	private final void computeExpectedFinished() {
		byte[] buf = this.finishedLog.toByteArray();
		boolean gte12 = (2 < this.context.getVersion());
		byte[] hash;
		if (gte12) {
			// Use the digest algorithm of the negotiated cipher suite
			PublicKeyInfo hashFunction = this.context.getCipherSuite().createHash();
			hashFunction.update(buf);
			hash = hashFunction.digest();
		} else {
			Md5 md5 = new Md5();
			md5.update(buf);
			byte md5hash[] = md5.digest();
			Sha1 sha1 = new Sha1();
			sha1.update(buf);
			byte sha1hash[] = sha1.digest();

			hash = new byte[md5hash.length + sha1hash.length];
			System.arraycopy(md5hash, 0, hash, 0, md5hash.length);
			System.arraycopy(sha1hash, 0, hash, md5hash.length,
				sha1hash.length);
		}
		String label = null;
		if (null != this.sessionCache) {
			label = "client finished";
		} else {
			label = "server finished";
		}
		this.expectedVerifyData = computeVerifyData((gte12 ? this.context.getCipherSuite().createHash() : null),
			this.masterSecret, label, hash, 12);
	}

	/**
	 * Checks a client CertificateVerify against the first client certificate. An RSA certificate
	 * has its signature raised to the public exponent modulo n and the DigestInfo decoded.
	 * Otherwise the ECDSA DER signature is checked. Any mismatch or parse error sends a fatal
	 * alert and throws.
	 */
	protected void processCertificateVerify(CertificateVerify certVerify)
			throws TlsException, IOException
	{
		boolean gte12 = (2 < this.context.getVersion());
		if (this.clientCerts.length == 0) {
			this.context.sendRecord(Alert.create(51, 2), 21);
			throw new TlsException("client cert verify: no cert");
		}
		X509Cert cert = this.clientCerts[0];
		EcPublicKey certKey = cert.getEcPublicKey();
		final boolean isECDSA = certKey != null;

		byte[] hash = computeCertVerifyHash(isECDSA, certVerify.getHashAlgorithm());
		byte[] signedHash = certVerify.getSignature();
		boolean verificationOk = false;
		if (!isECDSA) {
			BigInteger e = new BigInteger(1, cert.getPublicExponent());
			BigInteger n = new BigInteger(1, cert.getModulus());
			// modPow with the public exponent recovers the padded block; toByteArray may drop
			// leading zero bytes, and decodeDigestInfo receives the block as produced.
			byte[] x = new BigInteger(1, signedHash).modPow(e, n).toByteArray();
			byte[] decryptedHash = null;
			try {
				decryptedHash = PkcsSignature.decodeDigestInfo(x, gte12, null);
			} catch (ParseException pe) {
				this.context.sendRecord(Alert.create(51, 2), 21);
				throw new TlsException("Client RSA cert verify = " + HexUtil.toHex(x));
			}
			if (ArrayUtils.isEqual(hash, decryptedHash)) {
				Log.debug("Peer's RSA cert verify msg is ok.");
				verificationOk = true;
			} else {
				this.context.sendRecord(Alert.create(51, 2), 21);
				throw new TlsException("Client RSA cert verify: wrong hash "
						   + HexUtil.toHex(decryptedHash)
						   + ", expected was "
						   + HexUtil.toHex(hash)
						   + ". hashAlg=" + certVerify.getHashAlgorithm() + ", sigAlg=" + certVerify.getSignatureAlgorithm());
			}
		} else
		{
			try {
				DerSequence parsedSig = (DerSequence) Asn1Parser.parse(signedHash);
				EcdsaVerifier v = new EcdsaVerifier(cert.getEcPublicKey().getCurve());
				verificationOk = v.verifyDer(parsedSig, hash, certKey);
			} catch(ParseException pe) {
				this.context.sendRecord(Alert.create(51, 2), 21);
				throw new TlsException("Client ECDSA cert verify could not be checked: " + pe.getMessage());
			}
			if (verificationOk) {
				Log.debug("Peer's ECDSA cert verify msg is ok.");
			} else {
				this.context.sendRecord(Alert.create(51, 2), 21);
				throw new TlsException("Client ECDSA cert verify: wrong hash"
						   + ". hashAlg=" + certVerify.getHashAlgorithm() + ", sigAlg=" + certVerify.getSignatureAlgorithm());
			}
		}
	}

	/**
	 * Compares the peer's Finished with freshly computed verify data and throws on mismatch,
	 * without sending an alert.
	 */
	protected void processFinished(Finished finished) throws TlsException {
		this.computeExpectedFinished();
		if (ArrayUtils.isEqual(this.expectedVerifyData, finished.getVerifyData())) {
			return;
		}
		throw new TlsException("Peer's finished msg contains wrong verify data.");
	}

	/**
	 * Verifies the server's ECDHE parameters against the first server certificate using RSA, the
	 * only signature algorithm accepted at TLS 1.2. Only a matching hash over both randoms and the
	 * parameters stores the server key for the client key exchange.
	 */
	private final void processServerKeyExchange(ServerKeyExchange serverKeyEx)
			throws TlsException, IOException
	{
		byte[] signedHash = serverKeyEx.getSignature();

		if (null == this.serverCerts || this.serverCerts.length < 1 || null == this.serverCerts[0]) {
			throw new NullPointerException("No server cert available to verify the ServerKeyExchange message.");
		}

		boolean gte12 = (2 < this.context.getVersion());

		final int sigAlg = serverKeyEx.getSignatureAlgorithm();
		// Only RSA signatures are supported
		if (gte12) {
			if (sigAlg != 1) {
				this.context.sendRecord(Alert.create(51, 2), 21);
				throw new TlsException("Server key exchange contains the signature algorithm ID " + sigAlg + ". Only RSA is supported.");
			}
		}

		BigInteger e = new BigInteger(1, this.serverCerts[0].getPublicExponent());
		BigInteger n = new BigInteger(1, this.serverCerts[0].getModulus());
		byte[] x = new BigInteger(1, signedHash).modPow(e, n).toByteArray();
		byte[] decryptedHash = null;
		try {
			// The DigestInfo is decoded with the TLS 1.2 flag fixed to false, whatever the
			// negotiated version.
			decryptedHash = PkcsSignature.decodeDigestInfo(x, false, null);
		} catch (ParseException pe) {
			this.context.sendRecord(Alert.create(51, 2), 21);
			throw new TlsException("Server key exchange message count not be verified: "
					   + pe.getMessage() + ". Message=" + HexUtil.toHex(x));
		}
		byte[] hash = null;
		try {
			hash = serverKeyEx.computeHash(this.clientHello.getRandom(), this.serverRandom);
		} catch (TlsException te) {
			this.context.sendRecord(Alert.create(51, 2), 21);
			throw te;
		}
		if (ArrayUtils.isEqual(hash, decryptedHash)) {
			Log.debug("Peer's RSA server key exchange message verified.");
			this.serverKeyParams = serverKeyEx.getPublicKey();
		} else {
			this.context.sendRecord(Alert.create(51, 2), 21);
			throw new TlsException("Client RSA server key exchange verify: wrong hash "
					   + HexUtil.toHex(decryptedHash)
					   + ", expected was "
					   + HexUtil.toHex(hash)
					   + ". hashAlg=" + serverKeyEx.getHashAlgorithm() + ", sigAlg=" + sigAlg);
		}
	}

	/**
	 * Called when the peer's change-cipher-spec arrives; it moves to the state where a Finished is
	 * accepted. Client: 6 in a full handshake or 2 when resuming go to 7. Server: 13 or 14 in a
	 * full handshake, or 10 when resuming, go to 15. Anything else throws.
	 */
	public void processChangeCipherSpec() throws TlsException {
		if ((!this.resuming && this.state == 6)
				|| (this.resuming && this.state == 2)) {
			this.state = 7;
		} else if ((!this.resuming && this.state == 14)
				|| (!this.resuming && this.state == 13)
				|| (this.resuming && this.state == 10)) {
			this.state = 15;
		} else {
			throw new TlsException("rcvd CHG CIPH in wrong state (" + this.state + "), resume = " + this.resuming);
		}
	}

	/**
	 * States 8 and 16 are the final states of the client and server paths.
	 */
	public boolean isHandshakeFinished() {
		return (this.state == 8 || this.state == 16);
	}

	public byte[] getSessionId() {
		return this.sessionId;
	}

	/**
	 * True once a CertificateVerify has been sent or its hash computed. The restart path passes it
	 * to storeSession.
	 */
	public boolean isKeyExchangeSent() {
		return keyExchangeSent;
	}

	/**
	 * P_hash expansion of the TLS pseudo random function.
	 */
	public byte[] pHash(byte[] secret, byte[] seed, int verifyDataLength, Hmac prfHash) {
		// The output is built in chunks of the HMAC length; the last chunk is cut to fit.
		byte[] verifyData = new byte[verifyDataLength];
		byte[] outSeed = new byte[prfHash.getLength()];

		// As holds A(i) in front and the seed behind it, so each output chunk is HMAC over A(i) +
		// seed without a new concatenation.
		byte[] As = new byte[outSeed.length + seed.length];
		System.arraycopy(seed, 0, As, As.length-seed.length, seed.length);

		byte[] nextAS = seed;
		// Example: 104 bytes with 20-byte SHA-1 HMAC take six rounds, the last copying 4 bytes; 12
		// bytes with SHA-256 take one round.
		for (int i = 0; i < verifyDataLength; i += outSeed.length) {
			nextAS = prfHash.mac(nextAS, secret);
			System.arraycopy(nextAS, 0, As, 0, nextAS.length);

			byte[] np = prfHash.mac(As, secret);
			System.arraycopy(np, 0, verifyData, i, Math.min(outSeed.length,verifyDataLength-i));
		}
		return verifyData;
	}

	private final byte[] prfSha1(byte[] secret, byte[] seed, int verifyDataLength) {
		return pHash(secret, seed, verifyDataLength, hmacSha1);
	}

	private final byte[] prfMd5(byte[] secret, byte[] seed, int verifyDataLength) {
		return pHash(secret, seed, verifyDataLength, hmacMd5);
	}


	private final byte[] prfWithHash(PublicKeyInfo funcHash, byte[] secret, byte[] seed, int verifyDataLength) {
		return pHash(secret, seed, verifyDataLength, new Hmac(funcHash));
	}

	/**
	 *   PRF(secret, label, seed) = P_<hash>(secret, label + seed)
	 *
	 *   P_hash(secret, seed) = HMAC_hash(secret, A(1) + seed) +
                          HMAC_hash(secret, A(2) + seed) +
                          HMAC_hash(secret, A(3) + seed) + ...
	 * where + indicates concatenation.

      A() is defined as:

         A(0) = seed
         A(i) = HMAC_hash(secret, A(i-1))
	 */
	private final byte[] computeVerifyData(final PublicKeyInfo prfHash,
			byte[] secret, final String label, byte[] seed, int verifyDataLength)  {
		// Take the secrets, split them into two halves S1 and S2.
		final int halfLen = (secret.length+1) / 2;
		final byte[] S1 = new byte[halfLen];
		final byte[] S2 = new byte[halfLen];
		System.arraycopy(secret, 0, S1, 0, halfLen);
		System.arraycopy(secret, secret.length-halfLen, S2, 0, halfLen);
		// Append the label and the hash seed to the seed
		byte[] labelAndSeed = null;
		try {
			byte[] labelBytes = label.getBytes("UTF-8");
			labelAndSeed = new byte[labelBytes.length + seed.length];
			System.arraycopy(labelBytes, 0, labelAndSeed, 0, labelBytes.length);
			System.arraycopy(seed, 0, labelAndSeed, labelBytes.length, seed.length);
		} catch(UnsupportedEncodingException ue) {
			throw new IllegalStateException("JVM does not know UTF-8: " + ue.getMessage());
		}

		byte[] verifyData = null;

		// If the supplied prfHash function is null, use the MD5 and SHA1 variant...
		if (null == prfHash) {
			byte[] md5Data = prfMd5(S1, labelAndSeed, verifyDataLength);
			byte[] sha1Data = prfSha1(S2, labelAndSeed, verifyDataLength);

			verifyData = md5Data;
			for (int i = 0; i < verifyData.length; ++i) {
				verifyData[i] ^= sha1Data[i];
			}
		}
		else {
			// With a given hash the whole secret is used, as in TLS 1.2.
			verifyData = prfWithHash(prfHash, secret, labelAndSeed, verifyDataLength);
		}
		return verifyData;
	}

	/** The shared x-coordinate as a field element as long as the key's coordinates. */
	private static byte[] fieldElement(BigInteger x, EcPublicKey key) {
		// Coordinate length is half the encoded point minus its leading byte; a 65-byte encoding
		// gives 32.
		int len = (key.getEncoded().length - 1) / 2;
		byte[] b = x.toByteArray();
		byte[] out = new byte[len];
		// toByteArray may add a sign byte or yield fewer bytes. Keeping the last n bytes
		// right-aligned in out drops the sign byte and left-pads with zeros, e.g. 33 bytes become
		// 32 and 31 bytes get one leading zero.
		int n = Math.min(len, b.length);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

    /**
     * Returns length bytes drawn from the configured random source.
     */
    protected byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
    }
}
