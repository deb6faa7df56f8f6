package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A CertificateRequest asking for an RSA or ECDSA client certificate from any authority.
 */
public class CertificateRequest extends HandshakeMessage {
	private final boolean tls12;

	public CertificateRequest(boolean tls12) {
		this.tls12 = tls12;
	}

	/** Reads (and skips) the certificate types, signature algorithms and authorities. */
	CertificateRequest(ByteBuffer in, boolean tls12) {
		this.tls12 = tls12;
		// The certificate types, signature algorithms and authorities are read only to move past
		// them; their values are not kept.
		readVector(in, 1);
		// Only TLS 1.2 carries the signature_algorithms vector between types and authorities.
		if (tls12) {
			readVector(in, 2);
		}
		readVector(in, 2);
	}

	int getType() {
		return 13;
	}

	byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// rsa_sign, ecdsa_sign
		writeVector(out, new byte[] { 1, 64 }, 1);
		if (tls12) {
			// rsa_pkcs1_sha256, ecdsa_sha1
			writeVector(out, new byte[] { 4, 1, 2, 3 }, 2);
		}
		// An empty certificate_authorities list accepts a certificate from any authority.
		writeVector(out, new byte[0], 2);
		return out.toByteArray();
	}
}
