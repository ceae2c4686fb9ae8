package app.core;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import de.zenrotec.dreamepg.NotificationAlarmReceiver;

import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ContentFragment;
import app.database.EpgDatabaseHelper;
import images.BitmapCache;
import app.model2.DefaultService;
import model2.EpgBouquet;
import app.model2.EpgEvent;
import app.model2.PathHistory;
import model2.Triple;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;
import util.DateFormatter;

public final class EpgController {
	public static boolean alarmsSuspended = false;
	public static boolean autoUpdateEnabled = false;
	public static boolean alarmsDisabled = false;
	public static boolean iptvPlayer = false;
	public static String lastMessage = null;
	public static final HashMap notificationIds = new HashMap();
	public static final HashMap activeTimersById = new HashMap();
	public static HashMap defaultServices = null;
	public static final ArrayList excludedTimerIds = new ArrayList();
	public static String currentHost = null;
	public ThreadPoolExecutor executor;
	public ThreadPoolExecutor backgroundExecutor;
	public EpgBouquet bouquetCache;
	public CopyOnWriteArrayList<AutoTimer> listeners2;
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock;
	public boolean bouquetsUpdating;
	public HashMap attributes;
	public final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList();
	public final HashMap channelMap = new HashMap();
	public final HashMap cache2 = new HashMap();
	public final HashMap lookupMap = new HashMap();
	public BitmapCache scaledBitmapCache = null;
	public boolean isScaling = false;
	public EpgDatabaseHelper database = null;
	public final CopyOnWriteArrayList<EpgBouquet> bouquets = new CopyOnWriteArrayList();
	public WeakReference<Context> contextRef = null;
	public Date lastUpdate = null;
	public WeakReference<Activity> activityRef = null;

	public final DefaultService getDefaultService(String str) {
		if (defaultServices == null) {
			defaultServices = new HashMap();
			Cursor query = database.database.query("default_services", null, null, null, null, null, null);
			try {
				query.moveToFirst();
				int columnIndexOrThrow = query.getColumnIndexOrThrow("serviceref");
				int columnIndexOrThrow2 = query.getColumnIndexOrThrow("aspect");
				int columnIndexOrThrow3 = query.getColumnIndexOrThrow("audio");
				int columnIndexOrThrow4 = query.getColumnIndexOrThrow("subtitle");
				int columnIndexOrThrow5 = query.getColumnIndexOrThrow("player");
				int columnIndexOrThrow6 = query.getColumnIndexOrThrow("hw");
				int columnIndexOrThrow7 = query.getColumnIndexOrThrow("delay");
				while (!query.isAfterLast()) {
					defaultServices.put(query.getString(columnIndexOrThrow), new DefaultService(query.getString(columnIndexOrThrow), query.getInt(columnIndexOrThrow2), query.getInt(columnIndexOrThrow3), query.getInt(columnIndexOrThrow4), query.getString(columnIndexOrThrow5), query.getInt(columnIndexOrThrow6), query.getInt(columnIndexOrThrow7)));
					query.moveToNext();
				}
			} finally {
				query.close();
			}
		}
		return (DefaultService) defaultServices.get(str);
	}

	public final ThreadPoolExecutor getThreadPool() {
		if (executor == null || executor.getActiveCount() > 90) {
			executor = new ThreadPoolExecutor(1, 100, 3L, TimeUnit.SECONDS, new SynchronousQueue());
			log("ThreadPool: Creating new threadpool", false, false, false);
		} else if (backgroundExecutor != null && backgroundExecutor.getActiveCount() > 90) {
			backgroundExecutor = new ThreadPoolExecutor(1, 100, 3L, TimeUnit.SECONDS, new SynchronousQueue());
			log("ThreadPool: Creating new threadpool for UI", false, false, false);
		}
		if (executor.getActiveCount() > 10) {
			log(android.support.v4.media.c_2.c("ThreadPool: Number of threads: ").append(executor.getActiveCount()).toString(), false, false, false);
		}
		if (executor.getQueue().size() > 10) {
			log(android.support.v4.media.c_2.c("ThreadPool: Number of queue entries: ").append(executor.getActiveCount()).toString(), false, false, false);
		}
		return executor;
	}

