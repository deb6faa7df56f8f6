/*
 * Gives the parameters of this ECDHE-RSA AES-256 CBC suite: its numeric id, a Sha256 hash object,
 * a 32-byte key, a 16-byte IV and a 20-byte MAC.
 */
package seltato;

/**
 * TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (32-byte AES key, 20-byte HMAC).
 */
public class TlsEcdheRsaWithAes256CbcSha extends CipherSuite {
	public int getId() {
		return 49172;
	}

	public PublicKeyInfo createHash() {
		return new Sha256();
	}

	public int getMacLength() {
		return 20;
	}

	public int getKeyLength() {
		return 32;
	}

	public int getIvLength() {
		return 16;
	}
}
