/*
 * Computes SHA-512/256 with the Sha2LongDigest engine: it has its own eight starting words and a
 * digest truncated to 32 bytes. Only the hash, RSA and MGF1 OIDs are provided; the ECDSA OID and
 * every XML identifier throw IllegalStateException.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA-512/256.
 */
public final class Sha512_256 extends Sha2LongDigest implements DigestOther {

  public Sha512_256() {
    // 32 bytes is the first four state words, in big-endian order.
    super(32);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha512_256();
  }

  @Override
  protected void resetState() {
    // The counters are cleared first, then this variant's own starting words are set; the arrays
    // are already fresh from reset.
    super.resetState();
    state[0] = 0x22312194FC2BF72CL;
    state[1] = 0x9F555FA3C84C64C2L;
    state[2] = 0x2393B86B6F53B151L;
    state[3] = 0x963877195940EABDL;
    state[4] = 0x96283EE2A88EFFE3L;
    state[5] = 0xBE5E1E2553863992L;
    state[6] = 0x2B0199FC2C85B8AAL;
    state[7] = 0x0EB72DDC81C52CA2L;
  }

  @Override
  public Oid getHashOid() {
    // Built from a dotted string through oid(...), not from an Oid constant.
    return oid("2.16.840.1.101.3.4.2.6");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA512_256_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    // Callers must not request ECDSA with this digest; the call always throws.
    throw new IllegalStateException("ECDSA OID for SHA-512/256 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "SHA-512/256";
  }

  @Override
  public String getXmlId() {
    throw new IllegalStateException("XML identifier for SHA-512/256 not defined.");
  }

  @Override
  public String getRsaXmlId() {
    throw new IllegalStateException("XML identifier for RSA with SHA-512/256 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    throw new IllegalStateException("XML identifier for RSA-PSS with SHA-512/256 not defined.");
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with SHA-512/256 not defined.");
  }

  @Override
  public Date getStartDate() {
    // Builds a new Date on each call, with a zero-based month.
    return new GregorianCalendar(2023, 0, 1).getTime();
  }
}