	public final void releaseWakeLocks() {
		log("removeWakeLock()", false, false, false);
		try {
			if (wakeLock != null) {
				log("Removing wakelock", false, false, false);
				wakeLock.release();
				wakeLock = null;
			}
			if (wifiLock != null) {
				log("Removing Wifi Lock", false, false, false);
				wifiLock.release();
				wifiLock = null;
			}
		} catch (Exception e) {
			androidx.appcompat.widget.s_2.c(e, android.support.v4.media.c_2.c("ERROR removing Wakelock: "), false, false, false);
		}
	}

	// Builds the list of time entries (soon, prime time, now and the coming hours) for the overview.
	public final ArrayList getOverviewEvents(int i, boolean z, boolean z2, boolean z3) {
		ArrayList arrayList = (ArrayList) lookupMap.get(i);
		String instance;
		if (!z || arrayList == null) {
			arrayList = new ArrayList();
			lookupMap.remove(Integer.valueOf(i));
			lookupMap.put(i, arrayList);
			long j = PreferencesManager.init(getContext(false)).getLong2("prime_time", 0L);
			i = (PreferencesManager.init(getContext(false)).getBoolean2("check_overview_onlyprime", true) || z2) ? 1 : 0;
			int i2 = 20;
			int i3 = 15;
			if (j > 0L) {
				Calendar instance2 = new GregorianCalendar();
				instance2.setTimeInMillis(j);
				i2 = instance2.get(11);
				i3 = instance2.get(12);
			}
			Calendar instance3 = new GregorianCalendar();
			instance3.set(11, i2);
			instance3.set(12, i3);
			instance3.set(13, 0);
			instance3.set(14, 0);
			int i4 = instance3.get(6);
			if (!z2) {
				instance = getString3(de.zenrotec.dreamepg.premium.R.string.soon);
				Date date = new Date();
				arrayList.add(new Triple(
						date, 
						instance
						));
				instance = getString3(de.zenrotec.dreamepg.premium.R.string.prime);
				Date time = instance3.getTime();
				arrayList.add(new Triple(time, 
						instance
						));
			}
			instance = getString3(de.zenrotec.dreamepg.premium.R.string.now);
			Date date2 = new Date();
			arrayList.add(new Triple(
					date2, 
					instance
					));
			Calendar instance4 = new GregorianCalendar(EpgController.getTimeZone());
			instance4.set(12, 0);
			instance4.set(13, 0);
			instance4.set(14, 0);
			if (z3) {
				instance4.set(10, 0);
			}
			for (int i5 = 0; i5 < 336; i5++) {
				instance4.add(11, 1);
				if (i5 == 0) {
					lastUpdate = instance4.getTime();
				}
				if (i == 0 || instance4.get(6) == i4 || (instance4.get(6) == i4 + 1 && instance4.get(11) < 4)) {
					if (!z2) {
						instance = EpgController.getOrCreateInstance(getContext(false)).formatDateTime(instance4.getTime(), true) + " ";
						if (EpgDatabaseHelper.monthNameFormat == null) {
							String str = EpgDatabaseHelper.getTimePattern(1);
							EpgDatabaseHelper.monthNameFormat = DateFormatter.create(EpgController.getTimeZone(), EpgDatabaseHelper.getLocale(), str);
						}
						instance = instance + EpgDatabaseHelper.monthNameFormat.format(instance4.getTime());
						Date time2 = instance4.getTime();
						arrayList.add(new Triple(
								time2, 
								instance
								));
					}
				}
				if (instance4.get(11) == i2 && (instance4.get(6) != i4 || z2)) {
					instance4.set(12, i3);
					instance = EpgController.getOrCreateInstance(getContext(false)).formatDateTime(instance4.getTime(), true) + " " + getString3(de.zenrotec.dreamepg.premium.R.string.prime);
					Date time3 = instance4.getTime();
					arrayList.add(new Triple(
							time3, 
							instance
							));
					instance4.set(12, 0);
				}
			}
		}
		return arrayList;
	}

