package seltato;

/**
 * Finds a hash function by its OID, name or XML-DSig URI.
 */
public final class HashAlgorithms {

  private static PublicKeyInfo[] all() {
    // Builds new instances on each call, so every caller gets its own hash state.
    return new PublicKeyInfo[] { new Sha1(), new Sha224(), new Sha256(), new Sha384(), new Sha512(), new Sha512_224(),
        new Sha512_256(), new Sha3_224(), new Sha3_256(), new Sha3_384(), new Sha3_512(), new Md2(), new DigestMd4(), new Md5(),
        new Ripemd160Digest(), new Ripemd256Digest() };
  }

  /** A fresh hash function for the hash OID, e.g. 2.16.840.1.101.3.4.2.1 for SHA-256. */
  public static PublicKeyInfo forOid(Oid oid) throws UnsupportedAlgorithmException {
    for (PublicKeyInfo h : all()) {
      // The first match in array order wins.
      if (h.getHashOid().equals(oid)) return h;
    }
    throw new UnsupportedAlgorithmException("Unsupported hash algorithm " + oid, String.valueOf(oid));
  }

  /** A fresh hash function for a name such as "SHA-256", "SHA256" or "sha3-256", or a dotted hash OID. */
  public static PublicKeyInfo forName(String name) throws UnknownAlgorithmException {
    if (null != name) {
      // Separators are dropped, so SHA-256, SHA256 and SHA_256 match alike; the candidate side
      // drops "-" and "/" but not "_".
      String wanted = name.replace("-", "").replace("/", "").replace("_", "");
      for (PublicKeyInfo h : all()) {
        if (h.getAlgorithmName().replace("-", "").replace("/", "").equalsIgnoreCase(wanted)
            || h.getHashOid().toDottedString().equals(name)) return h;
      }
    }
    // A null name also ends here.
    throw new UnknownAlgorithmException("Unknown hash algorithm " + name);
  }

  /** A fresh hash function for an XML-DSig DigestMethod URI. */
  public static PublicKeyInfo fromUri(String uri) throws UnsupportedAlgorithmException {
    for (PublicKeyInfo h : all()) {
      try {
        // getXmlId throws IllegalStateException for algorithms without a URI, and the search goes
        // on.
        if (h.getXmlId().equals(uri)) return h;
      } catch (IllegalStateException noUri) {
        // this algorithm has no XML-DSig identifier
      }
    }
    throw new UnsupportedAlgorithmException("Unsupported digest method " + uri, uri);
  }
}
