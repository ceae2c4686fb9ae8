/*
 * Shows a checklist of data groups to back up or restore, then runs the export or import on a
 * background thread. The caller sets activity, fileUri, isBackup and returnClass before the dialog
 * is created, because onCreateDialog and the task read them. The rows depend on controller flags,
 * and the OK handler reads the same flags again to map checkbox positions back to ConfigExporter
 * flags. ExportImportTask writes preferences and the chosen groups, or imports them, and stores
 * the outcome in ret. onPostExecute then dismisses the progress dialog and shows a success or
 * failure message, and some successful imports restart the activity.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.premium.R;

import app.config.ConfigExporter;
import app.config.ExportStartRunnable;
import app.config.PermissionDeniedRunnable;

import app.core.EpgController;
import app.prefs.PreferencesManager;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class BackupRestoreDialog extends DialogFragment {

    /**
     * Target of an export or source of an import; handed to a new ConfigExporter each time OK is
     * pressed.
     */
    public Uri fileUri;
    /**
     * Checked state per row, in the same order as items; every row starts checked, and index 0 is
     * always the settings row.
     */
    public boolean[] selectedItems;
    public Activity activity;
    /**
     * Row labels, appended to in onCreateDialog; their order decides which index means which data
     * group.
     */
    public final ArrayList<String> items = new ArrayList<>();
    /**
     * True means export and false means import; it picks the title, the progress text, the task
     * branch and the result dialog.
     */
    public boolean isBackup = false;
    /**
     * Only used after a successful import, to choose the message that restarts the activity on
     * dismiss or the alternate message that does not.
     */
    public boolean showResult = true;
    /**
     * Created anew on each OK press with the flags read from selectedItems.
     */
    public ConfigExporter backupData;
    /**
     * Progress dialog shown on OK and dismissed by onPostExecute; it is a separate dialog from
     * backup.progressDialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Activity class passed to EpgController.restartActivity after a successful import.
     */
    public Class<?> returnClass;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog theme comes from the controller's darkDialog value.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).darkDialog());

        // Settings is always added first, so selectedItems[0] maps to includeSettings in every
        // layout.
        items.add(getString(R.string.menu_settings));

        // The search-requests row exists only when alarms are not suspended, and this shifts the
        // indexes the OK handler reads.
        if (!EpgController.getOrCreateInstance(activity).alarmsSuspended)
            items.add(getString(R.string.actionbar_searchrequest));

        // Exactly one last row is added, bouquets, favorites or locations, so the list holds two
        // or three rows.
        if (EpgController.getOrCreateInstance(activity).isZapOrExtra())
            items.add(getString(R.string.bouquets));
        else if (EpgController.getOrCreateInstance(activity).dvbPlayer)
            items.add(getString(R.string.favorites));
        else
            items.add(getString(R.string.locations));

        // setMultiChoiceItems needs arrays, so the labels are copied and each checkbox starts
        // checked.
        String[] items2 = new String[items.size()];
        selectedItems = new boolean[items.size()];

        int i = 0;
        for (String itemString : items) {
            items2[i] = itemString;
            selectedItems[i] = true;
            ++i;
        }

        builder.setMultiChoiceItems(items2, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                // Keeps selectedItems in step with the checkboxes, because the OK handler reads
                // only this array.
                selectedItems[which] = isChecked;
            }
        });

        if (isBackup)
            builder.setTitle(getString(R.string.backup_title));
        else
            builder.setTitle(getString(R.string.restore_title));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                backupData = new ConfigExporter(fileUri);
                // The settings row sits at index 0 in every layout.
                backupData.includeSettings = selectedItems[0];

                // In bouquet mode the last row is the favorites flag. Search requests are at index
                // 1 only when there are three rows. Example: with alarms suspended the rows are
                // [settings, bouquets], the length is 2, and includeSearchRequests is not set
                // here.
                if (EpgController.getOrCreateInstance(activity).isZapOrExtra()) {
                    backupData.includeFavorites = selectedItems[selectedItems.length - 1];
                    if (selectedItems.length > 2)
                        backupData.includeSearchRequests = selectedItems[1];

                } else {
                    if (EpgController.getOrCreateInstance(activity).dvbPlayer) {
                        // Favorites mode uses the same mapping as bouquet mode.
                        backupData.includeFavorites = selectedItems[selectedItems.length - 1];
                        if (selectedItems.length > 2)
                            backupData.includeSearchRequests = selectedItems[1];

                    } else if (EpgController.getOrCreateInstance(activity).alarmsSuspended) {
                        // Locations layout with alarms suspended: the rows are [settings,
                        // locations].
                        backupData.includeLocations = selectedItems[1];

                    } else {
                        // Full locations layout: [settings, search requests, locations].
                        backupData.includeSearchRequests = selectedItems[1];
                        backupData.includeLocations = selectedItems[2];
                    }
                }

                // async task
                int resTitle = R.string.export_started;
                if (!isBackup)
                    resTitle = R.string.import_started;

                // Kept in a field so onPostExecute can dismiss it when the task ends.
                progressDialog = EpgController.getOrCreateInstance(activity).showProgressDialog(activity, resTitle);
                // Runs on the thread pool executor instead of AsyncTask's default serial executor;
                // the task ignores its parameters.
                new ExportImportTask(BackupRestoreDialog.this, backupData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            }
        });
        // Cancel only closes the dialog; no task is started.
        builder.setNegativeButton(R.string.cancel, new BackupCancelListener());

        AlertDialog dialog = builder.create();
        return dialog;
    }

    // inner async task class
    public final class ExportImportTask extends AsyncTask<String, Object, Boolean> {
        /**
         * The real outcome. doInBackground always returns null, so onPostExecute reads this field
         * instead of its result argument.
         */
        public boolean ret = false;
        /**
         * Dialog whose fields onPostExecute reads. doInBackground reads the enclosing instance
         * directly, which is this same dialog when built with BackupRestoreDialog.this.
         */
        public final BackupRestoreDialog owner;
        /**
         * Carries the URI and include flags chosen in the OK handler.
         */
        public final ConfigExporter backup;

        public ExportImportTask(final BackupRestoreDialog owner, final ConfigExporter backup) {
            this.owner = owner;
            this.backup = backup;
        }

        @Override
        public final Boolean doInBackground(final String... param) {
            if (isBackup) {
                boolean exported = false;
                // Without access permission it only shows a denial message on the UI thread, so
                // exported stays false and the failure dialog follows.
                if (!EpgController.getOrCreateInstance(activity).hasAccessPermission(activity)) {
                    if (activity != null)
                        activity.runOnUiThread(new PermissionDeniedRunnable(activity));
                } else {
                    // A snapshot of every preference, taken before anything is written.
                    final Map<String, ?> all = PreferencesManager.init(activity).getPrefs().getAll();
                    activity.runOnUiThread(new ExportStartRunnable(backup, activity));
                    try {
                        // Opened through the ContentResolver, so content URIs from the system file
                        // picker work as well as file URIs.
                        final OutputStream stream = activity.getContentResolver().openOutputStream(backup.uri);
                        EpgController.log("Starting export to " + backup.uri, false, false, false);
                        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                        try {
                            if (backup.includeAppHeader)
                                writer.write(ConfigExporter.encodeLine("app#app;com.example.tvguide.premium"));

                            if (backup.includeSettings) {
                                // Each preference becomes one encoded line of the form
                                // TYPE#key;value, with STRING as the default type. Example: an
                                // Integer 5 under key "x" produces "INT#x;5" before encodeLine.
                                for (String key : all.keySet()) {
                                    String type = "STRING";
                                    String value;
                                    if (all.get(key) instanceof Integer) {
                                        type = "INT";
                                        value = String.valueOf(all.get(key));
                                    } else if (all.get(key) instanceof Boolean) {
                                        type = "BOOL";
                                        value = String.valueOf(all.get(key));
                                        if (value.contains("773271B44BB895A3F286FA"))
                                            value = null;
                                        // device specific flags are not exported
                                        if (key.equals("aftt_workaround_set")
                                                || key.equals("fireTVDVBCModeSet3")
                                                || key.equals("setup_complete"))
                                            value = null;
                                    } else if (all.get(key) instanceof Long) {
                                        // Long values are written as LONG. Remaining non-set
                                        // values are cast and written as STRING.
                                        type = "LONG";
                                        value = String.valueOf(all.get(key));
                                    } else if (!(all.get(key) instanceof Set)) {
                                        value = (String) all.get(key);
                                    } else {
                                        // Set entries are joined with commas in the set's
                                        // iteration order. Example: {"a","b"} gives "a,b". A null
                                        // entry leaves an empty slot, and an empty set gives "",
                                        // which the blank check below drops.
                                        type = "SET";
                                        // join the set entries with ","
                                        Object[] values = ((Set<?>) all.get(key)).toArray();
                                        if (values != null) {
                                            int length = values.length;
                                            if (length <= 0) {
                                                value = "";
                                            } else {
                                                // The initial capacity assumes about 16 characters
                                                // per entry; it is only a sizing hint.
                                                StringBuilder joined = new StringBuilder(length * 16);
                                                for (int idx = 0; idx < length; idx++) {
                                                    if (idx > 0)
                                                        joined.append(",");
                                                    Object entry = values[idx];
                                                    if (entry != null)
                                                        joined.append(entry);
                                                }
                                                value = joined.toString();
                                            }
                                        } else {
                                            value = null;
                                        }
                                    }

                                    // identifiers are not exported
                                    if (key.contains("USED_MAC_ID") || key.contains("USED_ANON_ID")
                                            || key.contains("773271B44BB895A3F286FA"))
                                        value = null;

                                    // Null or blank values produce no line, which covers the
                                    // skipped keys and empty sets.
                                    if (value != null && value.trim().length() > 0)
                                        writer.write(ConfigExporter.encodeLine(type + "#" + key + ";" + value));
                                }
                            }

                            // The groups are appended after the preferences in a fixed order:
                            // search requests, favorites, then locations.
                            if (backup.includeSearchRequests)
                                ConfigExporter.writeSearchRequests(activity, writer);
                            if (backup.includeFavorites)
                                ConfigExporter.writeFavorites(activity, writer);
                            if (backup.includeLocations)
                                ConfigExporter.writeLocations(activity, writer);
                        } finally {
                            // Flushes and closes the writer, then the stream, even when a write
                            // throws, so the output is closed before verifyExport runs.
                            writer.flush();
                            writer.close();
                            stream.flush();
                            stream.close();
                        }
                        // Reached only if every write succeeded; the result is whatever
                        // verifyExport reports.
                        exported = backup.verifyExport(activity);
                    } catch (final Exception e) {
                        // Any exception while opening, writing or verifying marks the export as
                        // failed.
                        EpgController.logError("Error exportPreferences", e);
                        exported = false;
                    } finally {
                        try {
                            // Waits one second, then dismisses the exporter's own progress dialog.
                            // Any error here, including an interrupted sleep, is only logged.
                            Thread.sleep(1000L);
                            backup.progressDialog.dismiss();
                        } catch (final Exception e) {
                            EpgController.logError("Error dialog.dismiss()", e);
                        }
                    }
                }
                ret = exported;
            } else
                ret = backup.importPreferences(activity, activity, backup.uri);

            // The return value is unused; the outcome travels in ret.
            return null;
        }

        @Override
        public final void onPostExecute(final Boolean result) {
            if (owner.progressDialog != null) {
                try {
                    // Errors are ignored, for example if the dialog's window is already gone.
                    owner.progressDialog.dismiss();
                } catch (Exception e) {
                    // nop
                }
            }

            // Four outcomes: export success, export failure, import success, import failure.
            if (owner.isBackup) {
                if (ret) { // success
                    final String head = owner.activity.getString(R.string.export_success_title);
                    // The %s placeholder is removed, not filled.
                    final String msg = owner.activity.getString(R.string.export_success_msg).replace("%s", "");

                    final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, EpgController.getOrCreateInstance(owner.activity).darkDialog());
                    builder.setTitle(head);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.ok, null);

                    AlertDialog dialog = builder.create();
                    try {
                        // Show failures are swallowed, for example when the activity has already
                        // finished.
                        dialog.show();
                    } catch (Exception e) {
                    }
                } else
                    EpgController.getOrCreateInstance(owner.activity).showDialog(R.string.export_failed_title, R.string.export_failed_msg, owner.activity, EpgController.getOrCreateInstance(owner.activity).darkDialog());
            } else {
                if (ret) { // success
                    // In bouquet mode a successful import marks setup as complete in the main
                    // prefs and, when present, in the no-backup prefs, then restarts the activity
                    // before the result dialog is built. setup_complete is one of the keys export
                    // leaves out.
                    if (EpgController.getOrCreateInstance(owner.activity).isZapOrExtra()) {
                        PreferencesManager.init(owner.activity).putBoolean("setup_complete", true);
                        if (PreferencesManager.init(owner.activity).noBackupPrefs != null) {
                            final SharedPreferences.Editor editor = PreferencesManager.init(owner.activity).noBackupPrefs.edit();
                            editor.putBoolean("setup_complete", true);
                            editor.apply();
                        }

                        EpgController.restartActivity(owner.activity, owner.returnClass);
                    }

                    // With showResult, dismissing the success dialog restarts the activity through
                    // BackupDismissListener. Otherwise a different message is shown and dismissing
                    // it restarts nothing.
                    if (owner.showResult) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, EpgController.getOrCreateInstance(owner.activity).darkDialog());
                        builder.setTitle(R.string.import_success_title);
                        builder.setMessage(R.string.import_success_msg);
                        builder.setPositiveButton(R.string.ok, null);

                        builder.setOnDismissListener(new BackupDismissListener(owner));

                        AlertDialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {
                        }
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity, EpgController.getOrCreateInstance(owner.activity).darkDialog());
                        builder.setTitle(R.string.import_success_title);
                        builder.setMessage(R.string.import_success_msg_no);
                        builder.setPositiveButton(R.string.ok, null);

                        AlertDialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {
                        }
                    }
                } else
                    EpgController.getOrCreateInstance(owner.activity).showDialog(R.string.import_failed_title, R.string.import_failed_msg, owner.activity, EpgController.getOrCreateInstance(owner.getActivity()).darkDialog());
            }
        }
    }
}
