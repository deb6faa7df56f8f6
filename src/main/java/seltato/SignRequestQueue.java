package seltato;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Requests waiting for a sign unit. The sign thread takes them one by one and completes,
 * reassigns (puts back) or fails each one; the queue is finished when none is left.
 */
public class SignRequestQueue {

    private final LinkedList<SignRequest> waiting = new LinkedList<SignRequest>();
    private final long deadline;
    private final boolean reassignable;
    private final HashSet<SignRequest> handedOut = new HashSet<SignRequest>();
    private SignException failure;

    public SignRequestQueue(SignRequest[] requests, long timeoutMillis, boolean reassignable) {
        for (SignRequest r : requests)
            waiting.add(r);
        // The deadline counts from construction, not from the first nextRequest. A timeout of zero
        // or less means nextRequest never waits.
        this.deadline = System.currentTimeMillis() + timeoutMillis;
        this.reassignable = reassignable;
    }

    public synchronized boolean isFinished() {
        return waiting.isEmpty() && handedOut.isEmpty();
    }

    /* milliseconds left; negative once the queue has timed out */
    public synchronized long getTimeout() {
        return deadline - System.currentTimeMillis();
    }

    /**
     * Returns the next request, or null if none is ready (after waiting up to the timeout when
     * wait is set). Throws NoSuchElementException when the queue is finished.
     */
    public synchronized SignRequest nextRequest(CardEvent owner, boolean wait) {
        if (wait) {
            // The loop waits only while a handed-out request could still be put back, and it
            // re-checks after every wake-up. The test left > 0 keeps wait(0) from being called,
            // since that would block without limit.
            for (long left; waiting.isEmpty() && !handedOut.isEmpty() && (left = getTimeout()) > 0;) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the call then returns null or throws as
                    // below.
                    break;
                }
            }
        }
        // This is checked before the empty test, so a finished queue throws instead of returning
        // null.
        if (isFinished())
            throw new NoSuchElementException("Sign request queue is finished.");
        if (waiting.isEmpty())
            return null;
        SignRequest next = waiting.removeFirst();
        handedOut.add(next);
        return next;
    }

    public boolean isReassignable() {
        return reassignable;
    }

    public synchronized void reassign(SignRequest request) {
        handedOut.remove(request);
        // The request goes to the back, so requests already waiting are taken first.
        waiting.addLast(request);
        notifyAll();
    }

    /* the failure of the request in hand (the unit then completes it); abortAll drops the requests still waiting */
    public synchronized void fail(SignException e, boolean abortAll) {
        // A new failure overwrites any earlier one. The request stays handed out until complete()
        // is called.
        failure = e;
        if (abortAll)
            waiting.clear();
        notifyAll();
    }

    public synchronized void complete(SignRequest request) {
        handedOut.remove(request);
        notifyAll();
    }

    public synchronized SignException getFailure() {
        return failure;
    }
}
