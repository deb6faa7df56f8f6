package seltato;

/**
 * HMAC (RFC 2104) over one of the project's hash functions.
 */
public class Hmac {

  private final PublicKeyInfo hash;

  public Hmac(PublicKeyInfo hash) {
    this.hash = hash;
  }

  /** The output length, equal to the hash's. */
  public int getLength() {
    return hash.getDigestLength();
  }

  /** HMAC of data under key; note the order of the arguments. */
  public byte[] mac(byte[] data, byte[] key) {
    // The block size: 128 bytes for the SHA-512 family, the rate for SHA-3, otherwise 64.
    int blockSize = hash instanceof Sha2LongDigest ? 128 : hash instanceof Sha3Digest ? 200 - 2 * hash.getDigestLength() : 64;
    // Keys longer than a block are hashed first, per RFC 2104.
    if (key.length > blockSize) {
      hash.reset();
      hash.update(key);
      key = hash.digest();
    }
    byte[] ipad = new byte[blockSize];
    byte[] opad = new byte[blockSize];
    for (int i = 0; i < blockSize; i++) {
      // Shorter keys are zero-padded to the block size; SHA3-256, for example, gives 200 - 64 =
      // 136 bytes.
      byte k = i < key.length ? key[i] : 0;
      ipad[i] = (byte) (k ^ 0x36);
      opad[i] = (byte) (k ^ 0x5c);
    }
    hash.reset();
    hash.update(ipad);
    hash.update(data);
    byte[] inner = hash.digest();
    hash.reset();
    hash.update(opad);
    hash.update(inner);
    byte[] result = hash.digest();
    // Reset so the shared hash is ready for the next call; calls must not overlap, since one hash
    // instance is reused.
    hash.reset();
    return result;
  }
}
