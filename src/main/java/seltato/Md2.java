/*
 * Describes MD2 to the library: JdkDigest does the hashing through the JDK's MessageDigest, and
 * this class supplies the algorithm's OIDs, name and start date. The ECDSA OID and all four XML
 * identifiers are not defined for MD2, and asking for any of them throws IllegalStateException.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * MD2, computed by the JDK's MessageDigest.
 */
public final class Md2 extends JdkDigest {

  public Md2() {
    super("MD2");
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Md2();
  }

  @Override
  public Oid getHashOid() {
    return oid("1.2.840.113549.2.2");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.MD2_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    // RSA-PSS uses the generic MGF1 OID, which does not name the hash.
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    throw new IllegalStateException("ECDSA OID for MD2 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "MD2";
  }

  @Override
  public String getXmlId() {
    throw new IllegalStateException("XML identifier for MD2 not defined.");
  }

  @Override
  public String getRsaXmlId() {
    throw new IllegalStateException("XML identifier for RSA with MD2 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    throw new IllegalStateException("XML identifier for RSA-PSS with MD2 not defined.");
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with MD2 not defined.");
  }

  @Override
  public Date getStartDate() {
    // Month 0 is January in GregorianCalendar, so this is 1 January 1700 in the default time zone.
    return new GregorianCalendar(1700, 0, 1).getTime();
  }
}
