package seltato;

/**
 * Receives the progress of reading a card: 0 started, 1 done, 2 failed.
 */
public interface CardStateInfo {

    /**
     * State values other than 0, 1 and 2 are not defined here.
     */
    void setProgress(int state, String text);
}
