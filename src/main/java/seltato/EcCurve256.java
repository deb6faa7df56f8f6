package seltato;

/**
 * The NIST curve P-256 (secp256r1).
 */
public class EcCurve256 extends EcCurve {

  public EcCurve256() {
    // Throws IllegalStateException if the JDK does not know secp256r1.
    super("secp256r1");
  }
}
