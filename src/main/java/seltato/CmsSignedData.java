package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

/**
 * A CMS SignedData structure with helpers for signing and verification.
 */
public class CmsSignedData extends CmsBaseData implements SignedDataInterface {
    protected SignedDataEngine engine = null;
    
    /**
     * Construct a CMS SignedData object for later use with the overall signing operation flow of 
     * 
     * <ol>
     * <li>Hash the data to be signed, if not available already</li>
     * <li>Use {@link #generateFull(boolean, byte[], PublicKeyInfo, boolean, X509Cert, boolean, Date, AttributeCertificate[], String, boolean, X509Cert, String, String) generateFull}
     * to prepare a SignerInfo</li>
     * <li>Retrieve the signature value and use {@link #addSignature(SignerInfo, byte[], boolean) addSignature} to 
     * add the signature value and commit the {@link SignerInfo} value to the engine.</li>
     * </ol>
     * 
     * @param content the content to be signed; may be null
     * @param contentType the content type of the content; id-data if null
     * @exception ParseException if the ASN.1 structure cannot be set up
     * @exception IOException if an IO error occurs
     */
    public CmsSignedData(byte[] content, Oid contentType)
        throws ParseException, IOException
    {
        super(new Oid(Oid.SIGNED_DATA), null);
        
        // A null content type defaults to id-data.
        if (null == contentType)
            contentType = new Oid(Oid.DATA);
        
        // Wrap the content into the encapsulated content info
        CmsBaseData contentInfo =
            new CmsBaseData(contentType, null!=content? new DerOctetString(content): null);
        
        DigestAlgorithmSet digestAlgorithms = new DigestAlgorithmSet();
        SignedDataEngine signedData = new SignedDataEngine(digestAlgorithms, contentInfo);
        
        // The SignedData is wrapped in a [0] tag and then re-parsed. This way the engine field
        // points to the parsed object, just as it does for stream input.
        structure.add(new TaggedObject(signedData, 0, false));
        parseSignedData();
    }
    
    /**
     * Construct a CMSSignedData from the content of a stream.
     * 
     * @param inStream input stream from which a CMS SignedData may be read
     * @exception IOException if an IO error occurs
     * @exception ParseException if the ASN.1 structure cannot be parsed
     */
    public CmsSignedData(InputStream inStream)
        throws IOException, ParseException
    {
        super(inStream);
        parseSignedData();
    }
    
    /**
     * Instantiate from an array of bytes.
     * @param data the array of bytes containing the structure
     * @exception IOException if an IO error occurs
     * @exception ParseException if the ASN.1 structure cannot be parsed
     */
    public CmsSignedData(byte[] data)
        throws IOException, ParseException
    {
        this(new ByteArrayInputStream(data));
    }

    /**
     * Add a certificate to be contained in the SignedData. 
     * @param cert the certificate to add; ignored if null
     * @param type ignored
     * @exception ParseException if the ASN.1 structure cannot be modified
     */
    public void addCertificate(Certificate cert, int type)
        throws ParseException
    {
        if (null != cert)
            engine.addCertificate(cert);
    }
    
    /**
     * Add a X509 certificate to be contained in the SignedData. 
     * @param cert the certificate to add
     * @exception ParseException if the ASN.1 structure cannot be modified
     */
    public void addCertificate(X509Cert cert)
        throws ParseException
    {
        engine.addCertificate(cert);
    }
    
    /**
     * Compute the digest of the given data with the engine.
     *  
     * @param data the data to be hashed
     * @return the digest
     */
    public byte[] computeDigest(byte[] data)
    {
        return engine.computeDigest(data);
    }
    
    /**
     * Return a certificate being contained in the SignedData.
     * @param index the number of the certificate to fetch
     * @return the certificate requested
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public X509Cert getCertificate(int index)
        throws ParseException
    {
        return engine.getCertificate(index);
    }
    
    /**
     * Return a new digest of the digest algorithm of a certain signer.
     * @param signer index of the signer whose digest is requested
     * @return the digest
     * @exception ParseException the profile is corrupt
     */
    public PublicKeyInfo getSignerDigest(int signer)
        throws ParseException
    {
        return getSignerInfo(signer).getDigest();
    }
    
