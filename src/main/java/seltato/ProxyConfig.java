package seltato;

/**
 * An HTTP proxy: plain http: requests go to it in absolute form, https: ones through CONNECT.
 */
public class ProxyConfig {
	private final String host;
	private final int port;

	/**
	 * Host and port are stored as given; port gets no range check.
	 */
	public ProxyConfig(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
