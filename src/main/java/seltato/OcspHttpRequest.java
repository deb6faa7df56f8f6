package seltato;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Represents an HTTP OCSP Request, using an HTTP Post.
 */
public class OcspHttpRequest extends HttpPostRequest
{
	/**
	 * Create a new OCSP request object with an OCSP request as byte array.
	 */
	public OcspHttpRequest(String url, int timeoutInMilliSeconds, byte[] requestData) throws MalformedURLException,
			IOException, CardException
	{
		// Posts the bytes with the OCSP request content type and no extra headers.
		super(url, timeoutInMilliSeconds, null, requestData, "application/ocsp-request");
	}
}