    /**
     * Get the revocation information for verifying the signer info.
     * @param type the type of the revocation info to return
     * @return the revocation information requested
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public RevocationList getRevocationList(int type)
        throws ParseException
    {
        return engine.getRevocationList(type);
    }
    
    /**
     * Get a particular SignerInfo object.
     * @param index number of the SignerInfo object to fetch
     * @return the SignerInfo
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public SignerInfo getSignerInfo(int index)
        throws ParseException
    {
        return engine.getSignerInfo(index);
    }
    
    /**
     * Get the number of SignerInfo objects.
     * @return the number of those objects
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public int getSignerInfoCount()
        throws ParseException
    {
        return engine.getSignerInfoCount();
    }
    
    /**
     * Return the point in time the signature of a certain signer has been added.
     * @param signer the index of the signer whose signature time is requested
     * @return the time in question
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public Date getSigningTime(int signer)
        throws ParseException
    {
        return engine.getSignerInfo(signer).getSigningTime();
    }
    
    /**
     * Return the content type a signer has signed: its content-type attribute, else the type of
     * the encapsulated content.
     * @param signer the index of the signer
     * @return the content type in dotted form
     */
    public String getContentType(int signer)
    {
        SignerInfo info = engine.getSignerInfo(signer);
        SignedAttribute type = null == info.signedAttributes ? null : info.signedAttributes.find(Oid.CONTENT_TYPE);
        return (null != type ? ((DerSequence) type.getValue()).get(0) : engine.getEncapsulatedContentInfo().getContentType()).toString();
    }
    
    /**
     * Return the name of the subject of the signing certificate.
     * @param signer the Signer information
     * @return the subject name
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public String getSubjectName(int signer)
        throws ParseException
    {
        return getSignerInfo(signer).getSubjectName();
    }
    
    /**
     * Return the serial number of the signer certificate as a string.
     * @param signer the Signer information
     * @return the serial number
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public String getSerialNumberString(int signer)
        throws ParseException
    {
        return getSignerInfo(signer).getSerialNumberString();
    }
    
    /**
     * Return the name of the issuer of the signing certificate.
     * @param signer the Signer information
     * @return the issuer name
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public String getIssuerName(int signer)
        throws ParseException
    {
        return getSignerInfo(signer).getIssuerName();
    }
    
    /**
     * Return the raw signature value of the signature with the specified number.
     * @param signer number of the signature to get
     * @return the raw signature value
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public byte[] getSignature(int signer)
        throws ParseException
    {
        return getSignerInfo(signer).getSignatureValue();
    }

    /**
     * Get the list of attribute certificates of a signer.
     * 
     * @param index the index of the signer for whom to get the attribute certificates
     * @return a set of attribute certificates
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public AttributeCertificate[] getAttributeCertificates(int index)
        throws ParseException
    {
        return engine.getAttributeCertificates(index);
    }
    
    /**
     * Get display strings describing the certificate of the specified signer
     * and the attribute certificates belonging to it.
     * 
     * @param index the index of the SignerInfo
     * @return the display strings; null if none could be extracted or an error occurred
     */
    public String[] getSignerChain(int index)
    {
        try {
            X509Cert subjCert = getSignerInfo(index).certificate;
            return CmsSignedData.getSignerCertificateStrings(subjCert,
                getAttributeCertificatesFor(subjCert, index));
        }
        catch (Exception e)
        {
            Log.logException(e);
        }

        return null;
    }

    /**
     * Get display strings for a signer certificate and its attribute certificates,
     * merged into one String array.
     *
     * @param subjCert the subject certificate of the signer
     * @param certs a set of attribute certificates for the signer
     * @return a string array describing the certificates;
     * null if no certificates could be extracted
     */
    public static String[] getSignerCertificateStrings(X509Cert subjCert,
        Enumeration certs)
    {
        // A null result from the signer certificate is replaced by the first non-null
        // attribute-certificate part, so an all-empty input returns null.
        String[] result = CmsSignedData.collectAttributes(subjCert);
        if (null != certs)
        {
            while (certs.hasMoreElements())
            {
                AttributeCertificate cert = (AttributeCertificate) certs.nextElement();
                String[] parts = CmsSignedData.collectAttributes(cert);
                if (null == parts)
                    continue;
                if (null == result)
                    result = parts;
                else
                    result = ArrayUtils.concat(result, parts);
            }
        }
        return result;
    }
    
    
    /**
     * Helper method for getting display names from a certificate.
     * @param cert the certificate
     * @return the names found; <code>null</code>
     * if no name was found and the basic constraints flag is not set.
     */
    public static String[] collectAttributes(Certificate cert)
    {
        Vector result = new Vector();

        boolean valid = false;
        try
        {
            // The basic-constraints flags are OR-ed: any true value marks the certificate as
            // displayable even with no names.
            Attribute[] attrs = cert.getValues(new Oid(Oid.BASIC_CONSTRAINTS));
            if (null != attrs) {
                for (int i = 0; i < attrs.length; i++)
                    valid |= ((BooleanAttribute)attrs[i]).getValue();
            }
            attrs = cert.getValues(new Oid(Oid.COMMON_NAME));
            if (null != attrs) {
                for (int i = 0; i < attrs.length; i++)
                    result.add(attrs[i].toString());
            }
            attrs = cert.getValues(new Oid(Oid.ORGANIZATION));
            if (null != attrs) {
                for (int i = 0; i < attrs.length; i++)
                    result.add(attrs[i].toString());
            }
            attrs = cert.getExtensions(new Oid(Oid.CERT_HASH));
            if (null != attrs) {
                for (int i = 0; i < attrs.length; i++) {
                    CertHashAttribute certHash = (CertHashAttribute) attrs[i];
                    
                    PolicyInformation policyInfo = certHash.getPolicyInfo();
                    if (null != policyInfo)
                        result.add(policyInfo.toString());
                }
            }
            attrs = cert.getValues(new Oid(Oid.EMAIL));
            if (null != attrs) {
                for (int i = 0; i < attrs.length; i++)
                    result.add(attrs[i].toString());
            }
        }
        catch (Exception ex)
        {
            Log.logException(ex);
        }
        
        // Having at least one name makes the result valid
        if (!result.isEmpty())
            valid = true;
        
        if (!valid)
            return null;

        return (String[]) result.toArray(new String[result.size()]);
        
    }
    
