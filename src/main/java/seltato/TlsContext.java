/*
 * Runs the client side of a TLS connection over the given input and output streams. connect sends
 * the ClientHello through TlsHandshake and reads records until the handshake reports it is
 * finished. Along the way, readRecord passes handshake messages in, and TlsHandshake calls back
 * into the setters for version, suite and certificates. A ChangeCipherSpec in either direction
 * switches that direction to the pending suite and restarts its sequence number. Afterwards, the
 * stream views carry application data, and the read side is buffered in appData.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Map;

/**
 * The TLS record layer and connection state of a client connection: frames, protects and reads
 * records, feeds handshake messages to TlsHandshake and carries the application data.
 * Versions are minor numbers: 1 = TLS 1.0, 2 = TLS 1.1, 3 = TLS 1.2.
 */
public class TlsContext {
	private final InputStream in;
	private final OutputStream out;
	private final HandshakeParams params;
	private final TlsHandshake handshake;
	private final int minVersion;
	private final int maxVersion;
	// record version until the ServerHello sets the negotiated one
	private int version = 1;
	private int peerVersion;
	private String hostName;
	private String serverName;
	private InetAddress peerAddress;
	private Map<Integer, byte[]> peerExtensions;
	private X509Cert[] peerCertificates;
	private byte[][] receivedCertificates;
	private byte[][] peerCertificateBytes;
	/**
	 * The suite chosen by the handshake. It protects reading or writing only after a
	 * ChangeCipherSpec is received or sent.
	 */
	private CipherSuite pending;
	private CipherSuite readCipher;
	private CipherSuite writeCipher;
	/**
	 * Sequence numbers for each direction. They are passed to the cipher and reset to 0 at each
	 * ChangeCipherSpec.
	 */
	private long readSeq;
	private long writeSeq;
	/**
	 * Handshake bytes that do not yet form a whole message.
	 */
	private final ByteArrayOutputStream handshakeData = new ByteArrayOutputStream();
	/**
	 * Decrypted application data. Bytes before appPos have already been delivered.
	 */
	private byte[] appData = new byte[0];
	private int appPos;
	/**
	 * Set at end of stream or when the peer sends close_notify.
	 */
	private boolean closed;

	public TlsContext(InputStream in, OutputStream out, HandshakeParams params, int minVersion, int maxVersion) {
		this.in = in;
		this.out = out;
		this.params = params;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		// The handshake is told whether client credentials are configured.
		this.handshake = new TlsHandshake(this, params, params.getCredentials() != null);
	}

	public static String versionName(int version) {
		// For example, 0 gives "SSL 3.0", 1 gives "TLS 1.0" and 3 gives "TLS 1.2".
		return version < 1 ? "SSL 3.0" : "TLS 1." + (version - 1);
	}

	/**
	 * Runs the client handshake with the server, offering the session kept for it, and keeps the
	 * new session for the next connection.
	 */
	public void connect(String host, InetAddress peer) throws IOException {
		Object[] session = params.lookupSession(host, peer);
		// A stored session is {sessionId, state}, and state is read in the layout that
		// getSessionState produces. Without a stored session, the empty state passes null for the
		// suite and certificates.
		Object[] state = session == null ? new Object[3] : (Object[]) session[1];
		startHandshake(session == null ? null : (byte[]) session[0], host, peer, (CipherSuite) state[0],
			(X509Cert[]) state[1]);
		// One readRecord call may pass several handshake messages. End of stream before the
		// handshake finishes is an error.
		while (!handshake.isHandshakeFinished()) {
			if (!readRecord()) {
				throw new TlsException("The peer closed the connection during the TLS handshake");
			}
		}
		if (receivedCertificates == null) {
			// resumed: the peer sent no certificates this time
			peerCertificateBytes = (byte[][]) state[2];
		}
		// Every successful handshake stores its session id and the current state for the host and
		// peer.
		params.storeSession(handshake.getSessionId(), getSessionState(), host, peer, handshake.isKeyExchangeSent());
	}

