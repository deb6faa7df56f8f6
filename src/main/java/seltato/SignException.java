package seltato;

/**
 * Failure of a signature; a reassignable one may be retried on another sign unit.
 */
public class SignException extends CardException {

    private final boolean reassignable;

    public SignException(int code, boolean reassignable, String message) {
        super(code, message);
        this.reassignable = reassignable;
    }

    public SignException(boolean reassignable, String message) {
        // Without a code, 0 is used, and the reassignable flag is kept as given.
        this(0, reassignable, message);
    }

    public boolean isReassignable() {
        return reassignable;
    }
}
