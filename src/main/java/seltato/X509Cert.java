/*
 * Parses a DER X.509 certificate into its fields and can rebuild the DER from them.
 * parseCertificate walks the TBSCertificate in order and keeps either the RSA modulus and exponent
 * or an EC key. It also collects extensions and maps the outer signature algorithm OID to a digest
 * object, throwing ParseException on layouts it does not know. buildTbsCertificate re-encodes
 * those fields in the same order and backs getRawSequence, writeEncoded and getSignedData, filling
 * tbsSigAlg and publicKeyBytes as a side effect. The other methods read extensions and name
 * values, including the CA check in getBasicConstraintsDepth, which the stream constructor uses to
 * decide whether input marked trusted stays trusted.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * This class represents a X.509 certificate. It parses a binary encoded certificate
 * and builds up a java object tree representing the different components of the certificate.
 *
 */
public class X509Cert extends Certificate implements ExtensionContainer {
	/**
	 * Content of the subjectPublicKey bit string as parsed; buildTbsCertificate replaces it with
	 * its own re-encoding of the key.
	 */
	private byte[] publicKeyBytes ;
	/**
	 * Integer bytes as DerInteger.getBytes returns them; getModulusByteLength discounts a leading
	 * 0x00.
	 */
	private byte[] modulus ;
	private byte[] publicExponent ;
	/**
	 * Set only for EC keys; when it is set, modulus and publicExponent stay null.
	 */
	private EcPublicKey ecPublicKey ;

	/**
	 * Signature algorithm inside the TBSCertificate, kept apart from the outer signatureAlgorithm;
	 * hasSigParams records whether its AlgorithmIdentifier had more than the OID, so a DerNull is
	 * written back on re-encoding.
	 */
	private Oid tbsSigAlg ;
	private boolean hasSigParams ;
	/**
	 * Parsed from the TBS algorithm with no hash OID; the outer PSS parameters need it.
	 */
	private RsaPssParams pssParams ;
	private Oid publicKeyAlg ;
	/**
	 * Null when the key algorithm sequence holds only the OID.
	 */
	private RevocationInfo publicKeyParams = null ;
	private Name subject ;
	/**
	 * Tagged [1] and [2] objects are kept as parsed and written back unchanged.
	 */
	private TaggedObject issuerUniqueId ;
	private TaggedObject subjectUniqueId ;
	/**
	 * Created by parseCertificate; findExtensions and buildTbsCertificate expect it to be
	 * non-null.
	 */
	private Vector<Attribute> extensions ;
	/**
	 * Only stored here, by setPathLenOverride.
	 */
	private Integer pathLenOverride ;
	/**
	 * True only when the caller marked the input trusted and getBasicConstraintsDepth returned 0
	 * or more.
	 */
	private boolean fromTrustedInput ;

	/**
	 * Input through this constructor is never marked trusted.
	 */
	public X509Cert(byte[] in) throws ParseException, IOException {
		this(new ByteArrayInputStream(in), false) ;
	}

	public X509Cert(byte[] in, boolean fromTrustedInput) throws ParseException, IOException {
		this(new ByteArrayInputStream(in), fromTrustedInput) ;
	}

	private X509Cert(InputStream in, boolean fromTrustedInput) throws ParseException, IOException {
		if (null == in) {
			throw new IOException("Cannot parse certificate data: No data provided.") ;
		}

		// The whole input must parse to one DER sequence; anything else, including null, throws
		// ParseException.
		RevocationInfo obj = Asn1Parser.parse(in) ;
		if (false == (obj instanceof DerSequence)) {

			throw new ParseException("Invalid X509Cert class: " + 
			        ((obj == null)? "<null obj>" : obj.getClass().getName()), 0) ;
		}

		this.parseCertificate((DerSequence)obj);
		// getBasicConstraintsDepth may throw InvalidClassException, which is an IOException, so a
		// certificate with repeated basic constraints or key usage fails construction here.
		this.fromTrustedInput = fromTrustedInput && (0 <= this.getBasicConstraintsDepth());
	}


	/**
	 * Parses an already decoded sequence; fromTrustedInput stays false.
	 */
	public X509Cert(DerSequence obj) throws ParseException {
		this.parseCertificate(obj) ;
	}

