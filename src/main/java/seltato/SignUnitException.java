package seltato;

/**
 * Failure while building or starting a sign unit.
 */
public class SignUnitException extends SignException {

    public SignUnitException(int code, boolean reassignable, String message) {
        super(code, reassignable, message);
    }

    /**
     * No code is passed, so the code is 0 as in SignException.
     */
    public SignUnitException(boolean reassignable, String message) {
        super(reassignable, message);
    }
}
