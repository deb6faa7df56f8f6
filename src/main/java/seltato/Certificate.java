/*
 * Holds the fields shared by parsed certificates and checks a certificate's signature against
 * another certificate's public key. Subclasses fill the protected fields while parsing and supply
 * the hashed signed data, their raw sequence and the attribute lookups. verifySignature combines
 * these with the chosen digest and a scheme picked from the signature algorithm OID, then checks
 * that the algorithms and key size are allowed. Equality, ordering and hashing depend only on the
 * serial number and issuer.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * Common base of certificates: issuer, serial number, validity and the
 * verification of the signature.
 */
public abstract class Certificate extends RevocationInfo
   implements Comparable<Object>, DerEncodable {

   protected BigInteger version;
   protected BigInteger serialNumber;
   protected boolean isVersion2;

   protected DerTime notAfter;
   protected DerTime notBefore;
   private Date verificationDate;
   private Integer statusCode;
   private Date certificateClassTimestamp;
   private Integer minKeyLength;

   protected Name issuer;
   protected Oid signatureAlgorithm;
   protected byte[] signatureValue;
   /**
    * Digest chosen by the subclass from the signature algorithm; getSignedData and verifySignature
    * both need it set.
    */
   protected PublicKeyInfo hashFunction;
   /**
    * Set only for RSA-PSS signatures; verifySignature reads its salt length.
    */
   protected RsaPssParams signatureParams;

   /**
    * @return Issuer of this certificate
    */
   public Name getIssuer() {

      return (issuer);
   }

   /** The issuer Name (X509Cert's getIssuer() returns its subject). */
   public Name getIssuerName() {
      return issuer;
   }

   public String getDisplayName() {
      return getIssuer().getDisplayName();
   }

   /** The date that decides which CA rules apply: the certificate class date if set, else notBefore. */
   public Date getTimestamp() {
      return null != certificateClassTimestamp ? certificateClassTimestamp : getNotBefore();
   }

   public void setCertificateClassTimestamp(Date certificateClassTimestamp) {
      this.certificateClassTimestamp = certificateClassTimestamp;
   }

   public void setMinKeyLength(Integer minKeyLength) {
      this.minKeyLength = minKeyLength;
   }

   public BigInteger getSerialNumber() {
      return (serialNumber);
   }

   public Date getNotAfter() {
      return (notAfter.getDate());
   }

   public Date getNotBefore() {
      return (notBefore.getDate());
   }

   public Date getVerificationDate() {
      return verificationDate;
   }

   public void setVerificationDate(Date verificationDate) {
      this.verificationDate = verificationDate;
   }

   public Integer getStatusCode() {
      return statusCode;
   }

   public void setStatusCode(Integer statusCode) {
      this.statusCode = statusCode;
   }

   public abstract byte[] getSignedData()
         throws IOException;

   public abstract Attribute[] getAttributes(final Oid oid);

   public abstract Attribute[] getAttributesByOid(final Oid oid);

   /**
    * findExtensions and getExtensions both delegate to getAttributes, the extension lookup, while
    * getValues goes through getAttributesByOid.
    */
   public Attribute[] findExtensions(final Oid oid) {
      return getAttributes(oid);
   }

   public Attribute[] getExtensions(final Oid oid) {
      return getAttributes(oid);
   }

   public Attribute[] getValues(final Oid oid) {
      return getAttributesByOid(oid);
   }

   /** True when the issuer's subject is this certificate's issuer and its key verifies the signature. */
   public boolean isIssuedBy(final X509Cert issuerCert)
         throws IOException, VerificationException, ParseException {
      // The name test runs first, so the signature is only verified when the issuer's subject
      // matches.
      return issuer.equals(issuerCert.getSubject()) && verifySignature(issuerCert);
   }

   public boolean hasRequiredExtensions() {
      Attribute[] attrs = getAttributes(new Oid(Oid.REQUIRED_EXTENSION));
      // A null result and an empty array both count as absent; either of the two OIDs being
      // present is enough.
      boolean hasRequired = (null == attrs) ? false : (attrs.length > 0);
      attrs = getAttributes(new Oid(Oid.ALTERNATIVE_REQUIRED_EXTENSION));
      boolean hasAlternative = (null == attrs) ? false : (attrs.length > 0);
      return hasRequired || hasAlternative;
   }

   /**
    * Verifies the signature of this certificate with the key of the given
    * certificate and checks the used algorithms.
    *
    * @param verifyCert certificate holding the verification key
    * @throws ParseException 
    * @throws VerificationException 
    * @throws IOException 
    */
   public boolean verifySignature(final X509Cert verifyCert)
         throws IOException, VerificationException, ParseException {

      SignatureScheme hashVerifier = null;
      // RSA-PSS gets its own scheme object, used only for the algorithm check at the end;
      // verification itself goes through RsaVerifier with a salt length.
      boolean isRsaPss = this.signatureAlgorithm.matches(Oid.RSASSA_PSS);
      if(isRsaPss) {
          hashVerifier = new RsaPssScheme();
      }
      byte[] signedData = getSignedData();
      boolean isHashRsa = signatureAlgorithm.matches(Oid.RSA_ENCRYPTION)
            || signatureAlgorithm.matches(Oid.MD2_WITH_RSA) || signatureAlgorithm.matches(Oid.MD5_WITH_RSA)
            || signatureAlgorithm.matches(Oid.SHA1_WITH_RSA) || signatureAlgorithm.matches(Oid.RIPEMD160_WITH_RSA)
            || signatureAlgorithm.matches(Oid.RSA_WITH_RIPEMD256)
            || signatureAlgorithm.matches(Oid.SHA256_WITH_RSA)
            || signatureAlgorithm.matches(Oid.SHA384_WITH_RSA) || signatureAlgorithm.matches(Oid.SHA512_WITH_RSA)
            || signatureAlgorithm.matches(Oid.SHA224_WITH_RSA) || signatureAlgorithm.matches(Oid.SHA3_224_WITH_RSA)
            || signatureAlgorithm.matches(Oid.SHA3_256_WITH_RSA) || signatureAlgorithm.matches(Oid.SHA3_384_WITH_RSA)
            || signatureAlgorithm.matches(Oid.SHA3_512_WITH_RSA) || signatureAlgorithm.matches(Oid.SHA512_224_WITH_RSA)
            || signatureAlgorithm.matches(Oid.SHA512_256_WITH_RSA);
      // All listed PKCS#1 RSA OIDs share one scheme object, also used only for the algorithm
      // check.
      if(isHashRsa) {
          hashVerifier = new RsaPkcs1Scheme();
      }
      int ecKeySize;
      int keyBitLength;
      SignatureVerifier signVerify;
      boolean passed;
      if (signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA1)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA224)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA256)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA384)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA512)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_224)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_256)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_384)
            || signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_512)) {

          // New (header based) ECDSA format
         DerSequence sigSeq = (DerSequence) Asn1Parser.parse(signatureValue);
         EcPublicKey ecKey = verifyCert.getEcPublicKey();
         ecKeySize = ecKey.getKeySize();
         keyBitLength = ecKey.getCurve().getOrder().bitLength();
         try {
            EcdsaVerifier ecdsaSignature = new EcdsaVerifier(ecKey.getCurve());
            signVerify = ecdsaSignature;
            passed = ecdsaSignature.verifyDer(sigSeq, signedData, ecKey);
         } catch (Exception ex) {
             throw new ParseException("ECDSA X9.62 cert verify: " + ex.toString(), 0);
         }

      } else if (signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA1)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA224)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA256)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA384)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA512)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_224)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_256)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_384)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_512)
            || signatureAlgorithm.matches(Oid.ECDSA_PLAIN_RIPEMD160)) {

         // Old version 
            EcPublicKey ecKey = verifyCert.getEcPublicKey();
            ecKeySize = ecKey.getKeySize();
            keyBitLength = ecKey.getCurve().getOrder().bitLength();
            // The plain form is r followed by s, each ecKeySize/8 bytes rounded up. A 256-bit key
            // needs 32 bytes each, 64 in total; a 521-bit key 66 each.
            int rssize = (ecKeySize + 7) / 8;
            // Plain format: r and s are concatenated, so only the length
            // of the two components is checked.
            if (2 * rssize != this.signatureValue.length) {
                throw new ParseException("Plain ECDSA cert signature has wrong length " + HexUtil.toHex(this.signatureValue), 0);
            }

            byte[] rTmp = new byte[rssize];
            System.arraycopy(this.signatureValue, 0, rTmp, 0, rssize);
            // The sign argument of 1 reads the bytes as unsigned, so a leading byte of 0x80 or
            // above still gives a positive r or s.
            BigInteger r = new BigInteger(1, rTmp);
            byte[] sTmp = new byte[rssize];
            System.arraycopy(this.signatureValue, rssize, sTmp, 0, rssize);
            BigInteger s = new BigInteger(1, sTmp);
            try {
                EcdsaVerifier ecdsaSignature = new EcdsaVerifier(ecKey.getCurve());
                signVerify = ecdsaSignature;
                passed = ecdsaSignature.verifyPlain(r, s, signedData, ecKey);
            } catch (Exception e) {
                throw new ParseException("ECDSA plain cert verify: " + e.toString(), 0);
            }
      }
      else {
          // Reaching here without PSS or a PKCS#1 OID means no verifier is known for the OID.
          if(!isRsaPss && !isHashRsa) {
            String algoOid = signatureAlgorithm.toString();
            throw new UnsupportedAlgorithmException("Unsupported cert signature alg: "
                  + algoOid, algoOid);
          }
          signVerify = new RsaVerifier();
          // Salt length stays 0 for PKCS#1 and comes from the PSS parameters otherwise.
          int saltByteCount = 0;
          if(isRsaPss) {
              saltByteCount = this.signatureParams.getSaltLength();
              Log.debug("Validating a RSA PSS certificate signature with hash alg=" + this.hashFunction.getName()+" and salt length="+saltByteCount+".");
          }
          RsaPublicKey rsaVerifyKey = new RsaPublicKey(new BigInteger(1,
                verifyCert.getModulus()), new BigInteger(1,
                verifyCert.getPublicExponent()));
          // Bits are bytes times 8, for example a 256-byte modulus gives 2048.
          keyBitLength = verifyCert.getModulusByteLength() << 3;
          // -1 marks that no EC key size applies.
          ecKeySize = -1;
          passed = RsaVerifier.verify(this.signatureValue, signedData, saltByteCount, hashFunction.getAlgorithmName(), rsaVerifyKey);
      }

      // A failed signature is logged, not thrown; the algorithm checks below still run and the
      // result is returned.
      if (!passed) {
          Log.error("Certificate verify failed. Sig="+HexUtil.toHex(this.signatureValue)+", tbsRespHash="+HexUtil.toHex(signedData) +", pub key=" + HexUtil.toHex(verifyCert.getPublicKeyBytes()));
      }

      /* Validate regulation algorithms. */
      Date checkDate = null;
      boolean jumpOverGivenTimesCheck = false;
      Vector choosePolicyOids = null;
      Date certNotBefore = notBefore.getDate();
      // The digest and the scheme are checked against the certificate's notBefore with no key
      // sizes (-1). Only the verifier is given the real key bit length and EC key size.
      hashFunction.checkValidity(checkDate, certNotBefore, -1, -1, jumpOverGivenTimesCheck, choosePolicyOids);
      if(null != hashVerifier) {
          hashVerifier.checkValidity(checkDate, certNotBefore, -1, -1, jumpOverGivenTimesCheck, choosePolicyOids);
      }
      signVerify.checkValidity(checkDate, certNotBefore, keyBitLength, ecKeySize, jumpOverGivenTimesCheck, choosePolicyOids);

      return (passed);
   }

   protected abstract DerSequence getRawSequence()
         throws IOException;

   @Override
   public byte[] getDerEncoded()
         throws IOException {
      return (getRawSequence().getDerEncoded());
   }

   @Override
   public long getContentLength() {
      try {
         // The IOException is logged and rethrown as an unchecked exception, because the
         // overridden signature cannot throw it.
         return (getRawSequence().getContentLength());
      } catch (IOException e) {
         Log.exception(e);
         throw new IllegalArgumentException("cert.gvdl " + e.getMessage());
      }
   }

   @Override
   public long getTotalLength() {
      try {
         return (getRawSequence().getTotalLength());
      } catch (IOException e) {
         Log.exception(e);
         throw new IllegalArgumentException("cert.gdl " + e.getMessage());
      }
   }

   public int compareTo(Object o) {
      Certificate c = (Certificate) o;
      // Orders by serial number first and by issuer only on a tie; a non-Certificate argument
      // fails the cast.
      int ret = serialNumber.compareTo(c.serialNumber);
      if (0 == ret) {
         ret = issuer.compareTo(c.issuer);
      }

      return ret;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Certificate)) {
         return false;
      }
      // Two certificates are equal when serial and issuer match, whatever their type or content.
      return 0 == compareTo(o);
   }

   @Override
   public String toString() {
      try {
         return toFormattedString("", false);
      } catch (ParseException e) {
         // When formatting fails, a short form with class name, serial and error message is
         // returned instead.
         return getClass().getName() + " SN=" + serialNumber + ": " + e.getMessage();
      }
   }

   @Override
   public int hashCode() {
      // Uses only the serial number's low 32 bits, so certificates that are equal by equals always
      // share a hash code.
      return serialNumber.intValue();
   }

}
