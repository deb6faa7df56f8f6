package seltato;

/**
 * Access to a chip card in a certain slot.
 */
public interface CardSession extends CardHandle {

    /**
     * Passes the pin to the smart card session.
     * @param pin pin
     */
    public void login(byte[] pin) throws CardProtocolException, CardException;
    
    /**
     * Verifies the PIN entered through the given dialog.
     * @param dialog PIN dialog
     */
    public boolean verify(PinDialog dialog) throws CardProtocolException, CardException;
    
    /**
     * PIN verified, PIN name, PIN tries used and PIN tries in all of this session.
     */
    public boolean isReady();
    
    public String getLabel();
  
    public int getFailedPinTries();

    public int getMaxPinTries();

    public int getMinAuthPinLength();

    public int getMaxAuthPinLength();

}
