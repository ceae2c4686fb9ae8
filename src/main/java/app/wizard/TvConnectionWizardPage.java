/*
 * Finds Android TV devices and sends the app's setup to the ones the user selects. Attaching the
 * view starts SearchDevicesTask, which takes hosts from the adapter of AndroidTvSetupPage and
 * probes the enabled but unreachable ones over HTTP. On the UI thread it then fills the list with
 * a new DeviceAdapter held in a static field. onNextPressed checks that every enabled device is
 * installed, stores the chosen devices in preferences and starts one SendSetupTask per device.
 * Each finishing task decrements the shared countTask, and the last one closes the progress dialog
 * and the wizard.
 */
package app.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.dreamepg.premium.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import app.adapters.DeviceAdapter;
import app.config.ConfigExporter;
import app.core.AndroidTvClient;
import app.core.EpgController;
import app.model2.Host;
import app.prefs.PreferencesManager;

/**
 * Wizard page that searches for Android TV devices and sends the setup to the selected ones.
 */
public class TvConnectionWizardPage extends WizardStepFragment
{

	/**
	 * Set in onViewAttached and read by startSearch and the search task to find the progress bar
	 * and list, so the view must be attached before a search starts.
	 */
	public static View rootView;

	/**
	 * Replaced only by a search that finds at least one device and read by onNextPressed; while it
	 * is null, Next shows the error dialog.
	 */
	public static DeviceAdapter	deviceAdapter	= null;

	/**
	 * Cleared when the search completes and cancelled once setup sending begins.
	 */
	public static AsyncTask<String, Void, Boolean>	searchTask;

	/**
	 * Stops startSearch from launching a second search; the search loop also checks it after each
	 * host, so clearing it ends the scan early.
	 */
	public boolean							searchRunning;

	public ProgressDialog progressDialog;

	/**
	 * Number of SendSetupTasks still outstanding; each completion decrements it and the wizard
	 * closes at zero.
	 */
	public int countTask = 0;

	@Override
	public final int getLayoutId()
	{
		return R.layout.wizard_tv_02_connection;
	}

	@Override
	public final void onViewAttached(View view)
	{
		// Stored before startSearch because startSearch looks up views through it.
		rootView = view;
		startSearch();
	}

	@Override
	public final void startSearch()
	{
		// An exception thrown before the flag is set is swallowed and leaves searchRunning false,
		// so a later call can try again.
		if (!searchRunning)
		{
			try
			{
				(rootView.findViewById(R.id.progressSearchDevices)).setVisibility(View.VISIBLE);
				if (!searchRunning)
				{
					searchRunning = true;

					getAppActivity();
					// The thread pool executor lets this search run alongside other AsyncTasks
					// instead of on the serial default; the parameters are ignored.
					searchTask = new SearchDevicesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}

		}
	}

	public final class SearchDevicesTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Filled on the background thread and read in onPostExecute on the UI thread, which runs
		 * only after doInBackground has returned.
		 */
		public final ArrayList foundDevices = new ArrayList();

		public final TvConnectionWizardPage owner;

		public SearchDevicesTask(final TvConnectionWizardPage owner) {
                        this.owner = owner;
                }

		@Override
		public final Boolean doInBackground(String... params)
		{
			// Reads the other page's adapter, not this page's; when it is null nothing is found
			// and the list is left unchanged.
			if (AndroidTvSetupPage.deviceAdapter != null)
			{
				for (int i = 0; i < AndroidTvSetupPage.deviceAdapter.getCount(); i++)
				{
					Host host = AndroidTvSetupPage.deviceAdapter.getItem(i);
					// Reachable enabled hosts are marked secure and added without any network
					// call.
					if (host.reachable && host.enabled)
					{
						host.secure = true;
						foundDevices.add(host);
					}
					else if (host.enabled)
					{
						int port = EpgController.getOrCreateInstance(getAppActivity()).getRemotePort(getAppActivity());
					
						String urlAvailable = "http://" + host.label + ":" + port + "/available";
								
						String urlSetup = "http://" + host.label + ":" + port + "/setup";
		
						host.secure = "OK".equals(EpgController.getOrCreateInstance(getAppActivity()).httpGet(5000, urlAvailable));
		
						String resp = EpgController.getOrCreateInstance(getAppActivity()).httpGet(5000, urlSetup);
		
						boolean setupEnabled = "TRUE".equals(resp);
		
						// The host is added whatever the probes return; disabled hosts are never
						// added.
						foundDevices.add(host);
					}
					if (!searchRunning)
					{
						break;
					}
				}
			}

			return null;
		}

		@Override
		public final void onPostExecute(Boolean result)
		{
			// Clearing the task and the flag on the UI thread lets startSearch run a new search.
			owner.searchTask = null;
			owner.searchRunning = false;
			
			(rootView.findViewById(R.id.progressSearchDevices)).setVisibility(View.GONE);

			// With no devices found, the previously shown list and adapter stay in place.
			if (foundDevices != null && foundDevices.size() > 0)
			{
				deviceAdapter = new DeviceAdapter(getAppActivity(),
						foundDevices);

				final ListView deviceListView = (ListView) rootView.findViewById(R.id.ListViewDevices);

				deviceListView.setAdapter(deviceAdapter);
			}

		}
	}

