package app.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import app.dialogs.TranscodingDialog;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.prefs.ScreenStateReceiver;
import app.prefs.PreferencesManager;

import app.tasks.TaskManager;
import app.tasks.ImportTask;

import app.model2.ServiceEntry;
import app.model2.ServiceBouquet;
import app.model2.SourceInfo;
import app.model2.EpgEvent;
import app.model2.PathHistory;

import app.database.EpgDatabaseHelper;
import app.search.SearchQuery;
import app.epg.TimerXmlHandler;
import app.data.DataReader;

public final class EpgController {

	public ThreadPoolExecutor executor;
	public ThreadPoolExecutor backgroundExecutor;
	public final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
	public final HashMap lookupCache = new HashMap();
	public final HashMap valueCache = new HashMap();
	public final HashMap stateCache = new HashMap();
	public DataReader connection = null;
	public boolean connected = false;
	public EpgDatabaseHelper database = null;
	public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList<ServiceBouquet> cachedBouquets = new CopyOnWriteArrayList<>();
	public boolean bouquetsUpdating;
	public WeakReference<Context> contextRef = null;
	public Date lastUpdate = null;
	public WeakReference<Activity> activityRef = null;
	public static EpgController instance = null;
	public DreamTimelineView timelineView;
	public boolean busy = false;
	public final HashMap taskCache = new HashMap();
	public PowerManager.WakeLock wakeLock;

	public ServiceBouquet currentService;
	public static boolean debugMode = false;
	public static boolean excludeBouquets = false;
	public static boolean alarmsSuspended = false;
	public static boolean autoUpdateEnabled = false;
	public Boolean demoMode = null;
	public static boolean timelineEnabled = false;
	public static boolean resetSettings = false;
	public static boolean dvbPlayer = false;
	public static boolean dvbPlayerAlt = false;
	public static boolean autotimerPending = false;
	public static boolean huaweiBuild = false;
	public static boolean iptvPlayer = false;
	public static boolean genreLoaded = false;
	public static boolean darkDialog = false;
	public static boolean debugEnabled = false;

	public static final HashMap notificationIds = new HashMap();
	public static int logQueueLimit = 1000;
	public static int sharedCounter = 0;
	public static String sharedText = null;

	public StreamCheckTask streamCheckTask;

	/**
	 * Counts the tuners still free for streaming the given service.
	 */
	public final class StreamCheckTask extends AsyncTask<String, String, Boolean> {
		public final EpgController controller;
		public final Activity activity;
		public int tunerCount = 0;
		public final boolean started;
		public boolean unavailable = false;
		public ServiceEntry service;
		public final boolean transcodingAllowed;
		public final String serviceName;
		public final EpgEvent timerService;

		public StreamCheckTask(Activity a, EpgController controller, ServiceEntry service, boolean transcodingAllowed, String serviceName, EpgEvent timer) {
			this.controller = controller;
			this.service = service;
			this.activity = a;
			this.transcodingAllowed = transcodingAllowed;
			this.serviceName = serviceName;
			this.timerService = timer;
			this.started = true;
		}

		@Override
		public final Boolean doInBackground(String... params) {

			if (started && service != null) {
				tunerCount = 4;
			} else {

				SourceInfo info = DreamEpgConnection.getInstance().getDeviceAbout();

				if (info == null) {
					tunerCount = 2;
					return null;
				}

				if (service == null) {
					String serviceName = DreamEpgConnection.getInstance().checkHostReachable();
					service = getInstance(getContext(false)).findServiceByName(null, serviceName);
					if (service == null) {
						String serviceId = getInstance(getContext(false)).findServiceId(serviceName);
						service = getInstance(getContext(false)).findServiceByName(null, serviceId);
					}
					if (service == null) {
						unavailable = true;
						return Boolean.FALSE;
					}
				}

				tunerCount = info.items.size();

				if (PreferencesManager.init(activity).getIntForProfile(0, "number_tuners") > 0) {
					tunerCount = PreferencesManager.init(activity).getIntForProfile(0, "number_tuners");
				}

				log("Tuner count: " + tunerCount, false, false, false);

				if (tunerCount < 1) {
					tunerCount = 2;
				}

				ArrayList<EpgEvent> timers = this.controller.database.getActiveTimers();

				for (EpgEvent timer : timers) {
					if (!(timer.getReference() == null)
							&& !(timer.getReference().equals(service
									.getReference())) && !(timer.getTitle() == null)
							&& !(timer.getTitle() == null)
							&& !(timer.getTitle().length() <= 0)) {
						--tunerCount;
					}
				}

				log("Tuner count after timer: " + tunerCount, false, false, false);

				String serviceReference = this.controller.findServiceId(info.path);

				if (!(serviceReference == null)
						&& !(serviceReference.equals(service.getReference()))) {
					--tunerCount;

				}

				log("Tuner count after svc: " + tunerCount, false, false, false);
			}

			return null;
		}

