package de.zenrotec.dreamepg;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.johnkil.print.PrintView;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.premium.R;

import app.ContentFragment;
import app.adapters.OfflineSpinnerAdapter;
import app.adapters.PowerStateSpinnerAdapter;
import app.autotimer.AutoTimerEditFragment2;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.BouquetsSheetFragment;
import app.alvitra.AlviTraFragment;
import app.epg.list.EpgSingleFragment;
import app.player.BasePlayerActivity;
import app.player.CastManager;
import app.player.CastListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import app.search.PlayerOverlayFragment;
import app.search.SearchRequestEditFragment;
import app.search.SearchPagerAdapter;
import app.prefs.PreferencesManager;

import app.tasks.PowerTask;
import app.tasks.TaskManager;
import app.tasks.ImportTask;
import app.tasks.DeviceInfoTask;
import tasks.UriPermissionTask;

import app.timer.TimerEditFragment;
import app.timer.AutoTimer;

import epg.timeline.TimelineFragment;
import epg.magazine.EpgMagazineFragment;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

    public static String downloadUrl;
    public static int tabIndex;

    private static int REQUEST_SAF_LOG = 100;
    private static int REQUEST_SAF_LOG_DOWNLOAD = 101;
    private static int REQUEST_SAF_READ = 43;
    private static int REQUEST_SAF_READ_RC = 3;

    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public NavigationView navigationView;
    public MenuItem pendingMenuItem = null;
    public boolean drawerHeaderReady = false;
    public Spinner profileSpinner;
    public Menu           optionsMenu;
    public boolean dataChanged;
    public boolean secondTimerShown;
    public boolean firstTimerShown;
    public static ContentFragment currentFragment;
    public BouquetsSheetFragment bottomSheet;
    public boolean restarted;
    public boolean hasNavHeader;
    public boolean nowPlayingShown = false;
    public final static ArrayList fragmentStack = new ArrayList<>();
    public static boolean detailPaneActive = false;
    public static int currentPage = 0;
    public static int lastNavItem = -1;
    public static int dialogCount = 0;
    public static int activeProfileIndex = 0;
    public static boolean isRestoring = false;

    public static boolean autostartDone = false;

    /**
     * Updates the drawer header: upcoming timers, profile spinner and power spinner.
     */
    public final void updateDrawerHeader() {
        try {
            // Determine number of profiles
            boolean multiple = PreferencesManager.init(this).getProfileList(false).size() > 1;

            boolean headerPresent = navigationView != null && navigationView.findViewById(R.id.layout_navheader_top) != null;

            // Update header layout if present
            if (headerPresent) {
                AutoTimer t1;
                AutoTimer t2;

                if (PreferencesManager.init(this).getBoolean2("check_timer_drawer", !EpgController.getOrCreateInstance(this).alarmsSuspended)) {
                    t2 = null;
                    t1 = null;

                    for (AutoTimer t : EpgController.getOrCreateInstance(this).getTimerList()) {
                        if (new Date().before(t.endTime)) {
                            if (t1 != null) {
                                t2 = t;
                                break;
                            } else {
                                t1 = t;
                            }
                        }
                    }
                } else {
                    t1 = null;
                    t2 = null;
                }

                // Fill timer rows via helper
                setTimerRow(t1, R.id.textview_timer, R.id.icon_timer1, R.id.layout_timer);
                setTimerRow(t2, R.id.textview_timer2, R.id.icon_timer2, R.id.layout_timer2);

                firstTimerShown = t1 != null;
                secondTimerShown = t2 != null;

                updateTimerLayout();

                if (!multiple) {
                    navigationView.findViewById(R.id.layout_profiles).setVisibility(View.GONE);
                } else {
                    navigationView.findViewById(R.id.layout_profiles).setVisibility(View.VISIBLE);

                    profileSpinner = navigationView.findViewById(R.id.spinner_profile);

                    if (profileSpinner != null) {
                        profileSpinner.setAdapter(new OfflineSpinnerAdapter(profileSpinner, this));

                        selectActiveProfileInSpinner();
                    }

                    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (profileSpinner.getAdapter().getItem(i).equals(getString(R.string.offline))) {
                                PreferencesManager.getInstance().profileFlag = true;
                                EpgController.getOrCreateInstance(MainActivity.this).runTask(profileSpinner.getAdapter().getItem(i), "PROFILE_CHANGED");
                            } else {
                                if (i != activeProfileIndex) {
                                    EpgController.getOrCreateInstance(MainActivity.this).runTask(profileSpinner.getAdapter().getItem(i), "PROFILE_CHANGE_REQUESTED");
                                    EpgController.getOrCreateInstance(MainActivity.this).runTask(i, "DRAWER_PROFILE_CLICKED");
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }

            setupPowerSpinner();
        } catch (Exception e) {
            EpgController.logException("Exception in updateDrawerHeader", e);
        }
    }

    public final void updateTimerLayout() {
        try {
            if (navigationView != null) {
                boolean multiple = PreferencesManager.init(this).getProfileList(false).size() > 1;

                if (!firstTimerShown && !secondTimerShown) {
                    navigationView.findViewById(R.id.layout_timer_title).setVisibility(View.GONE);

                    int newHeight = 0;
                    if (nowPlayingShown)
                        newHeight += 20;
                    if (multiple)
                        newHeight += 85;
                    else
                        newHeight += 55;

                    View topHeader = navigationView.findViewById(R.id.layout_navheader_top);
                    topHeader.getLayoutParams().height = EpgController.dpToPx(newHeight);

                    // no top margin for the profiles while "now" is shown
                    int margin = nowPlayingShown ? 0 : EpgController.dpToPx(8);
                    RelativeLayout profiles = navigationView.findViewById(R.id.layout_profiles); // RelativeLayout per XML
                    LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) profiles.getLayoutParams();
                    rlp.setMargins(0, margin, 0, 0);
                } else if (firstTimerShown && !secondTimerShown) {
                    if (!nowPlayingShown)
                        navigationView.findViewById(R.id.layout_timer_title).setVisibility(View.VISIBLE);
                    navigationView.findViewById(R.id.layout_timer2).setVisibility(View.GONE);

                    int newHeight = 105;
                    if (multiple) newHeight += 30;
                    View topHeader = navigationView.findViewById(R.id.layout_navheader_top);
                    topHeader.getLayoutParams().height = EpgController.dpToPx(newHeight);

                    RelativeLayout profiles = navigationView.findViewById(R.id.layout_profiles);
                    LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) profiles.getLayoutParams();
                    rlp.setMargins(0, EpgController.dpToPx(8), 0, 0);
                } else {
                    if (!nowPlayingShown)
                        navigationView.findViewById(R.id.layout_timer_title).setVisibility(View.VISIBLE);
                    navigationView.findViewById(R.id.layout_timer2).setVisibility(View.VISIBLE);

                    int newHeight = 130;
                    if (multiple) newHeight += 30;
                    View topHeader = navigationView.findViewById(R.id.layout_navheader_top);
                    topHeader.getLayoutParams().height = EpgController.dpToPx(newHeight);

                    RelativeLayout profiles = navigationView.findViewById(R.id.layout_profiles);
                    LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) profiles.getLayoutParams();
                    rlp.setMargins(0, EpgController.dpToPx(8), 0, 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void updateNowPlaying(Integer state) {
        try {
            if (navigationView != null) {
                if (state == null)
                    return;

                if (state == 1 && PowerStateSpinnerAdapter.powerStateValue != null && PowerStateSpinnerAdapter.powerStateValue.trim().length() > 0) {
                    if (navigationView.findViewById(R.id.textview_now) != null) {
                        ((TextView) navigationView.findViewById(R.id.textview_now)).setText(PowerStateSpinnerAdapter.powerStateValue);
                        navigationView.findViewById(R.id.layout_timer_title).setVisibility(View.GONE);
                        navigationView.findViewById(R.id.layout_now).setVisibility(View.VISIBLE);
                    }

                    nowPlayingShown = true;
                    updateTimerLayout();
                } else {
                    if (navigationView.findViewById(R.id.layout_now) != null) {
                        nowPlayingShown = false;
                        navigationView.findViewById(R.id.layout_now).setVisibility(View.GONE);
                        navigationView.findViewById(R.id.layout_timer_title).setVisibility(navigationView.findViewById(R.id.layout_timer).getVisibility());

                        updateTimerLayout();
                    }
                }
            }
        } catch (Exception e) {
            EpgController.logException("Exception", e);
        }
    }

    public final void setupPowerSpinner() {
        try {
            Spinner powerSpinner = navigationView.findViewById(R.id.spinner_power);

            if (powerSpinner != null) {
                PowerStateSpinnerAdapter adapter = new PowerStateSpinnerAdapter(this, this);

                int currentState = adapter.powerState;

                powerSpinner.setAdapter(adapter);
                powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        if (position > 0
                                && ((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 0) {
                            if (position == 1) {
                                TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", 2, 0));
                            } else if (position == 2) {
                                showPowerConfirmDialog(3, powerSpinner.getSelectedItem().toString());
                            } else if (position == 3) {
                                showPowerConfirmDialog(4, powerSpinner.getSelectedItem().toString());
                            } else if (position == 4) {
                                showPowerConfirmDialog(2, powerSpinner.getSelectedItem().toString());
                            } else if (position == 5) {
                                showPowerConfirmDialog(5, powerSpinner.getSelectedItem().toString());
                            }
                        } else if (position > 0
                                && ((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 1) {
                            if (position == 1) {
                                TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", 2, 1));
                            } else if (position == 2) {
                                showPowerConfirmDialog(3, powerSpinner.getSelectedItem().toString());
                            } else if (position == 3) {
                                showPowerConfirmDialog(4, powerSpinner.getSelectedItem().toString());
                            } else if (position == 4) {
                                showPowerConfirmDialog(2, powerSpinner.getSelectedItem().toString());
                            } else if (position == 5) {
                                showPowerConfirmDialog(5, powerSpinner.getSelectedItem().toString());
                            }
                        } else if (position > 0
                                && (((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == -1
                                || ((PowerStateSpinnerAdapter) powerSpinner.getAdapter()).powerState == 2)) {
                            if (position == 1) {
                                showWolDialog();
                            } else if (position == 2) {
                                showPowerConfirmDialog(5, powerSpinner.getSelectedItem().toString());
                            }
                        }

                        // Reset spinner selection to the first entry
                        powerSpinner.setSelection(0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });

                updateNowPlaying(currentState);
            }
        } catch (Exception e) {
            EpgController.logException("Exception", e);
        }
    }


    public final void setTimerRow(AutoTimer t, int textView, int iconId, int layoutId) {
        if (navigationView != null && navigationView.findViewById(layoutId) != null) {
            if (t != null) {
                navigationView.findViewById(layoutId).setVisibility(View.VISIBLE);
                String txt = "";

                if (t.startTime != null) {
                    if (EpgDatabaseHelper.getDateFormat().format(new Date()).equals(EpgDatabaseHelper.getDateFormat().format(t.startTime))) {
                        txt = EpgDatabaseHelper.getTimeFormat().format(t.startTime) + " - ";
                    } else {
                        txt = EpgDatabaseHelper.getDayMonthFormat().format(t.startTime) + " - ";
                    }
                }
                txt += t.title;

                ((TextView) navigationView.findViewById(textView)).setText(txt);
                if (new Date().after(t.startTime)) {
                    ((PrintView) navigationView.findViewById(iconId)).setIconColor(Color.RED);
                } else {
                    ((PrintView) navigationView.findViewById(iconId)).setIconColor(Color.WHITE);
                }
            } else {
                navigationView.findViewById(layoutId).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(EpgController.applyLanguage(base));
        } catch (Exception e) {
            EpgController.logException("Exception in attachBaseContext", e);
        }
    }

    /**
     * Diese Funktion richtet das SearchView ein
     */

    public final void setupSearchView(SearchView searchView) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchView == null) {
            EpgController.log("ERROR: searchVIEW is null", false, false, false);
            return;
        }

        if (searchManager == null) {
            EpgController.log("ERROR: searchManager is null", false, false, false);
            return;
        }

        try {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } catch (Exception e) {
            try {
                EpgController.logException("Searchview error 1", e);
            } catch (final Exception e2) {
                EpgController.logException("Searchview error 2", e2);
                return;
            }
        }

        try {
            searchView.setIconified(true);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(Html.fromHtml(
                    "<font color = #ffffff>" + getString(R.string.search_hint) + "</font>"));

            SearchPagerAdapter.defaultPage = 1;

            // Close listener ruft handleBack() auf
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    handleBack();
                    return true;
                }
            });
        } catch (final Exception e) {
            EpgController.logException("Searchview error 2", e);
        }
    }

    /**
     * Führt einen Wake-on-LAN Request aus
     */
    public final void sendWakeOnLan(Integer profileId) {
        String macAddress = null;
        String ipaddress = null;

        macAddress = PreferencesManager.init(this).getStringForProfile(profileId, "MAC");
        ipaddress = PreferencesManager.init(this).getStringForProfile(profileId, "edittext_host_internal");

        // A configured IP takes precedence
        if (PreferencesManager.init(this).getStringForProfile(profileId, "IP").length() > 0)
            ipaddress = PreferencesManager.init(this).getStringForProfile(profileId, "IP");

        if (macAddress == null || macAddress.length() == 0 || PreferencesManager.init(this).getStringForProfile(profileId.intValue(), "IP").length() == 0) {
            TaskManager.getInstance(this).addTask(new DeviceInfoTask());

            AlertDialog.Builder alert = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
            alert.setMessage(getResources().getText(R.string.wol_no_mac));
            alert.setNeutralButton(R.string.ok, new DismissDialogClickListener());

            try {
                alert.show();
            } catch (Exception ex) {
            }
        } else {
            TaskManager.getInstance(this).addTask(new PowerTask(macAddress, ipaddress));
        }
    }

    /**
     * Diese Funktion behandelt die Klicks im Hauptmenu
     */
    public final ContentFragment selectDrawerItem(int position, boolean dataChanged, boolean searchBack) {
        if (position == 16) {
            Intent intent = new Intent(MainActivity.this,
                    SettingsActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawers();
            return null;
        }
        if (position == 17) {
            try {
                TaskManager.getInstance(this).addTask(new ImportTask("Contact", null, null, MainActivity.this));
            } catch (Exception e) {
            }

            drawerLayout.closeDrawers();
            return null;
        }
        if (position == 18) {
            try {
                String url = this.getResources().getString(R.string.help_link);

                if (EpgController.getOrCreateInstance(this).alarmsSuspended)
                    url = this.getResources().getString(R.string.help_link_player);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
            }

            drawerLayout.closeDrawers();
            return null;
        }

        lastNavItem = currentPage;
        currentPage = position;

        navigationView.setCheckedItem(getDrawerItemId(position));

        AlviTraFragment.pendingPlainRefresh = false;
        AlviTraFragment.pendingServiceRefresh = false;
        TimelineFragment.pendingDetailView = false;
        EpgMagazineFragment.pendingDetail = false;
        PlayerOverlayFragment.overlayFlag = false;
        TimerEditFragment.timerConflictChecked = false;
        AutoTimerEditFragment2.isLocked = false;
        EpgSingleFragment.pendingFlag = false;
        SearchRequestEditFragment.isReadOnly = false;

        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.closeDrawers();

        if (!searchBack) {
            return showFragment(currentPage, dataChanged);
        } else {
            tabIndex = currentPage;
            currentFragment = null;

            if (getTopSearchFragment() != null)
                popSearchFragment();

            invalidateOptionsMenu();
            return null;
        }
    }

    /**
     * Diese Funktion liefert das tatsächliche Content-Fragment
     */
    public final ContentFragment getCurrentFragment(boolean forceResolve) {
        ContentFragment cf = null;

        if (currentFragment != null)
            cf = currentFragment;
        else {
            cf = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
        }

        return resolveDetailFragment(cf, forceResolve);
    }

    /**
     * Diese Funktion liefert das letzte Fragment aus dem Stack
     */
    public final ContentFragment popFragment(boolean force) {
        if (fragmentStack.size() > 0) {
            ContentFragment retFragment = (ContentFragment) fragmentStack.get(fragmentStack.size() - 1);
            fragmentStack.remove(fragmentStack.size() - 1);

            // Wenn Detail-Pane aktiv, dann suche einen Level weiter oben
            if (!force && findViewById(R.id.fragmentDetail) != null && fragmentStack.size() > 0) {
                retFragment = (ContentFragment) fragmentStack.get(fragmentStack.size() - 1);
                fragmentStack.remove(fragmentStack.size() - 1);
            }

            if (retFragment != null)
                retFragment.toString();

            return retFragment;
        }

        return null;
    }

    /**
     * Diese Funktion behandelt die Rückgabe von einem SAF-Intent, wenn eine Datei ausgewählt wurde
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Objects.toString(data);

        try {
            if (requestCode == REQUEST_SAF_READ && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Get persistable permission
                int modeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, modeFlags);

                // Store entry
                TaskManager.getInstance(this).addTask(new UriPermissionTask(uri.toString(), downloadUrl, uri));
            } else if (requestCode == REQUEST_SAF_LOG && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                OutputStream outputStream = getContentResolver().openOutputStream(uri);

                try {
                    File source = new File(getFilesDir().getAbsolutePath() + "/" + EpgController.getLogFileName());
                    FileChannel src = new FileInputStream(source).getChannel();
                    FileChannel dst = ((FileOutputStream) outputStream).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    outputStream.close();
                } catch (Exception ex) {
                    EpgController.logException("Error in onActivityResult save log", ex);
                    return;
                }

                try {
                    Toast.makeText(this, "Logfile saved successfully", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            } else if (requestCode == REQUEST_SAF_LOG_DOWNLOAD && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                OutputStream outputStream = getContentResolver().openOutputStream(uri);

                EpgController.getOrCreateInstance(this).database.close();

                File source = new File("/data/data/" + getPackageName() + "/databases/database.db");

                FileChannel src = new FileInputStream(source).getChannel();
                FileChannel dst = ((FileOutputStream) outputStream).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                outputStream.close();

                try {
                    Toast.makeText(this, "Database saved successfully", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }

                // Reopen the database that was closed for copying
                EpgController controller = EpgController.getOrCreateInstance(this);
                EpgDatabaseHelper helper = new EpgDatabaseHelper(controller.getDatabaseContext(false));
                controller.database = helper;
                try {
                    helper.db = helper.getWritableDatabase();
                    helper.setWriteAheadLoggingEnabled(true);
                } catch (Exception e) {
                    EpgController.logException("Exception getting writable database", e);
                }
            } else if (requestCode == REQUEST_SAF_READ_RC && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        Intent actionView = new Intent(this, VideoActivity.class);
                        actionView.setAction(Intent.ACTION_VIEW);
                        actionView.setDataAndType(uri, "video/*");
                        startActivity(actionView);
                    }
                }
            }
        } catch (Exception e) {
            EpgController.logException("Error in onActivityResult", e);
        }
    }

    @Override
    public final void onBackPressed() {
        EpgController.log("onBackPressed", false, false, false);

        if (BasePlayerActivity.pipActive) {
            super.onBackPressed();

            return;
        }

        autostartDone = false;

        if (EpgController.devMode) {
            EpgController.log("Ignoring back on dialog open", false, false, false);
            return;
        }
        try {
            if (!handleBack()) {
                EpgController.log("super.onBackPressed: finishing", false, false, false);

                if (PreferencesManager.init(this).getBoolean2("check_close_app", true))
                    finish();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Zeigt ein Hinweis auf Chromecast (nur einmal aufpoppen)
     */
    @Override
    public final void onCastStateChanged(int state) {
        if (state == 4) {
            // (Sofern in den Prefs nicht bestätigt) prüfen, ob Cast-Ready
            if (!CastManager.getInstance(this, this).hasSession() && !PreferencesManager.init(this).getBoolean2("chromecast_hint_displayed3", false) && this.hasWindowFocus()) {
                PreferencesManager.init(this).putBoolean("chromecast_hint_displayed3", true);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
                builder.setTitle(R.string.cast_hint_title);
                builder.setMessage(R.string.cast_hint_msg);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception ex) {
                }
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }

        EpgController.log("onConfigurationChanged", false, false, false);

        EpgController.getOrCreateInstance(this).applyTheme(this);
    }

}
