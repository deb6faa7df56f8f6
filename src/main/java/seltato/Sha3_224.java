/*
 * Configures the Sha3Digest sponge with a 448-bit capacity and a 224-bit output. This gives a 200
 * - 56 = 144-byte rate and a 28-byte digest. The remaining methods return fixed OIDs, names and
 * XML identifiers. The two XML identifiers with no value defined here throw IllegalStateException
 * instead of returning a string.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA3-224.
 */
public final class Sha3_224 extends Sha3Digest {

  public Sha3_224() {
    super(448, 224);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha3_224();
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA3_224);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA3_224_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.SHA3_224_RSA_MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA3_224);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA3-224";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha3-224";
  }

  @Override
  public String getRsaXmlId() {
    // Callers that ask for this identifier must be ready for an unchecked exception, not a null or
    // empty string.
    throw new IllegalStateException("XML identifier for RSA with PKCS#1v1.5 with SHA-3 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with SHA-3 not defined yet.");
  }

  @Override
  public Date getStartDate() {
    // This variant has no override field, so the same fixed calendar date is returned on every
    // call.
    return new GregorianCalendar(1700, 0, 1).getTime();
  }

}
