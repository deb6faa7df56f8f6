/*
 * Keeps the key material of one negotiated suite and uses it to protect or check single record
 * fragments. init must run before seal or open; it stores the client and server keys, IVs, MAC
 * keys and the server flag, which picks this side's write keys for seal and the peer's for open.
 * AEAD subclasses return true from isAead, and seal and open hand their work to TlsAesGcmCipher;
 * all others use the AES-CBC with HMAC built here. In TLS 1.0 mode the stored IV arrays change
 * after each record, so calls must follow record order.
 */
package seltato;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A negotiated TLS cipher suite: its parameters, the keys TlsHandshake derives for it and the
 * protection of records under it (AES-CBC with HMAC here; AEAD suites are TlsAesGcmCipher
 * subclasses, TlsCipher extends this class and uses the key fields below).
 */
public abstract class CipherSuite {
	protected byte[] clientWriteKey;
	protected byte[] serverWriteKey;
	protected byte[] clientWriteIv;
	protected byte[] serverWriteIv;
	protected byte[] clientMacKey;
	protected byte[] serverMacKey;
	protected byte[] masterSecret;
	/**
	 * True when this side is the server: it then writes with the server keys and reads with the
	 * client keys.
	 */
	private boolean server;

	public static boolean isEcdhe(int id) {
		return id == 49171 || id == 49172 || id == 49191 || id == 49199 || id == 49200;
	}

	public abstract int getId();

	/** The hash of the TLS 1.2 PRF and Finished. */
	public abstract PublicKeyInfo createHash();

	/** Length of the record MAC (0 for AEAD). */
	public abstract int getMacLength();

	public abstract int getKeyLength();

	/** IV bytes per direction in the key block: 16 for CBC (used by TLS 1.0 only), 4 for GCM. */
	public abstract int getIvLength();

	/** MAC key length derived for TLS 1.2 (0 for AEAD). */
	public int getMacKeyLength() {
		return getMacLength();
	}

	public boolean isAead() {
		return false;
	}

	/**
	 * Stores the arrays as given; for TLS 1.0 CBC, seal and open later overwrite the IV arrays in
	 * place.
	 */
	public void init(byte[] clientKey, byte[] serverKey, byte[] clientIv, byte[] serverIv,
			byte[] clientMacKey, byte[] serverMacKey, byte[] masterSecret, boolean isServer) throws TlsException {
		this.clientWriteKey = clientKey;
		this.serverWriteKey = serverKey;
		this.clientWriteIv = clientIv;
		this.serverWriteIv = serverIv;
		this.clientMacKey = clientMacKey;
		this.serverMacKey = serverMacKey;
		this.masterSecret = masterSecret;
		this.server = isServer;
	}

	public boolean isServer() {
		return server;
	}

	public byte[] getMasterSecret() {
		return masterSecret;
	}

	public String toString() {
		return getClass().getSimpleName() + " (0x" + Integer.toHexString(getId()) + ")";
	}

	/** The record header fields the MAC and the AEAD data cover: seq(8) type(1) version(2) length(2). */
	private static byte[] header(long seq, int type, int version, int length) {
		// Thirteen bytes: the sequence number big-endian in bytes 0 to 7, then type, major version
		// 3, minor version and a two-byte length; e.g. seq 1, type 23, version 3, length 300 gives
		// 00 00 00 00 00 00 00 01 17 03 03 01 2C.
		byte[] h = new byte[13];
		for (int i = 0; i < 8; i++) {
			h[i] = (byte) (seq >>> (56 - 8 * i));
		}
		h[8] = (byte) type;
		h[9] = 3;
		h[10] = (byte) version;
		h[11] = (byte) (length >> 8);
		h[12] = (byte) length;
		return h;
	}

