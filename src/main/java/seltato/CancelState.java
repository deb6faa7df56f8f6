package seltato;

/**
 * A sign request queue waiting for a sign unit, with a one-way flag: once set (after the queue
 * had no request ready), the sign thread waits for the next request.
 */
class CancelState {
    private SignRequestQueue parent;
    private boolean canceled;

    CancelState(SignRequestQueue parent) {
        this.parent = parent;
    }
    
    protected SignRequestQueue getParent() {
        return parent;
    }

    protected void cancel() {
        this.canceled = true;
    }

    protected boolean isCanceled() {
        return canceled;
    }
}
