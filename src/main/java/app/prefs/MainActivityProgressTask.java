/*
 * Runnable for MainActivity whose mode selects the job. Mode 0 shows the bottom progress bar, with
 * its maximum and current value copied from BackgroundService's static progress fields. Any other
 * mode clears the action bar subtitle, if there is an action bar, and reselects the active profile
 * in the spinner.
 */
package app.prefs;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

public final class MainActivityProgressTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityProgressTask(MainActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(this.mode)
        {
            case 0:
                final AppCompatActivity activity = this.activity;
                final int mode = MainActivity.tabIndex;

                ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress_bottom);
                // Max is set before progress because ProgressBar clamps progress to the current
                // max; in the other order, a value above the old max would be cut down.
                progressBar.setMax(BackgroundService.progressMax);
                progressBar.setProgress(BackgroundService.progress);
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                final MainActivity activity1 = this.activity;
                int mode1 = MainActivity.tabIndex;
                if (activity1.getSupportActionBar() != null) {
                    activity1.getSupportActionBar().setSubtitle(null);
                }

                activity1.selectActiveProfileInSpinner();
        }
    }
}
