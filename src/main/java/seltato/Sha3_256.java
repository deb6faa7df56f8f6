/*
 * Configures the Sha3Digest sponge with a 512-bit capacity and a 256-bit output. This gives a 200
 * - 64 = 136-byte rate and a 32-byte digest. The other methods return fixed identifiers. The RSA
 * PKCS#1 v1.5 and ECDSA XML identifiers throw IllegalStateException.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA3-256.
 */
public final class Sha3_256 extends Sha3Digest {

  /**
   * if not null, this date overrides the
   * default date constant
   */
  private static Date overrideDate = null;
  
  public Sha3_256() {
    super(512, 256);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha3_256();
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA3_256);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA3_256_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.SHA3_256_RSA_MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA3_256);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA3-256";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha3-256";
  }

  @Override
  public String getRsaXmlId() {
    // Callers choosing an XML signature method must handle this unchecked exception; the MGF1
    // identifier below is the one that returns a string.
    throw new IllegalStateException("XML identifier for RSA with PKCS#1v1.5 with SHA-3 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with SHA-3 not defined yet.");
  }

  @Override
  public Date getStartDate() {
    // A non-null static overrideDate takes precedence. Otherwise a new fixed calendar date is
    // built on each call.
    if ( null != overrideDate) return overrideDate;
    return new GregorianCalendar(2023, 0, 1).getTime();
  }
  
}
