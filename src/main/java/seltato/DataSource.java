package seltato;

/**
 * Interface definition for reading input data from a data source.
 */
public interface DataSource {
  /**
   * Returns all input bytes at once.
   */
  public byte[] readBytes() throws CardProtocolException, CardException;
}
