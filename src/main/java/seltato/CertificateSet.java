/*
 * Builds a signed attribute whose value lists one SHA-256 hash of each given certificate's
 * encoding, in array order. The constructor hands the nested value built by valueSet to
 * SignedAttribute.
 */
package seltato;

/**
 * An ESS signing-certificate-v2 attribute: the SHA-256 hashes of the signer's certificates.
 */
public class CertificateSet extends SignedAttribute {

    public CertificateSet(Certificate[] certs)
    {
        super(new Oid(Oid.SIGNING_CERTIFICATE), valueSet(certs));
    }

    private static DerSequence valueSet(Certificate[] certs)
    {
        DerSequence ids = new DerSequence(true);
        for (Certificate cert : certs) {
            // A new Sha256 per certificate, so each hash covers only that certificate's encoding;
            // an empty array gives an empty list.
            Sha256 hash = new Sha256();
            hash.update(cert.getEncoded());
            DerSequence essCertId = new DerSequence(true);
            essCertId.add(new DerOctetString(hash.digest()));
            ids.add(essCertId);
        }
        DerSequence signingCertificate = new DerSequence(true);
        signingCertificate.add(ids);
        DerSequence set = new DerSequence(false);
        set.add(signingCertificate);
        return set;
    }
}
