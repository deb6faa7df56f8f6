/*
 * Produces a 48-byte digest on top of Sha2LongDigest, whose state array holds long words. The
 * constructor sets the length to 48, and resetState writes eight 64-bit starting words after the
 * base reset. The other methods return fixed OIDs, names, XML signature identifier strings and a
 * start date.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha384 extends Sha2LongDigest {

  /**
   * if not null, this date overrides the
   * default date constant
   */
  private static Date overrideDate = null;

  public Sha384() {
    super(48);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha384();
  }

  @Override
  protected void resetState() {
    // The base reset is called before the eight assignments, so whatever it writes to the first
    // eight state slots is overwritten here.
    super.resetState();
    state[0] = -3766243637369397544L;
    state[1] = 7105036623409894663L;
    state[2] = -7973340178411365097L;
    state[3] = 1526699215303891257L;
    state[4] = 7436329637833083697L;
    state[5] = -8163818279084223215L;
    state[6] = -2662702644619276377L;
    state[7] = 5167115440072839076L;
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA384);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA384_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.SHA384_RSA_MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA384);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA-384";
  }

  @Override
  public int getDigestLength() {
    // Must agree with the 48 passed to the constructor.
    return 48;
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#sha384";
  }

  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
  }
  
  @Override
  public Date getStartDate() {
    if ( null != overrideDate) return overrideDate;
    return new GregorianCalendar(2023, 0, 1).getTime();
  }
  
}
