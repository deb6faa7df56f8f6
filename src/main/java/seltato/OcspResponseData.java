/*
 * Decodes an OCSPResponse DER blob. It reads the status and stops unless that is 0. It then
 * requires the basic response type, parses that type's octet string and extracts the signed data,
 * the signature algorithm, the signature bits, any certificates, producedAt and the single
 * responses. A structural mismatch surfaces as ParseException. After a non-zero status, responses,
 * the signature fields and producedAt stay null and certificates stays empty.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * A parsed OCSP response (RFC 6960 4.2.1) with a basic response: its signed data, signature,
 * certificates and single responses. The encoding is kept as received.
 */
public class OcspResponseData {
	/**
	 * The only response type the parser accepts; any other type throws ParseException.
	 */
	private static final Oid BASIC = new Oid(new byte[] { 0x2b, 6, 1, 5, 5, 7, 48, 1, 1 });

	private final byte[] encoded;
	private final int responseStatus;
	private byte[] tbsResponseData;
	private Oid signatureAlgorithm;
	private byte[] signature;
	private byte[][] certificates = new byte[0][];
	private Date producedAt;
	private SingleResponse[] responses;

	public OcspResponseData(byte[] encoded) throws ParseException {
		this.encoded = encoded;
		try {
			DerSequence response = (DerSequence) Asn1Parser.parse(encoded);
			responseStatus = ((DerInteger) response.get(0)).getValue().intValue();
			if (responseStatus != 0) {
				// Returning here keeps only the encoding and the status, so getResponses returns
				// null for such a response.
				return;
			}
			DerSequence responseBytes = (DerSequence) ((TaggedObject) response.get(1)).getObject();
			if (!BASIC.equals(responseBytes.get(0))) {
				throw new ParseException("Not a basic OCSP response: " + responseBytes.get(0), 0);
			}
			DerSequence basic = (DerSequence) Asn1Parser.parse(((DerOctetString) responseBytes.get(1)).getOctets());
			DerSequence tbs = (DerSequence) basic.get(0);
			// The signature covers the DER of this sequence, which getTbsResponseData hands to the
			// verifier.
			tbsResponseData = tbs.getEncoded();
			// A first element that is not an OID leaves the algorithm null.
			signatureAlgorithm = ((DerSequence) basic.get(1)).get(0) instanceof Oid
				? (Oid) ((DerSequence) basic.get(1)).get(0) : null;
			signature = ((DerBitString) basic.get(2)).getBytes();
			// Element 3 is the optional tagged certificate list; without it, certificates stays an
			// empty array.
			if (basic.size() > 3) {
				DerSequence certs = (DerSequence) ((TaggedObject) basic.get(3)).getObject();
				certificates = new byte[certs.size()][];
				for (int i = 0; i < certs.size(); i++) {
					certificates[i] = certs.get(i).getEncoded();
				}
			}
			// version [0] is optional, then responderID, producedAt, responses
			int i = tbs.get(0) instanceof TaggedObject && ((TaggedObject) tbs.get(0)).getTagNo() == 0 ? 1 : 0;
			// producedAt follows the responderID, and i is 1 when the tagged version comes first.
			producedAt = ((DerTime) tbs.get(i + 1)).getDate();
			DerSequence list = (DerSequence) tbs.get(i + 2);
			responses = new SingleResponse[list.size()];
			for (int j = 0; j < list.size(); j++) {
				responses[j] = new SingleResponse((DerSequence) list.get(j));
			}
		} catch (IOException | ClassCastException | IndexOutOfBoundsException | IllegalArgumentException e) {
			// Bad casts, missing elements and read errors all become a ParseException with offset
			// 0.
			throw new ParseException("Invalid OCSP response: " + e, 0);
		}
	}

	/** 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
	int getResponseStatus() {
		return responseStatus;
	}

	/** The single responses, or null when the response status is not successful. */
	public SingleResponse[] getResponses() {
		return responses;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	byte[] getTbsResponseData() {
		return tbsResponseData;
	}

	Oid getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	byte[] getSignature() {
		return signature;
	}

	/** The DER certificates the responder included. */
	byte[][] getCertificates() {
		return certificates;
	}

	public String toString() {
		// For example, "OCSP response (status 0, produced ..., 1 cert status)"; a non-zero status
		// shows only the status.
		return "OCSP response (status " + responseStatus + (producedAt == null ? "" : ", produced " + producedAt)
			+ (responses == null ? "" : ", " + responses.length + " cert status") + ")";
	}
}
