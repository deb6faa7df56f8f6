package seltato;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * What a TLS handshake draws on: the random source, the client's own key (or null) and the
 * sessions kept for resumption, one per host and address.
 */
public class HandshakeParams {
	private final SecureRandom random;
	private final Credentials credentials;
	private final Map<String, Object[]> sessions = new HashMap<String, Object[]>();

	public HandshakeParams(SecureRandom random, Credentials credentials) {
		this.random = random;
		this.credentials = credentials;
	}

	public SecureRandom getRandom() {
		return random;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Keeps a session ({CipherSuite, X509Cert[]} as state) for the next connection to the peer. A
	 * session in which this side signed with its own key (keyExchangeSent) is not offered again.
	 */
	public synchronized void storeSession(byte[] sessionId, Object[] state, String host, InetAddress peer,
			boolean keyExchangeSent) {
		// The key is host plus peer address; a null peer gives "host/", one entry for all
		// address-less connections to that host.
		String key = host + "/" + (peer == null ? "" : peer.getHostAddress());
		// A missing or empty id, a missing state, or a session where this side sent its own key
		// removes the entry, so it is not resumed.
		if (sessionId == null || sessionId.length == 0 || state == null || keyExchangeSent) {
			sessions.remove(key);
		} else {
			sessions.put(key, new Object[] { sessionId, state });
		}
	}

	/** {sessionId, state} of the stored session for the peer, or null. */
	synchronized Object[] lookupSession(String host, InetAddress peer) {
		// Built the same way as the key in storeSession.
		return sessions.get(host + "/" + (peer == null ? "" : peer.getHostAddress()));
	}
}
