package seltato;

/**
 * The server side's key and its session store. This store keeps no sessions, so every client
 * gets a full handshake.
 */
public class SessionCache {
	private final Signer signer;

	public SessionCache(Signer signer) {
		this.signer = signer;
	}

	/** {CipherSuite, X509Cert[]} of a stored session, or null. */
	public Object[] lookup(byte[] sessionId) {
		// Always null, so every attempt at resumption ends in a full handshake.
		return null;
	}

	/** The key to answer with for the server name the client asked for (one for all names). */
	public Signer getSigner(String serverName) {
		// serverName is ignored. Every name gets the same signer.
		return signer;
	}
}
