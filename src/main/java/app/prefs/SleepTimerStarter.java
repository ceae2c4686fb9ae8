/*
 * Runnable that shows a sleep timer dialog on a VideoActivity and arms a follow-up timer that ends
 * the app. The dialog's cancel button clears the manual sleep timer setting, records fresh user
 * activity and stops the timer. If nothing cancels it, the timer fires 30 seconds later, clears
 * the same setting, finishes the activity and exits the process. The dialog is shown directly, so
 * run must be called on the UI thread.
 */
package app.prefs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class SleepTimerStarter implements Runnable {

    public final VideoActivity activity;

    public SleepTimerStarter(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                EpgController.getOrCreateInstance(activity).getDialogTheme());
        builder.setTitle(R.string.sleeptimer_title);
        builder.setMessage(R.string.sleeptimer_msg);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferencesManager.init(activity).putString("sleeptimer_manual", "");
                activity.lastUserActivity = new Date();
                activity.sleepTimerSecondary.cancel();
            }
        });
        // If building or showing the dialog throws, the exception is swallowed and no timer is
        // armed.
        try {
            AlertDialog secondDialog = builder.create();
            secondDialog.show();

            // Any earlier follow-up timer is cancelled before a new one replaces it, so only one
            // countdown is live at a time.
            if (activity.sleepTimerSecondary != null) {
                activity.sleepTimerSecondary.cancel();
            }

            activity.sleepTimerSecondary = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's own thread, so the shutdown is posted to the
                    // UI thread before it touches the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PreferencesManager.init(activity).putString("sleeptimer_manual", "");
                                activity.finish();
                                System.exit(2);
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            };
            // The first run comes after 30000 ms and then repeats every 30000 ms, though the first
            // run normally ends the process with exit status 2.
            activity.sleepTimerSecondary.schedule(timerTask, 30000, 30000);
        } catch (Exception e) {
        }
    }
}
