/*
 * Gives the parameters of this RSA key-exchange AES-128 CBC suite: its numeric id, a Sha256 hash
 * object, a 16-byte key, a 16-byte IV and a 32-byte MAC.
 */
package seltato;

/**
 * TLS_RSA_WITH_AES_128_CBC_SHA256 (16-byte AES key, 32-byte HMAC).
 */
public class TlsRsaWithAes128CbcSha256 extends CipherSuite {
	public int getId() {
		return 60;
	}

	public PublicKeyInfo createHash() {
		return new Sha256();
	}

	public int getMacLength() {
		return 32;
	}

	public int getKeyLength() {
		return 16;
	}

	public int getIvLength() {
		return 16;
	}
}
