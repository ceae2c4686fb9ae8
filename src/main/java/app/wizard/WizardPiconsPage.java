/*
 * Runs the wizard step where the user picks whether and how channel icons ("picons") are used, and
 * stores those choices and the FTP settings in PreferencesManager. initView fills the form from
 * saved preferences and keeps the parent view in the static rootView, which the static
 * setFieldsEnabled relies on. onNext writes the choices back. When the receiver-side option is
 * ticked, onNext starts ConnectionCheckTask on the EpgController thread pool behind a progress
 * dialog. That task tests the connection and lists the picon folder over FTP, then either opens
 * the data update dialog or shows an error.
 */
package app.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;

import java.io.IOException;

import app.prefs.PreferencesManager;
import org.apache.commons.net.ftp.FTPClient;
import app.core.DreamEpgConnection;
import app.core.EpgController;

public class WizardPiconsPage extends WizardStepFragment
{
	/**
	 * Set by initView and read by onNext and setFieldsEnabled, so initView must run before either
	 * of them.
	 */
	public static View rootView;

	@Override
	public final int getLayoutResource()
	{
		return R.layout.wizard_07_picons;
	}

	@Override
	public final boolean onNext()
	{
		// The views are looked up again here, so the values saved are whatever the user has typed
		// at the moment Next is pressed.
		EditText editTextWizardServer = ((EditText) rootView.findViewById(R.id.editTextWizardServer));
		EditText editTextWizardPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));
		EditText editTextWizardPort = ((EditText) rootView.findViewById(R.id.editTextWizardPort));
		EditText editTextWizardUser = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
		EditText editTextWizardPiconDir = ((EditText) rootView.findViewById(R.id.editTextWizardPiconDir));

		CheckBox checkBoxWizardShowPicons = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardShowPicons));
		CheckBox checkBoxWizardDownloadPicons = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardDownloadPicons));
		CheckBox checkBoxWizardLocalPicons = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardLocalPicons));

		if (!checkBoxWizardShowPicons.isChecked())
		{
			// ftp_disabled is set to true only during first-time setup (setup_complete still
			// false); once setup has finished, turning picons off leaves that flag as it was.
			if (!PreferencesManager.init(WizardStepFragment.getActivityInstance()).prefs.getBoolean("setup_complete", false))
				PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("ftp_disabled", true);
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("check_usepicons", false);
			((WizardActivityMaterial) WizardStepFragment.getActivityInstance()).showDataUpdateDialog();
		}
		else
		{
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("check_usepicons", true);
			// All five FTP fields are saved in this branch even when the local option is off, so
			// they are filled in again the next time the page opens.
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("download_picons", checkBoxWizardDownloadPicons.isChecked());
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putString("edittext_host_ftp", editTextWizardServer.getText().toString().trim());
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putString("edittext_portftp", editTextWizardPort.getText().toString().trim());
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putString("edittext_user_ftp", editTextWizardUser.getText().toString().trim());
			// Host, port and user are trimmed, but the password and picon directory are stored
			// exactly as typed, so spaces in them are kept.
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putString("edittext_password_ftp", editTextWizardPassword.getText().toString());
			PreferencesManager.init(WizardStepFragment.getActivityInstance()).putString("edittext_picon_dir", editTextWizardPiconDir.getText().toString());

			if (checkBoxWizardLocalPicons.isChecked())
			{
				// These flags are written before the check starts, so they stay saved even if the
				// connection check fails afterwards.
				PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("ftp_disabled", false);
				PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("use_receiver", true);

				try
				{
					EpgController epgController = EpgController.getOrCreateInstance(WizardStepFragment.getActivityInstance());
					ProgressDialog dialog = epgController.showProgressDialog(R.string.check_connection, WizardStepFragment.getActivityInstance(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);

					// The result is handled later in ConnectionCheckTask.onPostExecute, which
					// dismisses this progress dialog. Any exception thrown while starting the
					// check is caught below and no dialog follows.
					new ConnectionCheckTask(this, dialog).executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool(), new String[0]);
				}
				catch (Exception ignored)
				{
				}
			}
			else
			{
				PreferencesManager.init(WizardStepFragment.getActivityInstance()).putBoolean("use_receiver", false);
				((WizardActivityMaterial) WizardStepFragment.getActivityInstance()).showDataUpdateDialog();
			}
		}

		// Returns false on every path. What happens next is driven by showDataUpdateDialog, which
		// is called either directly here or from ConnectionCheckTask.onPostExecute.
		return false;
	}

	@Override
	public final void initView(View parent)
	{
		rootView = parent;
		// Hands the wizard's Resources to the shared DreamEpgConnection before any connection
		// check from this page uses it.
		DreamEpgConnection.getInstance().resources = getWizardResources();

		EditText editTextWizardServer = ((EditText) rootView.findViewById(R.id.editTextWizardServer));
		editTextWizardServer.setText(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_host_ftp", PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_host_internal", "")));
		EditText editTextWizardPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));
		editTextWizardPassword.requestFocus();

		rootView = parent;

		int screenWidth = getScreenWidth();

		EditText editTextWizardPort = ((EditText) rootView.findViewById(R.id.editTextWizardPort));
		EditText editTextWizardUser = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
		EditText editTextWizardPiconDir = ((EditText) rootView.findViewById(R.id.editTextWizardPiconDir));

		CheckBox checkBoxWizardShowPicons = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardShowPicons));
		CheckBox checkBoxWizardDownloadPicons = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardDownloadPicons));
		CheckBox checkBoxWizardLocalPicons = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardLocalPicons));

		ViewGroup.LayoutParams params = editTextWizardServer.getLayoutParams();
		// Sets the width to a share of the screen width, truncated. On a 1080 px screen the server
		// field becomes 756 px and the password field 540 px.
		params.width = Double.valueOf((screenWidth * 0.7)).intValue();

		params = editTextWizardPassword.getLayoutParams();
		params.width = Double.valueOf((screenWidth * 0.5)).intValue();

		// This listener is attached before the checkboxes are restored below, so restoring
		// use_receiver fires it whenever the checked state actually changes.
		checkBoxWizardLocalPicons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setFieldsEnabled(isChecked);
			}
		});

		checkBoxWizardShowPicons.setChecked(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getBoolean2("check_usepicons", true));
		checkBoxWizardDownloadPicons.setChecked(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getBoolean2("download_picons", true));
		checkBoxWizardLocalPicons.setChecked(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getBoolean2("use_receiver", false));

		// Covers the case where setChecked left the state unchanged and so did not fire the
		// listener. This way the fields always match the restored checkbox.
		setFieldsEnabled(checkBoxWizardLocalPicons.isChecked());

		editTextWizardServer.setText(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_host_ftp", PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_host_internal", "")));
		// Defaults are shown when nothing is saved: port "21", user "root" and the picon directory
		// path. The password falls back to edittext_password_internal.
		editTextWizardPort.setText(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_portftp", "21"));
		editTextWizardUser.setText(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_user_ftp", "root"));
		editTextWizardPassword.setText(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_password_ftp", PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_password_internal", "")));
		editTextWizardPiconDir.setText(PreferencesManager.init(WizardStepFragment.getActivityInstance()).getString2("edittext_picon_dir", "/usr/share/enigma2/picon"));
	}

	/**
	 * Turns all five FTP text fields on or off together. It relies on rootView having been set by
	 * initView.
	 */
	public static void setFieldsEnabled(boolean enabled)
	{
		EditText editTextWizardServer = ((EditText) rootView.findViewById(R.id.editTextWizardServer));
		EditText editTextWizardPort = ((EditText) rootView.findViewById(R.id.editTextWizardPort));
		EditText editTextWizardUser = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
		EditText editTextWizardPiconDir = ((EditText) rootView.findViewById(R.id.editTextWizardPiconDir));
		EditText editTextWizardPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));

		editTextWizardServer.setEnabled(enabled);
		editTextWizardPort.setEnabled(enabled);
		editTextWizardUser.setEnabled(enabled);
		editTextWizardPassword.setEnabled(enabled);
		editTextWizardPiconDir.setEnabled(enabled);
	}

	@Override
	public final boolean onPrevious()
	{
		// When the data update page is in use (the default), the wizard steps back one slide as
		// usual.
		if (PreferencesManager.init(WizardStepFragment.getActivityInstance()).getBoolean2("check_dataupdate", true))
			getWizardActivity().retreatSlide();
		else
		{
			// respect hidden data update page
			FadeableViewPager pager = getWizardActivity().findViewById(R.id.mi_pager);
			if (pager != null)
			{
				// The hidden data update page is skipped by jumping two pages back. The result is
				// clamped at zero, so page 1 goes to 0 instead of -1.
				WizardActivityMaterial.currentPage -= 2;
				if (WizardActivityMaterial.currentPage < 0)
					WizardActivityMaterial.currentPage = 0;
				pager.setCurrentItem(WizardActivityMaterial.currentPage);
				pager.setSwipeRightEnabled(false);
			}
		}

		return false;
	}

	/**
	 * The two flags are written in doInBackground on the worker thread and read in onPostExecute.
	 * Together they decide which of three outcomes is shown.
	 */
	public static final class ConnectionCheckTask extends AsyncTask
	{
		public final WizardPiconsPage owner;
		public final DialogInterface progressDialog;
		public boolean connected = false;
		public boolean piconsFound = false;

		public ConnectionCheckTask(WizardPiconsPage owner, ProgressDialog progressDialog)
		{
			this.owner = owner;
			this.progressDialog = progressDialog;
		}

		@Override
		public final Object doInBackground(Object[] urls)
		{
			// The result of checkRecordingDirs alone decides "connected". The picon lookup below
			// only sets piconsFound.
			connected = DreamEpgConnection.getInstance().checkRecordingDirs();

			DreamEpgConnection connection = DreamEpgConnection.getInstance();
			// Reads the directory that onNext saved just before starting this task. An empty
			// string is used if nothing is stored.
			String piconDir = PreferencesManager.getInstance().getString2("edittext_picon_dir", "");
			FTPClient ftpConnection = connection.connectFtp();
			boolean found;
			// If no FTP client comes back, or listing the folder throws IOException, piconsFound
			// is false. With a working connection, that case leads to the "no picons" dialog.
			if (ftpConnection != null)
			{
				try
				{
					found = DreamEpgConnection.containsFiles(ftpConnection.listNames(piconDir));
				}
				catch (IOException e)
				{
					found = false;
				}
			}
			else
			{
				found = false;
			}
			piconsFound = found;

			return null;
		}

		@Override
		public final void onPostExecute(Object result)
		{
			try
			{
				// The dismiss call sits inside its own try, so a failure closing the progress
				// dialog does not stop the result dialog below.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
			catch (Exception ignored)
			{
			}

			// Only a working connection together with a non-empty picon folder moves on to the
			// data update dialog. The other two outcomes show an alert and leave the user on this
			// page.
			if (connected && piconsFound)
				((WizardActivityMaterial) WizardStepFragment.getActivityInstance()).showDataUpdateDialog();
			else if (connected && !piconsFound)
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(WizardStepFragment.getActivityInstance(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				dialog.setTitle(R.string.no_picons);
				dialog.setMessage(R.string.no_picons_msg);
				dialog.setPositiveButton(R.string.close, null);
				try
				{
					dialog.create().show();
				}
				catch (Exception ignored)
				{
				}
			}
			else
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(WizardStepFragment.getActivityInstance(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				dialog.setTitle(R.string.connection_error);

				// The message depends on the text stored in DreamEpgConnection.model. If it
				// contains "timed out" in any letter case, for example "Connection Timed Out", the
				// FTP setup hint is shown. Otherwise the generic check error is shown, followed by
				// that text.
				if (DreamEpgConnection.getInstance().model != null && DreamEpgConnection.getInstance().model.toLowerCase().contains("timed out"))
					dialog.setMessage(R.string.ftp_setup_error);
				else
					dialog.setMessage(WizardStepFragment.getActivityInstance().getString(R.string.check_error) + " " + DreamEpgConnection.getInstance().model);

				dialog.setPositiveButton(R.string.close, null);
				Dialog alertDialog = dialog.create();
				try
				{
					alertDialog.show();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}
}
