/*
 * Encodes and decodes the TLS Certificate handshake message, type 11. Its body is a list with a
 * three-byte length, holding each DER certificate with its own three-byte length. The ByteBuffer
 * constructor parses each entry into an X509Cert, and getBody writes them back in array order.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The Certificate message: a list of DER certificates, the own one first.
 */
public class CertificateMessage extends HandshakeMessage {
	private final X509Cert[] certificates;

	/** null sends an empty list. */
	public CertificateMessage(X509Cert[] certificates) {
		// A given array is kept as it is, not copied.
		this.certificates = certificates == null ? new X509Cert[0] : certificates;
	}

	CertificateMessage(ByteBuffer in) throws TlsException {
		byte[][] der = readList(in);
		certificates = new X509Cert[der.length];
		for (int i = 0; i < der.length; i++) {
			try {
				certificates[i] = new X509Cert(der[i]);
			} catch (Exception e) {
				// The error names the failing entry's index, where 0 is the first certificate in
				// the list.
				throw new TlsException("Cannot parse TLS peer certificate " + i + ": " + e.getMessage());
			}
		}
	}

	/** The DER certificates of a Certificate message body, as sent. */
	static byte[][] readList(ByteBuffer in) {
		// The outer vector is cut out first, so the entries are read only within its length.
		ByteBuffer list = ByteBuffer.wrap(readVector(in, 3));
		List<byte[]> der = new ArrayList<byte[]>();
		while (list.hasRemaining()) {
			der.add(readVector(list, 3));
		}
		return der.toArray(new byte[der.size()][]);
	}

	int getType() {
		return 11;
	}

	byte[] getBody() throws IOException {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (X509Cert cert : certificates) {
			ByteArrayOutputStream der = new ByteArrayOutputStream();
			cert.writeEncoded(der);
			writeVector(list, der.toByteArray(), 3);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The list is built first because the outer length prefix needs its total size.
		writeVector(out, list.toByteArray(), 3);
		return out.toByteArray();
	}

	public X509Cert[] getCertificates() {
		return certificates;
	}
}
