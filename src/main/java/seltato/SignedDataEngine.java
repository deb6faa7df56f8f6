/*
 * Models a CMS SignedData, either parsed from its DER sequence or assembled from a
 * digest-algorithm set and encapsulated content and then extended through addCertificate and
 * addSignerInfo. A parsed object keeps its input bytes in encoded, and getDerEncoded returns them
 * until a mutator clears them; after that the structure is re-encoded with a newly chosen version.
 * The certificates field holds entries in the form they are written, while certificateSet holds
 * the decoded X.509 and attribute certificates that are used for lookups. The three public verify
 * methods all lead into check. check uses getSignerInfo to find the signer's certificate, hashes
 * the content, compares the signed attributes, calls verifySignature, and can end with chain
 * validation.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import javax.crypto.Cipher;

/**
 * The CMS SignedData structure: digest algorithms, encapsulated content, certificates,
 * revocation data and signer infos; builds, parses and verifies it.
 */
public class SignedDataEngine extends RevocationInfo {
    /**
     * OID compared with the first element of each tag-1 revocation entry in getRevocationList.
     */
    private static final byte[] OCSP_RESPONSE = { 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x10, 0x02 };

    private final DigestAlgorithmSet digestAlgorithms;
    private final CmsBaseData encapContentInfo;
    /**
     * Entries as written, with attribute certificates inside a tag-2 wrapper; it is created
     * together with certificateSet, so the two are either both null or both set.
     */
    private DerSequence certificates;
    private CertificateCollection certificateSet;
    /**
     * Revocation entries as parsed; getRevocationList and getRevocationInfos read them, and
     * getDerEncoded writes them back under tag 1.
     */
    private DerSequence crls;
    /**
     * List position is the signer index that every lookup and verify call uses.
     */
    private final ArrayList<SignerInfo> signerInfos = new ArrayList<SignerInfo>();

    public SignedDataEngine(DigestAlgorithmSet digestAlgorithms, CmsBaseData encapContentInfo)
    {
        this.digestAlgorithms = digestAlgorithms;
        this.encapContentInfo = encapContentInfo;
    }

    SignedDataEngine(DerSequence seq)
        throws ParseException
    {
        // Element 0 is skipped. After the digest algorithms and encapsulated content, a tagged
        // element with tag 0 is read as certificates and one with any other tag as revocation
        // data; the first untagged element after them is the signer-info set.
        int i = 1;
        digestAlgorithms = new DigestAlgorithmSet((DerSequence) seq.get(i++));
        encapContentInfo = new CmsBaseData((DerSequence) seq.get(i++));
        for (; seq.get(i) instanceof TaggedObject; i++) {
            TaggedObject tagged = (TaggedObject) seq.get(i);
            DerSequence set = (DerSequence) tagged.getContentAs(17);
            if (0 == tagged.getTagNo()) {
                certificates = set;
                certificateSet = new CertificateCollection();
                for (int j = 0; j < set.size(); j++) {
                    // Plain sequences become X.509 certificates, and tagged entries with tag 0 to
                    // 2 become attribute certificates built from their inner SEQUENCE. Entries
                    // with higher tags are left out of certificateSet but stay in certificates.
                    RevocationInfo c = set.get(j);
                    if (c instanceof DerSequence)
                        certificateSet.add(new X509Cert((DerSequence) c));
                    else if (((TaggedObject) c).getTagNo() <= 2)
                        certificateSet.add(new AttributeCertificate((DerSequence) ((TaggedObject) c).getContentAs(16)));
                }
            } else
                crls = set;
        }
        DerSequence infos = (DerSequence) seq.get(i);
        for (int j = 0; j < infos.size(); j++)
            signerInfos.add(new SignerInfo((DerSequence) infos.get(j)));
        // Keeping the parsed bytes makes getDerEncoded reproduce the input byte for byte until
        // addCertificate or addSignerInfo clears them.
        encoded = seq.getEncoded();
    }

    @Override
    public byte[] getDerEncoded()
    {
        if (null != encoded)
            return encoded;
        boolean attributeCerts = false;
        for (int i = 0; null != certificateSet && i < certificateSet.size(); i++)
            attributeCerts |= certificateSet.get(i) instanceof AttributeCertificate;
        DerSequence seq = new DerSequence(true);
        // Version is 4 when any attribute certificate is present, else 1 when the encapsulated
        // content type matches Oid.DATA, else 3. For example, only X.509 certificates plus DATA
        // content gives 1, and adding one attribute certificate turns it into 4.
        seq.add(new DerInteger(BigInteger.valueOf(attributeCerts ? 4 : encapContentInfo.getContentType().matches(Oid.DATA) ? 1 : 3)));
        seq.add(digestAlgorithms);
        seq.add(encapContentInfo);
        if (null != certificates)
            seq.add(new TaggedObject(certificates, 0, true));
        if (null != crls)
            seq.add(new TaggedObject(crls, 1, true));
        // The false flag gives the SET form, as in SignedAttributes; signer infos are written in
        // the order they were parsed or added.
        DerSequence infos = new DerSequence(false);
        for (SignerInfo info : signerInfos)
            infos.add(info);
        seq.add(infos);
        return seq.getDerEncoded();
    }

