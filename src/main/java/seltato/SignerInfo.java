/*
 * Holds one CMS SignerInfo, either parsed from a DER sequence or built from its parts, and encodes
 * it again on demand. The parsing constructor walks the sequence with a running index, so the
 * optional signed and unsigned attribute sets are found by their position and type. It also keeps
 * the input bytes, which getDerEncoded returns until setSignature clears them. A signer is
 * identified either by issuer and serial number or by a key id, and identifies matches a
 * certificate against whichever one is set. The remaining accessors read the signing time, message
 * digest, time stamp tokens and archive time stamp hash indexes from the two attribute sets.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A CMS SignerInfo: signer identifier, digest algorithm, signed attributes, signature algorithm,
 * signature value and unsigned attributes.
 */
public class SignerInfo extends RevocationInfo {
    /**
     * Attribute OIDs as DER content bytes; getTokens compares unsigned attribute OIDs against them
     * with matches().
     */
    static final byte[] SIGNATURE_TIME_STAMP = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x10, 0x02, 0x0E };
    static final byte[] ESC_TIME_STAMP = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x10, 0x02, 0x19 };
    static final byte[] CERT_CRL_TIME_STAMP = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x10, 0x02, 0x1A };
    /**
     * getAtsHashIndex looks for ATS_HASH_INDEX_V3 first and falls back to ATS_HASH_INDEX; which
     * one was found sets the HashIndex flag.
     */
    static final byte[] ATS_HASH_INDEX_V3 = { 0x04, 0x00, (byte) 0x81, (byte) 0x95, 0x32, 0x01, 0x05 };
    static final byte[] ATS_HASH_INDEX = { 0x04, 0x00, (byte) 0x8D, 0x45, 0x02, 0x05 };

    private final int version;
    /**
     * The parsing constructor sets only one form of identification: issuer and serial when sid is
     * a sequence, otherwise keyId from the tagged octet string.
     */
    private final RevocationInfo sid;
    private Name issuer;
    private BigInteger serial;
    private byte[] keyId;
    final AlgorithmIdentifier digestAlgorithm;
    final SignedAttributes signedAttributes;
    private final AlgorithmIdentifier signatureAlgorithm;
    private DerOctetString signature;
    private final SignedAttributes unsignedAttributes;
    /**
     * Set only through setDigest and read only through getToBeSigned; nothing else in the class
     * uses it.
     */
    private byte[] toBeSigned;
    /** The signer certificate, once the engine has found it. */
    X509Cert certificate;
    /** Whether the last verification validated the signer's chain. */
    boolean chainValid;

    /**
     * Takes the issuer from element 0 of sid and the serial from element 1, so keyId stays null
     * and identifies compares issuer and serial. The cached encoding is not set here, so
     * getDerEncoded builds the bytes from the fields.
     */
    public SignerInfo(int version, X500Name sid, AlgorithmIdentifier digestAlgorithm,
            SignedAttributes signedAttributes, AlgorithmIdentifier signatureAlgorithm,
            DerOctetString signature, SignedAttributes unsignedAttributes)
    {
        this.version = version;
        this.sid = sid;
        this.issuer = (Name) sid.get(0);
        this.serial = ((DerInteger) sid.get(1)).getValue();
        this.digestAlgorithm = digestAlgorithm;
        this.signedAttributes = signedAttributes;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
        this.unsignedAttributes = unsignedAttributes;
    }

    SignerInfo(DerSequence seq)
        throws ParseException
    {
        // i moves past each element it reads, so every later index depends on whether element 3 is
        // tagged. Example: for version, sid, digest algorithm, signature algorithm and signature,
        // index 3 is not tagged, so the signature algorithm is read from 3 and the signature from
        // 4, and with size 5 there are no unsigned attributes.
        int i = 0;
        version = ((DerInteger) seq.get(i++)).getValue().intValue();
        sid = seq.get(i++);
        // A sid that is not a sequence is read as a tagged key-id octet string; any other shape
        // fails with a ClassCastException.
        if (sid instanceof DerSequence) {
            issuer = new Name((DerSequence) ((DerSequence) sid).get(0));
            serial = ((DerInteger) ((DerSequence) sid).get(1)).getValue();
        } else
            keyId = ((DerOctetString) ((TaggedObject) sid).getObject()).getOctets();
        digestAlgorithm = new AlgorithmIdentifier((DerSequence) seq.get(i++));
        signedAttributes = seq.get(i) instanceof TaggedObject ? new SignedAttributes((TaggedObject) seq.get(i++)) : null;
        signatureAlgorithm = new AlgorithmIdentifier((DerSequence) seq.get(i++));
        signature = (DerOctetString) seq.get(i++);
        // Whatever follows the signature is taken as the unsigned attributes; only the element at
        // i is read.
        unsignedAttributes = i < seq.size() ? new SignedAttributes((TaggedObject) seq.get(i)) : null;
        // Keeps the parsed bytes so getDerEncoded returns them as they were instead of building
        // them again.
        encoded = seq.getEncoded();
    }

    @Override
    public byte[] getDerEncoded()
    {
        // Without cached bytes, the sequence is built again with the signed attributes tagged 0
        // and the unsigned ones tagged 1, each added only when not null.
        if (null != encoded)
            return encoded;
        DerSequence seq = new DerSequence(true);
        seq.add(new DerInteger(BigInteger.valueOf(version)));
        seq.add(sid);
        seq.add(digestAlgorithm);
        if (null != signedAttributes)
            seq.add(new TaggedObject(signedAttributes, 0, true));
        seq.add(signatureAlgorithm);
        seq.add(signature);
        if (null != unsignedAttributes)
            seq.add(new TaggedObject(unsignedAttributes, 1, true));
        return seq.getDerEncoded();
    }

    /** @return whether the signer is identified by this issuer and serial number or this key id */
    boolean identifies(X509Cert cert)
        throws ParseException
    {
        // A key id takes precedence: once one is set, issuer and serial are never compared.
        if (null != keyId)
            return java.util.Arrays.equals(keyId, cert.getSubjectKeyId());
        return serial.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerName());
    }

    /** @return a new digest instance of the signer's digest algorithm */
    public PublicKeyInfo getDigest()
        throws ParseException
    {
        return SignedDataEngine.digestFor(digestAlgorithm.getAlgorithm());
    }

    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    public SignedAttributes getUnsignedAttributes()
    {
        return unsignedAttributes;
    }

    /** @return the signing-time attribute; null if absent */
    public Date getSigningTime()
    {
        // Uses the first value of the attribute's value set; when the signed attributes or the
        // attribute itself are missing, the result is null.
        SignedAttribute attr = null == signedAttributes ? null : signedAttributes.find(Oid.SIGNING_TIME);
        return null == attr ? null : ((DerTime) ((DerSequence) attr.getValue()).get(0)).getDate();
    }

    /** @return the message-digest attribute; null without signed attributes */
    public byte[] getMessageDigest()
    {
        SignedAttribute attr = null == signedAttributes ? null : signedAttributes.find(Oid.MESSAGE_DIGEST);
        return null == attr ? null : ((DerOctetString) ((DerSequence) attr.getValue()).get(0)).getOctets();
    }

    public String getSubjectName()
    {
        return null == certificate ? null : certificate.getSubject().getName();
    }

    public String getSerialNumberString()
    {
        return null == serial ? null : serial.toString();
    }

    public String getIssuerName()
    {
        return null == issuer ? null : issuer.getName();
    }

    /** @return the signer's common name, else its issuer and serial number */
    public String getSignerName()
    {
        // Falls back to issuer and serial when no certificate is attached or it has no common
        // name; for a key-id signer both parts are null, which gives "null, SN=null".
        if (null != certificate && null != certificate.getSubject().getCommonName())
            return certificate.getSubject().getCommonName();
        return getIssuerName() + ", SN=" + getSerialNumberString();
    }

    public byte[] getSignatureValue()
    {
        return signature.getOctets();
    }

    public void setSignature(DerOctetString signature)
    {
        this.signature = signature;
        // Clearing the cached encoding makes getDerEncoded build the sequence with the new
        // signature instead of returning the old bytes.
        encoded = null;
    }

    /** Store the digest of the to-be-signed bytes for an outside signer. */
    public void setDigest(byte[] digest)
    {
        toBeSigned = digest;
    }

    public byte[] getToBeSigned()
    {
        return toBeSigned;
    }

    public boolean isChainValid()
    {
        return chainValid;
    }

    /** @return the generation time of the first signature time stamp; null if there is none */
    public Date getTimeStamp()
        throws ParseException
    {
        // getSignatureTimeStamps returns null rather than an empty array, so stamps[0] exists past
        // the null check; only the first token is used.
        CertificateHolder[] stamps = getSignatureTimeStamps();
        if (null == stamps)
            return null;
        try {
            return stamps[0].getTimeStampToken().getGenTime();
        } catch (IOException e) {
            // The IOException is turned into a ParseException at offset 0, so callers handle a
            // single exception type.
            throw new ParseException("Cannot read the signature time stamp: " + e.getMessage(), 0);
        }
    }

    /** @return the signature time stamp tokens; null if there are none */
    public CertificateHolder[] getSignatureTimeStamps()
    {
        return getTokens(SIGNATURE_TIME_STAMP, null);
    }

    /** @return the time stamp tokens over the certificate and revocation references; null if there are none */
    public CertificateHolder[] getReferenceTimeStamps()
    {
        return getTokens(ESC_TIME_STAMP, CERT_CRL_TIME_STAMP);
    }

    private CertificateHolder[] getTokens(byte[] type, byte[] otherType)
    {
        ArrayList<CertificateHolder> tokens = new ArrayList<CertificateHolder>();
        // Checking for null in the loop condition makes a missing unsigned attribute set give no
        // tokens.
        for (int i = 0; null != unsignedAttributes && i < unsignedAttributes.size(); i++) {
            SignedAttribute attr = unsignedAttributes.get(i);
            // An attribute counts when its OID matches type or, if given, otherType;
            // getReferenceTimeStamps passes two types.
            if (!attr.getOid().matches(type) && (null == otherType || !attr.getOid().matches(otherType)))
                continue;
            DerSequence values = (DerSequence) attr.getValue();
            // Each value of a matching attribute is one token; one that cannot be parsed is logged
            // and skipped, so the others are still returned.
            for (int j = 0; j < values.size(); j++) {
                try {
                    tokens.add(new CertificateHolder((DerSequence) values.get(j)));
                } catch (Exception e) {
                    Log.warn("Ignoring an unreadable time stamp token: " + e.getMessage());
                }
            }
        }
        // An empty list becomes null, and callers test for null rather than for zero length.
        return tokens.isEmpty() ? null : tokens.toArray(new CertificateHolder[tokens.size()]);
    }

    /** @return the archive-time-stamp-v3 attributes; null if there are none */
    public ArchiveTimeStampV3[] getArchiveTimeStamps()
    {
        ArrayList<ArchiveTimeStampV3> stamps = new ArrayList<ArchiveTimeStampV3>();
        // Archive time stamps are found by the attribute's runtime class rather than by its OID,
        // and are kept in attribute order.
        for (int i = 0; null != unsignedAttributes && i < unsignedAttributes.size(); i++)
            if (unsignedAttributes.get(i) instanceof ArchiveTimeStampV3)
                stamps.add((ArchiveTimeStampV3) unsignedAttributes.get(i));
        return stamps.isEmpty() ? null : stamps.toArray(new ArchiveTimeStampV3[stamps.size()]);
    }

    /**
     * @param atsIndex number of the archive time stamp
     * @return the hash index in the unsigned attributes of the time stamp's signer; null if there is none
     */
    public HashIndex getAtsHashIndex(int atsIndex)
        throws ParseException
    {
        ArchiveTimeStampV3[] stamps = getArchiveTimeStamps();
        // atsIndex counts archive time stamps in attribute order; no stamps, or an index past the
        // end, gives null.
        if (null == stamps || atsIndex >= stamps.length)
            return null;
        SignedAttributes attrs;
        try {
            // Reads the unsigned attributes of the first signer inside the archive time stamp's
            // parsed content, which must be a SignedDataEngine.
            attrs = ((SignedDataEngine) stamps[atsIndex].getArchiveTimeStamp().getParsedContent()).getSignerInfo(0).getUnsignedAttributes();
        } catch (IOException e) {
            throw new ParseException("Cannot read the archive time stamp: " + e.getMessage(), 0);
        }
        if (null == attrs)
            return null;
        SignedAttribute index = attrs.find(ATS_HASH_INDEX_V3);
        // valueHashes records whether the v3 index was found and is passed on to HashIndex; the
        // index itself is the first element of the attribute's value set.
        boolean valueHashes = null != index;
        if (!valueHashes)
            index = attrs.find(ATS_HASH_INDEX);
        return null == index ? null : new HashIndex((DerSequence) ((DerSequence) index.getValue()).get(0), valueHashes);
    }
}