	public final void clearServiceListeners() {
		if (!bouquetsUpdating) {
			bouquets.clear();
			database.bouquetCache = null;
		}
	}

	public final Drawable getThemeDrawable(int i) {
		WeakReference<Activity> obj = activityRef;
		if (obj == null || obj.get() == null) {
			return null;
		}
		if (!cache2.containsKey(i)) {
			cache2.put(i, activityRef.get().getTheme().obtainStyledAttributes(new int[]{i}).getResourceId(0, 0));
		}
		return activityRef.get().getResources().getDrawable(((Integer) cache2.get(Integer.valueOf(i))).intValue());
	}

	public final AutoTimer findTimer(EpgEvent epgEvent) {
		CopyOnWriteArrayList timerList = getTimerList();
		PreferencesManager.getInstance().getIntForProfile(2, "timer_before");
		PreferencesManager.getInstance().getIntForProfile(7, "timer_after");
		AutoTimer obj = null;
		if (timerList == null || epgEvent == null) {
			return null;
		}
		Iterator it = timerList.iterator();
		while (it.hasNext()) {
			AutoTimer obj2 = (AutoTimer) it.next();
			if (!(obj2.keepCount == 1)) {
				// References are compared only up to the first "::" separator
				String timerReference = obj2.getChannelName();
				if (timerReference.contains("::")) {
					timerReference = timerReference.substring(0, timerReference.indexOf("::") + 1);
				}
				String reference = epgEvent.getReference();
				if (reference.contains("::")) {
					reference = reference.substring(0, reference.indexOf("::") + 1);
				}
				if (timerReference.equals(reference) && !(epgEvent.start == null || epgEvent.end == null || obj2.startTime == null || obj2.endTime == null)) {
					long j = epgEvent.startEpoch;
					if (j == 0L) {
						j = android.support.v4.media.a_2.b();
					}
					long j2 = epgEvent.endEpoch;
					if (j2 == 0L) {
						j2 = android.support.v4.media.a_2.b();
					}
					if (!(obj2.startEpoch > j || obj2.endEpoch < j2)) {
						if (obj != null) {
							return obj2;
						}
						obj = obj2;
					}
				}
			}
		}
		return obj;
	}

	public final void clearCaches() {
		channelMap.clear();
		cache2.clear();
	}