	/**
	 * Returns false on every path, so the wizard does not advance; the last SendSetupTask finishes
	 * the activity instead.
	 */
	@Override
	public final boolean onNextPressed()
	{
		// Check devices
		if (deviceAdapter != null)
		{
			int count = 0;
			for (int i = 0; i < deviceAdapter.getCount(); i++)
			{
				Host host = (Host) deviceAdapter.getItem(i);

				if (host.enabled)
				{
					count++;
				}
			}

			// Sending starts only when at least one device is enabled and the adapter's installed
			// count equals the enabled count; for example, three enabled with two installed leads
			// to the error dialog.
			if (count > 0 && deviceAdapter.countInstalled() > 0)
			{
				int countTmp = 0;
				for (int i = 0; i < deviceAdapter.getCount(); i++)
				{
					Host host = (Host) deviceAdapter.getItem(i);

					if (host.enabled)
					{
						countTmp++;
					}
				}

				if (countTmp == deviceAdapter.countInstalled())
				{
					

					progressDialog = EpgController.getOrCreateInstance(getAppActivity())
								.showProgressDialog(getWizardActivity(), R.string.export_started);
				

					// Set before any task starts, so every completion callback sees the full
					// count.
					countTask = countTmp;

					StringBuilder selectedDevices = new StringBuilder();
					StringBuilder selectedDevicesNames = new StringBuilder();
					int sent = 0;
					// Send setup to every selected device
					for (int i = 0; i < deviceAdapter.getCount(); i++)
					{
						Host host = (Host) deviceAdapter.getItem(i);
						if (!host.enabled)
						{
							continue;
						}
						// The first enabled host starts both builders and later ones are appended
						// after a semicolon, so labels a and b give "a;b", with names kept in the
						// same order.
						if (sent++ > 0)
						{
							selectedDevices.append(";").append(host.label);
							selectedDevicesNames.append(";").append(host.getHostname());
						}
						else
						{
							selectedDevices = new StringBuilder(host.label);
							selectedDevicesNames = new StringBuilder(host.getHostname());
						}

						getAppActivity();
						new SendSetupTask(this, host).executeOnExecutor(EpgController
								.getOrCreateInstance(getContext()).getThreadPool(), new String[] {});
					}

					// DEVICES and DEVICES_INSTALLED both receive the same label list.
					PreferencesManager.init(getAppActivity()).putString(
							"DEVICES", selectedDevices.toString());
					PreferencesManager.init(getAppActivity()).putString(
							"DEVICES_INSTALLED", selectedDevices.toString());
					PreferencesManager.init(getAppActivity()).putString(
							"DEVICES_INSTALLED_NAMES", selectedDevicesNames.toString());

					// Cancelling the search and clearing the flag make the search loop stop after
					// its current host.
					if (searchTask != null)
					{
						searchTask.cancel(true);
					}
					searchRunning = false;

					return false;
				}
			}
		}

		// Error message
		// Instantiate an AlertDialog.Builder with its constructor
		AppCompatActivity activity = getAppActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,
			R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);

		// Set the dialog title
		if (deviceAdapter != null && deviceAdapter.getCount() == 1
				&& deviceAdapter.countInstalled() == 0)
		{
			builder.setTitle(R.string.app_notinstalled_title).setMessage(
					R.string.androidtv_app_notinstalled_msg);
		}
		else
		{
			builder.setTitle(R.string.app_notinstalled_many_title).setMessage(
					R.string.androidtv_app_notinstalled_msg);
		}

		// Add the buttons
		builder.setPositiveButton(R.string.close, null);

