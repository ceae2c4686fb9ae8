/*
 * Runs the app's main screen: a navigation drawer chooses a content page by an integer index, and
 * the activity swaps ContentFragment instances into one container while keeping a static list of
 * visited fragments for back navigation. The static fields tabIndex, currentFragment,
 * fragmentStack and detailPaneActive are shared state; many methods here and the fragments
 * themselves read and write them, so they persist across activity instances while the process
 * lives. Menu actions are mostly turned into tasks queued on TaskManager or into named events sent
 * through EpgController. The activity in turn listens to EpgController events in propertyChange
 * and updates dialogs, the drawer header and the menu. Startup runs onCreate, which calls
 * initialize for theme, drawer, migrations and the first page, and then onResume for profile
 * timers, widget intents and autostart playback.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.johnkil.print.PrintView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.material.navigation.NavigationView;

import org.apache.log4j.Logger;

import app.ContentFragment;
import app.TagEditDialog;
import app.adapters.OfflineSpinnerAdapter;
import app.adapters.PowerStateSpinnerAdapter;
import app.alvitra.AlviTraFragment;
import app.alvitra.AlviTraPagerAdapter;
import app.autotimer.AutoTimerEditFragment2;
import app.autotimer.SearchCriteria;
import app.changelog.ChangelogDialog;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.tasks.PiconDownloadTask;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter;
import app.decor.Listener;
import app.detail.DetailPager;
import app.detail.EventDetailFragment;
import app.dialogs.AboutDialog;
import app.dialogs.AutotimerPreviewDialog;
import app.dialogs.BouquetsSheetFragment;
import app.dialogs.CopyFileDialog;
import app.dialogs.CreateFolderDialog;
import app.dialogs.CustomSearchDialog;
import app.dialogs.DataUpdateDialog;
import app.dialogs.DebugLogDialog;
import app.dialogs.LocationsDialog;
import app.dialogs.MoveMovieDialog;
import app.dialogs.PremiumDialogFragment;
import app.dialogs.RateDialogFragment;
import app.dialogs.RenameBouquetDialog;
import app.dialogs.RenameMovieDialog;
import app.dialogs.SearchPreviewDialog;
import app.dialogs.TagEditorDialog;
import app.dialogs.ViewSettingsDialog;
import app.epg.list.EpgSingleFragment;
import app.epg.list.EpgSinglePagerAdapter;
import app.list.BouquetDetailFragment;
import app.list.BouquetListFragment;
import app.list.ProvidersFragment;
import app.model.MovieFragment;
import app.model.MoviePagerAdapter;
import app.model.MovieRecyclerViewAdapter;
import app.model2.ChannelRef;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.SnackbarMessage;
import app.model2.TimerName;
import app.nowplaying.NowPlayingMode;
import app.player.BasePlayerActivity;
import app.player.CastListener;
import app.player.CastManager;
import app.prefs.AutoProfileSwitch;
import app.prefs.ChangePowerClickListener;
import app.prefs.ContactCrashClickListener;
import app.prefs.EmptyClickListener;
import app.prefs.MainActivityChipTask;
import app.prefs.MainActivityProgressTask;
import app.prefs.MainActivityTask;
import app.prefs.MultiActionClickListener;
import app.prefs.NoOpClickListener2;
import app.prefs.PopupItemSelectListener;
import app.prefs.PreferencesManager;
import app.prefs.ProfileSwitchTimerTask;
import app.prefs.ProgressUpdateTask;
import app.prefs.ScreenStateReceiver;
import app.prefs.SendCrashLogClickListener;
import app.prefs.SendLogClickListener;
import app.prefs.StopServiceClickListener;
import app.provider.ProviderDetailFragment;
import app.remote.ui.RemoteMode;
import app.search.EventSearchAdapter;
import app.search.MenuModel;
import app.search.PlayerOverlayFragment;
import app.search.SearchPagerAdapter;
import app.search.SearchQuery;
import app.search.SearchRequestDetailFragment;
import app.search.SearchRequestEditFragment;
import app.tasks.AddServiceAction;
import app.tasks.AddTimerAction;
import app.tasks.AndroidTvStreamTask;
import app.tasks.BouquetRefreshTask;
import app.tasks.ChangeTimerAction;
import app.tasks.LicenseCheckTask;
import app.tasks.DeleteAutoTimerTask;
import app.tasks.DeleteBouquetAction;
import app.tasks.DeleteMovieTask;
import app.tasks.DeleteTimerAction;
import app.tasks.DeleteTrashcanTask;
import app.tasks.DeviceInfoTask;
import app.tasks.FreeSpaceCheckTask;
import app.tasks.GenericTask;
import app.tasks.ImportTask;
import app.tasks.LicenseCheckTask;
import app.tasks.MovieLinkTask;
import app.tasks.ParseAutoTimerTask;
import app.tasks.PlainAction;
import app.tasks.PlayMovieTask;
import app.tasks.PowerTask;
import app.tasks.RemoteButtonAction;
import app.tasks.ShowFreeSpaceTask;
import app.tasks.SshMoveFileTask;
import app.tasks.TaskManager;
import app.tasks.TvCastTask;
import app.tasks.UpdateMovieGroupsTask;
import app.tasks.UriPermissionTask;
import app.tasks.VersionCheckTask;
import app.tasks.ViewTask;
import app.timer.AdapterFactory;
import app.timer.AutoTimer;
import app.timer.TimerChangeListener;
import app.timer.TimerDetailPager;
import app.timer.TimerEditFragment;
import app.timer.TimerEventAdapter;
import app.timer.TimerFragment;
import app.zapper.ZapperFragment;
import app.zapper.ZapperTabFragment;
import device.info.DeviceInfoFragment;
import epg.magazine.EpgMagazineFragment;
import epg.timeline.TimelineFragment;
import hbbtv.HbbtvEntry;
import picon.PiconFragment;
import picon.PiconListFragment;
import screenshot.ScreenshotMode;
import app.remote.ui.MessageMode;
import signal.SignalFragment;
import stream.StreamFragment;

import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

	/**
	 * Set by exportRecording to the receiver-side download query for the chosen recording, or to
	 * empty while EpgController.autotimerPending is set. onActivityResult hands it to
	 * UriPermissionTask together with the document the user picked, so the value must still be in
	 * place when the picker returns.
	 */
	public static String			downloadPath;
	public static boolean			mobileData;
	/**
	 * Fragment currently shown, or null when the page's own fragment should be found through its
	 * FragmentManager tag from getDrawerItemName(). It is static, so it outlives this activity
	 * instance; initialize resets it to null and handleBack, showFragment and showSearchFragment
	 * replace it.
	 */
	public static ContentFragment	currentFragment;
	/**
	 * Back-navigation history, read and removed from its end. showSearchFragment appends to it,
	 * popFragment and popSearchFragment take from the end, showFragment clears it when its clear
	 * flag is set, and onResume clears it on a theme change. Entries may be null, which is why
	 * onSaveInstanceState filters with Objects::nonNull.
	 */
	public static final ArrayList<ContentFragment>	fragmentStack	= new ArrayList<>();
	/**
	 * Shared progress dialog opened on SHOW_MOVIE_PROGRESS_DIALOG; LOCATIONS_CHANGED and
	 * ViewSettingsTask.onPostExecute dismiss it. It is never reset to null in this file, so a
	 * dismissed dialog can be dismissed again, which the callers wrap in try blocks.
	 */
	public static ProgressDialog	progressDialog				= null;
	/**
	 * Profile name that showProfileDialog looks up in the profile list to find the active
	 * position. An empty name matches no profile, so the search index there runs to the list size
	 * and no active_profile is written.
	 */
	public static String			activeProfileName			= "";
	public static int				clickedIndex				= 0;
	public static int				sStartPlayer				= -1;
	public static boolean			sNfcWakeup					= false;
	public static int				selectedIndex				= 0;
	/**
	 * Spinner position of the active profile, written by selectActiveProfileInSpinner. The profile
	 * spinner listener compares a new pick against it and requests a profile change only for a
	 * different position, so restoring the selection in code does not trigger a second change.
	 */
	public static int				activeProfileIndex			= 0;
	public static boolean			detailTriggeredFromMain		= false;
	public static boolean			sendKeepalive				= false;
	public static boolean			mCastFragment				= false;

	public boolean					mPendingOpenRecordings;
	/**
	 * Drawer view holding both the page items and the header with timers, profiles and power
	 * spinner; the header methods look up every child view through it and do nothing when it is
	 * null.
	 */
	public NavigationView			navigationView;
	/**
	 * Profile spinner in the drawer header. updateDrawerHeader assigns it only when more than one
	 * profile exists, so with a single profile it may stay null and selectActiveProfileInSpinner
	 * then does nothing.
	 */
	public Spinner					profileSpinner;
	public boolean					mInitialized;
	public boolean					mInitializedNoVersionReset;
	public boolean					mGrantRecordingDelegated;
	public boolean					mActivityVisible;
	public String					full_title;
	public MenuItem					searchMenuItem				= null;
	public boolean					hasOptimizedView			= false;
	public boolean					drawerLeftMenu				= false;

    public static String downloadUrl;
    /**
     * Index of the page shown. The same numbering drives currentFragmentClassName,
     * getFragmentTypeForClass, getDrawerItemId, getDrawerItemName and the tabIndex branches of
     * onCreateOptionsMenu; for example 5 is the timer page in all of them. Values 16 to 18 are
     * drawer actions handled by selectDrawerItem and never become tabIndex.
     */
    public static int tabIndex;

    /**
     * Request code for saving the log file through the document picker; handled in
     * onActivityResult by copying the app's log file into the chosen document.
     */
    private static int REQUEST_SAF_LOG = 100;
    /**
     * Request code for saving the database file through the document picker; onActivityResult
     * closes the database, copies it and opens a new helper.
     */
    private static int REQUEST_SAF_LOG_DOWNLOAD = 101;
    /**
     * Request code 43. exportRecording starts its document picker with the literal 43, so its
     * result arrives in the branch for this constant and receives a persistable permission.
     */
    private static int REQUEST_SAF_READ = 43;
    /**
     * Request code 3. The PLAY_LOCAL_FILE branch of propertyChange starts its picker with the
     * literal 3, so the chosen video is opened in VideoActivity by the branch for this constant.
     */
    private static int REQUEST_SAF_READ_RC = 3;

    /**
     * Root drawer layout; selectDrawerItem, showSearchFragment and several event branches close
     * the drawer through it, so it must be set by initialize before any of them run.
     */
    public DrawerLayout drawerLayout;
	/**
	 * Toggle that links the toolbar home button to the drawer. With its indicator enabled it
	 * consumes home presses in onOptionsItemSelected; showSearchFragment turns the indicator off
	 * so home reaches handleBack instead.
	 */
	public ActionBarDrawerToggle drawerToggle;
    /**
     * Reload menu item whose icon was switched when a refresh started in onOptionsItemSelected;
     * kept so other code can reset the icon when the refresh ends.
     */
    public MenuItem pendingMenuItem = null;
    /**
     * Cleared on each online PROFILE_CHANGED event so that the drawer header is treated as not
     * ready after a profile switch.
     */
    public boolean drawerHeaderReady = false;
    /**
     * Menu last built by onCreateOptionsMenu; showSearchFragment uses it to collapse the search
     * field in the results toolbar.
     */
    public Menu           optionsMenu;
    /**
     * Set when a search intent arrives in onNewIntent.
     */
    public boolean dataChanged;
    /**
     * True when the drawer header shows a second upcoming timer; set by updateDrawerHeader and
     * read by updateTimerLayout to size the header.
     */
    public boolean secondTimerShown;
    /**
     * True when the drawer header shows at least one upcoming timer; together with
     * secondTimerShown it picks one of three header heights in updateTimerLayout.
     */
    public boolean firstTimerShown;
    /**
     * Bouquet chooser sheet opened by the action_bq menu item; the EPG_STREAMZAP_BOUQUET_SELECTED
     * event dismisses it before applying the chosen bouquet.
     */
    public BouquetsSheetFragment bottomSheet;
    public boolean restarted;
    /**
     * Set when the keyboard menu action forces the soft keyboard open; onKeyUp forwards typed keys
     * to the receiver only while it is true and the remote page is shown.
     */
    public boolean hasNavHeader;
    /**
     * True while the header line for the receiver's current service is visible; it changes the
     * header height and margins in updateTimerLayout and hides the timer title.
     */
    public boolean nowPlayingShown = false;
    /**
     * True while an event detail occupies the side pane of a two-pane layout. Many methods
     * collapse the pane and clear this flag when leaving a detail, and onRestoreInstanceState
     * clears it when the new layout has no detail frame.
     */
    public static boolean detailPaneActive = false;
    /**
     * Page chosen in the drawer. selectDrawerItem sets it before switching, and onDrawerClosed
     * shows it again when it differs from lastNavItem.
     */
    public static int currentPage = 0;
    /**
     * Page that was current before the last drawer selection; onDrawerClosed switches pages only
     * when it differs from currentPage.
     */
    public static int lastNavItem = -1;
    /**
     * Position last picked in the streaming-target popup of the action_airplay item; the popup
     * checks that position the next time it opens, and picking the setup entry resets it to 0.
     */
    public static int dialogCount = 0;
    public static boolean isRestoring = false;

    /**
     * Blocks autostart playback from running again in onResume. It is set when playback is started
     * and cleared by onBackPressed and onUserLeaveHint, so autostart runs again after the user
     * leaves and returns.
     */
    public static boolean autostartDone = false;

  public boolean flagFour;
  /**
   * Screen on/off receiver registered in initialize and unregistered in onDestroy; the unregister
   * failure is swallowed if registration never happened.
   */
  public ScreenStateReceiver appSettings;

    public static boolean configurationChanging;
    /**
     * Limits the free-version prompt and the free-app-installed note in initialize to one display
     * per process, in addition to the free_asked preference.
     */
    public static boolean freeDialogShown = false;
    /**
     * Set when autostart is configured for picture-in-picture mode, so the player started
     * afterwards can read it.
     */
    public static boolean autostartPip = false;
    public boolean menuCreated;
    public boolean paused;
    public boolean searchActive;
    public String currentTheme;
    public boolean backPressedOnce = false;
    public boolean drawerReady = false;

    // --- Flags ---

    public boolean activityResumed;

    // --- UI ---
    public String themeId;

    // --- State Values ---
    public static int lastViewMode = -1;

    public static boolean initialized = false;

    /**
     * Set when onResume starts autostart playback. While it is true, onPause keeps the Cast
     * manager instead of releasing it, and onResume will not autostart again.
     */
    public static boolean autoplayStarted = false;
    /**
     * Makes the next onResume skip its profile, widget-intent and setup checks once; onResume
     * clears it again.
     */
    public boolean skipResume;

    /**
     * Set in onStop when the stop is part of a configuration change. The next onResume then skips
     * autostart and clears it in its else branch.
     */
    public static boolean changingConfigurations;

    public static boolean appStarted;
    public static int configChangeCount = 0;
    public boolean firstStart;
    public boolean dialogShown;
    public boolean showProfileToast;
    /**
     * Cleared when the user taps the offline snackbar action before the profile dialog opens.
     */
    public boolean offlineMode = false;

    public static int lastDrawerPosition = -1;
    public static boolean startupHandled = false;
    public boolean flagOne;
    public boolean refreshPending;
    public MenuItem selectedMenuItem = null;

	public static int calledActivities = 0;
	public boolean activityPaused;
	public boolean restartPending;
	public AppCompatDialog appDialog;
	public boolean drawerOpen;
	public boolean menuInitialized = false;

    public boolean optionEnabled;

    public AppCompatDelegate activityDelegate;

    public String currentTitle;

	/**
	 * Looks at every entry of the history, not only the top, and reports whether any is a
	 * TimelineFragment. onSaveInstanceState uses the result to decide whether timeline or magazine
	 * detail state has to be recorded.
	 */
	public static boolean hasSearchFragment() {
		if (fragmentStack != null) {
			for (ContentFragment fragment : fragmentStack) {
				if (fragment instanceof TimelineFragment) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Drops the top of the history only when it is a MenuModel, the fragment showSearchFragment
	 * opens for search results; an empty stack or any other top entry is left unchanged.
	 */
	public static void popSearchFragment() {
		if (fragmentStack != null && fragmentStack.size() > 0) {
			ContentFragment lastFragment = fragmentStack.get(fragmentStack.size() - 1);
			if (lastFragment instanceof MenuModel) {
				fragmentStack.remove(fragmentStack.size() - 1);
			}
		}
	}

	/**
	 * Converts tabIndex into the class name of that page's fragment; showFragment instantiates a
	 * missing page from it and handleBack uses it as a tag lookup. getFragmentTypeForClass is the
	 * inverse, e.g. 5 gives TimerFragment and TimerFragment gives 5. Indices without a page, such
	 * as 16 or -1, give null.
	 */
	public static String currentFragmentClassName() {
		String fragClass = null;

		if (tabIndex == 0) {
			fragClass = AlviTraFragment.class.getName();
		}
		else if (tabIndex == 1) {
			fragClass = EpgSingleFragment.class.getName();
		}
		else if (tabIndex == 2) {
			fragClass = TimelineFragment.class.getName();
		}
		else if(tabIndex == 4) {
			fragClass = MovieFragment.class.getName();
		}
		else if (tabIndex == 5) {
			fragClass = TimerFragment.class.getName();
		}
		else if (tabIndex == 6) {
			fragClass = RemoteMode.class.getName();
		}
		else if (tabIndex == 8) {
			fragClass = ZapperFragment.class.getName();
		}
		else if (tabIndex == 9) {
			fragClass = StreamFragment.class.getName();
		}
		else if (tabIndex == 12) {
			fragClass = ScreenshotMode.class.getName();
		}
		else if (tabIndex == 13) {
			fragClass = MessageMode.class.getName();
		}
		else if (tabIndex == 15) {
			fragClass = DeviceInfoFragment.class.getName();
		}
		else if (tabIndex == 7) {
			fragClass = NowPlayingMode.class.getName();
		}
		else if (tabIndex == 3) {
			fragClass = EpgMagazineFragment.class.getName();
		}
		else if (tabIndex == 10) {
			fragClass = PlayerOverlayFragment.class.getName();
		}
		else if (tabIndex == 11) {
			fragClass = BouquetListFragment.class.getName();
		}
		else if (tabIndex == 14) {
			fragClass = SignalFragment.class.getName();
		}

		return fragClass;
	}

	// While the detail pane is shown, the event list comes from the fragment on top of the stack
	public static ContentFragment resolveDetailFragment(ContentFragment replCon, boolean checkSizeZero) {
		ContentFragment con = replCon;
		// Only an EventDetailFragment in the active side pane is swapped out: the list fragment on
		// top of the history then becomes the target, because its selected events are the ones
		// menu actions work on. A SearchRequestDetailFragment on top keeps the passed fragment.
		// With checkSizeZero true a top fragment with an empty event list also keeps the passed
		// detail fragment, so an empty selection never replaces it.
		if (con instanceof EventDetailFragment && detailPaneActive) {
			if (fragmentStack.size() > 0) {
				ContentFragment top = fragmentStack.get(fragmentStack.size() - 1);
				if (top instanceof SearchRequestDetailFragment) {
					// keep the given fragment
				}
				else if (top != null && top.getEvents() != null && (!checkSizeZero || top.getEvents().size() > 0)) {
					con = top;
				}
			}
		}

		return con;
	}

	/**
	 * Returns the top history entry when it is a search results fragment, else null; callers treat
	 * a non-null result as an open search, for example onCreateOptionsMenu when choosing between
	 * page menus and search menus.
	 */
	public static MenuModel getTopSearchFragment() {
		if (fragmentStack != null && fragmentStack.size() > 0) {
			ContentFragment topFragment = fragmentStack.get(fragmentStack.size() - 1);
			if (topFragment instanceof MenuModel) {
				return (MenuModel) topFragment;
			}
		}

		return null;
	}

	/**
	 * Inverse of currentFragmentClassName that compares exact class names, so a subclass name
	 * gives -1. handleBack treats -1 as not a drawer page and then leaves tabIndex and the drawer
	 * selection alone.
	 */
	public static int getFragmentTypeForClass(String className) {
		int fragType = -1;
		if (AlviTraFragment.class.getName().equals(className)) {
			fragType = 0;
		}
		else if (EpgSingleFragment.class.getName().equals(className)) {
			fragType = 1;
		}
		else if (TimelineFragment.class.getName().equals(className)) {
			fragType = 2;
		}
		else if (MovieFragment.class.getName().equals(className)) {
			fragType = 4;
		}
		else if (RemoteMode.class.getName().equals(className)) {
			fragType = 6;
		}
		else if (ZapperFragment.class.getName().equals(className)) {
			fragType = 8;
		}
		else if (StreamFragment.class.getName().equals(className)) {
			fragType = 9;
		}
		else if (ScreenshotMode.class.getName().equals(className)) {
			fragType = 12;
		}
		else if (MessageMode.class.getName().equals(className)) {
			fragType = 13;
		}
		else if (DeviceInfoFragment.class.getName().equals(className)) {
			fragType = 15;
		}
		else if (NowPlayingMode.class.getName().equals(className)) {
			fragType = 7;
		}
		else if (TimerFragment.class.getName().equals(className)) {
			fragType = 5;
		}
		else if (EpgMagazineFragment.class.getName().equals(className)) {
			fragType = 3;
		}
		else if (PlayerOverlayFragment.class.getName().equals(className)) {
			fragType = 10;
		}
		else if (BouquetListFragment.class.getName().equals(className)) {
			fragType = 11;
		}
		else if (SignalFragment.class.getName().equals(className)) {
			fragType = 14;
		}

		return fragType;
	}

	/**
	 * Answers whether first-time setup is finished, moving the marker into the no-backup
	 * preferences on the way. A setup_complete already stored there returns true at once.
	 * Otherwise, when the regular preferences say setup is complete and autoBackup is off, an
	 * events table with at least one row is taken as proof of a working install: the marker is
	 * copied to noBackupPrefs and true is returned. An empty table returns false, which makes
	 * initialize and onResume start the setup wizard.
	 */
	public final boolean runSetupMigration() {
		boolean runningExistingProfiles = false;

		PreferencesManager.init(this);
		SharedPreferences noBackupPrefs = PreferencesManager.noBackupPrefs;
		if (noBackupPrefs != null) {
			PreferencesManager.init(this);
			if (PreferencesManager.noBackupPrefs.getBoolean("setup_complete", false)) {
				runningExistingProfiles = true;
			}
		}

		if (!runningExistingProfiles && !PreferencesManager.getInstance().getBoolean2("autoBackup", false) && PreferencesManager.getInstance().getBoolean2("setup_complete", false)) {

			boolean isEmpty = false;
			// Queries every row of the events table only to count them; the cursor is closed in
			// the finally block whether counting worked or not.
			Cursor cur = EpgController.getInstance(this).database.database.query("events", null, null, null, null, null, null);

			try {
				isEmpty = cur.getCount() == 0;
			}
			catch (Exception e) {
				// A failure while counting is treated as a non-empty table, so an error here still
				// lets the marker be migrated instead of sending the user to the wizard.
				isEmpty = false;
			}
			finally {
				cur.close();
			}

			if (isEmpty) {
				// An empty database means no data was ever loaded; file logging is switched off
				// and setup is reported as not done.
				PreferencesManager.getInstance().putBoolean("logToFileNew", false);
				return false;
			}


			EpgController.log("Setup migration noBackupPrefs is complete", false, false, false);

			PreferencesManager.init(this);
			// commit() writes synchronously, so the marker is on disk before the next
			// runSetupMigration call reads it; onResume and onCreateOptionsMenu call this method
			// several times in a row.
			SharedPreferences.Editor preferences = PreferencesManager.noBackupPrefs.edit();
			preferences.putBoolean("setup_complete", true);
			preferences.commit();
			runningExistingProfiles = true;
		}

		return runningExistingProfiles;
	}

	/**
	 * Switches the content container to page fragId and returns the fragment shown, or null after
	 * an exception. When fragId already equals tabIndex the current fragment or the page's tagged
	 * fragment is reused; otherwise tabIndex changes, timeline or magazine scroll and time state
	 * is reset to now, and saved list positions are dropped for every page except 0. A page never
	 * created before is instantiated from currentFragmentClassName() under the tag from
	 * getDrawerItemName(). The clear flag empties the history unless an editor implementing
	 * TimerChangeListener is current. No FragmentManager back-stack entry is added.
	 */
	public final ContentFragment showFragment(int fragId, boolean clear) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// Only two-pane layouts contain the detail frame; when no detail is shown there, it is
		// collapsed to zero size and the separator hidden so the list takes the full width.
		if (findViewById(R.id.fragmentDetail) != null) {
			if (!detailPaneActive) {
				// Hide detail view
				FrameLayout frameDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
				if (frameDetail != null) {
					frameDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
					if (findViewById(R.id.separatorview) != null) {
						findViewById(R.id.separatorview).setVisibility(View.GONE);
					}
				}
			}
		}

		// clear empties the history, but not while a TimerChangeListener editor is current, so
		// that going back from the editor still finds the pages below it.
		if (!(currentFragment instanceof TimerChangeListener) && clear) {
			fragmentStack.clear();
		}

		try {
			ContentFragment fragment = currentFragment;

			// Check if we already have the same fragment
			if (tabIndex == fragId && !(fragment instanceof MenuModel)) {
				if (fragment == null) {
					// After currentFragment was set to null, the page's fragment kept by the
					// FragmentManager under its tag is used instead of creating a new one.
					fragment = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
				}
			}
			else {
				// Leaving the detail view, so hide it
				if (fragment instanceof EventDetailFragment) {
					FrameLayout frameDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
					if (frameDetail != null) {
						frameDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
						if (findViewById(R.id.separatorview) != null) {
							findViewById(R.id.separatorview).setVisibility(View.GONE);
						}
						detailPaneActive = false;
					}
				}

				// currentFragment is cleared before tabIndex changes, so getDrawerItemName() on
				// the next line already returns the tag of the new page.
				currentFragment = null;
				tabIndex = fragId;

				fragment = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());

				if (fragId == 2) {
					// The timeline starts at now, moved back by half the width left beside the
					// channel column divided by 12. For a 1080 px screen and a 200 px column,
					// (1080 - 200) / 2 = 440 and 440 / 12 = 36 minutes earlier, in integer
					// arithmetic.
					DreamTimelineView.scrollY = 0.0F;

					DreamTimelineView.currentDate = Calendar.getInstance(EpgController.getTimeZone());
					DreamTimelineView.currentDate.setTime(new Date());
					DreamTimelineView.currentDate.add(Calendar.MINUTE, -((EpgController.getInstance(this).getScreenWidth() - DreamTimelineView.channelWidth) / 2) / 12);
				}
				if (fragId == 3) {
					// The magazine time is now minus the time-zone offset, moved back by the
					// minutes the header covers plus one hour. With headerHeight 120 and
					// pixelsPerMinute 4 that is 120 / 4 + 60 = 90 minutes earlier.
					DreamMagazineView.shiftY = 0.0F;

					DreamMagazineView.currentTime = Calendar.getInstance();
					DreamMagazineView.currentTime.setTime(new Date());
					DreamMagazineView.currentTime.add(Calendar.MILLISECOND, EpgController.getTimeZoneOffset() * -1);
					DreamMagazineView.currentTime.add(Calendar.MINUTE, -(DreamMagazineView.headerHeight / DreamMagazineView.pixelsPerMinute) - 60);
				}
				
				if (fragId != 0) {
					// Saved list positions belong to one page, so they are discarded for every
					// page except page 0.
					if (ContentFragment.positions != null) {
						ContentFragment.positions.clear();
					}
				}
			}

			// onCreateOptionsMenu picks its menu from tabIndex and currentFragment, both just
			// changed, so the menu is rebuilt.
			invalidateOptionsMenu();

			// Update the main content by replacing fragments
			FragmentManager fragmentManager = getFragmentManager();

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Create the fragment if none exists yet
			if (fragment == null) {
				// A new instance of the page class, tagged so that later showFragment, handleBack
				// and onSaveInstanceState calls find it by getDrawerItemName().
				fragment = (ContentFragment) Fragment.instantiate(this, currentFragmentClassName());
				transaction.replace(R.id.fragmentContainer, fragment, getDrawerItemName());
			}
			else {

				// An existing fragment keeps the tag it got when it was first added, so none is
				// passed here.
				transaction.replace(R.id.fragmentContainer, fragment);
			}

			// commit() only schedules the transaction; the returned fragment has no views yet, so
			// callers that use it at once must not rely on its layout.
			transaction.commit();

			if (fragment instanceof ContentFragment) {
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(fragment.getTitle());
				}

				return fragment;
			}
		}
		catch (Exception e) {
			EpgController.log("ERROR: In onNavigationItemSelected", false, false, false);
		}

		return null;
	}

	/**
	 * Asks before running a power action. The message is the generic question followed by the
	 * label of the chosen item, and only Yes runs ChangePowerClickListener with the action code;
	 * No closes the dialog. Errors while showing, e.g. after the window is gone, are swallowed.
	 */
	public final void showPowerConfirmDialog(final int action, final String function) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, EpgController.getInstance(this).getDialogTheme());
		builder.setTitle(R.string.power_really_title);
		builder.setMessage(getResources().getString(R.string.power_really_msg) + " " + function);
		builder.setPositiveButton(R.string.yes, new ChangePowerClickListener(this, action));
		builder.setNegativeButton(R.string.no, new NoOpClickListener2());

		try {
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Sends Wake-on-LAN for one profile. With several profiles the user picks from a list whose
	 * positions match those of getProfileKeys(); with one profile its key is used directly. At
	 * least one profile key must exist, since the single-profile path reads position 0.
	 */
	public final void showWolDialog() {
		final ArrayList<String> plist = PreferencesManager.init(this).getProfileList(false);
		final ArrayList<String> pids = PreferencesManager.init(this).getProfileKeys();

		if (plist.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, EpgController.getInstance(this).getDialogTheme());
			builder
					.setTitle(getResources().getString(R.string.wol_title))
					.setItems(plist.toArray(new CharSequence[0]), (dialog, which) -> {
						// Profile keys are stored as strings; the chosen key is parsed into the
						// numeric id that sendWakeOnLan reads preferences with.
						Integer i = Integer.parseInt(pids.get(which));
						sendWakeOnLan(i);
					});
			try {
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {

			}
		}
		else {
			sendWakeOnLan(Integer.parseInt(pids.get(0)));
		}
	}

	/**
	 * Moves the profile spinner to the active profile and records the position in
	 * activeProfileIndex. In offline mode (profileFlag) the last entry is taken; otherwise the
	 * first entry equal to the active profile name is chosen, and a missing name leaves both
	 * selection and index unchanged. Exceptions are only logged.
	 */
	public final void selectActiveProfileInSpinner() {
		try {
			if (profileSpinner != null) {
				if (PreferencesManager.init(this).profileFlag) {
					profileSpinner.setSelection(profileSpinner.getCount() - 1);
					activeProfileIndex = profileSpinner.getCount() - 1;
				}
				else {
					for (int i = 0; i < profileSpinner.getCount(); i++) {
						if (profileSpinner.getItemAtPosition(i).equals(PreferencesManager.getInstance().getActiveProfileName())) {
							profileSpinner.setSelection(i);
							activeProfileIndex = i;
							break;
						}
					}
				}
            }
		}
		catch (Exception e) {
			EpgController.logException("Exception", e);
		}
	}

	/**
	 * Shows the about dialog, telling it whether this is the paid version; a failure to show is
	 * ignored.
	 */
	public final void showAboutDialog(FragmentManager fm) {
		AboutDialog aboutDialog = new AboutDialog();
		aboutDialog.activity = this;
		aboutDialog.premium = !EpgController.getInstance(this).isFreeVersion();

		try {
			aboutDialog.show(fm, "fragment_about_dialog");
		}
		catch (Exception e) {
		}
	}

	/**
	 * Lets the user switch to another profile or go offline. Before the dialog opens, offline mode
	 * is turned off, activeProfileName's position is stored as active_profile and PROFILE_CHANGED
	 * is sent, so the current profile is re-applied even if the dialog is dismissed. The list is
	 * the profile names with the offline entry appended last.
	 */
	public final void showProfileDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, EpgController.getInstance(this).getDialogTheme());
		builderSingle.setTitle(R.string.change_profile_title);
		final ArrayList<String> psn = PreferencesManager.init(this).getProfileList(true);

		psn.add(getString(R.string.offline_title));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(null);
		}

		PreferencesManager.init(this).profileFlag = false;

		PreferencesManager prefStore = PreferencesManager.init(this);
		// This local shadows the static field of the same name; the static activeProfileIndex is
		// not changed by this method.
		int activeProfileIndex = 0;
		String currentProfileName = activeProfileName;

		// Counts entries before the first match: profiles [A, B, C] with active name B give 1.
		// Without a match the count ends at the list size and the bound check below skips the
		// write.
		for (String s : prefStore.getProfileList(false)) {
			if (currentProfileName.equals(s)) {
				EpgController.log("Profile active: " + currentProfileName, false, false, false);
				break;
			} else {
				activeProfileIndex++;
			}
		}

		// The key at the same position as the name is taken as that profile's id, so
		// getProfileKeys and getProfileList(false) must list profiles in the same order.
		if (prefStore.getProfileKeys().size() > activeProfileIndex) {
			prefStore.activeProfileId = Integer.parseInt(prefStore.getProfileKeys().get(activeProfileIndex));
			SharedPreferences.Editor edit = PreferencesManager.getInstance().getEditor();
			edit.putInt("active_profile", prefStore.activeProfileId);
			edit.commit();
		}

		EpgController.getInstance(this).runTask(MainActivity.activeProfileName, "PROFILE_CHANGED");


		CharSequence[] items = psn.toArray(new CharSequence[0]);

		// The last position is the appended offline entry; every other position is a profile index
		// given to setActiveProfileByIndex before PROFILE_CHANGE_REQUESTED is sent.
		builderSingle.setItems(items, (dialog, which) -> {
					if (which == items.length - 1) {
						// Switch to offline
						PreferencesManager.init(MainActivity.this).profileFlag = true;
						if (getSupportActionBar() != null) {
							getSupportActionBar().setSubtitle(getString(R.string.offline));
							selectActiveProfileInSpinner();
						}

						EpgController.getInstance(MainActivity.this).runTask(MainActivity.this.getString(R.string.offline), "PROFILE_CHANGED");
					} else {
						if (getSupportActionBar() != null) {
							getSupportActionBar().setSubtitle(null);
							selectActiveProfileInSpinner();
						}

						PreferencesManager.init(MainActivity.this).profileFlag = false;
						PreferencesManager.init(MainActivity.this).setActiveProfileByIndex(which);
						EpgController.getInstance(MainActivity.this).runTask(psn.get(which), "PROFILE_CHANGE_REQUESTED");
					}
				});

		try {
			AlertDialog dialog = builderSingle.create();
			dialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Opens a new search results fragment for searchQuery above the current page, adding it both
	 * to fragmentStack and to the FragmentManager back stack. defaultTab -1 means no preferred
	 * tab, except that in zap or extra mode tab 0 is forced. An open side-pane detail is collapsed
	 * first and the search options are reset to title search plus the full-text preference. A null
	 * query fails at trim and is only logged.
	 */
	public final void showSearchFragment(final int defaultTab, final String searchQuery) {
		SearchPagerAdapter.clearPending = true;

		EpgController.getInstance(this);
		if (EpgController.isZapOrExtra() && defaultTab == -1) {
			SearchPagerAdapter.defaultPageOverride = 0;
		} else {
			SearchPagerAdapter.defaultPageOverride = defaultTab;
		}

		try {
			if (detailPaneActive && currentFragment instanceof EventDetailFragment) {
				FrameLayout frameDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
				if (frameDetail != null) {
					frameDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
					if (findViewById(R.id.separatorview) != null) {
						findViewById(R.id.separatorview).setVisibility(View.GONE);
					}
					detailPaneActive = false;
				}
			}

			// The drawer is closed first so the results are visible at once when the transaction
			// applies.
			drawerLayout.closeDrawers();
			EventSearchAdapter.titleOnly = false;
			EventSearchAdapter.sortByDescription = false;
			EventSearchAdapter.searchDescriptions = PreferencesManager.getInstance().getBoolean2("check_fulltext_search", false);
			int tabDefault = MenuModel.searchTabIndex;

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// A fresh MenuModel is created for each search, so earlier results stay in the history
			// under it and handleBack can step through them.
			Fragment frag = (Fragment) Fragment.instantiate(this, MenuModel.class.getName());

			MenuModel fragmentRe = (MenuModel) frag;
			fragmentRe.searchText = searchQuery.trim();

			currentFragment = fragmentRe;
			fragmentStack.add(fragmentRe);

			// Tagged SEARCH and added to the FragmentManager back stack, unlike page switches in
			// showFragment.
			transaction.replace(R.id.fragmentContainer, fragmentRe, "SEARCH");
			transaction.addToBackStack(null);
			transaction.commit();

			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(fragmentRe.getTitle() + ": " + searchQuery);
			}

			// Collapses the search field in the results toolbar so it does not stay expanded over
			// the new results.
			if (optionsMenu != null && optionsMenu.findItem(R.id.menu_search_result) != null) {
				optionsMenu.findItem(R.id.menu_search_result).collapseActionView();
			}

			// The drawer indicator is turned off so the toolbar shows the up arrow, whose press
			// then reaches handleBack through onOptionsItemSelected instead of opening the drawer.
			drawerToggle.setDrawerIndicatorEnabled(false);
			invalidateOptionsMenu();
		} catch (Exception e) {
			EpgController.log("ERROR: Exception in showSearchFragment: " + e.getMessage(), false, false, false);
		}
	}

	/**
	 * Sets a group of v-prefixed version keys, switches to offline mode and replaces this activity
	 * with the setup wizard. initialize reads v350 and v353 among these keys when it derives its
	 * migration flags. finish() removes this activity, so a return from the wizard needs a new
	 * start.
	 */
	public final void resetToWizard() {
		PreferencesManager.getInstance().putBoolean("v2", true);
		PreferencesManager.getInstance().putBoolean("v21", true);
		PreferencesManager.getInstance().putBoolean("v22", true);
		PreferencesManager.getInstance().putBoolean("v23", true);
		PreferencesManager.getInstance().putBoolean("v231", true);
		PreferencesManager.getInstance().putBoolean("v240", true);
		PreferencesManager.getInstance().putBoolean("v250", true);
		PreferencesManager.getInstance().putBoolean("v252", true);
		PreferencesManager.getInstance().putBoolean("v300", true);
		PreferencesManager.getInstance().putBoolean("v301", true);
		PreferencesManager.getInstance().putBoolean("v302", true);
		PreferencesManager.getInstance().putBoolean("v303", true);
		PreferencesManager.getInstance().putBoolean("v304", true);
		PreferencesManager.getInstance().putBoolean("v305", true);
		PreferencesManager.getInstance().putBoolean("v310", true);
		PreferencesManager.getInstance().putBoolean("v350", true);
		PreferencesManager.getInstance().putBoolean("v353", true);
		PreferencesManager.init(MainActivity.this).profileFlag = true;

		Intent intent = new Intent(this, WizardActivityMaterial.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Starts saving a recording to a document chosen by the user. The current event's serviceName
	 * is used as the file path on the receiver; downloadPath is built from it unless
	 * autotimerPending is set. The picker's proposed name is the part after the last slash, e.g.
	 * /media/hdd/movie/a.ts gives a.ts. The result arrives in onActivityResult under request code
	 * 43, the value of REQUEST_SAF_READ.
	 */
	public final void exportRecording(ContentFragment frag) {
		Long fileSize = frag.getCurrentEvent().eventId;
		if (fileSize == null) {
			fileSize = 0l;
		}

		String fileName = frag.getCurrentEvent().serviceName;
		if (fileName != null) {
			try {
				EpgController.getInstance(this);
				downloadPath = "";
				if (!EpgController.autotimerPending) {
					downloadPath = "/file?action=download&file=" + DreamEpgConnection.urlEncode(fileName);
				}

				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.setType("video/*");

				String fname = fileName;
				if (fname.contains("/"))  {
					fname = fname.substring(fname.lastIndexOf("/") + 1);
				}
				intent.putExtra(Intent.EXTRA_TITLE, fname);
				startActivityForResult(intent, 43);
			}
			catch (Exception e) {
				EpgController.log("Download exception: " + e.getMessage(), false, false, false);
			}
		}
	}

    /**
     * Updates the drawer header: upcoming timers, profile spinner and power spinner.
     */
    public final void updateDrawerHeader() {
        try {
            // Determine number of profiles
            boolean multiple = PreferencesManager.init(this).getProfileList(false).size() > 1;

            // The header views exist only after the navigation header was inflated; without them
            // only the power spinner below is set up.
            boolean headerPresent = navigationView != null && navigationView.findViewById(R.id.layout_navheader_top) != null;

            // Update header layout if present
            if (headerPresent) {
                AutoTimer t1;
                AutoTimer t2;

                // Timer rows appear when check_timer_drawer is on; its default is on unless alarms
                // are suspended.
                if (PreferencesManager.init(this).getBoolean2("check_timer_drawer", !EpgController.getOrCreateInstance(this).alarmsSuspended)) {
                    t2 = null;
                    t1 = null;

                    // Takes the first two timers whose end is still in the future, in the order
                    // getTimerList() returns them; a timer that has started but not ended counts
                    // as well.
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

                // These flags choose the header height in updateTimerLayout, which must run after
                // both rows are filled.
                firstTimerShown = t1 != null;
                secondTimerShown = t2 != null;

                updateTimerLayout();

                if (!multiple) {
                    navigationView.findViewById(R.id.layout_profiles).setVisibility(View.GONE);
                } else {
                    navigationView.findViewById(R.id.layout_profiles).setVisibility(View.VISIBLE);

                    // The spinner is looked up and given a new adapter on every header refresh,
                    // after which the active profile is selected again.
                    profileSpinner = navigationView.findViewById(R.id.spinner_profile);

                    if (profileSpinner != null) {
                        profileSpinner.setAdapter(new OfflineSpinnerAdapter(profileSpinner, this));

                        selectActiveProfileInSpinner();
                    }

                    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // The offline entry only sets profileFlag and sends PROFILE_CHANGED. A
                            // profile entry is requested only when its position differs from
                            // activeProfileIndex, which selectActiveProfileInSpinner updates, so
                            // restoring the selection in code does not request the same profile
                            // again.
                            if (profileSpinner.getAdapter().getItem(i).equals(getString(R.string.offline))) {
                                PreferencesManager.getInstance().profileFlag = true;
                                EpgController.getOrCreateInstance(MainActivity.this).runTask(profileSpinner.getAdapter().getItem(i), "PROFILE_CHANGED");
                            } else {
                                if (i != activeProfileIndex) {
                                    EpgController.getOrCreateInstance(MainActivity.this).runTask(profileSpinner.getAdapter().getItem(i), "PROFILE_CHANGE_REQUESTED");
                                    // DRAWER_PROFILE_CLICKED is handled in propertyChange by
                                    // closing the drawer.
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

            // Runs even without header views so the power spinner and the now-playing line are
            // refreshed on each call.
            setupPowerSpinner();
        } catch (Exception e) {
            EpgController.logException("Exception in updateDrawerHeader", e);
        }
    }

    /**
     * Sizes the drawer header in dp for zero, one or two timer rows, with extra room for the
     * profile row when more than one profile exists. No timers: 55, or 85 with profiles, plus 20
     * while the now line is shown. One timer: 105 or 135. Two timers: 130 or 160. Layout
     * exceptions are swallowed.
     */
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
                    // With the now line visible the profiles row sits directly under it; otherwise
                    // it gets an 8 dp gap.
                    RelativeLayout profiles = navigationView.findViewById(R.id.layout_profiles); // RelativeLayout per XML
                    LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) profiles.getLayoutParams();
                    rlp.setMargins(0, margin, 0, 0);
                } else if (firstTimerShown && !secondTimerShown) {
                    // The timer title stays hidden while the now line is shown in its place.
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

    /**
     * Shows the receiver's current service in the header when state is 1 and
     * PowerStateSpinnerAdapter.powerStateValue is not blank; any other state hides that line. Both
     * paths recompute the header height, and a null state changes nothing.
     */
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
                        // The timer title takes the visibility of the first timer row, so it is
                        // shown only above a visible timer.
                        navigationView.findViewById(R.id.layout_timer_title).setVisibility(navigationView.findViewById(R.id.layout_timer).getVisibility());

                        updateTimerLayout();
                    }
                }
            }
        } catch (Exception e) {
            EpgController.logException("Exception", e);
        }
    }

    /**
     * Attaches a new PowerStateSpinnerAdapter to the power spinner and maps each picked position
     * to an action using the adapter's powerState. Position 0 does nothing. For states 0 and 1,
     * position 1 queues a PowerTask with that state directly and positions 2 to 5 ask first with
     * codes 3, 4, 2 and 5. For states -1 and 2, position 1 sends Wake-on-LAN and position 2 asks
     * with code 5.
     */
    public final void setupPowerSpinner() {
        try {
            Spinner powerSpinner = navigationView.findViewById(R.id.spinner_power);

            if (powerSpinner != null) {
                PowerStateSpinnerAdapter adapter = new PowerStateSpinnerAdapter(this, this);

                // The state is read from the adapter before it is attached and is passed to
                // updateNowPlaying at the end.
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
                        if (position > 0) powerSpinner.setSelection(0);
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


    /**
     * Fills one header timer row. The text is the start time if the timer starts today, otherwise
     * day and month, then " - " and the title. The icon turns red once the start time has passed
     * and is white before. A null timer hides the row.
     */
    public final void setTimerRow(AutoTimer t, int textView, int iconId, int layoutId) {
        if (navigationView != null && navigationView.findViewById(layoutId) != null) {
            if (t != null) {
                navigationView.findViewById(layoutId).setVisibility(View.VISIBLE);
                String txt = "";

                if (t.startTime != null) {
                    // Compares two date-only strings to decide whether the start falls on today.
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
            // The base context is wrapped with the app's chosen language before any resources are
            // loaded for this activity.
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
            // Links the view to this activity's searchable configuration, so a submitted query
            // arrives as an ACTION_SEARCH intent, which onNewIntent turns into showSearchFragment.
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
            // The view starts collapsed to its icon, both now and after each close.
            searchView.setIconified(true);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(Html.fromHtml(
                    "<font color = #ffffff>" + getString(R.string.search_hint) + "</font>"));

            // Each search view setup resets SearchPagerAdapter's default page to 1.
            SearchPagerAdapter.defaultPage = 1;

            // Close listener ruft handleBack() auf
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    handleBack();
                    // Returning true replaces the view's own close handling, so closing the field
                    // steps back through handleBack instead.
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
        // Reads MAC and internal host for the profile; a non-empty IP key replaces the host.
        // Nothing is sent when the MAC or the IP key is empty: a DeviceInfoTask is queued and the
        // user is told that the MAC is missing. The check uses the IP key, so a profile with only
        // an internal host also gets that message.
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
            // Both the MAC and the address are handed to the power task that sends the packet.
            TaskManager.getInstance(this).addTask(new PowerTask(macAddress, ipaddress));
        }
    }

    /**
     * Diese Funktion behandelt die Klicks im Hauptmenu
     */
    public final ContentFragment selectDrawerItem(int position, boolean dataChanged, boolean searchBack) {
        // Positions 16, 17 and 18 are actions, not pages: settings, the contact import task and
        // the help link. They close the drawer and return null without touching tabIndex or the
        // checked item.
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

                // While alarms are suspended the player variant of the help link is opened.
                if (EpgController.getOrCreateInstance(this).alarmsSuspended)
                    url = this.getResources().getString(R.string.help_link_player);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
            }

            drawerLayout.closeDrawers();
            return null;
        }

        // lastNavItem keeps the previous page so onDrawerClosed can tell whether anything changed;
        // when both are equal it skips showFragment.
        lastNavItem = currentPage;
        currentPage = position;

        navigationView.setCheckedItem(getDrawerItemId(position));

        // Restore flags that onSaveInstanceState may have set are cleared, so a page opened from
        // the drawer starts fresh instead of reopening a saved detail or editor.
        AlviTraFragment.pendingPlainRefresh = false;
        AlviTraFragment.pendingServiceRefresh = false;
        TimelineFragment.pendingDetailView = false;
        EpgMagazineFragment.pendingDetail = false;
        PlayerOverlayFragment.overlayFlag = false;
        TimerEditFragment.timerConflictChecked = false;
        AutoTimerEditFragment2.isLocked = false;
        EpgSingleFragment.pendingFlag = false;
        SearchRequestEditFragment.isReadOnly = false;

        // Pages show the drawer icon again after a search or detail had replaced it with the up
        // arrow.
        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.closeDrawers();

        // Without searchBack the page is switched now, with dataChanged used as showFragment's
        // clear flag. With searchBack, as for DRAWER_ITEM_CLICKED, only tabIndex is retargeted, an
        // open search is dropped and the menu rebuilt; the fragment swap then happens in
        // onDrawerClosed.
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

        // forceResolve becomes resolveDetailFragment's checkSizeZero, so with true a top list
        // whose event list is empty does not replace the detail fragment.
        return resolveDetailFragment(cf, forceResolve);
    }

    /**
     * Diese Funktion liefert das letzte Fragment aus dem Stack
     */
    public final ContentFragment popFragment(boolean force) {
        // Removes and returns the top history entry, or returns null when empty. On a two-pane
        // layout without force a second entry is removed and returned: history [A, B, C] gives B
        // and leaves [A]. With force it gives C and leaves [A, B].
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
            // Result of exportRecording: the chosen document gets a persistable grant, which keeps
            // access after this activity and process end, and UriPermissionTask receives the
            // document and the receiver path from downloadPath.
            if (requestCode == REQUEST_SAF_READ && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // Get persistable permission
                int modeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Only the read and write bits of the returned flags may be passed to
                // takePersistableUriPermission; other bits would be rejected.
                getContentResolver().takePersistableUriPermission(uri, modeFlags);

                // Store entry
                TaskManager.getInstance(this).addTask(new UriPermissionTask(uri.toString(), downloadPath, uri));
            } else if (requestCode == REQUEST_SAF_LOG && resultCode == RESULT_OK) {
                // Copies the app's log file into the chosen document through file channels. The
                // stream is cast to FileOutputStream; a stream of another type ends in the inner
                // catch, which logs and returns without the success toast.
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
                // The database helper is closed before its file is copied so the copy is taken
                // while no connection holds it open.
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
                // A new helper replaces the closed one in the controller and reopens the writable
                // database with write-ahead logging; without this every later query would hit the
                // closed database.
                EpgDatabaseHelper helper = new EpgDatabaseHelper(controller.getContext(false));
                controller.database = helper;
                try {
                    helper.database = helper.getWritableDatabase();
                    helper.setWriteAheadLoggingEnabled(true);
                } catch (Exception e) {
                    EpgController.logException("Exception getting writable database", e);
                }
            } else if (requestCode == REQUEST_SAF_READ_RC && resultCode == RESULT_OK) {
                // Result of the PLAY_LOCAL_FILE picker: the chosen video is opened in
                // VideoActivity; a cancelled picker returns no data and nothing happens.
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

        // In picture-in-picture mode back keeps its default handling and none of the history logic
        // below runs.
        if (BasePlayerActivity.pipActive) {
            super.onBackPressed();

            return;
        }

        // Going back re-arms autostart playback for the next onResume.
        autostartDone = false;

        // While debug mode is on, back presses are ignored entirely.
        if (EpgController.debugEnabled) {
            EpgController.log("Ignoring back on dialog open", false, false, false);
            return;
        }
        try {
            // handleBack returns false when there is nothing to go back to; only then does the
            // activity finish, and only if check_close_app is on, which is the default.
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
                // The hint flag is stored before the dialog is shown, so a failed show never shows
                // the hint a second time.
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

        // Every state change rebuilds the menu, since onCreateOptionsMenu picks the cast icon from
        // the current Cast state.
        invalidateOptionsMenu();
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // The drawer toggle follows the new configuration so its icon matches the new layout.
            drawerToggle.onConfigurationChanged(newConfig);
        }

        EpgController.log("onConfigurationChanged", false, false, false);

        // The theme is reapplied for the new configuration.
        EpgController.getOrCreateInstance(this).applyTheme(this);
    }

  /**
   * Runs initialize for the whole UI and then the startup checks: launch counter, debug wake lock,
   * last crash, last HTTP error, Cast setup, notification permission and a pending restart after a
   * theme change. Any exception is logged with its stack trace and stored in LAST_CRASH with the
   * build number, so checkLastCrash can report it on the next start.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    try
    {
      initialize(savedInstanceState);
      toString();
      // Launch counter under key count, raised after initialize has run; initialize compares a
      // value under the same key with 10 before offering the rating dialog.
      int currentCount = PreferencesManager.init(this).getInteger(0, "count");
      currentCount++;
      PreferencesManager.init(this).putInt(currentCount, "count");

      // Debug: turn on the screen
      if (EpgController.getInstance(this).busy == true && !EpgController.getInstance(this).alarmsSuspended)
      {
        // While the controller reports busy and alarms are not suspended, a wake lock turns the
        // screen on.
        EpgController controller = EpgController.getInstance(this);
        EpgController.log("DEBUG: Turn on screen", false, false, false);
        ((PowerManager) controller.getContext(false).getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "debug_tag").acquire();
      }

      // Restore last crash
      if (PreferencesManager.init(this.getApplicationContext()).getString2("LAST_CRASH", "").length() > 0)
      {
        // A non-empty LAST_CRASH means the previous start stored a crash; checkLastCrash reports
        // it and clears it.
        checkLastCrash();
      }

      if (!EpgController.getInstance(this).alarmsSuspended && !EpgController.getInstance(this).isLegacyBuild)
      {
        // The update check and HTTP error dialog are skipped while alarms are suspended and in the
        // legacy build.
        AlarmManagerReceiver.checkLastUpdate(this);

        // Show http error
        if (PreferencesManager.init(this).getString2("HTTP_ERROR", null) != null && PreferencesManager.init(this).getBoolean2("ignore_http_error", false) == false && EpgController.isPremiumOrTrial())
        {
          String errorMessage = PreferencesManager.init(this).getString2("HTTP_ERROR", null);
          // The stored error is cleared before showing, so each error is shown once; the neutral
          // button sets ignore_http_error, which suppresses all later ones.
          PreferencesManager.init(this).putString("HTTP_ERROR", null);

          AlertDialog.Builder httpErrorDialog = new AlertDialog.Builder(MainActivity.this, EpgController.getInstance(MainActivity.this).darkDialog());
          httpErrorDialog.setTitle(R.string.http_error_title);
          httpErrorDialog.setMessage(getString(R.string.http_error_msg) + "\n" + errorMessage);
          httpErrorDialog.setPositiveButton(R.string.ok, null);
          httpErrorDialog.setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              PreferencesManager.init(MainActivity.this).putBoolean("ignore_http_error", true);
            }
          });

          try
          {
            httpErrorDialog.create().show();
          }
          catch (Exception e)
          {
          }


        }
      }

      // Initialize Chromecast if wanted
      if (runSetupMigration() && PreferencesManager.init(this).getBoolean2("use_chromecast", true) && !EpgController.getInstance(this).isLegacyBuild)
      {
        // Creates the shared Cast manager, but only when setup is done, the use_chromecast
        // preference is on and the build is not the legacy one.
        CastManager.getInstance(this, this);
      }

      // Request notification permission
      if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") == -1)
      {
        // -1 is PackageManager.PERMISSION_DENIED. The answer arrives in onRequestPermissionsResult
        // with request code 1.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
      }

      // Restart after theme change
      if (PreferencesManager.init(this).getBoolean2("RESTART_AFTER_THEME_CHANGE", false))
      {
        EpgController.log("Restarting after theme change", false, false, false);
        // The flag is cleared before the event is sent, so the post-restart work runs once.
        PreferencesManager.init(this).putBoolean("RESTART_AFTER_THEME_CHANGE", false);
        EpgController.getInstance(this).runTask(null, "VIEWSETTINGS_CHANGED");
      }
    }
    catch (Exception e)
    {
      EpgController.logError("App crashed on startup", e);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();
      EpgController.logError(sStackTrace, e);

      // If the package lookup fails the stored crash text reports build 0.
      int versionCode = 0;
      try
      {
        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      }
      catch (Exception ignored)
      {

      }
      PreferencesManager.init(this.getApplicationContext()).putString("LAST_CRASH", "Crashed on startup in build " + versionCode + " " + sStackTrace);
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {

    // Menu choice goes from specific to general: editors first, then pages and their details when
    // no search is open, then a detail opened from a search, and otherwise the search menu. The
    // visibility rules after the chain apply to whichever menu was inflated, since each tests its
    // item for null.
    if (currentFragment instanceof AutoTimerEditFragment2)
    {
      getMenuInflater().inflate(R.menu.menu_actionbar_autotimer_edit, menu);

      MenuItem item = menu.findItem(R.id.menu_autotimer_delete);
      if (item != null)
      {
        boolean visible = false;
        SearchCriteria savedTimer = AutoTimerEditFragment2.savedTimer;
        // Delete is offered only for an autotimer that was loaded with a name, not for one being
        // created.
        if (savedTimer != null && savedTimer.name != null && savedTimer.name.length() > 0)
        {
          visible = true;
        }
        item.setVisible(visible);
      }
    }

    else if (currentFragment instanceof SearchRequestEditFragment)
    {
      // Editors get their own save and cancel menus regardless of tabIndex.
      getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest_edit, menu);
    }
    else if (currentFragment instanceof TimerChangeListener)
    {
      getMenuInflater().inflate(R.menu.menu_actionbar_timer_edit, menu);
    }
    else if (currentFragment instanceof ProvidersFragment && !(currentFragment instanceof ProviderDetailFragment) && !(currentFragment instanceof ZapperTabFragment))
    {
      // The provider editor menu is only for a ProvidersFragment that is neither a
      // ProviderDetailFragment nor a ZapperTabFragment.
      getMenuInflater().inflate(R.menu.menu_provider_edit, menu);
    }
    else if (!(currentFragment instanceof MenuModel) && (getTopSearchFragment() == null || currentFragment instanceof EpgSingleFragment))
    {
      // The detail menu follows the event's kind in this order: a subtitle gives the recording
      // menu, a live event the timer menu, then search request, bouquet, and finally the basic EPG
      // menu.
      if (currentFragment instanceof EventDetailFragment && currentFragment.getEvent() != null)
      {
        if (currentFragment.getEvent().hasSubtitle())
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);
        }
        else if (currentFragment.getEvent().live)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
        }
        else if (currentFragment.getEvent() instanceof SearchQuery)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);
        }
        else if (currentFragment.getEvent() instanceof ServiceBouquet)
        {
          getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);

          MenuItem item = menu.findItem(R.id.menu_add_services);
          if (item != null)
          {
            // Adding services to a bouquet is offered only while the detail pane is active.
            item.setVisible(detailPaneActive);
          }
        }
        else
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
        }

        // Item visibility is then narrowed to what the shown event supports.
        BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
      }
      else
      {
        // Also reached for an EventDetailFragment whose event is null, which is why pages 0 to 7
        // test for it again. Pages without a branch here, such as a value of 16, inflate nothing.
        if (tabIndex == 5)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_timer, menu);
          }
        }
        else if (tabIndex == 14)
        {
          getMenuInflater().inflate(R.menu.menu_signal, menu);
        }
        else if (tabIndex == 8)
        {
          getMenuInflater().inflate(R.menu.menu_zap, menu);
        }
        else if (tabIndex == 9)
        {
          getMenuInflater().inflate(R.menu.menu_stream, menu);
        }
        else if (tabIndex == 7)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_nowplaying, menu);
          }
        }
        else if (tabIndex == 15)
        {
          getMenuInflater().inflate(R.menu.menu_info, menu);
        }
        else if (tabIndex == 12)
        {
          getMenuInflater().inflate(R.menu.menu_screenshot, menu);
        }
        else if (tabIndex == 13)
        {
          getMenuInflater().inflate(R.menu.menu_message, menu);
        }
        else if (tabIndex == 0)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg, menu);
          }
        }
        else if (tabIndex == 1)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg_single, menu);

            if (menu != null)
            {
              MenuItem item = menu.findItem(R.id.menu_sort);
              if (item != null)
              {
                item.setVisible(true);
              }
            }
          }
        }
        else if (tabIndex == 2)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg_timeline, menu);
          }
        }
        else if (tabIndex == 3)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg_magazine, menu);
          }
        }
        else if (tabIndex == 4)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_movie, menu);

            if (menu != null)
            {
              MenuItem item = menu.findItem(R.id.menu_sort_movie);
              if (item != null)
              {
                item.setVisible(true);
              }
            }
          }
        }
        else if (tabIndex == 6)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_control, menu);
          }
        }
        else if (tabIndex == 10)
        {
          if (currentFragment instanceof SearchRequestDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_search_requests, menu);

            // Sort is shown only when the search-request list has pages; a page count of 0 hides
            // it.
            ContentFragment f = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
            if (f instanceof PlayerOverlayFragment)
            {
              MenuItem item = menu.findItem(R.id.menu_sort_sr);
              if (item != null && f.pageHolder != null)
              {
                item.setVisible(f.pageHolder.getCount() > 0);
              }
            }
          }
        }
        else if (tabIndex == 11)
        {
          if (currentFragment instanceof BouquetDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_bouquet, menu);
          }
        }

        if (menu.findItem(R.id.menu_cast) != null)
        {
          if (menu.findItem(R.id.menu_cast) != null)
          {
            // Cast counts as discovered when the manager is ready or when the Cast context sees at
            // least one device.
            boolean chromeCastDiscovered = false;
            if (PreferencesManager.init(this).getBoolean2("use_chromecast", true))
            {
              CastManager castManager = CastManager.getInstance(this, this);
              if (castManager.ready)
              {
                chromeCastDiscovered = true;
              }
              else
              {
                CastContext castContext = castManager.castContext;
                chromeCastDiscovered = castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
              }
            }

            // Parsed as (setup done and discovered) or ready, so a ready manager shows the icon
            // even when setup is not finished.
            if (runSetupMigration() && chromeCastDiscovered || CastManager.getInstance(this, this).ready)
            {
              if (CastManager.getInstance(this, this).isCasting())
              {
                // The connected icon while casting, the plain one otherwise.
                menu.findItem(R.id.menu_cast).setIcon(R.drawable.baseline_cast_connected_white_24dp);
              }
              else
              {
                menu.findItem(R.id.menu_cast).setIcon(R.drawable.ic_cast_white_24dp);
              }
            }
            else
            {
              // With no device the item is hidden and, when TV casting is enabled and devices are
              // stored, a TvCastTask is queued. TV_CAST_DEVICE_STATE in propertyChange later sets
              // readiness and rebuilds this menu when true.
              menu.findItem(R.id.menu_cast).setVisible(false);

              if ((PreferencesManager.init(this).getBoolean2("use_tvcast", true) && PreferencesManager.init(this).getString2("DEVICES", "").length() > 0))
              {
                TaskManager.getInstance(this).addTask(new TvCastTask());
              }
            }
          }
        }
      }
    }
    else if (getTopSearchFragment() != null && currentFragment instanceof EventDetailFragment)
    {
      // A detail opened from a search: the menu follows the adapter behind the search pages, the
      // recording menu for recording results, the timer menu for timer results, else the basic EPG
      // menu.
      Listener listener = getTopSearchFragment().pageHolder;
      if (listener != null && listener instanceof BaseAdapterCallback)
      {
        BaseAdapterCallback callback = (SearchPagerAdapter) listener;
        if (callback.getAdapter() != null && callback.getAdapter() instanceof MovieRecyclerViewAdapter)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);
          BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
        }

        else if (callback.getAdapter() != null && callback.getAdapter() instanceof TimerEventAdapter)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
          BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
        }
        else
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
          BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
        }
      }
      else
      {
        getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
        BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
      }
    }

    else
    {
      // The search results fragment itself, and any other fragment while a search is in the
      // history and not covered above, get the search menu.
      getMenuInflater().inflate(R.menu.menu_search, menu);
    }

    MenuItem buyMenuItem = menu.findItem(R.id.menu_buy);
    if (buyMenuItem != null)
    {
      // The buy entry is visible only in the free version.
      buyMenuItem.setVisible(EpgController.getInstance(this).isFreeVersion());
    }

    MenuItem loadMenuItem = menu.findItem(R.id.menu_load);
    if (loadMenuItem != null)
    {
      // Reload is hidden on the zap page when its preview is off and on the remote page when its
      // preview is off; on every other page it stays visible.
      if (tabIndex == 8 && PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true) == false)
      {
        loadMenuItem.setVisible(false);
      }
      else
      {
        loadMenuItem.setVisible(tabIndex != 6 || PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true));
      }
    }

    MenuItem debugtem = menu.findItem(R.id.menu_debug);
    if (debugtem != null)
    {
      // The debug log entry is offered only for premium or trial users.
      if (!EpgController.isPremiumOrTrial())
      {
        debugtem.setVisible(false);
      }
      else
      {
        debugtem.setVisible(true);
      }
    }

    MenuItem mi = menu.findItem(R.id.menu_timeline_bqs);
    if (mi != null)
    {
      // The toolbar bouquet and time buttons appear only when the in-page day selection is turned
      // off, so the page always has one of the two controls.
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_timeline", true));
    }

    mi = menu.findItem(R.id.menu_timeline_time);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_timeline", true));
    }

    mi = menu.findItem(R.id.menu_magazine_bqs);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_magazine", true));
    }

    mi = menu.findItem(R.id.menu_magazine_time);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_magazine", true));
    }

    mi = menu.findItem(R.id.menu_newautotimer);
    if (mi != null)
    {
      // Autotimer creation and parsing follow the check_autotimer preference, on by default.
      mi.setVisible(PreferencesManager.init(this).getBoolean2("check_autotimer", true));
    }

    mi = menu.findItem(R.id.menu_parse_autotimer);
    if (mi != null)
    {
      mi.setVisible(PreferencesManager.init(this).getBoolean2("check_autotimer", true));
    }

    // Each search field in the menu gets the same setup, which also installs the close listener
    // that calls handleBack.
    if (menu.findItem(R.id.menu_search) != null)
    {
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
      setupSearchView(searchView);
    }

    if (menu.findItem(R.id.menu_search_result) != null)
    {
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_result).getActionView();
      setupSearchView(searchView);
    }

    // Kept so showSearchFragment can collapse the search field of the results toolbar.
    optionsMenu = menu;

    return true;
  }

  @Override
  public final void onDestroy()
  {
    try
    {
      toString();
      // The screen receiver from initialize; unregisterReceiver throws when it was never
      // registered, and that is swallowed here.
      unregisterReceiver(appSettings);
    }
    catch (Exception e)
    {
    }

    if (CastManager.instance != null)
    {
      // The shared Cast manager is dropped and its discoverers released; onPause runs the same
      // steps unless autoplay is running.
      CastManager castManager = CastManager.getInstance(this, this);
      castManager.logMessage("Chromecast: release()");
      CastManager.instance = null;
      castManager.releaseDiscoverers();
      CastManager.getInstance(this, this).removeListener(this);
    }

    // Not through getInstance(this), which would make this closing activity the controller's current one again
    if (EpgController.instance != null)
      EpgController.instance.removePropertyChangeListener(this);

    // super.onDestroy runs last, after the receiver and listeners are removed.
    super.onDestroy();
  }

  /**
   * On the remote page ENTER presses are consumed here; onKeyUp sends a remote key for ENTER while
   * the keyboard is active. With use_volumekeys above 0 the hardware volume keys are turned into
   * remote buttons and consumed.
   */
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    event.getAction();

    ContentFragment f = currentFragment;
    if (f == null)
    {
      // Falls back to the page fragment found by tag when no fragment is marked current.
      f = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
    }

    if (f instanceof RemoteMode)
    {
      if (event.getAction() == KeyEvent.ACTION_DOWN)
      {
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
          EpgController.log("Keydown ENTER", false, false, false);
          return true;
        }
      }
    }

    // Handle volume key events
    if (PreferencesManager.getInstance().getInteger(0, "use_volumekeys") > 0)
    {
      // Settings 1, 2 and 3 each pick one pair of key references for up and down; any other
      // positive value leaves both references null, while the keys below are still consumed.
      ChannelRef tKeyUp = null;
      ChannelRef tKeyDown = null;

      int keyPreference = PreferencesManager.getInstance().getInteger(0, "use_volumekeys");
      if (keyPreference == 1)
      {
        tKeyUp = new ChannelRef("Vol+", "115");
        tKeyDown = new ChannelRef("Vol-", "114");
      }

      else if (keyPreference == 2)
      {
        tKeyUp = new ChannelRef("Up", "103");
        tKeyDown = new ChannelRef("Down", "108");
      }
      else if (keyPreference == 3)
      {
        tKeyUp = new ChannelRef("Up", "402");
        tKeyDown = new ChannelRef("Down", "403");
      }

      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
      {
        // A random UUID keeps each task name distinct for repeated presses.
        TaskManager.getInstance(this).addTask(new RemoteButtonAction("RC key up " + UUID.randomUUID().toString(), 4, tKeyUp, null));
        return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
      {
        TaskManager.getInstance(this).addTask(new RemoteButtonAction("RC key down " + UUID.randomUUID().toString(), 4, tKeyDown, null));
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Works only after the keyboard action set hasNavHeader and while the remote page is shown. DEL
   * sends a back key, ENTER a down key and consumes the event, SPACE a space character, and any
   * other key its Unicode character as text.
   */
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event)
  {
    try
    {
      if (hasNavHeader)
      {
        ContentFragment f = currentFragment;
        if (f == null)
        {
          f = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
        }

        if (f instanceof RemoteMode && KeyEvent.ACTION_UP == event.getAction())
        {
          event.toString();

          if (keyCode == KeyEvent.KEYCODE_DEL)
          {
            ChannelRef tKeyUp = new ChannelRef("Back", "412");
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey Back" + UUID.randomUUID().toString(), 4, tKeyUp, null));
          }
          else if (keyCode == KeyEvent.KEYCODE_ENTER)
          {
            ChannelRef tKeyUp = new ChannelRef("Down", "108");
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey Down" + UUID.randomUUID().toString(), 4, tKeyUp, null));
            return true;
          }
          else if (keyCode == KeyEvent.KEYCODE_SPACE)
          {
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey Space_" + UUID.randomUUID().toString(), " "));
          }
          else
          {
            // The pressed key's character is sent as text, with the character also used in the
            // task name.
            char c = (char) event.getUnicodeChar();
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey " + c + "_" + UUID.randomUUID().toString(), String.valueOf(c)));
          }
        }
      }
    }
    catch (Exception ex)
    {
      EpgController.logError("Exception in onKeyUp", ex);
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public final void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    EpgController.log("MainActivity.onNewIntent", false, false, false);

    // ACTION_SEARCH opens search for the typed query; ACTION_VIEW searches for the last path
    // segment of the data URI, e.g. .../search/news gives news; anything else goes to
    // handleWidgetIntent.
    if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      String query = intent.getStringExtra(SearchManager.QUERY);
      dataChanged = true;

      showSearchFragment(-1, query);
    }
    else if (Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      Uri intentUri = intent.getData();
      if (intentUri != null)
      {
        final String title = intentUri.getLastPathSegment();
        showSearchFragment(-1, title);
      }
    }
    else
    {
      handleWidgetIntent(intent);
    }
  }

    /**
     * Handles toolbar and popup menu actions. Most branches read the current fragment's event or
     * selected events, open a dialog or editor, and queue tasks; onActionDone on the fragment is
     * used after an action to leave the selection state.
     */
    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While the drawer indicator is on, the toggle consumes home presses and nothing else
        // runs.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        // Settings is matched by its title, not its id, and is the only item passed on to super.
        if (getString(R.string.menu_settings).equals(item.getTitle())) {
            startActivity(new Intent(this, getSettingsClass()));
            return super.onOptionsItemSelected(item);
        }
        // Every other action needs a content fragment; without one the item is consumed and
        // nothing happens.
        ContentFragment fragment = currentFragment != null
                ? currentFragment
                : (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
        if (fragment != null) {
            final int id = item.getItemId();
            // --- Navigation ---
            if (id == android.R.id.home)            { handleBack(); return true; }
            // --- CastItem ---
            else if (id == R.id.menu_cast) {
                // Casting with a session ends the session; casting without one opens the route
                // controller dialog; not casting opens the route chooser limited to the Cast
                // selector.
                if (CastManager.getInstance(this, this).isCasting()) {
                    if (CastManager.getInstance(this, this).hasSession()) {
                        CastManager.getInstance(this, this).setSession(null);
                    } else {
                        // Open controller dialog
                        MediaRouteControllerDialog mCastControllerDialog = new MediaRouteControllerDialog(this, EpgController.getOrCreateInstance(this).getDialogTheme());
                        mCastControllerDialog.setVolumeControlEnabled(false);
                        try {
                            mCastControllerDialog.show();
                        } catch (java.lang.Exception ignored) {
                        }
                    }
                } else { // Open chooser dialog
                    MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(this);
                    dialog.setRouteSelector(CastManager.getInstance(this, this).getCastContext().getMergedSelector());
                    try {
                        dialog.show();
                    } catch (java.lang.Exception ignored) {
                    }
                }
            }
            // --- Reload ---
            else if (id == R.id.menu_load) {
                // The item is kept in pendingMenuItem with a different icon while the fragment
                // refreshes. confirmUpdate receives true only for page 0, timeline and magazine.
                EpgController.getOrCreateInstance(this).showHelpOnce(0, this, R.string.help_refresh);
                pendingMenuItem = item;
                item.setIcon(R.drawable.ic_remove_circle_outline_white_24dp);
                fragment.showRefreshing();
                fragment.confirmUpdate(fragment instanceof AlviTraFragment || fragment instanceof TimelineFragment || fragment instanceof EpgMagazineFragment);
                fragment.onActionDone();
            }
            // --- Playback ---
            else if (id == R.id.menu_zap || id == R.id.menu_zap_svc) { fragment.zapToChannel(); }
            // --- AutoTimer ---
            else if (id == R.id.menu_new_autotimer) {
                // Without a current event a search fragment pre-fills the autotimer with its
                // search text. With an event, the title, a window from three hours before to three
                // hours after the start hour, and the comma-separated references are filled; a
                // start at 20:40 gives 17:00 to 23:00.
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
                        // Minutes are set to 0 before shifting, so the window is aligned to full
                        // hours.
                        startTime.set(Calendar.MINUTE, 0);
                        startTime.add(Calendar.HOUR_OF_DAY, -3);
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(cur.getStart());
                        endTime.set(Calendar.MINUTE, 0);
                        endTime.add(Calendar.HOUR_OF_DAY, 3);
                        c.setTag(EpgDatabaseHelper.getHourMinuteFormat().format(startTime));
                        c.setSubject(EpgDatabaseHelper.getHourMinuteFormat().format(endTime));
                    }
                    String ref = cur.getReference();
                    if (ref != null && ref.length() != 0) {
                        // References split at commas become the autotimer's service list; an empty
                        // reference clears the list.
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
                // A stored custom URL template is used like the fixed search templates, which
                // contain <title> and are handed with the event to openExternalPlayer. Without a
                // stored template the custom search dialog asks for one.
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
                // Switches to page 10 and opens its editor pre-filled with the search text or the
                // event title, used both as title and sort value; errors are only logged.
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
                        EpgController.logVerbose(ex.getMessage());
                    }
                }
                fragment.onActionDone();
            }
            // --- Timer Recording ---
            else if (id == R.id.menu_record) {
                // applySettings picks the list fragment behind an open detail, whose selected
                // events are the ones used. More than one selected event gets a numbered
                // confirmation and one timer per event; a single event opens the timer editor
                // instead.
                final ContentFragment pageF = applySettings(fragment);
                if (pageF.getEvents().size() > 1) {
                    final List<EpgEvent> selectedEvents = pageF.getEvents();
                    AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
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
                        // When default_movie_location is set, it is written into every selected
                        // event as the recording path before the timers are created.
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
                                    // Start moves back by timer_before and end forward by
                                    // timer_after, read with first arguments 2 and 7; with padding
                                    // of 2 and 7 minutes, 20:15-21:00 becomes 20:13-21:07.
                                    startTime.add(Calendar.MINUTE, PreferencesManager.init(MainActivity.this).getIntForProfile(2, "timer_before") * -1);
                                    endTime.add(Calendar.MINUTE, PreferencesManager.init(MainActivity.this).getIntForProfile(7, "timer_after"));
                                    event2.setStart(startTime.getTime());
                                    event2.setEnd(endTime.getTime());
                                    // Events on a service from getVpsServices() are marked
                                    // extended before the timer is added.
                                    if (timerNames.contains(event2.getReference())) {
                                        event2.extended = true;
                                    }
                                    // The copy keeps the list events unchanged; the last argument
                                    // tells the task it belongs to a batch.
                                    TaskManager.getInstance(MainActivity.this).addTask(new AddTimerAction("Add timer " + UUID.randomUUID().toString(), 3, event2, selectedEvents.size() > 1));
                                }
                            }
                            // After a batch one MovieLinkTask is queued behind all the timer
                            // tasks.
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
                // DEVICES_INSTALLED is a ';'-separated list. An empty string splits into one blank
                // element, which counts as nothing installed and starts the TV setup wizard.
                String[] devices = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED", "").split(";");
                boolean isInstalled = devices != null && devices.length != 0 && (devices.length != 1 || devices[0].trim().length() != 0);
                if (!isInstalled)   { startActivity(new Intent(this, WizardActivityTV.class)); }
            }
            else if (id >= 4000 && id < 4010) {
                // Item ids 4000 to 4009 stand for installed devices in list order, so id 4002
                // streams to the third entry of DEVICES_INSTALLED.
                String[] devices = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED", "").split(";");
                boolean isInstalled = devices != null && devices.length != 0 && (devices.length != 1 || devices[0].trim().length() != 0);
                if (!isInstalled) {
                    startActivity(new Intent(this, WizardActivityTV.class));
                } else {
                    String appName = "";
                    String serviceRef;
                    ServiceEntry serviceEntry = null;
                    // The event's service name is used as the reference; only when it is null is a
                    // ServiceEntry built from the event to supply the name.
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
                    TaskManager.getInstance(this).addTask(new AndroidTvStreamTask("Stream Android TV " + appName, serviceEntry, true, devices[id - 4000], serviceRef, fragment.getCurrentEvent()));
                }
            }
            // --- Sorting ---
            else if (id == R.id.menu_sort_sr || id == R.id.menu_sort_timer) {
                try {
                    // The sort popup is anchored to a toolbar view, checks the entry at the
                    // fragment's getPageType() index, and lets PopupItemSelectListener apply the
                    // choice.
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
                // The sheet lists the fragment's bouquets; the EPG_STREAMZAP_BOUQUET_SELECTED
                // branch of propertyChange dismisses it and applies the choice.
                bottomSheet.setBouquets(fragment);
                bottomSheet.setStreamzapSelectionKey();
                bottomSheet.enableSelection();
                bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
            }
            // --- Streaming device ---
            else if (id == R.id.action_airplay) {
                try {
                    // Entries 0 and 1 are the in-app player choices and both send
                    // STREAMING_PLAYER_CHOSEN with null. Installed device names follow, each
                    // sending its own name; with none installed one setup entry opens the TV
                    // wizard and resets dialogCount to 0.
                    final ArrayList<String> names = new ArrayList<>();
                    View menuview = findViewById(R.id.menu_search);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    names.add(this.getString(R.string.stream_to_app));
                    names.add(this.getString(R.string.stream_to_app_choose));
                    String[] devices = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED_NAMES", "").split(";");
                    // The same blank-element rule as for DEVICES_INSTALLED decides whether any
                    // device names exist.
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
                    // The entry picked last time is checked, using dialogCount as its position.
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
                    // Forces the soft keyboard open; hasNavHeader then lets onKeyUp send typed
                    // keys to the receiver.
                    inputMethodManager.toggleSoftInputFromWindow(menuview.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    hasNavHeader = true;
                }
            }
            // --- Standby ---
            else if (id == R.id.action_standby) {
                try {
                    View menuview = findViewById(R.id.menu_search);
                    // With streaming disabled the popup is anchored to the reload item instead of
                    // the search item.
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
                            // The picked title is matched back to its position in
                            // spinner_values_power. 5 sends Wake-on-LAN; 2, 3, 4 and 6 ask first
                            // with codes 2, 3, 4 and 5; any other position becomes the PowerTask
                            // value. A title not in the array gives the array length.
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
                AlertDialog.Builder alertR = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
                alertR.setTitle(R.string.deletetimerfinished);
                alertR.setMessage(R.string.deletetimerfinished_msg);
                alertR.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing finished timers is queued only after the user confirms.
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
                    // Sort entries get ids equal to their position in group 0; the card-view
                    // switch is one extra item in group 1 whose id equals the number of sort
                    // entries, which is why counter is reused for it at the end.
                    int counter = 0;
                    for (String value : values) {
                        popup.getMenu().add(0, counter, counter, value);
                        counter++;
                    }
                    popup.getMenu().add(1, counter, counter, this.getString(R.string.cardview_title));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The card-view item flips use_cardview and sends
                            // VIEWSETTINGS_CHANGED, which clears all adapter caches; a sort entry
                            // is passed to the fragment by position.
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
                                    // Caches are cleared and pages rebuilt, then the list is
                                    // scrolled back to its first entry.
                                    baseAdapter.clearCache(null);
                                    baseAdapter.refreshPages(true, true);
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
                    // Group 1 is checkable but not exclusive, so the card-view check toggles on
                    // its own.
                    popup.getMenu().setGroupCheckable(1, true, false);
                    popup.getMenu().getItem(counter).setChecked(PreferencesManager.init(this).getBoolean2("use_cardview", false));
                } catch (Exception ignored) {
                }
            }
            // --- Sort Movies ---
            else if (id == R.id.menu_sort_movie) {
                try {
                    View menuview = findViewById(R.id.menu_search);
                    // Falls back to the sort item as anchor when no search item is in the toolbar.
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
            else if (id == R.id.menu_list || id == R.id.menu_list_svc) { fragment.showCurrentEpg(); }
            // --- AutoTimer save ---
            else if (id == R.id.menu_autotimer_save) {
                // A DeviceInfoTask is queued first. A valid form is shown in a preview dialog next
                // to the saved version, marked new when the editor is read-only or the form
                // changed; an invalid form lists each validation error under the consistency
                // message.
                TaskManager.getInstance(this).addTask(new DeviceInfoTask());
                FragmentManager fm = getFragmentManager();
                AutotimerPreviewDialog mDialog = new AutotimerPreviewDialog();
                mDialog.setActivity(this);
                if (fragment instanceof AutoTimerEditFragment2) {
                    AutoTimerEditFragment2 f = (AutoTimerEditFragment2) fragment;
                    if (f.validate()) {
                        SearchCriteria timer = f.readFormIntoTimer();
                        mDialog.setAutotimer(timer);
                        mDialog.setExistingAutotimer(AutoTimerEditFragment2.savedTimer);
                        mDialog.setNew(AutoTimerEditFragment2.isReadOnly() || f.isDirty());
                        mDialog.setAutotimerSource(fragment);
                        try {
                            mDialog.show(fm, "fragment_autotimerpreview_dialog");
                        } catch (Exception ignored) {
                        }
                    } else {
                        AlertDialog.Builder alertR = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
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
                // A valid request goes to a preview dialog that receives
                // SearchRequestEditFragment.isNew; an invalid one lists its errors.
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
                    // The title without its episode suffix becomes the search query.
                    String s = EpgController.stripEpisodeSuffix(fragment.getCurrentEvent().getTitle());
                    fragment.onActionDone();
                    showSearchFragment(-1, s);
                    invalidateOptionsMenu();
                }
            }
            // --- Provider cancel ---
            else if (id == R.id.menu_provider_cancel) {
                if (getSupportActionBar() != null) { getSupportActionBar().setTitle(null); fragment.onActionDone(); getSupportActionBar().setDisplayShowHomeEnabled(true); }
                // Cancelling an editor clears the title, ends the action state and steps back.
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
                // Only a SearchQuery selected in a PlayerOverlayFragment or
                // SearchRequestDetailFragment supplies the request; every field, including include
                // and exclude rules, is copied into a new autotimer for the editor.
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
                    // The timer is saved and the editor closed only when validation passes and
                    // checkTimerConflict() returns true; a false result keeps the editor open.
                    if (f.validateInput()) { if (TimerEditFragment.checkTimerConflict()) { f.saveTimer(); handleBack(); invalidateOptionsMenu(); } }
                    else {
                        AlertDialog.Builder alertR = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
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
                // Selected services are added to the bouquet before leaving the editor.
                if (fragment instanceof ProvidersFragment) { ((ProvidersFragment) fragment).addSelectedServices(); handleBack(); invalidateOptionsMenu(); }
            }
            // --- Timer edit ---
            else if (id == R.id.menu_timer_edit)    { fragment.showTimerEditor(this, false, fragment.getCurrentEvent()); }
            // --- AutoTimer edit ---
            else if (id == R.id.menu_autotimer_edit)      { if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchCriteria) { fragment.showAutoTimerEditor(this, (SearchCriteria) fragment.getCurrentEvent(), false, false); } }
            // --- SearchRequest edit ---
            else if (id == R.id.menu_searchrequest_edit) {
                // The editor opens from either list or detail, each through its own method.
                if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery && fragment instanceof PlayerOverlayFragment) { ((PlayerOverlayFragment) fragment).showSearchEditor((SearchQuery) fragment.getCurrentEvent(), false); }
                else if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof SearchQuery && fragment instanceof SearchRequestDetailFragment) { ((SearchRequestDetailFragment) fragment).showEditor((SearchQuery) fragment.getCurrentEvent(), false); }
            }
            // --- AutoTimer delete ---
            else if (id == R.id.menu_autotimer_delete) {
                // In the autotimer editor the edited timer replaces the current event. OK deletes
                // each selected event, which must be a SearchCriteria, plus the edited timer when
                // inside the editor, and then leaves the editor.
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
                            for (EpgEvent epgEvent : selectedEvents) { TaskManager.getInstance(MainActivity.this).addTask(new DeleteAutoTimerTask("Delete autotimer " + UUID.randomUUID().toString(), (SearchCriteria) epgEvent)); }
                            if (pageF instanceof AutoTimerEditFragment2) { TaskManager.getInstance(MainActivity.this).addTask(new DeleteAutoTimerTask("Delete autotimer " + UUID.randomUUID().toString(), AutoTimerEditFragment2.currentTimer)); handleBack(); }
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
                // Deletion happens directly in the database by title, not through a task;
                // SEARCHREQUEST_CHANGED is then sent and a detail view is closed.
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
                // One DeleteBouquetAction per selected bouquet, each with its reference and title.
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
                // Removal from the bouquet is queued as AddServiceAction with bouquet and service
                // references; the service type of the focused entry is used for every selected
                // service.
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
                            EpgEvent bq = ((BouquetDetailFragment) fragment).bouquet;
                            for (EpgEvent epgEvent : selectedEvents) { selectedEvents.size(); TaskManager.getInstance(MainActivity.this).addTask(new AddServiceAction("Delete service " + epgEvent.getReference(), bq.getReference(), epgEvent.getReference(), epgEvent.getTitle(), selectedBq.serviceType)); }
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
                // resolveTimerEvents turns the selected list entries into timer events.
                // onActionDone runs right after the dialog is shown and again from either button.
                final ContentFragment pageF = applySettings(fragment);
                final ArrayList<EpgEvent> selectedEvents = pageF.resolveTimerEvents(pageF.getEvents());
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
                        for (EpgEvent e : selectedEvents) { TaskManager.getInstance(MainActivity.this).addTask(new DeleteTimerAction("Delete timer " + UUID.randomUUID().toString(), e, selectedEvents.size() > 1)); }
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
                final ArrayList<EpgEvent> selectedEvents = pageF.resolveTimerEvents(pageF.getEvents());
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
                        // enabled "0" is set on each event before its change is queued; the
                        // disable branch sets "1".
                        for (EpgEvent e : selectedEvents) { e.enabled = "0"; TaskManager.getInstance(MainActivity.this).addTask(new ChangeTimerAction("Enable timer " + UUID.randomUUID().toString(), 3, e, e, true, selectedEvents.size() > 1)); }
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
                final ArrayList<EpgEvent> selectedEvents = pageF.resolveTimerEvents(pageF.getEvents());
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
                        // The list position is saved before the disable tasks are queued.
                        pageF.savePagePosition();
                        for (EpgEvent e : selectedEvents) { e.enabled = "1"; TaskManager.getInstance(MainActivity.this).addTask(new ChangeTimerAction("Disable timer " + UUID.randomUUID().toString(), 3, e, e, true, selectedEvents.size() > 1)); }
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
                // The fragment's position is saved before the dialog opens, so the list can be
                // restored after view settings change.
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
            else if (id == R.id.menu_bouquet_rename)    { FragmentManager fm = getFragmentManager(); RenameBouquetDialog mDialog = new RenameBouquetDialog(); if (fragment.getCurrentEvent() != null && fragment.getCurrentEvent() instanceof ServiceBouquet) { ServiceBouquet bq = (ServiceBouquet) fragment.getCurrentEvent(); try { mDialog.setOverwrite(!bq.isRadio()); mDialog.clearTargetDir(); mDialog.setSourcePath(bq.getReference()); mDialog.setName(bq.getTitle()); mDialog.show(fm, "fragment_rename_bq_dialog"); } catch (Exception ignored) {} } fragment.onActionDone(); }
            // --- Movie actions ---
            else if (id == R.id.menu_movie_move)        { FragmentManager fm = getFragmentManager(); MoveMovieDialog mDialog = new MoveMovieDialog(); mDialog.setActivity(this); ContentFragment pageF = applySettings(fragment); if (pageF.getEvents().size() > 1) { mDialog.setMovies(new ArrayList<EpgEvent>(pageF.getEvents())); pageF.onActionDone(); try { mDialog.show(fm, "fragment_move_dialog"); } catch (Exception ignored) {} } else if (pageF.getCurrentEvent() != null) { mDialog.setMovie(pageF.getCurrentEvent()); mDialog.setSourceDir(pageF.getCurrentEvent().getServiceName()); mDialog.setSourceName(pageF.getCurrentEvent().subtitle); mDialog.setSourceId(pageF.getCurrentEvent().getEventId()); mDialog.setTargetDir(pageF.getCurrentEvent().getTitle()); pageF.onActionDone(); try { mDialog.show(fm, "fragment_move_dialog"); } catch (Exception ignored) {} } }
            else if (id == R.id.menu_movie_copy)        { FragmentManager fm = getFragmentManager(); CopyFileDialog mDialog = new CopyFileDialog(); mDialog.setActivity(this); ContentFragment pageF = applySettings(fragment); boolean hasFile = false; if (pageF.getEvents().size() > 1) { mDialog.setFiles(new ArrayList<EpgEvent>(pageF.getEvents())); pageF.onActionDone(); hasFile = true; } else if (pageF.getCurrentEvent() != null) { mDialog.setFile(pageF.getCurrentEvent()); mDialog.setFileName(pageF.getCurrentEvent().getServiceName()); mDialog.ignoreName(pageF.getCurrentEvent().path); mDialog.setFileSize(pageF.getCurrentEvent().getEventId()); pageF.getCurrentEvent().getTitle(); pageF.onActionDone(); hasFile = true; } if (hasFile) { try { mDialog.show(fm, "fragment_copy_dialog"); } catch (Exception ignored) {} } }
            else if (id == R.id.menu_debug)             { FragmentManager fm = getFragmentManager(); DebugLogDialog mDialog = new DebugLogDialog(); mDialog.setActivity(this); try { mDialog.show(fm, "fragment_debug_dialog"); } catch (Exception ignored) {} }

            else if (id == R.id.menu_movie_delete) {
                // For one recording, a timer belonging to it is looked up; on OK it is deleted
                // too, rebuilt as an event from the timer's channel, directory, times and title.
                // DeleteMovieTask gets serviceName as the path while autotimerPending is set, else
                // subtitle. For several recordings no timer is looked up.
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
                                dummyEvent.setName(timer.directory);
                                dummyEvent.setStart(timer.startTime);
                                dummyEvent.setEnd(timer.endTime);
                                dummyEvent.setTitle(timer.title);
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteTimerAction("Delete timer " + UUID.randomUUID().toString(), dummyEvent, false));
                            }

                            if (EpgController.getOrCreateInstance(MainActivity.this).autotimerPending)
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteMovieTask("Delete movie " + UUID.randomUUID().toString(), event.serviceName, event.getTitle(), selectedEvents.size() > 1));
                            else
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteMovieTask("Delete movie " + UUID.randomUUID().toString(), event.subtitle, event.getTitle(), selectedEvents.size() > 1));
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
                // Same timer handling as delete; each file is then moved by SshMoveFileTask from
                // its serviceName to the trash directory.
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
                                dummyEvent.setName(timer.directory);
                                dummyEvent.setStart(timer.startTime);
                                dummyEvent.setEnd(timer.endTime);
                                dummyEvent.setTitle(timer.title);
                                TaskManager.getInstance(MainActivity.this).addTask(new DeleteTimerAction("Delete timer " + UUID.randomUUID().toString(), dummyEvent, false));
                            }
                            TaskManager.getInstance(MainActivity.this).addTask(new SshMoveFileTask("Move file to trash " + event.serviceName, 3, event.serviceName, EpgController.getOrCreateInstance(MainActivity.this).getTrashDir(), event.getTitle(), null, null, event));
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
            else if (id == R.id.menu_movie_play)    { if (fragment.getCurrentEvent() != null) { TaskManager.getInstance(this).addTask(new PlayMovieTask("play " + fragment.getCurrentEvent().path, fragment.getCurrentEvent())); } fragment.onActionDone(); }
            // --- File management ---
            else if (id == R.id.menu_createdir)         { FragmentManager fm = getFragmentManager(); DialogFragment mDialog = new CreateFolderDialog(); try { mDialog.show(fm, "fragment_create_dialog"); } catch (Exception ignored) {} fragment.onActionDone(); }
            else if (id == R.id.menu_playlocal)         { EpgController.getOrCreateInstance(this).notifyChange(null, "PLAY_LOCAL_FILE"); }
            else if (id == R.id.menu_movie_rename)      { FragmentManager fm = getFragmentManager(); if (fragment.getCurrentEvent() != null) { RenameMovieDialog mDialog = new RenameMovieDialog(); mDialog.setNewName(fragment.getCurrentEvent().getTitle()); mDialog.setFileName(fragment.getCurrentEvent().path); mDialog.setDirectory(fragment.getCurrentEvent().getServiceName()); try { mDialog.show(fm, "fragment_create_dialog"); } catch (Exception ignored) {} } fragment.onActionDone(); }
            // --- Screenshot ---
            else if (id == R.id.menu_save_screenshot) {
                // The screenshot page and the remote page can both save the current screenshot;
                // other fragments ignore the item.
                if (fragment instanceof ScreenshotMode)
                    ((ScreenshotMode) fragment).saveScreenshot();
                else if (fragment instanceof RemoteMode)
                    ((RemoteMode) fragment).saveScreenshot();
            }
            // --- Tag editor ---
            else if (id == R.id.menu_tageditor) { TagEditorDialog mDialog = new TagEditorDialog(); mDialog.setActivity(this); try { mDialog.show(getFragmentManager(), "fragment_tag_editor"); } catch (Exception ignored) {} }
            // --- Tags ---
            else if (id == R.id.menu_movie_tags || id == R.id.menu_movie_tags_add || id == R.id.menu_movie_tags_delete || id == R.id.menu_movie_tags_edit) {
                // One selected recording pre-selects its tags, stored space-separated in its
                // description: "news sport" gives [news, sport]. Several recordings pass their
                // names and paths instead. All known tags from loadTags() are offered, and add or
                // delete mode follows the item id.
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
                    mDialog.setServiceName(fragment.getCurrentEvent().path);
                } else {
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    for (EpgEvent epgEvent : events) {
                        names.add(epgEvent.getServiceName());
                        values.add(epgEvent.path);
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
                // Shares title, service name, a start-end line when both times exist and the full
                // description as plain text, with the title as subject.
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
                        // Without a calendar app startActivity throws, and the catch shows the
                        // not-supported dialog.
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
                    // The location filter of the recording adapter is read to know which tag is
                    // active.
                    if (fragment.getPageAdapter() != null && fragment.getPageAdapter() instanceof MoviePagerAdapter && ((BaseAdapterCallback) fragment.getPageAdapter()).getEventAdapter() instanceof MovieRecyclerViewAdapter)
                        selectedtag = ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) fragment.getPageAdapter()).getEventAdapter()).getLocationFilter();
                    View menuview = findViewById(R.id.menu_search);
                    final PopupMenu popup = new PopupMenu(this, menuview);
                    final ArrayList<TimerName> alltimers = EpgController.getOrCreateInstance(this).loadTags();
                    int counter = 0;
                    // Popup position 0 is the title entry, so tags start at 1; the tag equal to
                    // the active filter is checked, and with no match position 0 is.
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
                    // The default AutoTimer tag is always offered, added when not among the loaded
                    // tags.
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
                            // Picking the title entry, which is not a tag, clears the filter by
                            // sending MOVIE_FILTER_TAG with null.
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

        // Every item counts as handled, including ids with no branch.
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        activityResumed = true;

        // skipResume suppresses the full refresh once.
        if (!skipResume) {
            try {

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(null);
                }

                AutoProfileSwitch.checkRunning = false;

                // Update active item in drawer
                navigationView.setCheckedItem(getDrawerItemId(tabIndex));

                // Periodically check for an automatic profile switch
                AutoProfileSwitch localProfileTimer = AutoProfileSwitch.getInstance(this);
                // Each resume schedules a new Timer that runs ProfileSwitchTimerTask after one
                // second and then every second; the task receives its Timer.
                Timer timer = new Timer();

                try {
                    timer.schedule(new ProfileSwitchTimerTask(localProfileTimer, timer), 1000, 1000);
                } catch (Exception e) {
                    EpgController.logException("Exception in delayed task", e);
                }

                // getIntent() may come from a widget or notification; handled intents carry the
                // Handled extra, so repeated resumes skip them.
                handleWidgetIntent(getIntent());

                if (!EpgController.debugEnabled) {
                    // Unfinished setup sends the user to the wizard, except in debug mode.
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
            // lastMessage here holds the last seen time-zone ID; a change clears the cached date
            // formats so times are shown in the new zone.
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
        // With auto_theme on, a theme ID different from the one seen at the last resume clears
        // caches and history and recreates the activity.
        if (globalPrefs.getBoolean2("auto_theme", true) && !themeId.equals(EpgController.getOrCreateInstance(this).getThemeId(this))) {
            EpgController.log("UI: Theme changed", false, false, false);
            themeId = EpgController.getOrCreateInstance(this).getThemeId(this);
            EpgController.getOrCreateInstance(this).clearCaches();

            // Clear caches
            fragmentStack.clear();
            EpgController.getOrCreateInstance(this).runTask(null, "CLEAR_LIST_CACHE");
            EpgController.getOrCreateInstance(this).runTask(null, "VIEWSETTINGS_CHANGED");

            // Force UI refresh
            recreate();
        }

        // Chromecast initialization
        if (runSetupMigration() && globalPrefs.getBoolean2("use_chromecast", true)) {
            // Cast is set up again here because onPause may have released it.
            EpgController.getOrCreateInstance(this);
            if (!EpgController.isLegacyBuild) {
                CastManager.getInstance(this, this);
            }
        }

        // Autostart playback
        if (runSetupMigration() && (globalPrefs.getBoolean2("autostart_playback", false) || globalPrefs.getBoolean2("autostart_pip", false)) && !MainActivity.autostartDone && !MainActivity.autoplayStarted && !MainActivity.changingConfigurations && !SettingsActivity.inSettings && !ScreenStateReceiver.screenOffPending) {
            // Autostart runs once per visit: autostartDone blocks it until back or leaving with
            // Home clears it, and it is skipped during configuration changes, in settings and
            // while the screen is turning off.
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

                    // Services are loaded before searching; a configured channel not found in the
                    // first bouquet falls through to that bouquet's first service.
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
                        // autoplayStarted keeps onPause from releasing Cast and stops autostart
                        // from repeating.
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
            // changingConfigurations set by onStop is cleared here after it blocked one autostart.
            autoplayStarted = false;
            changingConfigurations = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        activityResumed = false;

        // Cast is released when leaving the screen but kept while autostart playback runs.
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
            // The toggle is synced after the activity's restored state is applied, so the icon
            // matches the drawer.
            toggle.syncState();
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull final Bundle outState) {
        // Saves tabIndex in the bundle and records in static fields of the page classes which
        // detail or editor to reopen; those fields live on with the process, not in the bundle.
        // Editors save their form first, and only the first matching check sets flags.
        super.onSaveInstanceState(outState);
        toString();
        // singleEpgOpen is reset, then set again only when a single-EPG fragment is current or in
        // the history.
        AlviTraFragment.singleEpgOpen = false;
        boolean doNothing = TimelineFragment.pendingDetailView;
        doNothing = EpgMagazineFragment.pendingDetail;
        if (outState != null) {
            // Save current tab
            outState.putInt("tabIndex", tabIndex);

            if (currentFragment != null) {
                currentFragment.savePagePosition();

                if (currentFragment instanceof EpgSingleFragment || fragmentStack.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof EpgSingleFragment)) {
                    AlviTraFragment.singleEpgOpen = true;
                    doNothing = TimelineFragment.pendingDetailView;
                    doNothing = EpgMagazineFragment.pendingDetail;
                    if (currentFragment instanceof EventDetailFragment) {
                        EpgSingleFragment.pendingFlag = true;
                        EpgSingleFragment.pendingEvent = currentFragment.getCurrentEvent();
                    }
                } else if (currentFragment instanceof TimerEditFragment) {
                    // The timer editor keeps its fields and marks the conflict check as done, so
                    // it reopens with the same input.
                    TimerEditFragment.timerConflictChecked = true;
                    ((TimerEditFragment) currentFragment).saveTimerFields();
                } else if (currentFragment instanceof AutoTimerEditFragment2) {
                    AutoTimerEditFragment2.isLocked = true;
                    ((AutoTimerEditFragment2) currentFragment).readFormIntoTimer();
                } else if (currentFragment instanceof SearchRequestEditFragment) {
                    SearchRequestEditFragment.isReadOnly = true;
                } else if (fragmentStack.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof AlviTraFragment)) {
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
                } else if (fragmentStack.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof TimerFragment)) {
                    if (currentFragment instanceof EventDetailFragment) {
                        TimerFragment.reloadOnResume = true;
                        TimerFragment.pendingTimer = currentFragment.getCurrentEvent();
                    }
                } else if (fragmentStack.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof MovieFragment)) {
                    if (currentFragment instanceof EventDetailFragment) {
                        MovieFragment.pendingRefresh = true;
                        MovieFragment.pendingRequest = currentFragment.getCurrentEvent();
                    }
                } else if (fragmentStack.stream().filter(Objects::nonNull).anyMatch(fr -> fr instanceof PlayerOverlayFragment)) {
                    if (currentFragment instanceof PlayerOverlayFragment) {
                        PlayerOverlayFragment.stateSaved = true;
                    }
                }
            } else {
                // Without a current fragment the page's tagged fragment is looked up and stored as
                // current.
                currentFragment = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());

                boolean nothing = currentFragment instanceof TimelineFragment;
            }
        }

    }

    @Override
    public final void onStop() {
        super.onStop();

        // Marks configuration changes so the next onResume does not start autostart playback
        // again.
        if (isChangingConfigurations()) {
            changingConfigurations = true;
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with Home re-arms autostart for the next return.
        autostartDone = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle Permissions
        EpgController epgc = EpgController.getOrCreateInstance(this);
        // Forwards the request code, 1 for the notification request from onCreate, as
        // PERMISSION_REQUEST_FINISHED; the grant results are not passed on.
        epgc.runTask(requestCode, "PERMISSION_REQUEST_FINISHED");
    }

    @Override
    public final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        EpgController.log("MainActivity.onRestoreInstance " + this, false, false, false);
        super.onRestoreInstanceState(savedInstanceState);

        FrameLayout f = findViewById(R.id.fragmentDetail);
        // A layout without the detail frame cannot show a side pane, so detailPaneActive from the
        // previous layout is cleared.
        if (f == null) {
            if (findViewById(R.id.separatorview) != null) {
                findViewById(R.id.separatorview).setVisibility(View.GONE);
            }
            detailPaneActive = false;
        }
        EpgController.log("MainActivity.AfterOnRestoreInstance " + this, false, false, false);
    }

    /**
     * Receives EpgController events by name. Many branches post UI work through runOnUiThread and
     * so work from any thread; others, such as POWERSTATE_AVAILABLE and INVALIDATE_OPTIONS_MENU,
     * touch views directly and need the UI thread.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if ("TV_CAST_DEVICE_STATE".equals(propertyChangeEvent.getPropertyName())) {
            Objects.toString(propertyChangeEvent.getNewValue());

            // The new value must be a Boolean; it sets Cast readiness and, when true, rebuilds the
            // menu so onCreateOptionsMenu shows the cast icon.
            CastManager.getInstance(this, null).ready = (Boolean) propertyChangeEvent.getNewValue();

            if ((boolean) propertyChangeEvent.getNewValue()) {
                invalidateOptionsMenu();
            }
        } else if ("STREAM_PLAYER".equals(propertyChangeEvent.getPropertyName())) {

            // Launch video activity
            Intent intent = new Intent(this, VideoActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The new value is a list of 13 strings in fixed order: title, url, type, service ref,
            // service name, duration, start, end, next title, bouquet, transcode, initial url and
            // progress; index 1 also becomes the intent data.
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
            // Opens the picker for a local video, suggesting the downloads folder from Android O
            // on; the choice returns with request code 3 and plays in VideoActivity.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "");
            }
            startActivityForResult(intent, 3);

        } else if ("ALARM_CHANGED_TIME".equals(propertyChangeEvent.getPropertyName())) {
            long when = (long) propertyChangeEvent.getNewValue();
            // Reschedules the update alarm with the new time and the stored flag and interval; the
            // interval and check branches below do the same for their own value.
            AlarmManagerReceiver.scheduleAlarm(this, PreferencesManager.getInstance().getBoolean2("check_dataupdate", false), PreferencesManager.getInstance().getString2("update_interval", "0"), when, false);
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
                    // The sheet is closed first and the chosen bouquet applied to the current
                    // fragment or the page's tagged one.
                    if (bottomSheet != null) {
                        bottomSheet.dismiss();
                    }

                    ContentFragment currentFragment2 = currentFragment;
                    if (currentFragment2 == null) {
                        currentFragment2 = (ContentFragment) getFragmentManager().findFragmentByTag(MainActivity.getDrawerItemName());
                    }
                    if (currentFragment2 == null) {
                        return;
                    }

                    ServiceBouquet newBouquet = (ServiceBouquet) propertyChangeEvent.getNewValue();
                    // setBouquet receives the original bouquet before the all-bouquet ids are
                    // turned into null below.
                    currentFragment2.setBouquet(newBouquet);
                    // True only for ALL_RADIO, so zap and picon views can tell the radio list from
                    // the TV list after both become null.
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
            // Cached date formats are rebuilt with the new time format on next use.
            EpgDatabaseHelper.clearCachedFormats();
        } else if ("ALARM_CHANGED_INTERVAL".equals(propertyChangeEvent.getPropertyName())) {
            String interval = (String) propertyChangeEvent.getNewValue();
            AlarmManagerReceiver.scheduleAlarm(this, PreferencesManager.getInstance().getBoolean2("check_dataupdate", false), interval, PreferencesManager.getInstance().getLong2("update_time", 0l), false);

        } else if ("ALARM_CHANGED_CHECK".equals(propertyChangeEvent.getPropertyName())) {
            boolean check = (boolean) propertyChangeEvent.getNewValue();
            AlarmManagerReceiver.scheduleAlarm(this, check, PreferencesManager.getInstance().getString2("update_interval", "0"), PreferencesManager.getInstance().getLong2("update_time", 0l), false);
        } else if ("SHOW_MOVIE_PROGRESS_DIALOG".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored in the static field so LOCATIONS_CHANGED or ViewSettingsTask can
                    // dismiss it.
                    progressDialog = EpgController.getOrCreateInstance(MainActivity.this).showProgressDialog(MainActivity.this, R.string.adding_directories_content);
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
            // Refreshes the header and then the power spinner again; updateDrawerHeader already
            // ends with setupPowerSpinner, so the adapter is replaced twice.
            updateDrawerHeader();
            setupPowerSpinner();

        } else if ("POWER_TASK_FINISHED".equals(propertyChangeEvent.getPropertyName())) {
            // After a power change the automatic profile check runs again.
            AutoProfileSwitch.getInstance(this).checkAndAutoSwitchProfile();
        } else if ("RESTART_ACTIVITY".equals(propertyChangeEvent.getPropertyName())) {
            EpgController.getOrCreateInstance(this);
            EpgController.restartApplication(this);
        } else if ("RECREATE_ACTIVITY".equals(propertyChangeEvent.getPropertyName())) {
            // Caches and list caches are cleared before recreate so the new instance builds its
            // lists from scratch.
            EpgController.getOrCreateInstance(this).clearCaches();
            EpgController.getOrCreateInstance(this).runTask(null, "CLEAR_LIST_CACHE");
            EpgController.getOrCreateInstance(this).runTask(null, "VIEWSETTINGS_CHANGED");

            recreate();

        } else if ("VIEWSETTINGS_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            // Every cached pager and adapter is dropped so lists are rebuilt with the new view
            // settings on next display.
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
                // The snackbar is shown by a ViewTask on the current fragment's view; without a
                // current fragment the message is dropped.
                ViewTask viewTask = new ViewTask("Snackbar" + UUID.randomUUID().toString(), snackbar.text, getCurrentFragment(true).getView(), snackbar.length, snackbar.action);
                TaskManager.getInstance(this).addTask(viewTask);
            }
        } else if ("SNACKBAR_ACTION_TIMER".equals(propertyChangeEvent.getPropertyName())) {
            // Jumps to the timer page by mapping TimerFragment back to its index, 5.
            int idx = getFragmentTypeForClass(TimerFragment.class.getName());
            selectDrawerItem(idx, false, false);
        } else if ("SNACKBAR_ACTION_OFFLINE".equals(propertyChangeEvent.getPropertyName())) {
            // The offline snackbar action clears offlineMode and opens the profile dialog.
            offlineMode = false;
            showProfileDialog();
        } else if ("PROFILE_CHANGE_REQUESTED".equals(propertyChangeEvent.getPropertyName())) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(R.string.switching_profile);
            }
        } else if ("DRAWER_ITEM_CLICKED".equals(propertyChangeEvent.getPropertyName())) {
            int id = (Integer) propertyChangeEvent.getNewValue();
            // Drawer clicks from initialize arrive here with the page index; searchBack true
            // leaves the fragment swap to onDrawerClosed.
            selectDrawerItem(id, true, true);
        } else if ("PROFILE_SEARCHING".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new MainActivityChipTask(this, 1));
        } else if ("PROFILE_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            // The toast appears only when excludeBouquets and showProfileToast are both set.
            if (EpgController.excludeBouquets && showProfileToast) {
                String message = "Profile activated";
                if (propertyChangeEvent.getNewValue() != null) {
                    message = "Profile changed: " + propertyChangeEvent.getNewValue();
                }
                try {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }

            // Offline mode shows the event value as subtitle. Online, profile id 0 starts
            // MainActivityProgressTask and other ids show the profile name; both clear
            // drawerHeaderReady.
            if (PreferencesManager.init(this).profileFlag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setSubtitle((String) propertyChangeEvent.getNewValue());
                        }
                        selectActiveProfileInSpinner();
                    }
                });
            } else {
                if (PreferencesManager.init(this).activeProfileId == 0) {
                    drawerHeaderReady = false;
                    runOnUiThread(new MainActivityProgressTask(this, 1));
                } else {
                    drawerHeaderReady = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setSubtitle(PreferencesManager.init(MainActivity.this).getActiveProfileName());
                            }
                            selectActiveProfileInSpinner();
                        }
                    });
                }
            }

        } else if ("SHOW_NAG_SCREEN_AUTOTIMER".equals(propertyChangeEvent.getPropertyName())) {

            EpgController.getOrCreateInstance(this);
            // The premium prompt is shown only in the free version.
            if (EpgController.getOrCreateInstance(this).isFreeVersion()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PremiumDialogFragment buy = new PremiumDialogFragment();
                        buy.activity = MainActivity.this;
                        try {
                            buy.show(getFragmentManager(), "fragment_buy_dialog");
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } else if ("SHOW_NAG_SCREEN_AUTOTIMER_OPENWEBIF".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fixed English message explains that the receiver's web interface does not
                    // support autotimers.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(MainActivity.this).getDialogTheme());
                    builder.setTitle(R.string.autotimer_add_failed);
                    builder.setMessage("OpenWebif 0.1.x and 0.2.x (except 0.2.9) do not support AutoTimers. Please update OpenWebif on your receiver.");
                    builder.setPositiveButton(R.string.close, null);
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                    }
                }
            });

        } else if ("INVALIDATE_OPTIONS_MENU".equals(propertyChangeEvent.getPropertyName())) {
            invalidateOptionsMenu();

        } else if ("START_DATA_UPDATE".equals(propertyChangeEvent.getPropertyName())) {

            // Start events pass mode 1 to ProgressUpdateTask and count events mode 0, here and in
            // the movie and cover branches below.
            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 1));
        } else if ("SHOW_BOTTOM_CHIP".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The chip shows the event's text and works as a back button through
                    // handleBack.
                    TextView chip = findViewById(R.id.bottomChip);
                    chip.setText((String) propertyChangeEvent.getNewValue());
                    chip.setVisibility(View.VISIBLE);
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleBack();
                        }
                    });
                }
            });
        } else if ("CLOSE_BOTTOM_CHIP".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new MainActivityChipTask(this, 0));
        } else if ("DATA_UPDATE_START_OTHER".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new MainActivityProgressTask(this, 0));
        } else if ("DATA_UPDATE_START_SERVICE".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new MainActivityProgressTask(this, 0));
        } else if ("PROGRESS_MOVIE_START".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 1));
        } else if ("PROGRESS_MOVIE_COUNT".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 0));
        } else if ("PROGRESS_COVER_START".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 1));
        } else if ("PROGRESS_COVER_COUNT".equals(propertyChangeEvent.getPropertyName())) {

            runOnUiThread(new ProgressUpdateTask(this, propertyChangeEvent, 0));
        }
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        // Titles go only to the support action bar; super.setTitle is not called.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(charSequence);
        }
    }

    /**
     * Returns true when it showed another fragment or closed a virtual folder, false when nothing
     * was left, which lets onBackPressed finish. Steps: close a recording folder, collapse a
     * side-pane detail, pop history entries, clear restore flags, then show the popped fragment or
     * the page's own.
     */
    public final boolean handleBack() {
        try {

            // A movie fragment with an open movie only refreshes that movie
            String movieFragmentName = MovieFragment.class.getName();
            // A recording page showing a virtual folder only closes that folder and keeps the
            // fragment.
            if ((getCurrentFragment(true) != null ? getCurrentFragment(true).getClass().getName().equals(movieFragmentName) : false) && ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) getCurrentFragment(true).pageHolder).getModel()).virtualFolderName != null) {

                ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) getCurrentFragment(true).pageHolder).getModel()).closeVirtualFolder();

                return true;
            }

            // No current fragment and no history: only the menu is rebuilt and false is returned.
            if (currentFragment == null && fragmentStack.size() == 0) {
                invalidateOptionsMenu();
            } else {

                if (currentFragment instanceof TimerChangeListener && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(null);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                ContentFragment nextFragment = null;
                boolean flag = false;
                // Collapse the detail pane
                if (currentFragment instanceof EventDetailFragment) {
                    // flag records that a side-pane detail was closed; popFragment is then forced
                    // to take one entry, and instead of the popped entry the page's tagged
                    // fragment is shown.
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

                ContentFragment poppedFragment = popFragment(flag);

                // The current fragment may itself be the top entry; it is skipped so back changes
                // the view.
                if (poppedFragment != null && poppedFragment.equals(currentFragment)) {
                    // If target is current fragment, get next element
                    poppedFragment = popFragment(flag);
                }

                // Skip consecutive MenuModel fragments
                if (currentFragment instanceof MenuModel) {
                    // On a one-pane layout, history [Page, S1, S2] with S2 current pops S2, then
                    // S1, and returns Page.
                    while (poppedFragment instanceof MenuModel) {
                        poppedFragment = popFragment(flag);
                    }
                }

                // Restore flags set by onSaveInstanceState are cleared so the next fragment does
                // not reopen a saved detail or editor.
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

                // After closing a side-pane detail an open search is dropped too.
                if (flag) {
                    if (getTopSearchFragment() != null) {
                        popSearchFragment();
                    }
                } else {
                    nextFragment = poppedFragment;
                }

                // First, start a transaction to display new fragment
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                if (nextFragment == null) {
                    // Nothing popped -> fall back to the fragment tagged with the current class name
                    nextFragment = (ContentFragment) getFragmentManager().findFragmentByTag(currentFragmentClassName());
                    // Back from a search whose page has no tagged fragment gets a new search
                    // fragment.
                    if (nextFragment == null && currentFragment instanceof MenuModel) {
                        nextFragment = (ContentFragment) Fragment.instantiate(this, MenuModel.class.getName());
                    }

                    // The fallback is what is already shown, so false lets the caller finish.
                    if (currentFragment != null && currentFragment.equals(nextFragment)) {
                        return false;
                    }
                }

                if (nextFragment != null) {

                    // This swap adds no FragmentManager back-stack entry; fragmentStack holds the
                    // history here.
                    transaction.replace(R.id.fragmentContainer, nextFragment);

                    currentFragment = nextFragment;
                    transaction.commit();

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        if (currentFragment instanceof ContentFragment) {
                            getSupportActionBar().setTitle(currentFragment.getTitle());
                        }
                    }

                    // Select the first drawer item when returning to the AlviTra fragment
                    if ((currentFragment instanceof AlviTraFragment) && !flag) {
                        // Returning to page 0 goes through selectDrawerItem with clear true, so
                        // the history is emptied and drawer state reset.
                        selectDrawerItem(0, true, false);
                    }

                    if (!(currentFragment instanceof EventDetailFragment) && !(currentFragment instanceof MenuModel)) {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        drawerToggle.syncState();
                    }

                    invalidateOptionsMenu();
                    if (currentFragment instanceof ContentFragment && getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(currentFragment.getTitle());
                    }

                    // Sync the drawer selection with the shown fragment
                    if (currentFragment != null && !currentFragment.equals(getFragmentManager().findFragmentByTag(currentFragmentClassName())) && !flag) {
                        // A shown fragment that is a drawer page but not the tagged one moves
                        // tabIndex and the drawer check to that page and opens it through
                        // selectDrawerItem.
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
                // No target: an empty transaction is committed and false returned.
                invalidateOptionsMenu();
            }

        } catch (Exception e) {
            EpgController.log("ERROR in handleback:" + e.getMessage(), false, false, false);
        }
        return false;
    }

    /**
     * Offers to report a crash that onCreate stored in LAST_CRASH, then clears it. The report
     * prompt appears at most once per clock hour, keyed by a dd.MM.yyyy HH string: crashes at
     * 14:05 and 14:40 the same day give one prompt. Once sendCrashLog is stored true, the report
     * goes through LicenseCheckTask without asking; stored false, nothing is sent.
     */
    public final void checkLastCrash() {
        String lastCrash = PreferencesManager.init(getApplicationContext()).getString2("LAST_CRASH", "");

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH");

        // Avoid showing the dialog twice within one hour
        if (!PreferencesManager.init(this).getString2("lastCrashTime", "").equals(formatter.format(new Date()))) {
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
            } else if (!PreferencesManager.init(this).getBoolean2("sendCrashLog", false)) {
                Logger logger = EpgController.log;
            } else {
                TaskManager
                        .getInstance(this)
                        .addTask(
                                new LicenseCheckTask(EpgController.getOrCreateInstance(this).getInstallerPackage(), isActivationNeeded(), isActivationNeeded() && EpgController.isTrustedInstaller(getApplication()),
                                        lastCrash));
            }
        }

        EpgController.logInfo("Last crash: " + lastCrash);

        // Clear last crash
        PreferencesManager.init(getApplicationContext()).putString("LAST_CRASH", "");


        // The contact dialog is for premium or trial users and skipped for crashes from
        // Context.startForegroundService().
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

    public final void handleWidgetIntent(final Intent intent) {
        // Dispatches widget and notification intents by action. Most branches mark the intent
        // Handled so later calls, e.g. onResume with getIntent(), return at once.
        EpgController.log("handleWidgetIntent " + (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("Handled")), false, false, false);

        if (intent == null || (intent.getExtras() != null && intent.getExtras().getBoolean("Handled")))
            return;

        if ("INTENT_SALE".equals(intent.getAction())) {
            try {
                // Opens the store page of the premium app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.zenrotec.dreamepg.premium")));
            } catch (Exception e) {
            }
        } else if ("de.zenrotec.dreamepg.widget.EVENT_ID".equals(intent.getAction())) {

            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                // The event is looked up by service reference and the start value as the widget
                // sent it; only the first matching row is used.
                String ref = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
                String date = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_START");

                if (ref != null) {
                    ContentFragment cf = currentFragment;
                    if (cf == null)
                        cf = (ContentFragment) getFragmentManager().findFragmentByTag(MainActivity.getDrawerItemName());
                    // Try to get Event from given ref and date
                    EpgDatabaseHelper database = EpgController.getOrCreateInstance(this).database;
                    String selection = "serviceref = \"" + EpgDatabaseHelper.escapeSqlString(ref) + "\" AND start = ?";
                    Cursor cursor = database.database.query("events", null, selection, new String[]{String.valueOf(date)}, null, null, null);
                    EpgEvent event = null;
                    try {
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            event = new EpgEvent();
                            event.sourceId = cursor.getString(cursor.getColumnIndex("currenttime"));
                            event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                            event.setShortDescription(cursor.getString(cursor.getColumnIndex("description")));
                            event.setLongDescription(cursor.getString(cursor.getColumnIndex("description_extended")));
                            event.id = cursor.getString(cursor.getColumnIndex("_id"));
                            event.parent = null;
                            event.setName(cursor.getString(cursor.getColumnIndex("servicename")));
                            event.setReference(cursor.getString(cursor.getColumnIndex("serviceref")));
                            try {
                                // A start that fails to parse leaves the event without a start.
                                event.setStart(EpgDatabaseHelper.parseDate(cursor.getString(cursor.getColumnIndex("start"))));
                            } catch (ParseException e) {
                            }
                            event.setDurationMinutes(cursor.getString(cursor.getColumnIndex("duration")));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (event != null) {
                        EpgController.log("MainActivity.handleWidgetIntent Show event: " + event.getTitle() + " for date: " + date, false, false, false);
                        cf.showDetailEpgView(this, event, null, null, false, false);
                    } else {
                        EpgController.log("MainActivity.handleWidgetIntent No Event found for " + date, false, false, false);
                    }

                }
            }


        } else if ("de.zenrotec.dreamepg.widget.STREAM_SERVICE".equals(intent.getAction())) {

            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                EpgController.log("MainActivity.handleWidgetIntent Stream", false, false, false);
                String ref = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF");

                if (ref != null) {

                    // CURRENT streams what the receiver shows; otherwise the service is found by
                    // name. The activity closes after starting unless transcoding is on with
                    // transcoding_behaviour 1.
                    if ("CURRENT".equals(ref)) {
                        EpgController.getOrCreateInstance(this).startStream(null, this);
                        if (!(PreferencesManager.init(this).getBoolean2("transcoding_enabled", false)) ||
                                (PreferencesManager.init(this).getIntForProfile(0, "transcoding_behaviour") != 1)) {
                            finish();
                        }
                    } else {
                        ServiceEntry selectedChannel = null;
                        selectedChannel = EpgController.getOrCreateInstance(this).findServiceByName(null, ref);

                        EpgController.getOrCreateInstance(this).startStream(selectedChannel, this);

                        if (!(PreferencesManager.init(this).getBoolean2("transcoding_enabled", false)) ||
                                (PreferencesManager.init(this).getIntForProfile(0, "transcoding_behaviour") != 1)) {
                            finish();
                        }

                    }
                }
            }


        } else if ("DOWNLOAD".equals(intent.getAction())) {

            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
                alert.setTitle(R.string.cancel_download_title);
                alert.setMessage(R.string.cancel_download_msg);

                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming cancels the notification with the intent's ID, stops the
                        // running move task, empties the queue and stops DownloadService.
                        TaskManager.cancelNotification(intent.getExtras().getInt("ID"));

                        TaskManager taskManager = TaskManager.getInstance(MainActivity.this);
                        EpgController.log("Taskmanager: Cancelling downloads", false, false, false);
                        try {
                            EpgController.bouquetsLoading = true;
                            AsyncTask currentTask = taskManager.moveTaskRunner;
                            if (currentTask != null) {
                                taskManager.moveTasksRunning = false;
                                currentTask.cancel(true);
                            }
                        } catch (Exception e) {
                        }
                        taskManager.backgroundMoveTasks.clear();
                        try {
                            stopService(new Intent(Objects.requireNonNull(MainActivity.this), DownloadService.class));
                        } catch (Exception e) {
                        }

                    }
                });

                alert.setNegativeButton(R.string.no, null);
                Dialog d = alert.create();
                try {
                    d.show();
                } catch (Exception e) {
                }
            }

        } else if ("DOWNLOAD_OPEN".equals(intent.getAction())) {
            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                try {

                    Intent newintent = new Intent(Intent.ACTION_VIEW);
                    Uri intentUri = null;
                    // FILENAME is parsed as the video URI; the recording found by title supplies
                    // service reference and name, which stay empty when none is stored.
                    intentUri = Uri.parse(intent.getExtras().getString("FILENAME"));

                    newintent.setDataAndType(intentUri, "video/*");

                    String movie = intent.getStringExtra("title");
                    String event = intent.getStringExtra("file");

                    EpgEvent current2 = EpgController.getOrCreateInstance(this).database.findMovie(movie, null);
                    String serviceref2 = "", servicename2 = "";
                    if (current2.getReference() != null) {
                        serviceref2 = current2.getReference();
                        servicename2 = current2.name;
                    }

                    DreamEpgConnection.getInstance().startStreamPlayer(newintent, this, movie, event, serviceref2, event, current2, false, null, servicename2, null, false);


                } catch (Exception e) {
                    EpgController.log(e.getMessage(), false, false, false);
                }
            }
        } else if ("DATAUPDATE".equals(intent.getAction())) {
            try {

                // Only an update that is running offers to cancel; the intent is marked handled
                // either way.
                if (BackgroundService.updating) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
                    alert.setTitle(R.string.cancel_update);
                    alert.setMessage(R.string.cancel_update2);
                    alert.setPositiveButton(R.string.yes, new StopServiceClickListener(MainActivity.this));
                    alert.setNegativeButton(R.string.no, new EmptyClickListener());
                    alert.create().show();
                }
                intent.putExtra("Handled", true);
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }

        } else if ("INTENT_SEARCHREQUEST".equals(intent.getAction())) {
            try {

                // Switches to page 10 and, depending on what it shows, loads the request named by
                // the title extra into the detail or opens it as a detail.
                ContentFragment cf = selectDrawerItem(10, false, false);
                if (cf instanceof SearchRequestDetailFragment) {
                    SearchQuery current = EpgController.getOrCreateInstance(this).database.findAutoTimerByName(intent.getStringExtra("title"));
                    ((SearchRequestDetailFragment) cf).setSearchQuery(current);
                    ((SearchRequestDetailFragment) cf).refreshView();
                } else if (cf instanceof PlayerOverlayFragment) {
                    EpgController.log("Search request intent title: " + intent.getStringExtra("title"), false, false, false);
                    EpgController.log("Search request intent title2: " + intent.getStringExtra("title2"), false, false, false);
                    SearchQuery current = EpgController.getOrCreateInstance(this).database.findAutoTimerByName(intent.getStringExtra("title"));
                    if (current != null)
                        EpgController.log("Search request found " + current.title3, false, false, false);
                    cf.showDetailEpgView(this, current, null, null, true, false);
                }
                intent.putExtra("Handled", true);
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }
        } else if ("INTENT_TIMER".equals(intent.getAction())) {
            EpgController.log("Timer intent", false, false, false);
            if (intent.getExtras() != null) {
                try {
                    // Opens the timer page and its editor for timerid: first through
                    // activeTimersById, then by comparing computeKey() as a string, so timerid
                    // 1234 matches a key of 1234. A missing extra reads 0.
                    ContentFragment cf = selectDrawerItem(5, false, false);
                    if (cf instanceof TimerFragment) {
                        String id;
                        id = "" + intent.getExtras().getInt("timerid");
                        EpgController.log("Timer intent ID: " + id, false, false, false);

                        AutoTimer current = (AutoTimer) EpgController.activeTimersById.get(Integer.valueOf(id));
                        if (current == null) {
                            for (Object item : EpgController.getOrCreateInstance(this).getTimerList()) {
                                AutoTimer timer = (AutoTimer) item;
                                String tKey = String.valueOf(timer.computeKey());
                                if (tKey.equals(id)) {
                                    EpgController.log("Timer fallback found", false, false, false);
                                    current = timer;
                                    break;
                                }
                            }
                        }

                        if (current != null) {
                            EpgEvent current2 = current.toTimer();
                            EpgController.log("Timer event: " + current2, false, false, false);
                            cf.showTimerEditor(this, false, current2);
                        }


                    }
                    intent.putExtra("Handled", true);
                } catch (Exception e) {
                    EpgController.log(e.getMessage(), false, false, false);
                }
            }
        } else if ("INTENT_TIMER_HIDE".equals(intent.getAction())) {
            EpgController.log("Timer hide intent", false, false, false);

            try {
                String id;
                // The timer id doubles as the notification id cancelled below.
                id = "" + intent.getExtras().getInt("timerid");
                EpgController.log("Timer hide id " + id, false, false, false);

                AutoTimer current = (AutoTimer) EpgController.activeTimersById.get(Integer.valueOf(id));
                if (current == null) {
                    EpgController.log("Timer null, searching fallback: " + EpgController.getOrCreateInstance(this).getTimerList().size() + "/" + id, false, false, false);
                    for (Object item : EpgController.getOrCreateInstance(this).getTimerList()) {
                        AutoTimer timer = (AutoTimer) item;
                        String tKey = String.valueOf(timer.computeKey());
                        if (tKey.equals(id)) {
                            EpgController.log("Timer fallback found", false, false, false);
                            current = timer;
                            break;
                        }
                    }

                }
                if (current != null) {
                    // Hidden timers are excluded by key before the alarms are updated.
                    EpgController.getOrCreateInstance(this).excludedTimerIds.add(Integer.valueOf(current.computeKey()));
                }


                if (id != null) {
                    EpgController.log("Timer hide intent ID: " + id, false, false, false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(Integer.parseInt(id));
                }

                EpgController.getOrCreateInstance(this).updateTimerAlarms(Integer.parseInt(id));

                handleBack();


                intent.putExtra("Handled", true);
                // The activity closes after hiding, since this intent only serves the
                // notification.
                finish();
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }


        }
    }

	/**
	 * Builds the screen and runs one-time checks in order: controller, window, notification
	 * channels, theme, screen receiver, event listener, layout and drawer; then license and rating
	 * prompts, version migrations and changelog, the first page, the update alarm and the daily
	 * version check. The theme is applied before setContentView, as views take their style when
	 * inflated.
	 */
	public final void initialize(Bundle savedInstanceState) {

		PreferencesManager.init(this).getBoolean2("check_crash_report", false);

		/*
		 * If not made the instance yet, it will create and assign to mInstance.
		 */
		EpgController.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// The window draws its own system-bar background.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// Notification channels exist from Android O on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			EpgController.getInstance(this).initNotificationChannels(this);
		}

		currentFragment = null;

		// Fragments reach the activity through this static field.
		ContentFragment.mainActivity = this;

		// Set theme
		EpgController.getInstance(this).applyTheme(this);

		// Register for screen on/off broadcasts
		try {
			final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);
			this.appSettings = new ScreenStateReceiver();
			this.registerReceiver(this.appSettings, theFilter);
		} catch (Exception e) {

		}

		DreamEpgConnection.getInstance().resources = getResources();

		// From here on EpgController events reach propertyChange; onDestroy removes the listener.
		EpgController.getInstance(this).addPropertyListener(this);

		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setTitle(null);

		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);
		navigationView.setCheckedItem(getDrawerItemId(MainActivity.tabIndex));

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
				// Maps each drawer item to its page index; unknown items, including the overview
				// item, map to 0.
				menuItem.setChecked(true);
				EpgController dataManager = EpgController.getInstance(MainActivity.this);

				// Map the drawer entry to its page index
				int index;
				switch (menuItem.getItemId()) {
					case R.id.drawer_bouquet:
						index = 11;
						break;
					case R.id.drawer_control:
						index = 6;
						break;
					case R.id.drawer_feedback:
						index = 17;
						break;
					case R.id.drawer_help:
						index = 18;
						break;
					case R.id.drawer_info:
						index = 15;
						break;
					case R.id.drawer_magazine:
						index = 3;
						break;
					case R.id.drawer_message:
						index = 13;
						break;
					case R.id.drawer_movie:
						index = 4;
						break;
					case R.id.drawer_nowplaying:
						index = 7;
						break;
					case R.id.drawer_screenshot:
						index = 12;
						break;
					case R.id.drawer_searchrequest:
						index = 10;
						break;
					case R.id.drawer_settings:
						index = 16;
						break;
					case R.id.drawer_signal:
						index = 14;
						break;
					case R.id.drawer_single:
						index = 1;
						break;
					case R.id.drawer_stream:
						index = 9;
						break;
					case R.id.drawer_timeline:
						index = 2;
						break;
					case R.id.drawer_timer:
						index = 5;
						break;
					case R.id.drawer_zap:
						index = 8;
						break;
					default:
						index = 0;
						break;
				}
				// The click goes through the controller, so the DRAWER_ITEM_CLICKED branch of
				// propertyChange does the selection.
				dataManager.runTask(index, "DRAWER_ITEM_CLICKED");

				// Close the navigation drawer
				drawerLayout.closeDrawers();
				return true;
			}

		});

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				// Open selected item
				MainActivity.this.invalidateOptionsMenu();

				// A different page picked while open is shown once the drawer has closed.
				if (MainActivity.lastNavItem != MainActivity.currentPage) {
					showFragment(MainActivity.currentPage, false);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Update option menu
				MainActivity.this.invalidateOptionsMenu();

				// Check the automatic profile every second
				AutoProfileSwitch profileSwitch = AutoProfileSwitch.getInstance(MainActivity.this);
				// Each opening schedules another one-second ProfileSwitchTimerTask.
				Timer timer = new Timer();
				try {
					timer.schedule(new ProfileSwitchTimerTask(profileSwitch, timer), 1000, 1000);
				} catch (Exception e) {
					EpgController.logException("Exception in delayed task", e);
				}

			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);

				// STATE_SETTLING occurs when the drawer starts settling, open or closed, so the
				// header is refreshed before it comes into view.
				if (newState == DrawerLayout.STATE_SETTLING) {
					MainActivity.this.updateDrawerHeader();
				}
			}
		};

		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		if (getSupportActionBar() != null) {
			// Enable the Up button
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		EpgController.getInstance(this);

		try {
			Calendar calendar = Calendar.getInstance();
			int i = new Random().nextInt(25);
			calendar = Calendar.getInstance();
			((Calendar) calendar).set(Calendar.YEAR, 2016);
			((Calendar) calendar).set(Calendar.MONTH, 3);
			((Calendar) calendar).set(Calendar.DAY_OF_MONTH, i + 5);
		} catch (Exception e) {

		}

		boolean setupDone = runSetupMigration();

		// v1200 marks the current migration as done; v350 and v500 group older keys, and
		// oldVersionFound is any of them without v1200. updateVersion8 is true only when none of
		// v600, v740 and v700 is set.
		boolean v1200 = PreferencesManager.getInstance().getBoolean2("v1200", false);

		boolean v350 = PreferencesManager.getInstance().getBoolean2("v350", false) ||
				PreferencesManager.getInstance().getBoolean2("v353", false) ||
				PreferencesManager.getInstance().getBoolean2("v400", false) ||
				PreferencesManager.getInstance().getBoolean2("v402", false) ||
				PreferencesManager.getInstance().getBoolean2("v405", false) ||
				PreferencesManager.getInstance().getBoolean2("v410b", false) ||
				PreferencesManager.getInstance().getBoolean2("v420", false) ||
				PreferencesManager.getInstance().getBoolean2("v421", false) ||
				PreferencesManager.getInstance().getBoolean2("v440", false);

		boolean v500 = v350 || (PreferencesManager.getInstance().getBoolean2("v500", false) && !v1200);

		boolean oldVersionFound = !v1200 && (v500
				|| PreferencesManager.getInstance().getBoolean2("v510c", false)
				|| PreferencesManager.getInstance().getBoolean2("v520", false)
				|| PreferencesManager.getInstance().getBoolean2("v530", false)
				|| PreferencesManager.getInstance().getBoolean2("v532", false)
				|| PreferencesManager.getInstance().getBoolean2("v540", false));

		boolean updateVersion74 = !PreferencesManager.getInstance().getBoolean2("v740", false);
		boolean updateVersion8e = !PreferencesManager.getInstance().getBoolean2("v8e", false);

		boolean updateVersion8 = !PreferencesManager.getInstance().getBoolean2("v600", false);

		updateVersion8 = updateVersion8 && updateVersion74;
		updateVersion8 = updateVersion8 && !PreferencesManager.getInstance().getBoolean2("v700", false);
		// migrateIpMac copies the global MAC and IP into every profile for installs with those
		// older keys.
		boolean migrateIpMac = oldVersionFound && updateVersion8;
		boolean rebuildPiconDirs = v500 && updateVersion8;

		boolean updateVersion12 = !PreferencesManager.getInstance().getBoolean2("v1200", false);

		if (setupDone) {

			try {
				// Free builds need no activation and are marked validated; others are validated
				// only with a trusted installer, else valid stays false.
				boolean activationNeeded = isActivationNeeded();

				boolean valid = true;

				try {
					if (!PreferencesManager.init(this).getBoolean2("validated", false)) {
						boolean installerOk = EpgController.getInstance(this).isTrustedInstaller(this.getApplication());
						if (!activationNeeded)
							PreferencesManager.init(this).putBoolean("validated", true);
						else if (installerOk)
							PreferencesManager.init(this).putBoolean("validated", true);
						else
							valid = false;
					}
				} catch (Exception e3) {
				}

				try {
					// An unvalidated install updated more than three days ago gets a
					// non-cancelable premium dialog after a fixed cutoff.
					if (!valid && !EpgController.getInstance(this).darkDialog && !EpgController.getInstance(this).busy) {
						Date dateInst;

						try {
							PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
							long installed = info.lastUpdateTime;
							dateInst = new Date(installed);
						} catch (Exception e) {
							dateInst = new Date();
						}

						// Installed or updated more than three days ago
						if (dateInst.getTime() < new Date().getTime() - 259200000L) {
							SimpleDateFormat formatter4 = new SimpleDateFormat("dd.MM.yyyy");
							Date date2Inst = formatter4.parse("15.01.2017");
							if (new Date().after(date2Inst)) {
								PremiumDialogFragment buy = new PremiumDialogFragment();
								buy.activity = this;
								buy.showInstallMessage = !EpgController.getInstance().busy;

								try {
									buy.setCancelable(false);
									buy.show(getFragmentManager(), "fragment_buy_dialog");
								} catch (Exception ex) {

								}
							}

						}
					}

					// Paid builds other than the two store variants checked ask for a rating once
					// count reaches 10; rated is stored first so it shows once.
					if (!EpgController.getInstance(this).isFreeVersion() &&
							!EpgController.getInstance(this).isAmazonType() &&
							!EpgController.getInstance(this).isHuaweiType()) {
						try {
							if (PreferencesManager.init(this).getIntForProfile(0, "count") >= 10
									&& !PreferencesManager.init(this).getBoolean2("rated", false)) {

								PreferencesManager.init(this).putBoolean("rated", true);

								RateDialogFragment rate = new RateDialogFragment();
								rate.activity = this;
								rate.show(getFragmentManager(), "fragment_rate_dialog");
							}
						} catch (Exception ex) {

						}
					}

					boolean showFree = PreferencesManager.init(this).getBoolean2("free_asked", false);

					// The free-version prompt shows once per install through free_asked and once
					// per process through freeDialogShown.
					if (EpgController.getInstance(this).isFreeVersion() && !showFree && !freeDialogShown) {
						PremiumDialogFragment buy = new PremiumDialogFragment();
						buy.activity = this;

						try {
							buy.show(getFragmentManager(), "fragment_buy_dialog");
						} catch (Exception e) {

						}

						try {

							freeDialogShown = true;
							PreferencesManager.init(this).putBoolean("free_asked", true);

						} catch (Exception e) {

						}

					} else if (!EpgController.getInstance(this).isFreeVersion() && !freeDialogShown) {

						// A paid build that finds the free app installed shows a note, at most
						// once per process.
						if (EpgController.getInstance(this).isPackageInstalled(
								"de.zenrotec.dreamepg.free")) {

							int dlgTheme = EpgController.getInstance(this).getThemeResId();
							AlertDialog.Builder builder = new AlertDialog.Builder(this, dlgTheme);
							builder.setTitle(R.string.free_version_installed_title);
							builder.setMessage(R.string.free_version_installed_msg);

							builder.setPositiveButton(R.string.close, null);
							AlertDialog dialog = builder.create();
							dialog.show();

						}

						freeDialogShown = true;

					}

				} catch (Exception e) {

				}

			} catch (Exception e4) {

			}

			if (!EpgController.getInstance(this).isFreeVersion()) {
				SimpleDateFormat formatter3 = new SimpleDateFormat("dd.MM.yyyy");

				try {

					// lastLicenseCheck is stored on first run; later a stored date is compared at
					// midnight, so the check runs from the same weekday one week later.
					if (PreferencesManager.init(this).getString2("lastLicenseCheck", "").equals(""))
						PreferencesManager.init(this).putString("lastLicenseCheck", formatter3.format(new Date()));
					else {

						Date dateLic = formatter3.parse(PreferencesManager.init(this).getString2("lastLicenseCheck",
								formatter3.format(new Date())));

						// Check the license once a week
						boolean check = ((new Date().getTime() - dateLic.getTime()) > 604800000L);

						if (check) {
							PreferencesManager.init(this).putString("lastLicenseCheck", formatter3.format(new Date()));

							// The store variants and version C check with true; other builds check
							// with false only without a trusted installer.
							if (EpgController.getInstance(this).isAmazonType() || EpgController.getInstance(this).isHuaweiType() || EpgController.getInstance(this).isVersionC())
								TaskManager.getInstance(this).addTask(new LicenseCheckTask(true));
							else if (!EpgController.getInstance(this).isTrustedInstaller(getApplication()))
								TaskManager.getInstance(this).addTask(new LicenseCheckTask(false));
						}
					}
				} catch (Exception e) {

				}

			}

		}

		if (!setupDone) {
			// A fresh install sets the current migration markers so the later migrations never
			// run, then the wizard takes over.
			PreferencesManager.getInstance().putBoolean("v1200", true);

			PreferencesManager.getInstance().putBoolean("picon_update_themes_done", true);
			PreferencesManager.getInstance().putBoolean("movies_grouped", true);

			resetToWizard();
		} else if (updateVersion12 && !EpgController.getInstance(this).isVersionB()) {
			// First start past the v1200 point, not for the B variant: markers are set, defaults
			// filled, migrations run and the changelog shown.
			PreferencesManager.getInstance().putBoolean("v620", true);
			PreferencesManager.getInstance().putBoolean("v1200", true);
			PreferencesManager.getInstance().putBoolean("autoBackup", true);

			EpgController.log("SHOW CHANGELOG: 800", false, false, false);
			int dlgTheme = EpgController.getInstance(this).getThemeResId();
			AlertDialog.Builder builder = new AlertDialog.Builder(this, dlgTheme);

			// An unset timezone is filled with the device zone for all profiles.
			if (PreferencesManager.init(this).getString2("timezone", "").length() == 0) {
				final TimeZone tz = TimeZone.getDefault();
				PreferencesManager.getInstance().putStringForAllProfiles("timezone", tz.getID());
			}

			if (rebuildPiconDirs && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				EpgController.getInstance(this);

			}

			if (v350) {
				// Old start-tab values shift: above 12 by 3, 11 and 12 by 2; 11 becomes 13 and 13
				// becomes 16.
				int s = Integer.parseInt(PreferencesManager.init(this).getString2("starttab", "0"));
				if (s > 10)
					if (s > 12)
						PreferencesManager.init(this).putString("starttab", "" + (s + 3));
					else
						PreferencesManager.init(this).putString("starttab", "" + (s + 2));
			}

			if (migrateIpMac) {
				String mac = PreferencesManager.init(this).getPrefs().getString("MAC", "");
				String ip = PreferencesManager.init(this).getPrefs().getString("IP", "");

				if (mac != null && mac.length() > 0 && ip != null && ip.length() > 0) {
					PreferencesManager.init(this).putStringForAllProfiles("MAC", mac);
					PreferencesManager.init(this).putStringForAllProfiles("IP", ip);
				}
				TaskManager.getInstance(this).addTask(new DeviceInfoTask());

			}

			if (updateVersion8) {
				// Drops the webif key and the font and size keys of timeline and magazine, and
				// refreshes device info.
				PreferencesManager.getInstance().remove("webif");
				TaskManager.getInstance(this).addTask(new DeviceInfoTask());

				PreferencesManager.init(this).remove("timeline_font");
				PreferencesManager.init(this).remove("magazine_font");
				PreferencesManager.init(this).remove("magazine_height");
				PreferencesManager.init(this).remove("magazine_width");
				PreferencesManager.init(this).remove("timeline_height");

			}
			if (updateVersion8)
				TaskManager.getInstance(this).addTask(new GenericTask("Remove duplicate movies", 4));

			if (updateVersion74)
				TaskManager.getInstance(this).addTask(
						new BouquetRefreshTask("Bouquet update", 3, false, false));

			if (updateVersion8e) {

				// Writes FTP and path defaults into every profile: picon source, recording and
				// trash folders, picon folder, user, empty password, host from the internal host
				// and port 21.
				if (PreferencesManager.init(this).getBoolean2("check_usepicons", false) && !PreferencesManager.init(this).getBoolean2("ftp_disabled", false))
					PreferencesManager.init(this).putBoolean("use_receiver", true);
				else
					PreferencesManager.init(this).putBoolean("use_receiver", false);

				String dm = EpgController.getInstance(this).getMovieLocation(PreferencesManager.init(this).getString2("edittext_movie_dir", "/hdd/movie"));
				PreferencesManager.init(this).putStringForAllProfiles("edittext_movie_dir", dm);
				dm = PreferencesManager.init(this).getString2("edittext_trash_dir", "/media/hdd/movie/.Trash");
				PreferencesManager.init(this).putStringForAllProfiles("edittext_trash_dir", dm);

				dm = "/usr/share/enigma2/picon";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_picon_dir", dm);

				dm = "root";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_user_ftp", dm);

				dm = "";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_password_ftp", dm);

				dm = PreferencesManager.init(this).getString2("edittext_host_internal", "");
				PreferencesManager.init(this).putStringForAllProfiles("edittext_host_ftp", dm);

				dm = "21";
				PreferencesManager.init(this).putStringForAllProfiles("edittext_portftp", dm);

				// Without picons the picon update question is asked, with MultiActionClickListener
				// mode 0 on Yes.
				if (!PreferencesManager.init(this).getBoolean2("check_usepicons", false)) {

					int dlgTheme2 = EpgController.getInstance(this).getThemeResId();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(this, dlgTheme2);

					builder2.setTitle(R.string.picon_update_title);
					builder2.setMessage(R.string.picon_update_msg);
					builder2.setPositiveButton(R.string.yes, new MultiActionClickListener(0, this));
					builder2.setNegativeButton(R.string.no, null);
					AlertDialog dialog2 = builder2.create();
					try {
						dialog2.show();
					} catch (Exception e) {

					}
				}
			}

			if (!PreferencesManager.getInstance().getBoolean2("picon_update_themes_done", false)) {
				PreferencesManager.getInstance().putBoolean("picon_update_themes_done", true);

				// The flag is set before downloading, so the per-bouquet picon downloads are
				// queued once, and only when picons are wanted and not taken from the receiver.
				if (PreferencesManager.init(this).getBoolean2("check_usepicons", true) && PreferencesManager.init(this).getBoolean2("download_picons", true) && !PreferencesManager.init(this).getBoolean2("use_receiver", false)) {
					EpgController.getInstance(this).clearDatabaseCaches();

					for (ServiceBouquet bq : (ArrayList<ServiceBouquet>) (ArrayList) EpgController.getInstance(this).getBouquets()) {
						TaskManager.getInstance(this).addTask(
								new PiconDownloadTask("Picon Download bouquet " + bq.title, bq, 0));
					}
				}

			}

			if (!PreferencesManager.getInstance().getBoolean2("theme_auto_default", false)) {
				PreferencesManager.getInstance().putBoolean("theme_auto_default", true);

				boolean isDark = EpgController.getInstance(this).isDarkSkin();

				if (!isDark) {
					PreferencesManager.init(this).putString("theme_id_type", "auto");
				}

				// textsize 0 becomes 1 and 1 becomes 2; an unset value reads -2 and is kept.
				if (PreferencesManager.init(this).getInteger(-2, "textsize") == 0)
					PreferencesManager.init(this).putInt(1, "textsize");
				else if (PreferencesManager.init(this).getInteger(-2, "textsize") == 1)
					PreferencesManager.init(this).putInt(2, "textsize");

			}

			if (!PreferencesManager.getInstance().getBoolean2("movies_grouped", false)) {
				PreferencesManager.getInstance().putBoolean("movies_grouped", true);

				TaskManager.getInstance(this).addTask(new UpdateMovieGroupsTask());

			}

			ChangelogDialog cl = new ChangelogDialog(this);

			try {
				AlertDialog ad = cl.createDialog(this, true);
				ad.show();
			} catch (Exception e) {

			}

		}

		if (setupDone) {

			// The consent key checked depends on alarmsSuspended.
			if (!PreferencesManager.init(this).getBoolean2(EpgController.getInstance(this).alarmsSuspended ? "data_policy_consent" : "data_policy_checked", false)) {
				EpgController.getInstance(this).showDataDialog(this, true);

			}

			if (!PreferencesManager.getInstance().getBoolean2("remove_duplicate_movies", false)) {
				PreferencesManager.getInstance().putBoolean("remove_duplicate_movies", true);
				TaskManager.getInstance(this).addTask(new GenericTask("Remove duplicate movies", 4));
			}

		}

		// A restored instance keeps its saved tab; a fresh start uses the starttab preference
		// parsed as an int.
		if (savedInstanceState != null) {
			MainActivity.tabIndex = savedInstanceState.getInt("tabIndex");
		} else {
			MainActivity.tabIndex = Integer.parseInt(PreferencesManager.init(this).getString2("starttab", "0"));
		}

		currentPage = tabIndex;
		navigationView.setCheckedItem(getDrawerItemId(currentPage));

		// The first page is shown without clearing history.
		showFragment(currentPage, false);

		AlarmManagerReceiver.scheduleAlarm(
				this,
				PreferencesManager.getInstance().getBoolean2("check_dataupdate", false),
				PreferencesManager.getInstance().getString2("update_interval",
						"0"),
				PreferencesManager.getInstance().getLong2("update_time", 0L),
				false);

		if (setupDone) {
			SimpleDateFormat formatter3 =
					new SimpleDateFormat("dd.MM.yyyy");

			try {
				// update_required forces a version check on every start; otherwise a check runs on
				// the first start of any later day, since the stored date parses to midnight.
				if (PreferencesManager.init(this).getBoolean2("update_required", false))
					TaskManager.getInstance(this).addTask(new VersionCheckTask());

				else if (PreferencesManager.init(this).getString2("versionCheck", "").equals(""))
					PreferencesManager.init(this).putString("versionCheck", formatter3.format(new Date()));
				else {

					Date dateLic = formatter3.parse(PreferencesManager.init(this).getString2("versionCheck",
							formatter3.format(new Date())));

					// Check for a new version once a day
					boolean check = ((new Date().getTime() - dateLic.getTime()) > 86400000L);

					if (check) {
						PreferencesManager.init(this).putString("versionCheck", formatter3.format(new Date()));
						TaskManager.getInstance(this).addTask(new VersionCheckTask());

					}

				}
			} catch (Exception e) {

			}
		}

	}

    /**
     * Alias for resolveDetailFragment with checkSizeZero true; menu actions use it to get the
     * fragment whose selection they act on.
     */
    public static ContentFragment applySettings(ContentFragment fragment) {
        return resolveDetailFragment(fragment, true);
    }

    /**
     * Drawer item id for a page index; indices without a drawer entry, such as 16, give 0.
     */
    public static int getDrawerItemId(int i) {
        switch (i) {
            case 0:
                return R.id.drawer_overview;
            case 1:
                return R.id.drawer_single;
            case 2:
                return R.id.drawer_timeline;
            case 3:
                return R.id.drawer_magazine;
            case 4:
                return R.id.drawer_movie;
            case 5:
                return R.id.drawer_timer;
            case 6:
                return R.id.drawer_control;
            case 7:
                return R.id.drawer_nowplaying;
            case 9:
                return R.id.drawer_stream;
            case 8:
                return R.id.drawer_zap;
            case 10:
                return R.id.drawer_searchrequest;
            case 11:
                return R.id.drawer_bouquet;
            case 12:
                return R.id.drawer_screenshot;
            case 13:
                return R.id.drawer_message;
            case 14:
                return R.id.drawer_signal;
            case 15:
                return R.id.drawer_info;
            default:
                return 0;
        }
    }

    public static Class getSettingsClass() {
        return SettingsActivity.class;
    }

    // Maps the current drawer index to its fragment name.
    public static String getDrawerItemName() {
        // These names are FragmentManager tags: showFragment adds new page fragments under them
        // and other methods look pages up by them. Indices without a page give null.
        String fragmentName = null;
        int i = tabIndex;
        if (i == 0) {
            fragmentName = "EPG";
        } else if (i == 1) {
            fragmentName = "EPG_SINGLE";
        } else if (i == 2) {
            fragmentName = "EPG_TIMELINE";
        }  else if (i == 4) {
            fragmentName = "MOVIES";
        } else if (i == 5) {
            fragmentName = "TIMER";
        } else if (i == 6) {
            fragmentName = "CONTROL";
        } else if (i == 9) {
            fragmentName = "STREAM";
        } else if (i == 8) {
            fragmentName = "ZAPPER";
        } else if (i == 12) {
            fragmentName = "SCREENSHOT";
        } else if (i == 13) {
            fragmentName = "MESSAGE";
        } else if (i == 7) {
            fragmentName = "NOWPLAYING";
        } else if (i == 15) {
            fragmentName = "INFO";
        } else if (i == 3) {
            fragmentName = "EPG_MAGAZINE";
        } else if (i == 10) {
            fragmentName = "SEARCHREQUEST";
        } else if (i == 11) {
            fragmentName = "BOUQUET";
        } else if (i == 14) {
            fragmentName = "SIGNAL";
        }
        return fragmentName;
    }


    /**
     * Paid builds need activation; the free build does not.
     */
    public final boolean isActivationNeeded() {
        return !(EpgController.getOrCreateInstance(this).isFreeVersion());
    }

    /**
     * Log lines from the Cast manager go to the app log.
     */
    @Override
    public final void onLog(String str) {
        EpgController.log(str, false, false, false);
    }

    /**
     * Rebuilds picons off the UI thread by deleting them, clearing database caches and reloading.
     * Afterwards it dismisses its own dialog and, when the shared progressDialog exists, that one
     * too and sends VIEWSETTINGS_CHANGED.
     */
    public static final class ViewSettingsTask extends AsyncTask {
        public final MainActivity mainActivity;
        public final Activity activity;
        public final DialogInterface progressDialog;

        public ViewSettingsTask(MainActivity activity, MainActivity mainActivity, ProgressDialog dialogInterface) {
            this.mainActivity = mainActivity;
            this.activity = activity;
            this.progressDialog = dialogInterface;
        }

        @Override // android.os.AsyncTask
        public final Object doInBackground(Object[] objArr) {
            EpgController.getOrCreateInstance(this.activity).deletePicons();
            EpgController.getOrCreateInstance(this.activity).clearDatabaseCaches();
            EpgController.getOrCreateInstance(this.activity).loadPicons();
           return null;
        }

        @Override // android.os.AsyncTask
        public final void onPostExecute(Object obj) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
            MainActivity mainActivity = this.mainActivity;
            Dialog dialog = MainActivity.progressDialog;
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e2) {
                }
                // VIEWSETTINGS_CHANGED is sent only when the shared dialog is set.
                EpgController.getOrCreateInstance(mainActivity).runTask(null, "VIEWSETTINGS_CHANGED");
            }
        }
    }

}
