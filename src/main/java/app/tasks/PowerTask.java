/*
 * Reports the end of a power request. It shows a toast on success and, in every case, sends a
 * "POWER_TASK_FINISHED" notice to the controller carrying the command number.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class PowerTask extends AppTask {
    public String wolAddress;
    public String label;
    public int command;

    @SuppressWarnings({"SameParameterValue"})
    public PowerTask(String wolAddress, String label) {
        super("Change power", 2);
        this.command = 0;
        this.wolAddress = wolAddress;
        this.label = label;
    }

    /**
     * This form leaves wolAddress and label null, so success shows the power-command toast.
     */
    public PowerTask(String name, int type, int command) {
        super(name, type);
        this.command = command;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.succeeded) {
            // A null or empty address picks the power-command text; any other address picks the
            // wol text.
            if (this.wolAddress == null || this.wolAddress.length() <= 0) {
                showToast(activity, activity.getString(R.string.power_command_send), -1);
            } else {
                showToast(activity, activity.getString(R.string.wol_send), -1);
            }
        }
        // This runs whether or not the task succeeded.
        EpgController.getOrCreateInstance(activity).runTask(this.command, "POWER_TASK_FINISHED");
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getWolAddress() {
        return this.wolAddress;
    }

    public final int getCommand() {
        return this.command;
    }
}
