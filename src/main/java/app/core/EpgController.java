package app.core;

import app.database.EpgDatabaseHelper;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import g.FtpReply;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import l5.DataReader;
import m5.ApiHandler;
import org.apache.log4j.Logger;
import app.prefs.PreferencesManager;
import s6.DateFormatter;
import app.adapters.NameLookupSpinnerAdapter;
import u6.FtpClient;
import u6.FtpFile;
import app.timer.AutoTimer;
import app.model2.PathHistory;
import app.model2.Range;
import app.model2.ServiceBouquet;

public final class EpgController {
	public static final DateFormatter timeFormat = DateFormatter.getInstance("HH:mm:ss", new Locale("de"));
	public static boolean debugEnabled = false;
	public static final CopyOnWriteArrayList<String> logLines = new CopyOnWriteArrayList<>();
	public static boolean bouquetsLoading = false;
	public static boolean eventsLoading = false;
	public static boolean coversLoading = false;
	public static NameLookupSpinnerAdapter cache = null;
	public static EpgController instance = null;
	public static boolean debugMode = false;
	public static boolean excludeBouquets = false;
	public static boolean alarmsSuspended = false;
	public static boolean autoUpdateEnabled = false;
	public static boolean getDatabaseHelper = false;
	public static boolean isLegacyBuild = false;
	public static boolean dvbPlayer = false;
	public static boolean dvbPlayerAlt = false;
	public static boolean autotimerPending = false;
	public static boolean huaweiBuild = false;
	public static boolean iptvPlayer = false;
	public static boolean genreLoaded = false;
	public static boolean darkDialog = false;
	public static String currentHost = null;
	public static final HashMap notificationIds = new HashMap();
	public static final HashMap activeTimersById = new HashMap();
	public static HashMap defaultServices = null;
	public static final ArrayList excludedTimerIds = new ArrayList();
	public static int logQueueLimit = 1000;
	public static ApiHandler dataHandler = null;
	public static Logger log = null;
	public static int counter = 0;
	public static String lastMessage = null;
	public ThreadPoolExecutor executor;
	public ThreadPoolExecutor backgroundExecutor;
	public String themeName;
	public ServiceBouquet currentService;
	public CopyOnWriteArrayList<AutoTimer> listeners2;
	public PathHistory locations;
	public boolean isBusy;
	public DreamTimelineView timelineView;
	public DreamMagazineView magazineView;
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock;
	public StreamCheckTask streamCheckTask;
	public boolean bouquetsUpdating;
	public List<Range> entries;
	public HashMap attributes;
	public final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
	public final HashMap channelMap = new HashMap();
	public final HashMap cache2 = new HashMap();
	public final HashMap lookupMap = new HashMap();
	public DataReader connection = null;
	public boolean connected = false;
	public EpgDatabaseHelper database = null;
	public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList<ServiceBouquet> autoUpdate = new CopyOnWriteArrayList<>();
	public WeakReference<Context> contextRef = null;
	public Date lastUpdate = null;
	public WeakReference<Activity> activityRef = null;
	public boolean busy = false;
	public final HashMap cache3 = new HashMap();
	public Boolean demoMode = null;

