package seltato;

/**
 * RSA signatures with PSS padding (RSASSA-PSS).
 */
public class RsaPssScheme extends SignatureScheme {

  @Override
  public String getName() {
    // A fixed label; the hash and salt length are not part of it.
    return "RSASSA-PSS";
  }
}
