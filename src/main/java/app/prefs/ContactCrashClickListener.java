/*
 * Dialog button handler that hands a stored crash log to the TaskManager inside an ImportTask
 * labelled as a contact about an application crash. The activity is used both to look up the
 * TaskManager and as an argument of the task.
 */
package app.prefs;

import android.content.DialogInterface;

import app.tasks.ImportTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;

public final class ContactCrashClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String crashLog;

    public ContactCrashClickListener(MainActivity activity, String crashLog) {
        this.activity = activity;
        this.crashLog = crashLog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String crashLog = this.crashLog;
        MainActivity activity2 = activity;
        TaskManager taskManager = TaskManager.getInstance(activity2);
        // The crash log is passed through unchanged, so a null log reaches ImportTask as null.
        ImportTask importTask = new ImportTask("Contact", 3, "Application crash", crashLog, activity2, null, true);
        taskManager.addTask(importTask);
    }
}
