package seltato;

/**
 * A SecureRandom whose JDK seeding is supplemented with 32 bytes from the card.
 */
public class SecureRandomImpl extends SecureRandom {

  /**
   * setSeed adds these 32 card bytes to the JDK's own seeding; it does not replace it.
   */
  public SecureRandomImpl(RandomSeed seed) throws CardException {
    setSeed(seed.getSeed(32));
  }
}
