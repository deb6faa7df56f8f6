package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * An HTTP POST with its own connect and read timeouts (milliseconds), an optional proxy and
 * retries: a failed try is repeated up to maximumRetries times.
 */
public class TimedHttpPostRequest extends HttpPostRequest {
	private final int maximumRetries;
	private final boolean retryOnHttpError;

	/**
	 * @param retryOnHttpError whether a reply with a status other than 2xx is also retried; when
	 *        false only failures to connect, send or read are
	 */
	public TimedHttpPostRequest(String url, ProxyConfig proxyConfig, int connectTimeoutInMilliseconds,
			int readTimeoutInMilliseconds, int maximumRetries, Map headers, byte[] body, String contentType,
			boolean retryOnHttpError) throws MalformedURLException {
		super(url, readTimeoutInMilliseconds, headers, body, contentType);
		// proxy and connectTimeout are superclass fields, set after super().
		this.proxy = proxyConfig;
		this.connectTimeout = connectTimeoutInMilliseconds;
		this.maximumRetries = maximumRetries;
		this.retryOnHttpError = retryOnHttpError;
	}

	public void execute() throws IOException {
		// Tries run from 0 to maximumRetries: 2 gives 3 tries, and 0 or less gives one. There is
		// no delay between tries.
		for (int attempt = 0;; attempt++) {
			try {
				super.execute();
				return;
			} catch (IOException e) {
				// A response means the server did answer, so the failure came from its status.
				boolean httpError = getResponse() != null;
				if (attempt >= maximumRetries || (httpError && !retryOnHttpError)) {
					throw e;
				}
				// attempt + 2 is the number of the try about to start.
				Log.warn("HTTP POST to " + url + " failed, try " + (attempt + 2) + " of " + (maximumRetries + 1) + ": " + e.getMessage());
			}
		}
	}
}
