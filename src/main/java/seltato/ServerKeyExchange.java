/*
 * Builds and parses the ECDHE key exchange message of type 12, and produces the value the server's
 * signature covers. The parsing constructor accepts only the named-curve form with curve 23, and
 * reads the hash and signature algorithm bytes only when tls12 is set. getParams serialises the
 * curve and point once, for both output and hashing, so the signed bytes match the sent bytes. For
 * sending, the signature is computed from computeHash and then passed to writeTo(out, signature).
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The ECDHE ServerKeyExchange: named curve, the server's ephemeral point and its signature over
 * client_random + server_random + those parameters.
 */
public class ServerKeyExchange extends HandshakeMessage {
	/**
	 * Indexed by the hash algorithm byte. computeHash accepts only indices 2 to 6, so index 0
	 * (null) and 1 (MD5) are never looked up.
	 */
	private static final String[] HASHES = { null, "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };

	private final EcPublicKey publicKey;
	private final int namedCurve;
	private final boolean tls12;
	private final int hashAlg;
	private final int sigAlg;
	/**
	 * Not final: it is set by the parsing constructor or by writeTo(out, signature).
	 */
	private byte[] signature;

	public ServerKeyExchange(EcPublicKey publicKey, int namedCurve, boolean tls12, int hashAlg, int sigAlg) {
		this.publicKey = publicKey;
		this.namedCurve = namedCurve;
		this.tls12 = tls12;
		this.hashAlg = hashAlg;
		this.sigAlg = sigAlg;
	}

	ServerKeyExchange(ByteBuffer in, boolean tls12) throws TlsException {
		this.tls12 = tls12;
		if (in.get() != 3) {
			throw new TlsException("Server key exchange without a named curve");
		}
		namedCurve = in.getShort() & 0xffff;
		if (namedCurve != 23) {
			throw new TlsException("Server chose elliptic curve " + namedCurve + ", only secp256r1 (23) is supported");
		}
		publicKey = ClientKeyExchange.p256Key(readVector(in, 1));
		// Before TLS 1.2 the message carries no algorithm bytes, so hashAlg becomes 0 and sigAlg
		// becomes 1.
		hashAlg = tls12 ? in.get() & 0xff : 0;
		sigAlg = tls12 ? in.get() & 0xff : 1;
		// The signature has a 2-byte length prefix.
		signature = readVector(in, 2);
	}

	int getType() {
		return 12;
	}

	private byte[] getParams() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(namedCurve >> 8);
		out.write(namedCurve);
		writeVector(out, publicKey.getEncoded(), 1);
		return out.toByteArray();
	}

	byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] params = getParams();
		out.write(params, 0, params.length);
		if (tls12) {
			out.write(hashAlg);
			out.write(sigAlg);
		}
		// A missing signature is written as an empty vector, so the body is still well-formed.
		writeVector(out, signature == null ? new byte[0] : signature, 2);
		return out.toByteArray();
	}

	public void writeTo(OutputStream out, byte[] signature) throws IOException {
		// The signature must be stored before writeTo(out) serialises the body, because getBody
		// reads it.
		this.signature = signature;
		writeTo(out);
	}

	/**
	 * What the RSA signature holds: for TLS 1.2 the DigestInfo of the hash named by the message,
	 * before it MD5 and SHA-1 concatenated (36 bytes).
	 */
	public byte[] computeHash(byte[] clientRandom, byte[] serverRandom) throws TlsException {
		try {
			// Without TLS 1.2 the result is the 16-byte MD5 followed by the 20-byte SHA-1, both
			// over the same input: bytes 0 to 15 are MD5 and 16 to 35 are SHA-1.
			if (!tls12) {
				byte[] md5 = digest(HashAlgorithms.forName("MD5"), clientRandom, serverRandom);
				byte[] sha1 = digest(HashAlgorithms.forName("SHA-1"), clientRandom, serverRandom);
				byte[] hash = new byte[36];
				System.arraycopy(md5, 0, hash, 0, 16);
				System.arraycopy(sha1, 0, hash, 16, 20);
				return hash;
			}
			if (hashAlg < 2 || hashAlg > 6) {
				throw new TlsException("Server key exchange with unsupported hash algorithm " + hashAlg);
			}
			// For example, hashAlg 4 selects "SHA-256", and its digest is then wrapped in a
			// DigestInfo.
			PublicKeyInfo md = HashAlgorithms.forName(HASHES[hashAlg]);
			return DigestInfoEncoder.encode(digest(md, clientRandom, serverRandom), md);
		} catch (UnknownAlgorithmException e) {
			throw new TlsException("Server key exchange hash: " + e.getMessage());
		}
	}

	/**
	 * Feeds the client random, then the server random, then the parameters, in that order.
	 */
	private byte[] digest(PublicKeyInfo md, byte[] clientRandom, byte[] serverRandom) {
		md.update(clientRandom);
		md.update(serverRandom);
		md.update(getParams());
		return md.digest();
	}

	public byte[] getSignature() {
		return signature;
	}

	public int getSignatureAlgorithm() {
		return sigAlg;
	}

	public int getHashAlgorithm() {
		return hashAlg;
	}

	public EcPublicKey getPublicKey() {
		return publicKey;
	}
}
