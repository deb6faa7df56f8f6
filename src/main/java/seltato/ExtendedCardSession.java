package seltato;

/**
 * Card session that adds PIN setting, open state and retry counters.
 */
public interface ExtendedCardSession extends CardSession {

    public void setPin(byte[] pin) throws CardAccessException, CardException;

    /**
     * Checks the certificate pointed to by the given handle.
     * @param ch pointer to the certificates block on card
     */
    public boolean validateCertificate(CertificateHandle ch) throws CardAccessException, CardException;
    
    /**
     * Open state, description and the retry limit and count of the session.
     */
    public boolean isOpen();

    public String getDescription();
    
    public int getMaxRetries();

    public int getRetryCount();

    public boolean isInitialized() throws CardException;
}
