package seltato;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;
import java.util.Arrays;

/**
 * An elliptic curve y^2 = x^3 + ax + b over a prime field, with base point G of order n, and the
 * point arithmetic for ECDSA and ECDH. Points are {x, y}; null is the point at infinity.
 */
public class EcCurve {

  /** Named curves besides the NIST ones, by their JDK names. */
  private static final String[] OTHER_CURVES = { "brainpoolP224r1", "brainpoolP256r1", "brainpoolP320r1", "brainpoolP384r1",
      "brainpoolP512r1" };

  final BigInteger p;
  final BigInteger a;
  final BigInteger b;
  final BigInteger[] g;
  final BigInteger n;
  private final byte[] oid;

  /** A named curve whose parameters the JDK knows, e.g. "secp256r1". */
  protected EcCurve(String jdkName) {
    try {
      AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
      ap.init(new ECGenParameterSpec(jdkName));
      ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
      p = ((ECFieldFp) spec.getCurve().getField()).getP();
      a = spec.getCurve().getA();
      b = spec.getCurve().getB();
      g = new BigInteger[] { spec.getGenerator().getAffineX(), spec.getGenerator().getAffineY() };
      n = spec.getOrder();
      byte[] der = ap.getEncoded();
      // getEncoded gives the OID as tag 06, one length octet and content. Skipping two bytes
      // leaves the content octets, which holds while the OID is under 128 bytes.
      oid = Arrays.copyOfRange(der, 2, der.length);
    } catch (GeneralSecurityException | java.io.IOException e) {
      throw new IllegalStateException("Curve " + jdkName + " unknown to the JDK", e);
    }
  }

  private EcCurve(BigInteger p, BigInteger a, BigInteger b, BigInteger[] g, BigInteger n) {
    this.p = p;
    this.a = a;
    this.b = b;
    this.g = g;
    this.n = n;
    this.oid = null;
  }

  /**
   * The curve of a SubjectPublicKeyInfo's EC parameters: a namedCurve OID or explicit
   * specifiedCurve parameters (RFC 3279). Explicit parameters of a named curve give that curve.
   */
  public static EcCurve fromAsn1(RevocationInfo params) throws ParseException {
    // Fresh instances are made on every call, and each one asks the JDK for its parameters.
    EcCurve[] named = { new EcCurve192(), new EcCurve224(), new EcCurve256(), new EcCurve384(), new EcCurve521() };
    if (params instanceof Oid) {
      for (EcCurve c : named) {
        // Named curves are tried in order. The first OID match wins.
        if (((Oid) params).matches(c.oid)) return c;
      }
      for (String name : OTHER_CURVES) {
        EcCurve c = new EcCurve(name);
        if (((Oid) params).matches(c.oid)) return c;
      }
      throw new UnsupportedAlgorithmException("Unsupported elliptic curve " + params, params.toString());
    }
    if (!(params instanceof DerSequence)) throw new ParseException("EC parameters missing", 0);
    try {
      DerSequence seq = (DerSequence) params;
      // ECParameters holds version, fieldID, curve, base and order, in that order. fieldID's
      // second element is the prime p.
      DerSequence field = (DerSequence) seq.get(1);
      DerSequence curve = (DerSequence) seq.get(2);
      BigInteger p = ((DerInteger) field.get(1)).getValue();
      // a and b are unsigned field elements stored as octet strings.
      BigInteger a = new BigInteger(1, ((DerOctetString) curve.get(0)).getOctets());
      BigInteger b = new BigInteger(1, ((DerOctetString) curve.get(1)).getOctets());
      BigInteger n = ((DerInteger) seq.get(4)).getValue();
      // g is left null here because decodePoint only reads p, a and b.
      EcCurve explicit = new EcCurve(p, a, b, null, n);
      BigInteger[] g = explicit.decodePoint(((DerOctetString) seq.get(3)).getOctets());
      for (EcCurve c : named) {
        // Arrays.equals compares the BigInteger coordinates by value, so equal explicit parameters
        // map to the named curve and its OID.
        if (c.p.equals(p) && c.a.equals(a) && c.b.equals(b) && c.n.equals(n) && Arrays.equals(c.g, g)) return c;
      }
      return new EcCurve(p, a, b, g, n);
    } catch (ClassCastException | IndexOutOfBoundsException e) {
      throw new ParseException("Bad explicit EC parameters: " + e, 0);
    }
  }

