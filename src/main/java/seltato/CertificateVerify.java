/*
 * Holds and encodes a CertificateVerify handshake body. With the TLS 1.2 flag, a one-byte hash id
 * and a one-byte signature id come before the signature, which carries a two-byte length. The
 * ByteBuffer constructor reads the fields in the same order that getBody writes them.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * CertificateVerify: for TLS 1.2 hash and signature algorithm ids, then the signature.
 */
public class CertificateVerify extends HandshakeMessage {
	private final byte[] signature;
	private final boolean tls12;
	private final int hashAlg;
	private final int sigAlg;

	public CertificateVerify(byte[] signature, boolean tls12, int hashAlg, int sigAlg) {
		this.signature = signature;
		this.tls12 = tls12;
		this.hashAlg = hashAlg;
		this.sigAlg = sigAlg;
	}

	CertificateVerify(ByteBuffer in, boolean tls12) {
		this.tls12 = tls12;
		// The mask turns the signed byte into 0 to 255; without the TLS 1.2 flag no id bytes are
		// read and both ids stay 0.
		this.hashAlg = tls12 ? in.get() & 0xff : 0;
		this.sigAlg = tls12 ? in.get() & 0xff : 0;
		this.signature = readVector(in, 2);
	}

	int getType() {
		return 15;
	}

	byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tls12) {
			out.write(hashAlg);
			out.write(sigAlg);
		}
		writeVector(out, signature, 2);
		return out.toByteArray();
	}

	public int getHashAlgorithm() {
		return hashAlg;
	}

	public int getSignatureAlgorithm() {
		return sigAlg;
	}

	public byte[] getSignature() {
		return signature;
	}
}