	public EpgController(Context context, boolean z) {
		new HashMap();
		instance = this;
		if (context != null) {
			this.contextRef = new WeakReference<>(context);
			if ((context instanceof Activity) || z) {
				this.activityRef = new WeakReference<>((Activity) context);
				this.contextRef = new WeakReference<>(this.activityRef.get().getBaseContext());
			}
		}
		if (context == null || context.getResources() == null || context.getApplicationInfo() == null) {
			setLoggingEnabled(context, debugMode);
		} else {
			setLoggingEnabled(context, "1".equals(context.getString(de.zenrotec.dreamepg.premium.R.string.dbg)));
			try {
				boolean zEndsWith = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.endsWith("_debug");
				this.busy = zEndsWith;
				if (!debugMode) {
					setLoggingEnabled(context, zEndsWith);
				}
			} catch (Exception e) {
			}
		}
		// Build variants are told apart by their version code resource
		if (context != null && context.getResources() != null && context.getApplicationInfo() != null) {
			dvbPlayer = "10".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "18".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			dvbPlayerAlt = "15".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "16".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			autotimerPending = "11".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			huaweiBuild = "12".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "14".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "17".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			iptvPlayer = "20".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			genreLoaded = "21".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "22".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "23".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			getDatabaseHelper = "32".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			alarmsSuspended = "7".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || getDatabaseHelper || dvbPlayer || autotimerPending || iptvPlayer;
			autoUpdateEnabled = "7".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || getDatabaseHelper;
			isLegacyBuild = "8".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "9".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || isVersionC() || huaweiBuild || dvbPlayerAlt || genreLoaded;
		}
		if (!this.busy) {
			PreferencesManager.init(this.contextRef.get()).getBoolean2("debug_ext", false);
		}
		darkDialog = PreferencesManager.init(this.contextRef.get()).getBoolean2("logToFileNew", false);
		if (context != null) {
			EpgDatabaseHelper epgDatabaseHelper = new EpgDatabaseHelper(context);
			this.database = epgDatabaseHelper;
			try {
				epgDatabaseHelper.writableDatabase = epgDatabaseHelper.getWritableDatabase();
				epgDatabaseHelper.setWriteAheadLoggingEnabled(true);
			} catch (Exception e) {
				logException("Exception getting writable database", e);
			}
			initialize(context);
		}
	}

	// Offsets from -3000 to 3000 ms in steps of 25 ms
	public static ArrayList delayLabels() {
		ArrayList arrayList = new ArrayList();
		for (int i = -3000; i <= 3000; i += 25) {
			arrayList.add(i + " ms");
		}
		return arrayList;
	}

	public static ArrayList delayValues() {
		ArrayList arrayList = new ArrayList();
		for (int i = -3000; i <= 3000; i += 25) {
			arrayList.add(Integer.valueOf(i));
		}
		return arrayList;
	}

	public static Context applyLanguage(Context context) {
		try {
			Configuration configuration = new Configuration();
			String string2 = PreferencesManager.init(context).getString2("language_id", "");
			if (string2 == null || string2.length() == 0) {
				// No language stored yet: derive it from the system locale, falling back to English
				String language = Locale.getDefault().getLanguage();
				string2 = "de".equalsIgnoreCase(language) ? "de" : "it".equalsIgnoreCase(language) ? "it" : "pt".equalsIgnoreCase(language) ? "pt" : "fr".equalsIgnoreCase(language) ? "fr" : "pl".equalsIgnoreCase(language) ? "pl" : "es".equalsIgnoreCase(language) ? "es" : "nl".equalsIgnoreCase(language) ? "nl" : "ru".equalsIgnoreCase(language) ? "ru" : "sk".equalsIgnoreCase(language) ? "sk" : "en";
				log("Setting language to load: ".concat(string2), false, false, false);
				PreferencesManager.init(context).putString("language_id", string2);
			}
			log("Loading language: " + string2, false, false, false);
			Locale locale = new Locale(string2);
			Locale.setDefault(locale);
			int i = Build.VERSION.SDK_INT;
			configuration.setLocale(locale);
			if (context != null && context.getResources() != null) {
				if (i >= 24) {
					context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
					return context.createConfigurationContext(configuration);
				}
				context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
			}
			return context;
		} catch (Exception e) {
			logException("Exception in updateLanguage", e);
			return context;
		}
	}

