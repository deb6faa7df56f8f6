package seltato;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Asks an OCSP responder (RFC 6960) for the status of a certificate: builds the request for the
 * certificate and its issuer, posts it, checks the response's signature (by the issuer, or by a
 * responder certificate the issuer gave OCSP signing) and its freshness. Responses are kept in a
 * shared OcspCache and used again until their nextUpdate.
 */
public class OcspChecker {
	/** CardException code when no usable answer came (no connection, no response, status unknown). */
	static final int NO_ANSWER = 319;
	/**
	 * Allowed clock difference, five minutes, applied to both thisUpdate and nextUpdate.
	 */
	private static final long CLOCK_SKEW = 5 * 60 * 1000L;
	static final OcspCache CACHE = new OcspCache();

	private final String url;
	private final ProxyConfig proxy;
	private final int timeout;

	/**
	 * The trust centers and the server configuration are not needed: the issuer certificate
	 * given to checkRevocation is what the response must be signed under.
	 *
	 * @param timeout connect and read timeout in milliseconds
	 */
	public OcspChecker(Hashtable<CertRequest, TrustCenterAuthInfo> trustCenters, String url, ProxyConfig proxy,
			int timeout, ServerConfig serverConfig) {
		this.url = url;
		this.proxy = proxy;
		this.timeout = timeout;
	}

	public void checkRevocation(Certificate cert, X509Cert caCert, OcspResult result, CertPathValidator validator)
			throws CardException {
		CertId certId;
		byte[] request;
		try {
			certId = new CertId(cert.getSerialNumber(), caCert);
			// There is no nonce or other varying field, so the same certificate always gives the
			// same request bytes, which key the cache.
			DerSequence reqList = new DerSequence(true);
			DerSequence req = new DerSequence(true);
			req.add(certId.toAsn1());
			reqList.add(req);
			DerSequence tbsRequest = new DerSequence(true);
			tbsRequest.add(reqList);
			DerSequence ocspRequest = new DerSequence(true);
			ocspRequest.add(tbsRequest);
			request = ocspRequest.getEncoded();
		} catch (Exception e) {
			throw new CardException("Cannot build the OCSP request: " + e);
		}
		OcspResponseEntry cached = CACHE.getResponse(request);
		// A cached response past its nextUpdate gives false, and a new one is fetched.
		if (cached != null && evaluate(cached.getEncoded(), certId, caCert, result, true)) {
			return;
		}
		// Checked only after the cache, so cached answers still serve without a responder.
		if (url == null || url.isEmpty()) {
			throw new CardException(NO_ANSWER, "No OCSP responder configured");
		}
		byte[] response;
		try {
			TimedOcspHttpRequest post = new TimedOcspHttpRequest(url, proxy, timeout, timeout, 1, request);
			post.execute();
			response = post.getResponse().getBody();
		} catch (Exception e) {
			throw new CardException(NO_ANSWER, "No answer from OCSP responder " + url + ": " + e.getMessage());
		}
		// Only responses with a nextUpdate are cached, since only those can expire.
		if (evaluate(response, certId, caCert, result, false)) {
			CACHE.put(request, response);
		}
	}

	/**
	 * Checks a response and fills result. A cached response that is no longer fresh gives false;
	 * for a fresh response, false means it must not be cached.
	 */
	private static boolean evaluate(byte[] encoded, CertId certId, X509Cert caCert, OcspResult result, boolean cached)
			throws CardException {
		OcspResponseData response;
		try {
			response = new OcspResponseData(encoded);
		} catch (Exception e) {
			throw new CardException(NO_ANSWER, "Cannot parse the OCSP response: " + e.getMessage());
		}
		if (response.getResponseStatus() != 0) {
			throw new CardException(NO_ANSWER, "OCSP responder answered with status " + response.getResponseStatus());
		}
		// The signature is checked first, so no status is read from an unverified response.
		checkSignature(response, caCert);
		Date now = new Date();
		// Only the first single response matching the certificate counts.
		for (SingleResponse single : response.getResponses()) {
			if (!single.getCertId().matches(certId)) {
				continue;
			}
			Date next = single.getNextUpdate();
			// For example, nextUpdate 12:00 is still fresh at 12:04 but not at 12:06. A fresh
			// response without nextUpdate is used once; a cached one never.
			boolean fresh = single.getThisUpdate().getTime() <= now.getTime() + CLOCK_SKEW
				&& (next == null ? !cached : next.getTime() >= now.getTime() - CLOCK_SKEW);
			if (!fresh) {
				if (cached) {
					return false;
				}
				throw new CardException("OCSP response for serial " + certId.getSerialNumber() + " is not current");
			}
			// Result is filled before the unknown check, so it holds the status even when this
			// throws.
			result.set(encoded, single.getStatus(), single.getRevocationTime());
			if (single.getStatus() == CertStatus.UNKNOWN) {
				throw new CardException(NO_ANSWER, "OCSP responder does not know the certificate " + certId.getSerialNumber());
			}
			return next != null;
		}
		throw new CardException(NO_ANSWER, "OCSP response holds no status for serial " + certId.getSerialNumber());
	}

	/** The response must be signed by the issuer, or by a certificate the issuer made an OCSP signer. */
	private static void checkSignature(OcspResponseData response, X509Cert caCert) throws CardException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate ca = (X509Certificate) factory.generateCertificate(
				new ByteArrayInputStream(caCert.getDerEncoded()));
			if (verify(response, ca.getPublicKey())) {
				return;
			}
			for (byte[] der : response.getCertificates()) {
				X509Certificate signer = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
				// The first included certificate whose key verifies decides. If it lacks OCSP
				// signing by this issuer, no other certificate is tried.
				if (!verify(response, signer.getPublicKey())) {
					continue;
				}
				List<String> usage = signer.getExtendedKeyUsage();
				if (usage == null || !usage.contains("1.3.6.1.5.5.7.3.9")
						|| !signer.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
					throw new CardException("OCSP responder certificate is not authorised by the issuer");
				}
				// An expired or badly signed responder certificate falls to the generic catch
				// below.
				signer.verify(ca.getPublicKey());
				signer.checkValidity();
				return;
			}
		} catch (CardException e) {
			throw e;
		} catch (Exception e) {
			throw new CardException("Cannot check the OCSP response signature: " + e);
		}
		throw new CardException("The OCSP response signature is not valid");
	}

	/**
	 * Any failure, including a null or unresolvable algorithm OID, counts as not verified.
	 */
	private static boolean verify(OcspResponseData response, PublicKey key) {
		try {
			Signature s = Signature.getInstance(response.getSignatureAlgorithm().toDottedString());
			s.initVerify(key);
			s.update(response.getTbsResponseData());
			return s.verify(response.getSignature());
		} catch (Exception e) {
			return false;
		}
	}
}
