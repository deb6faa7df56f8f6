package seltato;

/**
 * A PIN dialog: shown while the PIN is entered (or typed on the reader), then disposed.
 */
public interface PinDialog {

    /**
     * Shown while the PIN is entered, then disposed.
     */
    void show();

    void dispose();

    /**
     * Reading the PIN may fail with CardException.
     */
    String getPin() throws CardException;
}