	/** Protects one record fragment written by this side. */
	byte[] seal(int type, int version, long seq, byte[] plain, SecureRandom random) throws TlsException {
		byte[] h = header(seq, type, version, plain.length);
		if (isAead()) {
			// The explicit nonce is the eight sequence bytes of the header, and it is placed in
			// front of the AEAD output.
			byte[] nonce = new byte[8];
			System.arraycopy(h, 0, nonce, 0, 8);
			byte[] sealed = ((TlsAesGcmCipher) this).encrypt(plain, nonce, h);
			byte[] out = new byte[8 + sealed.length];
			System.arraycopy(nonce, 0, out, 0, 8);
			System.arraycopy(sealed, 0, out, 8, sealed.length);
			return out;
		}
		byte[] mac = mac(server ? serverMacKey : clientMacKey, h, plain, 0, plain.length);
		// Pads so that plain, MAC, padding and the final length byte fill whole 16-byte blocks,
		// each padding byte holding the pad count; e.g. 5 plain bytes and a 20-byte MAC give 25,
		// so pad = 15 - 9 = 6 and the block is 32 bytes.
		int pad = 15 - (plain.length + mac.length) % 16;
		byte[] block = new byte[plain.length + mac.length + pad + 1];
		System.arraycopy(plain, 0, block, 0, plain.length);
		System.arraycopy(mac, 0, block, plain.length, mac.length);
		for (int i = plain.length + mac.length; i < block.length; i++) {
			block[i] = (byte) pad;
		}
		// Minor versions above 1 send a fresh random 16-byte IV in front of each record; version 1
		// chains from the stored write IV instead.
		boolean explicitIv = version > 1;
		byte[] iv = explicitIv ? new byte[16] : (server ? serverWriteIv : clientWriteIv);
		if (explicitIv) {
			random.nextBytes(iv);
		}
		byte[] enc = aesCbc(Cipher.ENCRYPT_MODE, server ? serverWriteKey : clientWriteKey, iv, block, 0, block.length);
		if (!explicitIv) {
			// TLS 1.0: the last ciphertext block is the IV of the next record
			System.arraycopy(enc, enc.length - 16, iv, 0, 16);
			return enc;
		}
		byte[] out = new byte[16 + enc.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(enc, 0, out, 16, enc.length);
		return out;
	}

	/** Checks and decrypts one record fragment written by the peer. */
	byte[] open(int type, int version, long seq, byte[] data) throws TlsException {
		if (isAead()) {
			// Eight nonce bytes plus a 16-byte tag are the least an AEAD record can hold.
			if (data.length < 24) {
				throw new TlsException("TLS record too short");
			}
			byte[] nonce = new byte[8];
			System.arraycopy(data, 0, nonce, 0, 8);
			byte[] sealed = new byte[data.length - 8];
			System.arraycopy(data, 8, sealed, 0, sealed.length);
			// The authenticated header carries the plaintext length, which is the sealed length
			// minus the 16-byte tag.
			return ((TlsAesGcmCipher) this).decrypt(sealed, nonce, header(seq, type, version, sealed.length - 16));
		}
		boolean explicitIv = version > 1;
		int off = explicitIv ? 16 : 0;
		int macLen = getMacLength();
		// After any explicit IV, the ciphertext must be whole blocks and longer than the MAC. For
		// example, a 20-byte MAC needs at least 32 bytes, because 21 rounds up past one block.
		// Anything else is rejected before decrypting.
		if ((data.length - off) % 16 != 0 || data.length - off < Math.max(16, macLen + 1)) {
			throw new TlsException("TLS record length " + data.length + " is no whole number of blocks");
		}
		byte[] iv = new byte[16];
		// The peer's write IV, used for TLS 1.0 and then replaced by the last ciphertext block so
		// the next record decrypts from it.
		byte[] chained = server ? clientWriteIv : serverWriteIv;
		System.arraycopy(explicitIv ? data : chained, 0, iv, 0, 16);
		byte[] block = aesCbc(Cipher.DECRYPT_MODE, server ? clientWriteKey : serverWriteKey, iv, data, off, data.length - off);
		if (!explicitIv) {
			System.arraycopy(data, data.length - 16, chained, 0, 16);
		}
		// Padding is checked without returning early: a bad length only sets ok to false and
		// plainLen to 0. The MAC is still computed, so both kinds of failure reach the same
		// exception.
		int pad = block[block.length - 1] & 0xff;
		boolean ok = pad + 1 + macLen <= block.length;
		int plainLen = ok ? block.length - pad - 1 - macLen : 0;
		for (int i = block.length - pad - 1; ok && i < block.length; i++) {
			ok = (block[i] & 0xff) == pad;
		}
		byte[] mac = mac(server ? clientMacKey : serverMacKey, header(seq, type, version, plainLen), block, 0, plainLen);
		byte[] got = new byte[macLen];
		// Copies at most the bytes left after plainLen, so a short block leaves zeros in got
		// instead of reading past the end.
		System.arraycopy(block, plainLen, got, 0, Math.min(macLen, block.length - plainLen));
		if (!MessageDigest.isEqual(mac, got) || !ok) {
			throw new TlsException("TLS record with bad MAC or padding");
		}
		byte[] plain = new byte[plainLen];
		System.arraycopy(block, 0, plain, 0, plainLen);
		return plain;
	}

	private byte[] mac(byte[] key, byte[] header, byte[] data, int off, int len) throws TlsException {
		// A 20-byte MAC selects HMAC-SHA1; any other length selects HMAC-SHA256.
		String alg = getMacLength() == 20 ? "HmacSHA1" : "HmacSHA256";
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance(alg);
			mac.init(new SecretKeySpec(key, alg));
			mac.update(header);
			mac.update(data, off, len);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new TlsException("TLS record MAC failed: " + e);
		}
	}

	private static byte[] aesCbc(int mode, byte[] key, byte[] iv, byte[] data, int off, int len) throws TlsException {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c.doFinal(data, off, len);
		} catch (GeneralSecurityException e) {
			throw new TlsException("TLS record AES-CBC failed: " + e);
		}
	}
}
