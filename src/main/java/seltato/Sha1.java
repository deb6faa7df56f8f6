package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA-1, computed by the JDK's MessageDigest.
 */
public final class Sha1 extends PublicKeyInfo {

  private final MessageDigest md;

  public Sha1() {
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-1 missing in the JDK", e);
    }
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha1();
  }

  @Override
  public void reset() {
    md.reset();
  }

  @Override
  public void update(byte[] in) {
    md.update(in);
  }

  @Override
  public void update(byte[] in, int off, int len) {
    md.update(in, off, len);
  }

  @Override
  public byte[] digest() {
    return md.digest();
  }

  @Override
  public int getDigestLength() {
    return 20;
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
    return new GregorianCalendar(2016, 0, 1).getTime();
  }
}
