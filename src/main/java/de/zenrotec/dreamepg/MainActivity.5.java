package de.zenrotec.dreamepg;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.detail.EventDetailFragment;

import app.dialogs.BouquetsSheetFragment;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.premium.R;

import app.alvitra.AlviTraFragment;

import app.epg.list.EpgSingleFragment;

import app.player.CastManager;
import app.player.CastListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;

import app.model.MovieFragment;

import app.prefs.ScreenStateReceiver;
import app.prefs.PreferencesManager;
import app.prefs.ProfileSwitchTimerTask;
import app.prefs.AutoProfileSwitch;

import app.timer.TimerFragment;
import app.timer.TimerEditFragment;

import base.BaseFragment;

import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.EpgEvent;

import app.core.EpgController;
import app.search.PlayerOverlayFragment;
import app.search.SearchRequestEditFragment;
import app.autotimer.AutoTimerEditFragment2;
import epg.timeline.TimelineFragment;
import epg.magazine.EpgMagazineFragment;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

    // --- Drawer ---

    public NavigationView navigationView;  // Drawer menu
    public DrawerToggle drawerToggle; // Toolbar/Drawer ActionToggle

    // --- Fragments ---

    public static int tabIndex; // Current tab index, saved in onSaveInstanceState()
    public static BaseFragment currentFragment; // Selected Tab

    public static final ArrayList fragments = new ArrayList<>(); // Open fragments
    public BouquetsSheetFragment bouquetsSheet;

    // --- Flags ---

    public boolean activityResumed;

    // --- UI ---
    public String themeId;

    // --- State Values ---
    // Cleared when the layout has no detail frame
    public static boolean detailPaneVisible = false;

    public static int viewMode = 0;
    public static int lastViewMode = -1;

    public static boolean initialized = false;

    public static boolean autoplayStarted = false;
    public boolean skipResume;

    public static boolean autostartDone = false;

    public static boolean autostartPip = false;

    public static boolean changingConfigurations;

    @Override
    public final void onResume() {
        super.onResume();
        activityResumed = true;

        if (!skipResume) {
            try {

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(null);
                }

                AutoProfileSwitch.switched = false;

                // Update active item in drawer
                navigationView.setCheckedItem(getDrawerItemId(viewMode));

                // Periodically check for an automatic profile switch
                AutoProfileSwitch localProfileTimer = AutoProfileSwitch.getInstance(this);
                Timer timer = new Timer();

                try {
                    timer.schedule(new ProfileSwitchTimerTask(localProfileTimer, timer), 1000, 1000);
                } catch (Exception e) {
                    EpgController.logException("Exception in delayed task", e);
                }

                handleWidgetIntent(getIntent());

                if (!EpgController.debugEnabled) {
                    if (runSetupMigration()) {
                        // Setup already done
                    } else {
                        resetToWizard();
                    }
                }
            } catch (Exception e) {
                EpgController.log("onResume() Exception", false, false, false);
            }
        } else {
            skipResume = false;
        }

        EpgController epgc = EpgController.getOrCreateInstance(this);

        // Check timezone change
        if (EpgController.lastMessage == null) {
            EpgController.lastMessage = TimeZone.getDefault().getID();
        } else if (!EpgController.lastMessage.equals(TimeZone.getDefault().getID())) {
            EpgController.lastMessage = TimeZone.getDefault().getID();
            epgc.database.clearCachedFormats();
        }

        // Theme initialization and auto-theme change handling
        if (themeId == null) {
            themeId = EpgController.getOrCreateInstance(this).getThemeId(this);
        }

        PreferencesManager globalPrefs = PreferencesManager.init(this);
        if (globalPrefs.getBoolean2("auto_theme", true) && !themeId.equals(EpgController.getOrCreateInstance(this).getThemeId(this))) {
            EpgController.log("UI: Theme changed", false, false, false);
            themeId = EpgController.getOrCreateInstance(this).getThemeId(this);
            EpgController.getOrCreateInstance(this).clearCaches();

            // Clear caches
            fragments.clear();
            EpgController.getOrCreateInstance(this).runTask(null, "CLEAR_LIST_CACHE");
            EpgController.getOrCreateInstance(this).runTask(null, "VIEWSETTINGS_CHANGED");

            // Force UI refresh
            recreate();
        }

        // Chromecast initialization
        if (runSetupMigration() && globalPrefs.getBoolean2("use_chromecast", true)) {
            EpgController.getOrCreateInstance(this);
            if (!EpgController.castUnavailable) {
                CastManager.getInstance(this, this);
            }
        }

        // Autostart playback
        if (runSetupMigration() && (globalPrefs.getBoolean2("autostart_playback", false) || globalPrefs.getBoolean2("autostart_pip", false)) && !MainActivity.autostartDone && !MainActivity.autoplayStarted && !MainActivity.changingConfigurations && !SettingsActivity.isOpen && !ScreenStateReceiver.screenOff) {
            final EpgController epg = EpgController.getOrCreateInstance(this);
            MainActivity.autostartDone = true;
            if (globalPrefs.getBoolean2("autostart_pip", false)) {
                autostartPip = true;
            }
            ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) epg.getBouquets();
            if (bouquets.size() > 0) {
                ServiceBouquet bouquet = bouquets.get(0);
                String autoplayChannel = globalPrefs.getString2("autoplay_channel", "");
                // We select a specific service to autostart
                if (autoplayChannel.length() > 0) {
                    ServiceEntry se = null;

                    bouquet.loadServices();
                    for (Object entry : bouquet.services) {
                        ServiceEntry serviceEntry = (ServiceEntry) entry;
                        if (autoplayChannel.equals(serviceEntry.getReference())) {
                            se = serviceEntry;
                            break;
                        }
                    }

                    if (se != null) {
                        EpgEvent curEvent = new EpgEvent();
                        curEvent.setReference(se.getReference());
                        curEvent.setName(se.serviceName);
                        curEvent.setTitle("");
                        autoplayStarted = true;
                        epg.startStreamCheck(se, this, false, null, curEvent);
                        return;
                    }
                }

                // Otherwise start the first service of the first bouquet
                EpgEvent curEvent = new EpgEvent();
                bouquet.loadServices();
                ServiceEntry se = (ServiceEntry) bouquet.services.get(0);

                curEvent.setReference(se.getReference());
                curEvent.setName(se.serviceName);
                curEvent.setTitle("");
                autoplayStarted = true;
                epg.startStreamCheck(se, this, false, null, curEvent);
            }
        } else {
            autoplayStarted = false;
            changingConfigurations = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        activityResumed = false;

        if (CastManager.instance != null && !autoplayStarted) {
            CastManager cm = CastManager.getInstance(this, this);
            cm.logMessage("Chromecast: release()");
            CastManager.instance = null;
            cm.releaseDiscoverers();
            CastManager.getInstance(this, this).removeListener(this);
        }
    }

    @Override
    public final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the drawer toggle state
        ActionBarDrawerToggle toggle = drawerToggle;
        if (toggle != null) {
            toggle.syncState();
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        toString();
        AlviTraFragment.singleEpgOpen = false;
        boolean doNothing = TimelineFragment.pendingDetailView;
        doNothing = EpgMagazineFragment.pendingDetail;
        if (outState != null) {
            // Save current tab
            outState.putInt("tabIndex", tabIndex);

            if (currentFragment != null) {
                currentFragment.savePagePosition();

                if (currentFragment instanceof EpgSingleFragment || fragments.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof EpgSingleFragment)) {
                    AlviTraFragment.singleEpgOpen = true;
                    doNothing = TimelineFragment.pendingDetailView;
                    doNothing = EpgMagazineFragment.pendingDetail;
                    if (currentFragment instanceof EventDetailFragment) {
                        EpgSingleFragment.pendingDetail = true;
                        EpgSingleFragment.pendingEvent = currentFragment.getCurrentEvent();
                    }
                } else if (currentFragment instanceof TimerEditFragment) {
                    TimerEditFragment.fieldsSaved = true;
                    ((TimerEditFragment) currentFragment).saveTimerFields();
                } else if (currentFragment instanceof AutoTimerEditFragment2) {
                    AutoTimerEditFragment2.isLocked = true;
                    ((AutoTimerEditFragment2) currentFragment).readFormIntoTimer();
                } else if (currentFragment instanceof SearchRequestEditFragment) {
                    SearchRequestEditFragment.isReadOnly = true;
                } else if (fragments.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof AlviTraFragment)) {
                    if (currentFragment instanceof EventDetailFragment) {
                        AlviTraFragment.pendingDetail = true;
                        AlviTraFragment.pendingEvent = currentFragment.getCurrentEvent();
                    }
                } else if (hasSearchFragment() && currentFragment instanceof TimelineFragment) {
                    if (currentFragment instanceof EventDetailFragment) {
                        TimelineFragment.pendingDetailView = true;
                        TimelineFragment.pendingDetailEvent = currentFragment.getCurrentEvent();
                    }
                } else if (hasSearchFragment() && currentFragment instanceof EpgMagazineFragment) {
                    if (currentFragment instanceof EventDetailFragment) {
                        EpgMagazineFragment.pendingDetail = true;
                        EpgMagazineFragment.pendingEvent = currentFragment.getCurrentEvent();
                    } else {
                        boolean nothing = currentFragment instanceof TimelineFragment;
                    }
                } else if (fragments.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof TimerFragment)) {
                    if (currentFragment instanceof EventDetailFragment) {
                        TimerFragment.reloadOnResume = true;
                        TimerFragment.pendingTimer = currentFragment.getCurrentEvent();
                    }
                } else if (fragments.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof MovieFragment)) {
                    if (currentFragment instanceof EventDetailFragment) {
                        MovieFragment.pendingRefresh = true;
                        MovieFragment.pendingRequest = currentFragment.getCurrentEvent();
                    }
                } else if (fragments.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof PlayerOverlayFragment)) {
                    if (currentFragment instanceof PlayerOverlayFragment) {
                        PlayerOverlayFragment.stateSaved = true;
                    }
                }
            } else {
                currentFragment = (BaseFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());

                boolean nothing = currentFragment instanceof TimelineFragment;
            }
        }

    }

    @Override
    public final void onStop() {
        super.onStop();

        if (isChangingConfigurations()) {
            changingConfigurations = true;
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        autostartDone = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle Permissions
        EpgController epgc = EpgController.getOrCreateInstance(this);
        epgc.runTask(requestCode, "PERMISSION_REQUEST_FINISHED");
    }

    @Override
    public final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        EpgController.log("MainActivity.onRestoreInstance " + this, false, false, false);
        super.onRestoreInstanceState(savedInstanceState);

        FrameLayout f = findViewById(R.id.fragmentDetail);
        if (f == null) {
            if (findViewById(R.id.separatorview) != null) {
                findViewById(R.id.separatorview).setVisibility(View.GONE);
            }
            detailPaneVisible = false;
        }
        EpgController.log("MainActivity.AfterOnRestoreInstance " + this, false, false, false);
    }

}
