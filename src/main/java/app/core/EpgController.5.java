package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import org.apache.log4j.Logger;

import app.adapters.NameLookupSpinnerAdapter;
import app.database.EpgDatabaseHelper;
import app.epg.TagHandler;
import app.format.DateFormatter;
import app.model2.PathHistory;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.TimerName;
import app.prefs.PreferencesManager;
import app.tasks.MovieLinkTask;
import app.tasks.TaskManager;
import app.timer.AutoTimer;

import de.zenrotec.dreamepg.premium.R;

public final class EpgController {

	public static boolean eventsLoading = false;

	public static boolean coversLoading = false;

	public static NameLookupSpinnerAdapter cache = null;

	public static EpgController instance = null;

	public static boolean excludeBouquets = false;
	public static boolean alarmsSuspended = false;
	public static boolean autoUpdateEnabled = false;
	public static boolean filterEnabled = false;
	public static boolean dvbPlayerAlt = false;
	public static boolean huaweiBuild = false;
	public static boolean autotimerPending = false;

	public static Logger log = null;
	public static String lastMessage = null;

	public ThreadPoolExecutor executor;

	public ServiceBouquet currentService;

	public CopyOnWriteArrayList<AutoTimer> listeners2;

	public PathHistory locations;

	public boolean isBusy;

	public PowerManager.WakeLock wakeLock;

	public boolean bouquetsUpdating;

	public final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

	public final HashMap lookupMap = new HashMap();

	public boolean connected = false;

	public EpgDatabaseHelper database = null;

	public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList();

	public final CopyOnWriteArrayList<ServiceBouquet> autoUpdate = new CopyOnWriteArrayList();

	public WeakReference<Context> contextRef = null;

	public WeakReference<Activity> activityRef = null;

	// Services grouped by their normalized name
	public final HashMap servicesByName = new HashMap();

	public final int getScreenWidth(boolean full, View element, Activity omActivity) {

		// Fall back to the stored activity

		if (omActivity == null && activityRef != null) {
			omActivity = activityRef.get();
		}

		if (omActivity != null) {

			if (Build.VERSION.SDK_INT >= 24) {

				if (omActivity.isInMultiWindowMode() && element != null) {
					return element.getWidth();
				}

			}

			WindowManager wm = omActivity.getWindowManager();

			try {

				Point pt = new Point();

				if (full) {
					Display.class.getMethod("getRealSize", Point.class).invoke(wm.getDefaultDisplay(), pt);
				} else {
					Display.class.getMethod("getSize", Point.class).invoke(wm.getDefaultDisplay(), pt);
				}

				return pt.x;
			} catch (Exception e) {
				Point pt = new Point();
				wm.getDefaultDisplay().getSize(pt);
				return pt.x;
			}

		}
		return 0;

	}

	public final void loadPicons() {
		if (!PreferencesManager.getInstance().getBoolean2("check_usepicons", true) || !PreferencesManager.getInstance().getBoolean2("setup_complete", false))
			return;

		List<ServiceEntry> allServices = new ArrayList<ServiceEntry>();
		List<ServiceBouquet> bqs;

		if (isFreeVersion()) {

			try {

				if (Looper.myLooper() == Looper.getMainLooper()) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
					log("Disabled strict mode", false, false, false);
				}

				bqs = DreamEpgConnection.getInstance().getBouquets(getContext(false), false);
			} catch (Exception e) {
				bqs = getOrCreateInstance(getContext(false)).database.getBouquets(0, true, false);
			}
		} else {
			bqs = getOrCreateInstance(getContext(false)).database.getBouquets(0, true, false);
		}

