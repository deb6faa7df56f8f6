/*
 * Produces a 32-byte digest using the 32-bit-word SHA-2 engine in Sha2Digest. The constructor sets
 * the output length, and resetState installs the starting state words. The other methods return
 * fixed OIDs, names, XML signature identifier strings and a start date.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

public final class Sha256 extends Sha2Digest {

  /**
   * if not null, this date overrides the
   * default date constant
   */
  private static Date overrideDate = null;
  
  public Sha256() {
    // With 32 bytes, finishDigest writes all 32 / 4 = 8 state words, each most significant byte
    // first.
    super(32);
  }
  
  @Override
  public PublicKeyInfo newInstance() {
    return new Sha256();
  }
  
  @Override
  protected void resetState() {
    // The base reset clears the buffer position and byte count before the eight state words are
    // replaced. Skipping it would carry the old byte count into the bit length appended at the
    // next finish.
    super.resetState();
    state[0] = 1779033703;
    state[1] = -1150833019;
    state[2] = 1013904242;
    state[3] = -1521486534;
    state[4] = 1359893119;
    state[5] = -1694144372;
    state[6] = 528734635;
    state[7] = 1541459225;
  }
  
  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA256);
  }
  
  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA256_WITH_RSA);
  }
  
  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.SHA256_RSA_MGF1);
  }
  
  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA256);
  }
  
  @Override
  public String getAlgorithmName() {
    return "SHA-256";
  }
  
  @Override
  public int getDigestLength() {
    return 32;
  }
  
  @Override
  public String getXmlId() {
    return "http://www.w3.org/2001/04/xmlenc#sha256";
  }
  
  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  }
  
  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
  }
  
  @Override
  public String getEcdsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
  }
  
  @Override
  public Date getStartDate() {
    if ( null != overrideDate) return overrideDate;
    return new GregorianCalendar(2023, 0, 1).getTime();
  }

}
