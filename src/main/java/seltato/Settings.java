package seltato;

/**
 * Card settings of the sign unit factory.
 */
public interface Settings {

    /**
     * ServerConfig answers these from the card.* properties.
     */
    boolean useSecurePin();

    boolean isSecureEntrySupported();

    String getCardLabel(String defaultLabel);

    boolean isReadAuthAndDecryptCerts();
}
