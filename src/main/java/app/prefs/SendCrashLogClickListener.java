/*
 * Dialog button handler that sets the sendCrashLog preference to true. It then queues a
 * LicenseCheckTask carrying the installer package, two activation flags and the stored crash log.
 */
package app.prefs;

import android.content.DialogInterface;

import app.core.EpgController;
import app.tasks.LicenseCheckTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;

public final class SendCrashLogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String crashLog;

    public SendCrashLogClickListener(MainActivity activity, String crashLog) {
        this.activity = activity;
        this.crashLog = crashLog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String crashLog = this.crashLog;
        MainActivity activity2 = activity;
        PreferencesManager.init(activity2).putBoolean("sendCrashLog", true);
        // The third flag is true only when activation is needed and EpgController judges the
        // application's installer trusted. isActivationNeeded is called once for each flag.
        TaskManager.getInstance(activity2).addTask(new LicenseCheckTask(
                EpgController.getOrCreateInstance(activity2).getInstallerPackage(),
                activity2.isActivationNeeded(),
                activity2.isActivationNeeded() && EpgController.isTrustedInstaller(activity2.getApplication()),
                crashLog));
    }
}