    /**
     * Return the name of a certain signer to display on a GUI.
     * 
     * @param signer the Signer information
     * @return the name in question.
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public String getSignerName(int signer)
        throws ParseException
    {
        SignerInfo info = getSignerInfo(signer);
        return info.getSignerName();
    }
    
    /**
     * Get a byte[] containing the encapsulated data.
     * @return the data
     * @exception IOException if an IO error occurs
     */
    public byte[] getContent()
        throws IOException
    {
        return engine.getEncapsulatedContentInfo().getData();
    }
    
    /**
     * Get the content for a certain signer; this is the encapsulated content.
     * 
     * @param signer the signer id for which to return the content
     * @return a byte[] containing the bytes to verify
     * @exception IOException if an IO error occurs
     */
    public byte[] getContentForSigner(int signer)
        throws IOException
    {
        return getContent();
    }
    
    /**
     * Get the digest that was created by the signer.
     * @param index index of the SignerInfo information record
     * @return the digest bytes
     * @exception IOException if an IO error occurs
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public byte[] getMessageDigest(int index)
        throws IOException, ParseException
    {
        return engine.getSignerInfo(index).getMessageDigest();
    }
    
    /**
     * Check whether this message contains the encapsulated content.
     * @return <code>true</code> if the content is present; <code>false</code> else
     */
    public boolean hasContent()
    {
        return null != engine.getEncapsulatedContentInfo().getRawContent();
    }
    
    /**
     * Check if the certificate chain of a signer is valid.
     * @param index the <code>index</code>th signer, starting from 0
     * @return true, if a valid certificate chain is available
     */
    public boolean isSignerValid(int index)
    {
        SignerInfo info = engine.getSignerInfo(index);
        return info.isChainValid();
    }
    
    /**
     * Return the time stamp attached to the signer information.
     * This value must be verified independently by the verification part, see {@link #verifyWithoutSigner}
     * 
     * @param index the index of the signer information
     * @return the date and time of a time stamp
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public Date getTimeStamp(int index)
      throws ParseException
    {
        SignerInfo info = engine.getSignerInfo(index);
        return info.getTimeStamp();
    }
    
    /**
     * Get the signature time stamp tokens of a signer.
     * 
     * @param index the index of the SignerInfo to use
     * @return the time stamp tokens
     */
    public CertificateHolder[] getSignatureTimeStamps(int index)
    {
        return engine.getSignerInfo(index).getSignatureTimeStamps();
    }
    
    /**
     * Get the time stamp tokens over the certificate and revocation references of a signer.
     * @param index the index of the SignerInfo to use
     * @return the time stamp tokens
     */
    public CertificateHolder[] getReferenceTimeStamps(int index)
    {
        return engine.getSignerInfo(index).getReferenceTimeStamps();
    }
    
    /**
     * Get the archive timestamps of a signer.
     * @param signerIndex the signer index to use from the available signers
     */
    private final ArchiveTimeStampV3[] getSignerEntries(int signerIndex)
    {
        return engine.getSignerInfo(signerIndex).getArchiveTimeStamps();
    }
    
    /**
     * Get the values wrapped into the archive timestamps of a signer.
     * 
     * @return an array with one entry per archive timestamp; null if the signer has none
     * @param signerIndex the selected signer
     */
    public CertificateHolder[] getCertificateArray(int signerIndex)
    {
        ArchiveTimeStampV3[] archiveTimeStamps = getSignerEntries(signerIndex);
        if (null == archiveTimeStamps)
            return null;

        // One output entry per archive timestamp, in the same order.
        CertificateHolder[] result = new CertificateHolder[archiveTimeStamps.length];
        for (int i = 0; i < archiveTimeStamps.length; i++)
            result[i] = archiveTimeStamps[i].getArchiveTimeStamp();
        
        return result;
    }