  public BigInteger getOrder() {
    return n;
  }

  /** The DER content octets of the curve's OID, or null for explicit parameters. */
  public byte[] getOid() {
    return null == oid ? null : oid.clone();
  }

  /** Field size in bits. */
  int getFieldSize() {
    return p.bitLength();
  }

  /** A fresh key pair: a random private scalar d in [1, n-1] and Q = dG. */
  public EcKeyPair generateKeyPair() {
    java.security.SecureRandom random = new SecureRandom();
    BigInteger d;
    do {
      // Rejection sampling: draw bitLength random bits and retry on 0 or on n and above. On P-256
      // almost every draw passes.
      d = new BigInteger(n.bitLength(), random);
    } while (d.signum() == 0 || d.compareTo(n) >= 0);
    return new EcKeyPair(new EcPublicKey(this, multiply(d, g)), d);
  }

  /** ECDH: the x-coordinate of d times the peer's point. */
  public BigInteger agree(BigInteger privateKey, EcPublicKey peer) {
    BigInteger[] s = multiply(privateKey, peer.point);
    // The point at infinity has no x-coordinate to return.
    if (null == s) throw new IllegalArgumentException("ECDH gave the point at infinity");
    return s[0];
  }

  /** Decodes an uncompressed point 04||X||Y and checks that it lies on the curve. */
  BigInteger[] decodePoint(byte[] enc) throws ParseException {
    // The coordinate length in bytes. For P-256 it is 32, giving a 65-byte point. For P-521 it is
    // 66, giving 133 bytes.
    int len = (p.bitLength() + 7) / 8;
    if (enc.length != 2 * len + 1 || enc[0] != 4) throw new ParseException("Only uncompressed EC points of " + (2 * len + 1) + " bytes are supported", 0);
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(enc, 1, 1 + len));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(enc, 1 + len, enc.length));
    // Both coordinates must be below p, and y^2 must equal x^3 + ax + b mod p.
    if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.pow(2).subtract(x.pow(3).add(a.multiply(x)).add(b)).mod(p).equals(BigInteger.ZERO)) {
      throw new ParseException("EC point is not on the curve", 0);
    }
    return new BigInteger[] { x, y };
  }

  BigInteger[] add(BigInteger[] s, BigInteger[] t) {
    if (null == s) return t;
    if (null == t) return s;
    BigInteger lambda;
    if (s[0].equals(t[0])) {
      // P + (-P) is the point at infinity, and so is doubling a point with y = 0.
      if (!s[1].equals(t[1]) || s[1].signum() == 0) return null;
      // Tangent slope for doubling: (3x^2 + a) / 2y mod p.
      lambda = s[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(s[1].shiftLeft(1).modInverse(p)).mod(p);
    } else {
      // Chord slope for two distinct x values: (y2 - y1) / (x2 - x1) mod p.
      lambda = t[1].subtract(s[1]).multiply(t[0].subtract(s[0]).modInverse(p)).mod(p);
    }
    // x3 = lambda^2 - x1 - x2 and y3 = lambda(x1 - x3) - y1, all mod p.
    BigInteger x = lambda.pow(2).subtract(s[0]).subtract(t[0]).mod(p);
    BigInteger y = lambda.multiply(s[0].subtract(x)).subtract(s[1]).mod(p);
    return new BigInteger[] { x, y };
  }

  /**
   * Double-and-add from the high bit. For k = 5 (binary 101): P, then 2P, then 4P + P. k = 0 gives
   * null, the point at infinity.
   */
  BigInteger[] multiply(BigInteger k, BigInteger[] point) {
    BigInteger[] r = null;
    for (int i = k.bitLength() - 1; i >= 0; i--) {
      r = add(r, r);
      if (k.testBit(i)) r = add(r, point);
    }
    return r;
  }

  @Override
  public String toString() {
    return null != oid ? new Oid(oid).toDottedString() : "explicit curve of " + p.bitLength() + " bits";
  }
}
