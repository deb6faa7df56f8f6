package seltato;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * A TLS client's own key and certificate chain.
 */
public class Credentials {
	private final PrivateKey key;
	private final X509Cert[] certificates;

	public Credentials(PrivateKey key, X509Cert[] certificates) {
		this.key = key;
		this.certificates = certificates;
	}

	public X509Cert[] getCertificates() {
		return certificates;
	}

	public boolean isEcdsa() {
		// Any key whose algorithm is not "EC" is treated as RSA.
		return "EC".equals(key.getAlgorithm());
	}

	/**
	 * Signs the given hash (RSA: a DigestInfo or the 36-byte MD5 and SHA-1 value, PKCS#1 v1.5
	 * padded; ECDSA: DER signature). With digestFirst the data is hashed with SHA-256 first.
	 */
	public byte[] sign(byte[] hash, boolean digestFirst) throws TlsException {
		try {
			byte[] data = digestFirst ? MessageDigest.getInstance("SHA-256").digest(hash) : hash;
			// NONE means the bytes are signed as given, so for RSA the caller must pass the
			// DigestInfo or the 36-byte hash value ready to pad.
			Signature s = Signature.getInstance(isEcdsa() ? "NONEwithECDSA" : "NONEwithRSA");
			s.initSign(key);
			s.update(data);
			return s.sign();
		} catch (Exception e) {
			// Every failure, including a missing algorithm, is reported as a TlsException.
			throw new TlsException("TLS client signature failed: " + e);
		}
	}
}
