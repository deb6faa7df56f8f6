/*
 * Gives the parameters of this RSA key-exchange AES-256 CBC suite: its numeric id, a Sha256 hash
 * object, a 32-byte key, a 16-byte IV and a 32-byte MAC.
 */
package seltato;

/**
 * TLS_RSA_WITH_AES_256_CBC_SHA256 (32-byte AES key, 32-byte HMAC).
 */
public class TlsRsaWithAes256CbcSha256 extends CipherSuite {
	public int getId() {
		return 61;
	}

	public PublicKeyInfo createHash() {
		return new Sha256();
	}

	public int getMacLength() {
		return 32;
	}

	public int getKeyLength() {
		return 32;
	}

	public int getIvLength() {
		return 16;
	}
}
