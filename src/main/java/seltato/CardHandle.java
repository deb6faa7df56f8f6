/*
 * Sets out what a card offers: its certificates, signing with a PIN from a dialog or as bytes,
 * authentication signatures, decryption, the PIN length limits, the PIN entry features and the
 * reader's name.
 */
package seltato;

/**
 * The card handle: certificates, signing, authentication, decryption and PIN properties.
 */
public interface CardHandle {

    byte[] getSigningCertificate() throws CardException;

    byte[][] getAttributeCertificates() throws CardException;

    byte[] getAuthCertificate() throws CardException;

    /* signs with the PIN taken through the dialog (null: no dialog) */
    byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, PinDialog dialog) throws CardException, CardProtocolException;

    /**
     * In CardReaderSession's token this variant logs in with the given PIN bytes on every call
     * before signing.
     */
    byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, byte[] pin) throws CardException, CardProtocolException;

    byte[] signAuthentication(byte[] data) throws CardException, CardProtocolException;

    byte[] decrypt(byte[] data) throws CardException, CardProtocolException;

    String getName();

    String getHashAlgorithm();

    boolean supportsPss();

    int getMinPinLength();

    int getMaxPinLength();

    boolean hasSecurePinEntry() throws CardException;

    boolean needsPinDialog();

    boolean hasPinPad();

    String getReaderName();

    String getReaderDescription();

    void close() throws CardException;
}
