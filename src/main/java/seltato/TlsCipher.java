package seltato;

import java.io.ByteArrayOutputStream;

/**
 * A record cipher of a TLS cipher suite; the keys and IVs come from CipherSuite.init().
 */
public abstract class TlsCipher extends CipherSuite {

  /**
   * Four buffers, one per side and direction; nothing here reads or writes them.
   */
  protected ByteArrayOutputStream clientWriteBuffer;

  protected ByteArrayOutputStream serverWriteBuffer;

  protected ByteArrayOutputStream clientReadBuffer;

  protected ByteArrayOutputStream serverReadBuffer;

  /** Drops state kept between records. */
  protected abstract void reset();

  /** Length of the authentication tag appended to each record. */
  public abstract int getTagLength();

  /** Length of the implicit nonce part taken from the write IV. */
  public abstract int getSaltLength();

  /** Describes the record cipher. */
  public abstract Object createCipher();
}
