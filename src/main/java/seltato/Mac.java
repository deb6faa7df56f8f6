package seltato;

/**
 * A message authentication code computed over bytes fed in with update().
 */
public abstract class Mac {

  /**
   * Feeds one byte, given as an int.
   */
  public abstract void update(int b);

  public abstract void update(byte[] in);

  public abstract void update(byte[] in, int off, int len);

  /** Pads the last block. */
  public abstract void finish();

  /** Finishes and returns the MAC of outLen bytes. */
  public abstract byte[] doFinal(int outLen);
}
