/*
 * Runs a data update against a receiver as a foreground service that shows a progress
 * notification. onCreate and onStartCommand call showNotification, which builds
 * notificationBuilder and enters the foreground. onStartCommand then starts NetworkCheckTask,
 * which checks the device off the main thread and passes its results to runDataUpdate.
 * runDataUpdate picks what to refresh from intent extras or stored settings and queues a chain of
 * tasks on TaskManager, many of which share notificationBuilder. In its finally block it always
 * schedules the next alarm and queues a ServiceTask that holds this service. The static fields
 * updating, progress and progressMax are shared state that the queued tasks and other classes can
 * read.
 */
package de.zenrotec.dreamepg;

import app.database.EpgDatabaseHelper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.tasks.BouquetRefreshTask;
import app.tasks.CoverUpdateTask;
import app.tasks.DataUpdateFinishedTask;
import app.tasks.FreeSpaceCheckTask;
import app.tasks.MovieLinkTask;
import app.tasks.MovieLocationsUpdateTask;
import app.tasks.NotificationTask;
import app.tasks.PlainAction;
import app.tasks.ProviderReloadTask;
import app.tasks.RecordingsTask;
import app.tasks.RefreshAutoTimerTask;
import app.tasks.ScanTask;
import app.tasks.ServiceTask;
import app.tasks.ShowNotificationTask;
import app.tasks.TagsUpdateTask;
import app.tasks.TaskManager;
import app.tasks.TimerUpdateTask;
import app.tasks.WidgetRefreshTask;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Date;

public class BackgroundService extends Service {

	/**
	 * Replaced on every showNotification call. runDataUpdate calls setContentTitle and setProgress
	 * on it and passes it to each NotificationTask and ShowNotificationTask, so showNotification
	 * must have assigned it before runDataUpdate runs.
	 */
	public NotificationCompat.Builder notificationBuilder;
	/**
	 * Set only after a startForeground call returns, so onDestroy calls stopForeground only when
	 * the foreground state was actually entered.
	 */
	public boolean foregroundStarted = false;

	/**
	 * Set true when runDataUpdate starts. It is cleared on the skip path and in onDestroy, but not
	 * when the queued path ends normally, so it stays true until the service is destroyed.
	 */
	public static boolean updating = false;
	/**
	 * Reset to 0 by the EPG branch of runDataUpdate. progressMax is the sum of visible services in
	 * the selected bouquets: for example, two selected bouquets with 40 and 60 visible services
	 * give 100.
	 */
	public static int progress = 0;
	public static int progressMax = 0;

	/**
	 * The AsyncTask runs doInBackground on the controller's thread pool, so the blocking device
	 * calls stay off the main thread. onPostExecute then runs on the main thread and passes both
	 * results on.
	 */
	public final static class NetworkCheckTask extends AsyncTask {

		public final BackgroundService service;
		public final Intent intent;
		public boolean hostReachable;
		public boolean receiverInStandby;

		public NetworkCheckTask(final BackgroundService service, final Intent intent) {
			this.service = service;
			this.intent = intent;
		}

		@Override
		public final java.lang.Object doInBackground(final java.lang.Object[] params) {
			EpgController.log("Checking network connection", false, false, false);
			// If the device info cannot be loaded, the task waits 5000 ms before checking standby
			// and reachability. An interrupt only ends this wait early.
			if (DreamEpgConnection.getInstance().loadDeviceInfo() == null) {
				EpgController.log("No device info..", false, false, false);
				try {
					java.lang.Thread.sleep(5000);
				} catch (java.lang.InterruptedException ignored) {
					// ignored
				}
			} else {
				EpgController.log("Got device info..", false, false, false);
			}
			// The standby state is read before the reachability check, and both values are stored
			// in fields so that onPostExecute can read them.
			receiverInStandby = DreamEpgConnection.getInstance().isInStandby();
			// Reachability is tested against the "edittext_host_internal" preference, whose
			// default is an empty string.
			hostReachable = DreamEpgConnection.getInstance().checkConnection(PreferencesManager.getInstance().getString2("edittext_host_internal", ""));
			return null;
		}

