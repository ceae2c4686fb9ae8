package de.zenrotec.dreamepg;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.s_2;
import androidx.drawerlayout.widget.DrawerLayout;

import app.detail.EventDetailFragment;
import app.detail.DetailPager;

import app.dialogs.BouquetsSheetFragment;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.premium.R;

import app.alvitra.AlviTraFragment;
import alvitra.AlviTraPagerAdapter;

import app.epg.list.EpgSingleFragment;
import app.epg.list.EpgSinglePagerAdapter;

import app.player.CastManager;
import app.player.CastListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.model.MovieFragment;
import app.model.MoviePagerAdapter;
import app.model.MovieRecyclerViewAdapter;

import app.search.SearchPagerAdapter;
import app.search.MenuModel;
import app.search.PlayerOverlayFragment;
import app.search.SearchRequestEditFragment;

import app.prefs.PreferencesManager;
import app.prefs.AutoProfileSwitch;
import app.prefs.MainActivityTask;
import app.prefs.MainActivityChipTask;
import app.prefs.MainActivityProgressTask;
import app.prefs.ProgressUpdateTask;
import app.prefs.SendCrashLogClickListener;
import app.prefs.SendLogClickListener;
import app.prefs.ContactCrashClickListener;

import logging.Logger;

import app.tasks.TaskManager;
import app.tasks.ViewTask;
import tasks.CrashLogTask;

import app.timer.TimerFragment;
import app.timer.TimerChangeListener;
import app.timer.TimerDetailPager;
import app.timer.AdapterFactory;
import app.autotimer.AutoTimerEditFragment2;

import fragments.BaseFragment;

import app.model2.SnackbarMessage;
import app.model2.ServiceBouquet;

import app.zapper.ZapperFragment;
import app.zapper.ZapperTabFragment;
import picon.PiconFragment;
import picon.PiconListFragment;
import epg.timeline.TimelineFragment;
import epg.magazine.EpgMagazineFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import hbbtv.HbbtvEntry;

