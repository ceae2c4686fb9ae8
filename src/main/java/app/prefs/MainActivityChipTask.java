/*
 * Runnable for MainActivity whose mode selects the job. Mode 0 hides the bottom chip and removes
 * its click listener. Any other mode shows a short "Checking profile" toast, but only while
 * EpgController.excludeBouquets and the activity's flagFour are both true.
 */
package app.prefs;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.EpgController;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

public final class MainActivityChipTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityChipTask(MainActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(mode)
        {
            case 0:
                final AppCompatActivity activity = this.activity;
                int mode = MainActivity.tabIndex;
                activity.findViewById(R.id.bottomChip).setVisibility(View.GONE);
                activity.findViewById(R.id.bottomChip).setOnClickListener(null);
                break;
            default:
                final MainActivity activity1 = this.activity;
                int mode1 = MainActivity.tabIndex;


                if (EpgController.excludeBouquets && activity1.flagFour) {
                    // Any exception from building or showing the toast is swallowed, so this task
                    // does not throw.
                    try {
                        Toast.makeText(activity1, "Checking profile", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
        }
    }
}