		@Override
		public final void onPostExecute(final java.lang.Object val) {
			service.runDataUpdate(hostReachable, receiverInStandby, intent);
		}

	}

	@Override
	public final void attachBaseContext(Context base) {
		try {
			// Wraps the base context with the language settings. If this throws, the exception is
			// only logged.
			super.attachBaseContext(EpgController.applyLanguage(base));
		} catch (Exception e) {
			EpgController.logException("Exception in attachBaseContext", e);
		}
	}

	/**
	 * Runs on the main thread from onPostExecute and only queues tasks; the real work happens when
	 * TaskManager runs them. The outer try/finally makes sure the next alarm and the stop-service
	 * task are handled even after the early return or an exception.
	 */
	public final void runDataUpdate(final boolean hostReachable, final boolean receiverInStandby, final Intent intent) {
		BackgroundService.updating = true;
		boolean autoUpdate = false;
		boolean isConnected = false;
		boolean isConnected2 = false;
		boolean moviesUpdate = false;
		boolean timerUpdate = false;
		boolean bouquetsUpdate = false;
		boolean movieLinkUpdate = false;
		boolean tagsUpdate = false;
		boolean providerUpdate = false;
		boolean epgUpdate = false;
		boolean coverUpdate = false;
		boolean movieLocationsUpdate = false;
		String profileBefore = null;
		String profileUsed = null;
		try {
			EpgController.logInfo("BackgroundService: Start dataupdate");

			// Initialize values
			PreferencesManager.init(BackgroundService.this).putBoolean("lastUpdateFailed", false);
			EpgController.getOrCreateInstance(BackgroundService.this).runAutoUpdate(BackgroundService.this, false);

			try {
				final boolean setDevice3 = "3".equals(PreferencesManager.init(BackgroundService.this).getString2("zap_before", "0"));
				final boolean setDevice7 = "7".equals(PreferencesManager.init(BackgroundService.this).getString2("zap_before", "0"));
				// Auto mode needs the string extra "AUTO_UPDATE" to equal "true" exactly; a
				// missing extra leaves it false.
				autoUpdate = "true".equals(intent.getStringExtra("AUTO_UPDATE"));

				// For manual starts, each missing extra defaults to the auto flag. Cover defaults
				// to false in every case, and the movie, tag and provider flags default to false
				// while zap mode is enabled.
				bouquetsUpdate = intent.getBooleanExtra("UPDATE_BOUQUETS", autoUpdate);
				timerUpdate = intent.getBooleanExtra("UPDATE_TIMER", autoUpdate);
				epgUpdate = intent.getBooleanExtra("UPDATE_EPG", autoUpdate);
				coverUpdate = intent.getBooleanExtra("UPDATE_COVER", false);
				moviesUpdate = intent.getBooleanExtra("UPDATE_MOVIES", autoUpdate && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled());
				// The "check_autoupdatedirs" preference forces the movie locations update on,
				// whatever the extra says.
				movieLocationsUpdate = intent.getBooleanExtra("UPDATE_MOVIELOCATIONS", autoUpdate && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) || PreferencesManager.getInstance().getBoolean2("check_autoupdatedirs", false);
				movieLinkUpdate = intent.getBooleanExtra("UPDATE_MOVIELINK", autoUpdate && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled());
				tagsUpdate = intent.getBooleanExtra("UPDATE_TAGS", autoUpdate && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled());
				providerUpdate = intent.getBooleanExtra("UPDATE_PROVIDER", autoUpdate && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled());
				profileBefore = intent.getStringExtra("PROFILE_BEFORE");
				profileUsed = intent.getStringExtra("PROFILE_USED");
				EpgController.logInfo("BackgroundService isConnected: " + hostReachable);

				PreferencesManager.init(BackgroundService.this).putString("updateError", "");

				// A non-numeric PROFILE_USED makes parseInt throw. The inner catch then records
				// "Failed", and nothing is queued.
				if (autoUpdate && profileUsed != null && profileUsed.length() > 0 && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
					// Set proper profile for AutoUpdate
					EpgController.logInfo("Setting profile to use for autoupdate to: " + Integer.valueOf(profileUsed));
					PreferencesManager.init(BackgroundService.this).setActiveProfileId(Integer.parseInt(profileUsed));
				}

				// In auto mode the settings replace every flag read from the intent above except
				// movieLinkUpdate, which keeps its intent-derived value.
				if (autoUpdate) {
					// In auto update mode just update what has been set in the settings
					timerUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_TIMER", true);
					bouquetsUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_BOUQUETS", true);
					epgUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_EPG", true);
					coverUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_COVER", false);
					moviesUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_MOVIES", !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled());
					movieLocationsUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_MOVIELOCATIONS", false) || PreferencesManager.getInstance().getBoolean2("check_autoupdatedirs", false) ;
					tagsUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_TAGS", !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled());
					providerUpdate = PreferencesManager.init(BackgroundService.this).getBoolean2("DATAUPDATE_CONTENT_PROVIDER", false);
				}

				PreferencesManager.init(BackgroundService.this).putString("updateStatus", "Started");

				PreferencesManager.init(BackgroundService.this).putString("updateStatusStart", EpgDatabaseHelper.getDateTimeWeekdayFormat().format(new java.util.Date()));

				// isConnected and isConnected2 are chosen by comparing "zap_before" with fixed
				// codes; some codes count only in auto mode. They are passed on to each
				// ShowNotificationTask.
				if (setDevice3 || (autoUpdate && "2".equals(PreferencesManager.init(BackgroundService.this).getString2("zap_before", "0")))) {
					isConnected = true;
				}

				if (setDevice7 || (autoUpdate && "6".equals(PreferencesManager.init(BackgroundService.this).getString2("zap_before", "0")))) {
					isConnected2 = true;
				}

				// A standby receiver also sets isConnected for another code, but only when zap
				// mode is off.
				if (!isConnected && receiverInStandby && "4".equals(PreferencesManager.init(BackgroundService.this).getString2("zap_before", "0")) && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
					isConnected = true;
				}

				// A resumed automatic update drops both flags. The finally block resets
				// "resumedUpdate" afterwards, so only one run is affected.
				if (autoUpdate && PreferencesManager.init(BackgroundService.this).getBoolean2("resumedUpdate", false)) {
					EpgController.logInfo("Ignoring zap before because resumed update");
					isConnected = false;
					isConnected2 = false;
				}

				// An unreachable host always skips the update; a reachable one can still be
				// skipped by the profile rules below.
				boolean skipUpdate = !hostReachable;
				if (hostReachable) {
					try {
						// When auto mode finds the profile flagged, the active profile is reset to
						// 0 (unless zap mode is on) and the flag is cleared. So with zap off, the
						// only-standard check below then passes.
						if (autoUpdate && (PreferencesManager.init(BackgroundService.this).isProfileFlagged() || !hostReachable)) {

							EpgController.logInfo("Ignoring Offline state Offline: " + PreferencesManager.init(BackgroundService.this).isProfileFlagged());

							// Set proper profile for AutoUpdate

							if (!EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
								PreferencesManager.init(BackgroundService.this).setActiveProfileId(0);
							}
							PreferencesManager.init(BackgroundService.this).resetProfileFlag();

						}
						// "check_autoupdate_onlystandard" defaults to true, so an automatic update
						// on any profile other than 0 is skipped by default.
						if (autoUpdate && PreferencesManager.init(BackgroundService.this).getBoolean2("check_autoupdate_onlystandard", true) && (PreferencesManager.init(BackgroundService.this).getActiveProfileId() != 0)) {
							EpgController.logInfo("Skipping autoupdate because not connected to default profile: " + PreferencesManager.init(BackgroundService.this).getActiveProfileId() + " Offline: " + PreferencesManager.init(BackgroundService.this).isProfileFlagged());

							if (PreferencesManager.init(BackgroundService.this).isProfileFlagged()){
								PreferencesManager.init(BackgroundService.this).putString("updateStatus", "Skipped (Offline)");
							} else {
								PreferencesManager.init(BackgroundService.this).putString("updateStatus", "Skipped (Profile)");
							}
							skipUpdate = true;
						}
					} catch (final Exception e) {
						PreferencesManager.init(BackgroundService.this).putString("updateStatus", "Failed");
						PreferencesManager.init(BackgroundService.this).putString("updateError", e.getMessage());
					}
				}

				if (skipUpdate) {
					EpgController.logInfo("Not connected to receiver. Skipping update.");
					// Even when skipping, the finished task is queued with no power state change
					// and -1 as the profile to resume, and the wake locks are released.
					TaskManager.getInstance(BackgroundService.this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new java.util.Date().getTime(), 5, false, -1));

					EpgController.getOrCreateInstance(BackgroundService.this).releaseWakeLocks();

					if (autoUpdate) {
						PreferencesManager.init(BackgroundService.this).putBoolean("lastUpdateFailed", true);
					}

					BackgroundService.updating = false;
					return;
				}

				// Remembers whether the power state could be set before the update
				boolean powerStateSet = false;
				if (isConnected && receiverInStandby) {
					try {
						DreamEpgConnection.getInstance().setPowerState(5);
						powerStateSet = true;
					} catch (final Exception e) {
						PreferencesManager.init(BackgroundService.this).putString("updateError", e.getMessage());
					}
				}

				// NotificationTasks are queued between the work tasks with final arguments rising
				// from 10 to 100, next to the string for the step that follows.
				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 1", 5, BackgroundService.this.getString(R.string.update_bq), BackgroundService.this.notificationBuilder, 10));

				{
					// Bouquets are refreshed whenever zap mode is on, even if bouquetsUpdate is
					// false.
					if (bouquetsUpdate || EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
						TaskManager.getInstance(BackgroundService.this).addTask(new BouquetRefreshTask("Bouquet Update", 5, false));
					}
				}

				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 2", 5, BackgroundService.this.getString(R.string.update_channels), BackgroundService.this.notificationBuilder, 20));

				if (epgUpdate) {

					// Old EPG data is deleted before the services are counted and the bouquet
					// tasks are queued.
					EpgController.getOrCreateInstance(BackgroundService.this).getDatabase().deleteOldEpgData();

					int c = 0;
					final ArrayList<String> bouquetsToUpdate = new ArrayList<>();

					// Only auto mode fills this list. For a manual start, only bouquets with a
					// true boolean extra named after their title are selected.
					if (autoUpdate) {
						// In auto update mode take care of selection buttons
						for (final String details : PreferencesManager.init(BackgroundService.this).getString2("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL").split(",")) {
							// Entries are split on commas, and "#31#" inside an entry turns back
							// into a comma. For example, "News#31# Sports,Movies" gives "News,
							// Sports" and "Movies". The default "ALL" selects every bouquet.
							bouquetsToUpdate.add(details.replace("#31#", ","));
						}
					}

					final ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) EpgController.getOrCreateInstance(BackgroundService.this).getBouquets();
					for (final ServiceBouquet bouquet : bouquets) {
						// This selection test is repeated in the queuing loop below. Both must
						// stay identical, or progressMax will not match the services actually
						// updated.
						if (intent.getBooleanExtra(bouquet.getTitle(), false) || bouquetsToUpdate.contains(bouquet.getTitle()) || bouquetsToUpdate.contains("ALL")) {
							// Calculate bouquet size sum
							c += bouquet.getVisibleServices().size();
						}
					}

					progress = 0;
					progressMax = c;
					EpgController.getOrCreateInstance(BackgroundService.this).runTask(c, "START_DATA_UPDATE");
					BackgroundService.this.notificationBuilder.setContentTitle(BackgroundService.this.getString(R.string.update_channels));
					BackgroundService.this.notificationBuilder.setProgress(progressMax, 0, false);

					// ShowNotificationTask gets -1 normally and 20 in zap mode.
					int priority = -1;
					if (EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
						priority = 20;
					}

					// Update bouquets with new events
					for (final ServiceBouquet bouquet : bouquets) {
						// Reset on every iteration, including bouquets that are not selected.
						TaskManager.statusNotificationId = 0;
						if (intent.getBooleanExtra(bouquet.getTitle(), false) || bouquetsToUpdate.contains(bouquet.getTitle()) || bouquetsToUpdate.contains("ALL")) {
							TaskManager.getInstance(BackgroundService.this).addTask(
									new ShowNotificationTask("EPG Update " + bouquet.getTitle(), bouquet, isConnected, isConnected2, powerStateSet,
											notificationBuilder, priority));

						}
					}

					// Queued once, after all the per-bouquet EPG tasks.
					TaskManager.getInstance(BackgroundService.this).addTask(new WidgetRefreshTask());
				}

				if (!EpgController.getOrCreateInstance(BackgroundService.this).isStreamingDisabled()) {
					TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 3", 5, BackgroundService.this.getString(R.string.update_timer), BackgroundService.this.notificationBuilder, 50));
				}

				// Keep track of last auto update
				if (autoUpdate) {
					// Records the time the tasks were queued, not when they finished.
					PreferencesManager.init(BackgroundService.this).putString("last_autoupdate", EpgDatabaseHelper.getTimestampFormat().format(new java.util.Date()));
				}

				if (autoUpdate && PreferencesManager.getInstance().getBoolean2("check_timercleanup", false)) {
					TaskManager.getInstance(BackgroundService.this).addTask(new PlainAction("Timer Cleanup", 5));
				}

				if (timerUpdate) {
					TaskManager.getInstance(BackgroundService.this).addTask(new TimerUpdateTask(5));

					// AutoTimer refresh is queued only together with the timer update, when
					// "check_autotimer" is on (default true) and zap mode is off.
					if (PreferencesManager.getInstance().getBoolean2("check_autotimer", true) && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
						TaskManager.getInstance(BackgroundService.this).addTask(new RefreshAutoTimerTask("AutoTimer Update", 5));
					}

				}

				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 4", 5, BackgroundService.this.getString(R.string.update_recordings), BackgroundService.this.notificationBuilder, 70));

				if (autoUpdate) {
					TaskManager.getInstance(BackgroundService.this).addTask(new ScanTask("Notification stop auto update", 222));
				}

				// The "NO_MOVIES_UPDATE" extra blocks both the movie locations update and the
				// movie update, even in auto mode.
				if (movieLocationsUpdate && !intent.getBooleanExtra("NO_MOVIES_UPDATE", false)) {
					TaskManager.getInstance(BackgroundService.this).addTask(new MovieLocationsUpdateTask());
				}

				// Update movies
				if (moviesUpdate && !intent.getBooleanExtra("NO_MOVIES_UPDATE", false)) {
					TaskManager.getInstance(BackgroundService.this).addTask(new RecordingsTask("Movie Update", 5, null, true));
				}

				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 5", 5, BackgroundService.this.getString(R.string.update_tags), BackgroundService.this.notificationBuilder, 80));

				if (tagsUpdate) {
					TaskManager.getInstance(BackgroundService.this).addTask(new TagsUpdateTask("Tags Update", 5));
				}

				// Get movie covers
				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 6", 5, BackgroundService.this.getString(R.string.update_cover), BackgroundService.this.notificationBuilder, 90));
				if (coverUpdate) {
					TaskManager.getInstance(BackgroundService.this).addTask(new CoverUpdateTask());
				}

				// Update movie links
				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 8", 5, BackgroundService.this.getString(R.string.update_recordings), BackgroundService.this.notificationBuilder, 95));
				if (movieLinkUpdate) {
					// The first flag is true when timers or movies were updated, the second when
					// EPG or movies were; for example, an EPG-only run passes false and true.
					TaskManager.getInstance(BackgroundService.this).addTask(new MovieLinkTask(5, timerUpdate || moviesUpdate, epgUpdate || moviesUpdate, false));
				}

				TaskManager.getInstance(BackgroundService.this).addTask(new NotificationTask("Status Update 9", 5, BackgroundService.this.getString(R.string.update_complete), BackgroundService.this.notificationBuilder, 100));

				// Update provider
				if (providerUpdate) {
					TaskManager.getInstance(BackgroundService.this).addTask(new ProviderReloadTask("Provider Update", 5));
				}


				int resumeProfileId = -1;
				// Without PROFILE_BEFORE the value stays -1. A non-numeric value throws to the
				// outer catch, so DataUpdateFinishedTask and the tasks after it are never queued.
				if (profileBefore != null && profileBefore.length() > 0) {
					resumeProfileId = Integer.parseInt(profileBefore);
				}

				TaskManager.getInstance(BackgroundService.this).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED " + new java.util.Date().getTime(), 5, powerStateSet, resumeProfileId));

				// The free space check runs unless "movie_freespace" is "-1" (default "10") or zap
				// mode is on.
				if (!PreferencesManager.getInstance().getString2("movie_freespace", "10").equals("-1") && !EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
					TaskManager.getInstance(BackgroundService.this).addTask(new FreeSpaceCheckTask());
				}

				if (EpgController.getOrCreateInstance(BackgroundService.this).isZapEnabled()) {
					// Finally remove the notification
					TaskManager.getInstance(BackgroundService.this).addTask(new ScanTask("Notification stop", 1000));
				}

			} catch (final Exception e) {
				// This path records "Failed" but does not set "lastUpdateFailed".
				EpgController.logInfo(e.getMessage());
				PreferencesManager.init(BackgroundService.this).putString("updateStatus", "Failed");
				PreferencesManager.init(BackgroundService.this).putString("updateError", e.getMessage());

			}

		} finally {

			// Schedule the next update
			AlarmManagerReceiver.scheduleAlarm(BackgroundService.this, PreferencesManager.init(BackgroundService.this).getBoolean2("check_dataupdate", false), PreferencesManager.getInstance().getString2("update_interval", "0"), PreferencesManager.init(BackgroundService.this).getLong2("update_time", 0), autoUpdate);
			// Queued last, after the finished task. autoUpdate is still false here if an exception
			// came before the intent was read, so the alarm is then scheduled as for a manual run.
			TaskManager.getInstance(BackgroundService.this).addTask(new ServiceTask("Stop Service " + new java.util.Date().getTime(), 5, BackgroundService.this));

			PreferencesManager.init(BackgroundService.this).putBoolean("resumedUpdate", false);

		}
	}

	@Override
	public final IBinder onBind(final Intent intent) {
		// Binding is not supported; the service only runs through start commands.
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Creates the controller first, because showNotification uses it for channels and checks.
		EpgController.getOrCreateInstance(BackgroundService.this);
		this.showNotification();
	}

	@Override
	public final void onDestroy() {
		try {
			BackgroundService.updating = false;
			EpgController.log("BackgroundService: Stop dataupdate", false, false, false);

			if (foregroundStarted) {
				stopForeground(true);
			}

		} catch (final Exception ignored) {
			//ignored
		}
	}

	@Override
	public final int onStartCommand(final Intent i, final int flags, final int startid) {
		EpgController.log("BackgroundService - onStartCommand()", false, false, false);

		// Every start command rebuilds the notification and replaces notificationBuilder before
		// the network check begins. START_NOT_STICKY means the system does not restart the service
		// after killing it.
		showNotification();
		new NetworkCheckTask(this, i).executeOnExecutor(EpgController.getOrCreateInstance(BackgroundService.this).getThreadPool());

		return Service.START_NOT_STICKY;
	}

	public final void showNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from Android 8.0, and the builder below posts to
			// the "default" channel.
			EpgController.getOrCreateInstance(BackgroundService.this).initNotificationChannels(this);
		}

		EpgController.log("BackgroundService - showNotification", false, false, false);

		try {
			notificationBuilder = new NotificationCompat.Builder(this, "default");

			try {
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(getResources().getString(R.string.autoupdate_start_msg));
				notificationBuilder.setSmallIcon(R.drawable.ic_swap_vertical_circle_white_24dp);

				// The cancel action and tap intent are added only when isZapOrExtra is false.
				if (!EpgController.getOrCreateInstance(BackgroundService.this).isZapOrExtra()) {
					// User can cancel it
					Class<?> mainActivityClass;
					Class<?> mainActivityClassTemp = MainActivity.class;

					// While an AutoTimer is pending, the package's launch activity is used. Any
					// failure, such as a missing launch intent, falls back to MainActivity.
					if (EpgController.getOrCreateInstance(BackgroundService.this).isAutotimerPending()) {
						try {
							mainActivityClassTemp = Class.forName(BackgroundService.this.getPackageManager()
									.getLaunchIntentForPackage(BackgroundService.this.getPackageName()).getComponent().getClassName());
						} catch (final Exception e) {
							// ignored
						}
					}

					mainActivityClass = mainActivityClassTemp;

					EpgController.log("BackgroundService - mainActivity: " + mainActivityClass.getName(), false, false, false);

					// Create intent that will bring our app to the front
					final Intent resultIntent = new Intent(this, mainActivityClass);

					resultIntent.setAction("DATAUPDATE");
					resultIntent.putExtra("DATAUPDATE", true);
					// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is
					// reused each time, and its extras, including this timestamp, are refreshed.
					resultIntent.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));

					final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					// Adds the Intent that starts the Activity to the top of the stack
					stackBuilder.addParentStack(mainActivityClass);
					stackBuilder.addNextIntent(resultIntent);

					// Android 12 and later require an explicit mutability flag on PendingIntents.
					int immutableFlag = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						immutableFlag = PendingIntent.FLAG_IMMUTABLE;
					}
	
					final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);
					// The cancel action and a tap on the notification both fire the same
					// "DATAUPDATE" intent.
					notificationBuilder.addAction(R.drawable.ic_close_white_18dp, getString(R.string.cancel), resultPendingIntent);
					notificationBuilder.setContentIntent(resultPendingIntent);
				}
				notificationBuilder.setProgress(100, 0, false);

				Notification build = notificationBuilder.build();
				// FLAG_NO_CLEAR keeps the notification from being removed by clearing all
				// notifications.
				build.flags |= Notification.FLAG_NO_CLEAR;

				// Every call uses id 1000, so a later call replaces the earlier notification
				// instead of adding one.
				startForeground(1000, build);
				foregroundStarted = true;
			} catch (Exception ex) {
				EpgController.logException("BackgroundService showNotification error. Trying fallback.", ex);
				// The fallback builds a bare notification so the service still enters the
				// foreground. If that also throws, the outer catch logs it and foregroundStarted
				// keeps its previous value.
				notificationBuilder = new NotificationCompat.Builder(this, "default");
				startForeground(1000, notificationBuilder.build());
				foregroundStarted = true;
			}

			EpgController.log("BackgroundService - showNotification done", false, false, false);
		} catch (Exception ex2) {
			EpgController.logException("BackgroundService showNotification error 2", ex2);
		}
	}

}