    /**
     * Hash data, or the stream of the source if data is null.
     * @return the digest; null if neither data nor source is given
     */
    public static byte[] digest(PublicKeyInfo hash, byte[] data, SignatureVerifier source)
        throws IOException
    {
        // Reset first so that an instance reused across calls starts clean.
        hash.reset();
        // Data takes precedence over the stream, and reading the stream consumes it. A non-null
        // empty array is still hashed, and null comes back only when neither input is present.
        if (null != data)
            hash.update(data);
        else if (null != source && null != source.getInputStream())
            hash.update(source.getInputStream());
        else
            return null;
        return hash.digest();
    }

    /** @return a new digest instance for a digest algorithm OID */
    static PublicKeyInfo digestFor(Oid algorithm)
        throws ParseException
    {
        return HashAlgorithms.forOid(algorithm);
    }

    /** Add a certificate unless an equal one is present. */
    public void addCertificate(Certificate cert)
    {
        // Creates both collections together so that they stay in step.
        if (null == certificates) {
            certificates = new DerSequence(false);
            certificateSet = new CertificateCollection();
        }
        // Duplicates are found by comparing full encodings, so adding the same certificate twice
        // stores it once and leaves the cached encoding untouched.
        for (int i = 0; i < certificateSet.size(); i++)
            if (Arrays.equals(certificateSet.get(i).getEncoded(), cert.getEncoded()))
                return;
        certificateSet.add(cert);
        // Attribute certificates are wrapped in tag 2 and X.509 ones are written bare, which is
        // the form the parse constructor reads back.
        certificates.add(cert instanceof AttributeCertificate ? new TaggedObject(cert, 2, true) : cert);
        // Dropping the cached bytes makes getDerEncoded rebuild, and that rebuild is what puts the
        // new certificate into the output.
        encoded = null;
    }

    public void addSignerInfo(SignerInfo info)
    {
        signerInfos.add(info);
        encoded = null;
    }

