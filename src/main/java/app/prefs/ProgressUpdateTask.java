/*
 * Runnable for MainActivity that applies a PropertyChangeEvent to the bottom progress bar; the
 * event's new value must be an Integer. Mode 0 sets that value as the current progress and shows
 * the bar. Any other mode starts a new determinate run with the value as the maximum and progress
 * reset to 0, then brings the bar in front of its siblings.
 */
package app.prefs;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;

public final class ProgressUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final PropertyChangeEvent event;

    public ProgressUpdateTask(MainActivity activity, PropertyChangeEvent event, int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.event = event;
    }

    @Override
    public final void run() {
        switch(mode)
        {
            case 0:
                final AppCompatActivity activity = this.activity;
                final PropertyChangeEvent event = this.event;
                int mode = MainActivity.tabIndex;
                ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress_bottom);
                // A null new value throws NullPointerException on unboxing, and a value that is
                // not an Integer throws ClassCastException.
                progressBar.setProgress(((Integer) event.getNewValue()).intValue());
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                final MainActivity activity1 = this.activity;
                final PropertyChangeEvent event1 = this.event;
                int mode1 = MainActivity.tabIndex;
                Integer progress = (Integer) event1.getNewValue();
                ProgressBar bar = (ProgressBar) activity1.findViewById(R.id.progress_bottom);
                bar.setIndeterminate(false);
                // The value becomes the bar's maximum, not its progress; later mode-0 runs fill
                // the bar toward it.
                bar.setMax(progress);
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
                bar.bringToFront();
        }
    }
}