import chips.BouquetSelectedRunnable;
import profiles.ProfileChangedRunnable;
import progress.ProgressCountRunnable;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

    public static boolean appStarted;
    public static int tabIndex;
    public static BaseFragment currentFragment;
    public static final ArrayList fragmentStack = new ArrayList<>();
    public static ProgressDialog progressDialog = null;
    public static boolean detailPaneActive = false;
    public static int dialogCount = 0;
    public static int configChangeCount = 0;
    public static boolean isRestoring = false;
    public Menu optionsMenu;
    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public NavigationView navigationView;
    public Spinner spinner;
    public boolean firstStart;
    public boolean dialogShown;
    public BouquetsSheetFragment bottomSheet;
    public boolean showProfileToast;
    public String currentTheme;
    public MenuItem pendingMenuItem = null;
    public boolean drawerHeaderReady = false;
    public boolean offlineMode = false;

    @Override
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if ("TV_CAST_DEVICE_STATE".equals(propertyChangeEvent.getPropertyName())) {
            Objects.toString(propertyChangeEvent.getNewValue());

            CastManager.getInstance(this, null).ready = (Boolean) propertyChangeEvent.getNewValue();

            if ((boolean) propertyChangeEvent.getNewValue()) {
                invalidateOptionsMenu();
            }
        } else if ("STREAM_PLAYER".equals(propertyChangeEvent.getPropertyName())) {

            // Launch video activity
            Intent intent = new Intent(this, VideoActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("title", (String) ((List) propertyChangeEvent.getNewValue()).get(0));
            intent.putExtra("url", (String) ((List) propertyChangeEvent.getNewValue()).get(1));
            intent.putExtra("type", (String) ((List) propertyChangeEvent.getNewValue()).get(2));
            intent.putExtra("svcRef", (String) ((List) propertyChangeEvent.getNewValue()).get(3));
            intent.putExtra("svcName", (String) ((List) propertyChangeEvent.getNewValue()).get(4));
            intent.putExtra("duration", (String) ((List) propertyChangeEvent.getNewValue()).get(5));
            intent.putExtra("start", (String) ((List) propertyChangeEvent.getNewValue()).get(6));
            intent.putExtra("end", (String) ((List) propertyChangeEvent.getNewValue()).get(7));
            intent.putExtra("title_next", (String) ((List) propertyChangeEvent.getNewValue()).get(8));
            intent.putExtra("bq", (String) ((List) propertyChangeEvent.getNewValue()).get(9));
            intent.putExtra("transcode", (String) ((List) propertyChangeEvent.getNewValue()).get(10));
            intent.putExtra("initialurl", (String) ((List) propertyChangeEvent.getNewValue()).get(11));
            intent.putExtra("progress", (String) ((List) propertyChangeEvent.getNewValue()).get(12));

            intent.setDataAndType(Uri.parse((String) ((List) propertyChangeEvent.getNewValue()).get(1)), "video/*");
            startActivity(intent);

        } else if ("ERROR_OCCURED".equals(propertyChangeEvent.getPropertyName()) || "REFRESH_FINISHED".equals(propertyChangeEvent.getPropertyName()) || "DATA_UPDATE_FINISHED".equals(propertyChangeEvent.getPropertyName()) || "DATA_UPDATE_FINISH_OTHER".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new MainActivityTask(this, 0));
        } else if ("STREAM_AUTOSTART_HINT".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new MainActivityTask(this, 1));
        } else if ("PLAY_LOCAL_FILE".equals(propertyChangeEvent.getPropertyName())) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "");
            }
            startActivityForResult(intent, 3);

        } else if ("ALARM_CHANGED_TIME".equals(propertyChangeEvent.getPropertyName())) {
            long when = (long) propertyChangeEvent.getNewValue();
            AlarmManagerReceiver.scheduleAlarm(this, PreferencesManager.getInstance().getBoolean("check_dataupdate", false), PreferencesManager.getInstance().getString("update_interval", "0"), when, false);
        } else if ("SHOW_PROFILE_SWITCH_DIALOG".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProfileDialog();
                }
            });

        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bottomSheet != null) {
                        bottomSheet.dismiss();
                    }

                    BaseFragment currentFragment2 = currentFragment;
                    if (currentFragment2 == null) {
                        currentFragment2 = (BaseFragment) getFragmentManager().findFragmentByTag(MainActivity.currentFragmentClassName());
                    }

                    ServiceBouquet newBouquet = (ServiceBouquet) propertyChangeEvent.getNewValue();
                    currentFragment2.setBouquet(newBouquet);
                    boolean hasAllBouquet = "ALL_RADIO".equals(newBouquet.id);

                    // The "all" bouquets are passed on as no bouquet
                    if ("ALL_RADIO".equals(newBouquet.id) || "ALL_TV".equals(newBouquet.id)) {
                        newBouquet = null;
                    }

                    if (currentFragment2 instanceof ZapperFragment) {
                        ZapperFragment zapper = (ZapperFragment) currentFragment2;
                        zapper.showBouquet(newBouquet, hasAllBouquet);
                    } else if (currentFragment2 instanceof PiconFragment) {
                        PiconFragment view = (PiconFragment) currentFragment2;
                        view.showBouquet(newBouquet, hasAllBouquet);
                    } else if (currentFragment2 instanceof PiconListFragment) {
                        PiconListFragment view = (PiconListFragment) currentFragment2;
                        view.changeBouquet(newBouquet, hasAllBouquet);
                    } else if (currentFragment2 instanceof ZapperTabFragment) {
                        ZapperTabFragment view = (ZapperTabFragment) currentFragment2;
                        view.changeBouquet(newBouquet, hasAllBouquet);
                    } else if (currentFragment2 instanceof TimelineFragment) {
                        TimelineFragment view = (TimelineFragment) currentFragment2;
                        view.showBouquet(newBouquet);
                    } else if (currentFragment2 instanceof EpgMagazineFragment) {
                        EpgMagazineFragment view = (EpgMagazineFragment) currentFragment2;
                        view.showBouquet(newBouquet);
                    }
                }
            });
        } else if ("TIME_FORMAT_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            EpgController.getOrCreateInstance(this).database.getClass();
            EpgDatabaseHelper.clearCachedFormats();
        } else if ("ALARM_CHANGED_INTERVAL".equals(propertyChangeEvent.getPropertyName())) {
            String interval = (String) propertyChangeEvent.getNewValue();
            AlarmManagerReceiver.scheduleAlarm(this, PreferencesManager.getInstance().getBoolean("check_dataupdate", false), interval, PreferencesManager.getInstance().getLong("update_time", 0l), false);

        } else if ("ALARM_CHANGED_CHECK".equals(propertyChangeEvent.getPropertyName())) {
            boolean check = (boolean) propertyChangeEvent.getNewValue();
            AlarmManagerReceiver.scheduleAlarm(this, check, PreferencesManager.getInstance().getString("update_interval", "0"), PreferencesManager.getInstance().getLong("update_time", 0l), false);
        } else if ("SHOW_MOVIE_PROGRESS_DIALOG".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = EpgController.getOrCreateInstance(MainActivity.this).createProgressDialog(MainActivity.this, R.string.adding_directories_content);
                }
            });
        } else if ("LOCATIONS_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        } else if ("DRAWER_PROFILE_CLICKED".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawers();
                }
            });
        } else if ("POWERSTATE_AVAILABLE".equals(propertyChangeEvent.getPropertyName())) {
            updateDrawerHeader();
            setupPowerSpinner();

        } else if ("POWER_TASK_FINISHED".equals(propertyChangeEvent.getPropertyName())) {
            AutoProfileSwitch.getInstance(this).checkAndAutoSwitchProfile();
        } else if ("RESTART_ACTIVITY".equals(propertyChangeEvent.getPropertyName())) {
            EpgController.getOrCreateInstance(this);
            EpgController.restartApplication(this);
        } else if ("RECREATE_ACTIVITY".equals(propertyChangeEvent.getPropertyName())) {
            EpgController.getOrCreateInstance(this).clearCaches();
            EpgController.getOrCreateInstance(this).runTask(null, "CLEAR_LIST_CACHE");
            EpgController.getOrCreateInstance(this).runTask(null, "VIEWSETTINGS_CHANGED");

            recreate();

        } else if ("VIEWSETTINGS_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            DetailPager.cache.clear();
            TimerDetailPager.cache.clear();
            AlviTraPagerAdapter.pageCache.clear();
            EpgSinglePagerAdapter.adapterCache.clear();
            MoviePagerAdapter.adapterCache.clear();
            SearchPagerAdapter.adapterCache.clear();
            AdapterFactory.cache.clear();
        } else if ("SHOW_SNACKBAR".equals(propertyChangeEvent.getPropertyName())) {
            if (getCurrentFragment(true) != null) {
                SnackbarMessage snackbar = (SnackbarMessage) propertyChangeEvent.getNewValue();
                ViewTask viewTask = new ViewTask(android.support.v4.media.c_2.c("Snackbar").append(UUID.randomUUID().toString()).toString(), snackbar.text, getCurrentFragment(true).getView(), snackbar.length, snackbar.action);
                TaskManager.getInstance(this).addTask(viewTask);
            }
        } else if ("SNACKBAR_ACTION_TIMER".equals(propertyChangeEvent.getPropertyName())) {
            int idx = getFragmentTypeForClass(TimerFragment.class.getName());
            selectDrawerItem(idx, false, false);
        } else if ("SNACKBAR_ACTION_OFFLINE".equals(propertyChangeEvent.getPropertyName())) {
            offlineMode = false;
            showProfileDialog();
        } else if ("PROFILE_CHANGE_REQUESTED".equals(propertyChangeEvent.getPropertyName())) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(R.string.switching_profile);
            }
        } else if ("DRAWER_ITEM_CLICKED".equals(propertyChangeEvent.getPropertyName())) {
            int id = (Integer) propertyChangeEvent.getNewValue();
            selectDrawerItem(id, true, true);
        } else if ("PROFILE_SEARCHING".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new MainActivityChipTask(this, 1));
        } else if ("PROFILE_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            if (EpgController.excludeBouquets && showProfileToast) {
                String message = "Profile activated";
                if (propertyChangeEvent.getNewValue() != null) {
                    message = android.support.v4.media.c_2.c("Profile changed: ").append(propertyChangeEvent.getNewValue()).toString();
                }
                try {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }

            if (PreferencesManager.init(this).profileFlag) {
                runOnUiThread(new ProfileChangedRunnable(this, propertyChangeEvent, 5));
            } else {
                if (PreferencesManager.init(this).activeProfileId == 0) {
                    drawerHeaderReady = false;
                    runOnUiThread(new MainActivityProgressTask(this, 1));
                } else {
                    drawerHeaderReady = false;
                    runOnUiThread(new androidx.activity.a_2(3, this));
                }
            }

        } else if ("SHOW_NAG_SCREEN_AUTOTIMER".equals(propertyChangeEvent.getPropertyName())) {

            EpgController.getOrCreateInstance(this);
            if (!EpgController.isPremium) {
                runOnUiThread(new androidx.core.widget.a_2(4, this));
            }
        } else if ("SHOW_NAG_SCREEN_AUTOTIMER_OPENWEBIF".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new androidx.core.widget.b_2(4, this));

        } else if ("INVALIDATE_OPTIONS_MENU".equals(propertyChangeEvent.getPropertyName())) {
            invalidateOptionsMenu();

        } else if ("START_DATA_UPDATE".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 1));
        } else if ("SHOW_BOTTOM_CHIP".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new BouquetSelectedRunnable(this, propertyChangeEvent, 3));
        } else if ("CLOSE_BOTTOM_CHIP".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new MainActivityChipTask(this, 0));
        } else if ("DATA_UPDATE_START_OTHER".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new androidx.core.view.n_2(1, this));
        } else if ("DATA_UPDATE_START_SERVICE".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new MainActivityProgressTask(this, 0));
        } else if ("PROGRESS_MOVIE_START".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new androidx.window.layout.a_2(this, propertyChangeEvent, 3));
        } else if ("PROGRESS_MOVIE_COUNT".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressCountRunnable(this, propertyChangeEvent, 4));
        } else if ("PROGRESS_COVER_START".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new androidx.constraintlayout.motion.widget.a_2(this, propertyChangeEvent, 5));
        } else if ("PROGRESS_COVER_COUNT".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 0));
        }
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(charSequence);
        }
    }

    public final boolean handleBack() {
        try {

            // A movie fragment with an open movie only refreshes that movie
            String movieFragmentName = MovieFragment.class.getName();
            if ((getCurrentFragment(true) != null ? getCurrentFragment(true).getClass().getName().equals(movieFragmentName) : false) && ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) getCurrentFragment(true).adapter).getModel()).currentMovie != null) {

                ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) getCurrentFragment(true).adapter).getModel()).refreshMovie();

                return true;
            }

            if (currentFragment == null && fragmentStack.size() == 0) {
                invalidateOptionsMenu();
            } else {

                if (currentFragment instanceof TimerChangeListener && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(null);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                BaseFragment nextFragment = null;
                boolean flag = false;
                // Collapse the detail pane
                if (currentFragment instanceof EventDetailFragment) {
                    if (findViewById(R.id.fragmentDetail) != null) {
                        FrameLayout hintsFragment = (FrameLayout) findViewById(R.id.fragmentDetail);
                        hintsFragment.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                        if (findViewById(R.id.separatorview) != null) {
                            findViewById(R.id.separatorview).setVisibility(View.GONE);
                        }
                        flag = true;
                        detailPaneActive = false;

                    }
                }

                BaseFragment poppedFragment = popFragment(flag);

                if (poppedFragment != null && poppedFragment.equals(currentFragment)) {
                    // If target is current fragment, get next element
                    poppedFragment = popFragment(flag);
                }

                // Skip consecutive MenuModel fragments
                if (currentFragment instanceof MenuModel) {
                    while (poppedFragment instanceof MenuModel) {
                        poppedFragment = popFragment(flag);
                    }
                }

                AlviTraFragment.pendingPlainRefresh = false;
                AlviTraFragment.pendingServiceRefresh = false;
                TimelineFragment.pendingDetailView = false;
                EpgMagazineFragment.pendingDetail = false;
                PlayerOverlayFragment.pendingOverlay = false;
                TimerFragment.reloadOnResume = false;
                EpgSingleFragment.pendingFlag = false;
                MovieFragment.pendingRefresh = false;
                AutoTimerEditFragment2.isLocked = false;
                HbbtvEntry.resetFlag = false;
                EpgSingleFragment.pendingFlag = false;

                SearchRequestEditFragment.isReadOnly = false;

                if (flag) {
                    if (getMenuModel() != null) {
                        resetMenuModel();
                    }
                } else {
                    nextFragment = poppedFragment;
                }

                // First, start a transaction to display new fragment
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                if (nextFragment == null) {
                    // Nothing popped -> fall back to the fragment tagged with the current class name
                    nextFragment = (BaseFragment) getFragmentManager().findFragmentByTag(currentFragmentClassName());
                    if (nextFragment == null && currentFragment instanceof MenuModel) {
                        nextFragment = (BaseFragment) Fragment.instantiate(this, getMenuModelClassName());
                    }

                    if (currentFragment != null && currentFragment.equals(nextFragment)) {
                        return false;
                    }
                }

                if (nextFragment != null) {

                    transaction.replace(R.id.fragmentContainer, nextFragment);

                    currentFragment = nextFragment;
                    transaction.commit();

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        if (currentFragment instanceof BaseFragment) {
                            getSupportActionBar().setTitle(currentFragment.getTitle());
                        }
                    }

                    // Select the first drawer item when returning to the AlviTra fragment
                    if ((currentFragment instanceof AlviTraFragment) && !flag) {
                        selectDrawerItem(0, true, false);
                    }

                    if (!(currentFragment instanceof EventDetailFragment) && !(currentFragment instanceof MenuModel)) {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        drawerToggle.syncState();
                    }

                    invalidateOptionsMenu();
                    if (currentFragment instanceof BaseFragment && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(currentFragment.getTitle());
                    }

                    // Sync the drawer selection with the shown fragment
                    if (currentFragment != null && !currentFragment.equals(getFragmentManager().findFragmentByTag(currentFragmentClassName())) && !flag) {
                        int pos = getFragmentTypeForClass(currentFragment.getClass().getName());
                        if (pos >= 0) {
                            tabIndex = pos;

                            navigationView.setCheckedItem(getDrawerItemId(pos));

                            selectDrawerItem(tabIndex, false, false);
                            return true;
                        }

                    }
                    return true;
                }

                // Nothing to show
                transaction.commit();
                invalidateOptionsMenu();
            }

        } catch (Exception e) {
            s_2.c(e, android.support.v4.media.c_2.c("ERROR in handleback:"), false, false, false);
        }
        return false;
    }

    public final void checkLastCrash() {
        String lastCrash = PreferencesManager.init(getApplicationContext()).getString("LAST_CRASH", "");

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH");

        // Avoid showing the dialog twice within one hour
        if (!PreferencesManager.init(this).getString("lastCrashTime", "").equals(formatter.format(new Date()))) {
            PreferencesManager.init(this).putString("lastCrashTime", formatter.format(new Date()));

            if (!PreferencesManager.init(this).getPrefs().contains("sendCrashLog")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
                builder.setTitle(R.string.sendcrash_title);
                builder.setMessage(R.string.sendcrash_msg);
                builder.setPositiveButton(R.string.always, new SendCrashLogClickListener(this, lastCrash));
                builder.setNeutralButton(R.string.yes, new SendLogClickListener(this, lastCrash));
                builder.setNegativeButton(R.string.no, null);

                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            } else if (!PreferencesManager.init(this).getBoolean("sendCrashLog", false)) {
                Logger logger = EpgController.logger;
            } else {
                TaskManager
                        .getInstance(this)
                        .addTask(
                                new CrashLogTask(EpgController.getOrCreateInstance(this).getInstallerPackage(), isActivationNeeded(), isActivationNeeded() && EpgController.isTrustedInstaller(getApplication()),
                                        lastCrash));
            }
        }

        EpgController.logInfo("Last crash: " + lastCrash);

        // Clear last crash
        PreferencesManager.init(getApplicationContext()).putString("LAST_CRASH", "");


        if (!lastCrash.contains("Context.startForegroundService()") && EpgController.isPremiumOrTrial()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
            builder.setTitle(R.string.app_crash_title);
            builder.setMessage(R.string.app_crash_msg);
            builder.setPositiveButton(R.string.yes, new ContactCrashClickListener(this, lastCrash));
            builder.setNegativeButton(R.string.cancel, null);

            AlertDialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }

}
