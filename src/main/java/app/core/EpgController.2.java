package app.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.data.DataReader;
import app.database.EpgDatabaseHelper;
import app.epg.LocationHandler;
import app.epg.RemoteControlHandler;
import app.epg.ResultState;
import app.format.DateFormatter;
import app.logging.ApiHandler;
import app.model2.ChannelRef;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public final class EpgController {

  public static EpgController instance = null;

  public static final DateFormatter timeFormat = DateFormatter.create("HH:mm:ss", new Locale("de"));

  public static final CopyOnWriteArrayList<String> logLines = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList();

  public final HashMap cache2 = new HashMap();

  public final HashMap lookupMap = new HashMap();

  public DataReader connection = null;

  public boolean requestActive = false;

  public EpgDatabaseHelper database = null;

  public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList();

  public final CopyOnWriteArrayList<ServiceBouquet> autoUpdate = new CopyOnWriteArrayList();

  public WeakReference<Context> contextRef = null;
  public WeakReference<Activity> activityRef = null;

  public static boolean debugMode = false;
  public static boolean excludeBouquets = false;
  public static boolean debugEnabled = false;

  public static boolean playerApp = false;

  public static boolean storagePermissionNeeded = false;

  public static boolean dvbPlayer = false;

  public static boolean dvbPlayerAlt = false;

  public static boolean tvhPlayer = false;

  public static boolean tvhPlayerAlt = false;

  public static boolean iptvPlayerAlt = false;

  public static boolean iptvPlayer = false;

  public static boolean fileLogging = false;

  public static String currentHost = null;

  public static final HashMap activeTimersById = new HashMap();

  public static HashMap defaultServices = null;

  public static ApiHandler dataHandler = null;

  public static Logger log = null;

  public static int counter = 0;

  public static String lastMessage = null;

  /**
   * Send key to box
   */
  public static boolean sendRemoteKey(Context context, ChannelRef channel,
      boolean longPress, String message) {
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
        conn.sendRequest("/web/remotecontrol?command=" + numCheck, new RemoteControlHandler());
        conn.hostAddress = (numCheck);
      }

    } else {

        String path = channel.path;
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
        if (path != null && (path.equals("164") || path.equals("207"))) {
          if (PreferencesManager.getInstance().getString2("remote_playpause_164", "").equals("2")) {
              path = "207";
          } else if (PreferencesManager.getInstance().getString2("remote_playpause_164", "").equals(
              "1")) {
              path = "164";
          } else {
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

        String cmdUrl = "/web/remotecontrol?command=" + path;
        if (longPress) {
            cmdUrl = cmdUrl + "&type=long";
        }

        List responses = conn.sendRequest(cmdUrl, new RemoteControlHandler());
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

  public static String normalizeChannelName(String name) {
    name = name.toUpperCase().replace("[HD+]", "").replace("(06-20)", "").replace("_", "");
    name = name.replace("Ä", "AE").replace("Ö", "OE").replace("Ü", "UE").replace("(S)", "");
    name = name.replace("ß", "SS").replace("!", "").replace("/", "").replace("-", "");
    name = name.replace(".", "").replace("É", "E").replace("é", "e");
    name = name.replace("à", "a").replace("À", "A").replace("È", "E").replace("è", "e");
    name = name.replace("+", "plus").replace("*", "star").replace("&", "and");
    name = name.replace("[", "").replace("]", "").replace("(", "").replace(")", "");
    name = name.replace("FHD DE", "HD").replace("HD DE", "HD").replace(" DE", "");
    name = name.replace(" ", "");

    return name.toLowerCase();
  }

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

  public static boolean checkStoragePermission(Activity activity) {
    if ((storagePermissionNeeded) && (Build.VERSION.SDK_INT >= 23) && (
        activity != null) && (
        androidx.appcompat.widget.e_2.a(activity) == -1)) {
      androidx.appcompat.widget.d_2.f(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
      return false;
    }

    return true;
  }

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
      Activity currentActivity = getOrCreateInstance(null).getActivity();
      if (currentActivity != null) {
          activity = currentActivity;
      }

      if (activity != null) {
        if ((activity instanceof MainActivity)) {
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

  public static ArrayList filterActiveItems(List list) {
    Date now = new Date();
    ArrayList res = new ArrayList();
    if (list != null) {
      Iterator iterator = list.iterator();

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

  public static void restartActivity(Activity activity, Class target) {
    try {
      log("Restarting app and starting class " + target.getSimpleName(), false, false, false);
      Intent newIntent = new Intent(activity, target);
      newIntent.addFlags(268468224);
      activity.startActivity(newIntent);
      activity.finish();
    } catch (Exception ex) {
      logException("Exception restarting app", ex);
    }
  }

  public static String extractTagContent(String text, String tag) {
    try {
      if ((text != null) && (text.contains("<" + tag + ">"))) {
        String result = text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2);
        if (result.contains("</" + tag + ">")) {
            return result.substring(0, result.indexOf("</" + tag + ">")).trim();
        }
      }
    } catch (Exception ex) {
      androidx.appcompat.widget.s_2.c(ex, new StringBuilder("Exception in getFromContent "), false,
          false, false);
    }
    return null;
  }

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

  public static boolean sendMessage(int type, int timeout, String message) {
    boolean success = false;
    DreamEpgConnection conn = DreamEpgConnection.getInstance();

    String cmdUrl = "web/message?text=" + DreamEpgConnection.urlEncode(message) + "&type=" + type
        + "&timeout=" + timeout;

    List responses =
        conn.sendRequest(cmdUrl, new LocationHandler("e2simplexmlresult", 1));

    if ((responses != null) && (responses.size() == 1)) {
        conn.model = (((ResultState) responses.get(0)).text);
      log("Send message to: " + message + " -> " + conn.model, false, false, false);

        if (((ResultState) responses.get(0)).success) {
            success = true;
        }
    }

    return success;
  }

  public static void logException(String message, Throwable ex) {
    String text = message;
    text += ex != null ? " - Exception: " + ex + " " + ex.getMessage() : "";
    log(text, false, ex != null, false);
  }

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

  public static void setAlarm(AlarmManager manager, Date date, PendingIntent intent) {
    try {
      if (Build.VERSION.SDK_INT >= 23) {
        androidx.appcompat.widget.f_2.e(manager, date.getTime(), intent);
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

  public static void log(String message, boolean force, boolean error, boolean trace) {
    if (fileLogging || isLoggingActive() || force) {
      if (message != null && message.length() > 0) {
        String tag;
        if (dvbPlayer || dvbPlayerAlt) {
          tag = "dreamPlayerDVB";
        } else if (tvhPlayer || tvhPlayerAlt) {
          tag = "dreamPlayerTVH";
        } else if (iptvPlayerAlt || iptvPlayer) {
          tag = "dreamPlayerIPTV";
        } else if (playerApp || storagePermissionNeeded) {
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
        if (isLoggingActive() && !trace) {
          CopyOnWriteArrayList lines = logLines;
          if (lines.size() > 200) {
            lines.remove(0);
          }
          lines.add(timeFormat.format(new Date()) + " " + message);
        }
      }

      if (fileLogging && !trace) {
        try {
          if (dataHandler == null) {
            dataHandler = new ApiHandler();
            dataHandler.fileName = getLogFilePath();
            dataHandler.rootLevel = Level.DEBUG;
            dataHandler.maxFileSize = 1048576L;
            dataHandler.useLogCatAppender = false;
            dataHandler.configure();
            log = Logger.getLogger(EpgController.class);
          }
          log.info(message);
        } catch (Exception localException) {
        }
      }
    }
  }

  public static TimeZone getTimeZone() {
    String timeZone = PreferencesManager.getInstance().getString2("timezone", "");
    if (timeZone.length() == 0) {
      timeZone = TimeZone.getDefault().getID();
        PreferencesManager.getInstance().putString("timezone", timeZone);
    }

    return TimeZone.getTimeZone(timeZone);
  }

  public static void setLoggingEnabled(Context context, boolean enabled) {
    debugMode = enabled;
    if (enabled) {
      excludeBouquets = PreferencesManager.init(context).getBoolean2("extended_logging", false);
    }
  }

  public static EpgController getInstance() {
    EpgController ctrl = getOrCreateInstance(null);

    if (ctrl.contextRef == null) {
        Log.e("dreamEPG",
            "!!!! getInstance without context !!!! " + Thread.currentThread().getStackTrace()[4]
                .getMethodName());
    }

    return ctrl;
  }

  public static int getRemotePort(Context ctx) {
    getOrCreateInstance(ctx);
    if (tvhPlayerAlt) {
      return 6769;
    }

    getOrCreateInstance(ctx);
    if (tvhPlayer) {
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
    if ((instance == null) || (instance.database == null)) {
        instance = new EpgController(context, false);
    }

    if ((context instanceof Activity)) {
        instance.activityRef = new WeakReference((Activity) context);
    }

    if (instance.contextRef == null) {
        instance.contextRef = new WeakReference(context);
    }

    if ((context != null) && (currentHost == null)) {
        currentHost = (context.getFilesDir().getAbsolutePath() + "/");
    }

    if (!(instance.connection != null)) {
        instance.initSsl(context);
    }

    return instance;
  }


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


}