    /**
     * Validate the hash index in a certain ArchiveTimeStamp unsigned attribute
     * and make sure every hash in it matches an unsigned attribute value, a piece of revocation
     * information or a certificate contained in the SignedData.
     * 
     * @param signerIndex index of the signer whose ATSV3 gets validated
     * @param atsIdx index of an ATSV3 within <code>signerIndex</code>
     * @return true if the verification was successful
     * @throws ParseException if the hash index cannot be found
     */
    public boolean validateAtsHashIndex(int signerIndex, int atsIdx) throws ParseException {
        SignerInfo si = engine.getSignerInfo(signerIndex);
        HashIndex hashIndex = si.getAtsHashIndex(atsIdx);
        if (null == hashIndex)
            throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
        
        // We also need the timestamped data to validate it
        ArchiveTimeStampV3 atsv3 = getSignerEntries(signerIndex)[atsIdx];
        
        // Use the hash algorithm of the index
        PublicKeyInfo hashFunction = hashIndex.getHashAlgorithm().newInstance();
        
        // Check the information for the unsigned attributes
        byte[][] hashedUnsignedAttrs = hashIndex.getUnsignedAttrsHashIndex();
        HashSet unauthenticatedAttrs = new HashSet();
        for (byte[] aBuf : hashedUnsignedAttrs)
            unauthenticatedAttrs.add(new BytesKey(aBuf));
        
        int tstpos = atsv3.getIndex();
        SignedAttributes uha = si.getUnsignedAttributes();
        if (null != uha) {
            for (int j = 0, i = uha.size(); j < i; j++) {
                // The archive timestamp's own unsigned attribute is excluded, since its hash
                // cannot be in the index it carries.
                if (j == tstpos)    // skip itself
                    continue;
                SignedAttribute ua = uha.get(j);
                // With value hashes, each value of the attribute is hashed on its own. Otherwise
                // the whole attribute encoding gives one hash.
                byte[][] values = hashIndex.hasValueHashes() ? ua.getEncodedValues() : new byte[][] { ua.getEncoded() };
                for (byte[] value : values) {
                    // The same digest object is reused for every item, so it must be reset before
                    // each hash.
                    hashFunction.reset();
                    hashFunction.update(value);
                    byte[] digest = hashFunction.digest();
                    BytesKey rh = new BytesKey(digest);
                    // Removing matched hashes leaves only index entries with no matching data.
                    // Data that the index does not cover just logs a warning and does not fail the
                    // check.
                    if (unauthenticatedAttrs.remove(rh))
                        Log.debug("ATSHashIndexV3 protects a certain value of a certain unsigned attribute.");
                    else
                        Log.warn("ATSHashIndexV3 does not protect a certain value of the unsigned attribute " + ua);
                }
            } // loop all unsigned attributes
        }
        // Any leftover hash means the index protects data no longer present, so validation fails.
        if (!unauthenticatedAttrs.isEmpty()) {
            for (BytesKey aTerm : (HashSet<BytesKey>) unauthenticatedAttrs)
                Log.error("ATSHashIndexV3 contains the unsigned attribute value hash " + HexUtil.toHex(aTerm.getBytes()) + " for which the unsigned attribute value is missing in the SignedData.");
            return false;
        }

        // Check the revocation information
        byte[][] protectedOcsps = hashIndex.getCrlsHashIndex();
        HashSet crlOcspHs = new HashSet();
        for (byte[] anOcspResp : protectedOcsps)
            crlOcspHs.add(new BytesKey(anOcspResp));
        RevocationInfo[] revs = engine.getRevocationInfos();
        if (null != revs) {
            for (int i = 0; i < revs.length; i++) {
                RevocationInfo aRevInfo = revs[i];
                hashFunction.reset();
                hashFunction.update(aRevInfo.getEncoded());
                byte[] digest = hashFunction.digest();
                BytesKey rh = new BytesKey(digest);
                if (crlOcspHs.remove(rh))
                    Log.debug("ATSHashIndexV3 protects a piece of revocation information.");
                else
                    Log.warn("ATSHashIndexV3 does not protect the revocation information " + aRevInfo);
            }
        }
        if (!crlOcspHs.isEmpty()) {
            for (BytesKey aTerm : (HashSet<BytesKey>) crlOcspHs)
                Log.error("ATSHashIndexV3 contains the revocation info hash " + HexUtil.toHex(aTerm.getBytes()) + " for which the CRL or OCSP response is missing in the SignedData.");
            return false;
        }
        
        // Check the certificates
        byte[][] protectedCertificates = hashIndex.getCertificatesHashIndex();
        HashSet certsHs = new HashSet();
        for (byte[] aCertHash : protectedCertificates)
            certsHs.add(new BytesKey(aCertHash));
        CertificateCollection certSet = engine.getCertificateSet();
        if (null != certSet) {
            for (int j = 0, i = certSet.size(); j < i; j++) {
                hashFunction.reset();
                Certificate cert = certSet.get(j);
                hashFunction.update(cert.getEncoded());
                byte[] digest = hashFunction.digest();
                BytesKey rh = new BytesKey(digest);
                if (certsHs.remove(rh))
                    Log.debug("ATSHashIndexV3 protects the certificate issued by " + cert.getIssuerName().getName() + " with SN=" + cert.getSerialNumber());
                else
                    Log.warn("ATSHashIndexV3 does not protect the certificate issued by " + cert.getIssuerName().getName() + " with SN=" + cert.getSerialNumber());
            }
        }
        if (!certsHs.isEmpty()) {
            for (BytesKey aTerm : (HashSet<BytesKey>) certsHs)
                Log.error("ATSHashIndexV3 contains the certificate hash " + HexUtil.toHex(aTerm.getBytes()) + " for which the certificate is missing in the SignedData.");
            return false;
        }

        return true;
    }
    
