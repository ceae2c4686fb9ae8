package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import app.database.EpgDatabaseHelper;
import app.model2.Folder;
import app.model2.PathHistory;
import app.model2.Range;
import app.model2.ServiceBouquet;
import app.model2.ServiceGroup;
import app.model2.SourceInfo;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.log4j.Logger;

public final class EpgController {

    public static boolean debugMode = false;
    public static boolean excludeBouquets = false;
    public static boolean alarmsSuspended = false;
    public static boolean genreLoaded = false;
    public static boolean skipWifi = false;
    public static boolean darkDialog = false;
    public static boolean autoUpdate = false;
    public static int logQueueLimit = 1000;
    public static Logger log = null;
    public static String lastMessage = null;
    public String themeName;
    public ServiceBouquet currentService;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public List<Range> entries;
    public final HashMap cache2 = new HashMap<>();
    public final HashMap lookupMap = new HashMap<>();
    public boolean connected = false;
    public EpgDatabaseHelper database = null;
    public WeakReference<Activity> activityRef = null;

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
                if (range.id == genre.intValue()) {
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
                return context.getString(match.nameRes);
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
            boolean powerstate = DreamEpgConnection.getInstance().isPoweredOn();
            if (!powerstate) {
                getOrCreateInstance(getContext(false)).findDevice(deviceInfo.path);
            }

            try {
                if (!alarmsSuspended && !skipWifi) {
                    WifiManager.calculateSignalLevel(((WifiManager) activity.getApplicationContext()
                            .getSystemService("wifi")).getConnectionInfo().getRssi(), 5);
                }
                ((ConnectivityManager) getContext(false).getSystemService("connectivity")).getActiveNetworkInfo().getType();
            } catch (Exception unused) {
            }
            getOrCreateInstance(activity);

            if (alarmsSuspended) {
                return new ServiceGroup(numSourceBouqets, powerstate, null);
            }

            getOrCreateInstance(getContext(false));
            List<AutoTimer> timers = DreamEpgConnection.getInstance().getTimerList(false, false);
            return new ServiceGroup(numSourceBouqets, powerstate, filterActiveItems(timers));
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
        applyStatusBarColor(activity, resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.colorPrimaryDarkCustom));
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

            if (bWifi && !alarmsSuspended && !skipWifi) {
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
            ArrayList storedTimers = EpgDatabaseHelper.readTimers(database.queryTimers(0));
            ArrayList<String> activeKeys = new ArrayList<>();
            Date now = new Date();
            for (AutoTimer timer : timers) {
                boolean repeated = timer.repeated == 1;
                if (!repeated && timer.end.after(now)) {
                    activeKeys.add(timer.serviceRef + EpgDatabaseHelper.getDateFormat().format(timer.begin)
                            + EpgDatabaseHelper.getDateFormat().format(timer.end));
                }
            }
            if (activeKeys.size() != storedTimers.size()) {
                return true;
            }
            for (AutoTimer timer : (ArrayList<AutoTimer>) storedTimers) {
                if (!activeKeys.contains(timer.serviceRef + EpgDatabaseHelper.getTimestampFormat().format(timer.begin)
                        + EpgDatabaseHelper.getTimestampFormat().format(timer.end))) {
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
            textView.setTextColor(resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.color_combo_first));
            textView.setBackgroundColor(resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.color_combo_back));
            textView.setTypeface(Typeface.DEFAULT);
        } else if (selectedPosition == position) {
            textView.setTextColor(resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.color_combo_default));
            textView.setBackgroundColor(resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.color_combo_back_default));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textView.setTextColor(resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.color_combo_default));
            textView.setBackgroundColor(resolveColorAttr(de.zenrotec.dreamepg.premium.R.attr.color_combo_back_default));
            textView.setTypeface(Typeface.DEFAULT);
        }
    }

    public final void showError(Activity activity, String title, String error, boolean forceDialog) {
        try {
            // An unreachable network is always reported in a dialog
            boolean showDialog = error.toLowerCase().contains("ENETUNREACH".toLowerCase()) || forceDialog;
            String message = getErrorMessage(getContext(false), error);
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
            String id = PreferencesManager.getInstance().getOtherProfileId();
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
                    temp1.intermediate = true;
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
            while (lastFolder.intermediate && lastFolder.children.size() == 1) {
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
}