	protected synchronized void parseCertificate(DerSequence obj) throws ParseException {
		if (null == obj) {
			throw new ParseException("cert is null", 0) ;
		}

		// A wrapper sequence that starts with one of these type OIDs carries the certificate as
		// its second element.
		RevocationInfo subObj = obj.get(0) ;
		if (subObj instanceof Oid) {
			Oid certType = (Oid)subObj ;
			if (certType.matches(Oid.X509_CERTIFICATE) ||
			    certType.matches(Oid.X509_CERT_BAG) || 
			    certType.matches(Oid.SIGNED_CERTIFICATE)) {
				obj = (DerSequence)obj.get(1) ;
			}
		}

		DerSequence tbsCert = (DerSequence)obj.get(0) ;

		int idx = 0 ;

		// The version is the [0] tagged integer when present, which shifts every later index by
		// one; without it the version is 0, and toPrettyString prints version + 1.
		subObj = tbsCert.get(idx) ;
		if (subObj instanceof TaggedObject) {
			idx++ ;
			TaggedObject taggedObj = (TaggedObject)subObj ;
			super.version = ((DerInteger)taggedObj.getObject()).getValue() ;
		} else { // The V1 cert doesn't have a version number.
			byte[] zeroBytes = {0} ;
			super.version = new BigInteger(zeroBytes) ;
		}

		DerInteger serialNumObj = (DerInteger)tbsCert.get(idx++) ;
		super.serialNumber = serialNumObj.getValue() ;

		// More than one element in the TBS algorithm means parameters were present.
		AlgorithmIdentifier sigAlgObj = new AlgorithmIdentifier((DerSequence)tbsCert.get(idx++)) ;
		tbsSigAlg = sigAlgObj.getAlgorithm() ;
		hasSigParams = sigAlgObj.size() > 1 ;
		// PSS parameters are read here with no hash OID given.
		if (tbsSigAlg.matches(Oid.RSASSA_PSS)) {
			pssParams = new RsaPssParams((DerSequence)sigAlgObj.getParameters(), null) ;
		}

		DerSequence certIssuer = (DerSequence)tbsCert.get(idx++) ;
		super.issuer = new Name(certIssuer);

		DerSequence certValidity = (DerSequence)tbsCert.get(idx++) ;
		// Validity holds notBefore, then notAfter, as DER times.
		super.notBefore = (DerTime)certValidity.get(0) ;
		super.notAfter = (DerTime)certValidity.get(1) ;

		DerSequence certSubject = (DerSequence)tbsCert.get(idx++) ;
		// The subject Name is stored in the field subject, which getIssuer() returns. The
		// issuer name itself lives in super.issuer.
		subject = new Name(certSubject) ;

		DerSequence subjectPublicKeyInfo = (DerSequence)tbsCert.get(idx++) ;
		DerSequence pubKeyAlgSeq = (DerSequence)subjectPublicKeyInfo.get(0) ;
		publicKeyAlg = (Oid)pubKeyAlgSeq.get(0) ;
		// No second element means no key parameters, and buildTbsCertificate then omits them too.
		if (pubKeyAlgSeq.size() == 1) {
			publicKeyParams = null ;
		} else {
			publicKeyParams = pubKeyAlgSeq.get(1) ;
		}
		DerBitString publicKeyBitString = (DerBitString)subjectPublicKeyInfo.get(1) ;
		publicKeyBytes = publicKeyBitString.getBytes() ;
		if (publicKeyAlg.matches(Oid.EC_PUBLIC_KEY)) {
			// For EC keys the curve comes from the key parameters; any failure building the point
			// becomes a ParseException.
			EcCurve ecParams = EcCurve.fromAsn1(publicKeyParams) ;
			try {
				ecPublicKey = new EcPublicKey(ecParams, publicKeyBytes) ;
			} catch (Exception e) {
				throw new ParseException("Invalid EC pub key: " + e, 0) ;
			}
		} else {
			// For any other algorithm the bit string must hold a DER sequence of modulus then
			// public exponent, else ParseException; a public exponent of 1 is refused.
			ByteArrayInputStream in = new ByteArrayInputStream(publicKeyBytes) ;
			try {
				RevocationInfo parsedKey = Asn1Parser.parse(in) ;
				if (parsedKey instanceof DerSequence) {

					DerSequence publicKey = (DerSequence)parsedKey ;
		
					in.close() ;
					modulus = ((DerInteger)publicKey.get(0)).getBytes() ;
					DerInteger publicExponentObj = (DerInteger)publicKey.get(1) ;
					publicExponent = publicExponentObj.getBytes() ;
						
					BigInteger bi = publicExponentObj.getValue() ;
					if (bi.equals(BigInteger.valueOf(1l))) {
							throw new ParseException("Public exponent is 1. Cerificate is unsafe.", 1) ;
					}
				} else {
					throw new ParseException("Invalid pubKey in cert class: " + parsedKey.getClass().getName(), 0) ;
				}
			} catch (IOException e) {
				throw new ParseException("pub key in cert: " + e.getMessage(), 0) ;
			}
		}

		// Cert extensions are optional

		extensions = new Vector<Attribute>();

		// Elements from index 7 on are optional tagged fields: tags 1 and 2 are kept as unique
		// IDs, tag 3 holds the extensions, and any other tag throws with i as the error offset.
		for (int i = 7; i < tbsCert.size(); i++) {
			TaggedObject taggedObj = (TaggedObject)tbsCert.get(i) ;
			switch (taggedObj.getTag()) {
				case 1:
					issuerUniqueId = taggedObj ;
					break ;
				case 2:
					subjectUniqueId = taggedObj ;
					break ;
				case 3:
					DerSequence extensionsContainer = (DerSequence)taggedObj.getObject() ;
					// Each extension is decoded by Attribute.fromSequence; an IOException stops
					// the whole parse.
					for (int j = 0; j < extensionsContainer.size(); j++) {
						DerSequence extensionSeq = (DerSequence)extensionsContainer.get(j) ;
						try {
							Attribute e = Attribute.fromSequence(extensionSeq) ;
							this.extensions.add(e) ;
						} catch (IOException e) {
							throw new ParseException( "Cannot parse certificate extension:  " + e.getMessage(), i) ;
						}
					}
					break ;
				default:
					throw new ParseException("Found tagged object with tag " + taggedObj.getTag() + " in TBSCertificate.", i) ;
			}
		}

		// Build the rest of the cert, i.e. sigAlg, sigBytes

		AlgorithmIdentifier signature = new AlgorithmIdentifier((DerSequence)obj.get(1)) ;
		super.signatureAlgorithm = signature.getAlgorithm() ;
		// isVersion2 records whether the outer algorithm had parameters; getRawSequence writes a
		// DerNull for it when there are no signatureParams.
		super.isVersion2 = signature.size() > 1 ;

		// Outer PSS parameters are parsed with the TBS hash OID and choose the hash; without TBS
		// PSS parameters the certificate is rejected.
		if (super.signatureAlgorithm.matches(Oid.RSASSA_PSS)) {
			if (null != pssParams) {
				Oid oid = pssParams.getHashAlgorithm() ;
				super.signatureParams = new RsaPssParams((DerSequence)signature.getParameters(), oid) ;
				super.hashFunction = HashAlgorithms.forOid(super.signatureParams.getHashAlgorithm()) ;
			} else {
				throw new ParseException("Found RSA-PSS parameters in the signature algorithm of the certificate but not in TBSCertificate.", 0) ;
			}
		} else if (super.signatureAlgorithm.matches(Oid.SHA1_WITH_RSA)) {
			super.hashFunction = new Sha1() ;
		} else if (super.signatureAlgorithm.matches(Oid.SHA256_WITH_RSA)) {
			super.hashFunction = new Sha256() ;
		} else if (super.signatureAlgorithm.matches(Oid.SHA384_WITH_RSA)) {
			super.hashFunction = new Sha384() ;
		} else if (super.signatureAlgorithm.matches(Oid.SHA512_WITH_RSA)) {
			super.hashFunction = new Sha512() ;
		} else if (super.signatureAlgorithm.matches(Oid.SHA224_WITH_RSA)) {
			super.hashFunction = new Sha224() ;
		} else if (super.signatureAlgorithm.matches(Oid.RSA_WITH_SHA3_256)) {
			super.hashFunction = new Sha3_256() ;
		} else if (super.signatureAlgorithm.matches(Oid.RSA_WITH_SHA3_384)) {
			super.hashFunction = new Sha3_384() ;
		} else if (super.signatureAlgorithm.matches(Oid.RSA_WITH_SHA3_512)) {
			super.hashFunction = new Sha3_512() ;
		} else if (super.signatureAlgorithm.matches(Oid.RSA_WITH_SHA3_224)) {
			super.hashFunction = new Sha3_224() ;
		} else if (super.signatureAlgorithm.matches(Oid.RSA_WITH_RIPEMD160)) {
			super.hashFunction = new Ripemd160Digest();
		} else if (super.signatureAlgorithm.matches(Oid.MD5_WITH_RSA)) {
			super.hashFunction = new Md5() ;
		} else if (super.signatureAlgorithm.matches(Oid.MD2_WITH_RSA)) {
			super.hashFunction = new Md2() ;
		} else if (super.signatureAlgorithm.matches(Oid.RSA_WITH_RIPEMD256)) {
			super.hashFunction = new Ripemd256Digest() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA1)) {
			super.hashFunction = new Sha1() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA224)) {
			super.hashFunction = new Sha224() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA256)) {
			super.hashFunction = new Sha256() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA384)) {
			super.hashFunction = new Sha384() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA512)) {
			super.hashFunction = new Sha512() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_224)) {
			super.hashFunction = new Sha3_224() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_256)) {
			super.hashFunction = new Sha3_256() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_384)) {
			super.hashFunction = new Sha3_384() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_512) || super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_512)) {
			super.hashFunction = new Sha3_512() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA1)) {
			super.hashFunction = new Sha1() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA224)) {
			super.hashFunction = new Sha224() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA256)) {
			super.hashFunction = new Sha256() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA384)) {
			super.hashFunction = new Sha384() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA512)) {
			super.hashFunction = new Sha512() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_224)) {
			super.hashFunction = new Sha3_224() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_256)) {
			super.hashFunction = new Sha3_256() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_SHA3_384)) {
			super.hashFunction = new Sha3_384() ;
		} else if (super.signatureAlgorithm.matches(Oid.ECDSA_PLAIN_RIPEMD160)) {
			super.hashFunction = new Ripemd160Digest() ;
		} else if (super.signatureAlgorithm.matches(Oid.SHA512_224_WITH_RSA)) {
			super.hashFunction = new Sha512_224() ;
		} else if (super.signatureAlgorithm.matches(Oid.SHA512_256_WITH_RSA)) {
			super.hashFunction = new Sha512_256() ;
		} else {
			throw new ParseException("Unknown hash algorithm used by this certificate: " + 
					         signature.toString(), 0) ;
		}

		// The third element of the certificate is the signature bit string.
		DerBitString signatureObj = (DerBitString)obj.get(2) ;
		super.signatureValue = signatureObj.getBytes() ;
	}

	/**
	 * Callers in this document, including CertStackLoader's request keys and the CN checks below,
	 * rely on this returning the subject.
	 */
	public Name getIssuer() {
		return subject ;
	}

	public byte[] getPublicKeyBytes() {
		return publicKeyBytes ;
	}

	public byte[] getModulus() {
		return modulus ;
	}
	
	/**
	 * Example: a 257-byte modulus starting with 0x00 gives 256; null or empty gives 0.
	 */
	public int getModulusByteLength() {
		if ((null != modulus) && (modulus.length >= 1)) {
			return (modulus[0] == 0x00)? (modulus.length - 1) : modulus.length ;
		} else {
			return 0 ;
		}
	}

	public byte[] getPublicExponent() {
		return publicExponent ;
	}

	public EcPublicKey getEcPublicKey() {
		return ecPublicKey ;
	}

	@Override
	public Attribute[] findExtensions(Oid oid) {
		LinkedList<Attribute> result = new LinkedList<Attribute>() ;
		Enumeration<Attribute> attrs = extensions.elements() ;
		while (attrs.hasMoreElements()) {
			Attribute e = attrs.nextElement() ;
			if (e.getOid().equals(oid)) {
				result.add(e) ;
			}
		}
		if (!result.isEmpty()) {
		    Attribute[] found = new Attribute[result.size()];
		    result.toArray(found);
		    return found;
		}
		
		return null ;
	}

	@Override
	public Attribute[] getExtensionsByOid(Oid oid) {
		return this.findExtensions(oid) ;
	}

	@Override
	public Attribute[] getAttributes(Oid oid) {
		return this.findExtensions(oid) ;
	}

	/** The extensions of this type, or else the subject's name values of it (CN, O, e-mail). */
	@Override
	public Attribute[] getAttributesByOid(Oid oid) {
		// Extensions win; subject name values are used only when no extension matches and at least
		// one value exists. With no extension and two values, the result is two DerString
		// attributes. A ParseException while wrapping becomes an unchecked IllegalStateException.
		Attribute[] found = this.findExtensions(oid) ;
		List<String> values = subject.findAll(oid.toString()) ;
		if (null != found || values.isEmpty()) {
			return found ;
		}
		found = new Attribute[values.size()] ;
		try {
			for (int i = 0; i < found.length; i++) {
				found[i] = new OcspExtensionValue(oid, false, new DerString(values.get(i))) ;
			}
		} catch (ParseException e) {
			throw new IllegalStateException(e) ;
		}
		return found ;
	}

	/** True when a QC statements extension declares QcCompliance (ETSI EN 319 412-5). */
	public boolean isQualified() {
		// Each statement must be a sequence whose first element is an OID; the first one matching
		// the fixed byte pattern returns true, and values that are not sequences are skipped.
		Attribute[] qcs = this.findExtensions(new Oid(Oid.QC_STATEMENTS)) ;
		byte[] qcCompliance = {0x04, 0x00, (byte)0x8E, 0x46, 0x01, 0x01} ;
		for (int i = 0; null != qcs && i < qcs.length; i++) {
			if (qcs[i].value instanceof DerSequence) {
				DerSequence statements = (DerSequence)qcs[i].value ;
				for (int j = 0; j < statements.size(); j++) {
					RevocationInfo st = statements.get(j) ;
					if (st instanceof DerSequence && ((DerSequence)st).get(0) instanceof Oid
							&& ((Oid)((DerSequence)st).get(0)).matches(qcCompliance)) {
						return true ;
					}
				}
			}
		}
		return false ;
	}

	/** True when a key usage extension does not allow digital signatures (so not for logins). */
	public boolean isUntrusted() {
		Attribute[] keyUsage = this.findExtensions(new Oid(Oid.KEY_USAGE)) ;
		// Only the first key usage extension is checked; a certificate without one gives false.
		return null != keyUsage && !((KeyUsageExtension)keyUsage[0]).isDigitalSignature() ;
	}

	public boolean isPersonalNumber() {
		// Any pseudonym counts; otherwise the CN must contain ":PN", e.g. "Doe:PN" gives true.
		String pn = this.getIssuer().getPseudonym();
	
		if (pn != null) {
		    return true ;
		}
		String utf8name = getIssuer().getCommonName();
		if (utf8name != null) {
		    return utf8name.indexOf(":PN") >= 0;
		} else {
		    return false;
		}
	}

	@Override
	protected DerSequence getRawSequence() throws IOException {
		// Rebuilds the certificate as the TBS sequence, then the outer algorithm, then the
		// signature.
		DerSequence cert = new DerSequence(true);

		DerSequence tbsCert = buildTbsCertificate() ;
		cert.add(tbsCert) ;

		DerSequence sigAlgSeq = new DerSequence(true) ;
		cert.add(sigAlgSeq) ;

		if (null == super.signatureAlgorithm) {
			// With no outer algorithm, it is derived from hashFunction and stored: the ECDSA OID
			// for an EC key, else the RSA one.
			super.signatureAlgorithm = (this.getEcPublicKey() != null) ? super.hashFunction.getEcdsaOid() : super.hashFunction.getRsaSignatureOid() ;
		}
		sigAlgSeq.add(super.signatureAlgorithm) ;
		// Parameters are written only if present, or as DerNull if parsing saw them (isVersion2).
		if (null != super.signatureParams) {
			sigAlgSeq.add(super.signatureParams);
		} else {
			if (super.isVersion2) {
				sigAlgSeq.add(new DerNull()) ;
			}
		}

		// The signature goes after one leading zero byte before wrapping, as the public key does
		// in buildTbsCertificate.
		byte[] modifiedSignature = new byte[super.signatureValue.length+1] ;
		System.arraycopy(super.signatureValue, 0, modifiedSignature, 1, super.signatureValue.length) ;
		DerBitString signature = new DerBitString(modifiedSignature) ;
		cert.add(signature) ;

		return cert ;
	}

	@Override
	public void writeEncoded(OutputStream out) throws IOException {
		// signatureValue must be set because getRawSequence copies it.
		if (null != super.signatureValue) {
			this.getRawSequence().writeEncoded(out) ;
		} else {
			throw new IOException("The signature has to be set before calling getEncoded.") ;
		}
	}

	private final synchronized DerSequence buildTbsCertificate() throws IOException {
		// Every required field must be set, with either an EC key or both RSA parts; otherwise
		// IOException.
		if ((null == serialNumber) || (null == super.issuer) || 
		    (null == subject) || 
		    (null == super.notBefore) || (null == super.notAfter) || 
		    (((null == publicExponent) || (null == modulus)) && (null == ecPublicKey))) {
			throw new IOException("getTbsCert params") ;
		}

		DerSequence tbsCertificate = new DerSequence(true) ;

		// Version
		if (super.version.intValue() != 0) { // The V1 cert must omit the version number.
			TaggedObject version = new TaggedObject(new DerInteger(super.version), 0, false) ;
			tbsCertificate.add(version) ;
		}

		// Serial number
		DerInteger serialNumber = new DerInteger(this.serialNumber) ;
		tbsCertificate.add(serialNumber) ;

		// Signature
		DerSequence signature = new DerSequence(true);
		tbsCertificate.add(signature) ;

		// A missing TBS algorithm is derived the same way as the outer one and stored, so later
		// calls reuse it.
		if (null == tbsSigAlg) {
			tbsSigAlg = (null != this.getEcPublicKey()) ? super.hashFunction.getEcdsaOid() : super.hashFunction.getRsaSignatureOid() ;
		}
		signature.add(tbsSigAlg);

		// PSS parameters take precedence; otherwise a DerNull is written only if the parsed
		// algorithm had parameters.
		if (null != pssParams) {
			signature.add(pssParams);
		} else {
			if (hasSigParams) {
				signature.add(new DerNull()) ;
			}
		}

		// Issuer
		tbsCertificate.add(super.issuer);

		// Validity
		DerSequence validity = new DerSequence(true) ;
		tbsCertificate.add(validity) ;

		validity.add(super.notBefore) ;
		validity.add(super.notAfter) ;

		// Subject
		tbsCertificate.add(subject) ;

		// SubjectPublicKeyInfo
		DerSequence subjectPublicKeyInfo = new DerSequence(true) ;
		tbsCertificate.add(subjectPublicKeyInfo) ;

		DerSequence algorithm = new DerSequence(true) ;
		subjectPublicKeyInfo.add(algorithm) ;
		algorithm.add(publicKeyAlg) ;
		if (publicKeyParams != null) {
			algorithm.add(publicKeyParams) ;
		}

		byte[] pkBytes ;
		// publicKeyBytes is overwritten with this fresh encoding of the EC point or the RSA
		// sequence.
		if (null != ecPublicKey) {
			pkBytes = ecPublicKey.getEncoded() ;
			this.publicKeyBytes = pkBytes ;
		} else {
			DerSequence subjectPublicKey = new DerSequence(true) ;
			subjectPublicKey.add(new DerInteger(modulus)) ;
			subjectPublicKey.add(new DerInteger(publicExponent)) ;
			pkBytes = subjectPublicKey.getEncoded() ;
			this.publicKeyBytes = pkBytes ;
		}

		byte[] modifiedPkBytes = new byte[pkBytes.length+1] ;
		System.arraycopy(pkBytes, 0, modifiedPkBytes, 1, pkBytes.length) ;

		DerBitString subjectPublicKey = new DerBitString(modifiedPkBytes) ;
		subjectPublicKeyInfo.add(subjectPublicKey) ;

		// Add optional parameters
		if (null != issuerUniqueId) {
			tbsCertificate.add(issuerUniqueId) ;
		}
		if (null != subjectUniqueId) {
			tbsCertificate.add(subjectUniqueId) ;
		}

		// Add extensions
		if (extensions.size() > 0) {
			DerSequence extensionList = new DerSequence(true) ;
			TaggedObject extensionContainer = new TaggedObject(extensionList, 3, false) ;
			tbsCertificate.add(extensionContainer) ;
			for (int i = 0; i < extensions.size(); i++) {
				Attribute extension = (Attribute)extensions.elementAt(i) ;
				extensionList.add(extension) ;
			}
		}

		return tbsCertificate ;
	}

	@Override
	public byte[] getSignedData() throws IOException {
		// Hashes the re-encoded TBS with a fresh instance, so the shared hashFunction keeps no
		// state between calls.
		byte[] tbsBytes = buildTbsCertificate().getEncoded() ; // throws IOException
		PublicKeyInfo h = super.hashFunction.newInstance() ;
		h.update(tbsBytes) ;
		return h.digest() ;
	}

	@Override
	public String toPrettyString(String outerIndent, boolean hasNewLine) throws ParseException {
		// Each nesting level adds four spaces to outerIndent.
		String indent = outerIndent + "    " ;
		String indent2 = indent + "    " ;
		String indent3 = indent2 + "    " ;
		String indent4 = indent3 + "    " ;
		String indent5 = indent4 + "    " ;
		String indent6 = indent5 + "    " ;

		StringBuffer string = new StringBuffer() ;

		if (hasNewLine) {
			string.append(outerIndent) ;
		}

		string.append("{\n") ;
		string.append(indent + "tbsCertificate = \n") ;
		string.append(indent + "{\n") ;
		// The version is stored 0-based, so a stored value of 2 prints as 3.
		string.append(indent2 + "version = " + (super.version.intValue()+1) + '\n') ;
		string.append(indent2 + "serialNumber = " + serialNumber.toString(10) + '\n') ;
		string.append(indent2 + "signatureAlgorithm = " + tbsSigAlg.toString() + '\n') ;
		string.append(indent2 + "issuer = \n") ;
		string.append(super.issuer.toPrettyString(indent2, true) + "\n") ;

		string.append(indent2 + "valid not before = " + super.notBefore.toString() + '\n') ;
		string.append(indent2 + "valid not after = " + super.notAfter.toString() + '\n') ;
		string.append(indent2 + "subject = \n") ;
		string.append(subject.toPrettyString(indent2, true) + "\n") ;
		string.append(indent2 + "subjectPublicKeyInfo = \n") ;
		string.append(indent2 + "{\n") ;
		string.append(indent3 + "algorithm = " + publicKeyAlg.toString() + '\n') ;
		string.append(indent3 + "subject public key =\n") ;
		string.append(indent3 + "{\n") ;

		// EC keys show curve and point; other keys show modulus and exponent through appendBytes.
		if (ecPublicKey != null) {
			string.append(indent4 + " curve = " + ecPublicKey.getCurve() + '\n') ;
			string.append(indent4 + " point = " + ecPublicKey) ;
		} else {
			string.append(indent4 + "modulus=") ;
			this.appendBytes(modulus, string, indent6, false) ;
			string.append('\n' + indent4 + "public exponent =") ;
			this.appendBytes(publicExponent, string, indent6, false) ;
		}

		string.append('\n' + indent3 + "}\n") ;
		string.append(indent2 + "}\n") ;
		string.append(indent2 + "extensions = \n") ;
		string.append(indent2 + "{\n") ;
		Enumeration<Attribute> e = extensions.elements() ;
		while (e.hasMoreElements()) {
			Attribute ext = (Attribute)e.nextElement() ;
			string.append(ext.getOid().toPrettyString(indent3, true)) ;
			string.append(" = ") ;
			string.append(ext.toPrettyString(indent3, false) + '\n') ;
		}
		string.append(indent2 + "}\n") ;
		string.append(indent + "}\n") ;
		string.append(indent + "signatureAlgorithm = " + super.signatureAlgorithm.toString() + '\n') ;
		string.append(indent + "signatureValue =") ;
		this.appendBytes(super.signatureValue, string, indent5, false) ;
		string.append("\n" + outerIndent + "}") ;

		return string.toString() ;
	} 

	public String[] getSubjectAltNames() {
		LinkedList<String> list = new LinkedList<String>() ;
		// The subject CN comes first, even when null, then every SAN name in extension order; CN
		// "a" with names "b" and "c" gives ["a", "b", "c"].
		list.add(this.getIssuer().getCommonName()) ;

		Attribute[] altNames = this.findExtensions(new Oid(Oid.SUBJECT_ALT_NAME)) ;
		if (null != altNames) {
			for (int i = 0; i < altNames.length; i++) {
				SubjectAltNameExtension altNamesExt = (SubjectAltNameExtension)altNames[i] ;
				String[] names = altNamesExt.getNames() ;
				for (int j = 0; j < names.length; j++) {
					list.add(names[j]) ;
				}
			}
		}

		String[] result = new String[list.size()] ;
		list.toArray(result) ;
		return result ;
 	} 


	public void setPathLenOverride(Integer pathLenOverride) {
		this.pathLenOverride = pathLenOverride ;
	}

	public String getPolicyText() throws ParseException {
		// Collects notice texts from all policy qualifiers and returns null if none were found.
		Attribute[] policies = this.getExtensionsByOid(new Oid(Oid.CERTIFICATE_POLICIES)) ;
		StringBuffer result = new StringBuffer() ;
		if (null != policies) {
			for (int i = 0; i < policies.length; i++) {
				CertificatePoliciesExtension policy = (CertificatePoliciesExtension)policies[i] ;
				PolicyInformation[] policyInfo = policy.getPolicies() ;
				if (null != policyInfo) {
					for (int j = 0; j < policyInfo.length; j++) {
						PolicyQualifier[] policyQualifiers = policyInfo[j].getQualifiers() ;
						if (null != policyQualifiers) {
							for (int k = 0; k < policyQualifiers.length; k++) {
								String[] notices = policyQualifiers[k].getNoticeTexts() ;
								if (null != notices) {
									for (int m = 0; m < notices.length; m++) {
										if (m > 0) {
											result.append(", ") ;
										}
										result.append(notices[m]) ;
									}
								}
							}
						}
					}
				}
			}
		}
		return (result.length() < 1)? null : result.toString() ;
	}

	public String getPersonalInfo() throws ParseException {
		// Each extension adds "description, organization, unit, given surname", with ", " between
		// extensions; the result is null when there are none.
		Attribute[] foundExts = this.getExtensionsByOid(new Oid(Oid.PERSONAL_INFO)) ;
		StringBuffer pInfo = new StringBuffer();
		if (null != foundExts) {
			for (int i = 0; i < foundExts.length; i++) {
				PersonalInfoExtension personalInfo = (PersonalInfoExtension)foundExts[i] ;
				pInfo.append(personalInfo.getDescription());
				pInfo.append(", ");
				Name nameObj = personalInfo.getName();
				pInfo.append(nameObj.getOrganization());
				pInfo.append(", ");
				pInfo.append(nameObj.getOrganizationalUnit());
				pInfo.append(", ");
				pInfo.append(nameObj.getGivenName());
				pInfo.append(" ");
				pInfo.append(nameObj.getSurname());
				if (i < foundExts.length-1) {
					pInfo.append(", ");
				}
			}
		}
		return (pInfo.length() < 1)? null : pInfo.toString();
	}
	
	/** The subject, which getIssuer() also returns. */
	public Name getSubject() {
		return subject ;
	}
	
	public String getSubjectCommonName() {
	    return (null == this.getIssuerName())? null : this.getIssuerName().getCommonName();
	}

	public String getSubjectOrganization() {
	    return (null == this.getIssuerName())? null : this.getIssuerName().getOrganization();
	}

	public boolean isTestCertificate() {
	    // Both checks use the name getIssuer returns: the CN must start with "Test" and O must
	    // equal "Test".
	    String subjectCn = this.getIssuer().getCommonName();
	    String subjectOrg = this.getIssuer().getOrganization();
	    return (null != subjectCn) && subjectCn.startsWith("Test") &&
		    (null != subjectOrg) && subjectOrg.equals("Test");
	}

	public boolean isTrustedInput() {
		return fromTrustedInput ;
	}

	/**
	 * Returns the path length a CA certificate allows below it, Integer.MAX_VALUE when no limit is
	 * given, or -1 when it does not qualify as a CA. More than one basic constraints or key usage
	 * extension throws InvalidClassException.
	 */
	public int getBasicConstraintsDepth() throws InvalidClassException {
	    // searching for basic constraints ---------------------------
	    boolean isCA = false;
	    Integer pathLenConstraint = null;
	    Attribute[] basicConstraints = this.findExtensions(new Oid(Oid.BASIC_CONSTRAINTS));
	    if (basicConstraints != null) {
		    if (basicConstraints.length != 1) {
			    throw new InvalidClassException("Cert contains several basic contraints.") ;
		    } else {
			    BasicConstraintsExtension bC = (BasicConstraintsExtension) basicConstraints[0];
			    // pathLenConstraint is read only for CA certificates.
			    if (bC.isCa()) {
			        isCA = true;
			        pathLenConstraint = bC.getPathLenConstraint();
			    }
		    }
	    } 
		
	    // searching for key usage ----------------------------
	    boolean mayUseCertSign = false;
	    Attribute[] keyUsage = this.findExtensions(new Oid(Oid.KEY_USAGE));
	    if (keyUsage != null) {
		    if (keyUsage.length != 1) {
			    throw new InvalidClassException("Cert contains several basic keyUsage extensions.") ;
		    } else {
			    KeyUsageExtension kU = (KeyUsageExtension) keyUsage[0];
			    if (kU.isKeyCertSign()) {
				    mayUseCertSign = true;
			    }
		    }
	    }
		
	    // checking ----------------------------------
	    boolean certOkay = true;
		
	    // Older certificates need CA status or keyCertSign, newer ones need both; a newer CA
	    // without key usage fails unless isSchleswigHolsteinCa accepts it.
	    if (this.getTimestamp().before(new GregorianCalendar(2005, 0, 1).getTime())) {
	    	// certificates issued before 2005 need only one of both properties
	    	certOkay = mayUseCertSign || isCA; 
	    } else {
	    	certOkay = mayUseCertSign && isCA;
	    }

	    if (!certOkay && this.isSchleswigHolsteinCa()) {
	    	// These CA certificates were issued lacking the key usage extension and
	    	// need to be accepted for certificate signature.
	    	Log.notice("CA certificate of Aerztekammer Schleswig-Holstein accepted for certificate "
	    			+ "signature even though it lacks the key usage extension.");
		    certOkay = true;
	    }

	    // return -------------------------------------
	    if (certOkay) {
	        // Example: a CA with keyCertSign and pathLen 2 returns 2; without pathLen it returns
	        // Integer.MAX_VALUE.
	        if (null != pathLenConstraint) {
	             return pathLenConstraint.intValue() ;
	        } else {
	     	        return Integer.MAX_VALUE ;
	        }
	    } else {
		    return -1;	
	    }

	}

	/**
	 * True only for the exact CN, exactly one authority key ID extension equal to the fixed
	 * identifier, and a timestamp before the cutoff; any exception is logged at debug level and
	 * gives false.
	 */
	public boolean isSchleswigHolsteinCa() {
		String subjectCN = getSubjectCommonName();
		
		if ("Aerztekammer Schleswig-Holstein Root CA".equals(subjectCN)) {
			Attribute[] foundExts = findExtensions(new Oid(Oid.AUTHORITY_KEY_IDENTIFIER)) ;
			if ((null != foundExts) && (foundExts.length == 1)) {
				try {
					AuthorityKeyIdExtension authorityId = (AuthorityKeyIdExtension) foundExts[0];
					byte[] schaHardcodedAuthorityKeyIdentifier = new byte[] {(byte)0xAB,(byte)0xC9,0x69,(byte)0xC2,
							(byte)0xC7,0x3B,0x7A,(byte)0xB1,0x61,(byte)0xE3,(byte)0xDA,0x79,0x12,0x47,0x73,
							(byte)0xDC,(byte)0xA2,0x2C,0x4E,(byte)0xF8};
					
					if (ArrayUtils.areEqual(schaHardcodedAuthorityKeyIdentifier, authorityId.getKeyId()) &&
							getTimestamp().before(new GregorianCalendar(2015, 2, 1).getTime())) {
						return true;
					}
				} catch(Exception e) {
					Log.debug("Could not get authority key ID from possible Aerztekammer SH CA certificate: " + e.getMessage());
				}
			}
		}

		return false;
	}

	
	
	public byte[] getSubjectKeyId() throws ParseException {
	    byte[] subjectKeyId = null;
	    Attribute[] foundExts = this.findExtensions(new Oid(Oid.SUBJECT_KEY_IDENTIFIER)) ;
	    if (null != foundExts) {
		    // Returns null when there is no extension; more than one, or one that is not a
		    // SubjectKeyIdExtension, throws ParseException.
		    if (foundExts.length == 1) {
			    try {
			        SubjectKeyIdExtension  auth = (SubjectKeyIdExtension) foundExts[0];
			        subjectKeyId = auth.getKeyId() ;
			      
			    } catch(Exception e) {
			    	throw new ParseException("Could not parse subject identifier: " + e.getMessage(), 0);
			    }
		    } else {
				throw new ParseException("Certificate contains several subject identifiers.", 0);
		    }
	    }
	    return subjectKeyId;
	}
}
