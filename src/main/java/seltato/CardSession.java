package seltato;

/**
 * Access to a chip card in a certain slot.
 */
public interface CardSession {

    /**
     * Passes the pin to the smart card session.
     * @param pin pin
     */
    public void login(byte[] pin) throws CardAccessException, CardException;
    
    /**
     * Checks the certificate pointed to by the given handle.
     * @param ch pointer to the certificates block on card
     */
    public boolean verify(CertificateHandle ch) throws CardAccessException, CardException;
    
    /**
     * Readiness, label, slot index and capacity of this session.
     */
    public boolean isReady();
    
    public String getLabel();
  
    public int getSlotIndex();

    public int getCapacity();

}
