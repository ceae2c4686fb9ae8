package de.zenrotec.dreamepg;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.s_2;
import androidx.drawerlayout.widget.DrawerLayout;

import app.list.BouquetListFragment;
import app.ContentFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.detail.EventDetailFragment;
import device.info.DeviceInfoFragment;
import app.dialogs.AboutDialog;
import app.dialogs.BouquetsSheetFragment;
import app.alvitra.AlviTraFragment;
import app.epg.list.EpgSingleFragment;
import epg.magazine.EpgMagazineFragment;
import app.model.MovieFragment;
import app.nowplaying.NowPlayingMode;
import app.player.CastListener;
import app.prefs.ChangePowerClickListener;
import app.prefs.NoOpClickListener2;
import app.prefs.PreferencesManager;
import app.prefs.ScreenStateReceiver;
import app.remote.ui.RemoteMode;
import screenshot.ScreenshotMode;
import app.search.EventSearchAdapter;
import app.search.MenuModel;
import app.search.PlayerOverlayFragment;
import app.search.SearchPagerAdapter;
import app.search.SearchRequestDetailFragment;
import settings.SettingsFragment;
import signal.SignalFragment;
import stream.StreamFragment;
import epg.timeline.TimelineFragment;
import app.timer.TimerChangeListener;
import app.timer.TimerFragment;
import app.zapper.ZapperFragment;

import com.google.android.material.navigation.NavigationView;

