/*
 * Carries one document and the settings for signing it, plus output fields that a sign unit fills
 * in afterwards. Inputs are read through getters, and the signature type is fixed at construction.
 * Among the inputs, only the data, hash algorithm, include-document flag, PDF embedding,
 * signing-certificate inclusion and PDF options can change later. The result, verification info,
 * message and signing certificate are written back through their setters. The byte-array overload
 * of setIncludeDocument replaces the data and raises the include flag in one step, so getData then
 * returns the embedded document rather than the constructor's array.
 */
package seltato;

import java.util.Vector;

/**
 * One document to be signed (type 1 and 2 raw, 3 PDF, 4 XML, else CMS), its options, and the
 * result a sign unit puts in.
 */
public class SignRequest {

    /**
     * Not final, because the byte-array setIncludeDocument overload replaces it.
     */
    private byte[] data;
    private final int signatureType;
    private SignatureVerifier dataSource;
    private byte[] existingSignature, alternativeData;
    private String contentType, mimeType, description, hashAlgorithm;
    private Long requestId;
    /**
     * One slot per digest algorithm, each read back through its own getter.
     */
    private byte[] sha1Digest, sha224Digest, sha256Digest, sha384Digest, sha512Digest, md5Digest, md2Digest, md4Digest, ripemd160Digest, otherDigest;
    private boolean pssRequested, includeDocument, embedInPdf, ignoreCertStatus, pdfaRequired, includeSigningCert;
    private boolean storeInDatabase, archiveDocument;
    private String signaturePrefix, xpath, signatureId, referenceUri;
    private boolean noKeyInfo, enveloped;
    private String firstSignerOption, secondSignerOption;
    private SetOperation[] transforms;
    private PdfSignatureOptions pdfSignatureOptions;
    /**
     * Output side: result holds what the sign unit produced and stays null until setResult is
     * called.
     */
    private byte[] result, signingCertificate;
    private Vector verificationInfo;
    private String message;

    /**
     * The array is kept by reference, not copied, so later changes the caller makes to it show
     * through getData.
     */
    public SignRequest(byte[] data, int signatureType) {
        this.data = data;
        this.signatureType = signatureType;
    }

    public byte[] getData() { return data; }
    public SignatureVerifier getDataSource() { return dataSource; }
    public byte[] getExistingSignature() { return existingSignature; }
    public byte[] getAlternativeData() { return alternativeData; }
    public int getSignatureType() { return signatureType; }
    public String getContentType() { return contentType; }
    public String getMimeType() { return mimeType; }
    /**
     * Boxed, so it can be null when no id is attached.
     */
    public Long getRequestId() { return requestId; }
    public String getDescription() { return description; }

    public String getHashAlgorithm() { return hashAlgorithm; }
    public void setHashAlgorithm(String hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }
    public byte[] getSha1Digest() { return sha1Digest; }
    public byte[] getSha224Digest() { return sha224Digest; }
    public byte[] getSha256Digest() { return sha256Digest; }
    public byte[] getSha384Digest() { return sha384Digest; }
    public byte[] getSha512Digest() { return sha512Digest; }
    public byte[] getMd5Digest() { return md5Digest; }
    public byte[] getMd2Digest() { return md2Digest; }
    public byte[] getMd4Digest() { return md4Digest; }
    public byte[] getRipemd160Digest() { return ripemd160Digest; }
    public byte[] getOtherDigest() { return otherDigest; }
    public boolean isPssRequested() { return pssRequested; }

    public boolean isIncludeDocument() { return includeDocument; }
    /**
     * Only flips the flag; the data stays as it was given to the constructor.
     */
    public void setIncludeDocument(boolean includeDocument) { this.includeDocument = includeDocument; }
    /* takes the document embedded in a signature being extended */
    public void setIncludeDocument(byte[] document) {
        // Replacing the data before raising the flag keeps the two in step, so any code that sees
        // the flag also sees the new document.
        this.data = document;
        this.includeDocument = true;
    }
    public boolean isEmbedInPdf() { return embedInPdf; }
    public void setEmbedInPdf(boolean embedInPdf) { this.embedInPdf = embedInPdf; }
    public boolean isIgnoreCertStatus() { return ignoreCertStatus; }
    public boolean isPdfaRequired() { return pdfaRequired; }
    public boolean isIncludeSigningCert() { return includeSigningCert; }
    public void setIncludeSigningCert(boolean includeSigningCert) { this.includeSigningCert = includeSigningCert; }
    public boolean isStoreInDatabase() { return storeInDatabase; }
    public boolean isArchiveDocument() { return archiveDocument; }

    public String getSignaturePrefix() { return signaturePrefix; }
    public boolean isNoKeyInfo() { return noKeyInfo; }
    public boolean isEnveloped() { return enveloped; }
    /* name and value of a signer attribute, as generateFull takes them */
    public String getFirstSignerOption() { return firstSignerOption; }
    public String getSecondSignerOption() { return secondSignerOption; }
    public String getXpath() { return xpath; }
    public String getSignatureId() { return signatureId; }
    public String getReferenceUri() { return referenceUri; }
    public SetOperation[] getTransforms() { return transforms; }

    public PdfSignatureOptions getPdfSignatureOptions() { return pdfSignatureOptions; }
    public void setPdfSignatureOptions(PdfSignatureOptions options) { this.pdfSignatureOptions = options; }

    /**
     * Filled in by the sign unit; it is null before that, so callers must check for null before
     * using the output.
     */
    public byte[] getResult() { return result; }
    public void setResult(byte[] result) { this.result = result; }
    /**
     * Raw Vector; its elements are whatever the sign unit stores when it reports the checks.
     */
    public Vector getVerificationInfo() { return verificationInfo; }
    public void setVerificationInfo(Vector verificationInfo) { this.verificationInfo = verificationInfo; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setSigningCertificate(byte[] signingCertificate) { this.signingCertificate = signingCertificate; }
}
