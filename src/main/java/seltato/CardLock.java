package seltato;

/**
 * A lock held on a card while it is cleared to sign.
 */
public interface CardLock {

    /**
     * Ends the hold taken on the card while it was cleared to sign.
     */
    void release();
}