import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

	public static String			downloadPath;
	public static boolean			mobileData;
	public static int				currentFragment;
	public static ContentFragment	actFragment;
	public static final ArrayList<ContentFragment>	fragmentStack	= new ArrayList<>();
	public static ProgressDialog	progressDialog				= null;
	public static boolean			fragmentDetailShown			= false;
	public static String			activeProfileName			= "";
	public static int				clickedIndex				= 0;
	public static int				sStartPlayer				= -1;
	public static boolean			sNfcWakeup					= false;
	public static int				selectedIndex				= 0;
	public static int				activeProfileIndex			= 0;
	public static boolean			detailTriggeredFromMain		= false;
	public static boolean			sendKeepalive				= false;
	public static boolean			mCastFragment				= false;

	public Menu						menu;
	public DrawerLayout				mDrawerLayout;
	public DrawerToggle				mDrawerToggle;
	public ScreenStateReceiver		screenReceiver;
	public boolean					mPendingOpenRecordings;
	public NavigationView			navigationView;
	public Spinner					profileSpinner;
	public boolean					mInitialized;
	public boolean					mInitializedNoVersionReset;
	public boolean					mGrantRecordingDelegated;
	public BouquetsSheetFragment	bottomSheetFragment;
	public boolean					mActivityVisible;
	public String					full_title;
	public MenuItem					searchMenuItem				= null;
	public boolean					hasOptimizedView			= false;
	public boolean					drawerLeftMenu				= false;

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

	public static void popSearchFragment() {
		if (fragmentStack != null && fragmentStack.size() > 0) {
			ContentFragment lastFragment = fragmentStack.get(fragmentStack.size() - 1);
			if (lastFragment instanceof MenuModel) {
				fragmentStack.remove(fragmentStack.size() - 1);
			}
		}
	}

	public static String currentFragmentClassName() {
		String fragClass = null;

		if (currentFragment == 0) {
			fragClass = AlviTraFragment.class.getName();
		}
		else if (currentFragment == 1) {
			fragClass = EpgSingleFragment.class.getName();
		}
		else if (currentFragment == 2) {
			fragClass = TimelineFragment.class.getName();
		}
		else if(currentFragment == 4) {
			fragClass = MovieFragment.class.getName();
		}
		else if (currentFragment == 5) {
			fragClass = TimerFragment.class.getName();
		}
		else if (currentFragment == 6) {
			fragClass = RemoteMode.class.getName();
		}
		else if (currentFragment == 8) {
			fragClass = ZapperFragment.class.getName();
		}
		else if (currentFragment == 9) {
			fragClass = SettingsFragment.class.getName();
		}
		else if (currentFragment == 12) {
			fragClass = ScreenshotMode.class.getName();
		}
		else if (currentFragment == 13) {
			fragClass = StreamFragment.class.getName();
		}
		else if (currentFragment == 15) {
			fragClass = DeviceInfoFragment.class.getName();
		}
		else if (currentFragment == 7) {
			fragClass = NowPlayingMode.class.getName();
		}
		else if (currentFragment == 3) {
			fragClass = EpgMagazineFragment.class.getName();
		}
		else if (currentFragment == 10) {
			fragClass = PlayerOverlayFragment.class.getName();
		}
		else if (currentFragment == 11) {
			fragClass = BouquetListFragment.class.getName();
		}
		else if (currentFragment == 14) {
			fragClass = SignalFragment.class.getName();
		}

		return fragClass;
	}

	// While the detail pane is shown, the event list comes from the fragment on top of the stack
	public static ContentFragment resolveDetailFragment(ContentFragment replCon, boolean checkSizeZero) {
		ContentFragment con = replCon;
		if (con instanceof EventDetailFragment && fragmentDetailShown) {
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

	public static MenuModel getTopSearchFragment() {
		if (fragmentStack != null && fragmentStack.size() > 0) {
			ContentFragment topFragment = fragmentStack.get(fragmentStack.size() - 1);
			if (topFragment instanceof MenuModel) {
				return (MenuModel) topFragment;
			}
		}

		return null;
	}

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
		else if (SettingsFragment.class.getName().equals(className)) {
			fragType = 9;
		}
		else if (ScreenshotMode.class.getName().equals(className)) {
			fragType = 12;
		}
		else if (StreamFragment.class.getName().equals(className)) {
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

	public final boolean runSetupMigration() {
		boolean runningExistingProfiles = false;

		PreferencesManager.init(this);
		SharedPreferences noBackupPrefs = PreferencesManager.preferencesNoBackup;
		if (noBackupPrefs != null) {
			PreferencesManager.init(this);
			if (PreferencesManager.preferencesNoBackup.getBoolean("setup_complete", false)) {
				runningExistingProfiles = true;
			}
		}

		if (!runningExistingProfiles && !PreferencesManager.getInstance().getBoolean2("autoBackup", false) && PreferencesManager.getInstance().getBoolean2("setup_complete", false)) {

			boolean isEmpty = false;
			Cursor cur = EpgController.getInstance(this).database.sqlDatabase.query("events", null, null, null, null, null, null);

			try {
				isEmpty = cur.getCount() == 0;
			}
			catch (Exception e) {
				isEmpty = false;
			}
			finally {
				cur.close();
			}

			if (isEmpty) {
				PreferencesManager.getInstance().putBoolean2("logToFileNew", false);
				return false;
			}


			EpgController.log("Setup migration noBackupPrefs is complete", false, false, false);

			PreferencesManager.init(this);
			SharedPreferences.Editor preferences = PreferencesManager.preferencesNoBackup.edit();
			preferences.putBoolean("setup_complete", true);
			preferences.commit();
			runningExistingProfiles = true;
		}

		return runningExistingProfiles;
	}

	public final ContentFragment showFragment(int fragId, boolean clear) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		if (findViewById(R.id.fragmentDetail) != null) {
			if (!fragmentDetailShown) {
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

		if (!(actFragment instanceof TimerChangeListener) && clear) {
			fragmentStack.clear();
		}

		try {
			ContentFragment fragment = actFragment;

			// Check if we already have the same fragment
			if (currentFragment == fragId && !(fragment instanceof MenuModel)) {
				if (fragment == null) {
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
						fragmentDetailShown = false;
					}
				}

				actFragment = null;
				currentFragment = fragId;

				fragment = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());

				if (fragId == 2) {
					DreamTimelineView.scrollY = 0.0F;

					DreamTimelineView.currentDate = Calendar.getInstance(EpgController.getTimeZone());
					DreamTimelineView.currentDate.setTime(new Date());
					DreamTimelineView.currentDate.add(Calendar.MINUTE, -((EpgController.getInstance(this).getWidth() - DreamTimelineView.channelWidth) / 2) / 12);
				}
				if (fragId == 3) {
					DreamMagazineView.shiftY = 0.0F;

					DreamMagazineView.currentTime = Calendar.getInstance();
					DreamMagazineView.currentTime.setTime(new Date());
					DreamMagazineView.currentTime.add(Calendar.MILLISECOND, EpgController.getTimeZoneOffset() * -1);
					DreamMagazineView.currentTime.add(Calendar.MINUTE, -(DreamMagazineView.headerHeight / DreamMagazineView.pixelsPerMinute) - 60);
				}
				
				if (fragId != 0) {
					if (ContentFragment.positions != null) {
						ContentFragment.positions.clear();
					}
				}
			}

			invalidateOptionsMenu();

			// Update the main content by replacing fragments
			FragmentManager fragmentManager = getFragmentManager();

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Create the fragment if none exists yet
			if (fragment == null) {
				fragment = (ContentFragment) Fragment.instantiate(this, currentFragmentClassName());
				transaction.replace(R.id.fragmentContainer, fragment, getDrawerItemName());
			}
			else {

				transaction.replace(R.id.fragmentContainer, fragment);
			}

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

	public final void showWolDialog() {
		final ArrayList<String> plist = PreferencesManager.init(this).getProfileList(false);
		final ArrayList<String> pids = PreferencesManager.init(this).getProfileKeys();

		if (plist.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, EpgController.getInstance(this).getDialogTheme());
			builder
					.setTitle(getResources().getString(R.string.wol_title))
					.setItems(plist.toArray(new CharSequence[0]), (dialog, which) -> {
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
		int activeProfileIndex = 0;
		String currentProfileName = activeProfileName;

		for (String s : prefStore.getProfileList(false)) {
			if (currentProfileName.equals(s)) {
				EpgController.log("Profile active: " + currentProfileName, false, false, false);
				break;
			} else {
				activeProfileIndex++;
			}
		}

		if (prefStore.getProfileKeys().size() > activeProfileIndex) {
			prefStore.activeProfileId = Integer.parseInt(prefStore.getProfileKeys().get(activeProfileIndex));
			SharedPreferences.Editor edit = PreferencesManager.getInstance().getEditor();
			edit.putInt("active_profile", prefStore.activeProfileId);
			edit.commit();
		}

		EpgController.getInstance(this).runTask(MainActivity.activeProfileName, "PROFILE_CHANGED");


		CharSequence[] items = psn.toArray(new CharSequence[0]);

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

	public final void showSearchFragment(final int defaultTab, final String searchQuery) {
		SearchPagerAdapter.clearPending = true;

		EpgController.getInstance(this);
		if (EpgController.isZapOrExtra() && defaultTab == -1) {
			SearchPagerAdapter.defaultPageOverride = 0;
		} else {
			SearchPagerAdapter.defaultPageOverride = defaultTab;
		}

		try {
			if (fragmentDetailShown && actFragment instanceof EventDetailFragment) {
				FrameLayout frameDetail = (FrameLayout) findViewById(R.id.fragmentDetail);
				if (frameDetail != null) {
					frameDetail.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
					if (findViewById(R.id.separatorview) != null) {
						findViewById(R.id.separatorview).setVisibility(View.GONE);
					}
					fragmentDetailShown = false;
				}
			}

			mDrawerLayout.closeDrawers();
			EventSearchAdapter.titleOnly = false;
			EventSearchAdapter.sortByDescription = false;
			EventSearchAdapter.searchDescriptions = PreferencesManager.getInstance().getBoolean2("check_fulltext_search", false);
			int tabDefault = MenuModel.searchTabIndex;

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment frag = (Fragment) Fragment.instantiate(this, MenuModel.class.getName());

			MenuModel fragmentRe = (MenuModel) frag;
			fragmentRe.searchText = searchQuery.trim();

			actFragment = fragmentRe;
			fragmentStack.add(fragmentRe);

			transaction.replace(R.id.fragmentContainer, fragmentRe, "SEARCH");
			transaction.addToBackStack(null);
			transaction.commit();

			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(fragmentRe.getTitle() + ": " + searchQuery);
			}

			if (menu != null && menu.findItem(R.id.menu_search_result) != null) {
				menu.findItem(R.id.menu_search_result).collapseActionView();
			}

			mDrawerToggle.setDrawerIndicatorEnabled(false);
			invalidateOptionsMenu();
		} catch (Exception e) {
			s_2.c(e, android.support.v4.media.c_2.c("ERROR: Exception in showSearchFragment: "), false, false, false);
		}
	}

	public final void resetToWizard() {
		PreferencesManager.getInstance().putBoolean2("v2", true);
		PreferencesManager.getInstance().putBoolean2("v21", true);
		PreferencesManager.getInstance().putBoolean2("v22", true);
		PreferencesManager.getInstance().putBoolean2("v23", true);
		PreferencesManager.getInstance().putBoolean2("v231", true);
		PreferencesManager.getInstance().putBoolean2("v240", true);
		PreferencesManager.getInstance().putBoolean2("v250", true);
		PreferencesManager.getInstance().putBoolean2("v252", true);
		PreferencesManager.getInstance().putBoolean2("v300", true);
		PreferencesManager.getInstance().putBoolean2("v301", true);
		PreferencesManager.getInstance().putBoolean2("v302", true);
		PreferencesManager.getInstance().putBoolean2("v303", true);
		PreferencesManager.getInstance().putBoolean2("v304", true);
		PreferencesManager.getInstance().putBoolean2("v305", true);
		PreferencesManager.getInstance().putBoolean2("v310", true);
		PreferencesManager.getInstance().putBoolean2("v350", true);
		PreferencesManager.getInstance().putBoolean2("v353", true);
		PreferencesManager.init(MainActivity.this).profileFlag = true;

		Intent intent = new Intent(this, WizardActivityMaterial.class);
		startActivity(intent);
		finish();
	}

	public final void exportRecording(ContentFragment frag) {
		Long fileSize = frag.getCurrentEvent().filesize;
		if (fileSize == null) {
			fileSize = 0l;
		}

		String fileName = frag.getCurrentEvent().filename;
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
				s_2.c(e, android.support.v4.media.c_2.c("Download exception: "), false, false, false);
			}
		}
	}

}
