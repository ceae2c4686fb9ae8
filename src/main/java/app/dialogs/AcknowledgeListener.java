/*
 * Empty click handler for the decline notice's OK button; the alert dialog closes itself
 * afterwards.
 */
package app.dialogs;

public final class AcknowledgeListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
    }

    public AcknowledgeListener() {
    }
}
