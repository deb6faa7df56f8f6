/*
 * Gives the parameters of this ECDHE-RSA AES-128 CBC suite: its numeric id, a Sha256 hash object,
 * a 16-byte key, a 16-byte IV and a 20-byte MAC.
 */
package seltato;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA (16-byte AES key, 20-byte HMAC).
 */
public class TlsEcdheRsaWithAes128CbcSha extends CipherSuite {
	public int getId() {
		return 49171;
	}

	public PublicKeyInfo createHash() {
		return new Sha256();
	}

	public int getMacLength() {
		return 20;
	}

	public int getKeyLength() {
		return 16;
	}

	public int getIvLength() {
		return 16;
	}
}