	public static double getScreenSizeInch(Activity activity) {
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			float heightInch = displayMetrics.heightPixels / displayMetrics.ydpi;
			float widthInch = displayMetrics.widthPixels / displayMetrics.xdpi;
			return Math.sqrt(heightInch * heightInch + widthInch * widthInch);
		} catch (Exception e) {
			logException("Error in getScreenSizeInch", e);
			return 0.0d;
		}
	}

	public static boolean isTrustedInstaller(Application application) {
		String installerPackageName = application.getPackageManager().getInstallerPackageName(application.getPackageName());
		boolean z = (getOrCreateInstance(application).isAmazonType() || getOrCreateInstance(application).isHuaweiType()) && PreferencesManager.getInstance().getBoolean2("TRUSTED", true);
		return (installerPackageName != null && installerPackageName.length() != 0 && !installerPackageName.contains("aptoide") && !installerPackageName.contains("xiaomi") && !installerPackageName.contains("org.mozilla.firefox") && !installerPackageName.contains("com.ghisler") && !installerPackageName.contains("org.telegram") && !installerPackageName.startsWith("ru.")) || z;
	}

	public static String joinWithSlash(ArrayList arrayList) {
		StringBuilder sb = new StringBuilder();
		Iterator it = arrayList.iterator();
		while (it.hasNext()) {
			String str = (String) it.next();
			if (sb.length() != 0) {
				sb.append(" / ");
			}
			sb.append(str);
		}
		return sb.toString();
	}

	// Reduces a channel name to an upper-case key without quality tags, regional suffixes and punctuation
	public static String normalizeChannelName(String str, boolean z) {
		String result = "";
		if (str != null) {
			String upper = str.toUpperCase();
			if (upper.contains(".") && upper.lastIndexOf(".") == upper.length() - 3) {
				upper = upper.substring(0, upper.lastIndexOf("."));
			}
			if (upper.endsWith(" HD")) {
				upper = upper.substring(0, upper.lastIndexOf(" HD"));
			}
			if (upper.endsWith(" SD")) {
				upper = upper.substring(0, upper.lastIndexOf(" SD"));
			}
			if (upper.endsWith(" FHD")) {
				upper = upper.substring(0, upper.lastIndexOf(" FHD"));
			}
			if (upper.contains(" ") && upper.lastIndexOf(" ") == upper.length() - 3) {
				upper = upper.substring(0, upper.lastIndexOf(" "));
			}
			if (upper.endsWith(" HD")) {
				upper = upper.substring(0, upper.lastIndexOf(" HD"));
			}
			if (upper.endsWith(" FHD")) {
				upper = upper.substring(0, upper.lastIndexOf(" FHD"));
			}
			String normalized = (upper.endsWith(" SD") ? upper.substring(0, upper.lastIndexOf(" SD")) : upper).replace(" K\u00d6LN", "")
					.replace("SWR FERNSEHEN", "SWR").replace("BR FERNSEHEN", "BR").replace(" S\u00dcD", "")
					.replace(" NORD", "").replace("NDR FS", "NDR").replace(" BONN", "").replace(" SACHSEN", "")
					.replace(" S-ANHALT", "").replace(" TH\u00dcRINGEN", "").replace(" WIEN", "")
					.replace(" NIEDER\u00d6STERREICH", "").replace(" OBER\u00d6STERREICH", "")
					.replace(" K\u00c4RNTEN", "").replace(" SALZBURG", "").replace(" STEIERMARK", "")
					.replace(" TIROL", "").replace(" VORARLBERG", "").replace(" BURGENLAND", "").replace(" EINS", "1")
					.replace(" ZWEI", "2").replace("RTLII", "RTL2").replace("RTL II", "RTL2")
					.replace(" BRANDENBURG", "").replace(" NIEDERSACHSEN", "").replace("DISNEY CHANNEL", "DISNEY")
					.replace(" BERLIN", "").replace(" RP", "").replace(" BW", "").replace(" MV", "").replace(" NDS", "")
					.replace("PROSIEBEN", "PRO7").replace(" DEUTSCHLAND", "").replace("RTL TELEVISION", "RTL")
					.replace("WDR HD", "WDR").replace("SERVUS TV", "SERVUS").replace("SERVUSTV", "SERVUS")
					.replace("/", "").replace("'", "").replace(".", "").replace("-", "").replace("_", "")
					.replace(" ", "");
			if (z) {
				normalized = normalized.replace("CHANNEL", "");
				if (normalized.endsWith("JR")) {
					normalized = normalized.substring(0, normalized.lastIndexOf("JR"));
				}
				if (normalized.endsWith("EN")) {
					normalized = normalized.substring(0, normalized.lastIndexOf("EN"));
				}
			}
			result = normalized.toUpperCase().trim();
		}
		return result;
	}

	public static String joinWithSpace(List<String> list) {
		StringBuilder sb = new StringBuilder();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			String str = (String) it.next();
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(str);
		}
		return sb.toString();
	}

	// Moves all files sharing the base name of the given file into the target folder via FTP rename
	public static boolean moveRemoteFile(String str, String str2) {
		boolean zC = false;
		log(androidx.appcompat.widget.s_2.a("Singleton: Start moving file: ", str, " to ", str2), false, false, false);
		DreamEpgConnection dreamEpgConnection = DreamEpgConnection.getInstance();
		dreamEpgConnection.model = "";
		ArrayList arrayList = new ArrayList();
		String strSubstring = str.substring(0, str.lastIndexOf("/") + 1);
		String strSubstring2 = str.substring(str.lastIndexOf("/") + 1);
		String strSubstring3 = str.substring(str.lastIndexOf("."));
		String strB = strSubstring2.replace(strSubstring3, ".");
		if (!str2.endsWith("/")) {
			str2 = android.support.v4.media.c_2.b(str2, "/");
		}
		FtpClient ftpClientOpenFtpConnection = dreamEpgConnection.openFtpConnection();
		if (ftpClientOpenFtpConnection != null) {
			try {
				if (DreamEpgConnection.isHttpSuccess(ftpClientOpenFtpConnection.changeDirectory(strSubstring))) {
					for (FtpFile ftpFile : ftpClientOpenFtpConnection.listFiles(null)) {
						if (ftpFile.type != 1) {
							String str3 = ftpFile.name;
							if (str3 == null) {
								str3 = "";
							}
							String strReplaceAll = str3.replaceAll("[^A-Za-z0-9._ ()\\[\\]]", "");
							if (strB == null) {
								strB = "";
							}
							if (strReplaceAll.startsWith(strB.replaceAll("[^A-Za-z0-9._ ()\\[\\]]", ""))) {
								arrayList.add(ftpFile.name);
							}
						}
					}
					boolean renameFailed = false;
					Iterator it = arrayList.iterator();
					while (it.hasNext()) {
						String str4 = (String) it.next();
						String strB2 = strSubstring + str4;
						String strB3 = str2 + str4;
						log("Moving file: " + strB2 + " -> " + strB3, false, false, false);
						int iI = ftpClientOpenFtpConnection.sendCommand("RNFR", strB2);
						if (!(iI >= 300 && iI < 400) || !FtpReply.isPositiveCompletion(ftpClientOpenFtpConnection.sendCommand("RNTO", strB3))) {
							renameFailed = true;
							break;
						}
					}
					if (renameFailed) {
						log("Rename failed", false, false, false);
					} else {
						zC = arrayList.size() > 0;
					}
				}
			} catch (IOException unused) {
			}
		}
		log(android.support.v4.media.c_2.c("Singleton: Move result ").append(Boolean.valueOf(zC).toString()).toString(), false, false, false);
		return zC;
	}

	public static boolean wakeBoxIfNeeded(String str) {
		if (!DreamEpgConnection.getInstance().checkConnection(PreferencesManager.getInstance().getString2("edittext_host_internal", ""))) {
			DreamEpgConnection.getInstance().setLastError("ENETUNREACH");
			return false;
		}
		if (DreamEpgConnection.getInstance().playService(str) || !DreamEpgConnection.getInstance().isPoweredOn()) {
			return true;
		}
		log("Box is in standby. Waking up...", false, false, false);
		DreamEpgConnection.getInstance().setPowerState(5);
		return DreamEpgConnection.getInstance().playService(str);
	}

	public static String httpGet(int i, String str) {
		if (str == null) {
			return null;
		}
		HttpURLConnection httpURLConnection = null;
		try {
			httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
			httpURLConnection.setConnectTimeout(i);
			httpURLConnection.setReadTimeout(i);
			httpURLConnection.connect();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
			StringBuffer stringBuffer = new StringBuffer();
			while (true) {
				String line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				stringBuffer.append(line);
			}
			return stringBuffer.toString();
		} catch (Exception e) {
			log("Exception" + e.getMessage(), false, false, false);
			return null;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	public static String joinAndTruncate(String str, String str2, int i) {
		if (str == null || str.length() == 0) {
			str = str2;
		} else if (str2 != null && str2.length() != 0 && !str2.equals(str)) {
			str = android.support.v4.media.g_2.a(str, " ", str2);
		}
		if (str != null && str.length() > i && i != 0) {
			str = str.substring(0, i);
		}
		return str == null ? "" : str.equalsIgnoreCase("N/A") ? "" : str;
	}

	public static Point getScreenSize(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return point;
	}
}
