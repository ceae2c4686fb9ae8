package de.zenrotec.dreamepg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import changelog.ChangelogDialog;
import com.google.android.material.navigation.NavigationView;
import core.DataManager;
import app.core.DreamEpgConnection;
import de.zenrotec.dreamepg.premium.R;
import dialogs.AppDialog;
import app.dialogs.PremiumDialogFragment;
import app.dialogs.RateDialogFragment;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import app.model2.ServiceBouquet;
import app.player.CastListener;
import app.prefs.PreferencesManager;
import app.prefs.AutoProfileSwitch;
import app.prefs.MultiActionClickListener;
import app.prefs.ProfileSwitchTimerTask;
import app.prefs.ScreenStateReceiver;
import app.tasks.BouquetRefreshTask;
import app.tasks.DeviceInfoTask;
import app.tasks.GenericTask;
import app.tasks.LicenseCheckTask;
import app.core.PiconDownloadTask;
import app.tasks.TaskManager;
import app.tasks.UpdateMovieGroupsTask;
import app.tasks.VersionCheckTask;
import app.ContentFragment;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

	public static boolean configurationChanging;

	public static int tabIndex;

	public static ContentFragment currentFragment;

	public static final ArrayList<String> fragmentStack = new ArrayList<String>();

	public static ProgressDialog progressDialog = null;

	public static boolean detailPaneActive = false;

	public static String activeProfileName = "";

	public static int currentPage = 0;
	public static int lastNavItem = -1;

	public static boolean freeDialogShown = false;

	public static int calledActivities = 0;

	public Menu optionsMenu;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public ScreenStateReceiver appSettings;
	public boolean hasNavHeader;
	public NavigationView navigationView;
	public boolean activityPaused;
	public boolean restartPending;
	public AppDialog appDialog;
	public boolean drawerOpen;
	public MenuItem selectedMenuItem = null;
	public boolean menuInitialized = false;

	public final void initialize(Bundle savedInstanceState) {

		PreferencesManager.init(this).getBoolean2("check_crash_report", false);

		/*
		 * If not made the instance yet, it will create and assign to mInstance.
		 */
		DataManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// Notification channels exist from Android O on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			DataManager.getInstance(this).initNotificationChannels(this);
		}

		currentFragment = null;

		ContentFragment.mainActivity = this;

		// Set theme
		DataManager.getInstance(this).applyTheme(this);

		// Register for screen on/off broadcasts
		try {
			final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);
			this.appSettings = new ScreenStateReceiver();
			this.registerReceiver(this.appSettings, theFilter);
		} catch (Exception e) {

		}

		DreamEpgConnection.getInstance().resources = getResources();

		DataManager.getInstance(this).addPropertyListener(this);

		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setTitle(null);

		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);
		navigationView.setCheckedItem(getDrawerItemId(MainActivity.tabIndex));

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
				menuItem.setChecked(true);
				DataManager dataManager = DataManager.getInstance(MainActivity.this);

				// Map the drawer entry to its page index
				int index;
				switch (menuItem.getItemId()) {
					case R.id.drawer_bouquet:
						index = 11;
						break;
					case R.id.drawer_control:
						index = 6;
						break;
					case R.id.drawer_feedback:
						index = 17;
						break;
					case R.id.drawer_help:
						index = 18;
						break;
					case R.id.drawer_info:
						index = 15;
						break;
					case R.id.drawer_magazine:
						index = 3;
						break;
					case R.id.drawer_message:
						index = 13;
						break;
					case R.id.drawer_movie:
						index = 4;
						break;
					case R.id.drawer_nowplaying:
						index = 7;
						break;
					case R.id.drawer_screenshot:
						index = 12;
						break;
					case R.id.drawer_searchrequest:
						index = 10;
						break;
					case R.id.drawer_settings:
						index = 16;
						break;
					case R.id.drawer_signal:
						index = 14;
						break;
					case R.id.drawer_single:
						index = 1;
						break;
					case R.id.drawer_stream:
						index = 9;
						break;
					case R.id.drawer_timeline:
						index = 2;
						break;
					case R.id.drawer_timer:
						index = 5;
						break;
					case R.id.drawer_zap:
						index = 8;
						break;
					default:
						index = 0;
						break;
				}
				dataManager.runTask(index, "DRAWER_ITEM_CLICKED");

				// Close the navigation drawer
				drawerLayout.closeDrawers();
				return true;
			}

		});

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				// Open selected item
				MainActivity.this.invalidateOptionsMenu();

				if (MainActivity.lastNavItem != MainActivity.currentPage) {
					showFragment(MainActivity.currentPage, false);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Update option menu
				MainActivity.this.invalidateOptionsMenu();

				// Check the automatic profile every second
				AutoProfileSwitch profileSwitch = AutoProfileSwitch.getInstance(MainActivity.this);
				Timer timer = new Timer();
				try {
					timer.schedule(new ProfileSwitchTimerTask(profileSwitch, timer), 1000, 1000);
				} catch (Exception e) {
					DataManager.logException("Exception in delayed task", e);
				}

			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);

				if (newState == DrawerLayout.STATE_SETTLING) {
					MainActivity.this.updateDrawerHeader();
				}
			}
		};

		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		if (getSupportActionBar() != null) {
			// Enable the Up button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		DataManager.getInstance(this);

		try {
			Calendar calendar = Calendar.getInstance();
			int i = new Random().nextInt(25);
			calendar = Calendar.getInstance();
			((Calendar) calendar).set(Calendar.YEAR, 2016);
			((Calendar) calendar).set(Calendar.MONTH, 3);
			((Calendar) calendar).set(Calendar.DAY_OF_MONTH, i + 5);
		} catch (Exception e) {

		}

		boolean setupDone = runSetupMigration();

		boolean v1200 = PreferencesManager.getInstance().getBoolean2("v1200", false);

		boolean v350 = PreferencesManager.getInstance().getBoolean2("v350", false) ||
				PreferencesManager.getInstance().getBoolean2("v353", false) ||
				PreferencesManager.getInstance().getBoolean2("v400", false) ||
				PreferencesManager.getInstance().getBoolean2("v402", false) ||
				PreferencesManager.getInstance().getBoolean2("v405", false) ||
				PreferencesManager.getInstance().getBoolean2("v410b", false) ||
				PreferencesManager.getInstance().getBoolean2("v420", false) ||
				PreferencesManager.getInstance().getBoolean2("v421", false) ||
				PreferencesManager.getInstance().getBoolean2("v440", false);

		boolean v500 = v350 || (PreferencesManager.getInstance().getBoolean2("v500", false) && !v1200);

		boolean oldVersionFound = !v1200 && (v500
				|| PreferencesManager.getInstance().getBoolean2("v510c", false)
				|| PreferencesManager.getInstance().getBoolean2("v520", false)
				|| PreferencesManager.getInstance().getBoolean2("v530", false)
				|| PreferencesManager.getInstance().getBoolean2("v532", false)
				|| PreferencesManager.getInstance().getBoolean2("v540", false));

		boolean updateVersion74 = !PreferencesManager.getInstance().getBoolean2("v740", false);
		boolean updateVersion8e = !PreferencesManager.getInstance().getBoolean2("v8e", false);

		boolean updateVersion8 = !PreferencesManager.getInstance().getBoolean2("v600", false);

		updateVersion8 = updateVersion8 && updateVersion74;
		updateVersion8 = updateVersion8 && !PreferencesManager.getInstance().getBoolean2("v700", false);
		boolean migrateIpMac = oldVersionFound && updateVersion8;
		boolean rebuildPiconDirs = v500 && updateVersion8;

		boolean updateVersion12 = !PreferencesManager.getInstance().getBoolean2("v1200", false);

		if (setupDone) {

			try {
				boolean activationNeeded = isActivationNeeded();

				boolean valid = true;

				try {
					if (!PreferencesManager.init(this).getBoolean2("validated", false)) {
						boolean installerOk = DataManager.getInstance(this).isTrustedInstaller(this.getApplication());
						if (!activationNeeded)
							PreferencesManager.init(this).putBoolean("validated", true);
						else if (installerOk)
							PreferencesManager.init(this).putBoolean("validated", true);
						else
							valid = false;
					}
				} catch (Exception e3) {
				}

				try {
					if (!valid && !DataManager.getInstance(this).darkDialog && !DataManager.getInstance(this).busy) {
						Date dateInst;

						try {
							PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
							long installed = info.lastUpdateTime;
							dateInst = new Date(installed);
						} catch (Exception e) {
							dateInst = new Date();
						}

						// Installed or updated more than three days ago
						if (dateInst.getTime() < new Date().getTime() - 259200000L) {
							SimpleDateFormat formatter4 = new SimpleDateFormat("dd.MM.yyyy");
							Date date2Inst = formatter4.parse("15.01.2017");
							if (new Date().after(date2Inst)) {
								PremiumDialogFragment buy = new PremiumDialogFragment();
								buy.activity = this;
								buy.showInstallMessage = !DataManager.getInstance().busy;

								try {
									buy.setCancelable(false);
									buy.show(getFragmentManager(), "fragment_buy_dialog");
								} catch (Exception ex) {

								}
							}

						}
					}

					if (!DataManager.getInstance(this).isFreeVersion() &&
							!DataManager.getInstance(this).isAmazonType() &&
							!DataManager.getInstance(this).isHuaweiType()) {
						try {
							if (PreferencesManager.init(this).getInt(0, "count") >= 10
									&& !PreferencesManager.init(this).getBoolean2("rated", false)) {

								PreferencesManager.init(this).putBoolean("rated", true);

								RateDialogFragment rate = new RateDialogFragment();
								rate.activity = this;
								rate.show(getFragmentManager(), "fragment_rate_dialog");
							}
						} catch (Exception ex) {

						}
					}

					boolean showFree = PreferencesManager.init(this).getBoolean2("free_asked", false);

					if (DataManager.getInstance(this).isFreeVersion() && !showFree && !freeDialogShown) {
						PremiumDialogFragment buy = new PremiumDialogFragment();
						buy.activity = this;

						try {
							buy.show(getFragmentManager(), "fragment_buy_dialog");
						} catch (Exception e) {

						}

						try {

							freeDialogShown = true;
							PreferencesManager.init(this).putBoolean("free_asked", true);

						} catch (Exception e) {

						}

					} else if (!DataManager.getInstance(this).isFreeVersion() && !freeDialogShown) {

						if (DataManager.getInstance(this).isPackageInstalled(
								"de.zenrotec.dreamepg.free")) {

							int dlgTheme = DataManager.getInstance(this).getThemeResId();
							AlertDialog.Builder builder = new AlertDialog.Builder(this, dlgTheme);
							builder.setTitle(R.string.free_version_installed_title);
							builder.setMessage(R.string.free_version_installed_msg);

							builder.setPositiveButton(R.string.close, null);
							AlertDialog dialog = builder.create();
							dialog.show();

						}

						freeDialogShown = true;

					}

				} catch (Exception e) {

				}

			} catch (Exception e4) {

			}

			if (!DataManager.getInstance(this).isFreeVersion()) {
				SimpleDateFormat formatter3 = new SimpleDateFormat("dd.MM.yyyy");

				try {

					if (PreferencesManager.init(this).getString2("lastLicenseCheck", "").equals(""))
						PreferencesManager.init(this).putString("lastLicenseCheck", formatter3.format(new Date()));
					else {

						Date dateLic = formatter3.parse(PreferencesManager.init(this).getString2("lastLicenseCheck",
								formatter3.format(new Date())));

						// Check the license once a week
						boolean check = ((new Date().getTime() - dateLic.getTime()) > 604800000L);

						if (check) {
							PreferencesManager.init(this).putString("lastLicenseCheck", formatter3.format(new Date()));

							if (DataManager.getInstance(this).isAmazonType() || DataManager.getInstance(this).isHuaweiType() || DataManager.getInstance(this).alternativeStore)
								TaskManager.getInstance(this).addTask(new LicenseCheckTask(true));
							else if (!DataManager.getInstance(this).isTrustedInstaller(getApplication()))
								TaskManager.getInstance(this).addTask(new LicenseCheckTask(false));
						}
					}
				} catch (Exception e) {

				}

			}

		}

		if (!setupDone) {
			PreferencesManager.getInstance().putBoolean("v1200", true);

			PreferencesManager.getInstance().putBoolean("picon_update_themes_done", true);
			PreferencesManager.getInstance().putBoolean("movies_grouped", true);

			startSetupWizard();
		} else if (updateVersion12 && !DataManager.getInstance(this).isVersionB()) {
			PreferencesManager.getInstance().putBoolean("v620", true);
			PreferencesManager.getInstance().putBoolean("v1200", true);
			PreferencesManager.getInstance().putBoolean("autoBackup", true);

			DataManager.log("SHOW CHANGELOG: 800", false, false, false);
			int dlgTheme = DataManager.getInstance(this).getThemeResId();
			AlertDialog.Builder builder = new AlertDialog.Builder(this, dlgTheme);

			if (PreferencesManager.init(this).getString2("timezone", "").length() == 0) {
				final TimeZone tz = TimeZone.getDefault();
				PreferencesManager.getInstance().putStringForAllProfiles("timezone", tz.getID());
			}

			if (rebuildPiconDirs && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				DataManager.getInstance(this);

			}

			if (v350) {
				int s = Integer.parseInt(PreferencesManager.init(this).getString2("starttab", "0"));
				if (s > 10)
					if (s > 12)
						PreferencesManager.init(this).putString("starttab", "" + (s + 3));
					else
						PreferencesManager.init(this).putString("starttab", "" + (s + 2));
			}

			if (migrateIpMac) {
				String mac = PreferencesManager.init(this).getPrefs().getString("MAC", "");
				String ip = PreferencesManager.init(this).getPrefs().getString("IP", "");

				if (mac != null && mac.length() > 0 && ip != null && ip.length() > 0) {
					PreferencesManager.init(this).putStringForAllProfiles("MAC", mac);
					PreferencesManager.init(this).putStringForAllProfiles("IP", ip);
				}
				TaskManager.getInstance(this).addTask(new DeviceInfoTask());

			}

			if (updateVersion8) {
				PreferencesManager.getInstance().remove("webif");
				TaskManager.getInstance(this).addTask(new DeviceInfoTask());

				PreferencesManager.init(this).remove("timeline_font");
				PreferencesManager.init(this).remove("magazine_font");
				PreferencesManager.init(this).remove("magazine_height");
				PreferencesManager.init(this).remove("magazine_width");
				PreferencesManager.init(this).remove("timeline_height");

			}
			if (updateVersion8)
				TaskManager.getInstance(this).addTask(new GenericTask("Remove duplicate movies", 4));

			if (updateVersion74)
				TaskManager.getInstance(this).addTask(
						new BouquetRefreshTask("Bouquet update", 3, false, false));

			if (updateVersion8e) {

				if (PreferencesManager.init(this).getBoolean2("check_usepicons", false) && !PreferencesManager.init(this).getBoolean2("ftp_disabled", false))
					PreferencesManager.init(this).putBoolean("use_receiver", true);
				else
					PreferencesManager.init(this).putBoolean("use_receiver", false);

				String dm = DataManager.getInstance(this).getDefaultRecordPath(PreferencesManager.init(this).getString2("edittext_movie_dir", "/hdd/movie"));
				PreferencesManager.init(this).putStringForAllProfiles("edittext_movie_dir", dm);
				dm = PreferencesManager.init(this).getString2("edittext_trash_dir", "/media/hdd/movie/.Trash");
				PreferencesManager.init(this).putStringForAllProfiles("edittext_trash_dir", dm);

				dm = "/usr/share/enigma2/picon";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_picon_dir", dm);

				dm = "root";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_user_ftp", dm);

				dm = "";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_password_ftp", dm);

				dm = PreferencesManager.init(this).getString2("edittext_host_internal", "");
				PreferencesManager.init(this).putStringForAllProfiles("edittext_host_ftp", dm);

				dm = "21";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_portftp", dm);

				if (!PreferencesManager.init(this).getBoolean2("check_usepicons", false)) {

					int dlgTheme2 = DataManager.getInstance(this).getThemeResId();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(this, dlgTheme2);

					builder2.setTitle(R.string.picon_update_title);
					builder2.setMessage(R.string.picon_update_msg);
					builder2.setPositiveButton(R.string.yes, new MultiActionClickListener(0, this));
					builder2.setNegativeButton(R.string.no, null);
					AlertDialog dialog2 = builder2.create();
					try {
						dialog2.show();
					} catch (Exception e) {

					}
				}
			}

			if (!PreferencesManager.getInstance().getBoolean2("picon_update_themes_done", false)) {
				PreferencesManager.getInstance().putBoolean("picon_update_themes_done", true);

				if (PreferencesManager.init(this).getBoolean2("check_usepicons", true) && PreferencesManager.init(this).getBoolean2("download_picons", true) && !PreferencesManager.init(this).getBoolean2("use_receiver", false)) {
					DataManager.getInstance(this).clearDatabaseCaches();

					for (ServiceBouquet bq : (ArrayList<ServiceBouquet>) (ArrayList) DataManager.getInstance(this).getBouquets()) {
						TaskManager.getInstance(this).addTask(
								new PiconDownloadTask("Picon Download bouquet " + bq.title, bq, 0));
					}
				}

			}

			if (!PreferencesManager.getInstance().getBoolean2("theme_auto_default", false)) {
				PreferencesManager.getInstance().putBoolean("theme_auto_default", true);

				boolean isDark = DataManager.getInstance(this).isDarkSkin();

				if (!isDark) {
					PreferencesManager.init(this).putString("theme_id_type", "auto");
				}

				if (PreferencesManager.init(this).getInteger(-2, "textsize") == 0)
					PreferencesManager.init(this).putInt(1, "textsize");
				else if (PreferencesManager.init(this).getInteger(-2, "textsize") == 1)
					PreferencesManager.init(this).putInt(2, "textsize");

			}

			if (!PreferencesManager.getInstance().getBoolean2("movies_grouped", false)) {
				PreferencesManager.getInstance().putBoolean("movies_grouped", true);

				TaskManager.getInstance(this).addTask(new UpdateMovieGroupsTask());

			}

			ChangelogDialog cl = new ChangelogDialog(this);

			try {
				AlertDialog ad = cl.createDialog(this, true);
				ad.show();
			} catch (Exception e) {

			}

		}

		if (setupDone) {

			if (!PreferencesManager.init(this).getBoolean2(DataManager.getInstance(this).alarmsSuspended ? "data_policy_consent" : "data_policy_checked", false)) {
				DataManager.getInstance(this).showDataDialog(this, true);

			}

			if (!PreferencesManager.getInstance().getBoolean2("remove_duplicate_movies", false)) {
				PreferencesManager.getInstance().putBoolean("remove_duplicate_movies", true);
				TaskManager.getInstance(this).addTask(new GenericTask("Remove duplicate movies", 4));
			}

		}

		if (savedInstanceState != null) {
			MainActivity.tabIndex = savedInstanceState.getInt("tabIndex");
		} else {
			MainActivity.tabIndex = Integer.parseInt(PreferencesManager.init(this).getString2("starttab", "0"));
		}

		currentPage = tabIndex;
		navigationView.setCheckedItem(getDrawerItemId(currentPage));

		showFragment(currentPage, false);

		AlarmManagerReceiver.scheduleAlarm(
				this,
				PreferencesManager.getInstance().getBoolean2("check_dataupdate", false),
				PreferencesManager.getInstance().getString2("update_interval",
						"0"),
				PreferencesManager.getInstance().getLong2("update_time", 0L),
				false);

		if (setupDone) {
			SimpleDateFormat formatter3 =
					new SimpleDateFormat("dd.MM.yyyy");

			try {
				if (PreferencesManager.init(this).getBoolean2("update_required", false))
					TaskManager.getInstance(this).addTask(new VersionCheckTask());

				else if (PreferencesManager.init(this).getString2("versionCheck", "").equals(""))
					PreferencesManager.init(this).putString("versionCheck", formatter3.format(new Date()));
				else {

					Date dateLic = formatter3.parse(PreferencesManager.init(this).getString2("versionCheck",
							formatter3.format(new Date())));

					// Check for a new version once a day
					boolean check = ((new Date().getTime() - dateLic.getTime()) > 86400000L);

					if (check) {
						PreferencesManager.init(this).putString("versionCheck", formatter3.format(new Date()));
						TaskManager.getInstance(this).addTask(new VersionCheckTask());

					}

				}
			} catch (Exception e) {

			}
		}

	}
}
