package seltato;

/**
 * A card with a decryption certificate of its own.
 */
public interface CardSessionWithCert extends CardSession2 {

    byte[] getDecryptCertificate() throws CardException;
}
