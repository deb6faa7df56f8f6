package seltato;

/**
 * Told of the server name a TLS client asks for.
 */
public interface HandshakeListener {
	/**
	 * Called with the requested host name and the ClientHello data.
	 */
	void onServerName(String hostName, byte[] clientHelloData);
}
