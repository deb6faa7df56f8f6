/*
 * Supplies the SHA3-512 identifiers (OIDs for the hash, RSA, RSA-PSS MGF1 and ECDSA) around the
 * Sha3Digest engine. getRsaXmlId and getEcdsaXmlId throw IllegalStateException, so callers must
 * avoid those two combinations.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA3-512.
 */
public final class Sha3_512 extends Sha3Digest {

  public Sha3_512() {
    super(1024, 512);
  }

  @Override
  public PublicKeyInfo newInstance() {
    // Each call returns a new, independent object.
    return new Sha3_512();
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA3_512);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA3_512_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA3_512);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA3-512";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha3-512";
  }

  @Override
  public String getRsaXmlId() {
    // This throws instead of returning a value, for every call.
    throw new IllegalStateException("XML identifier for RSA with PKCS#1v1.5 with SHA-3 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    // This throws as well, although getEcdsaOid returns an OID.
    throw new IllegalStateException("XML identifier for ECDSA with SHA-3 not defined.");
  }

  @Override
  public Date getStartDate() {
    return new GregorianCalendar(2023, 0, 1).getTime();
  }
}
