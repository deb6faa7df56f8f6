package seltato;

/**
 * Helpers for the SHA-3 engine.
 */
public final class Sha3Util {

  /** Byte-wise XOR of b into a copy of a; b may be shorter than a. */
  public static byte[] xor(byte[] a, byte[] b) {
    byte[] r = a.clone();
    // Only the first min(a.length, b.length) bytes are XORed. The result has a's length and a is
    // left unchanged.
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      r[i] ^= b[i];
    }
    return r;
  }
}
