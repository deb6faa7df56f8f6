/*
 * Produces a 28-byte digest using the 32-bit-word SHA-2 engine in Sha2Digest. The constructor
 * fixes the output length, and resetState loads this variant's eight starting state words. The
 * remaining methods return fixed OIDs, names, XML signature identifier strings and a start date.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha224 extends Sha2Digest {

  /**
   * if not null, this date overrides the
   * default date constant
   */
  private static Date overrideDate = null;

  public Sha224() {
    // Passing 28 makes finishDigest emit 28 / 4 = 7 state words, so the eighth word is computed
    // during hashing but left out of the result.
    super(28);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha224();
  }

  @Override
  protected void resetState() {
    // The base call zeroes the buffer position and byte count; the eight assignments below then
    // overwrite every state word, so none survives from an earlier hash.
    super.resetState();
    state[0] = -1056596264;
    state[1] = 914150663;
    state[2] = 812702999;
    state[3] = -150054599;
    state[4] = -4191439;
    state[5] = 1750603025;
    state[6] = 1694076839;
    state[7] = -1090891868;
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA224);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA224_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.SHA224_RSA_MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA224);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA-224";
  }

  @Override
  public int getDigestLength() {
    // Must stay equal to the 28 given to the constructor, which sets how many bytes digest()
    // actually returns.
    return 28;
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#sha224";
  }

  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224";
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224";
  }

  @Override
  public Date getStartDate() {
    if ( null != overrideDate) return overrideDate;
    return new GregorianCalendar(2016, 0, 1).getTime();
  }

  
}
