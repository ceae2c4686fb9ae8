package app.model2;

/**
 * A snackbar the main activity shows on SHOW_SNACKBAR: its text, the label of its action button (length) and the
 * property name fired when that button is pressed (action).
 */
public final class SnackbarMessage {

    public final String text;
    public final String length;
    public final String action;

    /**
     * All fields are final, so a message is built once and passed on unchanged.
     */
    public SnackbarMessage(String text, String length, String action) {
        this.text = text;
        this.length = length;
        this.action = action;
    }
}
