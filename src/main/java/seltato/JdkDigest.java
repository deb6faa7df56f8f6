/*
 * Adapts a JDK MessageDigest to the project's hash type, delegating reset, update, digest and
 * length to one instance created from the algorithm name.
 */
package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash computed by the JDK's MessageDigest of the given name.
 */
abstract class JdkDigest extends PublicKeyInfo {

  private final MessageDigest md;

  protected JdkDigest(String algorithm) {
    try {
      md = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      // A missing algorithm surfaces as an unchecked exception, since the constructor declares
      // none.
      throw new IllegalStateException(algorithm + " missing in the JDK", e);
    }
  }

  @Override
  public void reset() {
    md.reset();
  }

  @Override
  public void update(byte[] in) {
    md.update(in);
  }

  @Override
  public void update(byte[] in, int off, int len) {
    md.update(in, off, len);
  }

  @Override
  public byte[] digest() {
    // MessageDigest.digest also resets the digest, so the object is ready for new input
    // afterwards.
    return md.digest();
  }

  @Override
  public int getDigestLength() {
    return md.getDigestLength();
  }
}
