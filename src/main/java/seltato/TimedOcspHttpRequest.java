package seltato;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Represents an HTTP OCSP Request, using an HTTP Post.
 */
public class TimedOcspHttpRequest extends TimedHttpPostRequest
{
	/**
	 * Constructor
	 * 
	 * @param url URL of the OCSP server (aka responder)
	 * @param proxyConfig the proxy configuration
	 * @param connectTimeoutInMilliseconds connect timeout value.
	 * @param readTimeoutInMilliseconds read timeout value.
	 * @param maximumRetries maximum number of retries.
	 * @param requestData the oscp byte request
	 * 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws CardException
	 */
	public TimedOcspHttpRequest(String url, ProxyConfig proxyConfig, 
			int connectTimeoutInMilliseconds, int readTimeoutInMilliseconds, int maximumRetries, byte[] requestData)
			throws MalformedURLException, IOException, CardException
	{
		// Uses the OCSP request content type with no extra headers; the final flag false retries
		// only failed connections, not replies with an HTTP error status.
		super(url, 
			proxyConfig, 
			connectTimeoutInMilliseconds, 
			readTimeoutInMilliseconds, 
			maximumRetries,
			null, 
			requestData,
			"application/ocsp-request",
			false);
	}
}