    /**
     * Make sure that only id-data is present as content type.
     * @exception ParseException if another content type is set
     */
    public void checkContentType()
        throws ParseException
    {
        requireContentType(Oid.DATA);
    }
    
    /**
     * Make sure that the content type is the ObjectID passed as argument.
     * @param id the expected ObjectID
     * @exception ParseException if another content type is set
     */
    protected void requireContentType(byte[] id)
        throws ParseException
    {
        Oid contentType = engine.getEncapsulatedContentInfo().getContentType();
        if (!contentType.matches(id))
            throw new ParseException(MessageFormatter.getMessage(
            90000112)+contentType,0);
    }
    
    /**
     * This calculates the required data elements for a signature to be entered into the SignedData;
     * the signer certificate is added to the SignedData.
     * @param signedAttributes flag whether signed attributes shall be generated
     * @param digest the (optional) digest; if not present, it will be calculated; if present, the content must not be set
     * @param pubKey the public key of the signer for which to generate the signature
     * @param rsaPss set to true if RSASSA-PSS shall be used
     * @param cert the certificate of the signer
     * @param signTime the signing time; may be null if not desired
     * @param aCerts attribute certificates to add to the signed attributes
     * @param name non-null if a name is given to be added to the signer info
     * @param value non-null if a value is given to be added to the signer info
     * @return the SignerInfo structure; its signature value remains empty
     * @throws IOException 
     * @throws ParseException 
     */
    public SignerInfo generate(boolean signedAttributes, byte[] digest,
            PublicKeyInfo pubKey, boolean rsaPss,
            X509Cert cert, Date signTime,
            AttributeCertificate[] aCerts,
            String name, String value)
      throws IOException, ParseException
    {
        return generateFull(signedAttributes, digest, pubKey,
                rsaPss, cert, true, signTime, aCerts, null, false, null,
                name, value);
    }
    
