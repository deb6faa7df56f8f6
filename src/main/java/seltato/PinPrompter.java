package seltato;

/**
 * The user interface side of PIN entry.
 */
public interface PinPrompter {

    /**
     * The returned dialog is shown during PIN entry, then disposed.
     */
    PinDialog createPinDialog(X509Cert cert, int minLength, int maxLength, String pinName, boolean securePinEntry, boolean showPinField);

    MessageDialog createMessageDialog(String title, String text);
}
