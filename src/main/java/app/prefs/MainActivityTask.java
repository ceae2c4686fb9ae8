/*
 * Runnable for MainActivity with two jobs chosen by mode. Mode 0 ends a refresh: it hides the
 * bottom progress bar, stops the current fragment's refresh indicator, and turns the pending menu
 * item from its action view back into the refresh icon. Any other mode shows a hint dialog about
 * streaming on Android 10 and records in preferences that it was shown.
 */
package app.prefs;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
                final MainActivity activity = this.activity;
                int mode = MainActivity.tabIndex;
                ((ProgressBar) activity.findViewById(R.id.progress_bottom)).setVisibility(View.GONE);

                // The current fragment may be null; if so, no refresh indicator is stopped.
                if (activity.getCurrentFragment(true) != null) {
                    activity.getCurrentFragment(true).hideRefresh();
                }

                if (activity.pendingMenuItem != null) {
                    activity.pendingMenuItem.collapseActionView();
                    activity.pendingMenuItem.setActionView(null);
                    activity.pendingMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    // Clearing the field makes a later run of mode 0 skip the menu item.
                    activity.pendingMenuItem = null;
                }
                break;
            default:
                final MainActivity activity1 = this.activity;
                int mode1 = MainActivity.tabIndex;
                // show hint dialog for streaming on Android 10
                AlertDialog.Builder b = new AlertDialog.Builder(activity1, EpgController.getOrCreateInstance(activity1).getDialogTheme());
                b.setTitle(R.string.stream_hint_android29_title);
                b.setMessage(R.string.stream_hint_android29_msg);
                b.setPositiveButton(R.string.close, null);
                Dialog dialog = b.create();

                try {
                    dialog.show();

                    // The flag is stored only after show returns, so if show throws, the hint
                    // still counts as not shown.
                    PreferencesManager.init(activity1).putBoolean("stream_api29_hint_shown", true);
                }
                catch (Exception e) {
                }
        }
    }
}
