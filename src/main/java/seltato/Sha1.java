/*
 * Supplies the SHA-1 identifiers (OIDs for the hash, RSA, RSA-PSS MGF1 and ECDSA, plus XML
 * identifiers) around the JdkDigest computation.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA-1, computed by the JDK's MessageDigest.
 */
public final class Sha1 extends JdkDigest {

  public Sha1() {
    // The name passed here selects the algorithm in JdkDigest.
    super("SHA-1");
  }

  @Override
  public PublicKeyInfo newInstance() {
    // Returns a new, separate object, so callers can hash in parallel without sharing state.
    return new Sha1();
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA1);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA1_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA1);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA-1";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2000/09/xmldsig#sha1";
  }

  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
  }

  @Override
  public Date getStartDate() {
    // Builds a new Date on each call; GregorianCalendar months are zero-based.
    return new GregorianCalendar(2016, 0, 1).getTime();
  }
}
