/*
 * Reacts to a parse run of the autotimers. On success it queues a timer update, then reports the
 * parse result text from the inherited errorMessage field, either as a long toast or in a dialog.
 * Failures show nothing.
 */
package app.tasks;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class ParseAutoTimerTask extends AppTask {
    public final boolean showDialog;

    @SuppressWarnings({"SameParameterValue"})
    public ParseAutoTimerTask(boolean showDialog) {
        super("Parse autotimer", 4);
        this.showDialog = showDialog;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.succeeded) {
            // The timer update is queued before the result is reported.
            TaskManager.getInstance(activity).addTask(new TimerUpdateTask(4));

            if (!this.showDialog) {
                // The result text is put on its own line in the message pattern. Every apostrophe
                // is then removed from the formatted text.
                final String message = MessageFormat.format(activity.getString(R.string.autotimer_parse_result), "\n" + this.errorMessage).replace("'", "");
                try {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } catch (Exception ignore) {

                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDarkDialog());
                alertDialog.setTitle(R.string.menu_parse_autotimer);
                alertDialog.setMessage(this.errorMessage);
                alertDialog.setPositiveButton(activity.getString(R.string.close), null);
                final AlertDialog alert = alertDialog.create();
                try {
                    alert.show();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