		@Override
		public final void onPostExecute(Boolean hasData) {
			log("onStreamCheckTaskCompleted", false, false, false);
			AsyncTask runningTask = controller.streamCheckTask;
			if (runningTask != null) {
				runningTask.cancel(true);
				controller.streamCheckTask = null;
			}
			if (unavailable && activity != null) {
				try {
					Toast.makeText(activity, controller.getResourceString(R.string.stream_not_possible), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
			}
			if (service != null) {
				if (PreferencesManager.init(activity).getBoolean2("streaming_disabled", false)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, controller.getDialogTheme());
					builder.setTitle(R.string.stream_disabled_title);
					builder.setMessage(R.string.stream_disabled_msg);
					builder.setPositiveButton(R.string.ok, null);
					try {
						builder.create().show();
					} catch (Exception e) {
					}
				} else if (serviceName != null) {
					controller.openStream(activity, tunerCount, service, false,
							PreferencesManager.init(activity).getBoolean2("check_always_zap", false)
									|| PreferencesManager.init(activity).getBoolean2("check_always_zap_profile", false),
							transcodingAllowed, serviceName, timerService);
				} else {
					boolean transcodingEnabled = PreferencesManager.init(activity).getBoolean2("transcoding_enabled", false);
					boolean alwaysZap = PreferencesManager.init(activity).getBoolean2("check_always_zap", false)
							|| PreferencesManager.init(activity).getBoolean2("check_always_zap_profile", false);
					if (transcodingEnabled && 1 == PreferencesManager.init(activity).getIntForProfile(0, "transcoding_behaviour")) {
						TranscodingDialog dialog = new TranscodingDialog();
						dialog.activity = activity;
						dialog.tunerCount = tunerCount;
						dialog.service = service;
						dialog.alwaysZap = alwaysZap;
						dialog.transcodingAllowed = transcodingAllowed;
						try {
							dialog.show(activity.getFragmentManager(), "fragment_transcoding_dialog");
						} catch (Exception e) {
							logError("Exception", e);
						}
					} else {
						controller.openStream(activity, tunerCount, service, transcodingEnabled, alwaysZap,
								transcodingAllowed, null, timerService);
					}
				}
			}
		}
	}

	public final void startStreamPlayer(final ServiceEntry entry, Activity activity, EpgEvent timer) {

		String title = "";
		String duration = "";
		String start = "";
		String stop = "";
		String parent = "";
		String servicename2 = null;
		String bouquetref = "";

		if (timer != null) {
			title = timer.getTitle();
			duration = "" + timer.durationSeconds / 60;
			start = "" + timer.getStartMillis();
			stop = "" + timer.getEndMillis();
			if (timer.parent != null) {
				parent = timer.parent.getTitle();
			}
			bouquetref = timer.bouquetRef;
			if (bouquetref == null) {
				ServiceBouquet bouquet = getInstance(activity).findBouquetById(timer.shortText);
				if (bouquet != null) {
					bouquetref = bouquet.title4;
				} else {
					bouquetref = "";
				}
			}
		}

		String reference = entry.getReference();
		servicename2 = entry.serviceName2;

		// An empty streaming port falls back to the RTSP default
		String port = PreferencesManager.init(getContext(false)).getString2("edittext_port_streaming_service", "");
		if (port.trim().length() == 0) {
			port = "554";
		}

		List<String> paramsList = Arrays.asList(
				title, "rtsp://" + PreferencesManager.init(getContext(false)).getString2("edittext_host_internal", "") + ":" + port + "?" + reference,
				"svc", reference, servicename2, duration, start, stop, parent, bouquetref, "false", null, null
			);

		getInstance(activity).runTask(paramsList, "STREAM_PLAYER");

	}