	public final void updateTimerAlarms(Integer num) {
		if (!alarmsSuspended && !alarmsDisabled) {
			if (num == null) {
				num = Integer.valueOf(-1);
			}
			log("addAlarmForNextTimerEvents() Ignore: " + num, false, false, false);
			ArrayList arrayList = new ArrayList();
			try {
				NotificationManager notificationManager = (NotificationManager) getContext(false).getSystemService("notification");
				if (Build.VERSION.SDK_INT >= 23) {
					for (int i2 = 0; i2 < notificationManager.getActiveNotifications().length; i2++) {
						Integer valueOf2 = Integer.valueOf(notificationManager.getActiveNotifications()[i2].getId());
						if (activeTimersById.containsKey(valueOf2)) {
							AutoTimer activeTimer = (AutoTimer) activeTimersById.get(valueOf2);
							Iterator<AutoTimer> it = listeners2.iterator();
							boolean found = false;
							while (it.hasNext()) {
								if (it.next().isSameAs(activeTimer)) {
									found = true;
								}
							}
							if (found) {
								arrayList.add(valueOf2);
								log("Active notifications ignored " + notificationManager.getActiveNotifications()[i2].getId(), false, false, false);
							}
						}
					}
				}
				AlarmManager alarmManager = (AlarmManager) getContext(false).getSystemService("alarm");
				ArrayList arrayList2 = new ArrayList();
				for (Integer valueOf2 : (Set<Integer>) activeTimersById.keySet()) {
					if (!(arrayList.contains(valueOf2) || valueOf2.intValue() == num.intValue())) {
						log("Cancelling timer because it is not active " + valueOf2, false, false, false);
						Intent intent = new Intent(getContext(false), NotificationAlarmReceiver.class);
						PendingIntent broadcast = PendingIntent.getBroadcast(getContext(false), valueOf2.intValue(), intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728);
						notificationManager.cancel(valueOf2.intValue());
						alarmManager.cancel(broadcast);
						alarmManager.cancel(PendingIntent.getBroadcast(getContext(false), valueOf2.intValue() + 1000, intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728));
						arrayList2.add(valueOf2);
					}
				}
				Iterator it2 = arrayList2.iterator();
				while (it2.hasNext()) {
					activeTimersById.remove((Integer) it2.next());
				}
			} catch (Exception e2) {
				logException("Exception cancelling timers ", e2);
			}
			if (PreferencesManager.init(getContext(false)).getBoolean2("check_timer_notification", true)) {
				getTimerList();
				if (listeners2 != null && listeners2.size() > 0) {
					AutoTimer autoTimer2 = null;
					Date serverDate = getServerDate();
					for (AutoTimer autoTimer3 : listeners2) {
						boolean excluded = false;
						Iterator it3 = excludedTimerIds.iterator();
						while (it3.hasNext()) {
							Integer valueOf = (Integer) it3.next();
							if (!(autoTimer3 == null || valueOf == null || autoTimer3.computeKey() != valueOf.intValue())) {
								excluded = true;
								break;
							}
						}
						if (excluded) {
							continue;
						}
						boolean notified = false;
						Iterator it4 = activeTimersById.keySet().iterator();
						while (it4.hasNext()) {
							AutoTimer autoTimer = (AutoTimer) activeTimersById.get((Integer) it4.next());
							if (!(autoTimer == null || !autoTimer.isSameAs(autoTimer3))) {
								notified = true;
								break;
							}
						}
						if (notified) {
							continue;
						}
						if (autoTimer2 != null) {
							if (autoTimer3.endTime == null || !autoTimer3.endTime.after(serverDate) || autoTimer3.startTime == null || autoTimer2.endTime == null || !autoTimer3.startTime.before(autoTimer2.endTime)) {
								return;
							}
						}
						if (autoTimer3.endTime != null && autoTimer3.endTime.after(serverDate)) {
							if (!arrayList.contains(Integer.valueOf(autoTimer3.computeKey())) && autoTimer3.computeKey() != num.intValue()) {
								log(android.support.v4.media.c_2.c("Add timer notification ").append(autoTimer3.computeKey()).toString(), false, false, false);
								int computeKey = autoTimer3.computeKey();
								Date date = autoTimer3.startTime;
								Date serverDate2 = getServerDate();
								if (date.before(serverDate2)) {
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(serverDate2);
									calendar.add(13, 5);
									date = calendar.getTime();
								}
								Intent intent = new Intent(getContext(false), NotificationAlarmReceiver.class);
								intent.putExtra("timerid", computeKey);
								intent.putExtra("action", "NOTIFY");
								androidx.appcompat.widget.s_2.d(new StringBuilder().append("Adding title "), autoTimer3.title, false, false, false);
								intent.putExtra("title", autoTimer3.title);
								String str;
								if (autoTimer3.name != null && autoTimer3.name.length() != 0) {
									if (autoTimer3.description != null && autoTimer3.description.length() != 0) {
										if (!autoTimer3.description.equals(autoTimer3.name)) {
											if (autoTimer3.name.contains(autoTimer3.description)) {
												str = autoTimer3.name;
											} else if (autoTimer3.description.contains(autoTimer3.name)) {
												str = autoTimer3.description;
											} else {
												str = autoTimer3.name + " " + autoTimer3.description;
											}
										} else {
											str = autoTimer3.name;
											if (str == null) {
												str = "";
											}
										}
									} else {
										str = autoTimer3.name;
										if (str == null) {
											str = "";
										}
									}
								} else {
									str = autoTimer3.description;
									if (str == null) {
										str = "";
									}
								}
								intent.putExtra("desc", str);
								intent.putExtra("start", EpgDatabaseHelper.getTimestampFormat().format(date.getTime()));
								if (autoTimer3.endTime != null) {
									intent.putExtra("end", EpgDatabaseHelper.getTimestampFormat().format(autoTimer3.endTime.getTime()));
								}
								PendingIntent broadcast2 = PendingIntent.getBroadcast(getContext(false), computeKey, intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728);
								activeTimersById.put(Integer.valueOf(computeKey), autoTimer3);
								AlarmManager alarmManager2 = (AlarmManager) getContext(false).getSystemService("alarm");
								log(androidx.appcompat.widget.s_2.b("Adding notification alarm ID ", computeKey, " Timer: ").append(autoTimer3.title).append(" Time: ").append(EpgDatabaseHelper.getTimestampFormat().format(date.getTime())).toString(), false, false, false);
								setAlarm(alarmManager2, date, broadcast2);
							}
							autoTimer2 = autoTimer3;
						}
					}
				}
			}
		}
	}

