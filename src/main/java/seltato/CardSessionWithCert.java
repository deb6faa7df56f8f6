package seltato;

/**
 * A card with a decryption certificate of its own.
 */
public interface CardSessionWithCert extends CardHandle {

    /**
     * A certificate kept apart from the signing and authentication ones.
     */
    byte[] getDecryptCertificate() throws CardException;
}