		// Create the AlertDialog
		Dialog dialog = builder.create();
		try
		{
			// Any failure to show the dialog is ignored.
			dialog.show();
		}
		catch (Exception e)
		{
			// Do nothing
		}
		return false;
	}

	public final class SendSetupTask extends AsyncTask<String, Boolean, Boolean>
	{

		public final Host device;
		
		public final TvConnectionWizardPage owner;

		public SendSetupTask(TvConnectionWizardPage owner, Host device) {
                        this.owner = owner;
                        this.device = device;
                }

		@Override
		public final Boolean doInBackground(String... params)
		{
			// Connects, sends setup=true, then either a backup or individual settings, disconnects
			// and logs the response; any exception is only logged, so onPostExecute still
			// decrements the count.
			try
			{
				EpgController.log("Sending setup data to "
						+ this.device.label, false, false, false);

				int port = EpgController.getOrCreateInstance(getAppActivity()).getRemotePort(getAppActivity());

				String url = "http://" + this.device.label + ":" + port;

				EpgController.log("Sending setup data to " + url, false, false, false);

				AndroidTvClient client = new AndroidTvClient(url);

				client.connect();

				client.sendParameter("setup", "true");

				// In this mode the exported configuration is written to tmp.bkp in the files
				// directory, replacing any old copy, then read back into memory and uploaded.
				if (EpgController.getOrCreateInstance(getAppActivity()).isZapOrExtra())
				{
					// Send backup
					String backupFileName = getAppActivity().getFilesDir().getAbsolutePath() + "/tmp.bkp";
					File backupFile = new File(backupFileName);

					if (backupFile.exists())
					{
						backupFile.delete();
					}
					FileOutputStream os = new FileOutputStream(backupFile, false);
					BufferedWriter bosWriter = new BufferedWriter(new OutputStreamWriter(os));
					// Closing the writer in finally flushes the exported text to disk before the
					// file is read back.
					try
					{
						ConfigExporter.export(getAppActivity(), bosWriter);
					}
					finally
					{
						bosWriter.flush();
						bosWriter.close();
						os.flush();
						os.close();
					}

					ByteArrayOutputStream bos = null;
					try
					{
						BufferedInputStream bis = null;
						byte[] fileMemory = new byte[4096];
						bis = new BufferedInputStream(new FileInputStream(backupFileName));

						bos = new ByteArrayOutputStream();

						int bytesRead;
						// Copies in 4096-byte chunks until read returns zero or end of stream.
						while ((bytesRead = bis.read(fileMemory, 0, fileMemory.length)) > 0)
						{
							bos.write(fileMemory, 0, bytesRead);
						}

						bis.close();

					}
					catch (Exception e)
					{
						bos = null;
					}

					try
					{
						client.uploadBackup(bos.toByteArray());
					}
					finally
					{
						bos.close();
					}
				}
				else
				{
					// Otherwise each setting is sent as its own parameter: missing strings go as
					// empty text and booleans as "true" or "false", defaulting to false.
					client.sendParameter("edittext_host_internal", PreferencesManager.init(getAppActivity())
							.getString2("edittext_host_internal", ""));
					client.sendParameter("edittext_port_internal", PreferencesManager.init(getAppActivity())
							.getString2("edittext_port_internal", ""));
					client.sendParameter("check_https_internal", Boolean.valueOf(
							PreferencesManager.init(getAppActivity()).getBoolean2(
								"check_https_internal", false))
							.toString());

					client.sendParameter("check_useauthentication_internal",
							Boolean.valueOf(PreferencesManager.init(getAppActivity())
									.getBoolean2("check_useauthentication_internal", false))
									.toString());
					client.sendParameter("edittext_user_internal", PreferencesManager.init(getAppActivity())
							.getString2("edittext_user_internal", ""));
					client.sendParameter("edittext_password_internal", PreferencesManager
							.init(getAppActivity()).getString2("edittext_password_internal", ""));
					client.sendParameter("edittext_host_streaming", PreferencesManager.init(getAppActivity())
							.getString2("edittext_host_streaming", ""));
					client.sendParameter("edittext_port_streaming_service", PreferencesManager
							.init(getAppActivity()).getString2(
								"edittext_port_streaming_service", ""));
					client.sendParameter("edittext_port_streaming_movie", PreferencesManager
							.init(getAppActivity()).getString2("edittext_port_streaming_movie", ""));
					client.sendParameter("check_usepicons", Boolean.valueOf(
							PreferencesManager.init(getAppActivity()).getBoolean2("check_usepicons",
									false)).toString());
					client.sendParameter("edittext_picon_dir", PreferencesManager.init(getAppActivity())
							.getString2("edittext_picon_dir", ""));

					// FTP
					client.sendParameter("edittext_host_ftp", PreferencesManager.init(getAppActivity())
							.getString2("edittext_host_ftp", ""));
					client.sendParameter("edittext_portftp", PreferencesManager.init(getAppActivity())
							.getString2("edittext_portftp", ""));
					client.sendParameter("edittext_user_ftp", PreferencesManager.init(getAppActivity())
							.getString2("edittext_user_ftp", ""));
					client.sendParameter("edittext_password_ftp", PreferencesManager
							.init(getAppActivity()).getString2(
								"edittext_password_ftp", ""));

				}

				client.disconnect();

				// The response is read after disconnect and is only logged, not checked.
				String response = client.readResponse();

				EpgController.log("Response: " + response, false, false, false);
			}
			catch (Exception e)
			{
				EpgController.log("Exception while sending to Android TV " + e.toString(), false,
						false, false);
			}
			return null;
		}

		@Override
		public final void onPostExecute(Boolean result)
		{
			// Runs on the UI thread, so tasks decrement countTask one after another; the last one
			// dismisses the dialog and finishes the wizard activity, and any exception there is
			// ignored.
			owner.countTask--;

			if (owner.progressDialog != null && owner.countTask <= 0)
			{
				try
				{
					owner.progressDialog.dismiss();

					getWizardActivity().finish();
				}
				catch (Exception ex)
				{
					// Do nothing
				}
			}
		}

	}

}
