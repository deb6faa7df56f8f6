package seltato;

/**
 * Holds a one-way cancel flag; once set it is never reset here.
 */
class CancelState {
    private CancelableParent parent;
    private boolean canceled;
    
    protected CancelableParent getParent() {
        return parent;
    }

    protected void cancel() {
        this.canceled = true;
    }

    protected boolean isCanceled() {
        return canceled;
    }
}
