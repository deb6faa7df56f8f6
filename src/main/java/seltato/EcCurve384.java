package seltato;

/**
 * The NIST curve P-384 (secp384r1).
 */
public class EcCurve384 extends EcCurve {

  public EcCurve384() {
    // Throws IllegalStateException if the JDK does not know secp384r1.
    super("secp384r1");
  }
}
