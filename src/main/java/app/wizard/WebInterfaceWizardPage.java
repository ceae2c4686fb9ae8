/*
 * Wizard page where the user enters the receiver's web-interface host, port, optional login, HTTPS
 * flag and timezone, and can search the local IPv4 subnet for devices. startSearch runs
 * NetworkScanTask in the background, and found hosts come back as NETWORK_DEVICE_DISCOVERED
 * property events. propertyChange puts the first host into the host field and switches to a device
 * spinner once there are two or more. saveSettings validates and stores the fields, then starts
 * ConnectionTestTask, and its result reaches onPostConnectionTest, which either advances the
 * wizard or shows a dialog. initView must run first, because it sets the static wizardView that
 * later calls look up controls in, and the static flags searching, scanCancelled and scanTask
 * coordinate the scan with cancel and save.
 */
package app.wizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.json.TimeParser;
import app.model2.NetworkConfig;
import app.prefs.PreferencesManager;
import scan.IpPingableResult;
import app.tasks.DeviceInfoTask;
import app.tasks.TaskManager;


import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebInterfaceWizardPage extends WizardStepFragment implements PropertyChangeListener {

	/**
	 * Root view from the last initView; null until then, and only startSearch checks for null
	 * before using it.
	 */
	public static View wizardView = null;
	/**
	 * Stops a second scan from starting; set by startSearch and cleared by onPostExecute,
	 * cancelWizard and saveSettings.
	 */
	public static boolean searching = false;
	/**
	 * Polled by the scan loop before each probe is submitted, so setting it stops further
	 * submissions; initView and onPostExecute reset it.
	 */
	public static boolean scanCancelled = false;

	/**
	 * Host strings in arrival order, with no duplicate filtering; the same list backs the device
	 * spinner's adapter, and it is cleared at search start and in resetDeviceList.
	 */
	public final ArrayList discoveredDevices = new ArrayList();
	/**
	 * Tells saveSettings whether to read the host from the device spinner or from the text field.
	 */
	public static boolean deviceListShown = false;
	/**
	 * Handle used by cancelWizard and saveSettings to cancel the running scan; null when no scan
	 * is active.
	 */
	public static AsyncTask<String, Void, Boolean> scanTask = null;
	/**
	 * Parallel to timezoneIds: the entry at index i is the display text for timezoneIds[i], so a
	 * spinner position maps straight to an ID.
	 */
	public static ArrayList timezoneNames = null;
	public static ArrayList timezoneIds = null;

	/**
	 * Last connection test started by saveSettings, kept so cancelWizard or a later save can
	 * cancel it.
	 */
	public ConnectionTestTask connectionTask;
	/**
	 * Last visibility sent to the controller; setButtonVisible compares against it so an event
	 * goes out only on a change.
	 */
	public boolean nextButtonVisible = true;

	public WebInterfaceWizardPage() {
	}

	/**
	 * Default port depends on EpgController.autotimerPending; the HTTPS checkbox compares against
	 * this value to decide when to swap in 443.
	 */
	public static String getDefaultPort() {
		if (EpgController.autotimerPending)
			return "9981";
		return "80";
	}

	@Override
	public final int getLayoutId() {
		return R.layout.wizard_02_webinterface;
	}

	/**
	 * Background subnet sweep: picks one local IPv4 address, then probes hosts 1 to 255 of its
	 * last octet range on a 10-thread pool.
	 */
	public final class NetworkScanTask extends AsyncTask<String, Void, Boolean> {

		public final WebInterfaceWizardPage wizard;

		public NetworkScanTask(WebInterfaceWizardPage wizard) {
			this.wizard = wizard;
		}

		@Override
		public final Boolean doInBackground(String... params) {
			AppCompatActivity activity = WizardStepFragment.getCurrentActivity();
			// Shared by every probe task as the collection they may record hosts in.
			ArrayList foundHosts = new ArrayList();

			// Step 1: Get Network Address
			ArrayList addresses = new ArrayList();
			String networkAddress = null;
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// Keeps only non-loopback IPv4 addresses, since the sweep below builds
						// dotted-quad host strings.
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							addresses.add(inetAddress);
						}
					}
				}
				// With exactly one candidate it is used as is; with several, the first one not
				// equal to either of the two fixed strings is chosen, and if all match,
				// networkAddress stays null and no scan runs. Any exception while enumerating also
				// leaves it null.
				if (addresses.size() == 1)
					networkAddress = ((InetAddress) addresses.get(0)).getHostAddress();
				else if (addresses.size() > 0) {
					for (Iterator iter = addresses.iterator(); iter.hasNext();) {
						InetAddress addr = (InetAddress) iter.next();
						// Skip these two addresses, take the first other one
						if (!addr.getHostAddress().equals("192.168.1.49") && !addr.getHostAddress().equals("192.168.49.1")) {
							networkAddress = addr.getHostAddress();
							break;
						}
					}
				}
			} catch (Exception e) {
			}

			if (networkAddress != null && networkAddress.lastIndexOf(".") > 0) {
				String networkPrefix = networkAddress.substring(0, networkAddress.lastIndexOf(".") + 1);
				final int threads = 10;

				// Step 2: Probe every address of the subnet with a thread pool
				ExecutorService executor = Executors.newFixedThreadPool(threads);
				List list = new ArrayList();

				// When scanCancelled is seen, the method returns at once. Because cancel() was
				// called on the task, AsyncTask then delivers onCancelled rather than
				// onPostExecute, so callers reset the button state themselves.
				for (int i = 1; i < 256; i++) {
					if (scanCancelled)
						return null;

					String host = networkPrefix + i;
					Future f = executor.submit(new IpPingableResult(host, foundHosts, activity, 1));
					list.add(f);
				}
				// shutdown lets the already submitted probes finish, and the loop below waits
				// until all of them have ended.
				executor.shutdown();

				while (!executor.isTerminated()) {
				}

				try {

					// get rethrows a probe's failure; the first one ends this loop and is
					// swallowed.
					for (Iterator iterator = list.iterator(); iterator.hasNext();) {
						Future future = (Future) iterator.next();
						future.get();
					}

				} catch (Exception e) {
				}
			}

			// Always null; onPostExecute ignores the result.
			return null;
		}

		@Override
		public final void onPostExecute(Boolean result) {
			// Re-enables the wizard button and restores the autodetect title that startSearch
			// replaced with the searching text.
			EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(Boolean.TRUE, "WIZARD_CHANGE_BUTTON_STATE");
			EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(WizardStepFragment.getCurrentActivity().getString(R.string.autodetect), "WIZARD_CHANGE_BUTTON_TITLE");
			scanTask = null;
			searching = false;
			scanCancelled = false;
		}

	}

	/**
	 * Runs after saveSettings stores the settings. It checks that the receiver answers, loads
	 * bouquets when no non-Other profile is active, and reads the receiver clock, leaving the
	 * results in fields for onPostExecute.
	 */
	public final class ConnectionTestTask extends AsyncTask<String, Void, Boolean> {
		public final Activity activity;
		public final DialogInterface progressDialog;
		public boolean hasReceiver = false;
		public int channelCount;
		public Date receiverTime;
		public final WebInterfaceWizardPage wizard;

		public ConnectionTestTask(AppCompatActivity activity, WebInterfaceWizardPage wizard, ProgressDialog progressDialog) {
			this.wizard = wizard;
			this.activity = activity;
			this.progressDialog = progressDialog;
		}

		@Override
		public final Boolean doInBackground(String... params) {
			// Clears webif first, so a failed test leaves it empty and not holding a previous
			// receiver's value.
			PreferencesManager.init(activity).putString("webif", "");
			NetworkConfig dc = DreamEpgConnection.getInstance().getDeviceInfoOrNull();
			if (dc != null) {
				PreferencesManager.init(activity).putString("webif", dc.mask);
			}

			// Any non-null device info counts as a reachable receiver.
			hasReceiver = dc != null;

			if (hasReceiver) {
				PreferencesManager.init(activity).profileFlag = false;
				// Bouquets are saved under profile 0, or under the active profile when
				// profile_type is "Other". For example, active profile 3 with type "Other" loads
				// into 3, while active profile 3 with another type skips loading and channelCount
				// stays 0.
				int profileId = 0;
				if (PreferencesManager.init(activity).getString2("profile_type", "").equals("Other"))
					profileId = PreferencesManager.init(activity).activeProfileId;
				if (PreferencesManager.init(getCurrentActivity()).activeProfileId == 0 || PreferencesManager.init(activity).getString2("profile_type", "").equals("Other")) {
					EpgController.getInstance(activity).saveBouquetData(profileId, false, null);

					if (EpgController.getInstance(activity).autotimerPending)
						channelCount = EpgController.getInstance(activity).getBouquets().size();
					else
						channelCount = EpgController.getInstance(activity).getBouquets().size();
					// A first load that yields no bouquets is retried once with the second
					// argument set to true.
					if (channelCount == 0) {
						EpgController.getInstance(activity).saveBouquetData(profileId, true, null);
						channelCount = EpgController.getInstance(activity).getBouquets().size();
					}

					if (EpgController.getInstance(getCurrentActivity()).autotimerPending && channelCount == 0) {
						PreferencesManager.getInstance().getBoolean2("use_all_channels", true);
						EpgController.getInstance(activity).saveBouquetData(profileId, false, null);
						channelCount = EpgController.getInstance(activity).getBouquets().size();
					}
				}

				// The clock read is skipped when dvbPlayer or autotimerPending is set;
				// receiverTime then stays null and onPostConnectionTest does no time comparison.
				if (!EpgController.getInstance().dvbPlayer && !EpgController.getInstance().autotimerPending) {
					DreamEpgConnection connection = DreamEpgConnection.getInstance();
					EpgController.log("Get receiver time", false, false, false);
					Date timeDate;
					try {
						List list = connection.queryJson("/api/currenttime", new TimeParser());
						EpgController.log("Received time: " + (list != null && list.size() > 0 ? (String) list.get(0) : ""), false, false, false);
						if (list != null && list.size() > 0) {
							String time = (String) list.get(0);
							// Pad single-digit hours reported with a leading blank
							if (time.startsWith(" "))
								time = "0" + time.trim();
							// The receiver reports only a time, so today's date on this device is
							// put in front of it, using the default timezone for both formatting
							// and parsing.
							String dateTime = new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + " " + time;
							timeDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(dateTime);
						} else {
							timeDate = null;
						}
					} catch (Exception e) {
						// A failed request or parse is logged and treated like no answer, so the
						// time check is skipped.
						EpgController.logError("Error in getReceiverTime", e);
						timeDate = null;
					}
					receiverTime = timeDate;
				}

			}

			return null;
		}

		@Override
		public final void onPostExecute(Boolean result) {
			// Dismissing can throw if the dialog's window is already gone; that is ignored so the
			// result still reaches the page.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}

			this.wizard.onPostConnectionTest(hasReceiver, channelCount, receiverTime);
		}
	}

	/**
	 * On success, queues a DeviceInfoTask and then either shows the autotimer notice or runs the
	 * 30-minute clock check before advancing. On failure, it shows a connection dialog with the
	 * most specific error message available.
	 */
	private void onPostConnectionTest(boolean hasReceiver, int channelCount, Date receiverTime2) {
		boolean invalid = false;

		// Profile mode means an active profile that is not of type "Other"; in that mode the test
		// passes only with at least one bouquet.
		boolean profileMode = false;
		if (PreferencesManager.init(getCurrentActivity()).activeProfileId != 0 && !PreferencesManager.init(getCurrentActivity()).getString2("profile_type", "").equals("Other"))
			profileMode = true;

		if (hasReceiver && (!profileMode || channelCount > 0)) {
			// Request the device info
			TaskManager.getInstance(getCurrentActivity()).addTask(new DeviceInfoTask());

			// Puts the host text field back in place of the device spinner and clears discovered
			// hosts.
			resetDeviceList();

			boolean isAutotimer = EpgController.getInstance(getCurrentActivity()).autotimerPending;
			// With autotimerPending and an available connection, only an information dialog is
			// shown and the wizard does not advance.
			if (isAutotimer && DreamEpgConnection.getInstance().available) {
				AppCompatActivity activity = getCurrentActivity();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				alertDialogBuilder.setTitle(R.string.digest_auth_title);
				alertDialogBuilder.setMessage(R.string.digest_auth_msg);

				alertDialogBuilder.setPositiveButton(R.string.close, null);

				AlertDialog alertDialog = alertDialogBuilder.create();
				try {
					alertDialog.show();
				} catch (Exception e) {
				}
			} else {
				EpgController.getInstance(getCurrentActivity()).database.clearCachedFormats();

				// The clock check runs only when the receiver time was read; with null, invalid
				// stays false and the wizard advances.
				if (receiverTime2 != null) {
					Date serverDate = EpgController.getServerDate();
					invalid = true;
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					// The limit is 1000 * 60 * 30 = 1,800,000 ms. A receiver showing 20:10 against
					// app time 20:45 differs by 35 minutes, so the dialog appears and the page
					// stays; 20:10 against 20:25 passes.
					if (Math.abs(serverDate.getTime() - receiverTime2.getTime()) > 1000 * 60 * 30) {
						AppCompatActivity activity = getCurrentActivity();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
						alertDialogBuilder.setTitle(R.string.timezone_title);
						alertDialogBuilder.setPositiveButton(R.string.close, null);

						alertDialogBuilder.setMessage(getCurrentActivity().getString(R.string.wrong_time) + "\nReceiver: " + sdf.format(receiverTime2) + " " + getCurrentActivity().getString(R.string.app_time) + ": "
								+ sdf.format(serverDate));
						alertDialogBuilder.setNeutralButton(R.string.conflict_ignore, new ExitWizardListener(this));
						AlertDialog alertDialog = alertDialogBuilder.create();
						invalid = true;
						try {
							alertDialog.show();
						} catch (Exception e) {
						}
					} else
						invalid = false;

				}

				if (!invalid)
					getWizard().advanceSlide();
			}
		} else {
			// Message precedence: the server error by default, replaced by the no-bouquets text
			// when the receiver answered with zero channels, or by the underscore text when it did
			// not answer and the stored host contains '_'. The last two cannot both apply because
			// they need opposite hasReceiver values.
			String errorMessage = EpgController.getServerErrorMessage(getCurrentActivity());

			if (hasReceiver && channelCount == 0) {
				errorMessage = getCurrentActivity().getString(R.string.no_bqs_found);
			}

			if (!hasReceiver && PreferencesManager.init(getCurrentActivity()).getString2("edittext_host_internal", "").contains("_")) {
				errorMessage = getCurrentActivity().getString(R.string.underscore_not_allowed);
			}

			AppCompatActivity activity = getCurrentActivity();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
			alertDialogBuilder.setTitle(R.string.connection_failed_msg);
			alertDialogBuilder.setMessage(errorMessage);

			alertDialogBuilder.setPositiveButton(R.string.close, null);
			alertDialogBuilder.setNeutralButton(R.string.help, new HelpLinkListener(this));

			// The Details button gets the channel count, reachability and chosen message, so its
			// dialog can report the same case.
			alertDialogBuilder.setNegativeButton("Details", new BouquetErrorDialogListener(this, channelCount, hasReceiver, errorMessage));

			AlertDialog alertDialog = alertDialogBuilder.create();
			try {
				alertDialog.show();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Stops the scan and any pending connection test, restores the host field and the autodetect
	 * button, and always returns true.
	 */
	@Override
	public final boolean cancelWizard() {
		if (scanTask != null) {
			scanTask.cancel(true);
			// Setting the flag as well as calling cancel stops the sweep loop from submitting more
			// probes.
			scanCancelled = true;
			scanTask = null;

		}
		searching = false;
		resetDeviceList();

		try {
			if (connectionTask != null && !connectionTask.isCancelled()) {
				connectionTask.cancel(true);
				connectionTask = null;
			}
		} catch (Exception e) {
		}

		// Done here because a cancelled scan task never reaches its own onPostExecute reset.
		EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(Boolean.TRUE, "WIZARD_CHANGE_BUTTON_STATE");
		EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(WizardStepFragment.getCurrentActivity().getString(R.string.autodetect), "WIZARD_CHANGE_BUTTON_TITLE");

		return true;
	}

	/**
	 * Fills the form from stored preferences, wires the checkboxes and host watcher, and builds
	 * the timezone list. Setting wizardView here is what later lookups in resetDeviceList,
	 * propertyChange and saveSettings rely on.
	 */
	@Override
	public final void initView(final View root) {
		nextButtonVisible = true;
		wizardView = root;
		DreamEpgConnection.getInstance().resources = getHostContext().getResources();
		searching = false;
		scanCancelled = false;
		int windowwidth = getWindowWidth();

		final EditText editTextHost = (EditText) root.findViewById(R.id.editTextWizardServer);
		final EditText editTextPassword = (EditText) root.findViewById(R.id.editTextWizardPassword);

		final Spinner spinner = (Spinner) root.findViewById(R.id.spinner_devices);
		ViewGroup.LayoutParams paramsSpinner = spinner.getLayoutParams();
		// The device spinner is fixed at 300 px, and the password field is 40% of the window
		// width, e.g. 1080 gives 432.
		paramsSpinner.width = 300;

		ViewGroup.LayoutParams params = editTextPassword.getLayoutParams();
		params.width = Double.valueOf(windowwidth * 0.4).intValue();
		final EditText editTextUser = (EditText) root.findViewById(R.id.editTextWizardUser);
		final EditText editTextPort = (EditText) root.findViewById(R.id.editTextWizardPort);
		final CheckBox checkUseAuth = (CheckBox) root.findViewById(R.id.checkBoxWizardLogin);
		final CheckBox checkHTTPS = (CheckBox) root.findViewById(R.id.checkBoxWizardHTTPS);

		// Registers for controller events such as NETWORK_DEVICE_DISCOVERED; onDestroyView removes
		// the registration.
		EpgController.getInstance(WizardStepFragment.getCurrentActivity()).addPropertyListener(this);

		editTextHost.setText(PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getString2("edittext_host_internal", ""));
		editTextPort.setText(PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getString2("edittext_port_internal", getDefaultPort()));
		PreferencesManager preferences = PreferencesManager.init(WizardStepFragment.getCurrentActivity());
		// The user name defaults to "root" unless autotimerPending is set, in which case it
		// defaults to empty.
		editTextUser.setText(preferences.getString2("edittext_user_internal", !EpgController.autotimerPending ? "root" : ""));
		editTextPassword.setText(PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getString2("edittext_password_internal", ""));

		// Attached before setChecked below, so restoring a checked state can fire it. The explicit
		// setAuthFieldsVisible call covers the case where setChecked changes nothing and fires no
		// callback.
		checkUseAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAuthFieldsVisible(root, isChecked);

				if (EpgController.getInstance(WizardStepFragment.getCurrentActivity()).autotimerPending)
					editTextUser.requestFocus();
				else
					editTextPassword.requestFocus();

			}
		});

		editTextUser.setEnabled(PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getBoolean2("check_useauthentication_internal", false));
		editTextPassword.setEnabled(PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getBoolean2("check_useauthentication_internal", false));

		checkHTTPS.setChecked((PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getBoolean2("check_https_internal", false)));
		boolean useAuth = PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getBoolean2("check_useauthentication_internal", false);
		checkUseAuth.setChecked(useAuth);
		setAuthFieldsVisible(root, useAuth);

		// Swaps the port only when it still holds a default: checking turns the default port (e.g.
		// "80") into "443", unchecking turns "443" back into the default, and a custom value such
		// as "8080" is left alone.
		checkHTTPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && getDefaultPort().equals(editTextPort.getText().toString()))
					editTextPort.setText("443");
				else if (!isChecked && "443".equals(editTextPort.getText().toString()))
					editTextPort.setText(getDefaultPort());
			}
		});

		TextView t = (TextView) root.findViewById(R.id.textViewDesciption);
		// The longer host description is used only in profile mode with an active profile;
		// otherwise the internal variant is shown.
		if (getWizard().isProfileMode() && PreferencesManager.init(WizardStepFragment.getCurrentActivity()).activeProfileId != 0)
			t.setText(getHostContext().getString(R.string.web_interface_host));
		else
			t.setText(getHostContext().getString(R.string.web_interface_host_internal));

		root.requestLayout();
		root.invalidate();

		root.setVisibility(View.GONE);
		root.setVisibility(View.VISIBLE);

		// With an empty host field the button is shown unless autotimerPending; once a host is
		// typed it is hidden. The watcher below keeps this in step on every edit.
		if (editTextHost.getText().toString().trim().length() == 0) {
			setButtonVisible(!EpgController.autotimerPending);
		} else
			setButtonVisible(false);

		editTextHost.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editTextHost.getText().toString().trim().length() == 0)
					setButtonVisible(!EpgController.getInstance(WizardStepFragment.getCurrentActivity()).autotimerPending);
				else
					setButtonVisible(false);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Init Timezone
		String[] timezoneIDs = TimeZone.getAvailableIDs();
		// Cloned so each entry can be overwritten with "ID (name)" while timezoneIDs keeps the raw
		// IDs at the same positions.
		String[] friendlyNames = timezoneIDs.clone();

		// Display names use the stored language_id, which defaults to "de".
		String currentLanguage = PreferencesManager.getInstance().getString2("language_id", "de");
		Locale currentLocale = new Locale(currentLanguage);

		for (int i = 0; i < timezoneIDs.length; i++) {
			// Style 0 is TimeZone.SHORT, and the daylight flag follows the current date, so a zone
			// shows its summer or winter short name.
			friendlyNames[i] = timezoneIDs[i] + " (" + TimeZone.getTimeZone(timezoneIDs[i]).getDisplayName(TimeZone.getTimeZone(timezoneIDs[i]).inDaylightTime(new Date()), 0, currentLocale) + ")";
		}

		timezoneNames = new ArrayList(Arrays.asList(friendlyNames));
		timezoneIds = new ArrayList(Arrays.asList(timezoneIDs));
		final Spinner spinnerTimezone = (Spinner) root.findViewById(R.id.spinner_timezone);

		ArrayAdapter<String> adapterTimezone = new ArrayAdapter<String>(getCurrentActivity(), android.R.layout.simple_spinner_dropdown_item, timezoneNames);
		spinnerTimezone.setAdapter(adapterTimezone);

		String currentTimezone = TimeZone.getDefault().getID();
		// A stored timezone wins over the device default; the spinner then selects that ID's
		// position in timezoneIds.
		currentTimezone = PreferencesManager.init(getActivity()).getString2("timezone", currentTimezone);
		spinnerTimezone.setSelection(timezoneIds.indexOf(currentTimezone));

	}

	/**
	 * Returns the page from spinner mode to the plain host field; this requires wizardView to be
	 * set by initView.
	 */
	public final void resetDeviceList() {
		final Spinner spinner = (Spinner) wizardView.findViewById(R.id.spinner_devices);
		final EditText editTextHost = (EditText) wizardView.findViewById(R.id.editTextWizardServer);
		editTextHost.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
		deviceListShown = false;
		discoveredDevices.clear();
	}

	@Override
	public final void onDestroyView() {
		// Unregisters the listener added in initView so the controller no longer calls into a page
		// without a view.
		EpgController.getInstance(WizardStepFragment.getCurrentActivity()).removePropertyChangeListener(this);
		super.onDestroyView();
	}

	/**
	 * Shows and enables, or hides and disables, both credential fields and their labels together.
	 */
	public final void setAuthFieldsVisible(View v, boolean enabled) {
		final EditText editTextUser = (EditText) v.findViewById(R.id.editTextWizardUser);
		final EditText editTextPassword = (EditText) v.findViewById(R.id.editTextWizardPassword);
		final TextView textViewUser = (TextView) v.findViewById(R.id.textViewUsername);
		final TextView textViewPassword = (TextView) v.findViewById(R.id.textViewPassword);
		if (enabled) {
			editTextUser.setEnabled(true);
			editTextPassword.setEnabled(true);
			editTextUser.setVisibility(View.VISIBLE);
			editTextPassword.setVisibility(View.VISIBLE);
			textViewUser.setVisibility(View.VISIBLE);
			textViewPassword.setVisibility(View.VISIBLE);
		} else {
			editTextUser.setEnabled(false);
			editTextPassword.setEnabled(false);
			editTextUser.setVisibility(View.GONE);
			editTextPassword.setVisibility(View.GONE);
			textViewUser.setVisibility(View.GONE);
			textViewPassword.setVisibility(View.GONE);
		}

	}

	/**
	 * The host list is updated on the caller's thread, while view changes are posted to the UI
	 * thread.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent e) {

		if ("NETWORK_DEVICE_DISCOVERED".equals(e.getPropertyName())) {

			discoveredDevices.add((String) e.getNewValue());

			if (discoveredDevices.size() > 0) {
				getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final EditText editTextHost = (EditText) wizardView.findViewById(R.id.editTextWizardServer);
						final EditText editTextPort = (EditText) wizardView.findViewById(R.id.editTextWizardPort);

						// One host goes straight into the host field and focus moves to the port.
						// From the second host on, the field is hidden and a new spinner adapter
						// over the whole list is set, e.g. a third host rebuilds it with three
						// entries.
						if (discoveredDevices.size() == 1) {
							editTextHost.setText((CharSequence) discoveredDevices.get(0));
							editTextPort.requestFocus();
						} else {
							final Spinner spinner = (Spinner) wizardView.findViewById(R.id.spinner_devices);
							editTextHost.setVisibility(View.GONE);
							spinner.setVisibility(View.VISIBLE);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(WizardStepFragment.getCurrentActivity(), android.R.layout.simple_spinner_dropdown_item, discoveredDevices);
							spinner.setAdapter(adapter);
							deviceListShown = true;
						}
					}
				});
			}
		}
	}

	/**
	 * Ignored while a scan is running; otherwise it disables and relabels the button, clears
	 * earlier results, and starts the sweep.
	 */
	@Override
	public final void startSearch() {
		if (!searching) {
			searching = true;
			EpgController.getInstance(getActivity()).runTask(Boolean.FALSE, "WIZARD_CHANGE_BUTTON_STATE");
			EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(WizardStepFragment.getCurrentActivity().getString(R.string.button_searching), "WIZARD_CHANGE_BUTTON_TITLE");
			discoveredDevices.clear();
			if (wizardView != null) {
				final EditText editTextHost = (EditText) wizardView.findViewById(R.id.editTextWizardServer);
				String predefinedHost = editTextHost.getText().toString().trim();
				// A host the user already typed is posted as the first discovery, so it appears
				// first in the list if more devices answer.
				if (predefinedHost != null && predefinedHost.length() > 0)
					EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(predefinedHost, "NETWORK_DEVICE_DISCOVERED");
			}
			WizardStepFragment.getCurrentActivity();

			// Runs on the controller's thread pool; the handle lets cancelWizard and saveSettings
			// stop it.
			scanTask = new NetworkScanTask(this).executeOnExecutor(EpgController.getInstance(getContext()).getThreadPool());
		}
	}

	/**
	 * Always returns false, because moving on happens later in onPostConnectionTest once the
	 * background test has passed. An empty host shows a dialog and saves nothing.
	 */
	@Override
	public final boolean saveSettings() {
		int profileId = PreferencesManager.getInstance().activeProfileId;
		EpgController.log("Saving using profile ID " + profileId, false, false, false);

		if (scanTask != null) {
			scanTask.cancel(true);
			scanCancelled = true;
			scanTask = null;
		}
		searching = false;

		try {
			if (connectionTask != null && !connectionTask.isCancelled()) {
				connectionTask.cancel(true);
				connectionTask = null;
			}
		} catch (Exception e) {
		}

		EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(Boolean.TRUE, "WIZARD_CHANGE_BUTTON_STATE");
		EpgController.getInstance(WizardStepFragment.getCurrentActivity()).runTask(WizardStepFragment.getCurrentActivity().getString(R.string.autodetect), "WIZARD_CHANGE_BUTTON_TITLE");

		final EditText editTextHost = (EditText) wizardView.findViewById(R.id.editTextWizardServer);
		final EditText editTextPassword = (EditText) wizardView.findViewById(R.id.editTextWizardPassword);
		final EditText editTextPort = (EditText) wizardView.findViewById(R.id.editTextWizardPort);
		final EditText editTextUser = (EditText) wizardView.findViewById(R.id.editTextWizardUser);
		final CheckBox checkHTTPS = (CheckBox) wizardView.findViewById(R.id.checkBoxWizardHTTPS);
		final CheckBox checkUseAuth = (CheckBox) wizardView.findViewById(R.id.checkBoxWizardLogin);

		final Spinner spinnerDevices = (Spinner) wizardView.findViewById(R.id.spinner_devices);
		final Spinner spinnerTimezone = (Spinner) wizardView.findViewById(R.id.spinner_timezone);
		String text = "";
		// In spinner mode the selected device is stored as the host, and a null or blank selection
		// keeps the stored host.
		if (deviceListShown) {
			try {
				text = (String) spinnerDevices.getSelectedItem();
				if (text != null && text.trim().length() > 0)
					PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putString("edittext_host_internal", text);
			} catch (Exception e) {
			}
		} else {
			if (editTextHost.getText().toString().replace("http://", "").replace("https://", "").replace(" ", "").trim().length() == 0) {
				EpgController controller = EpgController.getInstance(WizardStepFragment.getCurrentActivity());
				AppCompatActivity activity = WizardStepFragment.getCurrentActivity();
				EpgController.getInstance(getActivity());
				controller.showDialog(R.string.host_empty_title, R.string.host_empty_msg, activity,
						R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				return false;
			} else {
				if (editTextHost.getText().toString().contains("http://") || editTextHost.getText().toString().contains("https://") || editTextHost.getText().toString().contains("ftp://")) {
					editTextHost.setText(editTextHost.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").replace(" ", "").trim());
				}

				// Cuts from the first colon unless the text has brackets, so "host:8080/" becomes
				// "host" while an IPv6 form like "[::1]" is kept whole.
				if (!(editTextHost.getText().toString().contains("[") && editTextHost.getText().toString().contains("]"))) {
					if (editTextHost.getText().toString().contains(":")) {
						editTextHost.setText(editTextHost.getText().toString().substring(0, editTextHost.getText().toString().indexOf(":")).replace(" ", ""));
					}
				}
				PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putString("edittext_host_internal", editTextHost.getText().toString().replace(" ", "").trim());
			}
		}

		// Removes spaces and leading zeros, e.g. "0080" becomes "80"; "0" becomes an empty string.
		String port = editTextPort.getText().toString().replace(" ", "").trim();
		while (port.startsWith("0"))
			port = port.substring(1);

		PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putString("edittext_port_internal", port);
		// Credentials are written only when login is checked; otherwise previously stored values
		// stay.
		if (checkUseAuth.isChecked()) {
			PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putString("edittext_user_internal", editTextUser.getText().toString().trim());
			PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putString("edittext_password_internal", editTextPassword.getText().toString());
		}
		PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putBoolean("check_https_internal", checkHTTPS.isChecked());

		PreferencesManager.init(WizardStepFragment.getCurrentActivity()).putBoolean("check_useauthentication_internal", checkUseAuth.isChecked());

		// Save Timezone
		int pos = spinnerTimezone.getSelectedItemPosition();

		// Spinner positions match timezoneIds indexes, so the position selects the raw ID to
		// store.
		PreferencesManager.init(getActivity()).putString("timezone", (String) timezoneIds.get(pos));

		if (scanTask != null) {
			scanTask.cancel(true);
			scanCancelled = true;
			searching = false;
		}

		// Check connection
		connectionTask = new ConnectionTestTask(getCurrentActivity(), this, EpgController.getInstance(getCurrentActivity()).showProgressDialog(R.string.check_connection, getCurrentActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light));
		connectionTask.executeOnExecutor(EpgController.getInstance(getContext()).getThreadPool());
		return false;
	}

	/**
	 * The visibility is forced to false when WizardActivityMaterial.profileId is positive and
	 * profile_type is "External", and WIZARD_CHANGE_BUTTON_VISIBILITY is sent only when the result
	 * differs from nextButtonVisible.
	 */
	public final void setButtonVisible(boolean visible) {
		boolean oldNextButtonVisible = nextButtonVisible;
		getWizard();
		if (WizardActivityMaterial.profileId > 0 && "External".equals(PreferencesManager.init(WizardStepFragment.getCurrentActivity()).getString2("profile_type", "")))
			visible = false;

		if (oldNextButtonVisible != visible) {
			nextButtonVisible = visible;
			EpgController.getInstance(getActivity()).runTask(nextButtonVisible, "WIZARD_CHANGE_BUTTON_VISIBILITY");
		}
	}

}
