/*
 * Handles the timer switch. Turning it on opens a VPS dialog tied to the fragment unless the
 * "check_timer_vps" preference is true. Turning it off only keeps the switch off.
 */
package app.timer;

import android.widget.CompoundButton;
import android.widget.Switch;

import app.dialogs.VpsDialog;
import app.prefs.PreferencesManager;
import app.ContentFragment;

public final class TimerSwitchListener implements Switch
        .OnCheckedChangeListener {
    public final TimerEditFragment fragment;
    public final Switch switchView;

    public TimerSwitchListener(TimerEditFragment fragment, Switch switchView) {
        super();
        this.fragment = fragment;
        this.switchView = switchView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // CompoundButton notifies listeners only when the state actually changes, so setting
            // the same state here does not call this method again.
            this.switchView.setChecked(true);
            this.fragment.getClass();
            PreferencesManager mgr = PreferencesManager.init(ContentFragment.mainActivity);
            // A missing preference counts as false, so the dialog opens unless the preference has
            // been turned on.
            boolean checkTimer = mgr.getBoolean2("check_timer_vps", false);
            if (!checkTimer) {
                VpsDialog vps = new VpsDialog();
                vps.timerView = this.fragment;
                this.fragment.getClass();
                vps.activity = ContentFragment.mainActivity;
                vps.show(this.fragment.getFragmentManager(), "fragment_vps_dialog");
            }
        } else {
            this.switchView.setChecked(false);
        }
    }
}
