/*
 * Describes MD5 to the library: JdkDigest does the hashing through the JDK's MessageDigest, and
 * this class supplies the OIDs, the name and the XML-signature URIs for the digest and for RSA
 * with MD5. The ECDSA OID and the RSA-PSS and ECDSA XML identifiers throw IllegalStateException.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * MD5, computed by the JDK's MessageDigest.
 */
public final class Md5 extends JdkDigest {

  public Md5() {
    super("MD5");
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Md5();
  }

  @Override
  public Oid getHashOid() {
    return oid("1.2.840.113549.2.5");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.MD5_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    // RSA-PSS uses the generic MGF1 OID, which does not name the hash.
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    throw new IllegalStateException("ECDSA OID for MD5 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "MD5";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#md5";
  }

  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
  }

  @Override
  public String getRsaMgf1XmlId() {
    throw new IllegalStateException("XML identifier for RSA-PSS with MD5 not defined.");
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with MD5 not defined.");
  }

  @Override
  public Date getStartDate() {
    // Month 0 is January, so this is 1 January 1700 in the default time zone.
    return new GregorianCalendar(1700, 0, 1).getTime();
  }
}
