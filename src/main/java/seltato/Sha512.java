/*
 * Computes SHA-512 with the shared Sha2LongDigest engine, setting only the 64-byte length and the
 * starting state, and supplies its OIDs and XML identifiers.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA-512.
 */
public final class Sha512 extends Sha2LongDigest {

  public Sha512() {
    // 64 bytes uses all eight state words in the output.
    super(64);
  }

  @Override
  public PublicKeyInfo newInstance() {
    // Each call returns a new, independent object.
    return new Sha512();
  }

  @Override
  protected void resetState() {
    // Clears bufferPos and byteCount first. It runs from the base constructor through reset, after
    // state has been reallocated.
    super.resetState();
    state[0] = 0x6a09e667f3bcc908L;
    state[1] = 0xbb67ae8584caa73bL;
    state[2] = 0x3c6ef372fe94f82bL;
    state[3] = 0xa54ff53a5f1d36f1L;
    state[4] = 0x510e527fade682d1L;
    state[5] = 0x9b05688c2b3e6c1fL;
    state[6] = 0x1f83d9abfb41bd6bL;
    state[7] = 0x5be0cd19137e2179L;
  }

  @Override
  public Oid getHashOid() {
    return new Oid(Oid.SHA512);
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA512_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    return new Oid(Oid.ECDSA_WITH_SHA512);
  }

  @Override
  public String getAlgorithmName() {
    return "SHA-512";
  }

  @Override
  public String getXmlId() {
    return "http://www.w3.org/2001/04/xmlenc#sha512";
  }

  @Override
  public String getRsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
  }

  @Override
  public String getRsaMgf1XmlId() {
    return "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
  }

  @Override
  public String getEcdsaXmlId() {
    return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
  }

  @Override
  public Date getStartDate() {
    return new GregorianCalendar(2023, 0, 1).getTime();
  }
}
