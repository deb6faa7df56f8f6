package seltato;

import java.text.ParseException;

/**
 * Finds the hash function named by an OID, a DigestInfo or a time stamp's TSTInfo.
 */
public final class PublicKeyInfoParser {

  public static PublicKeyInfo parse(Oid hashOid) throws ParseException {
    return HashAlgorithms.forOid(hashOid);
  }

  /**
   * @param der
   *          a DigestInfo, or a TSTInfo, whose messageImprint has the DigestInfo's form
   */
  public static PublicKeyInfo parse(byte[] der) throws ParseException {
    // As used here, header's [0] is where the content starts and [1] is its length.
    int[] outer = DigestInfoEncoder.header(der, 0, 0x30);
    // A TSTInfo's content starts with its INTEGER version (tag 2), while a DigestInfo's starts
    // with a SEQUENCE.
    if (outer[1] > 0 && der[outer[0]] == 2) {
      // TSTInfo: version INTEGER, policy OID, messageImprint SEQUENCE
      int[] version = DigestInfoEncoder.header(der, outer[0], 2);
      int[] policy = DigestInfoEncoder.header(der, version[0] + version[1], 6);
      int[] imprint = DigestInfoEncoder.header(der, policy[0] + policy[1], 0x30);
      // Copies the whole messageImprint element, header included, and drops the TSTInfo fields
      // after it.
      byte[] digestInfo = new byte[imprint[0] + imprint[1] - (policy[0] + policy[1])];
      System.arraycopy(der, policy[0] + policy[1], digestInfo, 0, digestInfo.length);
      der = digestInfo;
    }
    return HashAlgorithms.forOid(DigestInfoEncoder.parse(der, null).getAlgorithm());
  }
}
