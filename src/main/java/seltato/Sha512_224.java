/*
 * Computes SHA-512/224 with the Sha2LongDigest engine: it has its own eight starting words and a
 * digest truncated to 28 bytes. Only the hash, RSA and MGF1 OIDs are provided; the ECDSA OID and
 * every XML identifier throw IllegalStateException.
 */
package seltato;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SHA-512/224.
 */
public final class Sha512_224 extends Sha2LongDigest implements DigestOther {

  public Sha512_224() {
    // 28 bytes is three full state words plus the upper half of state[3].
    super(28);
  }

  @Override
  public PublicKeyInfo newInstance() {
    return new Sha512_224();
  }

  @Override
  protected void resetState() {
    // The counters are cleared first, then this variant's own starting words are set; the arrays
    // are already fresh from reset.
    super.resetState();
    state[0] = 0x8C3D37C819544DA2L;
    state[1] = 0x73E1996689DCD4D6L;
    state[2] = 0x1DFAB7AE32FF9C82L;
    state[3] = 0x679DD514582F9FCFL;
    state[4] = 0x0F6D2B697BD44DA8L;
    state[5] = 0x77E36F7304C48942L;
    state[6] = 0x3F9D85A86A1D36C8L;
    state[7] = 0x1112E6AD91D692A1L;
  }

  @Override
  public Oid getHashOid() {
    // Built from a dotted string through oid(...), not from an Oid constant.
    return oid("2.16.840.1.101.3.4.2.5");
  }

  @Override
  public Oid getRsaSignatureOid() {
    return new Oid(Oid.SHA512_224_WITH_RSA);
  }

  @Override
  public Oid getRsaMgf1Oid() {
    return new Oid(Oid.MGF1);
  }

  @Override
  public Oid getEcdsaOid() {
    // Callers must not request ECDSA with this digest; the call always throws.
    throw new IllegalStateException("ECDSA OID for SHA-512/224 not defined.");
  }

  @Override
  public String getAlgorithmName() {
    return "SHA-512/224";
  }

  @Override
  public String getXmlId() {
    throw new IllegalStateException("XML identifier for SHA-512/224 not defined.");
  }

  @Override
  public String getRsaXmlId() {
    throw new IllegalStateException("XML identifier for RSA with SHA-512/224 not defined.");
  }

  @Override
  public String getRsaMgf1XmlId() {
    throw new IllegalStateException("XML identifier for RSA-PSS with SHA-512/224 not defined.");
  }

  @Override
  public String getEcdsaXmlId() {
    throw new IllegalStateException("XML identifier for ECDSA with SHA-512/224 not defined.");
  }

  @Override
  public Date getStartDate() {
    // Builds a new Date on each call, with a zero-based month.
    return new GregorianCalendar(2016, 0, 1).getTime();
  }
}
