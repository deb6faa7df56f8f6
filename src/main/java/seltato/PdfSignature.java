package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A parsed PDF signature. 
 * It consists of the signature itself, the signed bytes of the PDF file that
 * this signature signs and a OCSP data cache.
 * After creating an instance of this class one can verify the signature as well
 * as the included certificate.
 */
public class PdfSignature {
	private byte[] contents;
	private int firstOffset, firstLength, secondOffset, secondLength;
	private byte[] signedBytes;

	/** The encoded PKCS7 signature of this PDF signature */
	private CmsSignedData pkcs7;

	/** The contained certificates in this PDF signature */
	private X509Cert certificates[];

	/** Cache for OCSP responses embedded in the PDF Security Store */
	private OcspCache ocspCache = new OcspCache();

	private PdfDictionary dictionary;
	private byte[] encodedSignature, certificateBytes;
	private byte[] timestampToken;
	private Date signDate;
	private String subFilter;
	private int signatureNumber;
	private boolean wholeDocument;

	public PdfSignature(byte[] contents, int firstOffset, int firstLength, int secondOffset, int secondLength,
			byte[] signedBytes, CmsSignedData pkcs7, byte[] encodedSignature, byte[] certificateBytes,
			X509Cert[] supplied, OcspResponseData[] dssResponses, int signatureNumber, Date signDate, String subFilter,
			PdfDictionary dictionary, boolean wholeDocument) throws ParseException {
		super();
		this.contents = contents;
		this.firstOffset = firstOffset;
		this.firstLength = firstLength;
		this.secondOffset = secondOffset;
		this.secondLength = secondLength;
		this.signedBytes = signedBytes;
		this.certificateBytes = certificateBytes;
		this.pkcs7 = pkcs7;
		this.signDate = signDate;
		this.signatureNumber = signatureNumber;
		this.encodedSignature = encodedSignature;
		this.dictionary = dictionary;
		this.wholeDocument = wholeDocument;
		// A missing or empty SubFilter defaults to detached PKCS7.
		if (subFilter == null || subFilter.length() < 1) {
			this.subFilter = "adbe.pkcs7.detached";
		} else {
			this.subFilter = subFilter;
		}
		if (this.subFilter.equals("ETSI.RFC3161")) {
			// For RFC 3161 document timestamps the encoded signature itself is the timestamp
			// token.
			timestampToken = this.encodedSignature;
		}
		
		final X509Cert[] signerCertificates = pkcs7.getSigners();
		final int cntSigers = (signerCertificates == null) ? 0 : signerCertificates.length; 
		final int cntOuters = (supplied == null) ? 0 : supplied.length; 
		// Signer certificates come first, then supplied ones, e.g. 2 signers and 3 supplied give
		// slots 0-1 signers and 2-4 supplied.
		certificates = new X509Cert[cntSigers+cntOuters];
		for(int i = 0; i < certificates.length; i++) {
			X509Cert cert = null;
			if (null != signerCertificates) {
				if (i < signerCertificates.length) 
					cert = signerCertificates[i];
			}
			if (null != supplied) {
				if (i >= cntSigers) 
					cert = supplied[i - cntSigers];
			}
			certificates[i] = cert;
		}
		
		if (dssResponses != null) 
		{
			// Scan all OCSP responses for suitable entries
			for (OcspResponseData response : dssResponses)
			{				
				// Only DSS responses with exactly one certificate status are used; others are
				// logged and skipped.
				final SingleResponse[] singleResponses = response.getResponses();			
				if (null == singleResponses) {
					Log.notice("Ignoring OCSP response from PDF's Document Security Store since there is no cert status in it: "+response.toString());
					continue;
				} else if (singleResponses.length!=1) {
					Log.notice("Ignoring OCSP response from PDF's Document Security Store since there are "+singleResponses.length+" cert status in it: "+response.toString());
					continue;
				}
				
				final SingleResponse singleResponse = singleResponses[0];								
				certSearch : for (X509Cert signingCert : certificates)
				{											
					// A response is matched by serial number, then by issuer name hash computed
					// with the response's hash algorithm.
					final CertId certId = singleResponse.getCertId();
					final byte[] nameHash = certId.getIssuerNameHash();					
					if (certId.getSerialNumber().equals(signingCert.getSerialNumber()))
					{
						final PublicKeyInfo pki = PublicKeyInfoParser.parse(certId.getHashAlgorithm().getAlgorithm());
						// If hashing the issuer name fails the error is logged and the response is
						// not assigned to this certificate.
						try { pki.update(signingCert.getIssuer().getEncoded()); } catch(Exception e) {Log.notice("Ignoring OCSP response from PDF's Document Security Store due to issuer name error: "+e.getMessage()); continue;}
						if (ArrayUtils.areEqual(pki.digest(), nameHash))
						{
							Log.info("Assigned OCSP responses from PDF's DSS to the certificate of "+signingCert.getIssuer().getName());
							ocspCache.put(signingCert.getEncoded(), response.getEncoded());
							// Each response is stored for the first matching certificate only,
							// keyed by that certificate's encoding, as getOcspFor looks it up.
							break certSearch;
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieve the message digest of the first signer. For the
	 * adbe.x509.rsa_sha1 subfilter null is returned.
	 * 
	 * @return The message digest
	 */
	public byte[] getMessageDigest() throws IOException, ParseException {
		// The rsa_sha1 form has no PKCS7 signer info, so there is no message digest to return.
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			return null;
		return pkcs7.getMessageDigest(0);
	}

	/**
	 * Retrieve the signed data bytes used to generate the signature.
	 */
	public byte[] getSignedBytes() {
		return signedBytes;
	}

	/**
	 * @return the PKCS7 content of this PDF-signature
	 */
	public CmsSignedData getPkcs7() {
		return pkcs7;
	}

	/**
	 * Retrieve some arbitrary named string from the root element of the
	 * signature dictionary.
	 * 
	 * @param name
	 *            name of key to retrieve string from
	 * @return retrieved string, or the exception message if retrieval fails
	 */
	public String getDictionaryString(String name, final String encoding) {
		try {
			PdfObjectBase obj = dictionary.get(name);
			if (obj instanceof PdfTextObject)
				return ((PdfTextObject) obj).getValue(encoding);
			else
				return obj.toString();
		} catch (Exception e) {
			// Any failure, including a missing key, returns the exception message instead of a
			// value, so callers cannot tell a value from an error by type.
			return e.getMessage();
		}
	}

	/**
	 * Check whether some arbitrary string is set in the dictionary
	 * 
	 * @param name
	 *            name of key to search for
	 * @return result of lookup
	 */
	public boolean hasDictionaryKey(String name) {
		return dictionary.containsKey(name);
	}

	/**
	 * @return The Date set by the signer.
	 */
	public Date getSignDate() {
		return signDate;
	}

	/**
	 * Retrieve the signer info of the first signer.
	 * 
	 * @return the signer info
	 */
	public SignerInfo getSignedData() throws ParseException {
		return pkcs7.getSignerInfo(0);
	}

	/**
	 * @return the signers certificate in this signature.
	 */
	public X509Cert getSignerCertificate() throws ParseException {
		if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
			try {
				// For rsa_sha1 the signer certificate is parsed from the raw Cert bytes, not from
				// PKCS7.
				return new X509Cert(certificateBytes);
			} catch (IOException e) {
				throw new ParseException("PDF.getSignersCert: " + e, 0);
			}

		} else {
			final X509Cert[] signers = pkcs7.getSigners();
			return (signers == null || signers.length == 0) ? null : signers[0];
		}
	}

	/**
	 * @return null for adbe.x509.rsa_sha1 signatures, otherwise the value
	 *         from the PKCS7 signature.
	 */
	public String getSignerName() throws ParseException {
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			return null;
		else
			return pkcs7.getSerialNumberString(0);
	}

	/**
	 * @return null for adbe.x509.rsa_sha1 signatures, otherwise the value
	 *         from the PKCS7 signature.
	 */
	public String getSignerLocation() throws ParseException {
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			return null;
		else
			return pkcs7.getIssuerName(0);
	}

	/**
	 * @return Signer chain as strings, or null if it cannot be read.
	 */
	public String[] getSignerNames() {
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			try {
				return CmsSignedData.getSignerCertificateStrings(new X509Cert(certificateBytes), null);
			} catch (Exception e) {
				Log.error(e);
				return null;
			}
		else
			return pkcs7.getSignerChain(0);
	}

	public String getSignerReason() throws ParseException {
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			return null;
		else
			return pkcs7.getSignerName(0);
	}

	/**
	 * For X509 signatures null is returned.
	 */
	public CertificateHolder[] getSignatureTimeStamps() {
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			return null;
		else
			return pkcs7.getSignatureTimeStamps(0);
	}

	/**
	 * For X509 signatures null is returned.
	 */
	public CertificateHolder[] getReferenceTimeStamps() {
		if (getSubFilter().equals("adbe.x509.rsa_sha1"))
			return null;
		else
			return pkcs7.getReferenceTimeStamps(0);
	}

	/**
	 * Try to provide a matching OCSP response for a given cert.
	 * 
	 * @param certEncoded
	 *            The encoded certificate to look for.
	 * 
	 * @return an OCSP response or null if not available.
	 */
	public byte[] getOcspFor(byte[] certEncoded) {
		final byte[] cached = ocspCache.transform(certEncoded);
		// DSS responses found in the constructor take priority; the PKCS7 data is consulted only
		// when the cache has none.
		return (null == cached) ? embeddedOcsp(certEncoded) : cached;
	}

	/** adbe-revocationInfoArchival, the signed attribute with the CRLs [0] and OCSP responses [1] of a PDF signer */
	private static final byte[] REVOCATION_ARCHIVAL = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x2F, 0x01, 0x01, 0x08 };

	/** @return The OCSP response for the certificate in the first signer's signed attributes, or null. */
	private byte[] embeddedOcsp(byte[] certEncoded) {
		try {
			final SignedAttributes attrs = pkcs7.getSignerInfoCount() == 0 ? null : pkcs7.getSignerInfo(0).signedAttributes;
			final SignedAttribute archival = attrs == null ? null : attrs.find(REVOCATION_ARCHIVAL);
			if (archival == null)
				return null;
			final X509Cert cert = new X509Cert(certEncoded);
			final DerSequence info = (DerSequence) ((DerSequence) archival.getValue()).get(0);
			for (int i = 0; i < info.size(); i++) {
				final TaggedObject t = (TaggedObject) info.get(i);
				final DerSequence ocsps = t.getTagNo() == 1 ? (DerSequence) t.getObject() : new DerSequence(true);
				for (int j = 0; j < ocsps.size(); j++) {
					final byte[] encoded = ocsps.get(j).getEncoded();
					for (SingleResponse single : new OcspResponseData(encoded).getResponses()) {
						final CertId certId = single.getCertId();
						final PublicKeyInfo hash = PublicKeyInfoParser.parse(certId.getHashAlgorithm().getAlgorithm());
						hash.update(cert.getIssuer().getEncoded());
						if (certId.getSerialNumber().equals(cert.getSerialNumber()) && ArrayUtils.areEqual(hash.digest(), certId.getIssuerNameHash()))
							return encoded;
					}
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
		return null;
	}

	/**
	 * Gets the list of revocation lists and OCSP-Responses for a given cert. In
	 * case of X509, an empty enumeration is returned.
	 */
	public Enumeration getCertAttributes(X509Cert cert) throws ParseException {
		if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
			Vector destinations = new Vector();
			// An empty enumeration, not null, for rsa_sha1 so callers can iterate unconditionally.
			return destinations.elements();
		} else
			return pkcs7.getAttributeCertificatesFor(cert, 0);
	}

	/**
	 * @return The signer certificates followed by the supplied certificates.
	 */
	public X509Cert[] getCertificates() throws ParseException {
		// The internal array is returned directly, so callers can alter it.
		return certificates;
	}

	/**
	 * Return the signature of the signed message
	 * 
	 * @return the signature found in the PDF
	 */
	public PublicKeyInfo getDigest() throws ParseException {
		try {
			if (getSubFilter().equals("adbe.pkcs7.detached") || getSubFilter().equals("ETSI.CAdES.detached")) {
				// detached signature:
				return getSignedData().getDigest();
			} else if (getSubFilter().equals("ETSI.RFC3161")) {
				TimeStampParser tsp = new TimeStampParser(new ByteArrayInputStream(timestampToken));
				// For timestamps the digest comes from the token's content, not from a signer
				// info.
				return PublicKeyInfoParser.parse(tsp.getContentInfo().getParsedContent().getEncoded());

			} else if (getSubFilter().equals("adbe.pkcs7.sha1")) {
				return getSignedData().getDigest();
			} else if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
				X509Cert cert = new X509Cert(certificateBytes);

				// the bytes are a PKCS1 signature that is not PKCS7.

				RevocationInfo derObj;
				try {
					derObj = Asn1Parser.parse(encodedSignature);
				} catch (Exception e) {
					throw new ParseException("Signature in signature dictionary with number " + signatureNumber
							+ " using subfilter " + this.getSubFilter() + " is not DER encoded: " + e.getMessage(), 0);
				}

				byte[] sigBytes;
				if (derObj instanceof DerOctetString) {
					sigBytes = ((DerOctetString) derObj).getOctets();
				} else {
					throw new ParseException("DER encoded signature in signature dictionary with number "
							+ signatureNumber + " using subfilter " + this.getSubFilter() + " is not an octet string "
							+ "but " + derObj.getClass().getName(), 0);
				}
				// Raw RSA public key operation on the signature value:
				BigInteger emAsBigInt = (new BigInteger(1, sigBytes)).modPow(new BigInteger(1, cert.getPublicExponent()),
						new BigInteger(1, cert.getModulus()));
				// toByteArray drops the leading zero byte of the PKCS#1 block 01 FF .. FF 00 DigestInfo.
				byte[] em = emAsBigInt.toByteArray();
				int sep = 1;
				while (sep < em.length && em[sep] == (byte) 0xff)
					sep++;
				if (em[0] != 1 || sep < 9 || sep >= em.length || em[sep] != 0)
					throw new ParseException("Signature in signature dictionary with number " + signatureNumber
							+ " has no PKCS#1 signature padding.", 0);
				return PublicKeyInfoParser.parse(java.util.Arrays.copyOfRange(em, sep + 1, em.length));

			} else {
				throw new ParseException("Signature in signature dictionary with number " + signatureNumber
						+ " uses unknown subfilter " + this.getSubFilter() + ".", 0);
			}
		} catch (IOException e) {
			Log.error(e);
			throw new ParseException("IOException in verify: " + e, 0);
		}
	}

	/**
	 * Return the subfilter of the signature
	 * 
	 * @return the subfilter found in the PDF
	 */
	public String getSubFilter() {
		return subFilter;
	}

	/**
	 * Returns a textual representation of the signature: this is the
	 * toString()-method of the PKCS7 signature object or, if there is none,
	 * "PDF signature".
	 * 
	 * @return an appropriate string representation of the signature.
	 */
	public String toString() {
		if (pkcs7 != null)
			return pkcs7.toString();
		else
			return "PDF signature";
	}

	public boolean isWholeDocument() {
		return wholeDocument;
	}

	public boolean verify(Date verifyDate, CertPathValidator validator, boolean fbca, Vector trustchain)
			throws ParseException, VerificationException {
		// Verification always uses the first signer; this local hides the field, which is used
		// only in error messages.
		final int signatureNumber = 0;
		try {
			if (getSubFilter().equals("adbe.pkcs7.detached") || getSubFilter().equals("ETSI.CAdES.detached")) {
				// detached signature:
				return pkcs7.verify(signatureNumber, signedBytes, null, null, verifyDate, fbca, trustchain); 
			} else if (getSubFilter().equals("ETSI.RFC3161")) {
				TimeStampParser tsp = new TimeStampParser(new ByteArrayInputStream(timestampToken));
				PublicKeyInfo tsSig = PublicKeyInfoParser.parse(tsp.getContentInfo().getParsedContent().getEncoded());
				tsSig.update(signedBytes);
				// The last numbers pass a 60 second allowance and true to the timestamp check.
				return tsp.verify(null, tsSig.digest(), verifyDate, validator, null, null, null, trustchain, 60L,
						true, fbca);
			} else if (getSubFilter().equals("adbe.pkcs7.sha1")) {
				// hash signature
				Sha1 sha1 = new Sha1();
				sha1.update(signedBytes);
				// A non-short-circuit AND so the certificate check runs even when the hash
				// differs.
				return ArrayUtils.areEqual(sha1.digest(), pkcs7.getContent()) & // the hash
						pkcs7.verifyAt(signatureNumber, verifyDate, validator, fbca, false, trustchain); // over the cert

			} else if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
				// Old-style signatures that only come with a certificate
				// but without the rest of the PKCS7 structure.
				X509Cert cert = new X509Cert(certificateBytes);

				// The PKCS7 object, whose content is the signed bytes, is filled from the bare
				// certificate and signature before verifyAt; generate adds the certificate.

				RevocationInfo derObj;
				try {
					derObj = Asn1Parser.parse(encodedSignature);
				} catch (Exception e) {
					throw new ParseException("Signature in signature dictionary with number " + this.signatureNumber
							+ " using subfilter " + this.getSubFilter() + " is not DER encoded: " + e.getMessage(), 0);
				}

				byte[] sigBytes;
				if (derObj instanceof DerOctetString) {
					sigBytes = ((DerOctetString) derObj).getOctets();
				} else {
					throw new ParseException("DER encoded signature in signature dictionary with number "
							+ this.signatureNumber + " using subfilter " + this.getSubFilter() + " is not an octet string "
							+ "but " + derObj.getClass().getName(), 0);
				}
				// The digest is recovered from the raw RSA signature and used to build a signer
				// info for PKCS7 verification.
				PublicKeyInfo digestInfo = getDigest();
				// A raw PKCS#1 signature covers the hash of the content itself, so the SignerInfo has
				// no signed attributes. It is added once, on the first call.
				if (pkcs7.getSignerInfoCount() == 0) {
					SignerInfo signerInfo = pkcs7.generate(false, null, digestInfo, false, cert, null, null, null, null);
					pkcs7.addSignature(signerInfo, sigBytes, false);
				}
				return pkcs7.verifyAt(signatureNumber, verifyDate, validator, fbca, false, trustchain);

			} else {
				throw new ParseException("Signature in signature dictionary with number " + this.signatureNumber
						+ " uses unknown subfilter " + this.getSubFilter() + ".", 0);
			}
		} catch (IOException e) {
			Log.error(e);
			throw new ParseException("IOException in verify: " + e, 0);
		}
	}

	/**
	 * @return The revocation list of the first signer.
	 */
	public RevocationList getSignerInfo() throws ParseException {
		return pkcs7.getRevocationList(0);
	}
}
