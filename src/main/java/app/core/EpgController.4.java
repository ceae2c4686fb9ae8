package app.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.Display;
import android.view.WindowManager;
import android.widget.CheckBox;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.adapters.NameLookupSpinnerAdapter;
import app.database.EpgDatabaseHelper;
import dateformat.DateFormatter;
import de.zenrotec.dreamepg.premium.R;
import ftp.FtpClient;
import ftpfiles.FtpFile;
import app.model2.EpgEvent;
import app.model2.PathHistory;
import app.model2.RecordingInfo;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.prefs.ScreenStateReceiver;

public final class EpgController {
    public static final DateFormatter timeFormat = DateFormatter.create("HH:mm:ss", new Locale("de"));
    public static boolean debugEnabled = false;
    public static final CopyOnWriteArrayList<String> logLines = new CopyOnWriteArrayList<>();
    public static boolean bouquetsLoading = false;
    public static boolean eventsLoading = false;
    public static boolean coversLoading = false;
    public static NameLookupSpinnerAdapter cache = null;
    public static boolean autoUpdateEnabled = false;
    public static boolean noDarkPicons = false;
    public static int counter = 0;
    public static String lastMessage = null;
    public ThreadPoolExecutor executor;
    public PowerManager.WakeLock wakeLock;
    public boolean bouquetsUpdating;
    public EpgDatabaseHelper database = null;
    public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ServiceBouquet> items = new CopyOnWriteArrayList<>();
    public WeakReference<Context> contextRef = null;
    public WeakReference<Activity> activityRef = null;
    public final HashMap lookupMap = new HashMap<>();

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

