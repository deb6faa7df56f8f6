/*
 * Per-reader hooks that supply card state and listeners, and receive label, start, stop and state
 * notifications.
 */
package seltato;

public interface SignUnitCallback {
    
    CardStateInfo getCardStateInfo(int iRDR);
    
    SignUnitListener getListener(int iRDR);
    
    void setLabel(final int iRDR, final String oldLabel);
    
    void onUnitStarted(final int iRDR);
    
    void onUnitStopped(final int iRDR);    

    /* 101: random generator seeded from the card */
    void notifyState(int state);
}