    /**
     * This calculates the required data elements for a signature to be entered into the SignedData
     * @param signedAttributes flag whether signed attributes shall be generated
     * @param digest the (optional) digest; if not present, it will be calculated; if present, the content must not be set
     * @param pubKey the public key of the signer for which to generate the signature
     * @param rsaPss set to true if RSASSA-PSS shall be used
     * @param cert the certificate of the signer
     * @param verificationInfo flag whether the signer certificate shall be included in the CMS SignedData
     * @param signTime (optional) a signing time; if not given, it will be omitted
     * @param aCerts (optional) attribute certificates to add to the signed attributes
     * @param policyId (optional) a description to add to the signed attributes
     * @param includeSmimeCapabilities flag whether a certain set of S/MIME capabilities shall be set
     * @param counterSigner (optional) certificate to reference in a SigningCertificate attribute; it is added to the SignedData
     * @param name non-null if a name is given to be added to the signer info
     * @param value non-null if a value is given to be added to the signer info
     * @return the SignerInfo structure; its signature value remains empty
     * @throws IOException 
     * @throws ParseException 
     */
    public SignerInfo generateFull(boolean signedAttributes, byte[] digest,
            PublicKeyInfo pubKey, boolean rsaPss,
            X509Cert cert, boolean verificationInfo, Date signTime,
            AttributeCertificate[] aCerts,
            String policyId,
            boolean includeSmimeCapabilities,
            X509Cert counterSigner,
            String name, String value)
      throws IOException, ParseException
    {
        if (null == cert)
            throw new IOException("Subject missing.");

        // Calculate the hash of the message
        byte[] contentVal = getContent();
        byte[] hash;
        // A precomputed digest is only accepted for detached content. Having both would let the
        // messageDigest disagree with the encapsulated bytes.
        if (null != digest) {
            if (null != contentVal)
              throw new ParseException("Do not set messageHash if digested data are set.", 0);
            hash = digest;
        } else
            hash = SignedDataEngine.digest(pubKey, contentVal, null);

        if (verificationInfo)
            engine.addCertificate(cert);

        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(pubKey.getHashOid(), new DerNull());
        X500Name issuer = new X500Name(cert.getIssuerName(), cert.getSerialNumber());
        
        // Register the digest algorithm if it is not yet known
        boolean addDigest = true;
        DigestAlgorithmSet referredAlgos = engine.getDigestAlgorithms();
        // Adds the digest algorithm only once, so signers that share an algorithm leave a single
        // entry in the set.
        for (int i = 0; i < referredAlgos.size(); i++)
            if (referredAlgos.get(i).equals(algorithmId)) {
                addDigest = false;
                break;
            }
        if (addDigest)
            referredAlgos.add(algorithmId);
        
        SignedAttributes signedAttrs = null;

        byte[] hashedData = null;
        if (signedAttributes) {
            signedAttrs = new SignedAttributes();
            
            // The content type
            DerSequence objects = new DerSequence(false);
            // The content-type attribute names the type of the encapsulated content.
            objects.add(engine.getEncapsulatedContentInfo().getContentType());
            signedAttrs.add(new SignedAttribute(new Oid(Oid.CONTENT_TYPE), objects));

            // The messageDigest
            objects = new DerSequence(false);
            objects.add(new DerOctetString(hash));
            signedAttrs.add(new SignedAttribute(new Oid(Oid.MESSAGE_DIGEST), objects));

            // An optional signing time
            if (null != signTime) {
                objects = new DerSequence(false);
                objects.add(new DerTime(signTime, false));
                signedAttrs.add(new SignedAttribute(new Oid(Oid.SIGNING_TIME), objects));
            }
            
            // The signer certificate always goes into the signed attributes, even when
            // verificationInfo keeps it out of the certificate set.
            signedAttrs.add(new CertificateSet(new Certificate[] {cert}));
            
            if ((null != aCerts) && (aCerts.length > 0))
                signedAttrs.add(new CrlSet(aCerts));
            
            // If S/MIME capabilities are desired, let them be represented in form of the OID
            if (includeSmimeCapabilities) {
                DerSequence capabilities = new DerSequence(false);
                DerSequence outer = new DerSequence(true);
                capabilities.add(outer);
                DerSequence inner = new DerSequence(true);
                inner.add(new Oid(Oid.AES256_CBC));
                outer.add(inner);
                inner = new DerSequence(true);
                inner.add(new Oid(Oid.AES128_CBC));
                outer.add(inner);
                signedAttrs.add(new SignedAttribute(new Oid(Oid.SMIME_CAPABILITIES), capabilities));
            }
            
            // Reference the counter signer certificate in a SigningCertificate attribute
            if (null != counterSigner) {
                objects = new DerSequence(false);
                X500Name cSignerIssName = new X500Name(counterSigner.getIssuerName(), counterSigner.getSerialNumber());
                objects.add(new TaggedObject(cSignerIssName, 0, true));
                signedAttrs.add(new SignedAttribute(new Oid(Oid.SIGNING_CERTIFICATE), objects));
                // Include the certificate so that it can be found again
                engine.addCertificate(counterSigner);
            }
            
            
            // Add the optional description
            if (null != policyId) {
                objects = new DerSequence(false);
                objects.add(new DerString(policyId));
                signedAttrs.add(new SignedAttribute(new Oid(Oid.DESCRIPTION), objects));
            }
            
            
            // Add the optional name attribute
            if ((null != name) && (null != value))
                signedAttrs.add(new NameValueAttribute(name, value));

            // With signed attributes, the signature covers their encoding, not the content. The
            // messageDigest attribute above ties the content in.
            hashedData = signedAttrs.getEncoded();
        } else
          hashedData = contentVal;

        // Determine the signature algorithm from the key of the certificate: rsaEncryption for RSA,
        // ecdsa-with-<hash> for EC, so that padSignatureValue DER-encodes an EC signature.
        byte[] signerKeyingOid = null;
        if (null == cert.getEcPublicKey())
            signerKeyingOid = Oid.RSA_ENCRYPTION;
        else
            signerKeyingOid = pubKey.getEcdsaOid().getOidBytes();

        byte[] toBeSigned = null;
        
        AlgorithmIdentifier signatureAlgo;
        if (rsaPss) {
          // Make the RsaSsaPssParam ASN.1 structure
          int mdSize = pubKey.getDigestLength();
          // PSS parameters reuse the key's digest algorithm, and the salt length equals the digest
          // length, e.g. 32 for SHA-256.
          RsaPssParams pssParams = new RsaPssParams(pubKey.getHashOid(), mdSize);
          signatureAlgo = new AlgorithmIdentifier(new Oid(Oid.RSASSA_PSS), pssParams);
        } else
          signatureAlgo = new AlgorithmIdentifier(new Oid(signerKeyingOid), null == cert.getEcPublicKey() ? new DerNull() : null);
        
        SignerInfo signerInfo = new SignerInfo(1,
                issuer, algorithmId,
                signedAttrs,
                signatureAlgo,
                new DerOctetString(new byte[] { }),
                null);

        // The digest of the to-be-signed bytes is stored for an external signer to sign; without
        // signed attributes it is the content digest.
        toBeSigned = signedAttributes ? SignedDataEngine.digest(pubKey, hashedData, null) : hash;
        signerInfo.setDigest(toBeSigned);

        return signerInfo;
    }
    