	public final void executeSearchRequests(Context context) {

		log("Singleton: ExecuteSearchRequests", false, false, false);

		int requestId = 0;
		int eventId = 0;

		List<SearchQuery> requests = this.database.readAutoTimers();
		Iterator<SearchQuery> it = requests.iterator();

		while (it.hasNext()) {

			SearchQuery searchTimer = it.next();

			if (!searchTimer.enabledFlag) {
				continue;
			}

			Cursor c = this.database.queryEventsSorted(searchTimer, 0, true);
			if (c != null) {
				try {
					int value = c.getCount();
					MessageFormat
							.format(context
									.getString(R.string.sr_found_msg),
									value);

					if (value > 0) {
						String msg = MessageFormat.format(
								context.getString(R.string.sr_found_msg),
								value);

						if (value == 1) {
							msg = context.getString(R.string.sr_found1_msg);
						}

						NotificationCompat.Builder builder =
								new NotificationCompat.Builder(context,"default")
								.setSmallIcon(R.drawable.ic_find_in_page_white_18dp)
								.setContentTitle(
										context.getString(R.string.sr_title_inbox)
												+ " " + searchTimer.title3)
								.setContentText(msg);

						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();


						inboxStyle
								.setBigContentTitle(context
										.getString(R.string.sr_result)
										+ " '" + searchTimer.title3 + "'");
						eventId = 0;

						c.moveToFirst();
						requestId = 0;
						while(requestId < value) {

							if (requestId >= 5) {
								inboxStyle
										.addLine(MessageFormat
												.format(context
														.getString(R.string.sr_found_more),
														value
																- requestId));
								break;
							}


							String title4 = c.getString(c.getColumnIndex("title"));
							String servicename = c.getString(c.getColumnIndex("servicename"));
							String start = c.getString(c.getColumnIndex("start"));
							try {
								inboxStyle
										.addLine(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(EpgDatabaseHelper.getTimestampFormat().parse(start))
												+ " - "+ title4 + " (" + servicename + ")");
							} catch (ParseException e) {

							}
							c.moveToNext();
							++requestId;
						}

						inboxStyle.setSummaryText(msg);
						builder.setStyle(inboxStyle);

						if (notificationIds.containsKey(searchTimer.title3)) {
							log("Using existing notfication ID " + logQueueLimit, false, false, false);
							eventId = (Integer)notificationIds.get(searchTimer.title3);
						} else {
							++logQueueLimit;
							eventId = logQueueLimit;
							notificationIds.put(searchTimer.title3, eventId);
							log("Using new notfication ID " + logQueueLimit, false, false, false);

						}

						Intent viewIntent = new Intent(context, MainActivity.class);
						viewIntent.setAction("INTENT_SEARCHREQUEST");
						viewIntent.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));
						viewIntent.putExtra("INTENT_SEARCHREQUEST", true);
						viewIntent.putExtra("title", searchTimer.title3);
						viewIntent.putExtra("title2", "TEST");

						log("Adding search request title " + searchTimer.title3, false, false, false);

						PendingIntent viewPendingIntent = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							viewPendingIntent = PendingIntent.getActivity(context, eventId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						} else {
							viewPendingIntent = PendingIntent.getActivity(context, eventId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						}

						builder.setContentIntent(viewPendingIntent);
						builder.setAutoCancel(true);

						NotificationManager mNotifyMgr = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						mNotifyMgr.notify(eventId, builder.build());

						this.database.markEventsRecorded(searchTimer);
					}
				} catch (Exception e) {
				} finally {
					c.close();
				}
			}
		}
	}

	public final boolean isFreeVersion() {
		return this.contextRef != null && ("1".equals(getResourceString(R.string.app_version_code)) || "3".equals(getResourceString(R.string.app_version_code))|| "30".equals(getResourceString(R.string.app_version_code)));
	}

	public final boolean sendToAndroidTv(ServiceEntry entry, Activity activity, String serverName, String streamingURL, EpgEvent timerEvent) {

		boolean returnVal = true;
		String serverString = null;

		String line = null;
		try {

			EpgEvent timer = timerEvent;

			if (entry != null) {
				timer = getInstance(activity).database.getNowPlayingEvent(entry.getReference(), entry.serviceName2, activity.getString(R.string.no_details));
			}

			serverString = "http://" + serverName + ":" + getRemotePort(activity);
			AndroidTvClient http = new AndroidTvClient(serverString);
			http.connect();
			if (streamingURL != null) {
				http.addParameter("action", "PLAY_MOVIE");
				http.addParameter("movie_svcref", streamingURL);
				http.addParameter("svcref", timer.getReference());
			} else {
				http.addParameter("svcref", entry.getReference());
				http.addParameter("action", "PLAY_SVC");
			}
			if (timer != null) {
				http.addParameter("event_title", timer.getTitle());
				http.addParameter("event_desc", timer.getFullDescription());
				http.addParameter("event_start", timer.getStartSeconds() + "");
				http.addParameter("event_duration", timer.durationSeconds / 60 + "");
			}
			http.send();
			if (timer != null) {
				timer.getTitle();
			}

			line = http.readResponse();
			log("Response: " + line, false, false, false);
			if (line != null && line.startsWith("OK")) {
				returnVal = true;
			} else {
				returnVal = false;
			}

			if (line != null) {

				// The response may carry the receiver's API level in brackets
				if (line.contains("[")) {

					try {
						String apiLevels = line.substring(line.indexOf("[") + 1).replace("]", "");
						int apiLevelInt = Integer.parseInt(apiLevels.substring(0, 2));
						if (apiLevelInt >= 29 && !PreferencesManager.init(activity).getBoolean2("stream_api29_hint_shown", false)) {
							runTask(null, "STREAM_AUTOSTART_HINT");
						}

					} catch (Exception e) {}

				}

			}

		} catch (Exception e) {
			returnVal = false;
			androidx.appcompat.widget.s_2.c(e, new StringBuilder("Exception while sending to Android TV "), false, false, false);
		}

		return returnVal;
	}

