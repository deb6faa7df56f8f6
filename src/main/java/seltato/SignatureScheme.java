package seltato;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * A signature algorithm (RSA PKCS#1, RSA-PSS, ECDSA) with the catalogue dates of its key sizes.
 */
public abstract class SignatureScheme {

  public abstract String getName();

  /**
   * The catalogue date until which keys of the given size count as suitable, on the same
   * horizon as the hash classes' dates: RSA below 1976 bits and EC below 224 bits end with
   * 2015, longer keys with 2022.
   * 
   * @param keyBits
   *          RSA modulus bits
   * @param ecKeyBits
   *          EC key bits, or -1 for RSA
   */
  public Date getExpirationDate(int keyBits, int ecKeyBits) {
    // A positive ecKeyBits decides the family, and keyBits is then ignored. For example, RSA 2048
    // gives 1 January 2023 and EC 192 gives 1 January 2016.
    boolean strong = ecKeyBits > 0 ? ecKeyBits >= 224 : keyBits >= 1976;
    return new GregorianCalendar(strong ? 2023 : 2016, 0, 1).getTime();
  }

  /** Logs when the key size is past its catalogue date at checkDate (or signDate); -1 sizes are not checked. */
  public void checkValidity(Date checkDate, Date signDate, int keyBits, int ecKeyBits, boolean skipDates, Vector infos) {
    // Zero sizes are skipped as well as -1.
    if (keyBits > 0 || ecKeyBits > 0) {
      check(getName() + " key of " + (ecKeyBits > 0 ? ecKeyBits : keyBits) + " bits", getExpirationDate(keyBits, ecKeyBits),
          checkDate, signDate, skipDates);
    }
  }

  static void check(String what, Date end, Date checkDate, Date signDate, boolean skipDates) {
    // checkDate wins over signDate, and with neither date or with skipDates nothing is logged. The
    // test is strictly after, so the end instant itself still passes.
    Date at = null != checkDate ? checkDate : signDate;
    if (!skipDates && null != at && at.after(end)) {
      Log.warn(what + " is past its catalogue date " + end);
    }
  }
}
