package seltato;

/**
 * The NIST curve P-192 (secp192r1).
 */
public class EcCurve192 extends EcCurve {

  public EcCurve192() {
    // Throws IllegalStateException if the JDK does not know secp192r1.
    super("secp192r1");
  }
}
