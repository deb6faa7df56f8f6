package seltato;

/**
 * The NIST curve P-224 (secp224r1).
 */
public class EcCurve224 extends EcCurve {

  public EcCurve224() {
    // Throws IllegalStateException if the JDK does not know secp224r1.
    super("secp224r1");
  }
}
