package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * OBJECT IDENTIFIER. The constants are the DER content octets of the identifiers.
 */
public class Oid extends RevocationInfo {

   /**
    * Static initializers run in textual order, so every constant built here by o exists before any
    * alias further down reads it.
    */
   public static final byte[] RSA_ENCRYPTION = o("1.2.840.113549.1.1.1");
   public static final byte[] MD2_WITH_RSA = o("1.2.840.113549.1.1.2");
   public static final byte[] MD5_WITH_RSA = o("1.2.840.113549.1.1.4");
   public static final byte[] SHA1_WITH_RSA = o("1.2.840.113549.1.1.5");
   public static final byte[] MGF1 = o("1.2.840.113549.1.1.8");
   public static final byte[] RSASSA_PSS = o("1.2.840.113549.1.1.10");
   public static final byte[] SHA256_WITH_RSA = o("1.2.840.113549.1.1.11");
   public static final byte[] SHA384_WITH_RSA = o("1.2.840.113549.1.1.12");
   public static final byte[] SHA512_WITH_RSA = o("1.2.840.113549.1.1.13");
   public static final byte[] SHA224_WITH_RSA = o("1.2.840.113549.1.1.14");
   public static final byte[] SHA512_224_WITH_RSA = o("1.2.840.113549.1.1.15");
   public static final byte[] SHA512_256_WITH_RSA = o("1.2.840.113549.1.1.16");
   public static final byte[] SHA3_224_WITH_RSA = o("2.16.840.1.101.3.4.3.13");
   public static final byte[] SHA3_256_WITH_RSA = o("2.16.840.1.101.3.4.3.14");
   public static final byte[] SHA3_384_WITH_RSA = o("2.16.840.1.101.3.4.3.15");
   public static final byte[] SHA3_512_WITH_RSA = o("2.16.840.1.101.3.4.3.16");
   /**
    * These aliases share the very array of the constant they name, so that constant has to stay
    * declared above them in the class body.
    */
   public static final byte[] RSA_WITH_SHA3_224 = SHA3_224_WITH_RSA;
   public static final byte[] RSA_WITH_SHA3_256 = SHA3_256_WITH_RSA;
   public static final byte[] RSA_WITH_SHA3_384 = SHA3_384_WITH_RSA;
   public static final byte[] RSA_WITH_SHA3_512 = SHA3_512_WITH_RSA;
   public static final byte[] RIPEMD160_WITH_RSA = o("1.3.36.3.3.1.2");
   public static final byte[] RSA_WITH_RIPEMD160 = RIPEMD160_WITH_RSA;
   public static final byte[] RSA_WITH_RIPEMD256 = o("1.3.36.3.3.1.4");

   /** The MGF1 algorithm; the hash travels in its parameters. */
   public static final byte[] SHA224_RSA_MGF1 = MGF1;
   /**
    * All six names refer to the one MGF1 array, so comparing a value against any of them gives the
    * same answer.
    */
   public static final byte[] SHA256_RSA_MGF1 = MGF1;
   public static final byte[] SHA384_RSA_MGF1 = MGF1;
   public static final byte[] SHA3_224_RSA_MGF1 = MGF1;
   public static final byte[] SHA3_256_RSA_MGF1 = MGF1;
   public static final byte[] SHA3_384_RSA_MGF1 = MGF1;

   /**
    * Digest identifiers on their own, as opposed to the constants above that pair a digest with a
    * key algorithm.
    */
   public static final byte[] SHA1 = o("1.3.14.3.2.26");
   public static final byte[] SHA256 = o("2.16.840.1.101.3.4.2.1");
   public static final byte[] SHA384 = o("2.16.840.1.101.3.4.2.2");
   public static final byte[] SHA512 = o("2.16.840.1.101.3.4.2.3");
   public static final byte[] SHA224 = o("2.16.840.1.101.3.4.2.4");
   public static final byte[] SHA3_224 = o("2.16.840.1.101.3.4.2.7");
   public static final byte[] SHA3_256 = o("2.16.840.1.101.3.4.2.8");
   public static final byte[] SHA3_384 = o("2.16.840.1.101.3.4.2.9");
   public static final byte[] SHA3_512 = o("2.16.840.1.101.3.4.2.10");

