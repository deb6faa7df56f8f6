/*
 * Represents an OCSP CertID. It is either parsed from a four-element sequence or built with SHA-1
 * from a serial number and the issuer certificate. toAsn1 encodes it back in the same element
 * order. matches compares two IDs field by field, for example an ID that was sent against one that
 * was received.
 */
package seltato;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;

/**
 * An OCSP CertID (RFC 6960 4.1.1): hash algorithm, hashes of the issuer's name and key, serial.
 */
public class CertId {
	private final AlgorithmIdentifier hashAlgorithm;
	private final byte[] issuerNameHash;
	private final byte[] issuerKeyHash;
	private final BigInteger serialNumber;

	public CertId(DerSequence seq) throws ParseException {
		// The element count and each element's type are checked before any cast. Every mismatch is
		// reported at offset 0.
		if (seq.size() != 4 || !(seq.get(0) instanceof DerSequence) || !(seq.get(1) instanceof DerOctetString)
				|| !(seq.get(2) instanceof DerOctetString) || !(seq.get(3) instanceof DerInteger)) {
			throw new ParseException("Invalid OCSP CertID", 0);
		}
		hashAlgorithm = new AlgorithmIdentifier((DerSequence) seq.get(0));
		issuerNameHash = ((DerOctetString) seq.get(1)).getOctets();
		issuerKeyHash = ((DerOctetString) seq.get(2)).getOctets();
		serialNumber = ((DerInteger) seq.get(3)).getValue();
	}

	/** The SHA-1 CertID of the certificate with this serial, issued by issuer. */
	CertId(BigInteger serialNumber, X509Cert issuer) throws NoSuchAlgorithmException {
		// The algorithm identifier carries a DER NULL parameter.
		this.hashAlgorithm = new AlgorithmIdentifier(new Oid(Oid.SHA1), new DerNull());
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// X509Cert.getIssuer() holds the certificate's subject, here the issuer's own name
		this.issuerNameHash = sha1.digest(issuer.getIssuer().getEncoded());
		this.issuerKeyHash = sha1.digest(issuer.getPublicKeyBytes());
		this.serialNumber = serialNumber;
	}

	DerSequence toAsn1() {
		DerSequence seq = new DerSequence(true);
		seq.add(hashAlgorithm);
		seq.add(new DerOctetString(issuerNameHash));
		seq.add(new DerOctetString(issuerKeyHash));
		seq.add(new DerInteger(serialNumber));
		return seq;
	}

	boolean matches(CertId other) {
		// The hash algorithm is compared only through getAlgorithm(), so parameters are ignored.
		// An ID built with another hash algorithm never matches a SHA-1 one, even for the same
		// certificate.
		return serialNumber.equals(other.serialNumber) && hashAlgorithm.getAlgorithm().equals(other.hashAlgorithm.getAlgorithm())
			&& Arrays.equals(issuerNameHash, other.issuerNameHash) && Arrays.equals(issuerKeyHash, other.issuerKeyHash);
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Getters return the stored arrays themselves, not copies.
	 */
	public byte[] getIssuerNameHash() {
		return issuerNameHash;
	}

	public byte[] getIssuerKeyHash() {
		return issuerKeyHash;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}
}