    /**
     * Set the signature value of a SignerInfo and update the SignedData.
     * 
     * @param packedInfo the SignerInfo to receive the signature value
     * @param signature the signature value
     * @param alsoAddToEngine if false, the SignerInfo is added to the engine; if true, it is not added
     * @throws ParseException 
     */
    public void addSignature(SignerInfo packedInfo, byte[] signature, boolean alsoAddToEngine) throws ParseException {
        // Plug the signature into the structure, DER encoding it if necessary (DSA, ECDSA)
        
        byte[] signatureValue = padSignatureValue(packedInfo, signature);
        packedInfo.setSignature(new DerOctetString(signatureValue));
        
        // The flag works inverted: false adds the SignerInfo to the engine, true leaves it out,
        // for a SignerInfo the caller has already committed.
        if (!alsoAddToEngine)
            engine.addSignerInfo(packedInfo);

        // Replaces element 1 of the outer structure with the engine, so the encoding reflects the
        // added SignerInfo. This relies on the content wrapper sitting at index 1, after the
        // content type.
        super.structure.set(new TaggedObject(engine, 0, false), 1);
    }

    /**
     * Convert a raw DSA or ECDSA signature value (r followed by s) into its DER encoding;
     * other signature values are returned unchanged.
     * @param packedInfo the SignerInfo whose signature algorithm decides the format
     * @param signature the signature value
     */
    public static byte[] padSignatureValue(SignerInfo packedInfo, byte[] signature) throws ParseException {
        Oid digestEncryptionAlgorithm = packedInfo.getSignatureAlgorithm().getAlgorithm();
        byte[] outBuff = signature;
        if (digestEncryptionAlgorithm.matches(Oid.ECDSA_WITH_SHA1) ||
            digestEncryptionAlgorithm.matches(Oid.ECDSA_WITH_SHA224) ||
            digestEncryptionAlgorithm.matches(Oid.ECDSA_WITH_SHA256) ||
            digestEncryptionAlgorithm.matches(Oid.ECDSA_WITH_SHA384) ||
            digestEncryptionAlgorithm.matches(Oid.ECDSA_WITH_SHA512) ||
            digestEncryptionAlgorithm.matches(Oid.DSA_WITH_SHA1) ||
            digestEncryptionAlgorithm.matches(Oid.DSA_WITH_SHA224) ||
            digestEncryptionAlgorithm.matches(Oid.DSA_WITH_SHA256) ||
            digestEncryptionAlgorithm.matches(Oid.DSA_WITH_SHA384)) {
            // The raw value holds the numbers r and s, each taking half of it
            int cb = outBuff.length/2;
            byte[] bufR = new byte[cb];
            System.arraycopy(outBuff, 0, bufR, 0, cb);
            byte[] bufS = new byte[cb];
            System.arraycopy(outBuff, cb, bufS, 0, cb);

            DerSequence vector = new DerSequence(true);
            // Signum 1 reads each half as unsigned, so a leading byte of 0x80 or more stays
            // positive in the DER INTEGER.
            vector.add(new DerInteger(new BigInteger(1, bufR)));
            vector.add(new DerInteger(new BigInteger(1, bufS)));
            
            outBuff = vector.getEncoded();
        }
        return outBuff;
    }

    /**
     * @param signerIndex number of the SignerInfo to verify
     * @param expectedDigest the expected digest
     * @param token the verifier to use
     * @param hash the hash to verify
     * @param signingTime the time of signature by this signer
     * @param salvage flag passed on to the engine
     * @param addAttrCerts collects additional attribute certificates
     * @return true if the signer could be verified
     * @exception VerificationException if a check fails
     * @exception ParseException if the ASN.1 structure cannot be set up
     */
    public boolean verify(int signerIndex, byte[] expectedDigest, SignatureVerifier token, byte[] hash, Date signingTime, boolean salvage, Vector addAttrCerts)
          throws IOException, ParseException, VerificationException
    {
        return engine.verify(signerIndex, expectedDigest, token, hash, signingTime, salvage, addAttrCerts);
    }

