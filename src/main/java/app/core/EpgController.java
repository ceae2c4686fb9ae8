/*
 * Central singleton holding the app's shared state: the variant flags, weak Context and Activity
 * references, an EpgDatabaseHelper, the bouquet, timer, location and theme caches, and the
 * registered PropertyChangeListeners. getOrCreateInstance builds or refreshes it and installs SSL
 * handling. The constructor derives the static variant flags from the app_version_code resource
 * and opens the database. Update methods fetch data through the DreamEpgConnection singleton (web
 * requests, FTP, SSH), save it in the database, refresh the matching cache and then call runTask
 * with an event name. Most helpers read settings through PreferencesManager and log through the
 * static log method.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.BackupRestoreDialog;
import app.ContentFragment;
import app.adapters.NameLookupSpinnerAdapter;
import app.autotimer.SearchCriteria;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.dialogs.DataPolicyDialog;
import app.dialogs.TranscodingDialog;
import app.epg.EpgEventHandler;
import app.epg.LocationHandler;
import app.epg.RemoteControlHandler;
import app.epg.ResultState;
import app.epg.TagHandler;
import app.epg.TimerXmlHandler;
import app.model2.ChannelRef;
import app.model2.DefaultService;
import app.model2.EpgEvent;
import app.model2.Folder;
import app.model2.PathHistory;
import app.model2.Range;
import app.model2.RecordingInfo;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.ServiceGroup;
import app.model2.SourceInfo;
import app.model2.TimerName;
import app.model2.Timestamped;
import app.prefs.BouquetDataPreference;
import app.prefs.PreferencesManager;
import app.prefs.ScreenStateReceiver;
import app.search.SearchQuery;
import app.tasks.AndroidTvStreamTask;
import app.tasks.DeleteMovieTask;
import app.tasks.ImportTask;
import app.tasks.MovieLinkTask;
import app.tasks.StreamTask;
import app.tasks.TaskManager;
import app.tasks.ZapTask;
import app.timer.AutoTimer;

import com.thebluealliance.spectrum.SpectrumPreference;
import de.duenndns.ssl.MemorizingTrustManager;
import de.mindpipe.android.logging.log4j.LogConfigurator;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.NotificationAlarmReceiver;
import de.zenrotec.dreamepg.TimePreference;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import app.tasks.StreamCommand;
import app.player.CastManager;
import model.ConnectionState;

/**
 * Final class whose live object sits in the static instance field; the constructor overwrites that
 * field, so building a second object replaces the singleton for every caller.
 */
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public final class EpgController {
	// Formats the time prefix of each line kept in logLines, e.g. 20:15:03, using a German locale.
	public static final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss", new Locale("de"));
	public static boolean debugEnabled = false;
	// Recent log lines with a time prefix, written by log() and joined by getLogText. log() drops
	// the oldest entry once more than 200 are held, so at most 201 remain. The list is
	// copy-on-write so readers can iterate while other threads log.
	public static final CopyOnWriteArrayList<String> logLines = new CopyOnWriteArrayList<>();
	public static boolean bouquetsLoading = false;
	public static boolean eventsLoading = false;
	public static boolean coversLoading = false;
	public static NameLookupSpinnerAdapter cache = null;
	// The singleton. getOrCreateInstance replaces it when it is null or when its database helper
	// is null, which is the case when it was built without a Context.
	public static EpgController instance = null;
	// Debug logging switch set by setLoggingEnabled; together with darkDialog it makes
	// isPremiumOrTrial true, which lets log() write to logcat and logLines.
	public static boolean debugMode = false;
	// Copied from the extended_logging preference whenever setLoggingEnabled turns logging on;
	// left unchanged when logging is turned off.
	public static boolean excludeBouquets = false;
	// Variant flag set in the constructor. When true, updateTimerAlarms does nothing, acquireLocks
	// skips the Wi-Fi lock, and the log tag and log file name change.
	public static boolean alarmsSuspended = false;
	public static boolean autoUpdateEnabled = false;
	// Variant flag set in the constructor for version code 32 and returned by isTimelineEnabled;
	// despite its name it holds no helper.
	public static boolean getDatabaseHelper = false;
	public static boolean isLegacyBuild = false;
	public static boolean dvbPlayer = false;
	public static boolean dvbPlayerAlt = false;
	public static boolean autotimerPending = false;
	public static boolean huaweiBuild = false;
	public static boolean iptvPlayer = false;
	public static boolean genreLoaded = false;
	// File logging switch read from the logToFileNew preference on every constructor run; when
	// true, log() also writes through log4j into getLogFilePath.
	public static boolean darkDialog = false;
	// Absolute path of the app's files directory with a trailing slash. getOrCreateInstance sets
	// it once from the first non-null Context, and getLogFilePath prefixes it.
	public static String currentHost = null;
	// Maps a search request title to the notification id executeSearchRequests used for it, so a
	// new result for the same title replaces its old notification.
	public static final HashMap notificationIds = new HashMap();
	// Timer key to AutoTimer for every notification alarm that updateTimerAlarms has scheduled.
	// The key is also the PendingIntent request code, so the alarm can be cancelled later.
	public static final HashMap activeTimersById = new HashMap();
	// Lazy cache of the default_services table keyed by service reference. getDefaultService fills
	// it on first use, and all instances share it.
	public static HashMap defaultServices = null;
	// Timer keys that updateTimerAlarms must not schedule notifications for.
	public static final ArrayList excludedTimerIds = new ArrayList();
	// Despite its name, the running counter for new search notification ids. executeSearchRequests
	// increments it before use, so the first id handed out is 1001.
	public static int logQueueLimit = 1000;
	public static LogConfigurator dataHandler = null;
	public static Logger log = null;
	// Number of locations the last FTP scan in getLocations found that were not yet among the
	// visible stored locations.
	public static int counter = 0;
	public static String lastMessage = null;
	// Pool returned by getThreadPool; replaced with a fresh pool when more than 90 of its threads
	// are busy.
	public ThreadPoolExecutor executor;
	public ThreadPoolExecutor backgroundExecutor;
	public String themeName;
	public ServiceBouquet currentService;
	// Cached timers read from the database. getTimerList fills it lazily, and updateTimers and
	// refreshTimerCache replace it with a new list object.
	public CopyOnWriteArrayList<AutoTimer> listeners2;
	// Cached locations last read by getLocations or reloadLocations; isBusy records whether that
	// read included hidden locations.
	public PathHistory locations;
	// Despite its name, this is the readHidden flag the cached locations were loaded with.
	// getLocations reloads when a caller asks for the other value.
	public boolean isBusy;
	public DreamTimelineView timelineView;
	public DreamMagazineView magazineView;
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock;
	// The stream check started last by startStreamCheck; it is cancelled when a new check starts
	// and cleared when the task finishes.
	public StreamCheckTask streamCheckTask;
	// True while loadBouquets refreshes the lists; saveBouquetData, clearServiceListeners and
	// reloadBouquets leave the bouquet list alone while it is set.
	public boolean bouquetsUpdating;
	// Genre code table built by getGenreName. Each Range holds a code in start and a string
	// resource id in end, and codes missing from the table are appended as they are met.
	public List<Range> entries;
	// Genre name to genre code map built on first use by getGenreCategory.
	public HashMap attributes;
	public final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
	public final HashMap channelMap = new HashMap();
	// Theme attribute id to resolved resource id. getThemeDrawable and getThemeResourceId share
	// it, and clearCaches empties it when the theme changes.
	public final HashMap cache2 = new HashMap();
	// Integer-keyed cache shared by getThemeColor (attribute id to colour) and getOverviewEvents
	// (list key to built list).
	public final HashMap lookupMap = new HashMap();
	// Trust manager installed by initSsl. It is null until SSL setup has succeeded, and
	// getOrCreateInstance retries the setup while it is null.
	public MemorizingTrustManager connection = null;
	// Guard set by updateTimers while a timer update runs, so a second call during that time only
	// logs and returns.
	public boolean connected = false;
	public EpgDatabaseHelper database = null;
	// Bouquets shown to the user, loaded by refreshLimitedBouquets. The free version keeps only
	// the first entry, and some variants remove excluded bouquets.
	public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList<>();
	// Full bouquet list from the last refresh, copied before the free-version cut and the
	// exclusions; findServiceId searches it.
	public final CopyOnWriteArrayList<ServiceBouquet> autoUpdate = new CopyOnWriteArrayList<>();
	public WeakReference<Context> contextRef = null;
	// Time of the first hourly slot built by the last getOverviewEvents run.
	public Date lastUpdate = null;
	public WeakReference<Activity> activityRef = null;
	// True when the installed versionName ends with _debug, as read in the constructor.
	public boolean busy = false;
	// Services grouped by their normalized name
	public final HashMap servicesByName = new HashMap();
	// Cached result of isDemoMode; null until the first call.
	public Boolean demoMode = null;
	public static boolean pendingRestart = false;

	// Builds the controller and registers it at once as the singleton; z tells it to treat the
	// context as an Activity. Order matters: logging flags first, then the variant flags from the
	// version code resource, then preferences, then the database. initialize runs last and only
	// refreshes the references, because instance is already set.
	public EpgController(Context context, boolean z) {
		new HashMap();
		instance = this;
		if (context != null) {
			this.contextRef = new WeakReference<>(context);
			// An Activity is kept in activityRef, and contextRef is pointed at its base context.
			// With z set, the context is cast to Activity, so it must be one.
			if ((context instanceof Activity) || z) {
				this.activityRef = new WeakReference<>((Activity) context);
				this.contextRef = new WeakReference<>(this.activityRef.get().getBaseContext());
			}
		}
		// Without resources or application info the current debugMode is kept; otherwise the dbg
		// resource value "1" switches logging on.
		if (context == null || context.getResources() == null || context.getApplicationInfo() == null) {
			setLoggingEnabled(context, debugMode);
		} else {
			setLoggingEnabled(context, "1".equals(context.getString(de.zenrotec.dreamepg.premium.R.string.dbg)));
			try {
				// A versionName ending in _debug can switch logging on but never switches off a
				// dbg-enabled setting, because it only applies while debugMode is still false.
				// Errors from the package lookup are ignored.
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
			// Each flag compares the version code resource with fixed values; e.g. code 18 sets
			// dvbPlayer, which in turn makes alarmsSuspended true a few lines below.
			dvbPlayer = "10".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "18".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			dvbPlayerAlt = "15".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "16".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			autotimerPending = "11".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			huaweiBuild = "12".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "14".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "17".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			iptvPlayer = "20".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			genreLoaded = "21".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "22".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "23".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			getDatabaseHelper = "32".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code));
			// These combined flags read dvbPlayer, autotimerPending, iptvPlayer,
			// getDatabaseHelper, huaweiBuild, dvbPlayerAlt and genreLoaded, so they must stay
			// after the lines that set those flags.
			alarmsSuspended = "7".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || getDatabaseHelper || dvbPlayer || autotimerPending || iptvPlayer;
			autoUpdateEnabled = "7".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || getDatabaseHelper;
			isLegacyBuild = "8".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || "9".equals(getString3(de.zenrotec.dreamepg.premium.R.string.app_version_code)) || isVersionC() || huaweiBuild || dvbPlayerAlt || genreLoaded;
		}
		if (!this.busy) {
			PreferencesManager.init(getContext(false)).getBoolean2("debug_ext", false);
		}
		// File logging follows the logToFileNew preference; log() reads this flag on every call.
		darkDialog = PreferencesManager.init(getContext(false)).getBoolean2("logToFileNew", false);
		if (context != null) {
			// The helper is assigned before it is opened, so database is non-null whenever a
			// context was given, even if opening fails. Write-ahead logging lets readers work
			// during writes.
			EpgDatabaseHelper epgDatabaseHelper = new EpgDatabaseHelper(context);
			this.database = epgDatabaseHelper;
			try {
				epgDatabaseHelper.database = epgDatabaseHelper.getWritableDatabase();
				epgDatabaseHelper.setWriteAheadLoggingEnabled(true);
			} catch (Exception e) {
				logException("Exception getting writable database", e);
			}
			// instance already points at this object here, so initialize only fills the references
			// if they are still empty.
			initialize(context);
		}
	}

	// Offsets from -3000 to 3000 ms in steps of 25 ms
	public static ArrayList delayLabels() {
		// Produces 241 labels, (3000 - (-3000)) / 25 + 1, running "-3000 ms", "-2975 ms" … "3000
		// ms"; index k matches index k of delayValues.
		ArrayList arrayList = new ArrayList();
		for (int i = -3000; i <= 3000; i += 25) {
			arrayList.add(i + " ms");
		}
		return arrayList;
	}

	// Same sequence as delayLabels but as integers, so a selected label position maps to its
	// millisecond value; e.g. position 120 is -3000 + 120 * 25 = 0.
	public static ArrayList<Integer> delayValues() {
		ArrayList arrayList = new ArrayList();
		for (int i = -3000; i <= 3000; i += 25) {
			arrayList.add(Integer.valueOf(i));
		}
		return arrayList;
	}

	// Applies the stored language_id to the process default locale and to the context's resources.
	// From API 24 it also returns a new configuration context, so callers must use the returned
	// context; on older versions the resources are updated in place and the given context is
	// returned. Any exception is logged and the input context is returned.
	public static Context applyLanguage(Context context) {
		try {
			Configuration configuration = new Configuration();
			String string2 = PreferencesManager.init(context).getString2("language_id", "");
			if (string2 == null || string2.length() == 0) {
				// No language stored yet: derive it from the system locale, falling back to English
				String language = Locale.getDefault().getLanguage();
				string2 = "de".equalsIgnoreCase(language) ? "de" : "it".equalsIgnoreCase(language) ? "it" : "pt".equalsIgnoreCase(language) ? "pt" : "fr".equalsIgnoreCase(language) ? "fr" : "pl".equalsIgnoreCase(language) ? "pl" : "es".equalsIgnoreCase(language) ? "es" : "nl".equalsIgnoreCase(language) ? "nl" : "ru".equalsIgnoreCase(language) ? "ru" : "sk".equalsIgnoreCase(language) ? "sk" : "en";
				log("Setting language to load: ".concat(string2), false, false, false);
				// The detected language is stored, so later changes to the system locale no longer
				// affect the app.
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

	// Diagonal in inches from pixel size over pixel density per axis. Example: 1080 x 1920 at 420
	// dpi gives 2.57 and 4.57 inches and a diagonal of about 5.24. Returns 0 if the display cannot
	// be read.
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

	// True when an installer package is recorded and matches none of the listed substrings or the
	// prefix, or when the app-type check matches and the TRUSTED preference is on (default true).
	// A missing or empty installer name counts as false unless that override applies.
	public static boolean isTrustedInstaller(Application application) {
		String installerPackageName = application.getPackageManager().getInstallerPackageName(application.getPackageName());
		boolean z = (getOrCreateInstance(application).isAmazonType() || getOrCreateInstance(application).isHuaweiType()) && PreferencesManager.getInstance().getBoolean2("TRUSTED", true);
		return (installerPackageName != null && installerPackageName.length() != 0 && !installerPackageName.contains("aptoide") && !installerPackageName.contains("xiaomi") && !installerPackageName.contains("org.mozilla.firefox") && !installerPackageName.contains("com.ghisler") && !installerPackageName.contains("org.telegram") && !installerPackageName.startsWith("ru.")) || z;
	}

	// Joins strings with " / ". A separator is only written once the builder holds text, so
	// leading empty strings add nothing: ["", "A", "B"] gives "A / B". Elements that are not
	// Strings fail the cast.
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
		// Null gives an empty string. The steps run in order on the upper-cased name, so each
		// suffix rule sees the output of the previous one.
		String result = "";
		if (str != null) {
			String upper = str.toUpperCase();
			// Drops a dot plus two trailing characters: "ARD.DE" becomes "ARD", while "SAT.1 HD"
			// keeps its dot because the dot is not third from the end.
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
			// Drops a final two-character word, after which the quality suffix checks run again:
			// "RTL HD AT" loses " AT" here and " HD" on the next step, giving "RTL".
			if (upper.contains(" ") && upper.lastIndexOf(" ") == upper.length() - 3) {
				upper = upper.substring(0, upper.lastIndexOf(" "));
			}
			if (upper.endsWith(" HD")) {
				upper = upper.substring(0, upper.lastIndexOf(" HD"));
			}
			if (upper.endsWith(" FHD")) {
				upper = upper.substring(0, upper.lastIndexOf(" FHD"));
			}
			// Regional and channel-family words are removed or shortened anywhere in the name.
			// Then slash, apostrophe, dot, hyphen, underscore and spaces are dropped, so
			// "PROSIEBEN" becomes "PRO7" and "SAT.1" becomes "SAT1".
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
			// The aggressive form used by getServicesByName also removes CHANNEL and one trailing
			// JR and EN.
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
		// Splits the source into directory (with slash), file name and extension. The prefix is
		// the file name with its extension replaced by a dot, so "/hdd/movie/Show.ts" matches
		// Show.ts, Show.ts.meta and Show.eit in /hdd/movie/. The source must contain a dot, or
		// substring throws.
		boolean zC = false;
		log("Singleton: Start moving file: " + str + " to " + str2, false, false, false);
		DreamEpgConnection dreamEpgConnection = DreamEpgConnection.getInstance();
		// Clears the connection's stored result text before the FTP work.
		dreamEpgConnection.model = "";
		ArrayList arrayList = new ArrayList();
		String strSubstring = str.substring(0, str.lastIndexOf("/") + 1);
		String strSubstring2 = str.substring(str.lastIndexOf("/") + 1);
		String strSubstring3 = str.substring(str.lastIndexOf("."));
		String strB = strSubstring2.replace(strSubstring3, ".");
		if (!str2.endsWith("/")) {
			str2 = str2 + "/";
		}
		FTPClient ftpClientOpenFtpConnection = dreamEpgConnection.connectFtp();
		if (ftpClientOpenFtpConnection != null) {
			try {
				// Files are collected only after the change into the source directory succeeds;
				// directory entries (FTP type 1) are skipped.
				if (DreamEpgConnection.isHttpSuccess(ftpClientOpenFtpConnection.cwd(strSubstring))) {
					for (FTPFile ftpFile : ftpClientOpenFtpConnection.listFiles(null)) {
						if (ftpFile.getType() != 1) {
							String str3 = ftpFile.getName();
							if (str3 == null) {
								str3 = "";
							}
							// Both names are reduced to letters, digits, dot, underscore, space,
							// parentheses and brackets before the prefix test, so names containing
							// other characters still match.
							String strReplaceAll = str3.replaceAll("[^A-Za-z0-9._ ()\\[\\]]", "");
							if (strB == null) {
								strB = "";
							}
							if (strReplaceAll.startsWith(strB.replaceAll("[^A-Za-z0-9._ ()\\[\\]]", ""))) {
								arrayList.add(ftpFile.getName());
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
						// A rename needs an intermediate 3xx reply to RNFR and a positive
						// completion reply to RNTO. The first failure stops the loop, leaving
						// files already moved in the target folder.
						int iI = ftpClientOpenFtpConnection.sendCommand("RNFR", strB2);
						if (!(iI >= 300 && iI < 400) || !FTPReply.isPositiveCompletion(ftpClientOpenFtpConnection.sendCommand("RNTO", strB3))) {
							renameFailed = true;
							break;
						}
					}
					if (renameFailed) {
						log("Rename failed", false, false, false);
					} else {
						// Success needs at least one matching file and every rename done; an
						// IOException leaves the result false.
						zC = arrayList.size() > 0;
					}
				}
			} catch (IOException unused) {
			}
		}
		log(new StringBuilder("Singleton: Move result ").append(Boolean.valueOf(zC).toString()).toString(), false, false, false);
		return zC;
	}

	// Returns false and records ENETUNREACH, which translateNetworkError turns into the
	// no-connection text, when the configured host is unreachable. Otherwise it returns true once
	// the service plays, or when the box is awake even though playing failed. Only a box in
	// standby gets power state 5 and one more play attempt.
	public static boolean wakeBoxIfNeeded(String str) {
		if (!DreamEpgConnection.getInstance().checkConnection(PreferencesManager.getInstance().getString2("edittext_host_internal", ""))) {
			DreamEpgConnection.getInstance().setStatus("ENETUNREACH");
			return false;
		}
		if (DreamEpgConnection.getInstance().playService(str) || !DreamEpgConnection.getInstance().isInStandby()) {
			return true;
		}
		log("Box is in standby. Waking up...", false, false, false);
		DreamEpgConnection.getInstance().setPowerState(5);
		return DreamEpgConnection.getInstance().playService(str);
	}

	// GETs the URL with i milliseconds for both the connect and read timeouts and returns the body
	// with line breaks removed; e.g. lines "a" and "b" give "ab". A null URL or any failure
	// returns null. The finally block disconnects the connection.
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

	// Joins two parts with a space unless the second is empty or equal to the first, cuts the
	// result to i characters when i is non-zero, and maps N/A (any case) to an empty string.
	// Examples: ("Title", "Sub", 7) gives "Title S"; (null, null, 0) gives "".
	public static String joinAndTruncate(String str, String str2, int i) {
		if (str == null || str.length() == 0) {
			str = str2;
		} else if (str2 != null && str2.length() != 0 && !str2.equals(str)) {
			str = str + " " + str2;
		}
		if (str != null && str.length() > i && i != 0) {
			str = str.substring(0, i);
		}
		return str == null ? "" : str.equalsIgnoreCase("N/A") ? "" : str;
	}

	// Usable display size in pixels, without system decorations.
	public static Point getScreenSize(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return point;
	}

  /**
   * Send key to box
   */
  public static boolean sendRemoteKey(Context context, ChannelRef channel,
      boolean longPress, String message) {
    // Works in two modes. With a message, one character is typed by repeated number-key presses;
    // otherwise the channel's path is sent as a key code. Only the key-code mode can set success,
    // so the typing mode returns false. When message is null, channel must be non-null.
    boolean success = false;
    if (channel != null) {
      log("Singleton: Remote control: " + channel.title, false, false, false);
    } else if (message != null) {
      log("Singleton: Remote control: " + message, false, false, false);
    }

    DreamEpgConnection conn = DreamEpgConnection.getInstance();

    if (message != null) {
      ArrayList<String> codes = new ArrayList();
      // Characters reachable by repeated presses of each number key
      HashMap<String, String> map = new HashMap();
      // The German layout adds umlauts to keys 3, 7 and 9. The map keys are the key codes sent to
      // the box.
      if (PreferencesManager.getInstance().getString2("language_id", "de").equals("de")) {
        map.put("2", " 1.:;/-_^#§%");
        map.put("3", "abcä2ABCÄ");
        map.put("4", "def3DEF");
        map.put("5", "ghi4GHI");
        map.put("6", "jkl5JKL");
        map.put("7", "mnoö6MNOÖ");
        map.put("8", "pqrsß7PQRSß");
        map.put("9", "tuvü8TUVÜ");
        map.put("10", "wxyz9WXYZ");
        map.put("11", "0,?!&@=*\'+\"()$~<>");
      } else {
        map.put("2", " 1.:;/-_^#§%");
        map.put("3", "abc2ABC");
        map.put("4", "def3DEF");
        map.put("5", "ghi4GHI");
        map.put("6", "jkl5JKL");
        map.put("7", "mno6MNO");
        map.put("8", "pqrsß7PQRSß");
        map.put("9", "tuv8TUV");
        map.put("10", "wxyz9WXYZ");
        map.put("11", "0,?!&@=*\'+\"()$~<>");
      }

      // Finds the key whose character set contains the message and the number of extra presses.
      // "b" is at index 1 of key 3, so key 3 is sent twice; "ß" is at index 4 of key 8, giving
      // five presses. When several sets match, the last one in map iteration order wins.
      int numKeys = 0;
      String keyNum = null;
      for (Map.Entry<String, String> e : map.entrySet()) {
        if (((String) e.getValue()).contains(message)) {
          keyNum = ((String) e.getKey());
          numKeys = ((String) e.getValue()).indexOf(message);
        }
      }

      for (int i = 0; i < numKeys + 1; i++) {
        codes.add(keyNum);
      }

      // Wait before pressing the same key again so the box starts a new character
      if (codes.size() > 0 && conn.hostAddress != null
          && ((String) codes.get(0)).equals(conn.hostAddress)) {
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException localInterruptedException) {
        }
      }

      for (String numCheck : codes) {
        conn.queryXml("/web/remotecontrol?command=" + numCheck, new RemoteControlHandler());
        // The connection's hostAddress field is reused to remember the key last sent; the same-key
        // check above reads it on the next call.
        conn.hostAddress = (numCheck);
      }

    } else {

        String path = channel.path;
        // Exit codes 174 and 102 are interchangeable. remote_exit_102 "2" forces 174; "1", or a
        // device model starting with the listed prefix, forces 102; anything else sends 174.
        if (path != null && (path.equals("174") || path.equals("102"))) {
          if (PreferencesManager.getInstance().getString2("remote_exit_102", "").equals("2")) {
              path = "174";
          } else if (
              PreferencesManager.getInstance().getString2("remote_exit_102", "").equals(
                  "1") || PreferencesManager.init(context)
                  .getString2("devicemodel",
                      "").toLowerCase().startsWith("spark")) {
              path = "102";
          } else {
              path = "174";
          }
        }
        // Play/pause codes 164 and 207 follow remote_playpause_164 the same way. Without a
        // setting, the device model decides: 164 for models in the list below, 207 for the rest.
        if (path != null && (path.equals("164") || path.equals("207"))) {
          if (PreferencesManager.getInstance().getString2("remote_playpause_164", "").equals("2")) {
              path = "207";
          } else if (PreferencesManager.getInstance().getString2("remote_playpause_164", "").equals(
              "1")) {
              path = "164";
          } else {
            // The model list is built once and kept on the connection, so later presses reuse it.
            if (conn.items == null) {
                conn.items = (new ArrayList<String>());
                conn.items.add("xp1000");
                conn.items.add("dm8000");
                conn.items.add("dm7080");
                conn.items.add("dm7020hd");
                conn.items.add("dm7020hdv2");
                conn.items.add("dm800sev2");
                conn.items.add("dm500hdv2");
                conn.items.add("dm820");
                conn.items.add("et7000mini");
                conn.items.add("et7x00");
                conn.items.add("et7000");
                conn.items.add("et7500");
                conn.items.add("et8x00");
                conn.items.add("et8000");
                conn.items.add("et8500");
                conn.items.add("et8500s");
                conn.items.add("et1x000");
                conn.items.add("et10000");
                conn.items.add("gbquadplus");
                conn.items.add("hd1100");
                conn.items.add("hd1200");
                conn.items.add("hd1265");
                conn.items.add("hd51");
                conn.items.add("hd500c");
                conn.items.add("hd2400");
                conn.items.add("wetekplay");
                conn.items.add("vg2000");
            }
            path = conn.items.contains(
                PreferencesManager.init(context).getString2("devicemodel", "")
                    .toLowerCase()) ? "164" : "207";
          }
        }

        // A long press adds type=long to the same request.
        String cmdUrl = "/web/remotecontrol?command=" + path;
        if (longPress) {
            cmdUrl = cmdUrl + "&type=long";
        }

        // Exactly one ResultState is expected. Its text becomes the connection's result text,
        // which getServerErrorMessage reads, and its flag becomes the return value.
        List responses = conn.queryXml(cmdUrl, new RemoteControlHandler());
        if ((responses != null) && (responses.size() == 1)) {
            conn.model = (((ResultState) responses.get(0)).text);
            log("RC command: " + channel.title + " -> " + conn.model, false, false,
                false);

            if (((ResultState) responses.get(0)).success) {
                success = true;
            }
        }

    }

    return success;
  }

  // Picon-name normalizer. It upper-cases, removes markers and punctuation, spells out umlauts, ß,
  // +, * and &, turns FHD DE or HD DE into HD, drops spaces and returns lower case. Examples:
  // "Movie+ HD" gives "movieplushd"; "Kanal FHD DE" gives "kanalhd". The name must not be null.
  public static String normalizeChannelName(String name) {
    name = name.toUpperCase().replace("[HD+]", "").replace("(06-20)", "").replace("_", "");
    name = name.replace("Ä", "AE").replace("Ö", "OE").replace("Ü", "UE").replace("(S)", "");
    name = name.replace("ß", "SS").replace("!", "").replace("/", "").replace("-", "");
    name = name.replace(".", "").replace("É", "E").replace("é", "e");
    name = name.replace("à", "a").replace("À", "A").replace("È", "E").replace("è", "e");
    name = name.replace("+", "plus").replace("*", "star").replace("&", "and");
    name = name.replace("[", "").replace("]", "").replace("(", "").replace(")", "");
    // FHD DE is replaced before HD DE so the longer marker is not half-matched; any remaining "
    // DE" is dropped.
    name = name.replace("FHD DE", "HD").replace("HD DE", "HD").replace(" DE", "");
    name = name.replace(" ", "");

    return name.toLowerCase();
  }

  // Picks a localized message for the connection's last result text by upper-case substring
  // checks, in this order: 403, 401, 412, SSL handshake, unknown host, unreachable or null
  // pointer, EOF or refused, file not found, socket timeout, UNKNOWN. The first hit wins. For 401
  // and file-not-found the text depends on whether authentication is enabled. Anything else shows
  // the generic text plus the raw result, passed through translateNetworkError.
  public static String getServerErrorMessage(Context context) {
    String message;

    if (DreamEpgConnection.getInstance().model != null) {

      if (DreamEpgConnection.getInstance().model.toUpperCase().contains("403/")) {
        message = context.getString(de.zenrotec.dreamepg.premium.R.string.server_forbidden);
      } else if (DreamEpgConnection.getInstance().model.toUpperCase().contains("401/")) {
        if (PreferencesManager.init(context)
            .getBoolean2("check_useauthentication_internal", false)) {
          message =
              context.getString(de.zenrotec.dreamepg.premium.R.string.check_user_password);
        } else {
          message = context.getString(
              de.zenrotec.dreamepg.premium.R.string.check_user_password_needlogin);
        }
      } else if (DreamEpgConnection.getInstance().model.toUpperCase().contains("412/")) {
        message = context
            .getString(de.zenrotec.dreamepg.premium.R.string.check_user_password_token);
      } else if (DreamEpgConnection.getInstance().model.toUpperCase().contains("SSLHANDSHAKE")) {
        message = context.getString(de.zenrotec.dreamepg.premium.R.string.server_msg_ssl);
      } else if (DreamEpgConnection.getInstance().model.toUpperCase()
          .contains("UNKNOWNHOSTEXCEPTION")) {
        message = context
            .getString(de.zenrotec.dreamepg.premium.R.string.server_unknownhost_msg);
      } else if ((DreamEpgConnection.getInstance().model.toUpperCase()
          .contains("EHOSTUNREACH")) || DreamEpgConnection.getInstance().model.toUpperCase()
          .contains(
          "NULLPOINTEREXCEPTION")) {
        message = context.getString(de.zenrotec.dreamepg.premium.R.string.server_unreachable_msg);
      } else if ((DreamEpgConnection.getInstance().model.toUpperCase()
          .contains("EOFEXCEPTION")) || DreamEpgConnection.getInstance().model.toUpperCase()
          .contains(
          "ECONNREFUSED")) {
        message = context.getString(de.zenrotec.dreamepg.premium.R.string.server_msg_https);
      } else if (DreamEpgConnection.getInstance().model.toUpperCase()
          .contains("FILENOTFOUNDEXCEPTION")) {
        if (PreferencesManager.init(context)
            .getBoolean2("check_useauthentication_internal", false)) {
          message =
              context.getString(de.zenrotec.dreamepg.premium.R.string.check_user_password);
        } else {
          message = context.getString(
              de.zenrotec.dreamepg.premium.R.string.check_user_password_needlogin);
        }
      } else if (DreamEpgConnection.getInstance().model.toUpperCase()
          .contains("SOCKETTIMEOUTEXCEPTION")) {
        message = context
            .getString(de.zenrotec.dreamepg.premium.R.string.server_unreachable_port_msg);
      } else if (DreamEpgConnection.getInstance().model.equalsIgnoreCase("UNKNOWN")) {
        message = context.getString(de.zenrotec.dreamepg.premium.R.string.server_unreachable_msg);
      } else {
        message = context.getString(de.zenrotec.dreamepg.premium.R.string.please_check_data) + " "
            + DreamEpgConnection.getInstance().model;
        message = translateNetworkError(context, message);

      }
    } else {
      message = context.getString(de.zenrotec.dreamepg.premium.R.string.please_check_data) + " "
          + DreamEpgConnection.getInstance().model;
      message = translateNetworkError(context, message);
    }

    return message;
  }

  // Only legacy builds on API 23+ check the storage permission. A denied state (-1) starts the
  // request with request code 1 and returns false; the answer arrives in the activity's permission
  // callback. All other cases return true.
  public static boolean checkStoragePermission(Activity activity) {
    if ((isLegacyBuild) && (Build.VERSION.SDK_INT >= 23) && (
        activity != null) && (
        activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == -1)) {
      activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
      return false;
    }

    return true;
  }

  // While casting, the user is asked to restart by hand. Otherwise the process is ended: a
  // MainActivity is relaunched through an alarm, while any other or missing activity just exits
  // with code 0.
  public static void restartApplication(Activity activity) {
    if (getOrCreateInstance(activity).isChromeRestartNeeded()) {
      try {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity,
                getOrCreateInstance(activity).getDialogTheme());
        builder.setTitle(de.zenrotec.dreamepg.premium.R.string.chrome_restart_title);
        builder.setMessage(de.zenrotec.dreamepg.premium.R.string.chrome_restart_msg);
        builder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.ok, null);
        final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
      } catch (Exception localException) {
      }

    } else {
      // Prefers the singleton's current activity over the one passed in.
      Activity currentActivity = getOrCreateInstance(null).getActivity();
      if (currentActivity != null) {
          activity = currentActivity;
      }

      if (activity != null) {
        if ((activity instanceof MainActivity)) {
            // 67108864 is FLAG_ACTIVITY_CLEAR_TOP on the intent and, from API 31, FLAG_IMMUTABLE
            // on the PendingIntent, which that platform level requires.
            activity.getIntent().addFlags(67108864);
          int flags = 0;
          if (Build.VERSION.SDK_INT >= 31) {
              flags = 67108864;
          }
          PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
              new Intent(activity.getIntent()), flags);
          debugEnabled = false;
          AlarmManager alarmManager =
              (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
          // Type 1 is RTC: the copy of the launch intent fires 200 ms from now, after System.exit
          // has ended this process.
          alarmManager.set(1, System.currentTimeMillis() + 200L, pendingIntent);
          System.exit(2);
        } else {
          log("Restart cancelled, not right activity", false, false, false);
          System.exit(0);
        }

      } else {
        log("Restart cancelled, no activity", false, false, false);
        System.exit(0);
      }
    }
  }

  // Returns the first visible row for a ListView, the first completely visible item for a
  // RecyclerView, and 0 otherwise. A RecyclerView's layout manager must be a StatefulLayoutManager
  // or the cast fails.
  public static int getFirstVisiblePosition2(View view) {
    if ((view instanceof ListView)) {
        return ((ListView) view).getFirstVisiblePosition();
    }
    if ((view instanceof RecyclerView)) {
      RecyclerView list = (RecyclerView) view;
      if (list.getLayoutManager() != null) {
          return ((StatefulLayoutManager) list.getLayoutManager())
              .findFirstCompletelyVisibleItemPosition();
      }
    }
    return 0;
  }

  // Returns the timers running right now: keepCount not 1, start before now and end after now.
  // Example: a timer from 20:00 to 21:00 is kept at 20:30 and dropped at 21:05. Null input gives
  // an empty list.
  public static ArrayList<AutoTimer> filterActiveItems(List list) {
    Date now = new Date();
    ArrayList res = new ArrayList();
    if (list != null) {
      Iterator iterator = list.iterator();

      // Each do-while rejects the current timer and fetches the next one, acting as a continue;
      // the loop only ends through the return on an exhausted iterator.
      while (true) {
        AutoTimer timer;
        do {
          do {
            do {
              do {
                  if (!iterator.hasNext()) {
                      return res;
                  }

                  timer = (AutoTimer) iterator.next();
              } while (timer.keepCount == 1);
            } while (timer.startTime == null);
          } while (!timer.startTime.before(now));
        } while (timer.endTime == null);

          if (timer.endTime.after(now)) {
              res.add(timer);
          }
      }
    } else {
      return res;
    }
  }

  // Starts target as a fresh task and finishes the caller; failures are logged.
  public static void restartActivity(Activity activity, Class target) {
    try {
      log("Restarting app and starting class " + target.getSimpleName(), false, false, false);
      Intent newIntent = new Intent(activity, target);
      // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, so target becomes the only
      // activity of the task.
      newIntent.addFlags(268468224);
      activity.startActivity(newIntent);
      activity.finish();
    } catch (Exception ex) {
      logException("Exception restarting app", ex);
    }
  }

  // Returns the text between the first opening tag and the first closing tag after it, trimmed:
  // "<v> 5 </v>" with tag v gives "5". Returns null when either tag is missing.
  public static String extractTagContent(String text, String tag) {
    try {
      if ((text != null) && (text.contains("<" + tag + ">"))) {
        // The + 2 skips the angle brackets around the tag name.
        String result = text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2);
        if (result.contains("</" + tag + ">")) {
            return result.substring(0, result.indexOf("</" + tag + ">")).trim();
        }
      }
    } catch (Exception ex) {
      log(new StringBuilder("Exception in getFromContent ").append(ex.getMessage()).toString(), false,
          false, false);
    }
    return null;
  }

  // Milliseconds between the device's default zone and the configured zone at this instant,
  // computed once and kept in EpgDatabaseHelper.cachedCount. Example: device at UTC+2 and
  // configured UTC+1 give 7,200,000 - 3,600,000 = 3,600,000. An error caches 0.
  public static int getTimeZoneOffset() {
    if (EpgDatabaseHelper.cachedCount == null) {
      try {
        Date date = new Date();

        int offset1 = getTimeZone().getOffset(date.getTime());
        int offset2 = TimeZone.getDefault().getOffset(date.getTime());
          EpgDatabaseHelper.cachedCount = Integer.valueOf(offset2 - offset1);
      } catch (Exception ex) {
          EpgDatabaseHelper.cachedCount = Integer.valueOf(0);
      }
    }

    return EpgDatabaseHelper.cachedCount;
  }

  // Cuts a title before an SxxEyy marker and before the first parenthesis, each time also dropping
  // the character in front. "Show - S01E02 Part" gives "Show -" and "Film (2020)" gives "Film". A
  // marker or parenthesis at position 0 makes substring throw, and the title is returned as far as
  // it was processed. Null gives "".
  public static String stripEpisodeSuffix(String title) {
      try {
          if (title == null) {
              return "";
          }
          Matcher matcher = Pattern.compile("S[0-9][0-9]E[0-9][0-9]").matcher(title);
          if (matcher.find()) {
              title = matcher.replaceAll("XXXXXX");
              title = title.substring(0, title.indexOf("XXXXXX") - 1);
          }

          if (title.contains("(")) {
              title = title.substring(0, title.indexOf("(") - 1);
          }
      } catch (Exception localException) {
      }

      return title;
  }

  // Asks the box to show a message. Type and timeout go into the query unchanged; the text is
  // URL-encoded. The result text and success are handled like the key path of sendRemoteKey.
  public static boolean sendMessage(int type, int timeout, String message) {
    boolean success = false;
    DreamEpgConnection conn = DreamEpgConnection.getInstance();

    String cmdUrl = "web/message?text=" + DreamEpgConnection.urlEncode(message) + "&type=" + type
        + "&timeout=" + timeout;

    List responses =
        conn.queryXml(cmdUrl, new LocationHandler("e2simplexmlresult", 1));

    if ((responses != null) && (responses.size() == 1)) {
        conn.model = (((ResultState) responses.get(0)).text);
      log("Send message to: " + message + " -> " + conn.model, false, false, false);

        if (((ResultState) responses.get(0)).success) {
            success = true;
        }
    }

    return success;
  }

  // Appends the exception's string form and message, and logs at error level only when an
  // exception is given; it never forces output past the logging switches.
  public static void logException(String message, Throwable ex) {
    String text = message;
    text += ex != null ? " - Exception: " + ex + " " + ex.getMessage() : "";
    log(text, false, ex != null, false);
  }

  // Errors while showing, e.g. for a finishing activity, are swallowed.
  public static void showDialog(int messageId, int message2Id, Activity activity, int theme) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
    builder.setTitle(messageId);
    builder.setMessage(message2Id);
    builder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.ok, null);

    Dialog dialog = builder.create();

    try {
      dialog.show();
    } catch (Exception localException) {
    }
  }

  // Returns the only non-loopback IPv4 address if there is exactly one; otherwise the first that
  // is not one of the two fixed addresses, else the first found. Returns null when none exists or
  // enumeration fails.
  public static String getLocalIpAddress() {
    try {
      ArrayList intfs = new ArrayList();
      Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (enumNetworkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = (NetworkInterface) enumNetworkInterfaces.nextElement();
        Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
        while (enumInetAddress.hasMoreElements()) {
          InetAddress inetAddress = enumInetAddress.nextElement();
          if ((!inetAddress.isLoopbackAddress()) && ((inetAddress instanceof Inet4Address))) {
              intfs.add(inetAddress);
          }
        }

      }

      if (intfs.size() == 1) {
          return ((InetAddress) intfs.get(0)).getHostAddress();
      }
      if (intfs.size() > 0) {
        for (Iterator iterator = intfs.iterator(); iterator.hasNext(); ) {
          InetAddress addr = (InetAddress) iterator.next();
          if ((!addr.getHostAddress().equals("192.168.1.49")) && (
              !addr.getHostAddress().equals("192.168.49.1"))) {
              return addr.getHostAddress();
          }
        }
      }

      if (intfs.size() > 0) {
          return ((InetAddress) intfs.get(0)).getHostAddress();
      }
    } catch (Exception localException) {
    }
    return null;
  }

  // Exact alarm of type 0 (RTC_WAKEUP); from API 23 it may also fire while the device is idle.
  // Failures are only logged through the log4j logger, and only after log() has configured it.
  public static void setAlarm(AlarmManager manager, Date date, PendingIntent intent) {
    try {
      if (Build.VERSION.SDK_INT >= 23) {
        manager.setExactAndAllowWhileIdle(0, date.getTime(), intent);
      } else {
        manager.setExact(0, date.getTime(), intent);
      }
    } catch (Exception ex) {
      Category logger = log;
      if (logger != null) {
        logger.info("Exception in setAlarm", ex);
      }
    }
  }

  // Output needs darkDialog, debugMode (through isPremiumOrTrial) or force. The tag follows the
  // variant flags in a fixed order; error and trace pick the level and prefix. Memory lines are
  // kept only when a switch is on and trace is off; file output happens only when darkDialog is on
  // and trace is off. Empty or null messages skip logcat and memory but still reach the file
  // logger.
  public static void log(String message, boolean force, boolean error, boolean trace) {
    if (darkDialog || isPremiumOrTrial() || force) {
      if (message != null && message.length() > 0) {
        String tag;
        if (dvbPlayer || dvbPlayerAlt) {
          tag = "dreamPlayerDVB";
        } else if (autotimerPending || huaweiBuild) {
          tag = "dreamPlayerTVH";
        } else if (genreLoaded || iptvPlayer) {
          tag = "dreamPlayerIPTV";
        } else if (alarmsSuspended || isLegacyBuild) {
          tag = "dreamPlayer";
        } else {
          tag = "dreamEPG";
        }

        if (error) {
          Log.e(tag, "ERROR: " + message);
        } else if (trace) {
          Log.d(tag, "TRACE: " + message);
        } else {
          Log.i(tag, message);
        }

        // Keep the most recent lines in memory
        if (isPremiumOrTrial() && !trace) {
          CopyOnWriteArrayList lines = logLines;
          // Drops the oldest line before adding, keeping at most 201 entries.
          if (lines.size() > 200) {
            lines.remove(0);
          }
          lines.add(timeFormat.format(new Date()) + " " + message);
        }
      }

      if (darkDialog && !trace) {
        try {
          // log4j is configured on the first file write, with DEBUG root level, a 1 MiB maximum
          // file size and no logcat appender; the static log field then holds the logger.
          if (dataHandler == null) {
            dataHandler = new LogConfigurator();
            dataHandler.setFileName(getLogFilePath());
            dataHandler.setRootLevel(Level.DEBUG);
            dataHandler.setMaxFileSize(1048576L);
            dataHandler.setUseLogCatAppender(false);
            dataHandler.configure();
            log = Logger.getLogger(EpgController.class);
          }
          log.info(message);
        } catch (Exception localException) {
        }
      }
    }
  }

  // Returns the configured zone from the timezone preference. An empty value is replaced by the
  // device zone ID and stored, so later changes to the device zone no longer apply. Unknown IDs
  // yield GMT from TimeZone.getTimeZone.
  public static TimeZone getTimeZone() {
    String timeZone = PreferencesManager.getInstance().getString2("timezone", "");
    if (timeZone.length() == 0) {
      timeZone = TimeZone.getDefault().getID();
        PreferencesManager.getInstance().putString("timezone", timeZone);
    }

    return TimeZone.getTimeZone(timeZone);
  }

  // Disabling keeps the last excludeBouquets value.
  public static void setLoggingEnabled(Context context, boolean enabled) {
    debugMode = enabled;
    if (enabled) {
      excludeBouquets = PreferencesManager.init(context).getBoolean2("extended_logging", false);
    }
  }

  // Same as getOrCreateInstance(null), but when no context has ever been stored it logs an error
  // naming a caller further up the stack, to trace such calls.
  public static EpgController getInstance() {
    EpgController ctrl = getOrCreateInstance(null);

    if (ctrl.contextRef == null) {
        Log.e("dreamEPG",
            "!!!! getInstance without context !!!! " + Thread.currentThread().getStackTrace()[4]
                .getMethodName());
    }

    return ctrl;
  }

  public static EpgController getInstance(Context context) {
    return getOrCreateInstance(context);
  }

  // Port of the TV client per variant, first match wins: huaweiBuild or autotimerPending give
  // 6769, dvbPlayerAlt or dvbPlayer 6768, isZapOrExtra or iptvPlayer 6770, else 6767. The
  // getOrCreateInstance calls make sure the constructor has set the flags.
  public static int getRemotePort(Context ctx) {
    getOrCreateInstance(ctx);
    if (huaweiBuild) {
      return 6769;
    }

    getOrCreateInstance(ctx);
    if (autotimerPending) {
      return 6769;
    }

    getOrCreateInstance(ctx);
    if (dvbPlayerAlt) {
      return 6768;
    }

    getOrCreateInstance(ctx);
    if (dvbPlayer) {
      return 6768;
    }

    getOrCreateInstance(ctx);
    if (isZapOrExtra()) {
      return 6770;
    }

    getOrCreateInstance(ctx);
    if (iptvPlayer) {
      return 6770;
    }

    return 6767;
  }

  public static EpgController getOrCreateInstance(Context context) {
    // A missing instance, or one without a database because it was built without a Context, is
    // rebuilt; otherwise the existing one is reused.
    if ((instance == null) || (instance.database == null)) {
        instance = new EpgController(context, false);
    }

    // A passed Activity always becomes the current activity. contextRef is only set while still
    // empty, so the first stored context stays.
    if ((context instanceof Activity)) {
        instance.activityRef = new WeakReference((Activity) context);
    }

    if (instance.contextRef == null) {
        instance.contextRef = new WeakReference(context);
    }

    // currentHost is set once, from the first non-null context.
    if ((context != null) && (currentHost == null)) {
        currentHost = (context.getFilesDir().getAbsolutePath() + "/");
    }

    // SSL setup is retried on each call until initSsl has stored a trust manager, since it
    // declines some context types.
    if (!(instance.connection != null)) {
        instance.initSsl(context);
    }

    return instance;
  }

  // Fills {0} of the message resource with appname.
  public static void showAppNotInstalledDialog(Activity activity, String appname) {
    if (activity != null) {
      AlertDialog.Builder builder =
          new AlertDialog.Builder(activity,
              getOrCreateInstance(activity).getDialogTheme());
      builder.setTitle(de.zenrotec.dreamepg.premium.R.string.app_not_installed_title);
      String message = MessageFormat
          .format(activity.getString(
              de.zenrotec.dreamepg.premium.R.string.app_not_installed_msg),
              new Object[]{appname});
      builder.setMessage(message);
      builder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.close, null);

      Dialog dialog = builder.create();

      try {
        dialog.show();
      } catch (Exception localException) {
      }
    }
  }

	// Creates the singleton only if none exists, then fills the references the same way
	// getOrCreateInstance does, without the database check or SSL setup.
	public static void initialize(Context context) {
		if (instance == null)
			instance = new EpgController(context, true);
		
		if (context instanceof Activity )
			instance.activityRef = new WeakReference<Activity>((Activity) context);

		if (instance.contextRef == null)
			instance.contextRef = new WeakReference<Context>(context);
	}

	// Before API 23, permissions are granted at install, so this returns true; afterwards it
	// returns true unless WRITE_EXTERNAL_STORAGE is denied.
	@TargetApi(23)
	public static boolean hasAccessPermission(Activity activity) {
		int permission = PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= 23)
			permission = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");

		return permission != PackageManager.PERMISSION_DENIED;
	}

	// Like showDialog, but with the activity's default dialog theme; failures while showing are
	// logged.
	public static void showAlert(final int idTitle, final AppCompatActivity f, final int idMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(f);
		builder.setTitle(idTitle);
		builder.setMessage(idMessage);

		builder.setPositiveButton(R.string.ok, null);
		Dialog alertDialog = builder.create();
		try {
			alertDialog.show();
		} catch (Exception e) {
			log(new StringBuilder("Exception: ").append(e.getMessage()).toString(), false, false, false);
		}
	}

	// Opens the premium link from resources; when that fails and the app-type check matches, it
	// opens a fixed web address instead.
	public static void openPremiumLink(Activity a) {
		try {
			if (a != null)
				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.premium_link))));
		} catch (Exception e) {
			if (EpgController.getOrCreateInstance(a).isAmazonType()) {
				Uri marketUri = Uri.parse("http://www.amazon.de/dp/B00EQX8LDU");
				a.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			}
		}
	}

	// Downloads a newline-separated list of file names from the picon host on the calling thread.
	// Failing to open gives null; a read error after opening keeps the lines read so far.
	public static ArrayList<String> loadInternetFileList() {
		ArrayList<String> ret = null;
		try {
			log("Loading internet file list", false, false, false);
			InputStream in = new URL("http://picon-host.example/images/picons/2.0/filename.txt").openStream();
			try {
				ret = new ArrayList<String>();

				BufferedReader rd = new BufferedReader(new InputStreamReader(in));
				try {
					String s;
					// One list entry per line, without line separators.
					while ((s = rd.readLine()) != null)
						ret.add(s);

				} catch (Exception e) {
					logException("Exception readStream", e);
				} finally {
					rd.close();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logException("Exception loading internet file list", e);
			ret = null;
		}

		return ret;
	}

	// Errors while showing are swallowed.
	public static void showDataDialog(final android.app.Activity c, boolean isAdFree) {

		DataPolicyDialog dataDialog = new DataPolicyDialog();
		dataDialog.activity = c;
		dataDialog.adFree = isAdFree;

		try {
			dataDialog.show(c.getFragmentManager(), "fragment_data_dialog");
		} catch (Exception e) {

		}
	}

	// Null when no activity was stored or it has been garbage collected.
	public final Activity getActivity() {
		if (activityRef != null && activityRef.get() != null)
			return activityRef.get();

		return null;
	}

	// Maps actions 0 to 4 to power states 5, 6, 2, 4 and 3, and action 5 to a reboot over SSH.
	// Returns true when the power request returned at least one result or the SSH command
	// succeeded; other actions return false.
	public static boolean runAction(int action) {

		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		List<?> result;
		if (action == 0)
			result = connection.setPowerState(5);
		else if (action == 1)
			result = connection.setPowerState(6);
		else if (action == 2)
			result = connection.setPowerState(2);
		else if (action == 3)
			result = connection.setPowerState(4);
		else if (action == 4)
			result = connection.setPowerState(3);
		else if (action == 5)
			return connection.runSshCommand("shutdown -r now");
		else
			result = null;

		return result != null && result.size() > 0;
	}

	// Returns the LOCATION header of an SSDP reply whose status line starts with HTTP/1.1 200 OK,
	// or null. A missing header or parse error is caught and also gives null.
	public static String parseLocation(DatagramPacket rp) {
		try {
			SsdpResponse ssdp = new SsdpResponse(new String(rp.getData(), rp.getOffset(), rp.getLength()));
			String statusLine = (String) ssdp.statusLine;
			if (statusLine != null && statusLine.startsWith("HTTP/1.1 200 OK")) {
				ssdp.getHeader("st");
				String loc = ssdp.getHeader("location");
				if (loc.trim().length() > 0) {
					EpgController.log("LOCATION: " + loc, false, false, false);
					return loc;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	// Sends a playback command to the TV client at ip on the variant's port. SEEK with a position,
	// PAUSE and PLAY become fixed action names; any other command is sent as the action itself.
	// Returns true only for a reply starting with OK.
	public static boolean sendToAndroidTv(Activity c, String ip, String command, Integer position) {
		try {
			String url = "http://" + ip + ":" + getRemotePort(c);

			AndroidTvClient tvClient = new AndroidTvClient(url);
			tvClient.connect();

			if (command.equals("SEEK") && position != null) {
				tvClient.addParameter("action", "PLAY_MOVIE_POSITION");

				tvClient.addParameter("pos", position.toString());
			} else if (command.equals("PAUSE")) {
				tvClient.addParameter("action", "PLAY_MOVIE_PAUSE");

			} else if (command.equals("PLAY")) {
				tvClient.addParameter("action", "PLAY_MOVIE_PLAY");
			} else
				tvClient.addParameter("action", command);

			tvClient.flush();
			String result = tvClient.readResponse();

			log("Response: " + result, false, false, false);

			return result != null && result.startsWith("OK");

		} catch (Exception ex) {
			log(new StringBuilder("Exception while sending to Android TV ").append(ex.getMessage()).toString(), false, false, false);
		}

		return false;
	}

	// Creates dir + newDir over FTP first, so dir should end with a slash there. If that fails, it
	// runs mkdir over SSH on the same path, adding the slash if missing and quoting it for the
	// shell, and returns that result.
	public static boolean createFolder(String dir, String newDir) {

		log("Singleton: Start creating folder: " + dir + newDir, false, false, false);
		boolean ret = false;
		FTPClient c;
		c = DreamEpgConnection.getInstance().connectFtp();

		if (c != null) {
			try {
				if (DreamEpgConnection.isHttpSuccess(c.cwd(dir))) {
					// MKD is sent with the full path after changing into dir; any positive
					// completion reply counts as success.
					ret = FTPReply.isPositiveCompletion(c.sendCommand("MKD", dir + newDir));
				}
			} catch (IOException e) {
			}
		}
		log("Singleton: Creation result " + Boolean.valueOf(ret).toString(), false, false, false);
		if (!ret) {

			DreamEpgConnection connection = DreamEpgConnection.getInstance();
			String finalDir = dir;
			if (!finalDir.endsWith("/"))
				finalDir += "/";

			ret = connection.runSshCommand("mkdir " + shellQuote(finalDir + newDir));
			return ret;
		} else
			return ret;
	}

	// Wraps s in single quotes and writes each embedded quote as quote, backslash, quote, quote so
	// the shell rejoins it: it's becomes 'it'\''s'.
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// Returns the dialog even if showing it failed; null when there is no activity.
	public static ProgressDialog showProgressDialog(int ressource, Activity c, int theme) {

		if (c != null) {
			ProgressDialog dialog = new ProgressDialog(c, theme);
			dialog.setTitle(R.string.please_wait);
			dialog.setMessage(c.getString(ressource));
			try {
				dialog.show();
				dialog.getWindow().setGravity(Gravity.CENTER);
			} catch (Exception e) {
				EpgController.log("Exception showProgressDialog", false, false, false);
			}
			return dialog;
		}
		return null;
	}

	public static String getLogText() {
		final StringBuilder sb = new StringBuilder();
		for (String line : logLines) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}
	
	// Creates the low-importance, silent channel "default" that executeSearchRequests posts to.
	// NotificationChannel exists only from API 26, so callers must check the version first.
	@TargetApi(26)
	public static void initNotificationChannels(Context c) {
		try {
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
			if (notificationManager != null) {
				String channelId = "default";
				CharSequence channelName = c.getString(R.string.app_name);
				String description = c.getString(R.string.app_name);
				int importance = NotificationManager.IMPORTANCE_LOW;
	
				NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
				mChannel.setDescription(description);
				mChannel.setSound(null, null);
	
				notificationManager.createNotificationChannel(mChannel);
			}
		} catch (Exception e) {
			logException("Error in initNotificationChannels", e);
		}
	}

	// Uses the same flag order as the log tag in log(), so tag and file name match for each
	// variant.
	public static String getLogFileName() {
		if ( dvbPlayer || dvbPlayerAlt )
			return "dvbPlayer.log";
		else if (autotimerPending || huaweiBuild)
			return "tvhPlayer.log";
		else if (iptvPlayer || genreLoaded)
			return "iptvPlayer.log";
		else if (alarmsSuspended || isLegacyBuild)
			return "dreamPlayer.log";
		else
			return "dreamEPG.log";
	}

	// Legacy builds below API 29 write to the public Downloads folder; all others write to the
	// app's files directory held in currentHost.
	public static String getLogFilePath() {
		if (!isLegacyBuild || Build.VERSION.SDK_INT >= 29)
			return currentHost + getLogFileName();
		else
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + getLogFileName();
	}

	// Returns MAC addresses as upper-case hex pairs joined by colons, e.g. "0A:1B:2C:3D:4E:5F";
	// interfaces without a hardware address are skipped. wifiOnly limits the search to wlan0.
	public static ArrayList<String> getMacAddresses(boolean wifiOnly) {
		final ArrayList<String> returnList = new ArrayList<String>();
		try {
			// Allows network and disk access on the calling thread; the relaxed policy stays in
			// place for that thread afterwards.
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(threadPolicy);

			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.getName().equalsIgnoreCase("wlan0") || !wifiOnly) {
					final byte[] mac = intf.getHardwareAddress();
					final StringBuilder buf = new StringBuilder();
					if (mac != null) {
						for (byte aMac : mac) {
							buf.append(String.format("%02X:", aMac));
						}
						if (buf.length() > 0)
							buf.deleteCharAt(buf.length() - 1);
					}
					if (buf.toString().trim().length() > 0) {
						returnList.add(buf.toString());
					}
				}
			}
		} catch (Exception ex) {
			logException("MAC", ex);
		}
		return returnList;
	}

	// Looks up the MAC address of a reachable host in the kernel ARP table
	public static String getMacFromArpCache(String ip) throws IOException {
		// A ping with a 1 s timeout comes before the table read. Each line of /proc/net/arp is
		// split on spaces, with the IP first and the hardware address fourth. Returns the address
		// only in the xx:xx:xx:xx:xx:xx form, null otherwise. Lookup and ping errors propagate as
		// IOException.
		BufferedReader br = null;
		if (ip == null)
			return null;

		InetAddress address = InetAddress.getByName(ip);
		if (address != null && address.isReachable(1000)) {
			try {
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = br.readLine()) != null) {
					String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4 && ip.equals(splitted[0])) {
						String mac = splitted[3];
						if (mac.matches("..:..:..:..:..:.."))
							return mac;
						else
							return null;
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	// Today's prime time: hour and minute come from the prime_time preference (epoch millis),
	// default 20:15. Seconds are zeroed and the time zone comes from getTimeZone.
	public final GregorianCalendar getPrimeTime() {

		PreferencesManager p = PreferencesManager.init(getContext(false));
		long primeTime = p.getLong2("prime_time", 0);
		int hoursPrime = 20;
		int minutesPrime = 15;
		if (primeTime > 0) {
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(primeTime);
			hoursPrime = c.get(Calendar.HOUR_OF_DAY);
			minutesPrime = c.get(Calendar.MINUTE);
		}

		GregorianCalendar ret = new GregorianCalendar();
		ret.set(Calendar.MINUTE, minutesPrime);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MILLISECOND, 0);
		ret.set(Calendar.HOUR_OF_DAY, hoursPrime);

		ret.setTimeZone(EpgController.getTimeZone());

		return ret;
	}

	// Below API 21 the dialog window gets a transparent background.
	public static void fixDialogBackground(final Dialog dlg) {

		if (android.os.Build.VERSION.SDK_INT < 21 && dlg != null)
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	// From API 26 the service is started as a foreground service, which must then call
	// startForeground; on any error a plain startService is tried.
	public static void startServiceSafe(final Context c, final Intent i) {
		try {
			if ( Build.VERSION.SDK_INT >= 26 )
				c.startForegroundService(i);
			else
				c.startService(i);
		} catch (Exception e) {
			log("Exception in startService. Fallback.", false, false, false);

			try {
				c.startService(i);
			} catch (Exception et) {
				log("Exception in startService 2", false, false, false);
			}
		}
	}

	// Searches the folder tree for the direct parent of searchFolder
	public static Folder findFolder(ArrayList<Folder> entries, Folder searchFolder) {
		// Depth-first search through the tree; paths are expected to end in a slash.
		for (Folder entry : entries) {
			boolean foundLocally = false;
			// A direct parent leaves a remainder of one segment. Entry /hdd/ and folder
			// /hdd/movie/ leave "movie/", which has no slash before its final character.
			// /hdd/movie/a/ leaves "movie/a", so the search goes deeper.
			if (entry.path.length() > 0 && searchFolder.path.length() > 0 && searchFolder.path.startsWith(entry.path) && searchFolder.path.length() > entry.path.length()) {
				String relevant = searchFolder.path.substring(entry.path.length());
				foundLocally = !relevant.substring(0, relevant.length() - 1).contains("/");
			}

			if (foundLocally)
				return entry;
			else {
				Folder current = findFolder(entry.children, searchFolder);
				if (current != null)
					return current;
			}
		}

		return null;
	}

	// Appends the platform line separator after each line, including the last.
	public static String readAllLines(BufferedReader br) throws IOException {
		String line;
		StringBuilder builder = new StringBuilder();
		String separator = System.getProperty("line.separator");
		while ((line = br.readLine()) != null)
			builder.append(line).append(separator);
		return builder.toString();
	}

	// url is a template. Its <title> placeholder is replaced by the URL-encoded event title
	// without episode markers, or by the event name when the title is empty. Errors are swallowed.
	public static void openExternalPlayer(String url, final EpgEvent event, Activity a) {

		if (event != null) {
			try {
				String map = stripEpisodeSuffix(event.getTitle());
				if (map == null || map.trim().length() == 0)
					map = stripEpisodeSuffix(event.getName());

				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("<title>", DreamEpgConnection.urlEncode(map)))));
			} catch (Exception e) {
			}
		}
	}

	public static boolean startPlayback(String ipAddress, Activity c, boolean isExternal, String exception, final EpgEvent event) {

		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		return connection.openStreamPlayer(c, event, null, ipAddress, exception, isExternal);
	}

	// Loads a picon image from the picon host on the calling thread. The folder is phone,
	// phone_light for lightState, or tv for legacy builds once an instance exists. Returns null
	// for an empty name or any failure.
	public static Bitmap loadPicon(String filename, boolean lightState) {
		Bitmap b = null;
		
		if ( filename != null && filename.length() > 0 ) {

			try {
				String folder = "phone";
				if (lightState)
					folder = "phone_light";
				if (instance != null) {
					getInstance();
					if (isLegacyBuild)
						folder = "tv";
				}
				InputStream in = new URL("http://picon-host.example/images/picons/2.0/" + folder + "/" + filename).openStream();
				try {
					b = BitmapFactory.decodeStream(in);
				} finally {
					if (in != null)
						in.close();
				}
			} catch (Exception e) {
				logException("Exception loading picon", e);
				b = null;
			}
		}

		return b;
	}

	public static boolean playStream(ServiceEntry service, Activity c, boolean isExternal, final EpgEvent in) {

		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		String serviceRef = service.getReference();
		if (DreamEpgConnection.isStreamUrl(serviceRef)) {
			String name = service.serviceName2;
			String servicePath = service.parentRef;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			String finalStream = DreamEpgConnection.cleanIptvUrl(serviceRef, name);
			if (name != null && finalStream.endsWith(":" + name))
				finalStream = finalStream.substring(0, finalStream.lastIndexOf(":" + name));

			log("Stream URL: " + finalStream + "'", false, false, false);
			intent.setDataAndType(Uri.parse(finalStream), "video/*");

			return DreamEpgConnection.startStreamPlayer(intent, c, null, finalStream, null, null, in, isExternal, serviceRef, name, servicePath, true);
		}

		return connection.openStreamPlayer(c, in, serviceRef, null, service.serviceName2, isExternal);
	}

	// Only texts containing ENETUNREACH are replaced, by the no-connection message taken from c or
	// from the main activity; with neither it returns "". Null gives ""; other texts pass
	// unchanged.
	public static String translateNetworkError(Context c, String s) {
		if (s == null)
			return "";
		if (s.toUpperCase().contains("ENETUNREACH")) {
			if (c != null)
				return c.getString(R.string.no_connection_msg);
			else if (ContentFragment.mainActivity != null)
				return ContentFragment.mainActivity.getString(R.string.no_connection_msg);
			else
				return "";
		}

		return s;
	}

	// Below API 21, preferences without a click listener get one that clears the background of
	// their dialog; it returns false so normal click handling continues.
	public static void fixPreferenceDialog(final Preference p) {
		if (android.os.Build.VERSION.SDK_INT < 21 && p != null)
			if (p.getOnPreferenceClickListener() == null)
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (preference instanceof ListPreference)
							fixDialogBackground(((ListPreference) preference).getDialog());
						else if (preference instanceof EditTextPreference)
							fixDialogBackground(((EditTextPreference) preference).getDialog());
						else if (preference instanceof TimePreference)
							fixDialogBackground(((TimePreference) preference).getDialog());
						else if (preference instanceof SpectrumPreference)
							fixDialogBackground(((SpectrumPreference) preference).getDialog());
						else if (preference instanceof BouquetDataPreference)
							fixDialogBackground(((BouquetDataPreference) preference).getDialog());

						return false;
					}
				});
	}

	// Current time shifted back by getTimeZoneOffset; with a one-hour offset, 21:00 on the device
	// becomes 20:00.
	public static Date getServerDate() {
		return new Date(new Date().getTime() - getTimeZoneOffset());
	}

	// Maps normalized picon keys to the real file names, so "My_Channel_HD.png" gets the key
	// "mychannelhd.png". A later file with the same key overwrites an earlier one.
	public static HashMap<String, String> buildPiconMap(ArrayList<String> files) {
		HashMap<String, String> piconMap = new HashMap<String, String>();
		if (files != null) {
			for (String str : files)
				piconMap.put(normalizeChannelName(str.toLowerCase().replace(".png", "")) + ".png", str);
		}

		return piconMap;
	}

	// Tries keys in order: the normalized name; digits before hd moved behind it and alt_ removed;
	// two name renames; all digits removed; hd dropped before .png; finally the other normalizer
	// in lower case. For "Sport1 HD" that gives sport1hd.png, sporthd1.png, sporthd.png,
	// sport.png, then sport1.png. Returns the first hit or null.
	public static String findPicon(String channelname, Map<String, String> files) {
		String filename = normalizeChannelName(channelname) + ".png";
		if (files.containsKey(filename))
			return files.get(filename);
		else {
			filename = filename.replace("1hd", "hd1").replace("2hd", "hd2").replace("3hd", "hd3").replace("4hd", "hd4").replace("5hd", "hd5").replace("6hd", "hd6")
					.replace("7hd", "hd7").replace("8hd", "hd8").replace("9hd", "hd9").replace("10hd", "hd10").replace("11hd", "hd11").replace("12hd", "hd12")
					.replace("alt_", "");

			if (files.containsKey(filename))
				return files.get(filename);

			String filename3 = filename.replace("scotland", "scot")
					.replace("skybundesliga", "skysportbundesliga");

			if (files.containsKey(filename3))
				return files.get(filename3);

			String filename2 = filename3.replace("1", "").replace("2", "").replace("3", "").replace("4", "").replace("5", "").replace("6", "").replace("7", "")
					.replace("8", "").replace("9", "").replace("0", "").replace(" ", "");

			if (files.containsKey(filename2))
				return files.get(filename2);

			filename2 = filename2.replace("hd.png", ".png");
			if (files.containsKey(filename2))
				return files.get(filename2);

			filename = normalizeChannelName(channelname, false).toLowerCase() + ".png";
			if (files.containsKey(filename))
				return files.get(filename);
		}

		return null;
	}

    // Reloads bouquets from the receiver and saves them for profileId; nothing happens when the
    // profile flag is set or the host is unreachable. A non-empty download replaces the list and
    // numbers each bouquet's count by position; an empty one re-saves the cached bouquets. After
    // saving, the cached lists are rebuilt unless loadBouquets is running, and
    // BOUQUET_DATA_AVAILABLE is fired. Errors are logged with force.
    public final void saveBouquetData(int profileId, boolean forceReload, ServiceBouquet bouquet) {
        Objects.toString(bouquet);
        try {
            ArrayList list = new ArrayList<>();
            CopyOnWriteArrayList<ServiceBouquet> current = bouquets;
            if (current != null) {
                list.addAll(current);
            }

            if (!PreferencesManager.init(getContext(false)).profileFlag && DreamEpgConnection.getInstance()
                    .checkConnection(PreferencesManager.getInstance().getString2("edittext_host_internal", ""))) {
                // StrictMode would block network work on the main thread, so the policy is relaxed
                // there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
                    log("Disabled strict mode", false, false, false);
                }

                List<ServiceBouquet> loaded = DreamEpgConnection.getInstance().getBouquets(getContext(false), forceReload);
                if (loaded.size() > 0) {
                    list.clear();
                    list.addAll(loaded);
                    int index = 0;

                    for (Iterator<ServiceBouquet> iterator = loaded.iterator(); iterator.hasNext(); ++index) {
                        iterator.next().count = index;
                    }
                }

                // Saves only when there is something to save; an empty download with no cached
                // bouquets leaves the database untouched.
                if (list.size() > 0) {
                    log("Saving " + list.size() + " to database. Profile: " + profileId, false, false, false);
                    for (ServiceBouquet item : (ArrayList<ServiceBouquet>) list) {
                        // Reading each bouquet's services loads them before they are written to
                        // the database.
                        item.getServices().size();
                    }

                    EpgDatabaseHelper db = database;
                    // Writes are serialized on the helper object.
                    synchronized (db) {
                        db.saveBouquetsAndServices(profileId, list, false, false);
                    }

                    if (!bouquetsUpdating) {
                        bouquets.clear();
                        autoUpdate.clear();
                        clearServiceListeners();
                        getBouquets();
                    }

                    getOrCreateInstance(getContext(false)).runTask(null, "BOUQUET_DATA_AVAILABLE");
                }
            }
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("ERROR: BQ: Update error");
            log(message.append(e.getMessage()).toString(), true, false, false);
        }
        Objects.toString(bouquet);
    }

    // Returns the visible services of all bouquets in bouquet order; a service in two bouquets
    // appears twice.
    public final ArrayList collectBouquetServices() {
        ArrayList list = new ArrayList();

        for (ServiceBouquet bouquet : getOrCreateInstance(getContext(false)).getBouquets()) {
            bouquet.getServices();
            list.addAll(bouquet.visibleServices);
        }

        return list;
    }

    // Below API 21 progress-dialog styles are used, otherwise alert-dialog styles; any theme id
    // starting with light picks the light variant.
    public final int getDialogTheme() {
        int theme;
        if (Build.VERSION.SDK_INT < 21) {
            if (getThemeId(getContext(true)).startsWith("light")) {
                theme = R.style.Theme_ZenroTec_Material_Progress_Dialog_Light;
            } else {
                theme = R.style.Theme_ZenroTec_Material_Progress_Dialog_Dark;
            }
        } else if (getThemeId(getContext(true)).startsWith("light")) {
            theme = R.style.Theme_ZenroTec_Material_Alert_Dialog_Light;
        } else {
            theme = R.style.Theme_ZenroTec_Material_Alert_Dialog_Dark;
        }

        return theme;
    }

    // Loads the raw data policy HTML, fills the REPLACE style placeholder and, if asked, cuts the
    // premium section. It also replaces contextRef with the activity. I/O errors become an
    // IllegalStateException.
    public final String loadDataPolicy(Activity activity, String style, boolean removePremium) {
        contextRef = new WeakReference<>(activity);
        BufferedReader reader = null;
        try {
            InputStream stream = activity.getResources().openRawResource(R.raw.datapolicy);
            if (stream == null) {
                throw new IOException("Error opening license file.");
            }

            reader = new BufferedReader(new InputStreamReader(stream));
            String text = readAllLines(reader).replace("<div style=\"REPLACE\">", "<div style=\"" + style + "\">");
            // Cut out the section between the premium markers
            if (removePremium && text.contains("<PREMIUM>") && text.contains("</PREMIUM>")) {
                // 10 is the length of </PREMIUM>, so the closing marker is cut too:
                // "a<PREMIUM>b</PREMIUM>c" gives "ac".
                text = text.substring(0, text.indexOf("<PREMIUM>")) + text.substring(text.indexOf("</PREMIUM>") + 10);
            }
            return text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Only below API 21: the theme id exactly light gets the material check drawables, and every
    // other theme gets the white ones.
    public final void updateCheckBoxDrawable(CheckBox box) {
        if (Build.VERSION.SDK_INT < 21) {
            if ("light".equals(getThemeId(getContext(true)))) {
                if (box.isChecked()) {
                    box.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_015_material);
                } else {
                    box.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_000_material);
                }
            } else if (box.isChecked()) {
                box.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_015_white);
            } else {
                box.setButtonDrawable(R.drawable.abc_btn_check_to_on_mtrl_000_white);
            }
        }

    }

    // Fills in missing movie covers. It collects movies without a cover blob, fetches image files
    // next to each recording over one FTP connection and stores them. Progress is reported through
    // PROGRESS_COVER_START and PROGRESS_COVER_COUNT.
    public final void saveCoverFiles() {
        Cursor cursor = database.queryMoviesForLocation(null);
        int refColumn = cursor.getColumnIndex("servicereffile");
        int coverColumn = cursor.getColumnIndex("cover");
        ArrayList list = new ArrayList();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            if (cursor.getBlob(coverColumn) == null) {
                list.add(cursor.getString(refColumn));
            }

            cursor.moveToNext();
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        StringBuilder message = new StringBuilder();
        message.append("Singleton: Searching for cover for movies count: ");
        message.append(list.size());
        log(message.toString(), false, false, false);
        DreamEpgConnection connection = DreamEpgConnection.getInstance();
        Context context = getContext(false);
        EpgDatabaseHelper db = database;
        log("getAndSaveCoverFiles", false, false, false);
        String path = "";
        FTPClient ftp = connection.connectFtp();
        if (ftp == null) {
            log("ERROR: getAndSaveCoverFiles: No FTP connection", false, false, false);
        } else {
            try {
                // Passive mode, stream transfer and binary type, so image bytes arrive unchanged.
                ftp.enterLocalPassiveMode();
                ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                getOrCreateInstance(context).runTask(list.size(), "PROGRESS_COVER_START");
                Iterator iterator = list.iterator();
                int count = 0;

                while (iterator.hasNext()) {
                    String serviceRef = (String) iterator.next();
                    try {
                        getOrCreateInstance(context).runTask(count, "PROGRESS_COVER_COUNT");
                        count++;
                        // The file path starts at the slash after the first ":/" of the reference.
                        // A path without an extension dot after position 0 is skipped, but it
                        // still counts for progress.
                        path = serviceRef.substring(serviceRef.indexOf(":/") + 1);
                        if (path.lastIndexOf(".") <= 0) {
                            continue;
                        }

                        String basePath = path.substring(0, path.lastIndexOf("."));
                        String coverPath = basePath + ".jpg";
                        // Tried in order: base.jpg, base.png, then both again with umlaut-fixed
                        // encoding; a null stream means the file was not retrieved.
                        InputStream file = ftp.retrieveFileStream(coverPath);
                        if (file == null) {
                            coverPath = basePath + ".png";
                            log("getAndSaveCoverFiles: trying " + coverPath, false, false, false);
                            file = ftp.retrieveFileStream(coverPath);
                        }

                        if (file == null) {
                            coverPath = DreamEpgConnection.fixUmlautEncoding(basePath) + ".jpg";
                            log("getAndSaveCoverFiles: trying " + coverPath, false, false, false);
                            file = ftp.retrieveFileStream(coverPath);
                        }

                        if (file == null) {
                            coverPath = DreamEpgConnection.fixUmlautEncoding(basePath) + ".png";
                            log("getAndSaveCoverFiles: trying " + coverPath, false, false, false);
                            file = ftp.retrieveFileStream(coverPath);
                        }

                        if (file == null) {
                            continue;
                        }

                        log("getAndSaveCoverFiles: Cover found " + coverPath, false, false, false);
                        Bitmap bitmap = DreamEpgConnection.decodeSafeBitmap(file, ftp, coverPath, 500, false, 500);
                        // commons-net needs completePendingCommand after reading a
                        // retrieveFileStream stream, before the next command.
                        ftp.completePendingCommand();
                        db.saveCover(serviceRef, bitmap);
                    } catch (Exception e) {
                        log("Exception loading cover: " + path, false, false, false);
                        try {
                            ftp.disconnect();
                        } catch (IOException ignored) {
                        }
                        // Continue with a fresh FTP connection
                        ftp = connection.connectFtp();
                    } catch (OutOfMemoryError e) {
                        log("Exception loading cover: Out of memory " + path, false, false, false);
                    }
                }
            } catch (Exception e) {
                log("Exception loading cover: " + path, false, false, false);
            } catch (OutOfMemoryError e) {
                log("Exception loading cover: Out of memory " + path, false, false, false);
            } finally {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // The dark picon variant is used when asked for, or when the build is not legacy,
    // picon_darktheme is on (default) and the skin is dark; otherwise the light one is used.
    public final Bitmap getPicon(String serviceRef, boolean dark) {
        if (!dark) {
            getInstance();
            if (isLegacyBuild || !PreferencesManager.getInstance().getBoolean2("picon_darktheme", true)
                    || !getOrCreateInstance(getContext(false)).isDarkSkin()) {
                return database.getPicon(serviceRef, false);
            }
        }

        return database.getPicon(serviceRef, true);
    }

    // Fetches events for one service and saves them for the current profile. zap_before decides
    // zapping: 3 zaps and 7 stream-zaps before fetching, while 1 and 5 retry with a zap or
    // stream-zap when fewer than 2 events came back. refresh turns all zapping off and
    // additionally updates movie flags and runs the search requests. Returns true when at least
    // one event was received.
    public final boolean updateEventList(String name, ServiceEntry service, boolean zap, boolean zapStream,
            boolean refresh) {
        boolean found = false;
        int profileId = PreferencesManager.init(getContext(false)).getOtherProfileId();
        log("Singleton: Start updating eventlist for " + name, false, false, false);
        String zapBefore = PreferencesManager.getInstance().getString2("zap_before", "0");
        List<EpgEvent> events = DreamEpgConnection.getInstance().getEventsForService(service,
                !refresh && (zap || "3".equals(zapBefore)), !refresh && (zapStream || "7".equals(zapBefore)));
        if (events != null) {
            if ("1".equals(zapBefore) && events.size() < 2 && !zap && !refresh) {
                log("Singleton: Received empty eventlist for " + name + " Trying with zapping.", false, false, false);
                events = DreamEpgConnection.getInstance().getEventsForService(service, true, false);
            } else if ("5".equals(zapBefore) && events.size() < 2 && !zap && !refresh) {
                log("Singleton: Received empty eventlist for " + name + " Trying with zapping (stream).", false, false,
                        false);
                events = DreamEpgConnection.getInstance().getEventsForService(service, false, true);
            }

            if (events != null) {
                StringBuilder message = new StringBuilder();
                message.append("Singleton: Received eventlist for ");
                message.append(name);
                message.append(" #events: ");
                message.append(events.size());
                log(message.toString(), false, false, false);
                found = events.size() != 0;
                database.saveEvents(events, service, profileId, true);
                if (refresh) {
                    database.updateMovieFlags(service.getReference(), null);
                }

                runTask(service, "EPG_SINGLE_DATA_AVAILABLE");
                log("Singleton: Done saving eventlist for " + name, false, false, false);
                if (refresh) {
                    executeSearchRequests(contextRef.get());
                }
            } else {
                log("Singleton: Empty eventlist for " + name, false, false, false);
                runTask("Singleton: Empty eventlist for " + name, "ERROR_OCCURED");
            }
        } else {
            log("Singleton: Empty eventlist for " + name, false, false, false);
            runTask("Singleton: Empty eventlist for " + name, "ERROR_OCCURED");
        }

        // Pauses 100 ms between updates, only while the screen is on.
        try {
            if (ScreenStateReceiver.screenOn) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException ignored) {
        }

        return found;
    }

    // Matches the bouquet reference exactly among the visible bouquets; null gives null.
    public final ServiceBouquet findBouquetById(String reference) {
        if (reference != null) {
            for (ServiceBouquet bouquet : getBouquets()) {
                if (reference.equals(bouquet.reference)) {
                    return bouquet;
                }
            }
        }

        return null;
    }

    // Display height in pixels, either the real size including decorations or the usable size,
    // read via reflection with a plain getSize fallback; 0 without an activity.
    public final int getScreenHeight(boolean realSize, Activity activity) {
        if (activity == null) {
            WeakReference<Activity> ref = activityRef;
            if (ref != null) {
                activity = ref.get();
            }
        }

        if (activity != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                activity.isInMultiWindowMode();
            }

            WindowManager windowManager = activity.getWindowManager();

            try {
                Point point = new Point();
                if (realSize) {
                    Display.class.getMethod("getRealSize", Point.class).invoke(windowManager.getDefaultDisplay(), point);
                } else {
                    Display.class.getMethod("getSize", Point.class).invoke(windowManager.getDefaultDisplay(), point);
                }

                return point.y;
            } catch (Exception e) {
                Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);
                return point.y;
            }
        }

        return 0;
    }

    // Despite its name, matches title4 among all bouquets, including hidden ones.
    public final ServiceBouquet findBouquetByRef(String reference) {
        if (reference != null) {
            List<ServiceBouquet> list = loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), true, true);
            for (ServiceBouquet bouquet : list) {
                if (bouquet != null && reference.equals(bouquet.title4)) {
                    return bouquet;
                }
            }
        }

        return null;
    }

    // Screen height minus action bar and status bar, e.g. 1920 - 168 - 63 = 1689. The status bar
    // height comes from the platform dimen and is 0 when that is missing.
    public final int getContentHeight() {
        int height = getScreenHeight() - getActionBarHeight();
        int statusBarHeight;
        try {
            WeakReference<Activity> ref = activityRef;
            if (ref != null && ref.get() != null) {
                int identifier = activityRef.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (identifier > 0) {
                    statusBarHeight = activityRef.get().getResources().getDimensionPixelSize(identifier);
                } else {
                    statusBarHeight = 0;
                }
            } else {
                statusBarHeight = 0;
            }
        } catch (Exception e) {
            statusBarHeight = 0;
        }

        return height - statusBarHeight;
    }

    // Rescans locations under source via getLocations (FTP, plus SSH when enabled), fires
    // LOCATIONS_DATA_AVAILABLE and returns the number of locations held afterwards.
    public final int updateLocations(String source) {
        log("Updating locations from " + source, false, false, false);
        PathHistory history = getOrCreateInstance(getContext(false)).getLocations(source, true, true);
        StringBuilder message = new StringBuilder();
        message.append("Singleton: Received locations #");
        message.append(history.paths.size());
        log(message.toString(), false, false, false);
        runTask(history, "LOCATIONS_DATA_AVAILABLE");
        return history.paths.size();
    }

    // Returns the first visible bouquet containing a service with the same reference; errors give
    // null.
    public final ServiceBouquet findBouquetOfService(ServiceEntry service) {
        try {
            for (ServiceBouquet bouquet : getBouquets()) {
                for (ServiceEntry entry : (ArrayList<ServiceEntry>) bouquet.getServices()) {
                    if (service.getReference().equals(entry.getReference())) {
                        return bouquet;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Fetches and stores the recordings of one location. For locations under /hdd/movie, entries
    // reported under /media/hdd/movie are rewritten to /hdd/movie so stored paths match the
    // requested location. notify controls MOVIE_DATA_AVAILABLE; a failed fetch fires
    // ERROR_OCCURED.
    public final void updateMovieList(String location, boolean notify) {
        log("Movies: Start updating movielist for " + location, false, false, false);
        List<RecordingInfo> list = DreamEpgConnection.getInstance().getMovieList(location, false);
        if (list != null) {
            StringBuilder message = new StringBuilder();
            message.append("Movies: Received movieList for ");
            message.append(location);
            message.append(" #movies: ");
            message.append(list.size());
            log(message.toString(), false, false, false);

            for (RecordingInfo info : list) {
                if (location.startsWith("/hdd/movie")) {
                    String status = info.status;
                    if (status != null && status.startsWith("/media/hdd/movie")) {
                        info.status = info.status.replace("/media/hdd/movie", "/hdd/movie");
                        info.filePath = info.filePath.replace("/media/hdd/movie", "/hdd/movie");
                        info.description = info.description.replace("/media/hdd/movie", "/hdd/movie");
                    }
                }
            }

            database.saveMovies(list, location, PreferencesManager.init(getContext(false)).getOtherProfileId(), true);
            log("Movies: Done saving movielist for " + location, false, false, false);
            if (notify) {
                runTask(location, "MOVIE_DATA_AVAILABLE");
            }
        } else {
            log("Movies: Empty eventlist for " + location, false, false, false);
            runTask("Singleton: Empty movielist for " + location, "ERROR_OCCURED");
        }

        try {
            if (ScreenStateReceiver.screenOn) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException ignored) {
        }

    }

    // Refreshes the bouquet list if it is empty and returns a copy. includeServices is passed on
    // as doRefresh and includeHidden as ignoreFilter. bouquetsUpdating is set for the duration so
    // concurrent clears hold off, and finally resets it even on errors.
    public final List loadBouquets(int profileId, boolean includeServices, boolean includeHidden) {
        bouquetsUpdating = true;
        getOrCreateInstance(getContext(false));
        // Most variants refresh under the bouquets lock; isZapOrExtra variants refresh without it.
        boolean locked = !isZapOrExtra();
        try {
            if (locked) {
                synchronized (bouquets) {
                    refreshLimitedBouquets(profileId, includeServices, includeHidden);
                }
            } else {
                refreshLimitedBouquets(profileId, includeServices, includeHidden);
            }
        } finally {
            bouquetsUpdating = false;
        }

        // Returns a copy, so callers can iterate while the list is rebuilt.
        return new ArrayList<>(bouquets);
    }

    public final void openWebAlviTra() {
        DreamEpgConnection.getInstance().setStatus("");
        new StringBuilder().append("/web/alvitra?bRef=");
        throw null;
    }

    public final List<ServiceBouquet> getBouquets() {
        return loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), true, false);
    }

	// Display width in pixels; in multi-window mode, the given view's width. Falls back to the
	// stored activity and returns 0 without one.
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

	// Fills in missing picons for all services; requires check_usepicons and setup_complete. The
	// free version reads bouquets from the receiver, falling back to the database, and uses all
	// their services; others use the visible services of stored bouquets. Missing picons come from
	// the receiver (use_receiver) and then from the internet (download_picons).
	public final void loadPicons() {
		if (!PreferencesManager.getInstance().getBoolean2("check_usepicons", true) || !PreferencesManager.getInstance().getBoolean2("setup_complete", false))
			return;

		ArrayList<ServiceEntry> allServices = new ArrayList<ServiceEntry>();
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
				// Ordered, unique references feed the SQL IN list.
				Set<String> serviceRefs = new LinkedHashSet<String>();
				for (ServiceEntry s : allServices) {
					serviceRefs.add(s.getReference());
				}

				String refList = EpgDatabaseHelper.joinQuoted(new ArrayList<String>(serviceRefs));
				Cursor cursor = helper.database.query("picons", new String[] { "serviceid", "picon" }, "serviceid IN(" + refList + ")", null, null, null, null);

				try {
					DreamEpgConnection.piconsFound = 0;

					// Some services have no stored picon yet
					if (cursor.getCount() != serviceRefs.size()) {
						// Comparing the row count with the reference count detects gaps; equal
						// counts skip all downloads.
						HashMap piconMap = EpgDatabaseHelper.findMissingPicons(cursor, allServices);
						log("Picons: Get picons for services " + piconMap.size(), false, false, false);

						if (PreferencesManager.init(helper.context).getBoolean2("use_receiver", false)) {
							DreamEpgConnection.getInstance().updatePicons(piconMap, helper.context, piconMap.size(), helper);
						}

						if (PreferencesManager.init(helper.context).getBoolean2("download_picons", true)) {
							cursor.close();
							// Re-queried so picons just fetched from the receiver are not
							// downloaded again.
							cursor = helper.database.query("picons", new String[] { "serviceid", "picon" }, "serviceid IN(" + refList + ")", null, null, null, null);
							HashMap remainingMap = EpgDatabaseHelper.findMissingPicons(cursor, allServices);
							DreamEpgConnection.getInstance().downloadPicons(remainingMap, helper.context, remainingMap.size(), helper);
						}

						// Recorded after a download pass, whether or not it fetched anything.
						PreferencesManager.init(helper.context).putBoolean("maxPiconWidthUpdated", true);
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

	// Works only when the bouquet list is empty. It reads stored bouquets and downloads through
	// saveBouquetData when none are stored and doRefresh is set. If bouquets is still empty
	// afterwards, it takes the stored list.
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

			// autoUpdate keeps the full list before the free-version cut and the exclusions.
			autoUpdate.clear();
			autoUpdate.addAll(bouquets);

			// The free version keeps only the first bouquet.
			if (isFreeVersion()) {

				try {
					if (bouquets.size() > 1) {
						bouquets.subList(1, bouquets.size()).clear();
					}
				} catch (Exception e) {

				}
			}

			if (alarmsSuspended || isLegacyBuild) {
				try {
					PreferencesManager pma = PreferencesManager.init(getContext(false));

					String id = pma.getProfileKey("excluded_bouquets");
					Set<String> excludedBouquets = pma.getPrefs().getStringSet(id, null);

					if (excludedBouquets != null && excludedBouquets.size() > 0) {
						// Iterating backwards keeps the remaining indexes valid while entries are
						// removed.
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

	// Splits the VPS_SERVICES preference on commas; #31# inside an entry stands for a literal
	// comma, so "a#31#b,c" gives ["a,b", "c"]. An empty preference yields one empty entry.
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

	// Sets the status bar colour and, for dark skins, sets the navigation bar to the list
	// background colour; errors are ignored.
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

	// Despite its name, finds the first service whose serviceName2 equals ref2 ignoring case, over
	// all bouquets including hidden ones.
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

	// On success it replaces the tags table inside one transaction with the received names, quotes
	// removed and all rows stamped with the same time, then fires TAGS_DATA_AVAILABLE. On failure
	// it loads the stored tags instead and discards the result.
	public final void updateTags() {
		log("Singleton: Start updating tags", false, false, false);
		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		List tagList = null;
		try {
			tagList = connection.queryXml("/web/gettags", new TagHandler());
		} catch (Exception e) {
		}
		if (tagList != null) {
			log("Singleton: Received tags #" + tagList.size(), false, false, false);
			EpgDatabaseHelper helper = database;
			helper.database.beginTransactionNonExclusive();
			helper.database.delete("tags", null, null);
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
				helper.database.insert("tags", null, values);
			}
			helper.database.setTransactionSuccessful();
			helper.database.endTransaction();
			runTask(tagList, "TAGS_DATA_AVAILABLE");
			return;
		}
		loadTags();
	}

	// Fetches timers and, when needed, replaces the stored ones and the cached list. With
	// scheduleChanged only a changed list is written; otherwise every non-null list counts as
	// changed. Returns whether a change was seen; errors are swallowed.
	public final boolean updateTimers(boolean showProgress, boolean scheduleChanged) {

		boolean hasSchedChg = false;

		// Re-entry guard: a call while another runs only logs. finally clears the guard on every
		// exit, including the early return.
		if (!connected) {
			connected = true;

			try {

				log("Singleton: Start updating timerlist", false, false, false);

				List timerList = null;
				boolean det_skipped_vps = PreferencesManager.init(getActivity()).getBoolean2("check_timer_vps", false) && !PreferencesManager.init(getContext(false)).getBoolean2("vps_openwebif", false);

				// With VPS checking on and not left to the web interface, a cheaper list without
				// VPS data is compared first; if it is unchanged, the method returns false without
				// the VPS fetch.
				if (scheduleChanged && det_skipped_vps) {
					hasSchedChg = hasTimerListChanged(DreamEpgConnection.getInstance().getTimerList(false, false));

					if (!hasSchedChg) {
						return false;
					}

					timerList = DreamEpgConnection.getInstance().getTimerList(PreferencesManager.init(getActivity()).getBoolean2("check_timer_vps", false), false);
				} else {
					timerList = DreamEpgConnection.getInstance().getTimerList(PreferencesManager.init(getActivity()).getBoolean2("check_timer_vps", false), false);
				}

				if (timerList != null) {

					if (scheduleChanged) {
						hasSchedChg = hasTimerListChanged(timerList);
					} else {
						hasSchedChg = true;
					}

					log("Singleton: Received timerlist #events: " + timerList.size(), false, false, false);

					if (!scheduleChanged || hasSchedChg) {

						// Legacy and alarmsSuspended variants pass the rebuild flag to
						// replaceTimers.
						boolean rebuild_timerlist = isLegacyBuild || alarmsSuspended;

						database.replaceTimers(PreferencesManager.init(getContext(false)).getOtherProfileId(), timerList, false, rebuild_timerlist);

						// A new list object replaces the cache and is read back from the database,
						// so it matches what was stored.
						listeners2 = new CopyOnWriteArrayList<AutoTimer>();

						List<AutoTimer> events = EpgDatabaseHelper.readTimers(database.getTimers(0));
						listeners2.addAll(events);

						log("Singleton: Done saving timerlist " + listeners2.size(), false, false, false);

						// A changed schedule queues a MovieLinkTask.
						if (scheduleChanged) {
							TaskManager.getInstance(getActivity()).addTask(new MovieLinkTask(4, true, false, false));
						}

					}

					// Alarms are rescheduled for any received list, changed or not.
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
				// Resolved once per attribute through the theme and cached; errors or a null
				// activity give 0.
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

	// Returns the first service with ref2 as reference or source reference. When sourceBq is
	// given, only the bouquet with the same reference is searched; otherwise all bouquets,
	// including hidden ones.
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

	// HD icons are used when either screen side exceeds 1700 pixels or alwaysHDIcon is set.
	public final boolean isHdIconEnabled() {
		return getScreenHeight() > 1700 || getScreenWidth() > 1700 || PreferencesManager.init(getContext(false)).getBoolean2("alwaysHDIcon", false);
	}

	// getBouquets makes sure autoUpdate is filled. The first service whose serviceName2 equals
	// ref2 ignoring case then gives its reference; all services are searched, not just visible
	// ones.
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

	// Reloads locations including hidden ones from the database, records that flag in isBusy, and
	// optionally fires both location events.
	public final void reloadLocations(boolean updateUI) {

		locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), true);
		// isBusy must match the readHidden value used above, or getLocations would reload
		// needlessly.
		isBusy = true;

		if (updateUI) {
			runTask(locations, "LOCATIONS_DATA_AVAILABLE");
			runTask(locations, "LOCATIONS_DATA_CHANGED");
		}

	}

	// Large picons need HD icons and a stored maxPiconWidth above 200.
	public final boolean isPiconWidthLarge() {
		return isHdIconEnabled() && PreferencesManager.init(getContext(false)).getLong2("maxPiconWidth", 100) > 200;

	}

	// Prefers the activity when asked, then the stored context, then the activity; null when both
	// are gone.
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

	// With useIndex, a map from the aggressive normalized name to services is built once from the
	// visible bouquets and reused; a lookup returns a copy or null. Without it, services whose
	// serviceName2 equals name ignoring case are collected without duplicates, and no match gives
	// an empty list. A null name gives an empty list.
	public final ArrayList getServicesByName(String name, boolean useIndex) {

		// Build the name index once
		if (useIndex && servicesByName.size() == 0) {
			for (ServiceBouquet b : new CopyOnWriteArrayList<ServiceBouquet>(getBouquets())) {
				for (ServiceEntry s : new CopyOnWriteArrayList<ServiceEntry>((List<ServiceEntry>) b.getServices())) {
					if (!servicesByName.containsKey(normalizeChannelName(s.serviceName2, true))) {
						servicesByName.put(normalizeChannelName(s.serviceName2, true), new ArrayList<ServiceEntry>());
					}
					((List) servicesByName.get(normalizeChannelName(s.serviceName2, true))).add(s);
				}
			}
		}

		ArrayList<ServiceEntry> result = new ArrayList<ServiceEntry>();

		if (name != null) {
			if (useIndex) {
				List found = (List) servicesByName.get(normalizeChannelName(name, true));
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

	// A new list object is assigned, so code iterating the old one is not affected.
	public final void refreshTimerCache() {
		log("Refresh cached timer list", false, false, false);
		listeners2 = new CopyOnWriteArrayList<AutoTimer>();
		listeners2.addAll(EpgDatabaseHelper.readTimers(database.getTimers(0)));
	}

	// Can block for up to 15 seconds. It enables Wi-Fi and reconnects with a 5 s wait, then scans
	// with a 10 s wait, as long as the network reports not connected. It must not run on the main
	// thread; errors are logged.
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

	// Returns the visible services of the first bouquet whose reference or title4 equals ref2,
	// without a refresh from the receiver; null when none matches.
	public final ArrayList<ServiceEntry> getBouquetServices(String ref2) {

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

	// Empties the picon bitmap caches; a null dirtyIds makes hasPicon rebuild its set.
	public final void clearDatabaseCaches() {
		EpgDatabaseHelper helper = database;
		helper.bitmapCache.clear();
		helper.cacheOrder.clear();
		helper.seenKeys.clear();
		helper.dirtyIds = null;
	}

	// Returns the visible services of the bouquet equal to ref2 or with the same title.
	public final ArrayList getServicesOfBouquet(ServiceBouquet ref2) {

		if (ref2 != null) {

			for (ServiceBouquet n : (List<ServiceBouquet>) loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), false, true)) {

				if (ref2.equals(n) || Objects.equals(ref2.getTitle(), n.getTitle())) {
					n.getServices();

					return n.visibleServices;

				}
			}

		}

		return null;
	}

	// Clears and reloads bouquets unless a load is running, passing forceRefresh as includeHidden.
	// BOUQUET_DATA_AVAILABLE fires either way.
	public final void reloadBouquets(boolean forceRefresh) {

		if (!bouquetsUpdating) {
			bouquets.clear();
			database.bouquetCache = null;
			loadBouquets(PreferencesManager.init(getContext(false)).getOtherProfileId(), true, forceRefresh);
		}

		getOrCreateInstance(getContext(false)).runTask(null, "BOUQUET_DATA_AVAILABLE");
	}

	// Today and tomorrow labels win over every format flag, compared through the date format.
	// After that the first set flag picks the format: long, day (optionally with a two-letter
	// weekday), medium, alternative, else date with weekday. Formatters are built once and cached
	// in EpgDatabaseHelper. Null gives "".
	public final String formatDate(Date date, boolean useDayFormat, boolean useLongFormat, boolean useWeekdayPrefix, boolean useMediumFormat, boolean useAltFormat, boolean shortLabels) {
		if (date != null) {
			Date now = new Date();
			String today = EpgDatabaseHelper.getDateFormat().format(now);
			String day = EpgDatabaseHelper.getDateFormat().format(date);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			String tomorrow = EpgDatabaseHelper.getDateFormat().format(calendar.getTime());

			if (today.equals(day)) {
				if (shortLabels) {
					return getString3(R.string.today_short);
				}
				return getString3(R.string.today);
			}

			if (tomorrow.equals(day)) {
				if (shortLabels) {
					return getString3(R.string.tomorrow_short);
				}
				return getString3(R.string.tomorrow);
			}

			if (useLongFormat) {
				if (EpgDatabaseHelper.cachedDateFormat == null) {
					EpgDatabaseHelper.cachedDateFormat = FastDateFormat.getInstance(EpgDatabaseHelper.getTimePattern(9), EpgDatabaseHelper.getLocale());
				}
				return EpgDatabaseHelper.cachedDateFormat.format(date);
			}

			if (useDayFormat) {
				if (useWeekdayPrefix) {
					if (shortLabels) {
						// The first two letters of the short weekday name precede day and month.
						return EpgDatabaseHelper.getWeekdayShortFormat().format(date).substring(0, 2) + " " + EpgDatabaseHelper.getDayMonthFormat().format(date);
					}
					return EpgDatabaseHelper.getWeekdayShortFormat().format(date).substring(0, 2) + " " + EpgDatabaseHelper.getDayMonthFormat().format(date);
				}
				if (EpgDatabaseHelper.displayFormatter == null) {
					EpgDatabaseHelper.displayFormatter = FastDateFormat.getInstance(EpgDatabaseHelper.getTimePattern(7), EpgDatabaseHelper.getLocale());
				}
				return EpgDatabaseHelper.displayFormatter.format(date);
			}

			if (useMediumFormat) {
				if (EpgDatabaseHelper.displayFormatter == null) {
					EpgDatabaseHelper.displayFormatter = FastDateFormat.getInstance(EpgDatabaseHelper.getTimePattern(7), EpgDatabaseHelper.getLocale());
				}
				return EpgDatabaseHelper.displayFormatter.format(date);
			}

			if (useAltFormat) {
				return EpgDatabaseHelper.getDateWeekdayLongFormat().format(date);
			}
			return EpgDatabaseHelper.getDateWeekdayFormat().format(date);
		}
		return "";
	}

	// Returns the first visible bouquet, cached in currentService and reused while set; logs an
	// error when there is none.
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

	// Returns the stored tags sorted by name; an unopened database gives an empty list.
	public final ArrayList loadTags() {
		ArrayList<TimerName> tags = new ArrayList<TimerName>();
		SQLiteDatabase db = database.database;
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

	// Compares known locations with slashes removed. /hdd/movie/ wins over /media/hdd/movie/, and
	// with neither the fallback is returned.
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

	// Reads the theme id from preferences using the given context, else the activity, else the
	// stored context. With theme_id_type auto (default), the system night mode picks
	// theme_id_light or theme_id_dark; an undefined mode falls back to theme_id.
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

	// Returns default settings for a service reference. default_services is loaded into a static
	// map on first use, and later calls only read the map. An empty table yields an empty map and
	// null results.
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

	// Returns the shared pool: core size 1, up to 100 threads, 3 s idle time and direct hand-off.
	// Each task needs a free or new thread, so with 100 busy threads the pool rejects it. A pool
	// with more than 90 busy threads is replaced, while the old one finishes its tasks.
	public final ThreadPoolExecutor getThreadPool() {
		if (executor == null || executor.getActiveCount() > 90) {
			executor = new ThreadPoolExecutor(1, 100, 3L, TimeUnit.SECONDS, new SynchronousQueue());
			log("ThreadPool: Creating new threadpool", false, false, false);
		} else if (backgroundExecutor != null && backgroundExecutor.getActiveCount() > 90) {
			backgroundExecutor = new ThreadPoolExecutor(1, 100, 3L, TimeUnit.SECONDS, new SynchronousQueue());
			log("ThreadPool: Creating new threadpool for UI", false, false, false);
		}
		if (executor.getActiveCount() > 10) {
			log(new StringBuilder("ThreadPool: Number of threads: ").append(executor.getActiveCount()).toString(), false, false, false);
		}
		if (executor.getQueue().size() > 10) {
			log(new StringBuilder("ThreadPool: Number of queue entries: ").append(executor.getActiveCount()).toString(), false, false, false);
		}
		return executor;
	}

	// Releases and forgets both locks; release errors are logged.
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
			log(new StringBuilder("ERROR removing Wakelock: ").append(e.getMessage()).toString(), false, false, false);
		}
	}

	// Builds the list of time entries (soon, prime time, now and the coming hours) for the overview.
	public final ArrayList<Timestamped> getOverviewEvents(int i, boolean z, boolean z2, boolean z3) {
		// i is the cache key into lookupMap, and z reuses a cached list. z2 builds only now and
		// the daily prime entries; z3 resets the 12-hour field. Calendar fields used: 6 day of
		// year, 10 hour (12-hour clock), 11 hour of day, 12 minute, 13 second, 14 millisecond.
		ArrayList arrayList = (ArrayList) lookupMap.get(i);
		String instance;
		if (!z || arrayList == null) {
			arrayList = new ArrayList();
			lookupMap.remove(Integer.valueOf(i));
			lookupMap.put(i, arrayList);
			long j = PreferencesManager.init(getContext(false)).getLong2("prime_time", 0L);
			// i is reused as a flag: 1 limits hourly entries to today and early tomorrow.
			i = (PreferencesManager.init(getContext(false)).getBoolean2("check_overview_onlyprime", true) || z2) ? 1 : 0;
			int i2 = 20;
			int i3 = 15;
			// prime_time holds epoch millis, and only its hour and minute are used; the default is
			// 20:15.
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
			// Soon (now) and today's prime time come first, except in prime-only mode.
			if (!z2) {
				instance = getString3(de.zenrotec.dreamepg.premium.R.string.soon);
				Date date = new Date();
				arrayList.add(new Timestamped(
						date, 
						instance
						));
				instance = getString3(de.zenrotec.dreamepg.premium.R.string.prime);
				Date time = instance3.getTime();
				arrayList.add(new Timestamped(time, 
						instance
						));
			}
			instance = getString3(de.zenrotec.dreamepg.premium.R.string.now);
			Date date2 = new Date();
			arrayList.add(new Timestamped(
					date2, 
					instance
					));
			// Hourly slots use the configured time zone and start at the current full hour, so the
			// first slot is the next full hour.
			Calendar instance4 = new GregorianCalendar(EpgController.getTimeZone());
			instance4.set(12, 0);
			instance4.set(13, 0);
			instance4.set(14, 0);
			// z3 zeroes the 12-hour field, so 15:00 becomes 12:00.
			if (z3) {
				instance4.set(10, 0);
			}
			// 336 hourly steps cover 14 days. Example with prime 20:15, now 18:40 and the limit
			// on: Soon, Prime 20:15, Now, hourly 19:00 to 23:00 and 00:00 to 03:00, then a date
			// plus Prime at 20:15 for each following day.
			for (int i5 = 0; i5 < 336; i5++) {
				instance4.add(11, 1);
				if (i5 == 0) {
					lastUpdate = instance4.getTime();
				}
				// Hourly entries need the limit off, today's date, or tomorrow before 04:00.
				if (i == 0 || instance4.get(6) == i4 || (instance4.get(6) == i4 + 1 && instance4.get(11) < 4)) {
					if (!z2) {
						instance = EpgController.getOrCreateInstance(getContext(false)).formatDate(instance4.getTime(), true) + " ";
						if (EpgDatabaseHelper.monthNameFormat == null) {
							String str = EpgDatabaseHelper.getTimePattern(1);
							EpgDatabaseHelper.monthNameFormat = FastDateFormat.getInstance(str, EpgController.getTimeZone(), EpgDatabaseHelper.getLocale());
						}
						instance = instance + EpgDatabaseHelper.monthNameFormat.format(instance4.getTime());
						Date time2 = instance4.getTime();
						arrayList.add(new Timestamped(
								time2, 
								instance
								));
					}
				}
				// At prime hour on any day but today (today too with z2), the minute is moved to
				// the prime minute for one entry, then reset so the hourly steps stay aligned.
				if (instance4.get(11) == i2 && (instance4.get(6) != i4 || z2)) {
					instance4.set(12, i3);
					instance = EpgController.getOrCreateInstance(getContext(false)).formatDate(instance4.getTime(), true) + " " + getString3(de.zenrotec.dreamepg.premium.R.string.prime);
					Date time3 = instance4.getTime();
					arrayList.add(new Timestamped(
							time3, 
							instance
							));
					instance4.set(12, 0);
				}
			}
		}
		return arrayList;
	}

	// Skipped entirely while a load runs.
	public final void clearServiceListeners() {
		if (!bouquetsUpdating) {
			bouquets.clear();
			database.bouquetCache = null;
		}
	}

	// Resolves a theme attribute to a drawable, caching the resource id; null without an activity.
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

	// Finds the timer covering an event on the same channel; timers with keepCount 1 are skipped.
	// The timer's eventId and serviceId fields serve as its bounds: it matches when eventId is not
	// after the event start and serviceId is not before its end, with zero epochs counting as now.
	// With two matches the second is returned at once; otherwise the single match or null.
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
				// indexOf + 1 keeps one colon, so "REF::Name" is compared as "REF:".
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
						j = new Date().getTime();
					}
					long j2 = epgEvent.endEpoch;
					if (j2 == 0L) {
						j2 = new Date().getTime();
					}
					if (!(obj2.eventId > j || obj2.serviceId < j2)) {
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

	// Synchronizes notification alarms with the cached timers, except for alarmsSuspended or
	// legacy builds; num is a timer key to leave alone (-1 when null). First it keeps the ids of
	// shown notifications whose timer still exists and cancels every other scheduled alarm pair
	// and notification. Then it schedules notifications for upcoming timers.
	public final void updateTimerAlarms(Integer num) {
		if (!alarmsSuspended && !isLegacyBuild) {
			if (num == null) {
				num = Integer.valueOf(-1);
			}
			log("addAlarmForNextTimerEvents() Ignore: " + num, false, false, false);
			ArrayList arrayList = new ArrayList();
			try {
				NotificationManager notificationManager = (NotificationManager) getContext(false).getSystemService("notification");
				// Shown notifications can only be listed from API 23, so older versions cancel
				// every scheduled id except num.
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
				// Cancels both alarms of a timer: the notify alarm at its key and the cancel alarm
				// at key + 1000, as built by addCancelAlarm. PendingIntents match by component and
				// request code, not by extras.
				for (Integer valueOf2 : (Set<Integer>) activeTimersById.keySet()) {
					if (!(arrayList.contains(valueOf2) || valueOf2.intValue() == num.intValue())) {
						log("Cancelling timer because it is not active " + valueOf2, false, false, false);
						Intent intent = new Intent(getContext(false), NotificationAlarmReceiver.class);
						// 201326592 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, as API 31 requires;
						// 134217728 is FLAG_UPDATE_CURRENT alone.
						PendingIntent broadcast = PendingIntent.getBroadcast(getContext(false), valueOf2.intValue(), intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728);
						notificationManager.cancel(valueOf2.intValue());
						alarmManager.cancel(broadcast);
						alarmManager.cancel(PendingIntent.getBroadcast(getContext(false), valueOf2.intValue() + 1000, intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728));
						arrayList2.add(valueOf2);
					}
				}
				// Removal happens after the loop so the key set is not changed while it is
				// iterated.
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
					// Walks the timers in list order, skipping excluded ones and those already
					// scheduled.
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
						// Once a timer has been handled, the next one must end in the future and
						// start before the previous one's end, or the method returns. Example:
						// 20:00-21:00 and then 20:30-22:00 are both scheduled, and a following
						// 23:00 timer stops the walk.
						if (autoTimer2 != null) {
							if (autoTimer3.endTime == null || !autoTimer3.endTime.after(serverDate) || autoTimer3.startTime == null || autoTimer2.endTime == null || !autoTimer3.startTime.before(autoTimer2.endTime)) {
								return;
							}
						}
						if (autoTimer3.endTime != null && autoTimer3.endTime.after(serverDate)) {
							if (!arrayList.contains(Integer.valueOf(autoTimer3.computeKey())) && autoTimer3.computeKey() != num.intValue()) {
								log(new StringBuilder("Add timer notification ").append(autoTimer3.computeKey()).toString(), false, false, false);
								int computeKey = autoTimer3.computeKey();
								Date date = autoTimer3.startTime;
								Date serverDate2 = getServerDate();
								// A start that has already passed is moved to server time plus 5
								// seconds, so the alarm still fires.
								if (date.before(serverDate2)) {
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(serverDate2);
									calendar.add(13, 5);
									date = calendar.getTime();
								}
								Intent intent = new Intent(getContext(false), NotificationAlarmReceiver.class);
								intent.putExtra("timerid", computeKey);
								intent.putExtra("action", "NOTIFY");
								log(new StringBuilder().append("Adding title ").append(autoTimer3.title).toString(), false, false, false);
								intent.putExtra("title", autoTimer3.title);
								String str;
								// Builds the description text. When name and description differ
								// and one contains the other, the longer is used; otherwise both
								// are joined by a space, and with one missing the other is used.
								// Example: name "News" and description "News at nine" give "News
								// at nine".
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
								log(new StringBuilder("Adding notification alarm ID ").append(computeKey).append(" Timer: ").append(autoTimer3.title).append(" Time: ").append(EpgDatabaseHelper.getTimestampFormat().format(date.getTime())).toString(), false, false, false);
								setAlarm(alarmManager2, date, broadcast2);
							}
							// Any timer still running becomes the reference for the overlap test,
							// whether newly scheduled or not.
							autoTimer2 = autoTimer3;
						}
					}
				}
			}
		}
	}

	// Resource id for a theme attribute, cached in cache2; 0 without an activity.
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

	// Loads the timer cache from the database on first use.
	public final CopyOnWriteArrayList<AutoTimer> getTimerList() {
		if (listeners2 == null) {
			listeners2 = new CopyOnWriteArrayList();
			listeners2.addAll(EpgDatabaseHelper.readTimers(database.getTimers(0)));
		}
		return listeners2;
	}

	// Schedules the CANCEL alarm for timer key i at request code i + 1000, e.g. key 42 uses 1042,
	// apart from its NOTIFY alarm at 42.
	public final void addCancelAlarm(int i, Date date) {
		int i2 = i;
		Date date2 = date;
		Intent intent = new Intent(getContext(false), NotificationAlarmReceiver.class);
		intent.putExtra("timerid", i2);
		intent.putExtra("action", "CANCEL");
		PendingIntent broadcast = PendingIntent.getBroadcast(getContext(false), i2 + 1000, intent, Build.VERSION.SDK_INT >= 31 ? 201326592 : 134217728);
		AlarmManager alarmManager = (AlarmManager) getContext(false).getSystemService("alarm");
		log(new StringBuilder("Adding notification cancel alarm ID ").append(i2).append(": ").append(EpgDatabaseHelper.getTimestampFormat().format(date.getTime())).toString(), false, false, false);
		setAlarm(alarmManager, date2, broadcast);
	}

	// Adds a location with a trailing slash and without quotes to the visible locations and saves
	// them, unless it is already present. The cached PathHistory is changed in place.
	public final void addFilter(String str) {
		if (str != null && str.length() > 0) {
			if (!str.endsWith("/")) {
				str = str + "/";
			}
			str = str.replace("'", "").replace("\"", "");
			PathHistory locations = getLocations(null, false, false);
			if (!locations.paths.contains(str)) {
				locations.paths.add(str);
				database.saveLocations(locations, PreferencesManager.init(getContext(false)).getOtherProfileId());
			}
		}
	}

	// Reads the string from the stored context, else the activity, else the main activity; "" when
	// none is available.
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

	// Keeps at most one listener per class: a new listener replaces listeners of the same class,
	// and adding the same object again changes nothing.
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

    public final String getGenreName(Context context, Integer genre, boolean withUnknown) {
        if (genre != null) {
            List<Range> ranges = this.entries;
            if (ranges == null) {
                ranges = new ArrayList<>();
                ranges.add(new Range(1, de.zenrotec.dreamepg.premium.R.string.genre_movie));
                ranges.add(new Range(2, de.zenrotec.dreamepg.premium.R.string.genre_news));
                ranges.add(new Range(3, de.zenrotec.dreamepg.premium.R.string.genre_show));
                ranges.add(new Range(4, de.zenrotec.dreamepg.premium.R.string.genre_sports));
                ranges.add(new Range(5, de.zenrotec.dreamepg.premium.R.string.genre_children));
                ranges.add(new Range(6, de.zenrotec.dreamepg.premium.R.string.genre_music));
                ranges.add(new Range(7, de.zenrotec.dreamepg.premium.R.string.genre_arts));
                ranges.add(new Range(8, de.zenrotec.dreamepg.premium.R.string.genre_social));
                ranges.add(new Range(9, de.zenrotec.dreamepg.premium.R.string.genre_education));
                ranges.add(new Range(10, de.zenrotec.dreamepg.premium.R.string.genre_hobby));
                ranges.add(new Range(16, de.zenrotec.dreamepg.premium.R.string.genre_movie));
                ranges.add(new Range(17, de.zenrotec.dreamepg.premium.R.string.genre_movie_detective));
                ranges.add(new Range(18, de.zenrotec.dreamepg.premium.R.string.genre_movie_adventure));
                ranges.add(new Range(19, de.zenrotec.dreamepg.premium.R.string.genre_movie_scifi));
                ranges.add(new Range(20, de.zenrotec.dreamepg.premium.R.string.genre_movie_comedy));
                ranges.add(new Range(21, de.zenrotec.dreamepg.premium.R.string.genre_movie_soap));
                ranges.add(new Range(22, de.zenrotec.dreamepg.premium.R.string.genre_movie_romance));
                ranges.add(new Range(23, de.zenrotec.dreamepg.premium.R.string.genre_movie_history));
                ranges.add(new Range(24, de.zenrotec.dreamepg.premium.R.string.genre_movie));
                ranges.add(new Range(32, de.zenrotec.dreamepg.premium.R.string.genre_news));
                ranges.add(new Range(34, de.zenrotec.dreamepg.premium.R.string.genre_news_magazine));
                ranges.add(new Range(35, de.zenrotec.dreamepg.premium.R.string.genre_news_docu));
                ranges.add(new Range(36, de.zenrotec.dreamepg.premium.R.string.genre_news_debate));
                ranges.add(new Range(48, de.zenrotec.dreamepg.premium.R.string.genre_show));
                ranges.add(new Range(50, de.zenrotec.dreamepg.premium.R.string.genre_show_variety));
                ranges.add(new Range(51, de.zenrotec.dreamepg.premium.R.string.genre_show_talk));
                ranges.add(new Range(64, de.zenrotec.dreamepg.premium.R.string.genre_sports));
                ranges.add(new Range(66, de.zenrotec.dreamepg.premium.R.string.genre_sports_mag));
                ranges.add(new Range(67, de.zenrotec.dreamepg.premium.R.string.genre_sports_soccer));
                ranges.add(new Range(80, de.zenrotec.dreamepg.premium.R.string.genre_children));
                ranges.add(new Range(81, de.zenrotec.dreamepg.premium.R.string.genre_children_preschool));
                ranges.add(new Range(82, de.zenrotec.dreamepg.premium.R.string.genre_children_entertainment));
                ranges.add(new Range(96, de.zenrotec.dreamepg.premium.R.string.genre_music));
                ranges.add(new Range(112, de.zenrotec.dreamepg.premium.R.string.genre_arts));
                ranges.add(new Range(118, de.zenrotec.dreamepg.premium.R.string.genre_arts_cinema));
                ranges.add(new Range(128, de.zenrotec.dreamepg.premium.R.string.genre_social));
                ranges.add(new Range(130, de.zenrotec.dreamepg.premium.R.string.genre_social));
                ranges.add(new Range(131, de.zenrotec.dreamepg.premium.R.string.genre_sitcom));
                ranges.add(new Range(144, de.zenrotec.dreamepg.premium.R.string.genre_education));
                ranges.add(new Range(145, de.zenrotec.dreamepg.premium.R.string.genre_education_nature));
                ranges.add(new Range(147, de.zenrotec.dreamepg.premium.R.string.genre_education_medicine));
                ranges.add(new Range(149, de.zenrotec.dreamepg.premium.R.string.genre_education_spiritual));
                ranges.add(new Range(150, de.zenrotec.dreamepg.premium.R.string.genre_education));
                ranges.add(new Range(160, de.zenrotec.dreamepg.premium.R.string.genre_hobby));
                ranges.add(new Range(161, de.zenrotec.dreamepg.premium.R.string.genre_hobby_travel));
                ranges.add(new Range(165, de.zenrotec.dreamepg.premium.R.string.genre_hobby_cooking));
                ranges.add(new Range(175, de.zenrotec.dreamepg.premium.R.string.genre_hobby));
            }
            this.entries = ranges;
            Range match = null;
            for (Range range : ranges) {
                if (range.start == genre.intValue()) {
                    match = range;
                    break;
                }
            }
            if (match == null) {
                // Codes missing from the table fall back to their main category and are cached
                int code = genre.intValue();
                if (code >= 160) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_hobby);
                } else if (code >= 144) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_education);
                } else if (code >= 128) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_social);
                } else if (code >= 112) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_arts);
                } else if (code >= 96) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_music);
                } else if (code >= 80) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_children);
                } else if (code >= 64) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_sports);
                } else if (code >= 48) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_show);
                } else if (code >= 32) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_news);
                } else if (code >= 16) {
                    match = new Range(genre, de.zenrotec.dreamepg.premium.R.string.genre_movie);
                }
                if (match != null) {
                    this.entries.add(match);
                }
            }
            if (match != null) {
                return context.getString(match.end);
            }
        }
        if (withUnknown) {
            return context.getString(de.zenrotec.dreamepg.premium.R.string.genre_unknown);
        }
        return null;
    }

    public final String getTrashDir() {
        String trash = PreferencesManager.init(getContext(false)).getString2("edittext_trash_dir", "/hdd/movie/.Trash");
        if (!trash.endsWith("/")) {
            trash = trash + "/";
        }
        return trash;
    }

    public final ServiceGroup getSyncState(Activity activity) {
        SourceInfo deviceInfo = DreamEpgConnection.getInstance().getDeviceAbout();
        if (deviceInfo != null) {
            int numSourceBouqets = deviceInfo.items.size();
            boolean inStandby = DreamEpgConnection.getInstance().isInStandby();
            if (!inStandby) {
                getOrCreateInstance(getContext(false)).findServiceByRef(deviceInfo.path);
            }

            try {
                if (!alarmsSuspended && !isLegacyBuild) {
                    WifiManager.calculateSignalLevel(((WifiManager) activity.getApplicationContext()
                            .getSystemService("wifi")).getConnectionInfo().getRssi(), 5);
                }
                ((ConnectivityManager) getContext(false).getSystemService("connectivity")).getActiveNetworkInfo().getType();
            } catch (Exception unused) {
            }
            getOrCreateInstance(activity);

            if (alarmsSuspended) {
                return new ServiceGroup(numSourceBouqets, inStandby, null);
            }

            getOrCreateInstance(getContext(false));
            List<AutoTimer> timers = DreamEpgConnection.getInstance().getTimerList(false, false);
            return new ServiceGroup(numSourceBouqets, inStandby, filterActiveItems(timers));
        }
        return new ServiceGroup(0, true, null);
    }

    @Override
    public final void finalize() throws Throwable {
        database.close();
        super.finalize();
    }

    public final String getInstallerPackage() {
        try {
            Context application = this.activityRef.get().getApplication();
            return application.getPackageManager().getInstallerPackageName(application.getPackageName());
        } catch (Exception unused) {
            return "";
        }
    }

    public final void applyTheme(Activity activity) {
        String tn = getThemeId(activity);
        log("Theme: Setting theme " + tn, false, false, false);
        clearCaches();
        int sty;
        String activeTheme = getThemeId(activity);
        switch (activeTheme) {
            case "light":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light;
                break;

            case "light_gmail":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_DeepOrange;
                break;

            case "light_red":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Red;
                break;

            case "light_orange":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Orange;
                break;

            case "light_yellow":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Yellow;
                break;

            case "dark_v9":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Dark_V9;
                break;

            case "light_green":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Green;
                break;

            case "light_cyan":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Cyan;
                break;

            case "light_teal":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Teal;
                break;

            case "light_brown":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Brown;
                break;

            case "light_grey":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Grey;
                break;

            case "light_dgrey":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_DarkGrey;
                break;

            case "light_indigo":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Light_Indigo;
                break;

            case "amoled":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_AMOLED;
                break;

            case "dark_grey":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Dark_Grey;
                break;

            case "dark_dgrey":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Dark_DarkerGrey;
                break;

            case "dark_indigo":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Dark_Indigo;
                break;

            case "dark_holo":
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Dark_Retro;
                break;

            default:
                sty = de.zenrotec.dreamepg.premium.R.style.Theme_ZenroTec_Material_Dark;
                break;

        }

        activity.setTheme(sty);
        applyStatusBarColor(activity, getThemeColor(de.zenrotec.dreamepg.premium.R.attr.colorPrimaryDarkCustom));
        if (themeName != null && !tn.equals(themeName)) {
            log("Theme changed from " + themeName + " to " + tn, false, false, false);
            runTask(null, "THEME_CHANGED");
            PreferencesManager settings = PreferencesManager.init(activity);
            settings.putBoolean("RESTART_AFTER_THEME_CHANGE", true);
        }
        themeName = tn;
    }

    public final void acquireLocks(Context context, boolean bWifi, boolean bWakeLock) {
        try {
            if (bWakeLock) {
                log("Aquiring wake lock", false, false, false);
                releaseWakeLocks();
                PowerManager pm = (PowerManager) context.getSystemService("power");
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dreamEPG:SyncWakeLock");
                if (wakeLock != null && !wakeLock.isHeld()) {
                    log("Aquiring wake lock: Start", false, false, false);
                    wakeLock.acquire();
                    log("Aquiring wake lock: Finished", false, false, false);
                }
                log("Aquiring wake lock: Ready", false, false, false);
            }

            if (bWifi && !alarmsSuspended && !isLegacyBuild) {
                boolean airplaneMode;
                try {
                    airplaneMode = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
                } catch (Exception e) {
                    logException("Exception inisAirplaneModeOn", e);
                    airplaneMode = false;
                }
                if (!airplaneMode) {
                    WifiManager wmgr = null;
                    if (activityRef != null && activityRef.get() != null) {
                        wmgr = (WifiManager) activityRef.get().getApplicationContext().getSystemService("wifi");
                    } else {
                        wmgr = (WifiManager) context.getSystemService("wifi");
                    }

                    wifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "dreamEPG:SyncWifiLock");
                    wifiLock.acquire();
                    wmgr.setWifiEnabled(true);
                    log("WIFILock held: " + (wifiLock != null ? wifiLock.isHeld() : ""), false, false, false);
                    log("WIFI enabled: " + wmgr.isWifiEnabled(), false, false, false);
                    if (wmgr.getConnectionInfo() != null) {
                        log("WIFI connection: " + wmgr.getConnectionInfo().getSSID(), false, false, false);
                    }

                    ConnectivityManager man = (ConnectivityManager) context.getSystemService("connectivity");
                    if (man.getActiveNetworkInfo() != null) {
                        log("Connected: " + man.getActiveNetworkInfo().isConnected(), false, false, false);
                        log("ConnectedOrConnecting: " + man.getActiveNetworkInfo().isConnectedOrConnecting(), false, false, false);
                    }
                    wakeUpWifi(context);
                }
            }
        } catch (Exception e) {
            logException("Exception in aquireWakeLock", e);
        }
    }

    /**
     * Compares the pending, non-repeated timers of the given list with the timers stored in the database.
     */
    public final boolean hasTimerListChanged(List<AutoTimer> timers) {
        if (timers != null && timers.size() > 0) {
            ArrayList storedTimers = EpgDatabaseHelper.readTimers(database.getTimers(0));
            ArrayList<String> activeKeys = new ArrayList<>();
            Date now = new Date();
            for (AutoTimer timer : timers) {
                boolean repeated = timer.keepCount == 1;
                if (!repeated && timer.endTime.after(now)) {
                    activeKeys.add(timer.serviceRef + EpgDatabaseHelper.getDateFormat().format(timer.startTime)
                            + EpgDatabaseHelper.getDateFormat().format(timer.endTime));
                }
            }
            if (activeKeys.size() != storedTimers.size()) {
                return true;
            }
            for (AutoTimer timer : (ArrayList<AutoTimer>) storedTimers) {
                if (!activeKeys.contains(timer.serviceRef + EpgDatabaseHelper.getTimestampFormat().format(timer.startTime)
                        + EpgDatabaseHelper.getTimestampFormat().format(timer.endTime))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void styleComboItem(View view, String firstLabel, int position, int selectedPosition, boolean highlightFirst) {
        CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
        if (highlightFirst && position == 0 && textView.getText().toString().equals(firstLabel)) {
            textView.setTextColor(getThemeColor(de.zenrotec.dreamepg.premium.R.attr.color_combo_first));
            textView.setBackgroundColor(getThemeColor(de.zenrotec.dreamepg.premium.R.attr.color_combo_back));
            textView.setTypeface(Typeface.DEFAULT);
        } else if (selectedPosition == position) {
            textView.setTextColor(getThemeColor(de.zenrotec.dreamepg.premium.R.attr.color_combo_default));
            textView.setBackgroundColor(getThemeColor(de.zenrotec.dreamepg.premium.R.attr.color_combo_back_default));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textView.setTextColor(getThemeColor(de.zenrotec.dreamepg.premium.R.attr.color_combo_default));
            textView.setBackgroundColor(getThemeColor(de.zenrotec.dreamepg.premium.R.attr.color_combo_back_default));
            textView.setTypeface(Typeface.DEFAULT);
        }
    }

    public final void showError(Activity activity, String title, String error, boolean forceDialog) {
        try {
            // An unreachable network is always reported in a dialog
            boolean showDialog = error.toLowerCase().contains("ENETUNREACH".toLowerCase()) || forceDialog;
            String message = translateNetworkError(getContext(false), error);
            if (showDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, getDialogTheme());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.close,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // the button only closes the dialog
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(activity, title + ": " + message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception unused) {
        }
    }

    public final Object[] buildLocationTree(boolean all) {
        ArrayList<String> lastSyncedList = new ArrayList<>();
        if (all) {
            EpgController instance = EpgController.getOrCreateInstance(getContext(false));
            int id = PreferencesManager.getInstance().getOtherProfileId();
            EpgDatabaseHelper dbHelper = instance.database;
            lastSyncedList = dbHelper.getLocations(id, true).paths;
        }
        ArrayList<Folder> list = new ArrayList<>();
        PathHistory locs = getLocations(null, !all, false);
        List<String> locationList = new ArrayList<>(locs.paths);
        Collections.sort(locationList);
        // the movie directory is moved to the top
        String movieDir = this.getMovieDir(true);
        int i = locationList.size() - 1;
        while (i >= 0) {
            if (i > 0 && PathHistory.pathsEqual(locationList.get(i), movieDir)) {
                locationList.remove(i);
                locationList.add(0, movieDir);
            }
            i--;
        }
        int curIndex = 0;
        for (String curfolder : locationList) {
            Folder folder = new Folder(curfolder, curIndex, !all || lastSyncedList.contains(curfolder));
            Folder rf = EpgController.findFolder(list, folder);
            if (rf == null) {
                // missing parent folders are created as intermediate nodes
                while (curfolder.endsWith("/") && rf == null) {
                    curfolder = curfolder.substring(0, curfolder.length() - 1);
                    if (curfolder.contains("/")) {
                        curfolder = curfolder.substring(0, curfolder.lastIndexOf("/") + 1);
                    }
                    if (curfolder.equals("/") || curfolder.length() <= 0) {
                        list.add(folder);
                        break;
                    }
                    Folder temp1 = new Folder(curfolder, -1, false);
                    temp1.expanded = true;
                    rf = EpgController.findFolder(list, temp1);
                    if (rf != null) {
                        rf.children.add(temp1);
                    }
                    temp1.children.add(folder);
                    folder = temp1;
                }
            } else {
                rf.children.add(folder);
            }
            ++curIndex;
        }
        // chains of intermediate folders with a single child are collapsed
        List<Folder> returnList = new ArrayList<>();
        for (Folder folder : list) {
            Folder lastFolder = folder;
            boolean changed = false;
            while (lastFolder.expanded && lastFolder.children.size() == 1) {
                lastFolder = (Folder) lastFolder.children.get(0);
                changed = true;
            }
            if (changed) {
                returnList.add(lastFolder);
            } else {
                returnList.add(folder);
            }
        }
        return new Object[]{returnList, locationList};
    }

	public void showImportExportDialog(Activity a, boolean withConfirm, Uri fileUri, Class<?> returnClass) {

		if (withConfirm) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a, getDialogTheme());
			builder.setTitle(R.string.import_question_title);
			builder.setMessage(R.string.import_question_msg);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					BackupRestoreDialog newFragment = new BackupRestoreDialog();
					newFragment.isBackup = false;
					newFragment.showResult = true;
					newFragment.activity = a != null ? a : getInstance().getActivity();
					newFragment.fileUri = fileUri;
					newFragment.returnClass = returnClass;

					try {
						newFragment.show(a.getFragmentManager(), "fragment_import_export");
					} catch (Exception e) {
					}
				}
			});
			builder.setNegativeButton(R.string.no, null);

			final AlertDialog alert = builder.create();
			try {
				alert.show();
			} catch (Exception e) {
				logException("Exception", e);
			}
		} else {
			BackupRestoreDialog newFragment = new BackupRestoreDialog();
			newFragment.isBackup = false;
			newFragment.showResult = false;
			newFragment.activity = a != null ? a : getInstance().getActivity();
			newFragment.fileUri = fileUri;
			newFragment.returnClass = returnClass;

			try {
				newFragment.show(a.getFragmentManager(), "fragment_import_export");
			} catch (Exception e) {
			}
		}
	}

	public final void showHelpOnce(int helpKey, Activity a, int msgId) {
		if (PreferencesManager.init(a).getBoolean2("help_" + helpKey, false) == false) {
			PreferencesManager.init(a).putBoolean("help_" + helpKey, true);
			showDialog(R.string.help_didyouknow, msgId, a, EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
		}
	}

	public final PathHistory getLocations(String testUid, boolean readHidden, boolean fromWeb) {
		// Each lookup makes sure the instance exists before its flag is read
		getOrCreateInstance(getContext(false));
		boolean fetchIfEmpty = !huaweiBuild;
		getOrCreateInstance(getContext(false));
		if (!genreLoaded) {
			getOrCreateInstance(getContext(false));
			if (!dvbPlayerAlt) {
				if (testUid != null && testUid.length() > 0) {
					PathHistory lFtpLocations;

					PathHistory updatedLocations;

					if (PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false)) {
						DreamEpgConnection ftpConnection = DreamEpgConnection.getInstance();
						PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false);
						PreferencesManager.init(getContext(false)).getBoolean2("include_subdirs", true);
						lFtpLocations = ftpConnection.getFtpLocations(testUid);
						log("Singleton: Received locations from FTP #: " + lFtpLocations.paths.size(), false, false, false);

						// List the directories below the location over SSH, leaving out the trash dir
						DreamEpgConnection sshConnection = DreamEpgConnection.getInstance();
						boolean followSymlinks = PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false);
						PathHistory lSshLocations = new PathHistory();
						try {
							String trashDir = PreferencesManager.getInstance().getString2("edittext_trash_dir", "/hdd/movie/.Trash");
							String baseDir;
							if (!testUid.endsWith("/")) {
								baseDir = testUid + "/";
							} else {
								baseDir = testUid;
							}
							if (!trashDir.endsWith("/")) {
								trashDir = trashDir + "/";
							}
							String command = "find " + quoteShellArgument(baseDir) + " -type d";
							sshConnection.runSshCommand(followSymlinks ? command + " -follow" : command);
							for (String line : sshConnection.responseBuffer.toString().split("\n")) {
								if (line.startsWith(baseDir)) {
									String dir = line.trim();
									if (!dir.endsWith("/")) {
										dir = dir + "/";
									}
									if (dir != null && dir.length() > 0 && !trashDir.equals(dir)) {
										lSshLocations.paths.add(dir);
									}
								}
							}
						} catch (Exception e) {
						}
						if (lSshLocations.paths.size() == 0) {
							lSshLocations.paths.add(testUid);
						}
						log("Singleton: Received locations from SSH #: " + lSshLocations.paths.size(), false, false, false);

						// Add the SSH locations to the FTP locations
						for (String lSshLocation : lSshLocations.paths) {
							if (lFtpLocations.paths.contains(lSshLocation) == false) {

								String validPattern = "^[-a-zA-Z0-9._ \\\\\\/]+";
								Pattern pattern = Pattern.compile(validPattern);
								if (!pattern.matcher(lSshLocation).matches()) {
									continue;
								}

								log("SSH only location: " + lSshLocation, false, false, false);
								lFtpLocations.paths.add(lSshLocation);
							}
						}

					} else {
						DreamEpgConnection ftpConnection = DreamEpgConnection.getInstance();
						PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false);
						PreferencesManager.init(getContext(false)).getBoolean2("include_subdirs", true);
						lFtpLocations = ftpConnection.getFtpLocations(testUid);
						log("Singleton: Received locations from FTP #: " + lFtpLocations.paths.size(), false, false, false);
					}

					updatedLocations = lFtpLocations;

					// Find out if there are differences
					PathHistory curLoc = getLocations(null, false, false);
					PathHistory curLocHidden = getLocations(null, true, false);

					// Check what differs
					int newRetVal = 0;
					for (String path : updatedLocations.paths) {
						if (curLoc.paths.contains(path) == false) {
							newRetVal++;
						}
					}
					counter = newRetVal;

					log("Singleton: New locations: " + newRetVal, false, false, false);

					if (newRetVal > 0) {
						database.saveLocations(updatedLocations, PreferencesManager.init(getContext(false)).getOtherProfileId());
						this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);

						isBusy = readHidden;

						// Compute folders to enable: direct subfolders of hidden or other locations stay disabled
						ArrayList<String> toEnable = new ArrayList<String>();
						for (String path : updatedLocations.paths) {
							int subDirs = 0;

							// Prefilter already hidden dirs
							for (String hiddenDir : curLocHidden.paths) {
								if (path.startsWith(hiddenDir) && path.replace(hiddenDir, "").split("/").length <= 1) {
									subDirs = 1;
								}
							}
							if (subDirs == 0) {
								for (String toEnable2 : updatedLocations.paths) {
									if (!path.equals(toEnable2) && path.startsWith(toEnable2) && path.replace(toEnable2, "").split("/").length <= 1) {
										subDirs = 1;
									}
								}
							}

							if (subDirs == 0 && !huaweiBuild && !autotimerPending) {
								toEnable.add(path);
							}

						}

						getOrCreateInstance(getContext(false)).database.setLocationsEnabled(toEnable, false);
					}

				} else {
					PathHistory retVal = null;

					if (fromWeb == true) {
						if (Looper.myLooper() == Looper.getMainLooper()) {
							log("You are on the main thread. Avoid network connection here", false, false, false);
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
						}
						DreamEpgConnection webConnection = DreamEpgConnection.getInstance();
						try {
							List lLocations = webConnection.queryXml("/web/getlocations", new LocationHandler("e2locations", 0));
							if (lLocations != null && lLocations.size() == 1) {
								retVal = (PathHistory) lLocations.get(0);
							}
						} catch (Exception e) {
						}

						if (retVal != null && retVal.paths.size() > 0) {
							locations = retVal;
							log("Singleton: Received locations #: " + locations.paths.size(), false, false, false);

							boolean rootMovie = PreferencesManager.getInstance().getBoolean2("hddMovieExists", false);
							boolean rootMovieMedia = PreferencesManager.getInstance().getBoolean2("mediaHddMovieExists", false);
							boolean trashMovie = PreferencesManager.getInstance().getBoolean2("hddTrashDirExists", false);
							boolean trashMovieMedia = PreferencesManager.getInstance().getBoolean2("mediaHddTrashDirExists", false);
							boolean trashcanMovie = PreferencesManager.getInstance().getBoolean2("hddTrashcanDirExists", false);
							boolean trashcanMovieMedia = PreferencesManager.getInstance().getBoolean2("mediaHddTrashcanDirExists", false);

							for (String location : retVal.paths) {
								if (!location.endsWith("/")) {
									location += "/";
								}

								if (location.equals("/hdd/movie/")) {
									rootMovie = true;
								}
								if (location.equals("/media/hdd/movie/")) {
									rootMovieMedia = true;
								}

								if (location.equals("/hdd/movie/.Trash/")) {
									trashMovie = true;
								}

								if (location.equals("/media/hdd/movie/.Trash/")) {
									trashMovieMedia = true;
								}
								if (location.equals("/hdd/movie/trashcan/")) {
									trashcanMovie = true;
								}

								if (location.equals("/media/hdd/movie/trashcan/")) {
									trashcanMovieMedia = true;
								}
							}

							String currMovieDir = PreferencesManager.init(getContext(false)).getString2("edittext_movie_dir", "");
							if (currMovieDir == null || currMovieDir.length() == 0) {
								String newMovieDir = "/hdd/movie";
								if (rootMovie == false && rootMovieMedia == true) {
									newMovieDir = "/media/hdd/movie";
								}
								log("Setting default movie dir to: " + newMovieDir, false, false, false);
								PreferencesManager.init(getContext(false)).putString("edittext_movie_dir", newMovieDir);
							}

							String currTrashDir = PreferencesManager.init(getContext(false)).getString2("edittext_trash_dir", "");
							if (currTrashDir == null || currTrashDir.length() == 0) {
								String newTrashDir = "/hdd/movie/.Trash";
								if (trashMovie == false) {
									if (trashMovieMedia) {
										newTrashDir = "/media/hdd/movie/.Trash";
									} else if (trashcanMovie) {
										newTrashDir = "/hdd/movie/trashcan";
									} else if (trashcanMovieMedia) {
										newTrashDir = "/media/hdd/movie/trashcan";
									}
								}
								log("Setting default trash dir to: " + newTrashDir, false, false, false);
								PreferencesManager.init(getContext(false)).putString("edittext_trash_dir", newTrashDir);
							}

							database.saveLocations(locations, PreferencesManager.init(getContext(false)).getOtherProfileId());
							this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);
							isBusy = readHidden;
						} else {
							this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);
							isBusy = readHidden;
						}
					} else if (locations == null || readHidden != isBusy) {
						PathHistory storedLocations = this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);
						// Nothing stored yet: ask the receiver
						if (fetchIfEmpty && storedLocations.paths.size() == 0) {
							this.locations = getLocations(testUid, readHidden, true);
						}
						isBusy = readHidden;
					}
				}

				return locations;
			}
		}

		PathHistory retVal = new PathHistory();
		retVal.paths.add("/hdd/movies");
		return retVal;
	}

	private static String quoteShellArgument(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public final void runTask(Object task, String string) {
		Objects.toString(task);
		PropertyChangeNotifier bt = new PropertyChangeNotifier(this, string, task);
		bt.run();
	}

	public final void startStreamCheck(ServiceEntry entry, Activity a, boolean useAlt, String serviceName,
								 EpgEvent event) {
		EpgController.log("Start stream check task", false,
				false, false);

		if (streamCheckTask != null) {
			streamCheckTask.cancel(true);
		}

		streamCheckTask = new StreamCheckTask(a, EpgController.this, entry, useAlt, serviceName,
				event);

		ThreadPoolExecutor executor2 = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES,
				new ArrayBlockingQueue(2, true));

		streamCheckTask.executeOnExecutor(executor2, new String[0]);

	}

	public final void initSsl(Context ac) {
		try {
			if (this.connection == null) {
				// Install ssl connection
				if (ac == null || ac.getClass().getSimpleName().equals("ReceiverRestrictedContext") || ac.getClass().getSimpleName().equals("ContextImpl")) {
					return;
				}

				MemorizingTrustManager.KEYSTORE_FILE = "sslkeys.bks";
				MemorizingTrustManager.KEYSTORE_DIR = "private";

				Context context = ac;
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				this.connection = new MemorizingTrustManager(context);
				sslcontext.init(null, new X509TrustManager[]{connection}, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
				HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				if (defaultVerifier == null) {
					throw new IllegalArgumentException("The default verifier may not be null");
				}
				HttpsURLConnection.setDefaultHostnameVerifier(this.connection.wrapHostnameVerifier(defaultVerifier));
			}

		} catch (Exception e) {
			logException("SSL: Error in MemorizingTrustManager", e);
		}
	}

	public final void deletePicons() {
		log("Deleting all picons", false, false, false);

		EpgDatabaseHelper database = this.database;
		try {
			database.database.delete("picons", null, null);
		} catch (Exception e) {
		}
		EpgDatabaseHelper cacheOwner = this.database;
		cacheOwner.bitmapCache.clear();
		cacheOwner.cacheOrder.clear();
		cacheOwner.seenKeys.clear();
		cacheOwner.dirtyIds = null;
	}

	public final void runEmptySearch() {
		log("Singleton: Start search for null", false, false, false);
		String query = null;
		DreamEpgConnection searchConnection = DreamEpgConnection.getInstance();
		List events = searchConnection
				.queryXml("/web/epgsearch?search=" + query, new EpgEventHandler("e2event", false));
		if (events != null) {
			log("Singleton: Received eventlist for search null #events: " + events.size(), false, false, false);
			database.saveSearchResults(null, events);
			log("Singleton: Done saving search eventlist for query null", false, false, false);
		} else {
			log("Singleton: Empty search eventlist for query null", false, false, false);
		}
	}

	public final Bitmap filterBitmap(Bitmap mbitmap) {

		if (isZapOrExtra() || genreLoaded) {
			return mbitmap;
		}

		if (!PreferencesManager.init(getContext(false)).getBoolean2("use_receiver", false)) {
			return mbitmap;
		}

		int r, g, b;
		isDarkSkin();

		int[] allpixels = new int[mbitmap.getHeight() * mbitmap.getWidth()];
		mbitmap.getPixels(allpixels, 0, mbitmap.getWidth(), 0, 0, mbitmap.getWidth(), mbitmap.getHeight());

		for (int i = 0; i < allpixels.length; i++) {

			r = Color.red(allpixels[i]);
			g = Color.green(allpixels[i]);
			b = Color.blue(allpixels[i]);

			if (allpixels[i] == Color.BLACK) {
				allpixels[i] = Color.WHITE;
			}

			if (r == 0 && g == 26 && b == 75) {
				allpixels[i] = Color.WHITE;
			}

			if (r == 63 && g == 22 && b == 99) {
				allpixels[i] = Color.WHITE;
			}
		}

		Bitmap mutableBitmap = mbitmap.copy(Bitmap.Config.ARGB_8888, true);
		mutableBitmap.setPixels(allpixels, 0, mbitmap.getWidth(), 0, 0, mbitmap.getWidth(), mbitmap.getHeight());
		return mutableBitmap;
	}

	public final void showDeleteTrashDialog(final Activity a, final ContentFragment parent) {
		Cursor c = getOrCreateInstance(a).database.queryMoviesForLocation(getOrCreateInstance(a).getTrashDir());
		c.moveToFirst();
		RowHolder rowHolder = ((BaseAdapterCallback) parent.pageHolder).getHelper().readHeader(c);

		final ArrayList<EpgEvent> movies = new ArrayList<>();
		while (!c.isAfterLast()) {
			Object currentRow = ((BaseAdapterCallback) parent.pageHolder).getHelper().readRow(c, rowHolder);

			movies.add((EpgEvent) currentRow);
			c.moveToNext();
		}

		AlertDialog.Builder builderPre = null;
		if (movies.size() == 0) {
			builderPre = new AlertDialog.Builder(a);
			builderPre.setTitle(R.string.delete_movie);
			builderPre.setMessage(R.string.empty_trash);
			builderPre.setPositiveButton(R.string.ok, null);

		} else {
			builderPre = new AlertDialog.Builder(a);
			if (movies.size() == 1) {
				builderPre.setTitle(R.string.delete_movie);
				builderPre.setMessage(movies.get(0).getTitle());
			} else {

				builderPre.setTitle(R.string.delete_movies);

				int cnt = 1;
				StringBuilder sb = new StringBuilder();
				for (EpgEvent movie : movies) {
					sb.append(cnt + ". " + movie.getTitle() + "\n");

					cnt++;
				}
				builderPre.setMessage(sb.toString());
			}

			builderPre.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Do the actual deletion
					for (EpgEvent epgEvent : movies) {
						TaskManager.getInstance(a)
								.addTask(new DeleteMovieTask("Delete movie " + UUID.randomUUID().toString(), epgEvent.subtitle,
										epgEvent.getTitle(), movies.size() > 1));
					}
					parent.onActionDone();
				}
			});
			builderPre.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					parent.onActionDone();
				}
			});
		}

		final AlertDialog.Builder builder = builderPre;

		a.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				final AlertDialog alert = builder.create();
				try {
					alert.show();
				} catch (Exception e) {
				}
			}
		});
	}

	public final void zapAndStream(Activity currentActivity, int tuner, ServiceEntry currentService, boolean useAlt,
							 boolean zapOnly, boolean recCheckDone, String androidTVReceiver,
							 EpgEvent event) {
		MainActivity.isRestoring = true;

		String serviceName = "Unknown";
		if (currentService != null) {
			serviceName = currentService.serviceName;
		}

		if (zapOnly) {
			TaskManager.getInstance(currentActivity)
					.addTask(new ZapTask("Zap" + serviceName, 2, currentService, false, true));
			final StreamCommand streamCommand = new StreamCommand("Stream " + serviceName, currentService, useAlt, recCheckDone, event, currentActivity);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TaskManager.getInstance(currentActivity).addTask(streamCommand);
				}
			}, 1000);
		} else if (tuner < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, getDialogTheme());
			builder.setTitle(R.string.zap);
			builder.setMessage(R.string.only_one_tuner);

			builder.setPositiveButton(R.string.yes,
					new ZapStreamListener(currentActivity, this, currentService, serviceName, useAlt, recCheckDone));
			builder.setNegativeButton(R.string.no,
					new StreamClickListener(currentActivity, this, currentService, serviceName, useAlt, recCheckDone));
			builder.setNeutralButton(R.string.always,
					new AlwaysZapListener(currentActivity, this, currentService, serviceName, useAlt, recCheckDone));

			try {
				final AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
			}

		} else if (currentService != null) {
			if (androidTVReceiver != null) {
				TaskManager.getInstance(currentActivity)
						.addTask(new AndroidTvStreamTask("Stream Android TV " + serviceName, currentService, true,
								androidTVReceiver, null, null));
			} else {
				TaskManager.getInstance(currentActivity)
						.addTask(new StreamCommand("Stream " + serviceName, currentService, useAlt, recCheckDone, event, null));
			}
		}
	}

	public final boolean isPackageInstalled(String packageName) {
		try {
			PackageManager pm = null;
			if (contextRef != null && contextRef.get() != null && packageName != null) {
				pm = contextRef.get().getPackageManager();
			} else {
				return false;
			}

			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}

		} catch (Exception e) {
			return true;
		}
	}

	public final int getMaxServices() {
		int maxServices = 1000;
		try {
			maxServices = Integer.parseInt(
					PreferencesManager.init(getContext(false)).getString2("max_services", maxServices + ""));
			if (isFreeVersion() && maxServices > 10) {
				maxServices = 10;
			}

		} catch (Exception e) {
			if (isFreeVersion()) {
				maxServices = 10;
			} else {
				maxServices = 1000;
			}
		}

		return maxServices;
	}

	public final String getMovieDir(boolean withTrailingSlash) {

		String retValue = PreferencesManager.init(getContext(false)).getString2("edittext_movie_dir", "/hdd/movie");
		retValue = retValue.trim();
		if (withTrailingSlash && retValue.endsWith("/") == false) {
			retValue = retValue + "/";
		} else if (withTrailingSlash == false && (retValue.endsWith("/") || retValue.endsWith("\\"))) {
			retValue = retValue.substring(0, retValue.length() - 1);
		}

		return retValue;
	}

	public final boolean isDarkSkin() {
		boolean darkSkin = true;
		String appTheme = getThemeId(getContext(true));
		if (appTheme != null && !appTheme.startsWith("light")) {
			darkSkin = true;
		} else {
			darkSkin = false;
		}

		return darkSkin;
	}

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
					service = getOrCreateInstance(getContext(false)).findServiceByName(null, serviceName);
					if (service == null) {
						String serviceId = getOrCreateInstance(getContext(false)).findServiceId(serviceName);
						service = getOrCreateInstance(getContext(false)).findServiceByName(null, serviceId);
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
					Toast.makeText(activity, controller.getString3(R.string.stream_not_possible), Toast.LENGTH_LONG).show();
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
					controller.zapAndStream(activity, tunerCount, service, false,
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
						dialog.requestId = tunerCount;
						dialog.timer = service;
						dialog.allowSubtitles = alwaysZap;
						dialog.allowAudio = transcodingAllowed;
						try {
							dialog.show(activity.getFragmentManager(), "fragment_transcoding_dialog");
						} catch (Exception e) {
							logException("Exception", e);
						}
					} else {
						controller.zapAndStream(activity, tunerCount, service, transcodingEnabled, alwaysZap,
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
				ServiceBouquet bouquet = getOrCreateInstance(activity).findBouquetById(timer.shortText);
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

		getOrCreateInstance(activity).runTask(paramsList, "STREAM_PLAYER");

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
		return this.contextRef != null && ("1".equals(getString3(R.string.app_version_code)) || "3".equals(getString3(R.string.app_version_code))|| "30".equals(getString3(R.string.app_version_code)));
	}

	public final boolean sendToAndroidTv(ServiceEntry entry, Activity activity, String serverName, String streamingURL, EpgEvent timerEvent) {

		boolean returnVal = true;
		String serverString = null;

		String line = null;
		try {

			EpgEvent timer = timerEvent;

			if (entry != null) {
				timer = getOrCreateInstance(activity).database.getNowPlayingEvent(entry.getReference(), entry.serviceName2, activity.getString(R.string.no_details));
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
			log(new StringBuilder("Exception while sending to Android TV ").append(e.getMessage()).toString(), false, false, false);
		}

		return returnVal;
	}

	public final boolean hasPicon(String reference) {
		EpgDatabaseHelper database = this.database;
		if (database.dirtyIds == null) {
			// Cache the ids of all services that have a picon
			database.dirtyIds = new HashSet<>();
			Cursor cursor = database.database.query("picons", new String[]{"serviceid", "picon"}, "picon IS NOT NULL", null, null,
					null, null);
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					database.dirtyIds.add(cursor.getString(cursor.getColumnIndex("serviceid")));
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return database.dirtyIds.contains(reference);
	}

	public final boolean isDemoMode() {
		if (demoMode == null) {
			demoMode = PreferencesManager.getInstance().getBoolean2("DEMO", false) || "alpha-host.example".equals(PreferencesManager.init(getContext(false)).getString2("edittext_host_internal", "")) || "beta-host.example".equals(PreferencesManager.init(getContext(false)).getString2("edittext_host_internal", ""));
		}
		return demoMode;
	}

	public final void updateAllMovieLocations(boolean addOnlyMissing) {
		PathHistory movieDirsPathHistory = getOrCreateInstance(getContext(false)).getLocations(null, true, true);
		log("Singleton: Start updating all movie locations: #" + movieDirsPathHistory.paths.size(), false, false, false);

		getOrCreateInstance(getContext(false)).runTask(movieDirsPathHistory.paths.size(), "PROGRESS_MOVIE_START");

		int i = 1;
		for (String dir : movieDirsPathHistory.paths) {
			if (!dir.endsWith("/"))
				dir += "/";
			updateMovieList(dir, addOnlyMissing);
			getOrCreateInstance(getContext(false)).runTask(i, "PROGRESS_MOVIE_COUNT");
			++i;
			try {
				if (ScreenStateReceiver.screenOn) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {}
		}

		if (!getOrCreateInstance(getContext(false)).isAutotimerPending() && !getOrCreateInstance(getContext(false)).isHuaweiBuild() && !getOrCreateInstance(getContext(false)).isStreamApi29Hint() && !getOrCreateInstance(getContext(false)).isMovieUpdatePending()) {
			updateMovieList(getTrashDir(), addOnlyMissing);
		}

		getOrCreateInstance(getContext(false)).database.deleteDuplicateMovies(getOrCreateInstance(getContext(false)).getMovieDir(false));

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
			List<SearchCriteria> autotimerList = (List<SearchCriteria>) connection.queryXml("/autotimer", autotimerXmlHandler);

			if (autotimerList != null) {
				ArrayList<SearchCriteria> autotimers = new ArrayList<SearchCriteria>(autotimerList);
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
		return getDatabaseHelper;
	}

	public static boolean isZapOrExtra() {
		return iptvPlayer || genreLoaded;
	}

	public static boolean isStreamApi29Hint() {
		return genreLoaded;
	}

	public static boolean isZapEnabled() {
		return isLegacyBuild;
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
		saveBouquetData(mode, force, null);
	}

	public final int getScreenWidth() {
		WeakReference<Activity> ref = this.activityRef;
		return getScreenWidth(false, null, ref != null ? ref.get() : null);
	}

	public final int getScreenHeight() {
		WeakReference<Activity> ref = this.activityRef;
		return getScreenHeight(false, ref != null ? ref.get() : null);
	}

	public final int getThemeColor(int id) {
		WeakReference<Activity> ref = this.activityRef;
		return getThemeColor(ref != null ? ref.get() : null, id);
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
		reloadBouquets(false);
	}

	public final String formatDate(Date date, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
		return formatDate(date, first, second, third, fourth, fifth, false);
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public final ArrayList getItems(boolean first) {
		return getOverviewEvents(0, first, false, false);
	}

	public final void runAutoUpdate(Context context, boolean wifiCheck) {
		acquireLocks(context, wifiCheck && PreferencesManager.init(context).getBoolean2("check_autoupdate_wifi", true),
				PreferencesManager.init(context).getBoolean2("check_autoupdate_wakelock", true));
	}

	public final void startStream(ServiceEntry entry, Activity activity) {
		startStreamCheck(entry, activity, true, null, null);
	}

	public final ProgressDialog showProgressDialog(Activity activity, int messageId) {
		return showProgressDialog(messageId, activity, getDialogTheme());
	}

	public final boolean isAmazonType() {
		return "Amazon".equals(getString3(R.string.app_type));
	}

	public final boolean isVersionB() {
		return "4".equals(getString3(R.string.app_version_code))
				|| "3".equals(getString3(R.string.app_version_code));
	}

	public final boolean isVersionC() {
		return "5".equals(getString3(R.string.app_version_code))
				|| "14".equals(getString3(R.string.app_version_code))
				|| "15".equals(getString3(R.string.app_version_code))
				|| "23".equals(getString3(R.string.app_version_code));
	}

	public final boolean isHuaweiType() {
		return "Huawei".equals(getString3(R.string.app_type));
	}

	public final void startUpdate(int mode, ServiceBouquet bouquet) {
		saveBouquetData(mode, true, bouquet);
	}

	public final int darkDialog() {
		return getDialogTheme();
	}

	public final int getDarkDialog() {
		return getDialogTheme();
	}

	public final int getThemeResId() {
		return getDialogTheme();
	}

	public final int getThemeResource() {
		return getDialogTheme();
	}

	public final int getThemeColorAttr(int id) {
		return getThemeColor(id);
	}

	public final int getAttrColor(int id) {
		return getThemeColor(id);
	}

	public final int getColorAttr(int id) {
		return getThemeColor(id);
	}

	public final int getThemeAttr(int id) {
		return getThemeResourceId(id);
	}

	public final int getActivityFlagsWithView() {
		return getScreenWidth();
	}

	public static int dp(int dp) {
		return dpToPx(dp);
	}

	public final ThreadPoolExecutor getExecutor() {
		return getThreadPool();
	}

	public final void refreshTimerList() {
		refreshTimerCache();
	}

	public final boolean isUpdateLocked() {
		return isZapEnabled();
	}

	public static void logError(String message, Exception ex) {
		logException(message, ex);
	}

	public final boolean isPlayerLaunchTVFirst() {
		return isStreamingDisabled();
	}

	public final ServiceBouquet getBouquet(String reference) {
		return findBouquetByRef(reference);
	}

	public final void notifyChange(Object task, String string) {
		runTask(task, string);
	}

	// While a Chromecast session runs, the app is not killed for a restart: the user restarts it
	public final boolean isChromeRestartNeeded() {
		return CastManager.instance != null && CastManager.instance.isCasting();
	}

	// The receiver's answer to /web/powerstate for the player's error report: awake (a service on its screen holds a tuner) or not reachable
	public final ConnectionState getConnectionState(Context context) {
		int powerState = DreamEpgConnection.getInstance().getPowerState(PreferencesManager.init(context).activeProfileId);
		ConnectionState state = new ConnectionState();
		state.connected = powerState == 0;
		state.failed = powerState == -1 || powerState == 2;
		return state;
	}

	// The web interface the receiver reported (e.g. the OpenWebif version), as isOpenWebif stores it
	public static String getConnectionType() {
		return PreferencesManager.getInstance().getString2("webif", "");
	}

	// The stream a StreamStopTask names: its id is the URL or file path that is played
	public final app.remote.StreamSession findStream(String streamId) {
		return streamId != null ? new app.remote.StreamSession(streamId) : null;
	}
}