		if (bqs != null) {
			for (ServiceBouquet b : bqs) {
				b.getServices();

				List<ServiceEntry> existingServices = b.visibleServices;

				if (isFreeVersion()){
					b.getServices();
					existingServices = b.allServices;
				}

				for (ServiceEntry s : existingServices) {
					if (!allServices.contains(s)) {
						allServices.add(s);
					}
				}
			}

			EpgDatabaseHelper helper = database;

			try {
				Set<String> serviceRefs = new LinkedHashSet<String>();
				for (ServiceEntry s : allServices) {
					serviceRefs.add(s.getReference());
				}

				String refList = EpgDatabaseHelper.toSqlInList(new ArrayList<String>(serviceRefs));
				Cursor cursor = helper.db.query("picons", new String[] { "serviceid", "picon" }, "serviceid IN(" + refList + ")", null, null, null, null);

				try {
					DreamEpgConnection.piconCount = 0;

					// Some services have no stored picon yet
					if (cursor.getCount() != serviceRefs.size()) {
						HashMap piconMap = EpgDatabaseHelper.buildPiconMap(cursor, allServices);
						log("Picons: Get picons for services " + piconMap.size(), false, false, false);

						if (PreferencesManager.init(helper.context).getBoolean2("use_receiver", false)) {
							DreamEpgConnection.getInstance().loadReceiverPicons(piconMap, helper.context, piconMap.size(), helper);
						}

						if (PreferencesManager.init(helper.context).getBoolean2("download_picons", true)) {
							cursor.close();
							cursor = helper.db.query("picons", new String[] { "serviceid", "picon" }, "serviceid IN(" + refList + ")", null, null, null, null);
							HashMap remainingMap = EpgDatabaseHelper.buildPiconMap(cursor, allServices);
							DreamEpgConnection.getInstance().downloadPicons(remainingMap, helper.context, remainingMap.size(), helper);
						}

						PreferencesManager.init(helper.context).putBoolean2("maxPiconWidthUpdated", true);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} catch (OutOfMemoryError e) {
				log("OutOfMemory while loading picons", false, false, false);
			} catch (Exception e) {
				log("Exception while loading picons " + e, false, false, false);
			}
		}

	}

	public final void refreshLimitedBouquets(int mainBouquetId, boolean doRefresh, boolean ignoreFilter) {

		if (bouquets.size() == 0) {
			log("Limited bq size " + bouquets.size() + " Refreshing", false, false, false);
			List<ServiceBouquet> limitedBouquets = null;

			try {
				limitedBouquets = database.getBouquets(mainBouquetId, false, ignoreFilter);
			} catch (Exception e) {
				logException("ERROR: BQ Update error 1", e);
			}

			try {
				if ((limitedBouquets == null || limitedBouquets.size() == 0) && doRefresh) {
					log("Updating bqs: ", false, false, false);
					saveBouquetData(mainBouquetId, false, null);
				}
			} catch (Exception e) {
				logException("ERROR: BQ Update error 2", e);
			}

			if (bouquets.size() == 0 && limitedBouquets != null) {
				log("Using offline limitedBouquets with size " + limitedBouquets.size(), false, false, false);

				bouquets.clear();
				bouquets.addAll(limitedBouquets);
			}

			autoUpdate.clear();
			autoUpdate.addAll(bouquets);

			if (isFreeVersion()) {

				try {
					if (bouquets.size() > 1) {
						bouquets.subList(1, bouquets.size()).clear();
					}
				} catch (Exception e) {

				}
			}

			if (alarmsSuspended || filterEnabled) {
				try {
					PreferencesManager pma = PreferencesManager.init(getContext(false));

					String id = pma.getProfileKey("excluded_bouquets");
					Set<String> excludedBouquets = pma.getPrefs().getStringSet(id, null);

					if (excludedBouquets != null && excludedBouquets.size() > 0) {
						for (int i = bouquets.size() - 1; i >= 0; i--) {
							if (excludedBouquets.contains(bouquets.get(i).reference)) {
								bouquets.remove(i);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public final ArrayList getVpsServices() {

		ArrayList<String> newVps = new ArrayList<String>();

		String vpsEx = PreferencesManager.init(getActivity()).getString2("VPS_SERVICES", "");

		String[] parts = vpsEx.split(",");

		for (String part : parts) {
			part = part.replace("#31#", ",");
			newVps.add(part);
		}

		return newVps;

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void applyStatusBarColor(Activity activity, int id) {

		try {

			if (Build.VERSION.SDK_INT >= 21 && activity != null) {

				activity.getWindow().setStatusBarColor(id);

				if (isDarkSkin()) {
					int color2 = getThemeColor(activity, R.attr.colorListBackground);

					if (Build.VERSION.SDK_INT >= 21) {
						activity.getWindow().setNavigationBarColor(color2);
					}
				}

			}

		} catch (Exception ea) {

		}
	}

	public final ServiceEntry findServiceByRef(String ref2) {

		if (ref2 != null) {

			List<ServiceBouquet> duplicate_protection2 = loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), true, true);
			// Avoid exception 'ConcurrentModificationException'

			for (ServiceBouquet n : new CopyOnWriteArrayList<ServiceBouquet>(duplicate_protection2)) {

				List<ServiceEntry> duplicate_protection = n.getServices();

				for (ServiceEntry s : new CopyOnWriteArrayList<ServiceEntry>(duplicate_protection)) {
					if (ref2.equalsIgnoreCase(s.serviceName2)) {
						return s;
					}
				}

			}
		}

		return null;
	}

	public final void updateTags() {
		log("Singleton: Start updating tags", false, false, false);
		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		List tagList = null;
		try {
			tagList = connection.requestList("/web/gettags", new TagHandler());
		} catch (Exception e) {
		}
		if (tagList != null) {
			log("Singleton: Received tags #" + tagList.size(), false, false, false);
			EpgDatabaseHelper helper = database;
			helper.db.beginTransactionNonExclusive();
			helper.db.delete("tags", null, null);
			Date now = new Date();
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
			for (TimerName tag : (List<TimerName>) tagList) {
				String tagName = tag.name.replace("\"", "");
				ContentValues values = new ContentValues();
				values.put("timestamp", EpgDatabaseHelper.getTimestampFormat().format(now));
				values.put("tagname", tagName);
				rows.add(values);
			}
			for (ContentValues values : rows) {
				helper.db.insert("tags", null, values);
			}
			helper.db.setTransactionSuccessful();
			helper.db.endTransaction();
			runTask(tagList, "TAGS_DATA_AVAILABLE");
			return;
		}
		loadTags();
	}

	public final boolean updateTimers(boolean showProgress, boolean scheduleChanged) {

		boolean hasSchedChg = false;

		if (!connected) {
			connected = true;

			try {

				log("Singleton: Start updating timerlist", false, false, false);

				List timerList = null;
				boolean det_skipped_vps = PreferencesManager.init(getActivity()).getBoolean2("check_timer_vps", false) && !PreferencesManager.init(getContext(false)).getBoolean2("vps_openwebif", false);

				if (scheduleChanged && det_skipped_vps) {
					hasSchedChg = isScheduleChanged(DreamEpgConnection.getInstance().getTimerList(false, false));

					if (!hasSchedChg) {
						return false;
					}

					timerList = DreamEpgConnection.getInstance().getTimerList(PreferencesManager.init(getActivity()).getBoolean2("check_timer_vps", false), false);
				} else {
					timerList = DreamEpgConnection.getInstance().getTimerList(PreferencesManager.init(getActivity()).getBoolean2("check_timer_vps", false), false);
				}

				if (timerList != null) {

					if (scheduleChanged) {
						hasSchedChg = isScheduleChanged(timerList);
					} else {
						hasSchedChg = true;
					}

					log("Singleton: Received timerlist #events: " + timerList.size(), false, false, false);

					if (!scheduleChanged || hasSchedChg) {

						boolean rebuild_timerlist = filterEnabled || alarmsSuspended;

						database.replaceTimers(PreferencesManager.init(getContext(false)).getOtherProfileId(), timerList, false, rebuild_timerlist);

						listeners2 = new CopyOnWriteArrayList<AutoTimer>();

						List<AutoTimer> events = EpgDatabaseHelper.readTimers(database.getTimers(0));
						listeners2.addAll(events);

						log("Singleton: Done saving timerlist " + listeners2.size(), false, false, false);


						if (scheduleChanged) {
							TaskManager.getInstance(getActivity()).addTask(new MovieLinkTask(4, true, false, false));
						}

					}

					updateTimerAlarms(null);

					if (showProgress) {
						runTask(currentService, "TIMER_DATA_AVAILABLE");
					}

				} else {
					log("Singleton: Empty timerlist", false, false, false);

					if (showProgress) {
						runTask("Singleton: Empty timerlist", "ERROR_OCCURED");
					}

				}

			} catch (Exception e) {

			} finally {
				connected = false;
			}

		} else {
			log("Skipping timer update because already running", false, false, false);
		}

		return hasSchedChg;
	}

	/**
	 * @param id theme attribute
	 * @return the color of the attribute, cached per attribute; 0 if unavailable
	 */
	public final int getThemeColor(Activity act, int id) {
		try {
			// get color (once)
			if (act != null) {
				if (!lookupMap.containsKey(id)) {
					lookupMap.put(id, act.getResources().getColor(act.getTheme().obtainStyledAttributes(new int[] { id }).getResourceId(0, 0)));
				}

				return (Integer) lookupMap.get(id);
			} else {
				log("getColorResourceID for id " + id + " can not be fulfilled because not Mainactivity", false, false, false);
			}
		} catch (Exception e) {
			log("EXCEPTION getColorResourceID for id " + id + " can not be fulfilled because not Mainactivity", false, false, false);
		}
		return 0;

	}

	public final ServiceEntry findServiceByName(ServiceBouquet sourceBq, String ref2) {

		if (ref2 != null) {

			List<ServiceBouquet> duplicate_protection2 = loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), true, true);
			// Avoid exception 'ConcurrentModificationException'

			for (ServiceBouquet n : new CopyOnWriteArrayList<ServiceBouquet>(duplicate_protection2)) {

				if (sourceBq == null || n.reference.equals(sourceBq.reference)) {
					List<ServiceEntry> duplicate_protection = n.getServices();

					for (ServiceEntry s : duplicate_protection) {
						if (s != null && (ref2.equals(s.getReference()) || ref2.equals(s.sourceRef))) {
							return s;
						}
					}
				}
			}
		}

		return null;
	}

	public final boolean isHdIconEnabled() {
		return getActivityFlags() > 1700 || getActivityFlagsWithView() > 1700 || PreferencesManager.init(getContext(false)).getBoolean2("alwaysHDIcon", false);
	}

	public final String findServiceId(String ref2) {

		if (ref2 != null) {

			getBouquets();

			CopyOnWriteArrayList<ServiceBouquet> autoUpdate2 = autoUpdate;

			if (autoUpdate2 != null) {
				for (ServiceBouquet n : autoUpdate2) {
					n.getServices();
					List<ServiceEntry> duplicate_protection = n.allServices;

					for (ServiceEntry s : duplicate_protection) {
						if (ref2.equalsIgnoreCase(s.serviceName2)) {
							return s.getReference();
						}
					}

				}
			}
		}

		return null;

	}

	public final void reloadLocations(boolean updateUI) {

		locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), true);
		isBusy = true;

		if (updateUI) {
			runTask(locations, "LOCATIONS_DATA_AVAILABLE");
			runTask(locations, "LOCATIONS_DATA_CHANGED");
		}

	}

	public final boolean isPiconWidthLarge() {
		return isHdIconEnabled() && PreferencesManager.init(getContext(false)).getLong2("maxPiconWidth", 100) > 200;

	}

	public final Context getContext(boolean preferActivity) {
		if (preferActivity) {
			if (activityRef != null && activityRef.get() != null) {
				return activityRef.get();
			}
		}
		if (contextRef != null && contextRef.get() != null) {
			return contextRef.get();
		}
		if (activityRef != null && activityRef.get() != null) {
			return activityRef.get();
		}
		return null;
	}

	public final ArrayList getServicesByName(String name, boolean useIndex) {

		// Build the name index once
		if (useIndex && servicesByName.size() == 0) {
			for (ServiceBouquet b : new CopyOnWriteArrayList<ServiceBouquet>(getBouquets())) {
				for (ServiceEntry s : new CopyOnWriteArrayList<ServiceEntry>((List<ServiceEntry>) b.getServices())) {
					if (!servicesByName.containsKey(normalizeServiceName(s.serviceName2, true))) {
						servicesByName.put(normalizeServiceName(s.serviceName2, true), new ArrayList<ServiceEntry>());
					}
					((List) servicesByName.get(normalizeServiceName(s.serviceName2, true))).add(s);
				}
			}
		}

		ArrayList<ServiceEntry> result = new ArrayList<ServiceEntry>();

		if (name != null) {
			if (useIndex) {
				List found = (List) servicesByName.get(normalizeServiceName(name, true));
				if (found != null) {
					return new ArrayList(found);
				}
				return null;
			}

			for (ServiceBouquet b : getBouquets()) {
				for (ServiceEntry s : (List<ServiceEntry>) b.getServices()) {
					if (name.equalsIgnoreCase(s.serviceName2) && !result.contains(s)) {
						result.add(s);
					}
				}
			}
		}

		return result;
	}

	public final void refreshTimerCache() {
		log("Refresh cached timer list", false, false, false);
		listeners2 = new CopyOnWriteArrayList<AutoTimer>();
		listeners2.addAll(EpgDatabaseHelper.readTimers(database.getTimers(0)));
	}

	public final void wakeUpWifi(Context context) {
		try {

			WifiManager wm;

			if (activityRef != null && activityRef.get() != null) {
				wm = (WifiManager) activityRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			} else {
				wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			}

			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Reconnect if Wi-Fi is neither connected nor connecting

			if (mWifi != null && !mWifi.isConnectedOrConnecting()) {

				log("WiFi not connected or connecting. Trying to reconnect...", false, false, false);

				wm.setWifiEnabled(true);

				wm.reconnect();
				wm.pingSupplicant();

				Thread.sleep(5000);
			}

			// Still not connected: start a scan

			if (mWifi != null && !mWifi.isConnectedOrConnecting()) {

				log("WiFi not connected or connecting. Starting scan...", false, false, false);

				wm.setWifiEnabled(true);

				wm.startScan();

				wm.pingSupplicant();

				Thread.sleep(10000);

				if (!mWifi.isConnectedOrConnecting()) {
					log("WiFi not connected or connecting.", false, false, false);
				}

			}

		} catch (Exception e) {
			log("Exception wakeUpWifi " + e, false, false, false);
		}
	}

	public final ArrayList getBouquetServices(String ref2) {

		if (ref2 != null) {

			for (ServiceBouquet n : (List<ServiceBouquet>) loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), false, true)) {

				if (ref2.equals(n.reference) || ref2.equals(n.title4)) {
					n.getServices();

					return n.visibleServices;

				}
			}

		}

		return null;
	}

	public final void clearDatabaseCaches() {
		EpgDatabaseHelper helper = database;
		helper.serviceCache.clear();
		helper.referenceCache.clear();
		helper.eventCache.clear();
		helper.cachedEntry = null;
	}

	public final ArrayList getServicesOfBouquet(ServiceBouquet ref2) {

		if (ref2 != null) {

			for (ServiceBouquet n : (List<ServiceBouquet>) loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), false, true)) {

				if (ref2.equals(n)) {
					n.getServices();

					return n.visibleServices;

				}
			}

		}

