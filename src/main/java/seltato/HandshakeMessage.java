/*
 * Frames and parses TLS handshake messages. Subclasses supply a type number and a body, and
 * writeTo prefixes them with a 4-byte header. parse picks a subclass constructor by type and hands
 * it a ByteBuffer to read from. The static helpers read and write length-prefixed vectors and
 * extension blocks in big-endian order, for use by the subclasses.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A TLS handshake message; writeTo writes type(1), length(3) and the body.
 */
public abstract class HandshakeMessage {

	abstract int getType();

	abstract byte[] getBody() throws IOException;

	public void writeTo(OutputStream out) throws IOException {
		byte[] body = getBody();
		out.write(getType());
		// The length is written as 24-bit big-endian, and OutputStream.write keeps only the low 8
		// bits of each shifted value; for example, 300 becomes 0x00, 0x01, 0x2C.
		out.write(body.length >> 16);
		out.write(body.length >> 8);
		out.write(body.length);
		out.write(body);
	}

	/**
	 * Parses a message body. The curve is given when this side made an ECDH key (the server),
	 * so a ClientKeyExchange is read as an EC point; without it, as an RSA-encrypted secret.
	 */
	public static HandshakeMessage parse(int type, byte[] body, boolean tls12, EcCurve curve) throws TlsException {
		ByteBuffer in = ByteBuffer.wrap(body);
		HandshakeMessage msg;
		try {
			switch (type) {
				case 1: msg = new ClientHello(in); break;
				case 2: msg = new ServerHello(in); break;
				case 11: msg = new CertificateMessage(in); break;
				case 12: msg = new ServerKeyExchange(in, tls12); break;
				case 13: msg = new CertificateRequest(in, tls12); break;
				case 14: msg = new ServerHelloDone(); break;
				case 15: msg = new CertificateVerify(in, tls12); break;
				case 16: msg = new ClientKeyExchange(in, curve); break;
				case 20: msg = new Finished(readBytes(in, 12)); break;
				default: throw new TlsException("Unknown TLS handshake message type " + type);
			}
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			// Reading past the end of the body in any constructor is reported as a short message.
			throw new TlsException("TLS handshake message " + type + " too short");
		}
		// The whole body must be consumed, so leftover bytes are rejected rather than ignored.
		if (in.hasRemaining()) {
			throw new TlsException("TLS handshake message " + type + " has " + in.remaining() + " extra bytes");
		}
		return msg;
	}

	static byte[] readBytes(ByteBuffer in, int n) {
		byte[] b = new byte[n];
		in.get(b);
		return b;
	}

	/** Reads a vector with a length field of lenBytes bytes. */
	static byte[] readVector(ByteBuffer in, int lenBytes) {
		int len = 0;
		for (int i = 0; i < lenBytes; i++) {
			// The length is built big-endian; for example, lenBytes 2 with bytes 0x01 0x00 gives
			// 256.
			len = (len << 8) | (in.get() & 0xff);
		}
		return readBytes(in, len);
	}

	static void writeVector(ByteArrayOutputStream out, byte[] data, int lenBytes) {
		for (int i = lenBytes - 1; i >= 0; i--) {
			out.write(data.length >> (8 * i));
		}
		out.write(data, 0, data.length);
	}

	static void readExtensions(ByteBuffer in, Map<Integer, byte[]> extensions) {
		// Extensions are optional: if nothing remains, the map is left untouched. Each entry is a
		// 2-byte type followed by a vector with a 2-byte length, and a repeated type keeps its
		// last value.
		if (in.hasRemaining()) {
			ByteBuffer e = ByteBuffer.wrap(readVector(in, 2));
			while (e.hasRemaining()) {
				int type = e.getShort() & 0xffff;
				extensions.put(type, readVector(e, 2));
			}
		}
	}

	static void writeExtensions(ByteArrayOutputStream out, Map<Integer, byte[]> extensions) {
		ByteArrayOutputStream ext = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : extensions.entrySet()) {
			ext.write(e.getKey() >> 8);
			ext.write(e.getKey());
			writeVector(ext, e.getValue(), 2);
		}
		// The entries are gathered first so their total length can be written as the outer 2-byte
		// prefix before them.
		writeVector(out, ext.toByteArray(), 2);
	}

	/** gmt_unix_time(4) followed by the 28 random bytes. */
	static byte[] random32(byte[] random28) {
		byte[] r = new byte[32];
		// The time is in seconds since the epoch, and only its low 32 bits are stored, big-endian.
		long t = System.currentTimeMillis() / 1000;
		r[0] = (byte) (t >> 24);
		r[1] = (byte) (t >> 16);
		r[2] = (byte) (t >> 8);
		r[3] = (byte) t;
		System.arraycopy(random28, 0, r, 4, 28);
		return r;
	}
}
