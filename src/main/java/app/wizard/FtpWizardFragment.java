/*
 * Wizard step that collects FTP connection settings, stores them in preferences and verifies them
 * before the wizard moves on. setupView fills the form from saved preferences and keeps the root
 * view in the static wizardView, where saveFtpSettings later finds the same fields.
 * saveFtpSettings normalizes the host, writes all values and starts CheckConnectionTask on the
 * controller's thread pool. The task's outcome then decides, on the UI thread, whether to advance
 * a slide or show an error dialog. The fragment stays registered as a property listener while its
 * view exists.
 */
package app.wizard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class FtpWizardFragment extends WizardStepFragment  implements PropertyChangeListener {

	/**
	 * Root view from the latest setupView call. saveFtpSettings reads it, so setupView must have
	 * run first, and being static it is shared by every instance.
	 */
	public static View wizardView;

	@Override
	public final int getLayoutId() {
		return R.layout.wizard_03_ftp;
	}

	@Override
	public final void setupView(View rootView) {
		wizardView = rootView;
		EpgController.getOrCreateInstance(getCurrentActivity()).addPropertyListener(this);

		// Shares the wizard resources with the connection singleton that the check task later
		// uses.
		DreamEpgConnection.getInstance().resources = getWizardResources();

		int screenWidth = getScreenWidth();
		
		EditText editTextHostFTP = (EditText) rootView.findViewById(R.id.editTextWizardServer);
		EditText editTextPasswordFTP = (EditText) rootView.findViewById(R.id.editTextWizardPassword);
		EditText editTextPortFTP = (EditText) rootView.findViewById(R.id.editTextWizardPort);
		EditText editTextUserFTP = (EditText) rootView.findViewById(R.id.editTextWizardUser);
		CheckBox checkBoxFTP = (CheckBox) rootView.findViewById(R.id.checkBoxWizardUseFTP);

		ViewGroup.LayoutParams layoutParams = editTextHostFTP
				.getLayoutParams();
		// The host field gets 70% and the password field 50% of the screen width, truncated to
		// int: a width of 1080 gives 756 and 540.
		layoutParams.width = Double.valueOf(screenWidth * 0.7).intValue();

		layoutParams = editTextPasswordFTP.getLayoutParams();
		layoutParams.width = Double.valueOf(screenWidth * 0.5).intValue();

		checkBoxFTP.setVisibility(View.VISIBLE);

		checkBoxFTP.setOnCheckedChangeListener(new FtpCheckedListener(editTextHostFTP, editTextPortFTP, editTextUserFTP, editTextPasswordFTP));
		// The box is ticked when ftp_disabled is false; with no stored value, the default true
		// leaves it unticked. setChecked notifies the listener only when the state changes, so the
		// explicit setEnabled calls below also cover an unchanged state.
		checkBoxFTP.setChecked(!PreferencesManager.init(getCurrentActivity()).getBoolean2("ftp_disabled", true));
		editTextHostFTP.setEnabled(checkBoxFTP.isChecked());
		editTextPortFTP.setEnabled(checkBoxFTP.isChecked());
		editTextUserFTP.setEnabled(checkBoxFTP.isChecked());
		editTextPasswordFTP.setEnabled(checkBoxFTP.isChecked());

		// When no FTP host or password is stored, the internal host and password values serve as
		// defaults, then an empty string. The port defaults to 21 and the user to root.
		editTextHostFTP.setText(PreferencesManager.init(getCurrentActivity()).getString2("edittext_host_ftp",
				PreferencesManager.init(getCurrentActivity()).getString2("edittext_host_internal", "")));
		editTextPortFTP.setText(PreferencesManager.init(getCurrentActivity()).getString2("edittext_portftp", "21"));
		editTextUserFTP.setText(PreferencesManager.init(getCurrentActivity()).getString2("edittext_user_ftp",
				"root"));
		editTextPasswordFTP.setText(PreferencesManager.init(getCurrentActivity()).getString2("edittext_password_ftp",
				PreferencesManager.init(getCurrentActivity()).getString2("edittext_password_internal", "")));

		TextView description = (TextView) rootView
				.findViewById(R.id.textViewDesciption);
		// The external description appears only in profile mode with an active profile id other
		// than 0; every other case shows the standard FTP text.
		if (getWizardActivity().isProfileMode())
			if (PreferencesManager.init(getCurrentActivity()).getActiveProfileId() != 0) {
				description.setText(getWizardResources().getString(
						R.string.wizard_ftp_external));
			} else {
				description.setText(getWizardResources().getString(
						R.string.wizard_ftp));
			}
		else
			description.setText(getWizardResources().getString(
					R.string.wizard_ftp));

		editTextPasswordFTP.requestFocus();
	}

	@Override
	public void onDestroyView() {
		EpgController.getOrCreateInstance(getCurrentActivity()).removePropertyChangeListener(
				this);
		super.onDestroyView();
	}

	@Override
	public final boolean saveFtpSettings () {

		EditText editTextHostFTP = (EditText) wizardView.findViewById(R.id.editTextWizardServer);
		EditText editTextPasswordFTP = (EditText) wizardView.findViewById(R.id.editTextWizardPassword);
		EditText editTextPortFTP = (EditText) wizardView.findViewById(R.id.editTextWizardPort);
		EditText editTextUserFTP = (EditText) wizardView.findViewById(R.id.editTextWizardUser);
		CheckBox checkBoxFTP = (CheckBox) wizardView.findViewById(R.id.checkBoxWizardUseFTP);

		// In profile mode, an unticked box stores ftp_disabled and advances at once, skipping host
		// cleanup and the connection check.
		if (getWizardActivity().isProfileMode()) {
			if (!checkBoxFTP.isChecked()) {
				PreferencesManager.init(getCurrentActivity()).putBoolean(
						"ftp_disabled", true);
				getWizardActivity().advanceSlide();
				return false;
			}
		}

		if (checkBoxFTP.isChecked()) {
			if (editTextHostFTP.getText().toString().contains("http://") || editTextHostFTP.getText().toString().contains("https://") || editTextHostFTP.getText().toString().contains("ftp://")) {
				editTextHostFTP.setText(editTextHostFTP.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").trim());
			}
			// Cut off a port, unless the host is a bracketed IPv6 address
			if (!(editTextHostFTP.getText().toString().contains("[") && editTextHostFTP.getText().toString().contains("]")) && editTextHostFTP.getText().toString().contains(":")) {
				// Keeps only the text before the first colon: "box.local:2121" becomes
				// "box.local", while "[fe80::1]:21" stays whole.
				editTextHostFTP.setText(editTextHostFTP.getText().toString().substring(0, editTextHostFTP.getText().toString().indexOf(":")));
			}

			PreferencesManager.init(getCurrentActivity()).putBoolean("ftp_disabled",
					!checkBoxFTP.isChecked());
			// The host and port lose all spaces, the user is only trimmed, and the password is
			// stored exactly as typed.
			PreferencesManager.init(getCurrentActivity()).putString("edittext_host_ftp",
					editTextHostFTP.getText().toString().replace(" ", "").trim());
			PreferencesManager.init(getCurrentActivity()).putString("edittext_portftp",
					editTextPortFTP.getText().toString().replace(" ", "").trim());
			PreferencesManager.init(getCurrentActivity()).putString("edittext_user_ftp",
					editTextUserFTP.getText().toString().trim());
			PreferencesManager.init(getCurrentActivity()).putString("edittext_password_ftp",
					editTextPasswordFTP.getText().toString());
			
			// The wizard does not advance here. CheckConnectionTask dismisses this progress
			// dialog, then advances or shows an error once the check ends.
			ProgressDialog progress = EpgController.getOrCreateInstance(getCurrentActivity()).showProgressDialog(
					getCurrentActivity(), R.string.check_connection);
			new CheckConnectionTask(this, progress).executeOnExecutor(
					EpgController.getOrCreateInstance(this.getContext()).getThreadPool());
		} else {
			PreferencesManager.init(getCurrentActivity()).putBoolean("ftp_disabled",
					!checkBoxFTP.isChecked());
			getWizardActivity().advanceSlide();
		}
		// Returns false on every path; moving on is done through advanceSlide, either directly or
		// from the task.
		return false;
	}

	public void propertyChange(PropertyChangeEvent evt) {

	}

	/**
	 * Runs the recording-directory check off the UI thread and reacts to its outcome on the UI
	 * thread.
	 */
	public final class CheckConnectionTask extends AsyncTask<String, Void, Boolean> {

		public final DialogInterface progressDialog;
		/**
		 * Outcome of checkRecordingDirs, written in doInBackground and read in onPostExecute. The
		 * Boolean returned by doInBackground is always null and is not consulted.
		 */
		public boolean connected = false;
		public final FtpWizardFragment owner;

		public CheckConnectionTask(FtpWizardFragment ftpWizardFragment, ProgressDialog progress) {
			this.owner = ftpWizardFragment;
			this.progressDialog = progress;
		}

		@Override
		public final Boolean doInBackground(String... params) {
			FtpWizardFragment.this.getClass();
			PreferencesManager.init(getCurrentActivity());
			DreamEpgConnection dec = DreamEpgConnection.getInstance();
			// Runs on a pool thread, so the connection check does not block the UI.
			connected = dec.checkRecordingDirs();
			return null;
		}

		@Override
		public final void onPostExecute(final Boolean result) {
			// A failure to dismiss is ignored so that the outcome is still handled.
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
			}
			if (connected) {
				owner.getClass();
				getWizardActivity().advanceSlide();
			} else {
				owner.getClass();

				AppCompatActivity mainContext = getCurrentActivity();
				AlertDialog.Builder adb = new AlertDialog.Builder(mainContext, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				adb.setTitle(R.string.connection_error);

				String error = DreamEpgConnection.getInstance().getStatusMessage();
				// A status containing "timed out" in any letter case gets the dedicated
				// setup-error text. Any other failure, including a null status, shows the
				// check-error text followed by the status.
				if (error != null && error.toLowerCase().contains("timed out")) {
					adb.setMessage(R.string.ftp_setup_error);
				} else {
					adb.setMessage(getCurrentActivity().getString(R.string.check_error) + " " + DreamEpgConnection.getInstance().getStatusMessage());
				}
				adb.setPositiveButton(R.string.close, null);

				// Details opens the fuller error dialog with its Help and Send to support actions.
				adb.setNegativeButton("Details", new FtpErrorDetailsListener(owner));

				AlertDialog dialog = adb.create();
				try {
					dialog.show();
				} catch (Exception e) {

				}
			}
		}
	}
}
