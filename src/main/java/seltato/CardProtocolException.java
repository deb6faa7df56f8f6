package seltato;

/**
 * Failure in the exchange with the card (PIN pad, transport); not a CardException.
 */
public class CardProtocolException extends Exception {

    private final int code;

    public CardProtocolException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Same text as getMessage, because the constructor passes the description on as the message.
     */
    public String getDescription() {
        return getMessage();
    }
}