    /**
     * Verify a signer without a given verifier.
     *
     * @param i index of the SignerInfo information record to verify
     * @param data expected digest value
     * @param signingTime the upper limit for the time of signature by this signer
     * @param pss flag passed on to the engine
     * @param addAttrCerts collects additional attribute certificates
     * @return true if the signer could be verified
     * @exception ParseException if the ASN.1 structure cannot be set up
     * @exception VerificationException if a check fails
     */
    public boolean verifyWithoutSigner(int i, byte[] data, Date signingTime, boolean pss ,
        Vector addAttrCerts)
          throws IOException, ParseException, VerificationException
    {
        return engine.verifyWithoutToken(i, data, null, signingTime, pss, false, addAttrCerts);
    }
    
    /**
     * Verify the signer with the given index at a given time.
     * @param i index of the SignerInfo information record to verify
     * @param now the time for when to verify
     * @param tvc the path validator for the signer's chain; null to skip the chain
     * @param force flag passed on to the engine
     * @param salvage flag passed on to the engine
     * @param addAttrCerts collects additional attribute certificates
     * @return true if the verification succeeded
     * @exception ParseException if the ASN.1 structure cannot be set up
     * @exception VerificationException if a check fails
     */
    public boolean verifyAt(int i, Date now, CertPathValidator tvc, boolean force, boolean salvage, Vector addAttrCerts)
      throws IOException, ParseException, VerificationException
    {
        return engine.verifyAt(i, tvc, now, force, salvage, addAttrCerts);
    }
    
    /**
     * Parse a CMS SignedData object from the internal structure.
     * @exception ParseException if the ASN.1 structure cannot be parsed
     */
    protected void parseSignedData()
        throws IOException, ParseException
    {
        // Parse the structure
        parse();
        
        // Make sure that the content is Signed Data
        if (!getContentType().matches(Oid.SIGNED_DATA))
            throw new ParseException("Content type of Signed Data must be signed data.", 0);
        
        // Every public method uses the engine, so it must be set before construction completes.
        engine = (SignedDataEngine) getParsedContent();
    }
    
    
    /**
     * Get the X.509 certificates contained in this SignedData object.
     * @return the X.509 certificates contained in this SignedData object
     * @exception ParseException if the ASN.1 structure cannot be parsed
     */
    public X509Cert[] getSigners()
        throws ParseException
    {
        LinkedList result = new LinkedList();
        
        CertificateCollection certs = engine.getCertificateSet();
        if (null != certs)
        {
            int count = certs.size();
            for (int i = 0; i < count; i++)
            {
                Certificate cert = certs.get(i);
                // Non-X.509 entries such as attribute certificates are skipped. The result is
                // empty, not null, when there are no certificates.
                if (cert instanceof X509Cert)
                    result.add((X509Cert) cert);
            }
        }
        
        return (X509Cert[]) result.toArray(new X509Cert[result.size()]);
    }
    
    /**
     * Get the attribute certificates contained in this SignedData object whose holder matches
     * the serial number of the given certificate, followed by those of the given signer.
     * @param baseCert the certificate whose serial number is matched
     * @param index the index of the SignerInfo whose attribute certificates are added
     * @return the attribute certificates found
     * @exception ParseException if the ASN.1 structure cannot be parsed
     */
    public Enumeration getAttributeCertificatesFor(X509Cert baseCert, int index)
        throws ParseException
    {
        Vector result = new Vector();
        
        CertificateCollection certs = engine.getCertificateSet();
        if (null != certs)
        {
            int count = certs.size();
            for (int i = 0; i < count; i++)
            {
                Certificate cert = certs.get(i);
                if (cert instanceof AttributeCertificate)
                {
                    AttributeCertificate aCert = (AttributeCertificate) cert;
                    // Matching is by serial number only. An attribute certificate can appear twice
                    // if it also belongs to the signer's own list.
                    if (aCert.getBaseCertSerial().equals(baseCert.getSerialNumber()))
                        result.addElement(aCert);
                }
            }
        }
        
        AttributeCertificate[] localcerts = engine.getAttributeCertificates(index);
        // A null list from the engine is treated as empty.
        int localcount = (null == localcerts? 0: localcerts.length); 
        for (int j = 0; j < localcount; j++)
            result.addElement(localcerts[j]);
            
        return result.elements();
    }

    /**
     * Return the encoding of this CMS message.
     * @param signerIndex not used
     * @return the encoded message
     * @exception ParseException if the ASN.1 structure cannot be parsed
     */
    public byte[] getContentBytes(int signerIndex)
        throws ParseException, IOException
    {
        return getEncoded();
    }
    
}
