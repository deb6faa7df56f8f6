package seltato;

import java.util.Date;

/**
 * Ends a sign unit's clearance to sign when its minutes run out or the earliest certificate
 * expiry is reached: the card is locked and the clearance is dropped.
 */
public class SignatureClearance extends Thread {

    private final CardEvent owner;
    private final long endMillis;
    private boolean canceled;

    public SignatureClearance(CardEvent owner, int minutes, Date expiry, boolean allowClearance, Settings settings) {
        setDaemon(true);
        this.owner = owner;
        // The long literal makes the product long, so large minute counts cannot overflow int. For
        // example, with 30 minutes and an expiry 10 minutes away, the end is the expiry.
        long end = System.currentTimeMillis() + minutes * 60000L;
        if (null != expiry && expiry.getTime() < end)
            end = expiry.getTime();
        endMillis = end;
    }

    @Override
    public void run() {
        synchronized (this) {
            // The time is re-checked after each wake-up. Zero or negative minutes end the
            // clearance at once.
            for (long left; !canceled && (left = endMillis - System.currentTimeMillis()) > 0;) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // An interrupt leaves without locking the card or resetting the clearance.
                    return;
                }
            }
            if (canceled)
                return;
        }
        Log.notice("Signature clearance of " + owner + " has ended.");
        try {
            owner.lockCard();
        } catch (Exception e) {
            Log.error("Cannot lock the card at the end of the signature clearance of " + owner + ": " + e);
        } finally {
            // This runs even when locking the card fails.
            owner.resetClearance();
        }
    }

    public synchronized void cancel() {
        canceled = true;
        notifyAll();
    }
}
