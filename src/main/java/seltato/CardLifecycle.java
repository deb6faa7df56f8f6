package seltato;

/**
 * Start of a sign unit's reader and cancelling of its card search.
 */
public interface CardLifecycle {

    /**
     * Failures come as SignUnitException, not as CardException.
     */
    void start() throws SignUnitException;

    void cancelSearch();
}