	public final int getThemeResourceId(int i) {
		WeakReference<Activity> obj = activityRef;
		if (obj == null || obj.get() == null) {
			return 0;
		}
		if (!cache2.containsKey(i)) {
			cache2.put(i, activityRef.get().getTheme().obtainStyledAttributes(new int[]{i}).getResourceId(0, 0));
		}
		return ((Integer) cache2.get(i)).intValue();
	}

	public final CopyOnWriteArrayList getTimerList() {
		if (listeners2 == null) {
			listeners2 = new CopyOnWriteArrayList();
			listeners2.addAll(EpgDatabaseHelper.toAutoTimers(database.getTimers(0)));
		}
		return listeners2;
	}

	public final void addCancelAlarm(int i, Date date) {
		int i2 = i;
		Date date2 = date;
		Intent intent = new Intent(getContext(false), NotificationAlarmReceiver.class);
		intent.putExtra("timerid", i2);
		intent.putExtra("action", "CANCEL");
		PendingIntent broadcast = PendingIntent.getBroadcast(getContext(false), i2 + 1000, intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728);
		AlarmManager alarmManager = (AlarmManager) getContext(false).getSystemService("alarm");
		log(androidx.appcompat.widget.s_2.b("Adding notification cancel alarm ID ", i2, ": ").append(EpgDatabaseHelper.getTimestampFormat().format(date.getTime())).toString(), false, false, false);
		setAlarm(alarmManager, date2, broadcast);
	}

	public final void addFilter(String str) {
		if (str != null && str.length() > 0) {
			if (!str.endsWith("/")) {
				str = android.support.v4.media.c_2.b(str, "/");
			}
			str = str.replace("'", "").replace("\"", "");
			PathHistory locations = getLocations(null, false, false);
			if (!locations.paths.contains(str)) {
				locations.paths.add(str);
				database.saveLocations(locations, PreferencesManager.init(getContext(false)).getOtherProfileId());
			}
		}
	}

	public final String getString3(int i) {
		WeakReference weakReference = contextRef;
		if (weakReference != null && weakReference.get() != null) {
			return ((Context) contextRef.get()).getString(i);
		}
		WeakReference weakReference2 = activityRef;
		if (weakReference2 != null && weakReference2.get() != null) {
			return ((Activity) activityRef.get()).getString(i);
		}
		Context context = ContentFragment.mainActivity;
		if (context != null) {
			return context.getString(i);
		}
		return "";
	}

	public final void addPropertyListener(PropertyChangeListener propertyChangeListener) {
		listeners.size();
		if (!listeners.contains(propertyChangeListener)) {
			for (int size = listeners.size() - 1; size >= 0; size--) {
				if (listeners.get(size).getClass().equals(propertyChangeListener.getClass())) {
					listeners.remove(size);
				}
			}
			listeners.add(propertyChangeListener);
		}
	}