	/** Sends a ClientHello (resuming when all of sessionId, suite and certificates are given). */
	public byte[] startHandshake(byte[] sessionId, String hostName, InetAddress peer, CipherSuite cachedSuite,
			X509Cert[] certificates) throws IOException {
		this.hostName = hostName;
		this.peerAddress = peer;
		handshake.sendClientHello(maxVersion, sessionId, cachedSuite, certificates, hostName, peer);
		return sessionId;
	}

	/** {CipherSuite, X509Cert[], byte[][] DER certificates} of the current session. */
	public Object[] getSessionState() {
		return new Object[] { pending, peerCertificates, peerCertificateBytes };
	}

	/** Reads and handles one record; false at the end of the stream. */
	private boolean readRecord() throws IOException {
		// A clean end of stream is accepted only before the first header byte. A header or body
		// that is cut off throws EOFException.
		byte[] header = readFully(5, true);
		if (header == null) {
			closed = true;
			return false;
		}
		int type = header[0] & 0xff;
		// The length is the big-endian 16-bit value in header bytes 3 and 4. For example, 0x40
		// 0x00 gives 16384.
		int len = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
		if (header[1] != 3 || len > 18432) {
			throw new TlsException("Not a TLS record: " + HexUtil.toHex(header));
		}
		byte[] data = readFully(len, false);
		if (readCipher != null) {
			try {
				// Once a read cipher is active, each record is opened with its type, the version
				// and the next sequence number. On failure an alert is sent before the exception
				// is rethrown.
				data = readCipher.open(type, version, readSeq++, data);
			} catch (TlsException e) {
				sendRecord(Alert.create(20, 2), 21);
				throw e;
			}
		}
		switch (type) {
			case 20:
				if (data.length != 1 || data[0] != 1) {
					throw new TlsException("Bad TLS change cipher spec record");
				}
				handshake.processChangeCipherSpec();
				// Reading switches to the pending suite only here, and its sequence number
				// restarts at 0.
				readCipher = pending;
				readSeq = 0;
				break;
			case 21:
				if (data.length != 2) {
					throw new TlsException("Bad TLS alert record");
				}
				// data[0] is the level, where 1 means a warning, and data[1] is the alert number.
				// Alert 0 closes the connection at any level. Any other alert throws unless its
				// level is 1, in which case it is only logged.
				if (data[1] == 0) {
					closed = true;
				} else if (data[0] != 1) {
					throw new TlsException("TLS alert " + (data[1] & 0xff) + " from the peer");
				} else {
					Log.warn("TLS warning alert " + (data[1] & 0xff) + " from the peer");
				}
				break;
			case 22:
				handshakeData.write(data);
				handleHandshakeData();
				break;
			case 23:
				if (!handshake.isHandshakeFinished()) {
					throw new TlsException("TLS application data before the handshake finished");
				}
				// Unread bytes stay ahead of the new data. For example, 3 unread bytes of 10 plus
				// a 5-byte record give an 8-byte buffer with appPos 0.
				byte[] rest = new byte[appData.length - appPos + data.length];
				System.arraycopy(appData, appPos, rest, 0, appData.length - appPos);
				System.arraycopy(data, 0, rest, appData.length - appPos, data.length);
				appData = rest;
				appPos = 0;
				break;
			default:
				throw new TlsException("Unknown TLS record type " + type);
		}
		return true;
	}

	/** Hands each complete handshake message to the handshake; a message may span records. */
	private void handleHandshakeData() throws IOException {
		byte[] buf = handshakeData.toByteArray();
		int i = 0;
		// Each message has a 4-byte header: a type byte and a 24-bit length. The loop stops at a
		// partial message; for example, 10 buffered bytes with length 20 wait for more records.
		while (buf.length - i >= 4) {
			int len = ((buf[i + 1] & 0xff) << 16) | ((buf[i + 2] & 0xff) << 8) | (buf[i + 3] & 0xff);
			if (buf.length - i < 4 + len) {
				break;
			}
			byte[] msg = new byte[4 + len];
			System.arraycopy(buf, i, msg, 0, msg.length);
			i += msg.length;
			if (msg[0] == 11) {
				// The raw certificate list of a Certificate message (type 11) is captured before
				// the handshake sees the message, so setPeerCertificates can pick it up.
				receivedCertificates = CertificateMessage.readList(java.nio.ByteBuffer.wrap(msg, 4, len));
			}
			handshake.handleMessages(msg, null);
		}
		// The unused tail, which may be a partial message, is kept for the next record.
		handshakeData.reset();
		handshakeData.write(buf, i, buf.length - i);
	}