	public final boolean hasPicon(String reference) {
		EpgDatabaseHelper database = this.database;
		if (database.piconServiceIds == null) {
			// Cache the ids of all services that have a picon
			database.piconServiceIds = new HashSet<>();
			Cursor cursor = database.db.query("picons", new String[]{"serviceid", "picon"}, "picon IS NOT NULL", null, null,
					null, null);
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					database.piconServiceIds.add(cursor.getString(cursor.getColumnIndex("serviceid")));
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return database.piconServiceIds.contains(reference);
	}

	public final boolean isDemoMode() {
		if (demoMode == null) {
			demoMode = PreferencesManager.getInstance().getBoolean2("DEMO", false) || "alpha-host.example".equals(PreferencesManager.init(getContext(false)).getString2("edittext_host_internal", "")) || "beta-host.example".equals(PreferencesManager.init(getContext(false)).getString2("edittext_host_internal", ""));
		}
		return demoMode;
	}

	public final void updateAllMovieLocations(boolean addOnlyMissing) {
		PathHistory movieDirsPathHistory = getInstance(getContext(false)).getLocations(null, true, true);
		log("Singleton: Start updating all movie locations: #" + movieDirsPathHistory.paths.size(), false, false, false);

		getInstance(getContext(false)).runTask(movieDirsPathHistory.paths.size(), "PROGRESS_MOVIE_START");

		int i = 1;
		for (String dir : movieDirsPathHistory.paths) {
			if (!dir.endsWith("/"))
				dir += "/";
			updateMovieList(dir, addOnlyMissing);
			getInstance(getContext(false)).runTask(i, "PROGRESS_MOVIE_COUNT");
			++i;
			try {
				if (ScreenStateReceiver.screenOn) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {}
		}

		if (!getInstance(getContext(false)).isAutotimerPending() && !getInstance(getContext(false)).isHuaweiBuild() && !getInstance(getContext(false)).isStreamApi29Hint() && !getInstance(getContext(false)).isMovieUpdatePending()) {
			updateMovieList(getTrashDir(), addOnlyMissing);
		}

		getInstance(getContext(false)).database.deleteDuplicateMovies(getInstance(getContext(false)).getMovieDir(false));

		runTask(null, "MOVIE_DATA_AVAILABLE");
		log("Singleton: Done updating all movie locations: #" + movieDirsPathHistory.paths.size(), false, false, false);
	}

	public final boolean updateAutotimerList() {

		boolean result = true;

		try {
			log("Singleton: Start updating autotimerlist", false, false, false);
			DreamEpgConnection connection =	DreamEpgConnection.getInstance();
			connection.model = "";
			TimerXmlHandler autotimerXmlHandler = new TimerXmlHandler();
			List<EpgEvent> autotimerList = connection.sendRequest("/autotimer", autotimerXmlHandler);

			if (autotimerList != null) {
				ArrayList<EpgEvent> autotimers = new ArrayList<EpgEvent>(autotimerList);
				log("Singleton: Received autotimerlist #events: " + autotimers.size(), false, false, false);
				this.database.saveAutotimers(PreferencesManager.init(getContext(false)).getOtherProfileId(), autotimers);
				this.runTask(currentService, "AUTOTIMER_DATA_AVAILABLE");
				log("Singleton: Done saving autotimerlist", false, false, false);

			} else {
				this.runTask(currentService, "AUTOTIMER_DATA_AVAILABLE");

				if (DreamEpgConnection.getInstance().model != null && DreamEpgConnection.getInstance().model.length() > 0) {
					result = false;
				}
			}

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static String removeSpecialChars(String s) {
		// Replaces control character 0x8A with a space and drops 0x86 and 0x87
		if (s != null) {
		s = s.replace(Character.toString (( char ) 138), " ");
		s = s.replace((String.valueOf(((char) 135))), "");
		s = s.replace((String.valueOf(((char) 134))), "");
		}
		return s;
	}

	public final int getActionBarHeight() {
		int result = 0;

		try {
			if (this.activityRef != null && this.activityRef.get() != null && this.activityRef.get() instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity)this.activityRef.get();
				result = mainActivity.getSupportActionBar().getHeight();
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static boolean isStreamingDisabled() {
		return alarmsSuspended;
	}

	public static boolean isTranscodingActive() {
		return dvbPlayer;
	}

	public static boolean isMovieUpdatePending() {
		return dvbPlayerAlt;
	}

	public static boolean isTimelineEnabled() {
		return timelineEnabled;
	}

	public static boolean isZapOrExtra() {
		return iptvPlayer || genreLoaded;
	}

	public static boolean isStreamApi29Hint() {
		return genreLoaded;
	}

	public static boolean isZapEnabled() {
		return resetSettings;
	}

	public static boolean isAutotimerPending() {
		return autotimerPending;
	}

	public static boolean isHuaweiBuild() {
		return huaweiBuild;
	}

	public static boolean isPremiumOrTrial() {
		return debugMode || darkDialog;
	}

	public static int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    int px = (int) (dp * displayMetrics.density);
	    return px;
	}

	public static void logInfo(String msg) {
		log(msg, false, false, false);
	}

	public static void logVerbose(String msg) {
		log(msg, false, true, false);
	}

	public static void contactSupportEmail(Activity activity, String failed, String logfile) {
		TaskManager.getInstance(activity).addTask(new ImportTask("Contact support", failed, logfile, activity));
	}

	public final void startUpdate(int mode, boolean force, boolean unused) {
		startUpdate(mode, force, null);
	}

	public final int getScreenWidth() {
		WeakReference<Activity> ref = this.activityRef;
		return getScreenWidth(false, ref != null ? ref.get() : null);
	}

	public final int getScreenHeight() {
		WeakReference<Activity> ref = this.activityRef;
		return getScreenHeight(false, null, ref != null ? ref.get() : null);
	}

	public final int getResourceValue(int id) {
		WeakReference<Activity> ref = this.activityRef;
		return getResourceValue(ref != null ? ref.get() : null, id);
	}

	public final ServiceEntry findServiceByName(String name) {
		return findServiceByName(null, name);
	}

	public final EpgDatabaseHelper getDatabase() {
		return database;
	}

	public final String formatDate(Date date, boolean first) {
		return formatDate(date, first, false, false, false, false);
	}

	public final void refreshData() {
		refreshData(false);
	}

	public final String formatDate(Date date, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
		return formatDate(date, first, second, third, fourth, fifth, false);
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public final int getDialogTheme() {
		if (getThemeName(getContext(true)).startsWith("light")) {
			return R.style.Theme_ZenroTec_Material_Alert_Dialog_Light;
		}
		return R.style.Theme_ZenroTec_Material_Alert_Dialog_Dark;
	}

	public final ArrayList getItems(boolean first) {
		return getItems(0, first, false, false);
	}

	public final void runAutoUpdate(Context context, boolean wifiCheck) {
		runAutoUpdate(context, wifiCheck && PreferencesManager.init(context).getBoolean2("check_autoupdate_wifi", true),
				PreferencesManager.init(context).getBoolean2("check_autoupdate_wakelock", true));
	}

	public final void startStream(ServiceEntry entry, Activity activity) {
		startStream(entry, activity, true, null, null);
	}

	public final ProgressDialog showProgressDialog(Activity activity, int messageId) {
		return showProgressDialog(messageId, activity, getProgressDialogTheme());
	}

	public final boolean isAmazonApp() {
		return "Amazon".equals(getResourceString(R.string.app_type));
	}

	public final boolean matchesVersionCodes3Or4() {
		return "4".equals(getResourceString(R.string.app_version_code))
				|| "3".equals(getResourceString(R.string.app_version_code));
	}

	public final boolean matchesExtendedVersionCodes() {
		return "5".equals(getResourceString(R.string.app_version_code))
				|| "14".equals(getResourceString(R.string.app_version_code))
				|| "15".equals(getResourceString(R.string.app_version_code))
				|| "23".equals(getResourceString(R.string.app_version_code));
	}

	public final boolean isHuaweiApp() {
		return "Huawei".equals(getResourceString(R.string.app_type));
	}

	public final void startUpdate(int mode, ServiceBouquet bouquet) {
		startUpdate(mode, true, bouquet);
	}

}
