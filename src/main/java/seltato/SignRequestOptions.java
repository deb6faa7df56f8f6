package seltato;

/**
 * Options of the requests a sign unit takes.
 */
public interface SignRequestOptions {

    /**
     * Both flags are only read; the interface offers no way to change them.
     */
    boolean isSimulated();

    boolean isRestricted();
}
