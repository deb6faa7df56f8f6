package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A point on an elliptic curve used as a public key.
 */
public class EcPublicKey {

  private final EcCurve curve;

  final BigInteger[] point;

  /**
   * @param encoded
   *          the uncompressed point 04||X||Y
   */
  public EcPublicKey(EcCurve curve, byte[] encoded) throws ParseException {
    this.curve = curve;
    // decodePoint rejects points of the wrong length, compressed points and points off the curve.
    this.point = curve.decodePoint(encoded);
  }

  /**
   * This constructor does no on-curve check. It is used for points computed in this package.
   */
  EcPublicKey(EcCurve curve, BigInteger[] point) {
    this.curve = curve;
    this.point = point;
  }

  public EcCurve getCurve() {
    return curve;
  }

  /** The field size in bits, e.g. 256 for P-256. */
  public int getKeySize() {
    // For example, P-521 gives 521 and P-256 gives 256.
    return curve.getFieldSize();
  }

  public BigInteger getX() {
    return point[0];
  }

  public BigInteger getY() {
    return point[1];
  }

  /** The uncompressed point 04||X||Y, each coordinate padded to the field length. */
  public byte[] getEncoded() {
    int len = (curve.getFieldSize() + 7) / 8;
    byte[] out = new byte[2 * len + 1];
    out[0] = 4;
    put(point[0], out, 1, len);
    put(point[1], out, 1 + len, len);
    return out;
  }

  static void put(BigInteger v, byte[] out, int off, int len) {
    // toByteArray may add a leading 0x00 sign byte or be shorter than len. The low bytes are
    // copied right-aligned, so a 33-byte value for a 32-byte field loses its sign byte and a short
    // value is left-padded with zeros.
    byte[] b = v.toByteArray();
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, off + len - n, n);
  }

  @Override
  public String toString() {
    return "EC point (" + point[0].toString(16) + ", " + point[1].toString(16) + ") on " + curve;
  }
}
