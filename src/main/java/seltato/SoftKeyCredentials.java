package seltato;

/**
 * The bytes of a soft key (PKCS#12, or PKCS#8 with a separate certificate or chain).
 */
public class SoftKeyCredentials {

    private final byte[] key;
    private final byte[] certificate;

    /* certificate: DER or PEM certificate or chain; may be null for PKCS#12 */
    public SoftKeyCredentials(byte[] key, byte[] certificate) {
        // Both arrays are stored and returned without copying.
        this.key = key;
        this.certificate = certificate;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getCertificate() {
        return certificate;
    }
}
