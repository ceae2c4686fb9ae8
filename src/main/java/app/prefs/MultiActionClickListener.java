/*
 * Dialog button handler whose behaviour is chosen by the type given at construction, with target
 * cast to a different class for each type. Type 0 starts a picon update on a MainActivity, type 1
 * restarts the application from a settings fragment, and any other value queues the timers held by
 * a TimerConflictDialog. Each caller must pair the type with a target of the matching class, or
 * the cast throws ClassCastException.
 */
package app.prefs;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.core.EpgController;
import app.dialogs.ImportProgressDialog;
import app.dialogs.TimerConflictDialog;
import app.tasks.AddTimerAction;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.dreamepg.premium.R;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;

    public MultiActionClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (type) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // The progress dialog is stored in a static MainActivity field and is also passed
                // to ViewSettingsTask, so both refer to one instance.
                MainActivity.progressDialog = new ImportProgressDialog(activity,
                        EpgController.getOrCreateInstance(activity).getDialogTheme());
                MainActivity.progressDialog.setTitle(activity.getString(R.string.please_wait));
                MainActivity.progressDialog.setMessage(activity.getString(R.string.update_picons_title));
                MainActivity.progressDialog.setIndeterminate(false);
                MainActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A failure to show the progress dialog is ignored, and the update still starts.
                try {
                    MainActivity.progressDialog.show();
                } catch (Exception e) {
                }
                // Turns the picon preference on before the settings task is started on the
                // controller's thread pool.
                PreferencesManager.init(activity).putBoolean("check_usepicons", true);
                new MainActivity.ViewSettingsTask(activity, activity,
                        MainActivity.progressDialog).executeOnExecutor(EpgController.getOrCreateInstance(activity).getThreadPool());
                break;
            case 1:
                SettingsActivity.AdminPreferenceFragment fragment = ((SettingsActivity.AdminPreferenceFragment.RestartHandler) target).fragment;
                EpgController.restartApplication(fragment.getActivity());
                break;
            default:
                TimerConflictDialog timerDialog = (TimerConflictDialog) target;
                // The timers are queued with a false flag before navigating back. The options menu
                // is then rebuilt and the conflict dialog is cancelled.
                TaskManager.getInstance(timerDialog.resolveActivity()).addTask(
                        new AddTimerAction("Add timer", 2,
                                timerDialog.timers, false));
                ((MainActivity) timerDialog.resolveActivity()).handleBack();
                timerDialog.resolveActivity().invalidateOptionsMenu();
                dialog.cancel();
                break;
        }
    }
}
