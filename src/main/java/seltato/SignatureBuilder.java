package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * Verifies an existing CMS or XML signature for a sign unit.
 */
public class SignatureBuilder {

    /**
     * Verify one signer of a signature over the given data.
     * @param unit the sign unit whose path validator checks the signer's chain; may be null
     * @param tbs the encoded signature (not used)
     * @param signature a CmsSignedData or an XmlSignatureVerifier
     * @param data the signed data; null for the encapsulated content
     * @param dataSource the stream of the signed data, used when data is null
     * @param hashes the digest of the signed data in hashes[0], used when data and dataSource are null
     * @param signerIndex the signer to check
     * @param additionalCerts certificates added to a CMS signature, e.g. the signer's
     * @param checkChain whether the signer's chain is validated
     * @param requestId passed to the unit to choose its path validator
     * @param now the validation time
     * @return 1 if the signature and the chain are valid, 3 if the signature is valid and the chain
     * was not checked, 2 otherwise; the messages and errors of the checks
     */
    public static SignatureResultCms verify(CardEvent unit, byte[] tbs, SignedDataInterface signature, String mimeType,
            byte[] data, SignatureVerifier dataSource, String partnerId, byte[] tbsCanonical, byte[] signerCanonical,
            byte[][] hashes, int timeLimit, ByteTransform ocspSource, boolean useSoftPin, boolean wantAttr, int signerIndex,
            String xpath, X509Cert[] additionalCerts, boolean checkChain, Long requestId, boolean trusted,
            boolean revocationCheck, boolean pss, Date now)
    {
        Vector info = new Vector();
        Vector errors = new Vector();
        try {
            // Without a unit there is no chain check, and the result is then at most 3.
            CertPathValidator validator = checkChain && null != unit ? unit.getCache(requestId) : null;
            if (signature instanceof XmlSignatureVerifier) {
                if (!((XmlSignatureVerifier) signature).verify(signerIndex, now, validator, false, false, info))
                    return failed(info, errors, "The XML signature " + signerIndex + " is invalid.");
                return new SignatureResultCms(null == validator ? 3 : 1, info, errors);
            }
            // Any other implementation fails this cast and ends as result 2 through the catch
            // below. XML signatures return above, so additionalCerts apply to CMS only.
            CmsSignedData cms = (CmsSignedData) signature;
            // The certificates are added to the caller's signature object and stay in it after
            // this call.
            for (int i = 0; null != additionalCerts && i < additionalCerts.length; i++)
                cms.addCertificate(additionalCerts[i]);
            // The precomputed digest is used only when neither data nor a stream is given. An
            // empty hashes array counts as no digest.
            byte[] hash = null == data && null == dataSource && null != hashes && hashes.length > 0 ? hashes[0] : null;
            if (!cms.verify(signerIndex, data, dataSource, hash, now, false, info))
                return failed(info, errors, "The signature of signer " + signerIndex + " is invalid.");
            if (null == validator)
                return new SignatureResultCms(3, info, errors);
            Vector<String> messages = new Vector<String>();
            int chain = validator.validate(cms.getSignerInfo(signerIndex).certificate, now, messages, new Vector<String>(), true, true, false);
            // The chain messages are kept in info whether the chain passes or not.
            info.addAll(messages);
            if (1 != chain)
                return failed(info, errors, "The certificate chain of signer " + signerIndex + " is invalid.");
            return new SignatureResultCms(1, info, errors);
        } catch (Exception e) {
            Log.exception(e);
            // Any exception, unchecked ones included, becomes result 2, and the info gathered so
            // far is kept.
            return failed(info, errors, "The signature cannot be verified: " + e.getMessage());
        }
    }

    private static SignatureResultCms failed(Vector info, Vector errors, String message)
    {
        // errors receives every info message followed by the failure, while info itself is left
        // unchanged.
        errors.addAll(info);
        errors.add(message);
        return new SignatureResultCms(2, info, errors);
    }
}