	private byte[] readFully(int len, boolean eofAllowed) throws IOException {
		byte[] b = new byte[len];
		int n = 0;
		while (n < len) {
			int r = in.read(b, n, len - n);
			if (r < 0) {
				if (n == 0 && eofAllowed) {
					return null;
				}
				throw new EOFException("TLS record cut off");
			}
			n += r;
		}
		return b;
	}

	public void sendRecord(byte[] fragment, int contentType) throws IOException {
		int off = 0;
		do {
			// A fragment longer than 16384 bytes goes out as several records. The do-while sends
			// one record even for an empty fragment.
			int len = Math.min(16384, fragment.length - off);
			byte[] chunk = new byte[len];
			System.arraycopy(fragment, off, chunk, 0, len);
			off += len;
			if (writeCipher != null) {
				// The chunk is sealed with the next write sequence number and the params' random
				// source. The header then carries the sealed length.
				chunk = writeCipher.seal(contentType, version, writeSeq++, chunk, params.getRandom());
			}
			out.write(new byte[] { (byte) contentType, 3, (byte) version, (byte) (chunk.length >> 8), (byte) chunk.length });
			out.write(chunk);
		} while (off < fragment.length);
		out.flush();
	}

	/** Sends ChangeCipherSpec and starts protecting this side's records with the pending suite. */
	public void sendChangeCipherSpec() throws IOException {
		// The ChangeCipherSpec record itself still goes out under the old write cipher. Only the
		// records after it use the pending suite.
		sendRecord(new byte[] { 1 }, 20);
		writeCipher = pending;
		writeSeq = 0;
	}

	/** Application data from the peer. */
	public InputStream getInputStream() {
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				// Returns -1 at end of stream, and otherwise the byte as a value from 0 to 255.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				// Reads records until application data is available, handling handshake and alert
				// records on the way. Returns -1 once the connection is closed or the stream ends.
				while (appPos == appData.length) {
					if (closed || !readRecord()) {
						return -1;
					}
				}
				int n = Math.min(len, appData.length - appPos);
				System.arraycopy(appData, appPos, b, off, n);
				appPos += n;
				return n;
			}
		};
	}

	/** Application data to the peer, one record per write. */
	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				// The slice is copied, and each write call becomes one or more records of its own.
				byte[] data = new byte[len];
				System.arraycopy(b, off, data, 0, len);
				sendRecord(data, 23);
			}
		};
	}

	/** Sends close_notify unless the peer has closed already. */
	public void close() throws IOException {
		if (!closed) {
			// Only sends the alert. Neither underlying stream is closed.
			sendRecord(Alert.create(0, 1), 21);
		}
	}

	/** The peer's DER certificates as the handshake received them, leaf first. */
	public byte[][] getPeerCertificateBytes() {
		return peerCertificateBytes;
	}

	public String getHostName() {
		return hostName;
	}

	public InetAddress getPeerAddress() {
		return peerAddress;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getMaxVersion() {
		return maxVersion;
	}

	public int getMinVersion() {
		return minVersion;
	}

	public int getPeerVersion() {
		return peerVersion;
	}

	public void setPeerVersion(int peerVersion) {
		this.peerVersion = peerVersion;
	}

	public void setPeerCertificates(X509Cert[] certificates) {
		this.peerCertificates = certificates;
		// Stores the DER list of the last Certificate message. This works because that list is set
		// before the message reaches the handshake.
		this.peerCertificateBytes = receivedCertificates;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setPeerExtensions(Map<Integer, byte[]> extensions) {
		this.peerExtensions = extensions;
	}

	public CipherSuite getCipherSuite() {
		return pending;
	}

	public void setCipherSuite(CipherSuite suite) {
		// Sets only the pending suite. It takes effect for each direction at its ChangeCipherSpec.
		this.pending = suite;
	}
}
