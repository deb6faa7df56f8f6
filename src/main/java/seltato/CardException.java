package seltato;

/**
 * Failure of a card, sign unit or protocol step, with an error code and, for a refused PIN,
 * the tries the card has left.
 */
public class CardException extends Exception {

    private final int code;
    private final Integer remainingTries;

    public CardException(String message) {
        // The code defaults to 0 and remainingTries to null.
        this(0, message, null);
    }

    public CardException(int code, String message) {
        this(code, message, null);
    }

    public CardException(int code, String message, Integer remainingTries) {
        super(message);
        this.code = code;
        this.remainingTries = remainingTries;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same value as getCode; there is only one code.
     */
    public int getErrorCode() {
        return code;
    }

    /* null when the card does not report it */
    public Integer getRemainingTries() {
        return remainingTries;
    }
}
