package de.zenrotec.dreamepg;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import app.decor.BaseAdapterCallback;
import app.autotimer.AutoTimerEditFragment2;
import app.autotimer.SearchCriteria;
import app.list.BouquetDetailFragment;
import app.list.ProvidersFragment;
import app.player.CastListener;
import app.player.CastManager;
import castui.CastChooserDialog;
import castui.CastControllerDialog;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import de.zenrotec.dreamepg.premium.R;
import app.dialogs.AutotimerPreviewDialog;
import app.dialogs.BouquetsSheetFragment;
import app.dialogs.CopyFileDialog;
import app.dialogs.CreateFolderDialog;
import app.dialogs.CustomSearchDialog;
import app.dialogs.DataUpdateDialog;
import app.dialogs.DebugLogDialog;
import app.dialogs.LocationsDialog;
import app.dialogs.MoveMovieDialog;
import app.dialogs.RenameBouquetDialog;
import app.dialogs.RenameMovieDialog;
import app.dialogs.SearchPreviewDialog;
import app.dialogs.TagEditorDialog;
import app.dialogs.ViewSettingsDialog;
import app.alvitra.AlviTraFragment;
import epg.magazine.EpgMagazineFragment;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.TimerName;
import app.model.MovieFragment;
import app.model.MoviePagerAdapter;
import app.model.MovieRecyclerViewAdapter;
import app.prefs.PopupItemSelectListener;
import app.prefs.PreferencesManager;
import app.prefs.ScreenStateReceiver;
import app.remote.ui.RemoteMode;
import screenshot.ScreenshotMode;
import app.search.MenuModel;
import app.search.PlayerOverlayFragment;
import app.search.SearchQuery;
import app.search.SearchRequestDetailFragment;
import app.search.SearchRequestEditFragment;
import app.tasks.AddServiceAction;
import app.tasks.AddTimerAction;
import app.tasks.AndroidTvStreamTask;
import app.tasks.ChangeTimerAction;
import app.tasks.DeleteAutoTimerTask;
import app.tasks.DeleteBouquetAction;
import app.tasks.DeleteMovieTask;
import app.tasks.DeleteTimerAction;
import app.tasks.DeleteTrashcanTask;
import app.tasks.DeviceInfoTask;
import app.tasks.FreeSpaceCheckTask;
import app.tasks.MovieLinkTask;
import app.tasks.ParseAutoTimerTask;
import app.tasks.PlainAction;
import tasks.PlayMovieTask;
import app.tasks.PowerTask;
import app.tasks.ShowFreeSpaceTask;
import app.tasks.SshMoveFileTask;
import app.tasks.TaskManager;
import epg.timeline.TimelineFragment;
import app.timer.AutoTimer;
import app.timer.TimerEditFragment;
import app.ContentFragment;
import app.TagEditDialog;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

    public static String downloadUrl;
    public static boolean configurationChanging;
    public static int tabIndex;
    public static ContentFragment currentFragment;
    @SuppressWarnings("rawtypes")
    public static final ArrayList fragmentStack = new ArrayList<>();
    public static ProgressDialog progressDialog = null;
    public static boolean detailPaneActive = false;
    public static String activeProfileName = "";
    public static int currentPage = 0;
    public static int lastNavItem = -1;
    public static boolean freeDialogShown = false;
    public static int dialogCount = 0;
    public static int activeProfileIndex = 0;
    public static boolean isRestoring = false;
    public static boolean autostartDone = false;
    public static boolean autostartPip = false;
    public Menu optionsMenu;
    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public ScreenStateReceiver appSettings;
    public boolean hasNavHeader;
    public NavigationView navigationView;
    public Spinner profileSpinner;
    public boolean dataChanged;
    public boolean menuCreated;
    public boolean paused;
    public BouquetsSheetFragment bottomSheet;
    public boolean searchActive;
    public String currentTheme;
    public MenuItem pendingMenuItem = null;
    public boolean backPressedOnce = false;
    public boolean drawerReady = false;

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        if (getString(R.string.menu_settings).equals(item.getTitle())) {
            startActivity(new Intent(this, getSettingsClass()));
            return super.onOptionsItemSelected(item);
        }
        ContentFragment fragment = currentFragment != null
                ? currentFragment
                : (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
        if (fragment != null) {
            final int id = item.getItemId();
            // --- Navigation ---
            if (id == android.R.id.home)            { handleBack(); return true; }
            // --- CastItem ---
            else if (id == R.id.menu_cast) {
                if (CastManager.getInstance(this, this).isCasting()) {
                    if (CastManager.getInstance(this, this).hasSession()) {
                        CastManager.getInstance(this, this).setSession(null);
                    } else {
                        // Open controller dialog
                        CastControllerDialog mCastControllerDialog = new CastControllerDialog(this, EpgController.getOrCreateInstance(this).getAlertTheme());
                        mCastControllerDialog.setVolumeControlEnabled(false);
                        try {
                            mCastControllerDialog.show();
                        } catch (java.lang.Exception ignored) {
                        }
                    }
                } else { // Open chooser dialog
                    CastChooserDialog dialog = new CastChooserDialog(this);
                    dialog.setRouteSelector(CastManager.getInstance(this, this).getCastContext().getMergedSelector());
                    try {
                        dialog.show();
                    } catch (java.lang.Exception ignored) {
                    }
                }
            }
            // --- Reload ---
            else if (id == R.id.menu_load) {
                EpgController.getOrCreateInstance(this).showHelpOnce(0, this, R.string.help_refresh);
                pendingMenuItem = item;
                item.setIcon(R.drawable.ic_remove_circle_outline_white_24dp);
                fragment.showRefreshing();
                fragment.confirmUpdate(fragment instanceof AlviTraFragment || fragment instanceof TimelineFragment || fragment instanceof EpgMagazineFragment);
                fragment.onActionDone();
            }
            // --- Playback ---
            else if (id == R.id.menu_zap || id == R.id.menu_zap_svc) { fragment.zap(); }
            // --- AutoTimer ---
            else if (id == R.id.menu_new_autotimer) {
                EpgEvent cur = fragment.getCurrentEvent();
                if (fragment instanceof MenuModel && cur == null) {
                    String title = ((MenuModel) fragment).getSearchText();
                    SearchCriteria c = new SearchCriteria();
                    c.setTitle(title);
                    c.setSortBy(title);
                    fragment.showAutoTimerEditor(this, c, false, true);
                } else if (cur != null) {
                    SearchCriteria c = new SearchCriteria();
                    c.setTitle(cur.getTitle());
                    c.setSortBy(cur.getTitle());
                    if (cur.getStart() != null) {
                        Calendar startTime = Calendar.getInstance();
                        startTime.setTime(cur.getStart());
                        startTime.set(Calendar.MINUTE, 0);
                        startTime.add(Calendar.HOUR_OF_DAY, -3);
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(cur.getStart());
                        endTime.set(Calendar.MINUTE, 0);
                        endTime.add(Calendar.HOUR_OF_DAY, 3);
                        c.setTag(EpgDatabaseHelper.getHourMinuteFormat().formatCalendar(startTime));
                        c.setSubject(EpgDatabaseHelper.getHourMinuteFormat().formatCalendar(endTime));
                    }
                    String ref = cur.getReference();
                    if (ref != null && ref.length() != 0) {
                        Collections.addAll(c.columns, ref.split(","));
                    } else {
                        c.columns.clear();
                    }
                    fragment.showAutoTimerEditor(this, c, false, true);
                }
            }
            // --- Online Search ---
            else if (id == R.id.menu_searchgoogle)  { EpgController.getOrCreateInstance(this).openExternalPlayer("https://www.google.de/search?q=<title>", fragment.getCurrentEvent(), this); }
            else if (id == R.id.menu_searchmoviepilot){ EpgController.getOrCreateInstance(this).openExternalPlayer("http://www.moviepilot.de/suche?q=<title>", fragment.getCurrentEvent(), this); }
            else if (id == R.id.menu_searchfilmstarts){ EpgController.getOrCreateInstance(this).openExternalPlayer("http://www.filmstarts.de/suche?q=<title>", fragment.getCurrentEvent(), this); }
            else if (id == R.id.menu_searchcsfd)    { EpgController.getOrCreateInstance(this).openExternalPlayer("http://www.csfd.cz/hledat?q=<title>", fragment.getCurrentEvent(), this); }
            else if (id == R.id.menu_searchserienjunkies){ EpgController.getOrCreateInstance(this).openExternalPlayer("http://www.serienjunkies.de/suchen.php?s=<title>", fragment.getCurrentEvent(), this); }
            else if (id == R.id.menu_searchcustom) {
                if (PreferencesManager.init(this).getString2("customsearch", "").length() > 0) {
                    EpgController.getOrCreateInstance(this).openExternalPlayer(PreferencesManager.init(this).getString2("customsearch", ""), fragment.getCurrentEvent(), this);
                } else {
                    FragmentManager fm = getFragmentManager();
                    CustomSearchDialog mDialog = new CustomSearchDialog();
                    try {
                        mDialog.setSearchParams(fragment.getCurrentEvent());
                        mDialog.show(fm, "fragment_search_dialog");
                    } catch (Exception ignored) {
                    }
                    fragment.onActionDone();
                }
            }
            // --- Recording / Search Request ---
            else if (id == R.id.menu_new_searchrequest) {
                EpgEvent cur = fragment.getCurrentEvent();
                String name = "";
                if (fragment instanceof MenuModel) {
                    name = ((MenuModel) fragment).getSearchText();
                } else if (cur != null) {
                    name = cur.getTitle();
                }
                if (name != null) {
                    try {
                        PlayerOverlayFragment newFrag = (PlayerOverlayFragment) selectDrawerItem(10, false, false);
                        if (newFrag instanceof PlayerOverlayFragment) {
                            SearchQuery query = new SearchQuery();
                            query.setTitle(name);
                            query.setSortBy(name);
                            newFrag.showSearchEditor(query, true);
                        }
                    } catch (Exception ex) {
                        EpgController.logError(ex.getMessage());
                    }
                }
                fragment.onActionDone();
            }
            // --- Timer Recording ---
            else if (id == R.id.menu_record) {
                final ContentFragment pageF = applySettings(fragment);
                if (pageF.getEvents().size() > 1) {
                    final List<EpgEvent> selectedEvents = pageF.getEvents();
                    AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getAlertTheme());
                    alertR.setTitle(R.string.menu_record);
                    if (selectedEvents.size() == 1) {
                        StringBuilder msg = new StringBuilder();
                        msg.append(selectedEvents.get(0).getTitle());
                        if (selectedEvents.get(0).getStart() != null) {
                            msg.append(" (");
                            msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(selectedEvents.get(0).getStart()));
                            msg.append(")");
                        }
                        alertR.setMessage(msg.toString());
                    } else {
                        StringBuilder msg = new StringBuilder();
                        int count = 1;
                        String path = PreferencesManager.getInstance().getString2("default_movie_location", "");
                        for (EpgEvent epgEvent : selectedEvents) {
                            msg.append(count);
                            msg.append(". ");
                            msg.append(epgEvent.getTitle());
                            if (epgEvent.getStart() != null) {
                                msg.append(" (");
                                msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(epgEvent.getStart()));
                                msg.append(")");
                            }
                            if (path != null && path.length() > 0) {
                                epgEvent.setPath(path);
                            }
                            msg.append("\n");
                            count++;
                        }
                        alertR.setMessage(msg.toString());
                    }
                    alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<String> timerNames = EpgController.getOrCreateInstance(MainActivity.this).getVpsServices();
                            for (EpgEvent epgEvent : selectedEvents) {
                                EpgEvent event2 = new EpgEvent(epgEvent);
                                if (event2.start != null && event2.end != null) {
                                    Calendar startTime = Calendar.getInstance();
                                    startTime.setTime(event2.start);
                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(event2.end);
                                    startTime.add(Calendar.MINUTE, PreferencesManager.init(MainActivity.this).getIntForProfile(2, "timer_before") * -1);
                                    endTime.add(Calendar.MINUTE, PreferencesManager.init(MainActivity.this).getIntForProfile(7, "timer_after"));
                                    event2.setStart(startTime.getTime());
                                    event2.setEnd(endTime.getTime());
                                    if (timerNames.contains(event2.getReference())) {
                                        event2.extended = true;
                                    }
                                    TaskManager.getInstance(MainActivity.this).addTask(new AddTimerAction(android.support.v4.media.c_2.c("Add timer ").append(UUID.randomUUID().toString()).toString(), 3, event2, selectedEvents.size() > 1));
                                }
                            }
                            if (selectedEvents.size() > 1) {
                                TaskManager.getInstance(MainActivity.this).addTask(new MovieLinkTask("Movie Link", false, null));
                            }
                            pageF.onActionDone();
                        }
                    });
                    alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerF(pageF));
                    try {
                        AlertDialog mDialog = alertR.create();
                        mDialog.show();
                    } catch (Exception ignored) {
                    }
                } else {
                    pageF.showTimerEditor(this, true, pageF.getCurrentEvent());
                }
            }
            // --- External Apps ---
            else if (id == R.id.menu_imdb)          { fragment.openImdbApp(); }
            else if (id == R.id.menu_moviemate)      { fragment.openMovieMate(); }
            else if (id == R.id.menu_seriesmate)    { fragment.openSeriesMate(); }
            // --- Streaming ---
            else if (id == R.id.menu_stream || id == R.id.menu_stream_svc) { fragment.addToTimer(); }
            // --- Page-specific ---
            else if (id == R.id.menu_timeline_bqs && fragment instanceof TimelineFragment) ((TimelineFragment) fragment).openBouquetSelector();
            else if (id == R.id.menu_timeline_time && fragment instanceof TimelineFragment) ((TimelineFragment) fragment).openTimeSelector();
            else if (id == R.id.menu_magazine_bqs&& fragment instanceof EpgMagazineFragment) ((EpgMagazineFragment) fragment).showBouquetDialog();
            else if (id == R.id.menu_magazine_time && fragment instanceof EpgMagazineFragment) ((EpgMagazineFragment) fragment).showTimeDialog();
            // --- Android TV Stream ---
            else if (id == R.id.menu_stream_androidtv) {
                String[] devices = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED", "").split(";");
                boolean isInstalled = devices != null && devices.length != 0 && (devices.length != 1 || devices[0].trim().length() != 0);
                if (!isInstalled)   { startActivity(new Intent(this, WizardActivityTV.class)); }
            }
            else if (id >= 4000 && id < 4010) {
                String[] devices = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED", "").split(";");
                boolean isInstalled = devices != null && devices.length != 0 && (devices.length != 1 || devices[0].trim().length() != 0);
                if (!isInstalled) {
                    startActivity(new Intent(this, WizardActivityTV.class));
                } else {
                    String appName = "";
                    String serviceRef;
                    ServiceEntry serviceEntry = null;
                    if (fragment.getCurrentEvent() != null) {
                        appName = fragment.getCurrentEvent().getServiceName();
                        serviceRef = appName;
                    } else {
                        serviceRef = null;
                    }
                    if (serviceRef == null && fragment.getCurrentEvent() != null) {
                        serviceEntry = fragment.getCurrentEvent().toServiceEntry();
                        appName = serviceEntry.getName();
                    }
                    TaskManager.getInstance(this).addTask(new AndroidTvStreamTask(android.support.v4.media.c_2.b("Stream Android TV ", appName), serviceEntry, true, devices[id - 4000], serviceRef, fragment.getCurrentEvent()));
                }
            }
            // --- Sorting ---
            else if (id == R.id.menu_sort_sr || id == R.id.menu_sort_timer) {
                try {
                    View menuview = findViewById(R.id.menu_sort_sr);
                    if (id == R.id.menu_sort_timer) menuview = findViewById(R.id.menu_search);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    String[] values = getResources().getStringArray(R.array.spinner_search_sort);
                    for (String value : values) {
                        popup.getMenu().add(value);
                    }
                    popup.setOnMenuItemClickListener(new PopupItemSelectListener(values, fragment));
                    popup.show();
                    popup.getMenu().setGroupCheckable(0, true, true);
                    popup.getMenu().getItem(fragment.getPageType()).setChecked(true);
                } catch (Exception ignored) {
                }
            }
            // --- Bouquet sheet ---
            else if (id == R.id.action_bq) {
                bottomSheet = new BouquetsSheetFragment();
                bottomSheet.setBouquets(fragment);
                bottomSheet.setStreamzapSelectionKey();
                bottomSheet.enableSelection();
                bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
            }
            // --- Streaming device ---
            else if (id == R.id.action_airplay) {
                try {
                    final ArrayList<String> names = new ArrayList<>();
                    View menuview = findViewById(R.id.menu_search);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    names.add(this.getString(R.string.stream_to_app));
                    names.add(this.getString(R.string.stream_to_app_choose));
                    String[] devices = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED_NAMES", "").split(";");
                    final boolean isInstalled = devices != null && devices.length != 0 && (devices.length != 1 || devices[0].trim().length() != 0);
                    if (!isInstalled)   { names.add(this.getString(R.string.setup_androidtv)); }
                    else                { names.addAll(Arrays.asList(devices)); }
                    for (String name : names) popup.getMenu().add(name);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            dialogCount = names.indexOf(item.getTitle());
                            if (dialogCount > 1) {
                                if (!isInstalled) {
                                    dialogCount = 0;
                                    Intent intent = new Intent(MainActivity.this, WizardActivityTV.class);
                                    startActivity(intent);
                                } else {
                                    EpgController.getOrCreateInstance(MainActivity.this).notifyChange(item.getTitle(), "STREAMING_PLAYER_CHOSEN");
                                }
                            } else {
                                EpgController.getOrCreateInstance(MainActivity.this).notifyChange(null, "STREAMING_PLAYER_CHOSEN");
                            }
                            return false;
                        }
                    });
                    popup.show();
                    popup.getMenu().setGroupCheckable(0, true, true);
                    if (popup.getMenu().getItem(dialogCount) != null)
                        popup.getMenu().getItem(dialogCount).setChecked(true);
                } catch (Exception ignored) {
                }
            }
            // --- Keyboard ---
            else if (id == R.id.action_keyboard) {
                View menuview = findViewById(R.id.menu_search);
                if (menuview != null) {
                    EpgController.getOrCreateInstance(MainActivity.this).showHelpOnce(1, this, R.string.help_keyboard);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(menuview.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    hasNavHeader = true;
                }
            }
            // --- Standby ---
            else if (id == R.id.action_standby) {
                try {
                    View menuview = findViewById(R.id.menu_search);
                    if (EpgController.getOrCreateInstance(MainActivity.this).isStreamingDisabled()) {
                        menuview = findViewById(R.id.menu_load);
                    }
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    final String[] values = getResources().getStringArray(R.array.spinner_values_power);
                    for (String value : values) {
                        popup.getMenu().add(value);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int counter = 0;
                            for (String value : values) {
                                if (value.equals(item.getTitle())) {
                                    break;
                                }
                                counter++;
                            }
                            if (counter == 5) {
                                showWolDialog();
                            } else if (counter == 2) {
                                showPowerConfirmDialog(2, item.getTitle().toString());
                            } else if (counter == 3) {
                                showPowerConfirmDialog(3, item.getTitle().toString());
                            } else if (counter == 4) {
                                showPowerConfirmDialog(4, item.getTitle().toString());
                            } else if (counter == 6) {
                                showPowerConfirmDialog(5, item.getTitle().toString());
                            } else {
                                TaskManager.getInstance(MainActivity.this).addTask(new PowerTask("Change power", 2, counter));
                            }
                            return false;
                        }
                    });
                    popup.show();
                } catch (Exception ignored) {
                }
            }
            // --- Delete timer finished ---
            else if (id == R.id.menu_deletetimerfinished) {
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getAlertTheme());
                alertR.setTitle(R.string.deletetimerfinished);
                alertR.setMessage(R.string.deletetimerfinished_msg);
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TaskManager.getInstance(MainActivity.this).addTask(new PlainAction("Time cleanup", 4));
                    }
                });
                alertR.setNegativeButton(R.string.cancel, null);
                AlertDialog mDialog = alertR.create();
                try {
                    mDialog.show();
                } catch (Exception ignored) {
                }
            }
            // --- Trailer ---
            else if (id == R.id.menu_trailer) { fragment.openYoutubeTrailer(); }
            // --- Sort items ---
            else if (id == R.id.menu_sort) {
                try {
                    View menuview = findViewById(R.id.menu_search);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    final String[] values = getResources().getStringArray(R.array.singleepg_values_sort);
                    int counter = 0;
                    for (String value : values) {
                        popup.getMenu().add(0, counter, counter, value);
                        counter++;
                    }
                    popup.getMenu().add(1, counter, counter, this.getString(R.string.cardview_title));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getTitle().equals(MainActivity.this.getString(R.string.cardview_title))) {
                                PreferencesManager.init(MainActivity.this).putBoolean("use_cardview", !item.isChecked());
                                EpgController.getOrCreateInstance(MainActivity.this).notifyChange(null, "VIEWSETTINGS_CHANGED");
                            } else {
                                int counter = 0;
                                for (String value : values) {
                                    if (value.equals(item.getTitle())) {
                                        break;
                                    }
                                    counter++;
                                }
                                fragment.onPageSelected2(counter);
                                BaseAdapterCallback baseAdapter = (BaseAdapterCallback) ((ContentFragment) fragment).pageHolder;
                                if (baseAdapter != null) {
                                    baseAdapter.setFilterText(null);
                                    baseAdapter.reloadCursor(true, true);
                                    if (baseAdapter.getListView() != null) {
                                        EpgController.getOrCreateInstance(MainActivity.this);
                                        View view = baseAdapter.getListView();
                                        // Scroll the list back to its first entry
                                        if (view instanceof ListView) {
                                            ((ListView) view).setSelectionFromTop(0, 0);
                                        } else if (view instanceof RecyclerView) {
                                            RecyclerView recyclerView = (RecyclerView) view;
                                            if (recyclerView.getLayoutManager() != null) {
                                                recyclerView.getLayoutManager().scrollToPosition(0);
                                            }
                                        }
                                    }
                                    (fragment).setRefreshEnabled(true);
                                } else {
                                    (fragment).setRefreshEnabled(false);
                                }
                            }
                            return true;
                        }
                    });
                    popup.show();
                    popup.getMenu().setGroupCheckable(0, true, true);
                    popup.getMenu().getItem(fragment.getPageType()).setChecked(true);
                    popup.getMenu().setGroupCheckable(1, true, false);
                    popup.getMenu().getItem(counter).setChecked(PreferencesManager.init(this).getBoolean2("use_cardview", false));
                } catch (Exception ignored) {
                }
            }
            // --- Sort Movies ---
            else if (id == R.id.menu_sort_movie) {
                try {
                    View menuview = findViewById(R.id.menu_search);
                    if (menuview == null)
                        menuview = findViewById(R.id.menu_sort_movie);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    final String[] values = getResources().getStringArray(R.array.spinner_values_sort);
                    for (String value : values) {
                        popup.getMenu().add(value);
                    }
                    popup.setOnMenuItemClickListener(new SelectMenuItemListener(values, fragment));
                    popup.show();
                    popup.getMenu().setGroupCheckable(0, true, true);
                    popup.getMenu().getItem(fragment.getPageType()).setChecked(true);
                } catch (Exception ex) {
                    EpgController.logException("Exception", ex);
                }
            }
            // --- Download / Select / Buy ---
            else if (id == R.id.menu_movie_download) { exportRecording(fragment); fragment.onActionDone(); }
            else if (id == R.id.menu_newtimer)      { EpgEvent newEvent = new EpgEvent(); newEvent.setStart(new Date()); newEvent.setEnd(new Date()); fragment.showTimerEditor(this, true, newEvent); }
            else if (id == R.id.menu_newautotimer)  { fragment.showAutoTimerEditor(this, null, true, false); }
            else if (id == R.id.menu_parse_autotimer){ TaskManager.getInstance(this).addTask(new ParseAutoTimerTask(true)); }
            else if (id == R.id.menu_freespace)     { TaskManager.getInstance(this).addTask(new ShowFreeSpaceTask()); TaskManager.getInstance(this).addTask(new FreeSpaceCheckTask()); }
            else if (id == R.id.menu_delete_trash) { if (fragment instanceof MovieFragment) TaskManager.getInstance(this).addTask(new DeleteTrashcanTask(fragment)); }
            else if (id == R.id.menu_select_all)    { fragment.onActionDone(); if ((fragment).getPageAdapter() != null && ((BaseAdapterCallback) (fragment).getPageAdapter()).getEventAdapter() != null) { ((BaseAdapterCallback) (fragment).getPageAdapter()).getEventAdapter().selectAll(); } }
            else if (id == R.id.menu_buy)           { EpgController.getOrCreateInstance(this).openPremiumLink(this); }
            else if (id == R.id.menu_list || id == R.id.menu_list_svc) { fragment.showList(); }
            // --- AutoTimer save ---
            else if (id == R.id.menu_autotimer_save) {
                TaskManager.getInstance(this).addTask(new DeviceInfoTask());
                FragmentManager fm = getFragmentManager();
                AutotimerPreviewDialog mDialog = new AutotimerPreviewDialog();
                mDialog.setActivity(this);
                if (fragment instanceof AutoTimerEditFragment2) {
                    AutoTimerEditFragment2 f = (AutoTimerEditFragment2) fragment;
                    if (f.validate()) {
                        SearchCriteria timer = f.readFormIntoTimer();
                        mDialog.setAutotimer(timer);
                        mDialog.setExistingAutotimer(AutoTimerEditFragment2.existingTimer);
                        mDialog.setNew(AutoTimerEditFragment2.isReadOnly() || f.isDirty());
                        mDialog.setAutotimerSource(fragment);
                        try {
                            mDialog.show(fm, "fragment_autotimerpreview_dialog");
                        } catch (Exception ignored) {
                        }
                    } else {
                        AlertDialog.Builder alertR = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getAlertTheme());
                        alertR.setTitle(R.string.autotimer_consistency);
                        StringBuilder msg = new StringBuilder();
                        msg.append(this.getResources().getString(R.string.autotimer_consistency_msg));
                        msg.append("\n\n");
                        for (String msg2 : (ArrayList<String>) f.getValidationErrors()) {
                            msg.append(msg2);
                            msg.append("\n");
                        }
                        alertR.setMessage(msg.toString());
                        alertR.setPositiveButton(R.string.ok, new NoOpClickListenerA());
                        try {
                            AlertDialog mDialog2 = alertR.create();
                            mDialog2.show();
                        } catch (Exception ignored) {
                        }
                    }
                }
                fragment.onActionDone();
            }
            // --- Search save ---
            else if (id == R.id.menu_searchrequest_save) {
                FragmentManager fm = getFragmentManager();
                SearchPreviewDialog mDialog = new SearchPreviewDialog();
                mDialog.setActivity(this);
                if (fragment instanceof SearchRequestEditFragment) {
                    SearchRequestEditFragment f = (SearchRequestEditFragment) fragment;
                    if (f.validateInput()) {
                        SearchQuery request = f.readFormIntoRequest();
                        mDialog.setSearchRequest(request);
                        mDialog.setExisting(SearchRequestEditFragment.isNew);
                        mDialog.setSearchSource(fragment);
                        try {
                            mDialog.show(fm, "fragment_searchrequestpreview_dialog");
                        } catch (Exception ignored) {
                        }
                    } else {
                        AlertDialog.Builder alertR = new AlertDialog.Builder(this);
                        alertR.setTitle(R.string.autotimer_consistency);
                        StringBuilder msg = new StringBuilder();
                        msg.append(this.getResources().getString(R.string.autotimer_consistency_msg));
                        msg.append("\n\n");
                        for (String msg2 : (ArrayList<String>) f.getErrors()) {
                            msg.append(msg2);
                            msg.append("\n");
                        }
                        alertR.setMessage(msg.toString());
                        alertR.setPositiveButton(R.string.ok, new NoOpClickListenerB());
                        try {
                            AlertDialog mDialog2 = alertR.create();
                            mDialog2.show();
                        } catch (Exception ignored) {
                        }
                    }
                }
                fragment.onActionDone();
            }
            // --- Details & Search ---
            else if (id == R.id.menu_details)       { fragment.showDetailEpgView(ContentFragment.mainActivity, fragment.getCurrentEvent(), null, null, false, false); }
            else if (id == R.id.menu_searchevent) {
                if (fragment.getCurrentEvent() != null) {
                    String s = EpgController.stripEpisodeSuffix(fragment.getCurrentEvent().getTitle());
                    fragment.onActionDone();
                    showSearchFragment(-1, s);
                    invalidateOptionsMenu();
                }
            }
            // --- Provider cancel ---
            else if (id == R.id.menu_provider_cancel) {
                if (getSupportActionBar() != null) { getSupportActionBar().setTitle(null); fragment.onActionDone(); getSupportActionBar().setDisplayShowHomeEnabled(true); }
                handleBack();
                invalidateOptionsMenu();
            }
            // --- Timer cancel ---
            else if (id == R.id.menu_timer_cancel) {
                if (getSupportActionBar() != null) { getSupportActionBar().setTitle(null); fragment.onActionDone(); getSupportActionBar().setDisplayShowHomeEnabled(true); }
                handleBack();
                invalidateOptionsMenu();
            }
            // --- SearchRequest to AutoTimer ---
            else if (id == R.id.menu_searchrequest_createautotimer) {
                SearchQuery request = null;
                if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery && fragment instanceof PlayerOverlayFragment) {
                    request = (SearchQuery) fragment.getCurrentEvent();
                } else if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery && fragment instanceof SearchRequestDetailFragment) {
                    request = (SearchQuery) fragment.getCurrentEvent();
                }
                if (request != null) {
                    SearchCriteria c = new SearchCriteria(request);
                    c.setTitle(request.getTitle());
                    c.setSortBy(request.getSortBy());
                    c.setTag(request.getTag());
                    c.setSubject(request.getSubject());
                    c.setStartDateRaw(request.getStartDateRaw());
                    c.setEndDateRaw(request.getEndDateRaw());
                    c.setColumns(request.getColumns());
                    c.setSelectedFields(request.getSelectedFields());
                    c.setIncludeRules(request.encodeIncludeRules());
                    c.setExcludeRules(request.encodeExcludeRules());
                    fragment.showAutoTimerEditor(this, c, true, true);
                }
            }
            // --- Timer save ---
            else if (id == R.id.menu_timer_save) {
                if (getSupportActionBar() != null) { getSupportActionBar().setTitle(null); getSupportActionBar().setDisplayShowHomeEnabled(true); }
                if (fragment instanceof TimerEditFragment) {
                    TimerEditFragment f = (TimerEditFragment) fragment;
                    if (f.validateInput()) { if (TimerEditFragment.checkTimerConflict()) { f.saveTimer(); handleBack(); invalidateOptionsMenu(); } }
                    else {
                        AlertDialog.Builder alertR = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getAlertTheme());
                        alertR.setTitle(R.string.autotimer_consistency);
                        StringBuilder msg = new StringBuilder();
                        msg.append(this.getResources().getString(R.string.autotimer_consistency_msg));
                        msg.append("\n\n");
                        for (String msg2 : (ArrayList<String>) f.getErrors()) { msg.append(msg2); msg.append("\n"); }
                        alertR.setMessage(msg.toString());
                        alertR.setPositiveButton(R.string.ok, new NoOpClickListenerC());
                        try { AlertDialog mDialog = alertR.create(); mDialog.show(); } catch (Exception ignored) {}
                    }
                }
            }
            // --- Provider save ---
            else if (id == R.id.menu_provider_save) {
                if (getSupportActionBar() != null) { getSupportActionBar().setTitle(null); getSupportActionBar().setDisplayShowHomeEnabled(true); }
                if (fragment instanceof ProvidersFragment) { ((ProvidersFragment) fragment).addSelectedServices(); handleBack(); invalidateOptionsMenu(); }
            }
            // --- Timer edit ---
            else if (id == R.id.menu_timer_edit)    { fragment.showTimerEditor(this, false, fragment.getCurrentEvent()); }
            // --- AutoTimer edit ---
            else if (id == R.id.menu_autotimer_edit)      { if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchCriteria) { fragment.showAutoTimerEditor(this, (SearchCriteria) fragment.getCurrentEvent(), false, false); } }
            // --- SearchRequest edit ---
            else if (id == R.id.menu_searchrequest_edit) {
                if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery && fragment instanceof PlayerOverlayFragment) { ((PlayerOverlayFragment) fragment).showSearchEditor((SearchQuery) fragment.getCurrentEvent(), false); }
                else if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery && fragment instanceof SearchRequestDetailFragment) { ((SearchRequestDetailFragment) fragment).showEditor((SearchQuery) fragment.getCurrentEvent(), false); }
            }
            // --- AutoTimer delete ---
            else if (id == R.id.menu_autotimer_delete) {
                final ContentFragment pageF = applySettings(fragment);
                EpgEvent cur = fragment.getCurrentEvent();
                if (pageF instanceof AutoTimerEditFragment2) cur = AutoTimerEditFragment2.currentTimer;
                if (cur instanceof SearchCriteria) {
                    SearchCriteria c = (SearchCriteria) fragment.getCurrentEvent();
                    if (pageF instanceof AutoTimerEditFragment2) c = AutoTimerEditFragment2.currentTimer;
                    AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                    alertR.setTitle(R.string.delete_autotimer);
                    StringBuilder msg = new StringBuilder();
                    final List<EpgEvent> selectedEvents = fragment.getEvents();
                    if (fragment.getEvents().size() > 1) {
                        int count = 1;
                        for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); if (epgEvent.getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(epgEvent.getStart())); msg.append(")"); } msg.append("\n"); count++; }
                    } else { msg.append(c.getTitle()); }
                    alertR.setMessage(msg.toString());
                    alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (EpgEvent epgEvent : selectedEvents) { TaskManager.getInstance(MainActivity.this).addTask(new DeleteAutoTimerTask(android.support.v4.media.c_2.c("Delete autotimer ").append(UUID.randomUUID().toString()).toString(), (SearchCriteria) epgEvent)); }
                            if (pageF instanceof AutoTimerEditFragment2) { TaskManager.getInstance(MainActivity.this).addTask(new DeleteAutoTimerTask(android.support.v4.media.c_2.c("Delete autotimer ").append(UUID.randomUUID().toString()).toString(), AutoTimerEditFragment2.currentTimer)); handleBack(); }
                            pageF.onActionDone();
                        }
                    });
                    alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerB(pageF));
                    AlertDialog mDialog = alertR.create();
                    try { mDialog.show(); } catch (Exception ignored) {}
                }
            }
            // --- SearchRequest delete ---
            else if (id == R.id.menu_searchrequest_delete) {
                final ContentFragment pageF = applySettings(fragment);
                if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery) {
                    SearchQuery request = (SearchQuery) fragment.getCurrentEvent();
                    AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                    alertR.setTitle(R.string.sr_delete);
                    StringBuilder msg = new StringBuilder();
                    final List<EpgEvent> selectedEvents = fragment.getEvents();
                    if (fragment.getEvents().size() > 1) { int count = 1; for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); if (epgEvent.getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(epgEvent.getStart())); msg.append(")"); } msg.append("\n"); count++; } }
                    else { msg.append(request.getTitle()); }
                    alertR.setMessage(msg.toString());
                    alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (EpgEvent epgEvent : selectedEvents) { EpgController.getOrCreateInstance(MainActivity.this).database.deleteSearchRequest(epgEvent.getTitle()); }
                            pageF.onActionDone();
                            EpgController.getOrCreateInstance(MainActivity.this).notifyChange(null, "SEARCHREQUEST_CHANGED");
                            if (fragment instanceof SearchRequestDetailFragment) { handleBack(); }
                        }
                    });
                    alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerC(pageF));
                    AlertDialog mDialog = alertR.create();
                    try { mDialog.show(); } catch (Exception ignored) {}
                }
            }
            // --- Add services/markers ---
            else if (id == R.id.menu_add_services)  { applySettings(fragment); if (fragment instanceof BouquetDetailFragment) ((BouquetDetailFragment) fragment).showAddServiceEditor(); }
            else if (id == R.id.menu_add_marker)    { applySettings(fragment); if (fragment instanceof BouquetDetailFragment) ((BouquetDetailFragment) fragment).showMarkerDialog(); fragment.onActionDone(); }
            // --- Bouquet delete ---
            else if (id == R.id.menu_bouquet_delete) {
                final ContentFragment pageF = applySettings(fragment);
                if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof ServiceBouquet) {
                    ServiceBouquet selectedBq = (ServiceBouquet) fragment.getCurrentEvent();
                    AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                    alertR.setTitle(R.string.bq_delete);
                    StringBuilder msg = new StringBuilder();
                    final List<EpgEvent> selectedEvents = pageF.getEvents();
                    if (pageF.getEvents().size() > 1) { int count = 1; for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); msg.append("\n"); count++; } }
                    else { msg.append(selectedBq.getTitle()); }
                    alertR.setMessage(msg.toString());
                    alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (EpgEvent epgEvent : selectedEvents) { selectedEvents.size(); TaskManager.getInstance(MainActivity.this).addTask(new DeleteBouquetAction(epgEvent.getReference(), epgEvent.getTitle())); }
                            if (fragment instanceof BouquetDetailFragment) { handleBack(); }
                            pageF.onActionDone();
                        }
                    });
                    alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerD(pageF));
                    AlertDialog mDialog = alertR.create();
                    try { mDialog.show(); } catch (Exception ignored) {}
                }
            }
            // --- Service delete ---
            else if (id == R.id.menu_service_delete) {
                final ContentFragment pageF = applySettings(fragment);
                if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof ServiceEntry && fragment instanceof BouquetDetailFragment) {
                    final ServiceEntry selectedBq = (ServiceEntry) fragment.getCurrentEvent();
                    AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                    alertR.setTitle(R.string.bq_removeservice_from_bq);
                    StringBuilder msg = new StringBuilder();
                    final List<EpgEvent> selectedEvents = pageF.getEvents();
                    if (selectedEvents.size() > 1) { int count = 1; for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); msg.append("\n"); count++; } }
                    else { msg.append(selectedBq.getTitle()); }
                    alertR.setMessage(msg.toString());
                    alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EpgEvent bq = ((BouquetDetailFragment) fragment).bouquet2;
                            for (EpgEvent epgEvent : selectedEvents) { selectedEvents.size(); TaskManager.getInstance(MainActivity.this).addTask(new AddServiceAction(android.support.v4.media.c_2.c("Delete service ").append(epgEvent.getReference()).toString(), bq.getReference(), epgEvent.getReference(), epgEvent.getTitle(), selectedBq.serviceType)); }
                            pageF.onActionDone();
                        }
                    });
                    alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerE(pageF));
                    AlertDialog mDialog = alertR.create();
                    try { mDialog.show(); } catch (Exception ignored) {}
                }
            }
            // --- Timer delete ---
            else if (id == R.id.menu_timer_delete) {
                final ContentFragment pageF = applySettings(fragment);
                final ArrayList<EpgEvent> selectedEvents = pageF.getEventsSelected(pageF.getEvents());
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                alertR.setTitle(R.string.delete_timer);
                if (selectedEvents.size() == 1) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(selectedEvents.get(0).getTitle());
                    if (selectedEvents.get(0).getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(selectedEvents.get(0).getStart())); msg.append(")"); }
                    alertR.setMessage(msg.toString());
                } else {
                    StringBuilder msg = new StringBuilder();
                    int count = 1;
                    for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); if (epgEvent.getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(epgEvent.getStart())); msg.append(")"); } msg.append("\n"); count++; }
                    alertR.setMessage(msg.toString());
                }
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (EpgEvent e : selectedEvents) { TaskManager.getInstance(MainActivity.this).addTask(new DeleteTimerAction(android.support.v4.media.c_2.c("Delete timer ").append(UUID.randomUUID().toString()).toString(), e, selectedEvents.size() > 1)); }
                        pageF.onActionDone();
                    }
                });
                alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerG(pageF));
                AlertDialog mDialog = alertR.create();
                try { mDialog.show(); } catch (Exception ignored) {}
                pageF.onActionDone();
            }
            // --- Timer enable ---
            else if (id == R.id.menu_timer_enable) {
                final ContentFragment pageF = applySettings(fragment);
                final ArrayList<EpgEvent> selectedEvents = pageF.getEventsSelected(pageF.getEvents());
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                alertR.setTitle(R.string.timer_enable);
                if (selectedEvents.size() == 1) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(selectedEvents.get(0).getTitle());
                    if (selectedEvents.get(0).getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(selectedEvents.get(0).getStart())); msg.append(")"); }
                    alertR.setMessage(msg.toString());
                } else {
                    StringBuilder msg = new StringBuilder();
                    int count = 1;
                    for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); if (epgEvent.getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(epgEvent.getStart())); msg.append(")"); } msg.append("\n"); count++; }
                    alertR.setMessage(msg.toString());
                }
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (EpgEvent e : selectedEvents) { e.enabled = "0"; TaskManager.getInstance(MainActivity.this).addTask(new ChangeTimerAction(android.support.v4.media.c_2.c("Enable timer ").append(UUID.randomUUID().toString()).toString(), 3, e, e, true, selectedEvents.size() > 1)); }
                        pageF.onActionDone();
                    }
                });
                alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerH(pageF));
                AlertDialog mDialog = alertR.create();
                try { mDialog.show(); } catch (Exception ignored) {}
                pageF.onActionDone();
            }
            // --- Timer disable ---
            else if (id == R.id.menu_timer_disable) {
                final ContentFragment pageF = applySettings(fragment);
                final ArrayList<EpgEvent> selectedEvents = pageF.getEventsSelected(pageF.getEvents());
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                alertR.setTitle(R.string.timer_disable);
                if (selectedEvents.size() == 1) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(selectedEvents.get(0).getTitle());
                    if (selectedEvents.get(0).getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(selectedEvents.get(0).getStart())); msg.append(")"); }
                    alertR.setMessage(msg.toString());
                } else {
                    StringBuilder msg = new StringBuilder();
                    int count = 1;
                    for (EpgEvent epgEvent : selectedEvents) { msg.append(count); msg.append(". "); msg.append(epgEvent.getTitle()); if (epgEvent.getStart() != null) { msg.append(" ("); msg.append(EpgDatabaseHelper.getDateTimeWeekdayFormat().format(epgEvent.getStart())); msg.append(")"); } msg.append("\n"); count++; }
                    alertR.setMessage(msg.toString());
                }
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pageF.savePagePosition();
                        for (EpgEvent e : selectedEvents) { e.enabled = "1"; TaskManager.getInstance(MainActivity.this).addTask(new ChangeTimerAction(android.support.v4.media.c_2.c("Disable timer ").append(UUID.randomUUID().toString()).toString(), 3, e, e, true, selectedEvents.size() > 1)); }
                    }
                });
                alertR.setNegativeButton(R.string.cancel, new NoOpClickListenerD());
                AlertDialog mDialog = alertR.create();
                try { mDialog.show(); } catch (Exception ignored) {}
                pageF.onActionDone();
            }
            // --- View settings ---
            else if (id == R.id.menu_view_settings)
            {
                ViewSettingsDialog dialog = new ViewSettingsDialog();
                dialog.setActivity(this);
                dialog.setViewMode(fragment);
                fragment.onActionDone();
                fragment.savePagePosition();
                try {
                    dialog.show(getFragmentManager(), "fragment_view_dialog");
                } catch (Exception ignored) {
                }
            }
            // --- Bouquet rename ---
            else if (id == R.id.menu_bouquet_rename)    { FragmentManager fm = getFragmentManager(); RenameBouquetDialog mDialog = new RenameBouquetDialog(); if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof ServiceBouquet) { ServiceBouquet bq = (ServiceBouquet) fragment.getCurrentEvent(); try { mDialog.setOverwrite(!bq.isRadio()); mDialog.clearTargetDir(); mDialog.setSourcePath(bq.getSourcePath()); mDialog.setName(bq.getTitle()); mDialog.show(fm, "fragment_rename_bq_dialog"); } catch (Exception ignored) {} } fragment.onActionDone(); }
            // --- Movie actions ---
            else if (id == R.id.menu_movie_move)        { FragmentManager fm = getFragmentManager(); MoveMovieDialog mDialog = new MoveMovieDialog(); mDialog.setActivity(this); ContentFragment pageF = applySettings(fragment); if (pageF.getEvents().size() > 1) { mDialog.setMovies(new ArrayList<EpgEvent>(pageF.getEvents())); pageF.onActionDone(); try { mDialog.show(fm, "fragment_move_dialog"); } catch (Exception ignored) {} } else if (pageF.getCurrentEvent() != null) { mDialog.setMovie(pageF.getCurrentEvent()); mDialog.setSourceDir(pageF.getCurrentEvent().getServiceName()); mDialog.setSourceName(pageF.getCurrentEvent().getPath()); mDialog.setSourceId(pageF.getCurrentEvent().getEventId()); mDialog.setTargetDir(pageF.getCurrentEvent().getTitle()); pageF.onActionDone(); try { mDialog.show(fm, "fragment_move_dialog"); } catch (Exception ignored) {} } }
            else if (id == R.id.menu_movie_copy)        { FragmentManager fm = getFragmentManager(); CopyFileDialog mDialog = new CopyFileDialog(); mDialog.setActivity(this); ContentFragment pageF = applySettings(fragment); boolean hasFile = false; if (pageF.getEvents().size() > 1) { mDialog.setFiles(new ArrayList<EpgEvent>(pageF.getEvents())); pageF.onActionDone(); hasFile = true; } else if (pageF.getCurrentEvent() != null) { mDialog.setFile(pageF.getCurrentEvent()); mDialog.setFileName(pageF.getCurrentEvent().getServiceName()); mDialog.ignoreName(pageF.getCurrentEvent().getPath()); mDialog.setFileSize(pageF.getCurrentEvent().getEventId()); pageF.getCurrentEvent().getTitle(); pageF.onActionDone(); hasFile = true; } if (hasFile) { try { mDialog.show(fm, "fragment_copy_dialog"); } catch (Exception ignored) {} } }
            else if (id == R.id.menu_debug)             { FragmentManager fm = getFragmentManager(); DebugLogDialog mDialog = new DebugLogDialog(); mDialog.setActivity(this); try { mDialog.show(fm, "fragment_debug_dialog"); } catch (Exception ignored) {} }

            else if (id == R.id.menu_movie_delete) {
                final ContentFragment pageF = applySettings(fragment);
                final List<EpgEvent> selectedEvents = pageF.getEvents();
                AutoTimer foundTimer = null;
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                if (selectedEvents.size() == 1) {
                    foundTimer = EpgController.getOrCreateInstance(this).findTimer(selectedEvents.get(0));
                    if ( foundTimer != null)
                        alertR.setTitle(R.string.delete_movie_timer);
                    else
                        alertR.setTitle(R.string.delete_movie);
                    alertR.setMessage(selectedEvents.get(0).getTitle());
                }else
                {
                    alertR.setTitle(R.string.delete_movies);
                    StringBuilder msg = new StringBuilder();
                    int count = 1;
                    for (EpgEvent epgEvent : selectedEvents) {
                        msg.append(count);
                        msg.append(". ");
                        msg.append(epgEvent.getTitle());
                        msg.append("\n");
                        count++;
                    }
                    alertR.setMessage(msg.toString());
                }
                final AutoTimer timer = foundTimer;
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (EpgEvent event : selectedEvents)
                        {
                            if ( timer != null)
                            {
                                EpgEvent dummyEvent = new EpgEvent();
                                dummyEvent.setReference(timer.getChannelName());
                                dummyEvent.setStart(timer.startTime);
                                dummyEvent.setEnd(timer.endTime);
                                dummyEvent.setTitle(timer.title);
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteTimerAction(android.support.v4.media.c_2.c("Delete timer ").append(UUID.randomUUID().toString()).toString(), dummyEvent, false));
                            }

                            if (EpgController.getOrCreateInstance(MainActivity.this).autotimerPending)
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteMovieTask(android.support.v4.media.c_2.c("Delete movie ").append(UUID.randomUUID().toString()).toString(), event.serviceName, event.getTitle(), selectedEvents.size() > 1));
                            else
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteMovieTask(android.support.v4.media.c_2.c("Delete movie ").append(UUID.randomUUID().toString()).toString(), event.subtitle, event.getTitle(), selectedEvents.size() > 1));
                        }
                        pageF.onActionDone();
                    }
                });
                alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerI(pageF));
                AlertDialog mDialog = alertR.create();
                try {
                    mDialog.show();
                } catch (Exception ignored) {
                }
            }
            // --- Move to trash ---
            else if (id == R.id.menu_movie_trash) {
                final ContentFragment pageF = applySettings(fragment);
                final List<EpgEvent> selectedEvents = pageF.getEvents();
                AutoTimer foundTimer = null;
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this);
                alertR.setTitle(R.string.move_to_trash);
                if (selectedEvents.size() == 1) {
                    foundTimer = EpgController.getOrCreateInstance(this).findTimer(selectedEvents.get(0));
                    if ( foundTimer != null)
                        alertR.setTitle(R.string.move_to_trash_timer);
                    alertR.setMessage(selectedEvents.get(0).getTitle());
                }else
                {
                    StringBuilder msg = new StringBuilder();
                    int count = 1;
                    for (EpgEvent epgEvent : selectedEvents) {
                        msg.append(count);
                        msg.append(". ");
                        msg.append(epgEvent.getTitle());
                        msg.append("\n");
                        count++;
                    }
                    alertR.setMessage(msg.toString());
                }
                final AutoTimer timer = foundTimer;
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (EpgEvent event : selectedEvents) {
                            if ( timer != null)
                            {
                                EpgEvent dummyEvent = new EpgEvent();
                                dummyEvent.setReference(timer.getChannelName());
                                dummyEvent.setStart(timer.startTime);
                                dummyEvent.setEnd(timer.endTime);
                                dummyEvent.setTitle(timer.title);
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteTimerAction(android.support.v4.media.c_2.c("Delete timer ").append(UUID.randomUUID().toString()).toString(), dummyEvent, false));
                            }
                            TaskManager.getInstance(MainActivity.this).addTask(new SshMoveFileTask(android.support.v4.media.c_2.c("Move file to trash ").append(event.serviceName).toString(), 3, event.serviceName, EpgController.getOrCreateInstance(MainActivity.this).getTrashDir(), event.getTitle(), null, null, event));
                        }
                        pageF.onActionDone();
                    }
                });
                alertR.setNegativeButton(R.string.cancel, new RunActionClickListenerA(pageF));

                AlertDialog mDialog = alertR.create();
                try {
                    mDialog.show();
                } catch (Exception ignored) {
                }
            }
            // --- Stream / Play ---
            else if (id == R.id.menu_movie_stream) {
                fragment.startStream();
            }
            else if (id == R.id.menu_movie_play)    { if (fragment.getCurrentEvent() != null) { TaskManager.getInstance(this).addTask(new PlayMovieTask(android.support.v4.media.c_2.c("play ").append(fragment.getCurrentEvent().getPath()).toString(), fragment.getCurrentEvent())); } fragment.onActionDone(); }
            // --- File management ---
            else if (id == R.id.menu_createdir)         { FragmentManager fm = getFragmentManager(); DialogFragment mDialog = new CreateFolderDialog(); try { mDialog.show(fm, "fragment_create_dialog"); } catch (Exception ignored) {} fragment.onActionDone(); }
            else if (id == R.id.menu_playlocal)         { EpgController.getOrCreateInstance(this).notifyChange(null, "PLAY_LOCAL_FILE"); }
            else if (id == R.id.menu_movie_rename)      { FragmentManager fm = getFragmentManager(); if (fragment.getCurrentEvent() != null) { RenameMovieDialog mDialog = new RenameMovieDialog(); mDialog.setNewName(fragment.getCurrentEvent().getTitle()); mDialog.setFileName(fragment.getCurrentEvent().getPath()); mDialog.setDirectory(fragment.getCurrentEvent().getServiceName()); try { mDialog.show(fm, "fragment_create_dialog"); } catch (Exception ignored) {} } fragment.onActionDone(); }
            // --- Screenshot ---
            else if (id == R.id.menu_save_screenshot) {
                if (fragment instanceof ScreenshotMode)
                    ((ScreenshotMode) fragment).saveScreenshot();
                else if (fragment instanceof RemoteMode)
                    ((RemoteMode) fragment).saveScreenshot();
            }
            // --- Tag editor ---
            else if (id == R.id.menu_tageditor) { TagEditorDialog mDialog = new TagEditorDialog(); mDialog.setActivity(this); try { mDialog.show(getFragmentManager(), "fragment_tag_editor"); } catch (Exception ignored) {} }
            // --- Tags ---
            else if (id == R.id.menu_movie_tags || id == R.id.menu_movie_tags_add || id == R.id.menu_movie_tags_delete || id == R.id.menu_movie_tags_edit) {
                TagEditDialog mDialog = new TagEditDialog();
                ContentFragment pageF = applySettings(fragment);
                List<EpgEvent> events = pageF.getEvents();
                if (events.size() == 1) {
                    String tagstring = fragment.getCurrentEvent().getDescription();
                    ArrayList<String> tags = new ArrayList<String>();
                    if (tagstring != null && tagstring.length() > 0)
                        Collections.addAll(tags, tagstring.split(" "));
                    mDialog.setSelection(tags);
                    mDialog.setServiceRef(fragment.getCurrentEvent().getServiceName());
                    mDialog.setServiceName(fragment.getCurrentEvent().getPath());
                } else {
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    for (EpgEvent epgEvent : events) {
                        names.add(epgEvent.getServiceName());
                        values.add(epgEvent.getPath());
                    }
                    mDialog.setChangeNames(names);
                    mDialog.setChangeValues(values);
                }
                List<TimerName> alltimers = EpgController.getOrCreateInstance(this).loadTags();
                ArrayList<String> timerNames = new ArrayList<String>();
                for (TimerName timer : alltimers) {
                    timerNames.add(timer.getName());
                }
                mDialog.setCallback(fragment);
                mDialog.setTagChangeMode();
                mDialog.setAddMode(id == R.id.menu_movie_tags_add);
                mDialog.setDeleteMode(id == R.id.menu_movie_tags_delete);
                mDialog.resetPosition();
                mDialog.setAllNames(timerNames);
                mDialog.showSelectNone = false;
                mDialog.showTagEditor = true;
                try {
                    mDialog.show(getFragmentManager(), "fragment_edit_tags");
                } catch (Exception ignored) {
                }
                fragment.onActionDone();
            }
            // --- Data & Info ---
            else if (id == R.id.menu_datapolicy) { EpgController.getOrCreateInstance(this).showDataDialog(MainActivity.this, true); }
            else if (id == R.id.menu_about) { showAboutDialog(getFragmentManager()); fragment.onActionDone(); }
            else if (id == R.id.menu_share) {
                EpgEvent event = fragment.getCurrentEvent();
                if (event != null) {
                    StringBuilder text = new StringBuilder();
                    text.append(event.getTitle());
                    text.append("\n");
                    text.append(event.getName());
                    text.append("\n");
                    if (event.getStart() != null && event.getEnd() != null) {
                        text.append(EpgDatabaseHelper.getDateTimeShortFormat().format(event.getStart()));
                        text.append(" - ");
                        text.append(EpgDatabaseHelper.getDateTimeShortFormat().format(event.getEnd()));
                        text.append("\n");
                    }
                    text.append(event.getFullDescription());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());
                    share.putExtra(Intent.EXTRA_TEXT, text.toString());
                    startActivity(Intent.createChooser(share, this.getString(R.string.menu_share)));
                }
                fragment.onActionDone();
            }
            else if (id == R.id.menu_calendar) {
                try {
                    EpgEvent event = fragment.getCurrentEvent();
                    if (event != null) {
                        String desc1 = event.getTitle();
                        String desc2 = event.getFullDescription();
                        startActivity(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStart().getTime()).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEnd().getTime()).putExtra(CalendarContract.Events.TITLE, event.getTitle()).putExtra(CalendarContract.Events.DESCRIPTION, desc1 + "\n" + desc2));
                    }
                    fragment.onActionDone();
                } catch (Exception ex) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(R.string.calendar_not_supported_title);
                    b.setMessage(R.string.calendar_not_supported_msg);
                    b.setPositiveButton(R.string.close, null);
                    AlertDialog mDialog = b.create();
                    try {
                        mDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            }
            // --- Data update ---
            else if (id == R.id.menu_updatedata) {
                FragmentManager fm = getFragmentManager();
                DataUpdateDialog mDialog = new DataUpdateDialog();
                mDialog.setActivity(this);
                try {
                    mDialog.show(fm, "fragment_dataupdate_dialog");
                } catch (Exception ignored) {
                }
                fragment.onActionDone();
            }
            // --- Recording paths ---
            else if (id == R.id.menu_managepaths) {
                FragmentManager fm = getFragmentManager();
                LocationsDialog mDialog = new LocationsDialog();
                mDialog.setActivity(this);
                try {
                    mDialog.show(fm, "fragment_recordingpath_dialog");
                } catch (Exception ignored) {
                }
                fragment.onActionDone();
            }
            // --- Tag select ---
            else if (id == R.id.menu_tag_select) {
                try {
                    String selectedtag = "";
                    if (fragment.getPageAdapter() != null && fragment.getPageAdapter() instanceof MoviePagerAdapter && ((BaseAdapterCallback) fragment.getPageAdapter()).getEventAdapter() instanceof MovieRecyclerViewAdapter)
                        selectedtag = ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) fragment.getPageAdapter()).getEventAdapter()).getSelectedTag();
                    View menuview = findViewById(R.id.menu_search);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    final ArrayList<TimerName> alltimers = EpgController.getOrCreateInstance(this).loadTags();
                    int counter = 0;
                    int countS = 1;
                    boolean hasAutoTimer = false;
                    for (TimerName timer : alltimers) {
                        if (timer.getName().equalsIgnoreCase(selectedtag)) {
                            counter = countS;
                        }
                        if ("AutoTimer".equalsIgnoreCase(timer.getName())) {
                            hasAutoTimer = true;
                        }
                        countS++;
                    }
                    if (!hasAutoTimer) {
                        TimerName timer = new TimerName();
                        timer.setDefaultName();
                        alltimers.add(timer);
                    }
                    final TimerName[] tagNames = alltimers.toArray(new TimerName[0]);
                    popup.getMenu().add(this.getString(R.string.tag_title));
                    for (TimerName timer : tagNames) {
                        popup.getMenu().add(timer.getName());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean found = false;
                            for (TimerName tagName2 : tagNames) {
                                if (tagName2.name.equals(item.getTitle())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                EpgController.getOrCreateInstance(MainActivity.this).notifyChange(null, "MOVIE_FILTER_TAG");
                            } else {
                                EpgController.getOrCreateInstance(MainActivity.this).notifyChange(item.getTitle(), "MOVIE_FILTER_TAG");
                            }
                            return true;
                        }
                    });
                    popup.show();
                    popup.getMenu().setGroupCheckable(0, true, true);
                    popup.getMenu().getItem(counter).setChecked(true);
                } catch (Exception ignored) {
                }
            }
        }

        return true;
    }
}
