/*
 * Dialog button handler that makes the VideoActivity zap to the event held in its static
 * currentEvent field and then dismisses the dialog.
 */
package app.prefs;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.VideoActivity;

public final class VideoDismissClickListener implements DialogInterface.OnClickListener {

    public final VideoActivity activity;

    public VideoDismissClickListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.zapToEvent(VideoActivity.currentEvent);
        dialog.dismiss();
    }
}