	public final Integer getGenreCategory(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		if (attributes == null) {
			attributes = new HashMap();
			attributes.put("Information", Integer.valueOf(32));
			attributes.put("Magazin", Integer.valueOf(34));
			attributes.put("Boulevardmagazin", Integer.valueOf(34));
			attributes.put("Reportage", Integer.valueOf(32));
			attributes.put("Infotainment", Integer.valueOf(32));
			attributes.put("Wetter", Integer.valueOf(32));
			attributes.put("Kurznachrichten", Integer.valueOf(32));
			attributes.put("Boulevard-Magazin", Integer.valueOf(34));
			attributes.put("Dokutainment", Integer.valueOf(34));
			attributes.put("Doku-Reihe", Integer.valueOf(34));
			attributes.put("Reportagereihe", Integer.valueOf(34));
			attributes.put("Service", Integer.valueOf(34));
			attributes.put("Scripted", Integer.valueOf(128));
			attributes.put("Reality", Integer.valueOf(128));
			attributes.put("Scripted Reality", Integer.valueOf(128));
			attributes.put("Reality-TV", Integer.valueOf(128));
			attributes.put("Reality-Doku", Integer.valueOf(128));
			attributes.put("Krankenhaus-Serie", Integer.valueOf(128));
			attributes.put("Reality-Dokusoap", Integer.valueOf(128));
			attributes.put("Doku-Soap", Integer.valueOf(128));
			attributes.put("Doku-Serie", Integer.valueOf(128));
			attributes.put("Doku-Experiment", Integer.valueOf(128));
			attributes.put("Dokumentation", Integer.valueOf(128));
			attributes.put("Arzt-Serie", Integer.valueOf(128));
			attributes.put("Telenovela", Integer.valueOf(128));
			attributes.put("Late Night Show", Integer.valueOf(48));
			attributes.put("Show", Integer.valueOf(48));
			attributes.put("Musikshow", Integer.valueOf(48));
			attributes.put("Quiz-Show", Integer.valueOf(48));
			attributes.put("Clipshow", Integer.valueOf(48));
			attributes.put("Casting-Show", Integer.valueOf(48));
			attributes.put("Gala", Integer.valueOf(51));
			attributes.put("Talk", Integer.valueOf(51));
			attributes.put("Crime-Serie", Integer.valueOf(17));
			attributes.put("Fantasy", Integer.valueOf(19));
			attributes.put("Fantastisch", Integer.valueOf(19));
			attributes.put("Mystery", Integer.valueOf(19));
			attributes.put("Science-Fiction", Integer.valueOf(19));
			attributes.put("Komödie", Integer.valueOf(20));
			attributes.put("Romantic Comedy", Integer.valueOf(22));
			attributes.put("Fernsehfilm", Integer.valueOf(16));
			attributes.put("Fernsehserie", Integer.valueOf(16));
			attributes.put("Spielfilm", Integer.valueOf(16));
			attributes.put("Thriller", Integer.valueOf(17));
			attributes.put("Thriller-Serie", Integer.valueOf(17));
			attributes.put("Comedy", Integer.valueOf(20));
			attributes.put("Drama", Integer.valueOf(21));
			attributes.put("Dramedy", Integer.valueOf(21));
			attributes.put("Action", Integer.valueOf(17));
			attributes.put("Action-Serie", Integer.valueOf(17));
			attributes.put("Krimi", Integer.valueOf(17));
			attributes.put("Krimi-Serie", Integer.valueOf(17));
			attributes.put("Abenteuer", Integer.valueOf(18));
			attributes.put("Western", Integer.valueOf(18));
			attributes.put("Monumentalfilm", Integer.valueOf(23));
			attributes.put("Sitcom", Integer.valueOf(131));
			attributes.put("Wissensmagazin", Integer.valueOf(144));
			attributes.put("Koch-Doku", Integer.valueOf(165));
			attributes.put("Kochshow", Integer.valueOf(165));
			attributes.put("Sport", Integer.valueOf(64));
			attributes.put("Zeichentrick", Integer.valueOf(80));
			attributes.put("Animation", Integer.valueOf(80));
			attributes.put("Familie", Integer.valueOf(80));
			attributes.put("Märchenfilm", Integer.valueOf(80));
			attributes.put("Kinderfilm", Integer.valueOf(80));
			attributes.put("Familienfilm", Integer.valueOf(80));
		}
		if (!attributes.containsKey(str) && str.contains("-")) {
			return (Integer) attributes.get(str.substring(str.indexOf("-") + 1));
		}
		if (!attributes.containsKey(str) && str.contains(" ")) {
			return (Integer) attributes.get(str.substring(str.indexOf(" ") + 1));
		}
		return (Integer) attributes.get(str);
	}
}
