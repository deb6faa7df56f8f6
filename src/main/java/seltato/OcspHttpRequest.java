package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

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
		super(url, timeoutInMilliSeconds, (Map) null, requestData, "application/ocsp-request");
	}
}
