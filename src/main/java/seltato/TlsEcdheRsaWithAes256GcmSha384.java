package seltato;

/**
 * TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 (32-byte AES key, 4-byte implicit nonce, SHA-384 PRF).
 */
public class TlsEcdheRsaWithAes256GcmSha384 extends Aes256GcmCipher {
	public int getId() {
		// 49200 is 0xC030, the registered code point of this suite.
		return 49200;
	}

	public PublicKeyInfo createHash() {
		return new Sha384();
	}

	public int getMacLength() {
		// 0 because the GCM tag authenticates the record instead of an HMAC.
		return 0;
	}

	public int getIvLength() {
		return 4;
	}
}
