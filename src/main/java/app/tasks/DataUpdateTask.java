/*
 * Offers a retry after a failed data update. A dialog appears only when the update failed,
 * showDialog is set, and the controller is neither a legacy build nor in zap-or-extra mode. The
 * dialog offers a full update, a background-tuner update, or nothing. Each retry queues a new
 * DataUpdateTask followed by a DataUpdateFinishedTask. The other fields only carry the request
 * settings for readers through the getters.
 */
package app.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.model2.ServiceEntry;
import de.zenrotec.dreamepg.premium.R;

public final class DataUpdateTask extends AppTask {
    public final ServiceEntry source;
    public final boolean fullUpdate;
    public final boolean background;
    public final boolean quiet;
    public final boolean showDialog;

    public DataUpdateTask(String name, int taskType, final ServiceEntry source, boolean fullUpdate, boolean background, boolean justUsb, boolean quiet, boolean showDialog) {
        super(name, taskType);
        this.source = source;
        this.fullUpdate = fullUpdate;
        this.background = background;
        this.quiet = quiet;
        this.showDialog = showDialog;
    }

    @Override
    public final void execute(final Activity activity) {
        // Successful runs take no action in this method.
        if (!succeeded && showDialog &&
                !EpgController.getOrCreateInstance(activity).isLegacyBuild &&
                !EpgController.getOrCreateInstance(activity).isZapOrExtra()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDarkDialog());
            builder.setTitle(R.string.menu_dataupdate);
            builder.setMessage(R.string.epg_update_msg);
            // "Yes" requests a full update in the foreground, with fullUpdate true and background
            // false.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The retry is built with showDialog false, so if it fails again no further
                    // dialog is offered.
                    TaskManager.getInstance(activity).addTask(new DataUpdateTask("Data update", 4, source, true, false, false, false, false));
                    TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", 4, false, -1));
                }
            });
            // The neutral button requests a non-full update with background true; it also passes
            // showDialog false.
            builder.setNeutralButton(R.string.background_tuner, new DialogInterface.OnClickListener() {
                @SuppressWarnings({"deprecation"})
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TaskManager.getInstance(activity).addTask(new DataUpdateTask("Data update", 4, source, false, true, false, false, false));
                    TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", 4, false, -1));
                }
            });
            // "No" closes the dialog without queuing anything.
            builder.setNegativeButton(R.string.no, new BlankClickListener());

            // Exceptions from showing the dialog are ignored.
            try {
                builder.create().show();
            } catch (Exception ignored) {

            }
        }
    }

    public final ServiceEntry getSource() {
        return source;
    }

    public final boolean getQuiet() {
        return quiet;
    }

    public final boolean getFullUpdate() {
        return fullUpdate;
    }

    public final boolean getBackground() {
        return background;
    }
}
