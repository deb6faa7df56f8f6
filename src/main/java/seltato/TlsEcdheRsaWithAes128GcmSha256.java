/*
 * Gives the parameters of this ECDHE-RSA AES-128 GCM suite: its numeric id, a Sha256 hash object,
 * a 16-byte key and a 4-byte IV, which is the implicit nonce part. The MAC length is 0, and
 * createCipher returns the text "AES-128-GCM".
 */
package seltato;

/**
 * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (16-byte AES key, 4-byte implicit nonce).
 */
public class TlsEcdheRsaWithAes128GcmSha256 extends TlsAesGcmCipher {
	public int getId() {
		return 49199;
	}

	public PublicKeyInfo createHash() {
		return new Sha256();
	}

	public int getMacLength() {
		return 0;
	}

	public int getKeyLength() {
		return 16;
	}

	public int getIvLength() {
		return 4;
	}

	public Object createCipher() {
		return "AES-128-GCM";
	}
}
