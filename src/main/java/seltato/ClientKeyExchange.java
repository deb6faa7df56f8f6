/*
 * Holds one of two ClientKeyExchange forms and encodes it: an EC public point with a one-byte
 * length, or an RSA-encrypted pre-master secret with a two-byte length. getBody picks the EC form
 * whenever a public key is set. When parsing, a non-null curve selects the EC form, so the caller
 * must pass the negotiated curve or null.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * ClientKeyExchange: the client's ECDH point, or the pre-master secret encrypted with the
 * server's RSA key (PKCS#1 v1.5).
 */
public class ClientKeyExchange extends HandshakeMessage {
	private EcPublicKey publicKey;
	private byte[] preMasterSecret;
	private byte[] encryptedPreMasterSecret;

	public ClientKeyExchange(EcPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/** Builds {3, version} + random46 and encrypts it to the server certificate's RSA key. */
	public ClientKeyExchange(byte[] random46, X509Cert serverCert, int version) throws TlsException {
		// 48 bytes: 3 and the version's minor byte, then the 46 random bytes; random46 must hold
		// at least 46 bytes.
		preMasterSecret = new byte[48];
		preMasterSecret[0] = 3;
		preMasterSecret[1] = (byte) version;
		System.arraycopy(random46, 0, preMasterSecret, 2, 46);
		// Without an RSA modulus the certificate has no key this form can use, so this fails
		// before any encryption.
		if (serverCert.getModulus() == null) {
			throw new TlsException("RSA key exchange needs an RSA server certificate");
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, serverCert.getModulus()), new BigInteger(1, serverCert.getPublicExponent())));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, key);
			encryptedPreMasterSecret = rsa.doFinal(preMasterSecret);
		} catch (Exception e) {
			throw new TlsException("Cannot encrypt the pre-master secret: " + e);
		}
	}

	ClientKeyExchange(ByteBuffer in, EcCurve curve) throws TlsException {
		if (curve != null) {
			// The curve only selects the form; the point is always read as secp256r1.
			publicKey = p256Key(readVector(in, 1));
		} else {
			// In this form preMasterSecret stays null; only the encrypted bytes are kept.
			encryptedPreMasterSecret = readVector(in, 2);
		}
	}

	/** An EC public key on secp256r1 from its encoded point. */
	static EcPublicKey p256Key(byte[] point) throws TlsException {
		try {
			return new EcPublicKey(new EcCurve256(), point);
		} catch (java.text.ParseException e) {
			throw new TlsException("Bad EC point from the peer: " + e.getMessage());
		}
	}

	int getType() {
		return 16;
	}

	byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (publicKey != null) {
			writeVector(out, publicKey.getEncoded(), 1);
		} else {
			writeVector(out, encryptedPreMasterSecret, 2);
		}
		return out.toByteArray();
	}

	public byte[] getPreMasterSecret() {
		return preMasterSecret;
	}

	public byte[] getEncryptedPreMasterSecret() {
		return encryptedPreMasterSecret;
	}

	public EcPublicKey getPublicKey() {
		return publicKey;
	}
}
