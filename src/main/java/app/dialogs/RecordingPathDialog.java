/*
 * Asks for a receiver directory path plus three options (follow symlinks, include subdirectories,
 * keep updated), saves the options to preferences and starts adding the path to the recording
 * location filter. With neither symlinks nor subdirectories checked, the path is added to the
 * filter directly and locations are reloaded. Otherwise, with FTP disabled, the same direct add
 * runs and an FTP-recommended warning follows; with FTP enabled, an FTP ChannelAction is queued on
 * TaskManager instead. The confirmed path is also kept in the static lastPath.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.tasks.ChannelAction;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

/**
 * Dialog to add a recording path to filter
 */
public final class RecordingPathDialog extends BaseDialogFragment {
    /**
     * Static; holds the last confirmed path, always starting with "/", and stays readable after
     * the dialog closes.
     */
    public static String lastPath;
    /**
     * Kept as a field so the Add handler reads the path the user edited.
     */
    public EditText pathEditText;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Build dialog
        final LayoutInflater factory = LayoutInflater.from(resolveActivity());
        final View view = factory.inflate(R.layout.fragment_dialog_recordingpath_additional, null);
        pathEditText = (EditText) view.findViewById(R.id.editTextDefaultPath);
        final String defaultPath = PreferencesManager.getInstance().getString2("edittext_movie_dir", "/hdd/movie").trim();
        // A trailing slash is appended when missing: "/hdd/movie" becomes "/hdd/movie/", while
        // "/data/" is left unchanged.
        final String correctedPath = defaultPath.endsWith("/") ? defaultPath : defaultPath + "/";
        pathEditText.setText(correctedPath);

        final CheckBox cbKeepUpdated = (CheckBox) view.findViewById(R.id.checkBoxKeepUpdated);
        // The initial state comes from check_autoupdatedirs (default false); the box's value is
        // saved only when Add is pressed.
        cbKeepUpdated.setChecked(PreferencesManager.getInstance().getBoolean2("check_autoupdatedirs", false));

        cbKeepUpdated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking shows nothing. Checking shows either the FTP-recommended warning
                // (when ftp_disabled is true) or an explanation of auto-updated directories; the
                // box stays checked either way.
                if (isChecked) {
                    boolean ftpDisabled = PreferencesManager.init(getActivity()).getBoolean2("ftp_disabled", false);
                    if (ftpDisabled) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme());
                        builder.setTitle(R.string.ftp_recommended);
                        builder.setMessage(getResources().getText(R.string.folder_ftp_disabled));

                        builder.setNeutralButton(R.string.ok, new NeutralDismissListener());

                        try {
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        } catch (final Exception e) {
                            // Ignore
                        }
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme());
                        builder.setTitle(R.string.autoupdate_dirs);
                        builder.setMessage(R.string.autoupdate_dirs_msg);
                        builder.setPositiveButton(R.string.ok, new PositiveDismissListener());

                        try {
                            // Shown by posting to the UI thread; a failure here is logged, unlike
                            // the ignored failure in the branch above.
                            resolveActivity().runOnUiThread(new ShowDialogTask(builder));
                        } catch (final Exception e) {
                            EpgController.logException("Exception", e);
                        }
                    }
                }
            }
        });

        // Build alert
        final AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme());

        builder.setTitle(R.string.update_recording_paths).setView(view).setCancelable(true).setPositiveButton(R.string.add_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final CheckBox cbSymlinks = (CheckBox) view.findViewById(R.id.checkBoxSymlinks);
                final CheckBox cbSubDirs = (CheckBox) view.findViewById(R.id.checkBoxSubdirs);
                // All three checkbox states are stored before the path is handled, so they persist
                // whichever branch runs.
                PreferencesManager.init(resolveActivity()).putBoolean("follow_symlinks", cbSymlinks.isChecked());
                PreferencesManager.init(resolveActivity()).putBoolean("include_subdirs", cbSubDirs.isChecked());
                PreferencesManager.init(resolveActivity()).putBoolean("check_autoupdatedirs", cbKeepUpdated.isChecked());

                lastPath = pathEditText.getText().toString();
                // A relative entry is made absolute and written back to the field: "hdd/movie/"
                // becomes "/hdd/movie/", so the later reads of the field see the same value.
                if (!lastPath.startsWith("/")) {
                    pathEditText.setText("/" + lastPath);
                    lastPath = pathEditText.getText().toString();
                }

                if (cbSymlinks.isChecked() || cbSubDirs.isChecked()) {
                    // The default differs from the checkbox listener: with ftp_disabled unset, FTP
                    // counts as disabled only when alarms are suspended and use_receiver is false.
                    // For example, suspended alarms with use_receiver unset give true.
                    boolean ftpDisabled = PreferencesManager.init(getActivity()).getBoolean2("ftp_disabled", EpgController.getOrCreateInstance(resolveActivity()).alarmsSuspended && !PreferencesManager.init(resolveActivity()).getBoolean2("use_receiver", false));
                    if (ftpDisabled) {
                        // The same direct add as the no-option branch below, after which the
                        // FTP-recommended warning is shown.
                        EpgController.getOrCreateInstance(resolveActivity()).addFilter(pathEditText.getText().toString());
                        EpgController.getOrCreateInstance(resolveActivity()).reloadLocations(false);
                        EpgController.getOrCreateInstance(resolveActivity()).runTask(1, "LOCATIONS_FOLDER_FINISHED");

                        final AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme());
                        builder.setTitle(R.string.ftp_recommended);
                        builder.setMessage(getResources().getText(R.string.folder_ftp_disabled));

                        builder.setNeutralButton(R.string.ok, new FtpWarningDismissListener());

                        try {
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (final Exception e) {
                            // Ignore
                        }
                    } else {
                        // Announces the search start first, then queues an FTP ChannelAction for
                        // the normalized path.
                        EpgController.getOrCreateInstance(resolveActivity()).runTask(null, "LOCATIONS_DATA_SEARCH_STARTED");

                        final ChannelAction action = new ChannelAction("Location Update FTP", pathEditText.getText().toString(), false, false);
                        TaskManager.getInstance(resolveActivity()).addTask(action);
                    }
                } else {
                    // Without options, the path is added to the filter, locations are reloaded,
                    // and LOCATIONS_FOLDER_FINISHED is fired, in that order.
                    EpgController.getOrCreateInstance(resolveActivity()).addFilter(pathEditText.getText().toString());
                    EpgController.getOrCreateInstance(resolveActivity()).reloadLocations(false);
                    EpgController.getOrCreateInstance(resolveActivity()).runTask(1, "LOCATIONS_FOLDER_FINISHED");
                }
            }
        }).setNegativeButton(R.string.cancel, new CancelDismissListener());

        return builder.create();
    }

}