   public static final byte[] EC_PUBLIC_KEY = o("1.2.840.10045.2.1");
   public static final byte[] ECDSA_WITH_SHA1 = o("1.2.840.10045.4.1");
   public static final byte[] ECDSA_WITH_SHA224 = o("1.2.840.10045.4.3.1");
   public static final byte[] ECDSA_WITH_SHA256 = o("1.2.840.10045.4.3.2");
   public static final byte[] ECDSA_WITH_SHA384 = o("1.2.840.10045.4.3.3");
   public static final byte[] ECDSA_WITH_SHA512 = o("1.2.840.10045.4.3.4");
   public static final byte[] ECDSA_WITH_SHA3_224 = o("2.16.840.1.101.3.4.3.9");
   public static final byte[] ECDSA_WITH_SHA3_256 = o("2.16.840.1.101.3.4.3.10");
   public static final byte[] ECDSA_WITH_SHA3_384 = o("2.16.840.1.101.3.4.3.11");
   public static final byte[] ECDSA_WITH_SHA3_512 = o("2.16.840.1.101.3.4.3.12");
   /**
    * Arc 127 is the largest that still fits one octet: its bitLength of 7 gives n = 1, so it
    * encodes as 0x7F, while 1733 in ARCHIVE_TIME_STAMP_V3 needs two octets.
    */
   public static final byte[] ECDSA_PLAIN_SHA1 = o("0.4.0.127.0.7.1.1.4.1.1");
   public static final byte[] ECDSA_PLAIN_SHA224 = o("0.4.0.127.0.7.1.1.4.1.2");
   public static final byte[] ECDSA_PLAIN_SHA256 = o("0.4.0.127.0.7.1.1.4.1.3");
   public static final byte[] ECDSA_PLAIN_SHA384 = o("0.4.0.127.0.7.1.1.4.1.4");
   public static final byte[] ECDSA_PLAIN_SHA512 = o("0.4.0.127.0.7.1.1.4.1.5");
   public static final byte[] ECDSA_PLAIN_RIPEMD160 = o("0.4.0.127.0.7.1.1.4.1.6");
   public static final byte[] ECDSA_PLAIN_SHA3_224 = o("0.4.0.127.0.7.1.1.4.1.8");
   public static final byte[] ECDSA_PLAIN_SHA3_256 = o("0.4.0.127.0.7.1.1.4.1.9");
   public static final byte[] ECDSA_PLAIN_SHA3_384 = o("0.4.0.127.0.7.1.1.4.1.10");
   public static final byte[] ECDSA_PLAIN_SHA3_512 = o("0.4.0.127.0.7.1.1.4.1.11");
   public static final byte[] DSA_WITH_SHA1 = o("1.2.840.10040.4.3");
   public static final byte[] DSA_WITH_SHA224 = o("2.16.840.1.101.3.4.3.1");
   public static final byte[] DSA_WITH_SHA256 = o("2.16.840.1.101.3.4.3.2");
   public static final byte[] DSA_WITH_SHA384 = o("2.16.840.1.101.3.4.3.3");

   public static final byte[] SUBJECT_KEY_IDENTIFIER = o("2.5.29.14");
   public static final byte[] KEY_USAGE = o("2.5.29.15");
   public static final byte[] SUBJECT_ALT_NAME = o("2.5.29.17");
   public static final byte[] BASIC_CONSTRAINTS = o("2.5.29.19");
   public static final byte[] CERTIFICATE_POLICIES = o("2.5.29.32");
   public static final byte[] AUTHORITY_KEY_IDENTIFIER = o("2.5.29.35");
   public static final byte[] QC_STATEMENTS = o("1.3.6.1.5.5.7.1.3");
   /** qcStatements and the Common PKI admission extension. */
   public static final byte[] REQUIRED_EXTENSION = QC_STATEMENTS;
   public static final byte[] ALTERNATIVE_REQUIRED_EXTENSION = o("1.3.36.8.3.3");

   public static final byte[] COMMON_NAME = o("2.5.4.3");
   public static final byte[] ORGANIZATION = o("2.5.4.10");
   public static final byte[] DESCRIPTION = o("2.5.4.13");
   public static final byte[] EMAIL = o("1.2.840.113549.1.9.1");
   /** Type OIDs that may precede a certificate in a container. */
   public static final byte[] SIGNED_CERTIFICATE = o("2.5.4.36");
   public static final byte[] CONTENT_INFO_TYPE = o("2.5.4.58");
   public static final byte[] X509_CERTIFICATE = o("1.2.840.113549.1.9.22.1");
   public static final byte[] X509_CERT_BAG = o("1.2.840.113549.1.12.10.1.3");
   /** Other-name type carrying a directory name. */
   public static final byte[] DIRECTORY_NAME_OTHER_NAME = o("2.5.4.49");