    /** @return the digest of data with the first digest algorithm */
    public byte[] computeDigest(byte[] data)
    {
        try {
            // Only the first listed digest algorithm is used. A ParseException from looking it up
            // is rethrown as an unchecked IllegalStateException because this method declares none.
            PublicKeyInfo hash = digestFor(digestAlgorithms.get(0).getAlgorithm());
            hash.update(data);
            return hash.digest();
        } catch (ParseException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** @return the index-th X.509 certificate */
    public X509Cert getCertificate(int index)
        throws ParseException
    {
        // Counts X.509 entries only, with n dropping by one for each one passed. For index 1 over
        // [X509 A, attribute cert, X509 B]: A takes n from 1 to 0, the attribute cert is passed
        // over without a decrement because instanceof fails first, and B matches with n at 0.
        int n = index;
        for (int i = 0; null != certificateSet && i < certificateSet.size(); i++)
            if (certificateSet.get(i) instanceof X509Cert && 0 == n--)
                return (X509Cert) certificateSet.get(i);
        throw new ParseException("No certificate with number " + index + " in the SignedData", 0);
    }

    /** @return the index-th OCSP response among the revocation data; null if there is none */
    public RevocationList getRevocationList(int index)
        throws ParseException
    {
        // Only tag-1 entries are candidates, each read as a SEQUENCE of an OID and a value. index
        // counts down only on entries whose OID matches, so index 0 means the first matching entry
        // whatever comes before it.
        for (int i = 0; null != crls && i < crls.size(); i++) {
            if (!(crls.get(i) instanceof TaggedObject) || 1 != ((TaggedObject) crls.get(i)).getTagNo())
                continue;
            DerSequence other = (DerSequence) ((TaggedObject) crls.get(i)).getContentAs(16);
            if (((Oid) other.get(0)).matches(OCSP_RESPONSE) && 0 == index--)
                return new RevocationList((DerSequence) other.get(1));
        }
        return null;
    }

    /** @return the SignerInfo, with its certificate looked up in the certificate set */
    public SignerInfo getSignerInfo(int index)
    {
        // The certificate is looked up once and cached on the SignerInfo, and the loop stops at
        // the first certificate the signer identifies. A certificate that cannot be compared is
        // logged and skipped instead of ending the lookup.
        SignerInfo info = signerInfos.get(index);
        for (int i = 0; null == info.certificate && null != certificateSet && i < certificateSet.size(); i++) {
            try {
                if (certificateSet.get(i) instanceof X509Cert && info.identifies((X509Cert) certificateSet.get(i)))
                    info.certificate = (X509Cert) certificateSet.get(i);
            } catch (ParseException e) {
                Log.warn("Cannot match a certificate to signer " + index + ": " + e.getMessage());
            }
        }
        return info;
    }

    public int getSignerInfoCount()
    {
        return signerInfos.size();
    }

    /** @return the attribute certificates in the signer's signed attributes; null if there are none */
    public AttributeCertificate[] getAttributeCertificates(int index)
        throws ParseException
    {
        SignerInfo info = signerInfos.get(index);
        SignedAttribute attr = null == info.signedAttributes ? null : info.signedAttributes.find(CrlSet.SIGNER_ATTRIBUTES);
        if (null == attr)
            return null;
        ArrayList<AttributeCertificate> result = new ArrayList<AttributeCertificate>();
        // Reads only the first value of the attribute's SET, as a sequence of tagged choices.
        // Tag-1 choices become attribute certificates and other tags are ignored, so an attribute
        // with no tag-1 choice yields an empty array, not null.
        DerSequence choices = (DerSequence) ((DerSequence) attr.getValue()).get(0);
        for (int i = 0; i < choices.size(); i++)
            if (1 == ((TaggedObject) choices.get(i)).getTagNo())
                result.add(new AttributeCertificate((DerSequence) ((TaggedObject) choices.get(i)).getObject()));
        return result.toArray(new AttributeCertificate[result.size()]);
    }

    public CmsBaseData getEncapsulatedContentInfo()
    {
        return encapContentInfo;
    }

    /** @return the entries of the crls field; null if it is absent */
    public RevocationInfo[] getRevocationInfos()
    {
        if (null == crls)
            return null;
        // The array is new, but its elements are the parsed objects themselves.
        RevocationInfo[] result = new RevocationInfo[crls.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = crls.get(i);
        return result;
    }

    public CertificateCollection getCertificateSet()
    {
        return certificateSet;
    }

    public DigestAlgorithmSet getDigestAlgorithms()
    {
        return digestAlgorithms;
    }

    /**
     * Verify a signer against a given content digest, else over the detached content, else over the
     * encapsulated content, else over the stream of the source.
     */
    public boolean verify(int index, byte[] content, SignatureVerifier source, byte[] hash, Date date, boolean salvage, Vector info)
        throws IOException, ParseException, VerificationException
    {
        // A supplied hash takes precedence: check hashes content, encapsulated data or the source
        // only when hash is null. With no validator, the chain is not checked.
        return check(index, content, source, hash, null, date, info);
    }

    /** Verify a signer against the digest of its content. */
    public boolean verifyWithoutToken(int index, byte[] hash, SignatureVerifier source, Date date, boolean pss, boolean salvage, Vector info)
        throws IOException, ParseException, VerificationException
    {
        // With content null, a null hash makes check fall back to the encapsulated data and then
        // the source stream.
        return check(index, null, source, hash, null, date, info);
    }

    /** Verify a signer over the encapsulated content and validate its chain at the given date. */
    public boolean verifyAt(int index, CertPathValidator validator, Date date, boolean force, boolean salvage, Vector info)
        throws IOException, ParseException, VerificationException
    {
        // With content, source and hash all null, check hashes the encapsulated content. The
        // validator adds chain validation, and its outcome becomes the return value.
        return check(index, null, null, null, validator, date, info);
    }

    private boolean check(int index, byte[] content, SignatureVerifier source, byte[] hash,
            CertPathValidator validator, Date date, Vector info)
        throws IOException, ParseException, VerificationException
    {
        SignerInfo si = getSignerInfo(index);
        // Reset first so that a check which fails or returns early never leaves a true from an
        // earlier call.
        si.chainValid = false;
        // getSignerInfo fills in the certificate from the certificate set; without one there is no
        // key to check against.
        if (null == si.certificate)
            return fail(info, "The certificate of signer " + index + " is not in the SignedData.");
        PublicKeyInfo md = si.getDigest();
        md.checkValidity(date, si.getSigningTime(), 0, 0, false, info);
        byte[] data = null;
        // Content comes from the explicit content, else the encapsulated data, else the source
        // stream. If none of them yields bytes, digest returns null and the signer fails as
        // missing its content.
        if (null == hash) {
            data = null != content ? content : encapContentInfo.getData();
            hash = digest(md, data, source);
            if (null == hash)
                return fail(info, "The content of signer " + index + " is missing.");
        }
        // Without signed attributes the signature covers the content itself. When a hash was
        // supplied, tbs stays null, so an RSA-PSS signer then ends in the "cannot be checked"
        // failure.
        byte[] tbs = data;
        byte[] tbsHash = hash;
        if (null != si.signedAttributes) {
            // With signed attributes, the content hash must equal the signer's message digest
            // attribute. The signature is then checked over the encoded attributes and their hash,
            // computed with the same digest instance.
            if (!Arrays.equals(si.getMessageDigest(), hash))
                return fail(info, "The message digest of signer " + index + " does not match the content.");
            tbs = si.signedAttributes.getEncoded();
            tbsHash = digest(md, tbs, null);
        }
        try {
            if (!verifySignature(si, tbs, tbsHash))
                return fail(info, "The signature of signer " + index + " is invalid.");
        } catch (GeneralSecurityException | IOException | ParseException e) {
            return fail(info, "The signature of signer " + index + " cannot be checked: " + e.getMessage());
        }
        if (null == validator)
            return true;
        Vector<String> messages = new Vector<String>();
        Vector<String> descriptions = new Vector<String>();
        // The SignedData's own X.509 certificates are handed to the validator so they can serve as
        // links in the chain. Only a validate result of 1 counts as a valid chain.
        validator.addCertificates(getX509Certificates());
        si.chainValid = 1 == validator.validate(si.certificate, date, messages, descriptions, true, true, false);
        if (null != info)
            info.addAll(messages);
        return si.chainValid;
    }

    private static boolean fail(Vector info, String message)
    {
        // Logs, records the message when info is not null, and returns false so that callers can
        // return its result directly.
        Log.warn(message);
        if (null != info)
            info.add(message);
        return false;
    }

    private X509Cert[] getX509Certificates()
    {
        ArrayList<X509Cert> result = new ArrayList<X509Cert>();
        // Filters certificateSet down to its X509Cert entries for the path validator.
        for (int i = 0; i < certificateSet.size(); i++)
            if (certificateSet.get(i) instanceof X509Cert)
                result.add((X509Cert) certificateSet.get(i));
        return result.toArray(new X509Cert[result.size()]);
    }

    /** Check the signature value with the signer certificate's key: ECDSA and PKCS#1 over the hash, PSS over tbs. */
    private static boolean verifySignature(SignerInfo si, byte[] tbs, byte[] tbsHash)
        throws GeneralSecurityException, IOException, ParseException
    {
        byte[] sig = si.getSignatureValue();
        // An EC key selects ECDSA, which checks the DER-parsed signature against tbsHash; other
        // keys go through the JCA code below.
        EcPublicKey ec = si.certificate.getEcPublicKey();
        if (null != ec)
            return new EcdsaVerifier(ec.getCurve()).verifyDer((DerSequence) Asn1Parser.parse(sig), tbsHash, ec);
        // The JCA public key is rebuilt by re-parsing the certificate's encoding with the platform
        // X.509 factory.
        PublicKey key = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(si.certificate.getEncoded())).getPublicKey();
        AlgorithmIdentifier alg = si.getSignatureAlgorithm();
        // RSA-PSS hashes internally, so it needs the signed bytes rather than tbsHash. The digest
        // name from the parameters is normalised through MessageDigest, used again for MGF1, and
        // trailer field 1 is set.
        if (alg.getAlgorithm().matches(Oid.RSASSA_PSS)) {
            if (null == tbs)
                throw new GeneralSecurityException("RSASSA-PSS needs the signed bytes");
            RsaPssParams params = new RsaPssParams((DerSequence) alg.getParameters(), null);
            String name = MessageDigest.getInstance(params.getHashAlgorithm().toString()).getAlgorithm();
            Signature s = Signature.getInstance("RSASSA-PSS");
            s.setParameter(new PSSParameterSpec(name, "MGF1", new MGF1ParameterSpec(name), params.getSaltLength(), 1));
            s.initVerify(key);
            s.update(tbs);
            return s.verify(sig);
        }
        // For PKCS#1 v1.5, the public-key decryption recovers the DigestInfo. Its algorithm OID
        // must match the signer's digest algorithm, and its octets must equal tbsHash.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        DerSequence digestInfo = (DerSequence) Asn1Parser.parse(rsa.doFinal(sig));
        return new AlgorithmIdentifier((DerSequence) digestInfo.get(0)).getAlgorithm().equals(si.digestAlgorithm.getAlgorithm())
            && Arrays.equals(((DerOctetString) digestInfo.get(1)).getOctets(), tbsHash);
    }
}
