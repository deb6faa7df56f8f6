package seltato;

/**
 * The NIST curve P-521 (secp521r1).
 */
public class EcCurve521 extends EcCurve {

  public EcCurve521() {
    // Throws IllegalStateException if the JDK does not know secp521r1.
    super("secp521r1");
  }
}
