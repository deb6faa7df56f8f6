package seltato;

import java.util.Vector;

/**
 * The outcome of a signature verification: 1 = valid, 2 = invalid, 3 = signature valid but the
 * signer's chain not validated.
 */
public class SignatureResultCms {
    private final int result;
    private final Vector verificationInfo;
    private final Vector errors;

    /**
     * The vectors are held as given. When built by SignatureBuilder.failed, errors repeats every
     * info message before the failure.
     */
    public SignatureResultCms(int result, Vector verificationInfo, Vector errors)
    {
        this.result = result;
        this.verificationInfo = verificationInfo;
        this.errors = errors;
    }

    public int getResult()
    {
        return result;
    }

    public Vector getVerificationInfo()
    {
        return verificationInfo;
    }

    public Vector getErrors()
    {
        return errors;
    }
}