   public static final byte[] DATA = o("1.2.840.113549.1.7.1");
   public static final byte[] SIGNED_DATA = o("1.2.840.113549.1.7.2");
   public static final byte[] CONTENT_TYPE = o("1.2.840.113549.1.9.3");
   public static final byte[] MESSAGE_DIGEST = o("1.2.840.113549.1.9.4");
   public static final byte[] SIGNING_TIME = o("1.2.840.113549.1.9.5");
   public static final byte[] SMIME_CAPABILITIES = o("1.2.840.113549.1.9.15");
   public static final byte[] SIGNING_CERTIFICATE = o("1.2.840.113549.1.9.16.2.47");
   public static final byte[] ARCHIVE_TIME_STAMP_V3 = o("0.4.0.1733.2.4");
   /** AES-256-CBC and AES-128-CBC. */
   public static final byte[] AES256_CBC = o("2.16.840.1.101.3.4.1.42");
   public static final byte[] AES128_CBC = o("2.16.840.1.101.3.4.1.2");

   /** Common PKI attributes: dateOfCertGen, procuration, retrieveIfAllowed, certHash. */
   public static final byte[] DATE_OF_CERT_GEN = o("1.3.36.8.3.1");
   public static final byte[] PERSONAL_INFO = o("1.3.36.8.3.2");
   public static final byte[] RETRIEVE_IF_ALLOWED = o("1.3.36.8.3.9");
   public static final byte[] CERT_HASH = o("1.3.36.8.3.13");
   /** OCSP nonce and service locator. */
   public static final byte[] OCSP_NONCE = o("1.3.6.1.5.5.7.48.1.2");
   public static final byte[] OCSP_SERVICE_LOCATOR = o("1.3.6.1.5.5.7.48.1.7");

   /**
    * Only copies of this array leave or enter the instance, so its content cannot change after
    * construction.
    */
   private final byte[] oid;

   /** @param oid the DER content octets */
   public Oid(byte[] oid) {
      // Cloning keeps later changes to the caller's array, for example one of the public
      // constants, from reaching this instance; a null argument throws NullPointerException here.
      this.oid = oid.clone();
   }

   /**
    * Compares with a raw array such as one of the constants; since oid itself is never null, a
    * null argument gives false.
    */
   public boolean matches(byte[] other) {
      return Arrays.equals(oid, other);
   }

   public byte[] getOidBytes() {
      return oid.clone();
   }

   @Override
   public boolean equals(Object o) {
      // Equality and hashCode both use the array content, so two instances built from equal octets
      // work as the same key in a hash map.
      return (o instanceof Oid) && Arrays.equals(oid, ((Oid) o).oid);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(oid);
   }

   @Override
   public byte[] getDerEncoded() {
      // A value in the inherited encoded field takes precedence; otherwise tlv is called with
      // 0x06, the DER tag for OBJECT IDENTIFIER, and the content octets.
      return null != encoded ? encoded : tlv(0x06, oid);
   }

   public String toDottedString() {
      StringBuilder sb = new StringBuilder();
      // v collects one arc at a time; BigInteger allows arcs longer than 64 bits.
      BigInteger v = BigInteger.ZERO;
      boolean first = true;
      for (byte b : oid) {
         // Each octet adds its low seven bits, and a set high bit means the arc continues: 0x86
         // 0x48 gives 6 * 128 + 72 = 840.
         v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
         // A clear high bit ends the arc; octets left at the end with the high bit still set are
         // never appended, and an empty array gives an empty string.
         if ((b & 0x80) == 0) {
            if (first) {
               // The first value packs two arcs as 40 * X + Y, and any value of 80 or more belongs
               // to arc 2: 42 becomes 1.2 and 85 becomes 2.5.
               int x = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
               sb.append(x).append('.').append(v.subtract(BigInteger.valueOf(40L * x)));
               first = false;
            } else {
               sb.append('.').append(v);
            }
            // The reset lets the next arc start from zero.
            v = BigInteger.ZERO;
         }
      }
      return sb.toString();
   }

   @Override
   public String toString() {
      return toDottedString();
   }

   /** DER content octets of a dotted OID. */
   private static byte[] o(String dotted) {
      // The loop starts at the second arc and folds the first arc into it, so "1.2.840" writes 42
      // and then 840; the string needs at least two arcs.
      String[] p = dotted.split("\\.");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 1; i < p.length; i++) {
         BigInteger v = new BigInteger(p[i]);
         if (i == 1) {
            v = v.add(BigInteger.valueOf(40L * Integer.parseInt(p[0])));
         }
         // n is the number of seven-bit groups: 840 has bitLength 10, so n = (10 + 6) / 7 = 2, and
         // max gives arc 0 a single octet although its bitLength is 0.
         int n = Math.max(1, (v.bitLength() + 6) / 7);
         for (int k = n - 1; k >= 0; k--) {
            // Groups are written most significant first, with 0x80 set on all but the last: 840
            // gives 0x86 then 0x48.
            out.write(v.shiftRight(7 * k).intValue() & 0x7F | (k > 0 ? 0x80 : 0));
         }
      }
      return out.toByteArray();
   }
}
