/*
 * Empty click handler for the data policy Close button; the alert dialog dismisses itself
 * afterwards.
 */
package app.dialogs;

public final class CloseListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
    }

    public CloseListener() {
    }
}
