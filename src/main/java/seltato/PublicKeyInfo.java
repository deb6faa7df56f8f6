package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Base of every hash function: the digest engine together with the algorithm's identifiers
 * (OIDs, XML-DSig URIs, name) and its catalogue date.
 */
public abstract class PublicKeyInfo {

  public abstract void reset();

  public abstract void update(byte[] in);

  public abstract void update(byte[] in, int off, int len);

  /** Pads and returns the hash; reset() is needed before the next message. */
  public abstract byte[] digest();

  public abstract int getDigestLength();

  public abstract PublicKeyInfo newInstance();

  public abstract Oid getHashOid();

  public abstract Oid getRsaSignatureOid();

  public abstract Oid getRsaMgf1Oid();

  public abstract Oid getEcdsaOid();

  public abstract String getAlgorithmName();

  public abstract String getXmlId();

  public abstract String getRsaXmlId();

  public abstract String getRsaMgf1XmlId();

  public abstract String getEcdsaXmlId();

  /** The catalogue date after which the algorithm no longer counts as suitable. */
  public abstract Date getStartDate();

  public String getName() {
    return getAlgorithmName();
  }

  /**
   * Reads 8192 bytes at a time until read() returns 0 or less; the stream is left open.
   */
  public void update(InputStream in) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      update(buf, 0, n);
    }
  }

  /**
   * Checks the algorithm's catalogue date against checkDate, or signDate when checkDate is null.
   * A date past it is logged; skipDates turns the check off.
   */
  public void checkValidity(Date checkDate, Date signDate, int keyBits, int ecKeyBits, boolean skipDates, Vector infos)
      throws VerificationException {
    // checkDate takes precedence over signDate; with neither date there is nothing to check.
    Date at = null != checkDate ? checkDate : signDate;
    Date end = getStartDate();
    // Only a date strictly after the catalogue date warns, and this body never throws.
    if (skipDates || null == at || !at.after(end)) return;
    Log.warn(getAlgorithmName() + " is past its catalogue date " + end);
  }

  /** Builds an Oid from its dotted form, for algorithms that have no Oid constant. */
  protected static Oid oid(String dotted) {
    String[] arcs = dotted.split("\\.");
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Needs at least two arcs, because the first two share one number. Example: "1.2.840" gives
    // 1*40+2 = 42 (0x2A), then 840 as 0x86 0x48.
    long first = Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]);
    for (int i = 1; i < arcs.length; i++) {
      long v = i == 1 ? first : Long.parseLong(arcs[i]);
      // Skips leading all-zero groups of seven bits so each arc takes the fewest bytes; every byte
      // but the last carries 0x80.
      int shift = 63;
      while (shift > 0 && (v >>> shift) == 0) shift -= 7;
      for (; shift > 0; shift -= 7) out.write((int) (0x80 | (v >>> shift) & 0x7F));
      out.write((int) (v & 0x7F));
    }
    return new Oid(out.toByteArray());
  }
}
