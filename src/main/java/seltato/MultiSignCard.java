package seltato;

/**
 * A card that signs several times after one verification of the signature PIN.
 */
public interface MultiSignCard extends CardHandle {

    /**
     * How many more signatures the card allows after one PIN verification.
     */
    int getRemainingSignatures();

    byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, boolean verifyPin, PinDialog dialog) throws CardException, CardProtocolException;

    void verifySignaturePin(PinDialog dialog) throws CardException, CardProtocolException;

    void lock() throws CardException, CardProtocolException;
}