		return null;
	}

	public final void reloadBouquets(boolean forceRefresh) {

		if (!bouquetsUpdating) {
			bouquets.clear();
			database.bouquetCache = null;
			loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), true, forceRefresh);
		}

		getOrCreateInstance(getContext(false)).runTask(null, "BOUQUET_DATA_AVAILABLE");
	}

	public final String formatDate(Date date, boolean useDayFormat, boolean useLongFormat, boolean useWeekdayPrefix, boolean useMediumFormat, boolean useAltFormat, boolean shortLabels) {
		if (date != null) {
			Date now = new Date();
			String today = EpgDatabaseHelper.getDayFormat().format(now);
			String day = EpgDatabaseHelper.getDayFormat().format(date);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			String tomorrow = EpgDatabaseHelper.getDayFormat().format(calendar.getTime());

			if (today.equals(day)) {
				if (shortLabels) {
					return getLocalizedString(R.string.today_short);
				}
				return getLocalizedString(R.string.today);
			}

			if (tomorrow.equals(day)) {
				if (shortLabels) {
					return getLocalizedString(R.string.tomorrow_short);
				}
				return getLocalizedString(R.string.tomorrow);
			}

			if (useLongFormat) {
				if (EpgDatabaseHelper.longDateFormat == null) {
					EpgDatabaseHelper.longDateFormat = DateFormatter.create(EpgDatabaseHelper.getDatePattern(9), EpgDatabaseHelper.getLocale());
				}
				return EpgDatabaseHelper.longDateFormat.format(date);
			}

			if (useDayFormat) {
				if (useWeekdayPrefix) {
					if (shortLabels) {
						return EpgDatabaseHelper.getWeekdayFormat().format(date).substring(0, 2) + " " + EpgDatabaseHelper.getShortDateFormat().format(date);
					}
					return EpgDatabaseHelper.getWeekdayFormat().format(date).substring(0, 2) + " " + EpgDatabaseHelper.getShortDateFormat().format(date);
				}
				if (EpgDatabaseHelper.mediumDateFormat == null) {
					EpgDatabaseHelper.mediumDateFormat = DateFormatter.create(EpgDatabaseHelper.getDatePattern(7), EpgDatabaseHelper.getLocale());
				}
				return EpgDatabaseHelper.mediumDateFormat.format(date);
			}

			if (useMediumFormat) {
				if (EpgDatabaseHelper.mediumDateFormat == null) {
					EpgDatabaseHelper.mediumDateFormat = DateFormatter.create(EpgDatabaseHelper.getDatePattern(7), EpgDatabaseHelper.getLocale());
				}
				return EpgDatabaseHelper.mediumDateFormat.format(date);
			}

			if (useAltFormat) {
				return EpgDatabaseHelper.getAltDateFormat().format(date);
			}
			return EpgDatabaseHelper.getDefaultDateFormat().format(date);
		}
		return "";
	}

	public final ServiceBouquet getDefaultBouquet() {
		if (currentService == null) {
			List<ServiceBouquet> allBouquets = getBouquets();

			if (allBouquets.size() > 0) {
				currentService = allBouquets.get(0);
			}

			if (currentService == null) {
				log("ERROR: Default bouquet seems to be empty. Size: " + allBouquets.size(), false, false, false);
			}
		}
		return currentService;
	}

	public final ArrayList loadTags() {
		ArrayList<TimerName> tags = new ArrayList<TimerName>();
		SQLiteDatabase db = database.db;
		Cursor cursor;

		if (db != null) {
			cursor = db.query("tags", null, null, null, null, null, "tagname");
		} else {
			cursor = null;
		}

		if (cursor != null && cursor.getCount() > 0) {
			int columnIndex = cursor.getColumnIndex("tagname");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TimerName tag = new TimerName();
				tag.name = cursor.getString(columnIndex);
				tags.add(tag);
				cursor.moveToNext();
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return tags;
	}

	public final String getMovieLocation(String fallback) {
		boolean hddMovie = false;
		boolean mediaHddMovie = false;

		for (String location : getOrCreateInstance(getContext(false)).getLocations(null, false, false).paths) {
			if ("hddmovie".equals(location.replace("/", ""))) {
				hddMovie = true;
			}
			if ("mediahddmovie".equals(location.replace("/", ""))) {
				mediaHddMovie = true;
			}
		}

		if (hddMovie) {
			return "/hdd/movie";
		}
		return mediaHddMovie ? "/media/hdd/movie" : fallback;
	}

	public final String getThemeId(Context context) {
		if (context == null) {
			if (activityRef != null && activityRef.get() != null) {
				context = activityRef.get();
			}
		}

		if (context == null) {
			if (contextRef != null && contextRef.get() != null) {
				context = contextRef.get();
			}
		}

		String themeId = PreferencesManager.init(context).getString2("theme_id", "light");

		if ("auto".equals(PreferencesManager.init(context).getString2("theme_id_type", "auto")) && context != null
				&& context.getResources() != null && context.getResources().getConfiguration() != null) {
			try {
				// Follow the system night mode (0x30 night mask, 16 = not night, 32 = night)
				int nightMode = context.getResources().getConfiguration().uiMode & 0x30;

				if (nightMode == 16) {
					return PreferencesManager.init(context).getString2("theme_id_light", "light");
				}

				if (nightMode == 32) {
					return PreferencesManager.init(context).getString2("theme_id_dark", "dark");
				}
			} catch (Exception e) {
			}
		}

		return themeId;
	}

}
