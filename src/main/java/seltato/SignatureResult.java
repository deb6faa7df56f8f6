package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * Result of checking a certificate: chain and OCSP status (1 chain invalid, 2 OCSP undetermined,
 * 3 revoked, 4 good, 7 OCSP disabled), with the OCSP response received.
 */
public class SignatureResult {

    private final Date revocationTime;
    private final byte[] encodedCert;
    private final byte[] ocspResponse;
    private final String subject;
    private final boolean verifiedOnline;
    private final int ocspStatus;
    private final Vector info;

    /**
     * The arguments are stored as given. The arrays and the info vector are shared with the
     * caller.
     */
    public SignatureResult(Date revocationTime, byte[] encodedCert, byte[] ocspResponse, String subject, boolean verifiedOnline, int ocspStatus, Vector info) {
        this.revocationTime = revocationTime;
        this.encodedCert = encodedCert;
        this.ocspResponse = ocspResponse;
        this.subject = subject;
        this.verifiedOnline = verifiedOnline;
        this.ocspStatus = ocspStatus;
        this.info = info;
    }

    public byte[] getOcspResponse() {
        return ocspResponse;
    }

    public int getOcspStatus() {
        return ocspStatus;
    }

    /**
     * The time is returned as stored, so it is null when null was passed, and it is shared rather
     * than copied.
     */
    public Date getRevocationTime() {
        return revocationTime;
    }
}
