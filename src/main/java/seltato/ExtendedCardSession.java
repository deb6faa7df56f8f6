package seltato;

/**
 * Card session with a separate decryption PIN (setPin verifies it).
 */
public interface ExtendedCardSession extends CardSession {

    public void setPin(byte[] pin) throws CardProtocolException, CardException;

    /**
     * Verifies the decryption PIN entered through the given dialog.
     * @param dialog PIN dialog
     */
    public boolean verifyDecryptPin(PinDialog dialog) throws CardProtocolException, CardException;
    
    /**
     * Decryption PIN verified, its name, and the retry limit and count of the session.
     */
    public boolean isDecryptPinVerified();

    public String getDecryptPinName();
    
    public int getMaxRetries();

    public int getRetryCount();

    public boolean hasSecureDecryptPinEntry() throws CardException;

    public int getMinDecryptPinLength();

    public int getMaxDecryptPinLength();
}
