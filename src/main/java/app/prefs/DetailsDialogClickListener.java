/*
 * Dialog button handler that replaces the current dialog with a new one showing the
 * VideoActivity's stream information, themed by the EpgController. The new dialog has a close
 * button and a neutral button that passes the same details text to the activity's problem report.
 */
package app.prefs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

public final class DetailsDialogClickListener implements DialogInterface.OnClickListener {

    public final VideoActivity activity;

    public DetailsDialogClickListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VideoActivity activity = this.activity;
        final String details = activity.getStreamInfo();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                EpgController.getOrCreateInstance(activity).getDialogTheme());
        builder.setTitle(R.string.details);
        // Only the displayed message is trimmed; the support button sends the untrimmed text.
        builder.setMessage(details.trim());
        builder.setPositiveButton(R.string.close, null);
        final String details2 = details;
        builder.setNeutralButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.reportProblem(details2);
            }
        });
        AlertDialog alert = builder.create();
        // The old dialog is dismissed only after the new one has shown. If show throws, the
        // exception is swallowed and the old dialog stays open.
        try {
            alert.show();
            dialog.dismiss();
        } catch (Exception e) {
        }
    }
}
