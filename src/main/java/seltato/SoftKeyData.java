/*
 * Opens soft key bytes into a private key and a parsed signing certificate, throwing CardException
 * when either cannot be obtained. The key bytes are tried first as PKCS#12 and then through
 * KeyStoreLoader. A certificate supplied separately replaces any certificate found in the PKCS#12
 * container.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.util.Collection;

/**
 * A soft key opened with its password: the private key and the signing certificate, from
 * PKCS#12 bytes or from PKCS#8 bytes with a separate certificate (or chain, first one used).
 */
public class SoftKeyData {

    private final PrivateKey privateKey;
    private final byte[] certificateBytes;
    private final X509Cert certificate;

    public SoftKeyData(SoftKeyCredentials credentials, String password) throws CardException {
        PrivateKey key;
        byte[] certBytes = null;
        // Only a CardException triggers the fallback; when both readers fail, their messages are
        // joined with a semicolon so the caller sees both reasons.
        try {
            Pkcs12Reader p12 = new Pkcs12Reader(new ByteArrayInputStream(credentials.getKey()), password);
            key = p12.getPrivateKey();
            if (p12.getCertificates().length > 0)
                certBytes = p12.getCertificates()[0].getEncoded();
        } catch (CardException notPkcs12) {
            try {
                key = KeyStoreLoader.load(new ByteArrayInputStream(credentials.getKey()), password);
            } catch (CardException notPkcs8) {
                throw new CardException(notPkcs12.getMessage() + "; " + notPkcs8.getMessage());
            }
        }
        // A certificate supplied separately replaces the one from the container; only the first
        // certificate of a chain is kept, and an empty collection keeps the earlier choice.
        if (null != credentials.getCertificate()) {
            try {
                Collection<? extends java.security.cert.Certificate> certs = java.security.cert.CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(credentials.getCertificate()));
                if (!certs.isEmpty())
                    certBytes = certs.iterator().next().getEncoded();
            } catch (Exception e) {
                throw new CardException("Cannot read the soft key certificate: " + e.getMessage());
            }
        }
        // Reached when neither source gave a certificate, for example PKCS#8 bytes with a null
        // certificate.
        if (null == certBytes)
            throw new CardException("No certificate for the soft key.");
        try {
            certificate = new X509Cert(certBytes);
        } catch (Exception e) {
            throw new CardException("Cannot parse the soft key certificate: " + e.getMessage());
        }
        privateKey = key;
        // Keeps the exact bytes that were parsed, so getCertificateBytes and getCertificate
        // describe the same certificate.
        certificateBytes = certBytes;
    }

    public X509Cert getCertificate() {
        return certificate;
    }

    public byte[] getCertificateBytes() {
        return certificateBytes;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