                if (list.size() > 0) {
                    log("Saving " + list.size() + " to database. Profile: " + profileId, false, false, false);
                    for (ServiceBouquet item : (ArrayList<ServiceBouquet>) list) {
                        item.getServices().size();
                    }

                    EpgDatabaseHelper db = database;
                    synchronized (db) {
                        db.saveBouquetsAndServices(profileId, list, false, false);
                    }

                    if (!bouquetsUpdating) {
                        bouquets.clear();
                        items.clear();
                        clearServiceListeners();
                        getBouquets();
                    }

                    getOrCreateInstance(getContext(false)).runTask(null, "BOUQUET_DATA_AVAILABLE");
                }
            }
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("ERROR: BQ: Update error");
            androidx.appcompat.widget.s_2.c(e, message, true, false, false);
        }
        Objects.toString(bouquet);
    }

    public final ArrayList collectBouquetServices() {
        ArrayList list = new ArrayList();

        for (ServiceBouquet bouquet : getOrCreateInstance(getContext(false)).getBouquets()) {
            bouquet.getServices();
            list.addAll(bouquet.visibleServices);
        }

        return list;
    }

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

    public final void saveCoverFiles() {
        Cursor cursor = database.queryMovies(null);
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
        FtpClient ftp = connection.openFtpConnection();
        if (ftp == null) {
            log("ERROR: getAndSaveCoverFiles: No FTP connection", false, false, false);
        } else {
            try {
                ftp.connect();
                ftp.login();
                ftp.setBinaryMode();
                getOrCreateInstance(context).runTask(list.size(), "PROGRESS_COVER_START");
                Iterator iterator = list.iterator();
                int count = 0;

                while (iterator.hasNext()) {
                    String serviceRef = (String) iterator.next();
                    try {
                        getOrCreateInstance(context).runTask(count, "PROGRESS_COVER_COUNT");
                        count++;
                        path = serviceRef.substring(serviceRef.indexOf(":/") + 1);
                        if (path.lastIndexOf(".") <= 0) {
                            continue;
                        }

                        String basePath = path.substring(0, path.lastIndexOf("."));
                        String coverPath = basePath + ".jpg";
                        FtpFile file = ftp.findFile(coverPath);
                        if (file == null) {
                            coverPath = basePath + ".png";
                            log("getAndSaveCoverFiles: trying " + coverPath, false, false, false);
                            file = ftp.findFile(coverPath);
                        }

                        if (file == null) {
                            coverPath = DreamEpgConnection.convertPath(basePath) + ".jpg";
                            log("getAndSaveCoverFiles: trying " + coverPath, false, false, false);
                            file = ftp.findFile(coverPath);
                        }

                        if (file == null) {
                            coverPath = DreamEpgConnection.convertPath(basePath) + ".png";
                            log("getAndSaveCoverFiles: trying " + coverPath, false, false, false);
                            file = ftp.findFile(coverPath);
                        }

                        if (file == null) {
                            continue;
                        }

                        log("getAndSaveCoverFiles: Cover found " + coverPath, false, false, false);
                        Bitmap bitmap = DreamEpgConnection.downloadScaledBitmap(file, ftp, coverPath, 500, false, 500);
                        ftp.completeTransfer();
                        db.saveCover(serviceRef, bitmap);
                    } catch (Exception e) {
                        log("Exception loading cover: " + path, false, false, false);
                        try {
                            ftp.disconnect();
                        } catch (IOException ignored) {
                        }
                        // Continue with a fresh FTP connection
                        ftp = connection.openFtpConnection();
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

    public final Bitmap getPicon(String serviceRef, boolean dark) {
        if (!dark) {
            getInstance();
            if (noDarkPicons || !PreferencesManager.getInstance().getBoolean2("picon_darktheme", true)
                    || !getOrCreateInstance(getContext(false)).isDarkSkin()) {
                return database.getPicon(serviceRef, false);
            }
        }

        return database.getPicon(serviceRef, true);
    }

    public final boolean updateEventList(String name, ServiceEntry service, boolean zap, boolean zapStream,
            boolean refresh) {
        boolean found = false;
        int profileId = PreferencesManager.init(getContext(false)).getOtherProfileId();
        log("Singleton: Start updating eventlist for " + name, false, false, false);
        String zapBefore = PreferencesManager.getInstance().getString2("zap_before", "0");
        List<EpgEvent> events = DreamEpgConnection.getInstance().queryEvents(service,
                !refresh && (zap || "3".equals(zapBefore)), !refresh && (zapStream || "7".equals(zapBefore)));
        if (events != null) {
            if ("1".equals(zapBefore) && events.size() < 2 && !zap && !refresh) {
                log("Singleton: Received empty eventlist for " + name + " Trying with zapping.", false, false, false);
                events = DreamEpgConnection.getInstance().queryEvents(service, true, false);
            } else if ("5".equals(zapBefore) && events.size() < 2 && !zap && !refresh) {
                log("Singleton: Received empty eventlist for " + name + " Trying with zapping (stream).", false, false,
                        false);
                events = DreamEpgConnection.getInstance().queryEvents(service, false, true);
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
                    reloadEpg(contextRef.get());
                }
            } else {
                log("Singleton: Empty eventlist for " + name, false, false, false);
                runTask("Singleton: Empty eventlist for " + name, "ERROR_OCCURED");
            }
        } else {
            log("Singleton: Empty eventlist for " + name, false, false, false);
            runTask("Singleton: Empty eventlist for " + name, "ERROR_OCCURED");
        }

        try {
            if (ScreenStateReceiver.throttleUpdates) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException ignored) {
        }

        return found;
    }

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

    public final int getContentHeight() {
        int height = getActivityFlags() - getToolbarHeight();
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

    public final void updateMovieList(String location, boolean notify) {
        log("Movies: Start updating movielist for " + location, false, false, false);
        List<RecordingInfo> list = DreamEpgConnection.getInstance().getMovies(location, false);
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
            if (ScreenStateReceiver.throttleUpdates) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException ignored) {
        }

    }

    public final List loadBouquets(int profileId, boolean includeServices, boolean includeHidden) {
        bouquetsUpdating = true;
        getOrCreateInstance(getContext(false));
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
}
