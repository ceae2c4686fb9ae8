/*
 * Shows the app's settings as a PreferenceActivity whose PreferenceFragments each cover one area:
 * every fragment inflates its XML, writes its section name into the static title that onPostCreate
 * puts on a hand-inserted toolbar, and wires preference listeners. Those listeners write values
 * through PreferencesManager, send named events through EpgController.runTask, queue work on
 * TaskManager, or open dialogs and wizard activities. The static helpers attach a shared summary
 * listener and show stored values as summaries; the fragments rely on the rule that a preference
 * which already has a listener keeps it. Per-profile values are copied into '<key>_profile'
 * entries before a fragment inflates its XML. ConnectionCheckTask runs the connection test from
 * the admin screen off the UI thread.
 */
package de.zenrotec.dreamepg;

import app.BackupRestoreDialog;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.CustomSearchDialog;
import app.dialogs.DataDeleteDialog;
import app.dialogs.DataUpdateDialog;
import app.dialogs.SearchQueryDialog;
import app.dialogs.UpdatePiconsDialog;
import app.dialogs.VpsDialog;
import app.model2.PathHistory;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.DialogCancelListener;
import app.prefs.DialogDismissClickListener;
import app.prefs.DialogDismissOnClickListener;
import app.prefs.EditorPreferenceClickListener;
import app.prefs.MiscPreferenceChangeListener;
import app.prefs.MovieUpdateClickListener;
import app.prefs.MultiActionClickListener;
import app.prefs.PreferenceChangeSaver;
import app.prefs.PreferencesManager;
import app.prefs.RecordingPathClickListener;
import app.prefs.SettingsActivity2;
import app.tasks.BouquetRefreshTask;
import app.tasks.ChannelAction;
import app.tasks.CoverUpdateTask;
import app.tasks.PiconDownloadTask;
import app.tasks.TaskManager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class SettingsActivity extends SettingsActivity2
{
	/**
	 * Toolbar title shared by the activity and its fragments: each fragment's onCreate writes its
	 * section name, onPostCreate reads it when it adds the toolbar, and onBackPressed resets it to
	 * the generic settings title. Because it is static, the fragment created last decides the
	 * value.
	 */
	public static String title;
	
	/**
	 * True from onCreate and each onResume until onDestroy; it is static, so it can be read
	 * without a reference to the activity.
	 */
	public static boolean inSettings = false;

	/**
	 * Updates the summary of a preference to its new value.
	 */
	public static final OnPreferenceChangeListener summaryChangeListener = new OnPreferenceChangeListener() {
		// Returning true lets the framework store the new value after the summary is refreshed.
		// One instance serves every preference passed to initPreferenceSummary, so it holds no
		// per-preference state.
		@Override
		public final boolean onPreferenceChange(Preference preference, Object newValue) {
			updateSummary(preference, newValue);
			return true;
		}
	};

	/**
	 * Copies the current value of a setting to its profile specific key.
	 */
	public static void storeProfileValue(Activity activity, String key, String defaultValue) {
		// init is called first because the singleton is then read through getInstance.
		// defaultValue is passed to getString2 for a key that is not stored. commit() writes
		// synchronously, so the copy is in place before the calling fragment inflates its XML; for
		// key 'timezone' the current value lands in 'timezone_profile'.
		PreferencesManager.init(activity);
		String profileKey = key + "_profile";
		String value = PreferencesManager.getInstance().getString2(key, defaultValue);
		SharedPreferences.Editor editor = PreferencesManager.getInstance().getEditor();
		editor.putString(profileKey, value);
		editor.commit();
	}

	/**
	 * Only the '<key>_profile' preference is looked up, and nothing happens if the XML lacks it.
	 * The saver gets the base key. When showSummary is false the value is never copied into the
	 * summary here, which is how the picon fragment treats the FTP password. Since a listener is
	 * now set, a later initPreferenceSummary on the same preference only logs.
	 */
	public static void bindProfilePreference(PreferenceFragment fragment, String key, boolean showSummary) {
		Preference preference = fragment.findPreference(key + "_profile");
		if (preference != null) {
			preference.setOnPreferenceChangeListener(new PreferenceChangeSaver(key, showSummary));
			if (showSummary) {
				initPreferenceValue(preference);
			}
		}
	}

	public static void initPreferenceSummary(Preference preference) {
		// A preference that already has a change listener keeps it: the generic summary listener
		// is attached only when none is set, and otherwise the call just logs. The fragments
		// depend on this: they attach their own handler first and call this method afterwards
		// without losing it. A null preference, from a key missing in the inflated XML, is
		// skipped.
		if (preference != null && preference.getOnPreferenceChangeListener() == null) {
			preference.setOnPreferenceChangeListener(summaryChangeListener);
			initPreferenceValue(preference);
		} else if (preference != null) {
			EpgController.log("Ignoring settings because already set: " + preference.getTitle(), false, false, false);
		}
	}

	public static void initPreferenceValue(Preference preference) {
		// The 0L default only matters for a preference stored as a long whose key is missing.
		applyStoredSummary(preference, 0L);
	}

	/**
	 * Shows the stored value as summary, first read as string and otherwise as long.
	 */
	public static void applyStoredSummary(Preference preference, Number defaultValue) {
		if (preference != null) {
			// getString throws ClassCastException when the key holds a long, which moves control
			// to the long branch; an exception thrown inside updateSummary in the string branch,
			// such as casting a String to Long for a TimePreference, lands there too. defaultValue
			// must be a Long because it is cast; EPGPreferenceFragment passes its computed prime
			// time. If the long read fails as well, the summary stays as it was.
			try {
				updateSummary(preference,
						PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
			} catch (Exception e) {
				EpgController.log("Wrong settings type: " + preference.getTitle(), false, false, false);
				try {
					updateSummary(preference,
							PreferenceManager.getDefaultSharedPreferences(preference.getContext())
							.getLong(preference.getKey(), (Long) defaultValue));
				} catch (Exception e2) {
				}
			}
		}
	}

	public static void updateSummary(Preference preference, Object value) {
		// value must be non-null, since toString is called on it before any type check.
		String stringValue = value.toString();
		CharSequence summary = stringValue;
		EpgController.fixPreferenceDialog(preference);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// A list value is replaced by its label: with values '1','2' and entries
			// 'Small','Large', the value '2' shows 'Large'. A value not among the entry values
			// gives index -1 and is shown unchanged.
			int index = listPreference.findIndexOfValue(stringValue);
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : summary);
		} else if (preference instanceof TimePreference) {
			// A TimePreference value must be a Long of epoch millis; it is formatted with the
			// shared time format from EpgDatabaseHelper.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis((Long) value);
			preference.setSummary(EpgDatabaseHelper.getTimeFormat().format(calendar.getTime()));
		} else {
			preference.setSummary(summary);
		}
	}

	public final void applyTheme() {
		// Runs from onCreate before super.onCreate, so setTheme precedes view creation, and again
		// from onResume. The controller is initialized and its caches cleared before the theme id
		// is read.
		EpgController.getOrCreateInstance(this).initialize(this);
		EpgController controller = EpgController.getOrCreateInstance(this);
		controller.clearCaches();
		String themeId = controller.getThemeId(this);
		int theme;
		// Maps the theme id to a settings style. An id not listed here, such as 'dark', falls to
		// Theme_ZenroTec_Material_Dark.
		switch (themeId) {
			case "dark_indigo":
				theme = R.style.Theme_ZenroTec_Material_Settings_Dark_Indigo;
				break;
			case "dark_grey":
				theme = R.style.Theme_ZenroTec_Material_Settings_Dark_Grey;
				break;
			case "dark_holo":
				theme = R.style.Theme_ZenroTec_Material_Settings_Dark_Retro;
				break;
			case "dark_dgrey":
				theme = R.style.Theme_ZenroTec_Material_Settings_Dark_DarkerGrey;
				break;
			case "amoled":
				theme = R.style.Theme_ZenroTec_Material_Settings_AMOLED;
				break;
			case "light_cyan":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Cyan;
				break;
			case "light_grey":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Grey;
				break;
			case "light_teal":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Teal;
				break;
			case "light":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light;
				break;
			case "light_red":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Red;
				break;
			case "light_indigo":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Indigo;
				break;
			case "light_orange":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Orange;
				break;
			case "dark_v9":
				theme = R.style.Theme_ZenroTec_Material_Settings_Dark_V9;
				break;
			case "light_yellow":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Yellow;
				break;
			case "light_brown":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Brown;
				break;
			case "light_dgrey":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_DarkGrey;
				break;
			case "light_gmail":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_DeepOrange;
				break;
			case "light_green":
				theme = R.style.Theme_ZenroTec_Material_Settings_Light_Green;
				break;
			default:
				theme = R.style.Theme_ZenroTec_Material_Dark;
				break;
		}
		setTheme(theme);
		// The status bar color comes from colorPrimaryDark of the theme just set, so this call
		// must follow setTheme.
		controller.applyStatusBarColor(this, controller.getThemeColor(this, androidx.appcompat.R.attr.colorPrimaryDark));
	}

	@Override
	public final boolean isValidFragment(String fragmentName) {
		// PreferenceActivity asks this before it instantiates a fragment named by class; only the
		// listed classes are accepted, so a new settings fragment must be added here or it cannot
		// be opened.
		if (PreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (EPGPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (TimelinePreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (MagazinePreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (ProfilePreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (ProfileListPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (TimerPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (MoviePreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (MiscPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (AdminPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (PiconPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (DataUpdatePreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (DecoderPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (ChromecastPreferenceFragment.class.getName().equals(fragmentName))
			return true;
		if (AudioPreferenceFragment.class.getName().equals(fragmentName))
			return true;

		return false;
	}
	
	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		
		isTaskRoot();
		
		// After back navigation the static title returns to the generic settings name, so the next
		// toolbar does not keep the name of the section just left.
		title = getString(R.string.menu_settings);
		setTitle(title);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
	
		// The theme must be set before super.onCreate builds the window content.
		applyTheme();

		super.onCreate(savedInstanceState);
		
		ActionBar ab = getDelegate().getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// From Lollipop on, the translucent-status flag is cleared and
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set; without that flag the window does not paint
		// the status bar color chosen in applyTheme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		inSettings = true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		inSettings = false;
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Each pause sends VIEWSETTINGS_CHANGED through the controller, reached with the
		// application context rather than the activity.
		EpgController.getOrCreateInstance(this.getApplicationContext()).runTask(null, "VIEWSETTINGS_CHANGED");
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	public final void onResume() {
		super.onResume();

		// The theme is applied again on every resume, which also re-initializes the controller and
		// clears its caches; inSettings is set again.
		applyTheme();
		
		inSettings = true;
	}
	
	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try{
			// On extra-large screens the headers and a fragment share the window (see
			// onIsMultiPane), so the toolbar keeps the generic title; elsewhere it shows the
			// section name a fragment last wrote, or the generic one if none has.
			if (title == null || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
				title = getString(R.string.menu_settings);
			
			// The toolbar is inserted by hand: the third ancestor of the list view is expected to
			// be a LinearLayout, and the toolbar goes in at index 0 so it sits above the list. If
			// the layout differs, the cast or a null parent throws and the catch below logs it,
			// leaving the screen without a toolbar.
			ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			Toolbar bar;
			
			bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
			
			root.addView(bar, 0); 
	
			// The toolbar's back arrow behaves exactly like the system back key.
			bar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
			});
	
			bar.setTitle(title);

			bar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		} catch (Exception e){
			EpgController.logException("Exception onPostCreate",e);
		}
	}

	@Override
	public final void attachBaseContext(Context context) {
		// String and resource lookups in this activity use the context returned by
		// EpgController.applyLanguage.
		super.attachBaseContext(EpgController.applyLanguage(context));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		Objects.toString(data);
	}

	@Override
	public final void onBuildHeaders(List<PreferenceActivity.Header> target) {
		super.onBuildHeaders(target);
	}

	@Override
	public final boolean onIsMultiPane() {
		// Two-pane mode only on screens of size SCREENLAYOUT_SIZE_XLARGE or larger; onPostCreate
		// applies the same test when it picks the toolbar title.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static final class ProfileListPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Inflates the same profile XML as ProfilePreferenceFragment but attaches no button
			// handlers and leaves the static title alone.
			addPreferencesFromResource(R.xml.pref_profiles);
			
			setHasOptionsMenu(true);			
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// The home item starts a new SettingsActivity instead of finishing this one; every
				// fragment below handles home the same way.
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
	}

	/**
	 * This preference fragment shows profile preferences
	 */
	public static class ProfilePreferenceFragment extends PreferenceFragment {
		
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_profiles);
			
			setHasOptionsMenu(true);
			
			title = getString(R.string.pref_connectionprofiles);
			
			findPreference("button_profile_new").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference){
					// The free version cannot add profiles: a notice is shown and true is
					// returned, so the click counts as handled and the wizard is not opened. A
					// failing show(), for example when the window is already gone, is ignored.
					if (EpgController.getOrCreateInstance(getActivity()).isFreeVersion())
					{
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
						dlgAlert.setTitle(R.string.only_premium_title);
						dlgAlert.setMessage(R.string.only_premium_msg);
						dlgAlert.setPositiveButton(R.string.close, null);
						AlertDialog alert = dlgAlert.create();
						try {
							alert.show();
						} catch (Exception e) {
						}
						return true;
					}
					// Running tasks are cancelled before the wizard opens. The current profile
					// count is passed as ProfileID, so with two profiles the new one is requested
					// as 2, one past the last index.
					TaskManager.getInstance(getActivity()).cancelAll();
					
				    Intent startNewActivityOpen = new Intent(getActivity(), WizardActivityMaterial.class);
					startNewActivityOpen.putExtra("Settings", true);
					startNewActivityOpen.putExtra("ProfileMode", true);
					startNewActivityOpen.putExtra("NewProfile", true);
				    
					startNewActivityOpen.putExtra("ProfileID", PreferencesManager.init(getActivity()).getProfileList(false).size());
				    
					startActivity(startNewActivityOpen);
					
					return true;
				}});

			findPreference("button_profile_edit").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference){
					ArrayList<String> profiles = PreferencesManager.init(getActivity()).getProfileList(false);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
					builder.setTitle(R.string.choose_profile_edit);
					
					try {
						// The tapped position is turned into a profile id with getProfileIdAt, so
						// this list must be in the same order that PreferencesManager uses for
						// ids.
						builder.setItems(profiles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	TaskManager.getInstance(getActivity()).cancelAll();
					        	
					    	    Intent startNewActivityOpen = new Intent(getActivity(), WizardActivityMaterial.class);
								startNewActivityOpen.putExtra("Settings", true);
								startNewActivityOpen.putExtra("NewProfile", false);
								startNewActivityOpen.putExtra("ProfileMode", true);
					    	    
								startNewActivityOpen.putExtra("ProfileID", PreferencesManager.init(getActivity()).getProfileIdAt(which));
					    	    
					    	    startActivity(startNewActivityOpen);
					        }
					    });
					
						builder.setPositiveButton(R.string.cancel, null);
						
						AlertDialog albumDialog = builder.create();
						albumDialog.show();
					} catch (Exception e) {
					}
					return true;
				}});

			findPreference("button_profile_delete").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference){
					ArrayList<String> profiles = PreferencesManager.init(getActivity()).getProfileList(false);
					
					// The last remaining profile cannot be deleted; only a notice is shown.
					if (profiles.size() == 1)
					{
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
						dlgAlert.setTitle(R.string.cannot_delete_profile);
						dlgAlert.setMessage(R.string.cannot_delete_profile_msg);
						dlgAlert.setPositiveButton(R.string.close, null);
						AlertDialog alert = dlgAlert.create();
						try {
							alert.show();
						} catch (Exception e) {
						}
						
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
						builder.setTitle(R.string.choose_delete_profile);
						
						// The first profile is dropped from the choices, so it can never be
						// deleted, and each tapped position is shifted back by one (which + 1)
						// into the full list. With profiles A, B, C only B and C are offered, and
						// tapping C (which 1) resolves index 2.
						profiles.remove(0);
						
						builder.setItems(profiles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					    	    // Id, name and active state are captured before anything is
					    	    // deleted. The local title shadows the static field, so deleting a
					    	    // profile does not change the toolbar title.
					    	    final int pid = PreferencesManager.init(getActivity()).getProfileIdAt(which + 1);
					    	    final String title = PreferencesManager.init(getActivity()).getProfileNameAt(pid);
					    	    final boolean profileSelected = PreferencesManager.init(getActivity()).activeProfileId == pid;
					    	    
								AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
								dlgAlert.setTitle(R.string.delete_profile);
								dlgAlert.setMessage(MessageFormat.format(getString(R.string.delete_profile_question), title));
								dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Delete profile
											PreferencesManager prefs = PreferencesManager.init(getActivity());
											// Finds the position of pid among the stored profile
											// keys, then removes that position from both the key
											// list and the parallel name list. Example: keys
											// '0,3,5' and names 'A,B,C' with pid 3 give index 1,
											// and the lists are stored again as '0,5' and 'A,C'.
											// If no key matches, neither list is rewritten.
											int index = 0;
											for (String key : (ArrayList<String>) prefs.getProfileKeys()) {
												if (!("" + pid).equals(key)) {
													index++;
													continue;
												}
												ArrayList<String> names = prefs.getProfileList(false);
												ArrayList<String> keys = prefs.getProfileKeys();
												keys.remove(index);
												names.remove(index);
												// Each list is joined with commas; the first element
												// starts the builder, so no leading comma is written
												// and an empty list stores an empty string.
												StringBuilder nameList = new StringBuilder();
												StringBuilder keyList = new StringBuilder();
												for (String name : names) {
													if (nameList.length() == 0) {
														nameList = new StringBuilder(name);
														continue;
													}
													nameList.append(",");
													nameList.append(name);
												}
												for (String profileKey : keys) {
													if (keyList.length() == 0) {
														keyList = new StringBuilder(profileKey);
														continue;
													}
													keyList.append(",");
													keyList.append(profileKey);
												}
												SharedPreferences.Editor editor = PreferencesManager.getInstance().getEditor();
												editor.putString("profile_list", nameList.toString());
												editor.putString("profile_keys", keyList.toString());
												editor.commit();
												break;
											}
											EpgController.log("Profile delete: " + pid, false, false, false);
											// Once the lists are rewritten, PROFILE_LIST_CHANGED
											// is sent and running tasks are cancelled before the
											// profile's rows are removed.
											EpgController.getOrCreateInstance(prefs.context).runTask(null, "PROFILE_LIST_CHANGED");
											
											TaskManager.getInstance(getActivity()).cancelAll();
											
											// Reset data
											EpgDatabaseHelper databaseHelper = EpgController.getOrCreateInstance(getActivity()).database;
											EpgController.log("Database delete EPG data for profile " + pid, false, false, false);
											// The profile's events, movies and timer rows are
											// removed in one non-exclusive transaction that is
											// marked successful only after all three deletes; the
											// movie clause differs only in the third argument to
											// buildPidWhereClause.
											databaseHelper.database.beginTransactionNonExclusive();
											databaseHelper.database.delete("events", EpgDatabaseHelper.buildPidWhereClause(pid, false, false), null);
											databaseHelper.database.delete("movies", EpgDatabaseHelper.buildPidWhereClause(pid, false, true), null);
											databaseHelper.database.delete("timer", EpgDatabaseHelper.buildPidWhereClause(pid, false, false), null);
											databaseHelper.database.setTransactionSuccessful();
											databaseHelper.database.endTransaction();
											EpgController.log("Database delete EPG data finished for profile " + pid, false, false, false);
											
											Toast toast = Toast.makeText(getActivity(), getString(R.string.deleted_profile) + " " + title, Toast.LENGTH_LONG);
											try {
												toast.show();	
											} catch (Exception e) {
											}

											// When the deleted profile was active, the profile at
											// index 0, which the delete list never offers, becomes
											// the active one.
											if (profileSelected)
												PreferencesManager.init(getActivity()).setActiveProfileByIndex(0);
										}
									});
								dlgAlert.setNegativeButton(R.string.cancel, 
			 							new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								
								AlertDialog alert = dlgAlert.create();
								try {
									alert.show();
								} catch (Exception e) {
								}
								
					        }
					    });
						builder.setPositiveButton(R.string.cancel, null);
						
						AlertDialog albumDialog = builder.create();
						albumDialog.show();
					}
					return true;
				}});

		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This preference fragment shows EPG preferences
	 */
	public static class EPGPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_epg);
			setHasOptionsMenu(true);
			title = getString(R.string.EPG);
			
			final Preference button3 = (Preference)findPreference("check_radio_bq");
			if (button3 != null)
			{
				button3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						// Every change of the radio bouquet option queues a bouquet refresh;
						// returning true leaves storing the value to the framework.
						TaskManager.getInstance(getActivity()).addTask(new BouquetRefreshTask("Service Bouquet Update", 5, false, false));
						
						return true;
					}});
			}
			
			final Preference button4 = (Preference)findPreference("max_services");
			if (button4 != null)
			{
				EpgController.fixPreferenceDialog(button4);
				button4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						// In the free version the limit cannot be changed; returning false rejects
						// the new value.
						if (EpgController.getOrCreateInstance(getActivity()).isFreeVersion())
						{
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
							dlgAlert.setTitle(R.string.only_premium_title);
							dlgAlert.setMessage(R.string.premium_limit_msg);
							dlgAlert.setPositiveButton(R.string.close, null);
							AlertDialog alert = dlgAlert.create();
							alert.show();
							return false;
						}
						
						try {
							// A value below 1, or one that fails to parse (caught below), puts
							// '1000' into the store.
							if (Integer.parseInt((String)newValue) < 1)
								PreferencesManager.getInstance().putString("max_services", "1000");
							
							// The framework stores newValue only after this listener returns true,
							// so this read gives the value held before the change, or '1000' if
							// the reset above ran; a bouquet refresh is queued only when they
							// differ, e.g. old '1000' and new '500'.
							String oldValue = PreferencesManager.getInstance().getString2("max_services", "1000");
							if (newValue != null && !newValue.equals(oldValue))
							{
								BouquetRefreshTask task = new BouquetRefreshTask("Bouquet update", 2, false, false);
								TaskManager.getInstance(getActivity()).addTask(task);
							}
						} catch (Exception e){
							PreferencesManager.getInstance().putString("max_services", "1000");
						}
						
						return true;
					}});
			}
			
			/* Prime time */
			
			final Preference button = (Preference)findPreference("prime_time");
			if (button != null)
			{
				EpgController.fixPreferenceDialog(button);
				button.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						// newValue must be a Long of epoch millis. It is stored, sent with
						// TIME_DATALIST_CHANGED and shown as a formatted time.
						PreferencesManager.init(getActivity()).putLong("prime_time", (Long)newValue);
						
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "TIME_DATALIST_CHANGED");
						
						updateSummary(preference, newValue);
						
						return true;
					}});
				
				// With no stored prime time (0), the fallback is today at 20:15:00.000 local time.
				// It only feeds the summary below and is not written to the store.
				long primeTime = PreferencesManager.init(getActivity()).getLong2("prime_time", 0L);
				if (primeTime == 0){
					Calendar gcal = new GregorianCalendar();
					gcal.set(Calendar.MINUTE, 15);
					gcal.set(Calendar.SECOND, 0);
					gcal.set(Calendar.MILLISECOND, 0);
					gcal.set(Calendar.HOUR_OF_DAY, 20);
					
					primeTime = gcal.getTimeInMillis();
				}
				
				// The stored value is read first as a string and then as a long; primeTime is used
				// only when the key is missing.
				applyStoredSummary(button, primeTime);
			}
			
			final Preference button2 = (Preference)findPreference("check_overview_onlyprime");
			if (button2 != null)
			{
				button2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						PreferencesManager.init(getActivity()).putBoolean("check_overview_onlyprime", (Boolean)newValue);
						
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "TIME_DATALIST_CHANGED");
						
						return true;
					}});
			}
			
			// Both preferences already have listeners from above, so these calls only log.
			initPreferenceSummary(findPreference("max_services"));
			initPreferenceSummary(findPreference("prime_time"));
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This preference fragment shows Timeline preferences
	 */
	public static class TimelinePreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_timeline);
			setHasOptionsMenu(true);
			title = getString(R.string.timeline);
			
			/* Timeline font size */
			final Preference button = (Preference)findPreference("timeline_font");
			if (button != null)
			{
				button.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						// Entry values must be numeric strings, because Integer.valueOf throws
						// NumberFormatException on anything else.
						EpgController.getOrCreateInstance(getActivity()).runTask(Integer.valueOf((String)newValue), "TIMELINE_FONT_CHANGED");
						updateSummary(preference, newValue);
						return true;
					}});
				
				// The summary is set here because the initPreferenceSummary call further down only
				// logs once this listener exists.
				initPreferenceValue(button);
			}
			
			/* Timeline height */
			final Preference button2 = (Preference)findPreference("timeline_height");
			if (button2 != null)
			{
				button2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						EpgController.getOrCreateInstance(getActivity()).runTask(Integer.valueOf((String)newValue), "TIMELINE_HEIGHT_CHANGED");
						updateSummary(preference, newValue);
						return true;
					}});
				
				initPreferenceValue(button2);
			}
			
			Preference button3 = (Preference)findPreference("timeline_desc");
			if (button3 != null)
			{
				
				button3.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "TIMELINE_SETTINGS_CHANGED");
						
						return true;
					}});
			}
			
			
			// Only eventpopup_click gets the generic summary listener; the font and height
			// preferences already have theirs.
			initPreferenceSummary(findPreference("timeline_height"));
			initPreferenceSummary(findPreference("timeline_font"));
			initPreferenceSummary(findPreference("eventpopup_click"));

			
			EpgController.fixPreferenceDialog(findPreference("timeline_font"));
			EpgController.fixPreferenceDialog(findPreference("timeline_height"));
			EpgController.fixPreferenceDialog(findPreference("eventpopup_click"));
			
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This preference fragment shows Magazine preferences
	 */
	public static class MagazinePreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_magazine);
			setHasOptionsMenu(true);
			
			title = getString(R.string.magazine);
			
			// None of these three has a listener yet, so each gets the generic summary listener
			// and shows its stored value.
			initPreferenceSummary(findPreference("magazine_font"));
			initPreferenceSummary(findPreference("magazine_height"));
			initPreferenceSummary(findPreference("magazine_width"));
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This preference fragment shows Timer preferences
	 */
	public static class TimerPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_timer);
			setHasOptionsMenu(true);
			title = getString(R.string.tab_timer);
			
			
			Preference button = (Preference)findPreference("check_timer_vps");
			if (button != null) {
				button.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// Only switching VPS on opens the VPS dialog; switching it off is stored
						// without further action. The change is accepted either way.
						if(((Boolean)newValue) == true){
							VpsDialog data = new VpsDialog();
							data.activity = getActivity();
							try {
								data.show(getFragmentManager(), "fragment_vps_dialog");
							} catch (Exception e) {
							}
						}
						
						return true;
					}
				});
			}
			
			Preference button2 = (Preference)findPreference("button_vps_services");
			if (button2 != null) {
				button2.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference){
						
						VpsDialog data = new VpsDialog();
						data.activity = getActivity();
						
						try {
							data.show(getFragmentManager(), "fragment_vps_dialog");
						} catch (Exception e) {
						}
						
						return true;
					}});
			}
			
			final Preference button3 = (Preference)findPreference("default_movie_location");
			if (button3 != null)
			{
				// The names are built once when the fragment is created: index 0 holds the
				// localized default label and the known paths follow in order. Example: paths
				// '/media/hdd/movie' and '/media/usb' give three entries.
				final PathHistory pathHistory = EpgController.getOrCreateInstance(getActivity()).getLocations(null, true, false);
				
				final String locationNames[] = new String[pathHistory.paths.size() + 1];
				
				locationNames[0] =  getActivity().getString(R.string.location_default);
				int k = 1;
				
				for (String loc : pathHistory.paths){
					locationNames[k] = loc;
					k++;
				}
				
				button3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						// Preselects the stored location: an empty value, or one not among the
						// names, selects 0, the default entry; '/media/usb' in the example above
						// selects 2.
						int value = 0;
						String v = PreferencesManager.getInstance().getString2("default_movie_location", "");
						
						if (v != null && v.length() > 0)
						{
							int k = 0;
									
							for (String loc : locationNames)
							{
								if (v.equals(loc)){
									value = k;
									break;
								}
								k ++;
							}
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
						builder.setTitle(getString(R.string.default_location_timer_title));
						
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						
						// The choice is saved as soon as an item is tapped; OK and Cancel only
						// close the dialog. Index 0 is stored as an empty string, not as its
						// label.
						builder.setSingleChoiceItems(locationNames, value, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								if (which == 0)
								{
									PreferencesManager.getInstance().putString("default_movie_location", "");
									updateSummary(preference, "");
								} else	{
									PreferencesManager.getInstance().putString("default_movie_location", locationNames[which]);
									updateSummary(preference, locationNames[which]);
								}
							}
						});

						AlertDialog dialog = builder.create();
						try {
							dialog.show();
						} catch (Exception e) {
						}
						
						return true;
					}

				});
			}
			
			final Preference button4 = (Preference)findPreference("check_autotimer");
			if (button4 != null)
			{
				button4.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						// The value is written directly before AUTOTIMER_USE_CHANGED is sent.
						PreferencesManager.init(getActivity()).putBoolean("check_autotimer", (Boolean)newValue);
						
						EpgController.getOrCreateInstance(getActivity()).runTask(null, "AUTOTIMER_USE_CHANGED");
						
						return true;
					}});
			}
			
			// These two preferences have no listener yet, so they get the generic summary listener
			// below.
			EpgController.fixPreferenceDialog(findPreference("timer_before"));
			EpgController.fixPreferenceDialog(findPreference("timer_after"));
			

			initPreferenceSummary(findPreference("timer_before"));
			initPreferenceSummary(findPreference("timer_after"));
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This preference fragment shows Decoder preferences
	 */
	public static class DecoderPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The stored player decides which XML is inflated: 'EXO' loads the EXO decoder options
			// and any other value the VLC ones. With nothing stored, the default is 'EXO' when
			// isZapOrExtra returns true and 'Internal' otherwise; the listener below repeats the
			// same default.
			String player = PreferencesManager.init(getActivity()).getString2("global_player", EpgController.getOrCreateInstance(getActivity()).isZapOrExtra() ? "EXO" : "Internal");
			
			if ("EXO".equals(player))
				addPreferencesFromResource(R.xml.pref_decoder_exo);
			else
				addPreferencesFromResource(R.xml.pref_decoder_vlc);
			
			setHasOptionsMenu(true);
			title = getString(R.string.tab_decoder);
			
			
			final Preference button0 = (Preference)findPreference("global_player");
			if (button0 != null)
			{
				
				button0.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						
						String player = PreferencesManager.init(getActivity()).getString2("global_player", EpgController.getOrCreateInstance(getActivity()).isZapOrExtra() ? "EXO" : "Internal");
						
						// The label is looked up across the parallel value and label arrays; it
						// stays empty when newValue is not among the values.
						String[] itemsvalue = getResources().getStringArray(R.array.pref_streaming_value);
						String[] items = getResources().getStringArray(R.array.pref_streaming_label);
						String label = "";
						int p = 0;
						for (String po : itemsvalue)
						{
							if (po.equals(newValue)){
								label = items[p];
								break;
							}
							p++;
						}
						
						// Any value other than the five built-in player ids is a package name of
						// an external player; one that is not installed is rejected after a notice
						// that shows its label.
						if (!"Ask".equals(newValue) && !"System".equals(newValue) && !"Internal".equals(newValue) && !"EXO".equals(newValue) && !"SOFTWARE".equals(newValue) && !EpgController.getOrCreateInstance(getActivity()).isPackageInstalled((String)newValue))
						{
							EpgController.showAppNotInstalledDialog(getActivity(), label);
							
							return false;
						}
						
						// Switching to a different player starts this activity anew and finishes
						// the current one, so the other decoder XML gets inflated; keeping the
						// same player only refreshes the summary.
						if (!player.equals(newValue)) {
							Objects.toString(newValue);
							
							Intent sendAgain = new Intent(getActivity(), getActivity().getClass());
							startActivity(sendAgain);
							getActivity().finish();
						}
						
						initPreferenceValue(preference);
						
						return true;
					}});
				
				initPreferenceValue(button0);
			}
			
			
			final Preference bufferDefaultButton = (Preference)findPreference("zap_before");
			
			if (bufferDefaultButton != null)
			{
				EpgController.getOrCreateInstance(getActivity());
				// zap_before, check_always_zap and button_stream are each removed from the screen
				// when EpgController.dvbPlayer is true or isZapOrExtra returns true.
				if (EpgController.dvbPlayer || EpgController.getOrCreateInstance(getActivity()).isZapOrExtra())
					getPreferenceScreen().removePreference(bufferDefaultButton);
			}
			
			final Preference alwaysDefaultButton = (Preference)findPreference("check_always_zap");
			
			if (alwaysDefaultButton != null)
			{
				EpgController.getOrCreateInstance(getActivity());
				if (EpgController.dvbPlayer || EpgController.getOrCreateInstance(getActivity()).isZapOrExtra())
					getPreferenceScreen().removePreference(alwaysDefaultButton);
			}
			
			final Preference streamDefaultButton = (Preference)findPreference("button_stream");
			
			if (streamDefaultButton != null)
			{
				EpgController.getOrCreateInstance(getActivity());
				if (EpgController.dvbPlayer || EpgController.getOrCreateInstance(getActivity()).isZapOrExtra())
					getPreferenceScreen().removePreference(streamDefaultButton);
			}
			
			if (streamDefaultButton != null) {
				streamDefaultButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference){
						final ArrayList<String> profiles = PreferencesManager.init(getActivity()).getProfileList(false);
						
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDarkDialog());
						builder.setTitle(R.string.choose_profile_edit);
						
						// With a single profile the wizard opens at once for it; otherwise the
						// user picks a profile first.
						if (profiles.size() == 1)
						{
							openProfileForStream(0);
						} else {
						
							builder.setItems(profiles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	openProfileForStream(which);
						        }
						    });
							builder.setPositiveButton(R.string.cancel, null);
							
							android.app.AlertDialog albumDialog = builder.create();
							albumDialog.show();
						}
						
						return true;
					}
					
					private void openProfileForStream(int which) {
						Intent startNewActivityOpen = new Intent(getActivity(), WizardActivityMaterial.class);
						startNewActivityOpen.putExtra("Settings", true);
						startNewActivityOpen.putExtra("NewProfile", false);
						startNewActivityOpen.putExtra("ProfileMode", true);
						
						startNewActivityOpen.putExtra("StreamMode", true);	// Start with streaming mode
						
						// The chosen position becomes a profile id through getProfileIdAt, as in
						// the profile editor.
						startNewActivityOpen.putExtra("ProfileID", PreferencesManager.init(getActivity()).getProfileIdAt(which));
					    
						startActivity(startNewActivityOpen);
					}});
			}

			
			// Each of these gets the generic summary listener unless it already has one; keys
			// missing from the inflated XML give null and are skipped.
			initPreferenceSummary(findPreference("settings_chroma"));
			initPreferenceSummary(findPreference("settings_deblocking"));
			initPreferenceSummary(findPreference("opengl"));
			initPreferenceSummary(findPreference("settings_mpeg2quality"));
			initPreferenceSummary(findPreference("deinterlacing_mode"));
			initPreferenceSummary(findPreference("settings_buffer"));
			initPreferenceSummary(findPreference("settings_hardware"));
			initPreferenceSummary(findPreference("autohide_time"));
			initPreferenceSummary(findPreference("default_bright"));
			initPreferenceSummary(findPreference("orientation"));
			initPreferenceSummary(findPreference("aspect_ratio"));
			initPreferenceSummary(findPreference("cast_quality"));
			initPreferenceSummary(findPreference("m2hwnew"));
			
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	

	/**
	 * This preference fragment shows Audio preferences
	 */
	public static class AudioPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				// A 'resampler' value stored as an int is read with -999 as the marker for none
				// found; a found int is removed and stored again as its decimal string. This runs
				// before the XML is inflated because a ListPreference reads its value as a string
				// and fails on an int. Any exception, such as the value already being a string,
				// leaves the store unchanged.
				Integer value = PreferencesManager.getInstance().getIntForProfile(-999, "resampler");
				
				if (value != -999)
				{
					// Migrate to string
					PreferencesManager.getInstance().remove("resampler");
					PreferencesManager.getInstance().putString("resampler", String.valueOf(value));
				}
			} catch (Exception e) {
			}
			
			
			addPreferencesFromResource(R.xml.pref_audio);
			setHasOptionsMenu(true);
			title = getString(R.string.tab_audio);
			
			Preference audioDelayGlobal = (Preference)findPreference("audio_delay_global");
			
			if (audioDelayGlobal != null)
			{
				// These preferences are cast, so the XML must declare them as
				// CustomListPreferenceCompat. Labels and values come from the controller and must
				// have the same length and order, because entry i is shown for value i.
				CustomListPreferenceCompat delay = (CustomListPreferenceCompat)audioDelayGlobal;

				delay.setEntries(new ArrayList<String>(EpgController.getOrCreateInstance(getActivity()).delayLabels()).toArray(new CharSequence[0]));
				delay.setEntryValues(toCharSequenceArray(EpgController.getOrCreateInstance(getActivity()).delayValues()));
			}
			
			Preference audioDelayAC3 = (Preference)findPreference("audio_delay_ac3");
			
			if (audioDelayAC3 != null)
			{
				CustomListPreferenceCompat delay = (CustomListPreferenceCompat)audioDelayAC3;

				delay.setEntries(new ArrayList<String>(EpgController.getOrCreateInstance(getActivity()).delayLabels()).toArray(new CharSequence[0]));
				delay.setEntryValues(toCharSequenceArray(EpgController.getOrCreateInstance(getActivity()).delayValues()));
			}
			
			initPreferenceSummary(findPreference("default_vol"));
			initPreferenceSummary(findPreference("default_audio"));
			initPreferenceSummary(findPreference("default_subtitles"));
			initPreferenceSummary(findPreference("subtitle_size"));
			initPreferenceSummary(findPreference("audio_device"));
			initPreferenceSummary(findPreference("resampler"));
			initPreferenceSummary(findPreference("audio_delay_global"));
			initPreferenceSummary(findPreference("audio_delay_ac3"));
		}
		
		/**
		 * Converts each integer to its decimal string, since list values are compared as strings:
		 * [0, 100, -50] becomes '0', '100', '-50'. An empty list gives an empty array.
		 */
		public static CharSequence[] toCharSequenceArray(ArrayList<Integer> list){
			ArrayList<String> items = new ArrayList<String>();
			
			for (Integer i : list){
				items.add(String.valueOf(i));
			}
			
			return items.toArray(new CharSequence[0]);
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This preference fragment shows Chromecast preferences
	 */
	public static class ChromecastPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_chromecast);
			setHasOptionsMenu(true);
			title = getString(R.string.tab_chromecast);
			
			// findPreference is not null-checked for these two keys, so pref_chromecast must
			// contain them. A click on use_chromecast only sends INVALIDATE_OPTIONS_MENU.
			findPreference("use_chromecast").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference){
					
					EpgController.getOrCreateInstance(getActivity()).runTask(null, "INVALIDATE_OPTIONS_MENU");

					return true;
				}});
			
			findPreference("button_delete_tv").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference){
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
					dlgAlert.setTitle(R.string.delete_cast_devices_title);
					dlgAlert.setMessage(R.string.delete_cast_devices_question);
					// Confirming removes the three stored device keys; the dialog offers no cancel
					// button.
					dlgAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								PreferencesManager.init(getActivity()).remove("DEVICES");

								PreferencesManager.init(getActivity()).remove("DEVICES_INSTALLED");
								PreferencesManager.init(getActivity()).remove("DEVICES_INSTALLED_NAMES");
							}
						});
					
					AlertDialog alert = dlgAlert.create();
					try {
						alert.show();
					} catch (Exception e) {
					}
					return true;
				}});
			
			Preference button3 = (Preference)findPreference("button_androidtv");
			if (button3 != null) {
				button3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference){

						Intent intent = new Intent(getActivity(), WizardActivityTV.class);
						intent.putExtra("Settings", true);
						startActivity(intent);
						
						return true;
					}});
			}
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This preference fragment shows Misc preferences
	 */
	public static class MiscPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_misc);
			setHasOptionsMenu(true);
			title = getString(R.string.misc_prefs);
			
			Preference button = (Preference)findPreference("button_theme");
			if (button != null) {
				button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference){

						FragmentManager fm = getFragmentManager();
						DialogFragment dialogFragment = new SearchQueryDialog();
						try{
							dialogFragment.show(fm, "fragment_theme_dialog");
						}catch (Exception e){
						}
						
						return true;
					}});
			}
			
			button = (Preference)findPreference("button_customsearch");
			if (button != null) {
				button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference){

						FragmentManager fm = getFragmentManager();
						CustomSearchDialog dialogFragment = new CustomSearchDialog();
						try{
							dialogFragment.searchParams = null;
							dialogFragment.show(fm, "fragment_search_dialog");
						}catch (Exception e){
						}
						
						return true;
					}});
			}
			
			
			final Preference theme = (Preference)findPreference("theme_id_type");
			if (theme != null)
			{
				// The generic listener is attached only long enough to show the current value as
				// summary, then replaced by the real handler; the initPreferenceSummary call
				// further down therefore only logs.
				theme.setOnPreferenceChangeListener(summaryChangeListener);
				
				theme.getOnPreferenceChangeListener().onPreferenceChange(theme,
						PreferenceManager
								.getDefaultSharedPreferences(theme.getContext())
								.getString(theme.getKey(), ""));
				
				theme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object p){
						// theme_id_type is written directly, and theme_id is derived from its
						// prefix: 'light…' gives 'light', 'auto…' gives 'auto', 'amoled…' gives
						// 'amoled', anything else 'dark'. Any stored light and dark colors are
						// removed and the controller caches cleared.
						String value = (String)p;
						PreferencesManager.getInstance().putString("theme_id_type", value);
						
						if (value.startsWith("light"))
						{
							PreferencesManager.getInstance().putString("theme_id", "light");
						}else if (value.startsWith("auto")) {
							PreferencesManager.getInstance().putString("theme_id", "auto");
						} else if (value.startsWith("amoled")) {
							PreferencesManager.getInstance().putString("theme_id", "amoled");
						} else
							PreferencesManager.getInstance().putString("theme_id", "dark");
							
						PreferencesManager.init(getActivity()).remove("theme_color_light");
						PreferencesManager.init(getActivity()).remove("theme_color_dark");
						EpgController.getOrCreateInstance(getActivity()).clearCaches();
						
						// The activity is recreated, and RECREATE_ACTIVITY and
						// RELOAD_CHANNEL_EDITOR are sent. false is returned because the value is
						// already stored, so the framework neither stores it again nor updates the
						// preference; the recreated screen reads the stored value.
						getActivity().recreate();
						EpgController.getOrCreateInstance(getActivity()).runTask(null, "RECREATE_ACTIVITY");
						EpgController.getOrCreateInstance(getActivity()).runTask(null, "RELOAD_CHANNEL_EDITOR");
						
						
						return false;
					}});
			}
			
			initPreferenceSummary(findPreference("theme_id_type"));
			
			initPreferenceSummary(findPreference("starttab"));
			initPreferenceSummary(findPreference("use_volumekeys"));
			
			// The stored type, defaulting to 'light', decides which color pickers stay: 'amoled'
			// removes both, 'auto' keeps both, 'light' keeps only the light one, and any other
			// value keeps only the dark one. The match is on the whole value, ignoring case. Each
			// kept picker gets a MiscPreferenceChangeListener bound to this fragment.
			String mode = PreferencesManager.init(getActivity()).getString2("theme_id_type", "light");
			
			if (mode.equalsIgnoreCase("amoled"))
			{
				Preference preference = findPreference("theme_color_dark");
				if (preference != null) {
					getPreferenceScreen().removePreference(preference);
				}
				preference = findPreference("theme_color_light");
				if (preference != null) {
					getPreferenceScreen().removePreference(preference);
				}
			} else if (mode.equalsIgnoreCase("auto")) {
				Preference preference = findPreference("theme_color_light");
				if (preference != null)
				{
					preference.setOnPreferenceChangeListener(new MiscPreferenceChangeListener(this));
				}
				preference = findPreference("theme_color_dark");
				if (preference != null)
				{
					preference.setOnPreferenceChangeListener(new MiscPreferenceChangeListener(this));
				}
			} else if (mode.equalsIgnoreCase("light"))
			{
				Preference preference = findPreference("theme_color_dark");
				if (preference != null) {
					getPreferenceScreen().removePreference(preference);
				}
				preference = findPreference("theme_color_light");
				if (preference != null)
				{
					preference.setOnPreferenceChangeListener(new MiscPreferenceChangeListener(this));
				}
			} else {
				// Dark
				Preference preference = findPreference("theme_color_light");
				if (preference != null) {
					getPreferenceScreen().removePreference(preference);
				}
				preference = findPreference("theme_color_dark");
				if (preference != null)
				{
					preference.setOnPreferenceChangeListener(new MiscPreferenceChangeListener(this));
				}
			}
			
			Preference theme_id = (Preference)findPreference("theme_id");
			if (theme_id != null)
			{
				theme_id.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						
						String theme = (String) newValue;
						
						// The id is stored directly and MainActivity restarted. Returning false
						// keeps the framework from storing it again, and initPreferenceValue
						// refreshes the summary from the default shared preferences.
						PreferencesManager.getInstance().putString("theme_id", theme);
						
						EpgController.restartActivity(getActivity(), MainActivity.class);
						
						initPreferenceValue(preference);
						
						return false;
					}});
				
				initPreferenceValue(theme_id);
			}
			
			// The cast requires the XML to declare autoplay_channel as CustomListPreferenceCompat.
			final CustomListPreferenceCompat autoplayDefaultButton = (CustomListPreferenceCompat)findPreference("autoplay_channel");
			if (autoplayDefaultButton != null) {
				final ArrayList<String> names = new ArrayList<String>();
				final ArrayList<String> values = new ArrayList<String>();
				
				final ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) EpgController.getOrCreateInstance(getActivity()).getBouquets();
				
				// Choices come only from the services of the first bouquet: names from
				// serviceName2 and values from getReference, in the same order. With no bouquets
				// the entries from the XML stay as they are.
				if (bouquets.size() > 0){
					ArrayList<ServiceEntry> entries = EpgController.getOrCreateInstance(getActivity()).getServicesOfBouquet(bouquets.get(0));
					
					for (ServiceEntry entry : entries)
					{
						names.add(entry.serviceName2);
						values.add(entry.getReference());
					}
					
					autoplayDefaultButton.setEntryValues(values.toArray(new CharSequence[values.size()]));
					autoplayDefaultButton.setEntries(names.toArray(new CharSequence[names.size()]));
				}
				
				// The summary shows the stored channel name instead of the stored reference value.
				if (PreferencesManager.init(getActivity()).getString2("autoplay_channel_name", "").length() > 0){
					String channelName = PreferencesManager.init(getActivity()).getString2("autoplay_channel_name", "");
					autoplayDefaultButton.setSummary(channelName);
				}
				
				autoplayDefaultButton.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						try {
							// The name is found by the value's position in values. A value not in
							// the list makes indexOf return -1 and names.get throw, so name and
							// summary stay unchanged while the value is still accepted.
							PreferencesManager.init(getActivity()).putString("autoplay_channel_name", names.get(values.indexOf(newValue)));
							autoplayDefaultButton.setSummary(PreferencesManager.init(getActivity()).getString2("autoplay_channel_name", ""));
						} catch (Exception e) {
						}
						
						return true;
					}
				});
				
			}

			
			EpgController.fixPreferenceDialog(findPreference("theme_color_light"));
			EpgController.fixPreferenceDialog(findPreference("theme_color_dark"));

		}
		
		public static final int DEFAULT_VALUE = 0;

		/**
		 * Linear search that returns the first position of color in choices, or -1 if it is
		 * absent. color is unboxed for the comparison, so null throws NullPointerException.
		 * Example: choices [A, B, C] with color B gives 1.
		 */
		public static int indexOfColor(int[] choices, Integer color) 
		{
		    int def=-1;
		    int counter=0;
		    for (int aColor:choices)
		    {
		        if (aColor==color)
		        {
		            return counter;
		        }
		        counter++;
		    }
		    return def;
		}
		
		
		public final void saveThemeColor(Object newValue, String mode) {

			// newValue must be an Integer color. Its position in the picker array of the mode
			// selects a theme id, and any mode other than 'light' uses the dark array. Example:
			// the third light color (index 2) gives 'light_teal', a case in applyTheme's switch;
			// the first dark color gives 'dark'. A color at no listed index leaves theme empty.
			Integer color = (Integer) newValue;
			
			String theme = "";
			
			if (mode.equals("light"))
			{
				int[] colors = getResources().getIntArray(R.array.picker_colors_light);
				
				if (indexOfColor(colors, color) == 0)
				{
					theme = "light";
				} else if (indexOfColor(colors, color) == 2){
					theme = "light_teal";
				} else if (indexOfColor(colors, color) == 3){
					theme = "light_cyan";
				} else if (indexOfColor(colors, color) == 1){
					theme = "light_grey";
				} else if (indexOfColor(colors, color) == 4){
					theme = "light_indigo";
				} else if (indexOfColor(colors, color) == 5){
					theme = "light_yellow";
				} else if (indexOfColor(colors, color) == 6){
					theme = "light_red";
				} else if (indexOfColor(colors, color) == 7){
					theme = "light_orange";
				} else if (indexOfColor(colors, color) == 8){
					theme = "light_gmail";
				} else if (indexOfColor(colors, color) == 9){
					theme = "light_brown";
				} else if (indexOfColor(colors, color) == 10){
					theme = "light_green";
				}  else if (indexOfColor(colors, color) == 11){
					theme = "light_dgrey";
				}
			} else {
				int[] colors = getResources().getIntArray(R.array.picker_colors_dark);
				
				if (indexOfColor(colors, color) == 1)
				{
					theme = "dark_v9";
				} else if (indexOfColor(colors, color) == 0){
					theme = "dark";
				} else if (indexOfColor(colors, color) == 2){
					theme = "dark_holo";
				} else if (indexOfColor(colors, color) == 3){
					theme = "dark_indigo";
				} else if (indexOfColor(colors, color) == 4){
					theme = "dark_grey";
				} else if (indexOfColor(colors, color) == 5){
					theme = "dark_dgrey";
				}
			}
			
			// An empty result leaves theme_id unchanged.
			if (theme.length() > 0)
				PreferencesManager.init(getActivity()).putString("theme_id", theme);
			
			// In auto mode the result, even an empty one, is also stored under 'theme_id_light' or
			// 'theme_id_dark' depending on mode.
			if (PreferencesManager.init(getActivity()).getString2("theme_id_type", "").equals("auto"))
			{
				PreferencesManager.init(getActivity()).putString("theme_id_" + mode, theme);
			}
			
		}
		
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	
	/**
	 * This preference fragment shows admin preferences
	 */
	public static class AdminPreferenceFragment extends PreferenceFragment implements PropertyChangeListener {
		/** The language change listener; the restart it asks for is that of this fragment's activity. */
		public abstract class RestartHandler implements OnPreferenceChangeListener {
			public final AdminPreferenceFragment fragment = AdminPreferenceFragment.this;
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Registered here and removed in onDestroy, so property events reach this fragment
			// only while it exists.
			EpgController.getOrCreateInstance(getActivity()).addPropertyListener(this);
			
			// Before inflating, the MAC and timezone values are copied to their '_profile' keys so
			// the inflated preferences show them. MAC falls back to MAC_MANUAL, and the timezone
			// to the device's default zone id.
			storeProfileValue(getActivity(), "MAC", PreferencesManager.init(getActivity()).getString2("MAC", PreferencesManager.init(getActivity()).getString2("MAC_MANUAL", "")));
			storeProfileValue(getActivity(), "timezone", PreferencesManager.init(getActivity()).getString2("timezone", TimeZone.getDefault().getID()));

			addPreferencesFromResource(R.xml.pref_admin);
			
			// Both '_profile' preferences get a saver that keeps the base key; they show their
			// value as summary.
			bindProfilePreference(this, "MAC", true);
			bindProfilePreference(this, "timezone", true);

			setHasOptionsMenu(true);
			
			title = getString(R.string.admin_title);
			
			final Preference language = (Preference)findPreference("language_id");
			if (language != null)
			{
				language.setOnPreferenceChangeListener(new RestartHandler() {
					@Override
					public boolean onPreferenceChange(final Preference preference, Object newValue){
						
						// The language is stored directly, and time_format is set with it: '6' for
						// pt, '1' for any language not listed (en included), '0' for the others.
						// The restart prompt's title, message and buttons are taken from the
						// resources for the chosen language.
						String newLang = (String)newValue;

						PreferencesManager.getInstance().putString("language_id", newLang);
						
						String topMessage = "";
						String msg = "";
						String positiveButtonLabel = "";
						String negativeButtonLabel = "";
						
						if ("de".equals(newValue))
						{
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_de);
							msg = getString(R.string.app_restart_msg_de);
							positiveButtonLabel = getString(R.string.yes_de);
							negativeButtonLabel = getString(R.string.no_de);
						} else if ("it".equals(newValue)){
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_it);
							msg = getString(R.string.app_restart_msg_it);
							positiveButtonLabel = getString(R.string.yes_it);
							negativeButtonLabel = getString(R.string.no_it);
						} else if ("fr".equals(newValue)){
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_fr);
							msg = getString(R.string.app_restart_msg_fr);
							positiveButtonLabel = getString(R.string.yes_fr);
							negativeButtonLabel = getString(R.string.no_fr);
						} else if ("pt".equals(newValue))	{
							PreferencesManager.getInstance().putString("time_format", "6");
							topMessage = getString(R.string.app_restart_title_pt);
							msg = getString(R.string.app_restart_msg_pt);
							positiveButtonLabel = getString(R.string.yes_pt);
							negativeButtonLabel = getString(R.string.no_pt);
						} else if ("pl".equals(newValue))	{
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_pl);
							msg = getString(R.string.app_restart_msg_pl);
							positiveButtonLabel = getString(R.string.yes_pl);
							negativeButtonLabel = getString(R.string.no_pl);
						} else if ("es".equals(newValue))	{
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_es);
							msg = getString(R.string.app_restart_msg_es);
							positiveButtonLabel = getString(R.string.yes_es);
							negativeButtonLabel = getString(R.string.no_es);
						} else if ("nl".equals(newValue))	{
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_nl);
							msg = getString(R.string.app_restart_msg_nl);
							positiveButtonLabel = getString(R.string.yes_nl);
							negativeButtonLabel = getString(R.string.no_nl);
						} else if ("ru".equals(newValue))	{
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_ru);
							msg = getString(R.string.app_restart_msg_ru);
							positiveButtonLabel = getString(R.string.yes_ru);
							negativeButtonLabel = getString(R.string.no_ru);
						} else if ("sk".equals(newValue))	{
							PreferencesManager.getInstance().putString("time_format", "0");
							topMessage = getString(R.string.app_restart_title_sk);
							msg = getString(R.string.app_restart_msg_sk);
							positiveButtonLabel = getString(R.string.yes_sk);
							negativeButtonLabel = getString(R.string.no_sk);
						} else {
							PreferencesManager.getInstance().putString("time_format", "1");
							topMessage = getString(R.string.app_restart_title_en);
							msg = getString(R.string.app_restart_msg_en);
							positiveButtonLabel = getString(R.string.yes_en);
							negativeButtonLabel = getString(R.string.no_en);
						}
					
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
						builder.setTitle(topMessage);
						builder.setMessage(msg);
						builder.setPositiveButton(positiveButtonLabel, new MultiActionClickListener(1, this));
						
						builder.setNegativeButton(negativeButtonLabel, new DialogCancelListener(0));
						
						AlertDialog alertDialog = builder.create();
						alertDialog.show();

						
						// false is returned because the value is already stored; the summary is
						// updated by hand instead.
						updateSummary(preference, newValue);
						
						return false;
					}
				});
				
				initPreferenceValue(language);
			}

			final Preference button2 = (Preference)findPreference("logToFileNew");
			if (button2 != null) {
				button2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						// Turning logging on is confirmed first: OK restarts MainActivity, Cancel
						// writes false back. The listener returns true in both cases, so the
						// framework stores true first and a later Cancel overwrites it.
						if ((Boolean) newValue)	{
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
							builder.setTitle(R.string.logtofile_title);
							builder.setMessage(R.string.logtofile_desc);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											EpgController.restartActivity(getActivity(), MainActivity.class);
										}
									});
							builder.setNegativeButton(R.string.cancel,
		                            new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog, int id) {
		                                	PreferencesManager.init(getActivity()).putBoolean("logToFileNew", false);
		                                }
		                            });
							
							AlertDialog alert = builder.create();
							try {
								alert.show();
							} catch (Exception e) {
							}
						} 
						
						
						return true;
					}
				});
				
				initPreferenceValue(button2);
			}
			
			final Preference imdbApp = findPreference("imdb_app");
			if (imdbApp != null)
			{
				EpgController.fixPreferenceDialog(imdbApp);

				imdbApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newvalue) {
						// The value '0' needs one of the two checked packages to be installed;
						// without them a notice is shown and the value is rejected. Any other
						// value is accepted with its summary updated.
						if (newvalue != null && newvalue.toString().equals("0") && !EpgController.getOrCreateInstance(getActivity()).isPackageInstalled("com.imdb.mobile") && !EpgController.getOrCreateInstance(getActivity()).isPackageInstalled("com.imdb.mobile.kindle"))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
							builder.setTitle(R.string.app_not_installed_title);
							builder.setMessage(R.string.app_not_installed_imdb);
							builder.setPositiveButton(R.string.close, null);
							builder.create().show();
							return false;
						}
						
						updateSummary(preference, newvalue);
						
						return true;
					}
				});
				
				initPreferenceValue(imdbApp);
			}
			
			final Preference youtubeApp = findPreference("youtube_app");
			if (youtubeApp != null)
			{
				EpgController.fixPreferenceDialog(youtubeApp);

				youtubeApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newvalue) {
						// Same rule as for the other app choice, checked against its own two
						// packages.
						if (newvalue != null && newvalue.toString().equals("0") && !EpgController.getOrCreateInstance(getActivity()).isPackageInstalled("com.google.android.youtube") && !EpgController.getOrCreateInstance(getActivity()).isPackageInstalled("com.amazon.youtube_apk"))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
							builder.setTitle(R.string.app_not_installed_title);
							builder.setMessage(R.string.app_not_installed_youtube);
							builder.setPositiveButton(R.string.close, null);
							builder.create().show();
							return false;
						}
						
						updateSummary(preference, newvalue);
						
						return true;
					}
				});
				
				initPreferenceValue(youtubeApp);
			}
			
			final Preference button = (Preference)findPreference("time_format");
			if (button != null)
			{
				button.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						
						// TIME_FORMAT_CHANGED is sent at once; the prompt only offers to restart
						// MainActivity, and the value is accepted whether or not the user
						// restarts.
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "TIME_FORMAT_CHANGED");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
						builder.setTitle(R.string.app_restart_title);
						builder.setMessage(R.string.app_restart_msg);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EpgController.restartActivity(getActivity(), MainActivity.class);
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						AlertDialog dialog = builder.create();
						try {
							dialog.show();
						} catch (Exception e) {
						}
						
						
						updateSummary(preference, newValue);
						
						return true;
					}});
				
				initPreferenceValue(button);
			}
			
			Preference importexport2 = (Preference)findPreference("button_delete_data");
			if (importexport2 != null)
			{
				importexport2.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						FragmentManager fm = getFragmentManager();
						DataDeleteDialog dataDeleteDialog = new DataDeleteDialog();
						dataDeleteDialog.activity = getActivity();
						
						dataDeleteDialog.show(fm, "fragment_datadelete_dialog");

						return false;
					}
				});
			}
			
			final ListPreference timeZone = (ListPreference) findPreference("timezone_profile");

			// The zone list is filled when the fragment is created and again on every click, so
			// the labels follow the current language setting.
			if (timeZone != null) {
				populateTimezones(timeZone);

				timeZone.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						populateTimezones(timeZone);

						return false;
					}
				});
			}
			
			final Preference button3 = findPreference("button_restore");
			if (button3 != null)
			{
				button3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// The suggested file name depends on the static alarmsSuspended flag.
						// Request code 2 marks a restore and 1 a backup; onActivityResult routes
						// the picked document by these codes.
						String backupname = "dreamEPGBackup.bkp";
						
						EpgController.getOrCreateInstance(getActivity());
						if (EpgController.alarmsSuspended) 
							backupname = "dreamPlayerBackup.bkp";
						
				        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				        intent.addCategory(Intent.CATEGORY_OPENABLE);
				        intent.setType("*/*");
				 
				        intent.putExtra(Intent.EXTRA_TITLE, backupname);
				 
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				            // Start the file picker in the downloads directory
				            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
				        }
					
				        startActivityForResult(intent, 2);
						
				        return false;
					}
				});
			}
			
			final Preference button4 = findPreference("button_backup");
			if (button4 != null)
			{
				button4.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						
						String backupname = "dreamEPGBackup.bkp";
						
						// Zap/extra builds suggest their own name first; only otherwise does
						// alarmsSuspended choose between the two other names.
						if (EpgController.getOrCreateInstance(getActivity()).isZapOrExtra())
						{
							backupname = "dreamPlayerIPTV.bkp";
						} else {
							EpgController.getOrCreateInstance(getActivity());
							if (EpgController.alarmsSuspended) 
								backupname = "dreamPlayerBackup.bkp";
						}
						
				        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				        intent.addCategory(Intent.CATEGORY_OPENABLE);
				        intent.setType("application/x-backup");
				         
				        intent.putExtra(Intent.EXTRA_TITLE, backupname);
				 
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				            // Start the file picker in the downloads directory
				            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
				        }
				        
				        startActivityForResult(intent, 1);
						
				        return false;
					}
				});
			}
	    	
			Preference button5 = findPreference("button_checkconnection");
			if (button5 != null) {
				button5.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The hosting activity must be a SettingsActivity, as the cast requires.
						// The check runs on the controller's thread pool, and ConnectionCheckTask
						// dismisses the progress dialog when it finishes.
						SettingsActivity act = (SettingsActivity) getActivity();
						ProgressDialog progress = ProgressDialog.show(act, act.getString(R.string.please_wait), act.getString(R.string.check_connection));
						new ConnectionCheckTask(act, progress).executeOnExecutor(EpgController.getOrCreateInstance(act).getThreadPool(), new String[0]);

						return true;
					}
				});
			}

			
			Preference button6 = findPreference("button_wizard");
			if (button6 != null) {
				button6.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						EpgController.getOrCreateInstance(getActivity());
						// With dvbPlayer set, the setup wizard opens only after a warning is
						// confirmed; otherwise it opens at once.
						if (EpgController.dvbPlayer)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
			  				builder.setTitle(R.string.app_name);
			  				builder.setMessage(R.string.setup_warning_msg);
			  				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		  					     public void onClick(DialogInterface dialog, int id) {
		  							Intent intent = new Intent(getActivity(), WizardActivityMaterial.class);
		  							intent.putExtra("Settings", true);
		  							startActivity(intent);
		  				           }
		  				       });
			  				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		  				           public void onClick(DialogInterface dialog, int id) {
		  				          }
		  				      });
			  				AlertDialog dlg = builder.create();
			  				try {
								dlg.show();
							} catch (Exception e) {
							}
							
						} else {
							Intent intent = new Intent(getActivity(), WizardActivityMaterial.class);
							intent.putExtra("Settings", true);
							startActivity(intent);
						}
						
						return true;
					}
				});
			}
			
			Preference button7 = findPreference("button_androidtv");
			if (button7 != null) {
				button7.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(getActivity(), WizardActivityTV.class);
						intent.putExtra("Settings", true);
						startActivity(intent);
						
						return true;
					}
				});
			}
			
			Preference button8 = findPreference("check_https_internal");
			if (button8 != null) {
				button8.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						// The internal port follows the scheme only while it holds the other
						// scheme's default: 80 becomes 443 when HTTPS is switched on, and 443
						// becomes 80 when it is switched off; a custom port such as 8080 stays.
						// The activity is recreated to show the new port.
						if (newValue.equals(true)){
							if ("80".equals(PreferencesManager.getInstance().getString2("edittext_port_internal", "80")))
							{
								PreferencesManager.getInstance().putString("edittext_port_internal", "443");
								getActivity().recreate();
							}
						} else {
							if ("443".equals(PreferencesManager.getInstance().getString2("edittext_port_internal", "443")))
							{
								PreferencesManager.getInstance().putString("edittext_port_internal", "80");
								getActivity().recreate();
							}
						}
						
						return true;
					}
				});
			}
			
			// Registered only when the HTTPS option exists; edittext_host_internal must then be
			// present, as it is not null-checked.
			if (button8 != null){
				findPreference("edittext_host_internal").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						boolean update = false;
						
						if (!(PreferencesManager.getInstance().getString2("edittext_host_external", "").length() > 0))
						{
							String replace = (String) newValue;
							if (replace != null)
								replace = replace.replace("http://", "").replace("https://", "");
							PreferencesManager.getInstance().putString("edittext_host_external", replace);
							update = true;
						}
						
						if (!(PreferencesManager.getInstance().getString2("edittext_host_ftp", "").length() > 0))
						{
							PreferencesManager.getInstance().putString("edittext_host_ftp", (String) newValue);
							update = true;
						}
						
						if (!(PreferencesManager.getInstance().getString2("edittext_host_streaming", "").length() > 0))
						{
							String replace = (String) newValue;
							if (replace != null)
								replace = replace.replace("http://", "").replace("https://", "");
							PreferencesManager.getInstance().putString("edittext_host_streaming", replace);
							update = true;
						}
						
						if (update)
							getActivity().recreate();
						
						return true;
					}
				});
			}
			
			final Preference preference9 = findPreference("edittext_port_internal");
			if (preference9 != null){
				preference9.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// The movie streaming port follows the internal port only while it is '80'
						// and HTTPS is off; once it holds another value, later changes here leave
						// it alone.
						if ("80".equals(PreferencesManager.getInstance().getString2("edittext_port_streaming_movie", "")) && !PreferencesManager.getInstance().getBoolean2("check_https_internal", false)){
							PreferencesManager.getInstance().putString("edittext_port_streaming_movie", (String) newValue);
							getActivity().recreate();
						}
						
						return true;
					}
				});
			}
			
			final Preference preference10 = findPreference("edittext_password_internal");
			if (preference10 != null){
				preference10.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// The new password is copied only into the external and FTP passwords that
						// are still empty, and the activity is recreated only if one of them was
						// filled.
						boolean update = false;
						
						if (!(PreferencesManager.getInstance().getString2("edittext_password_external", "").length() > 0))
						{
							PreferencesManager.getInstance().putString("edittext_password_external", (String) newValue);
							update = true;
						}
						
						if (!(PreferencesManager.getInstance().getString2("edittext_password_ftp", "").length() > 0))
						{
							PreferencesManager.getInstance().putString("edittext_password_ftp", (String) newValue);
							update = true;
						}
						
						if (update)
							getActivity().recreate();
						return true;
					}
				});
			}
			
			final Preference preference11 = findPreference("check_dataupdate");
			if (preference11 != null){
				preference11.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// The new value travels with ALARM_CHANGED_CHECK; storing it is left to
						// the framework.
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "ALARM_CHANGED_CHECK");
						
						return true;
					}
				});
			}
			
			// Listeners were attached above to all of these except number_tuners, so only that one
			// gets the generic summary listener and the rest just log.
			initPreferenceSummary(findPreference("language_id"));
			initPreferenceSummary(findPreference("time_format"));
			initPreferenceSummary(findPreference("number_tuners"));
			initPreferenceSummary(findPreference("MAC_profile"));
			initPreferenceSummary(findPreference("timezone_profile"));
			
			EpgController.fixPreferenceDialog(findPreference("language_id"));
			EpgController.fixPreferenceDialog(findPreference("time_format"));
			
			initPreferenceSummary(findPreference("youtube_app"));
			initPreferenceSummary(findPreference("imdb_app"));
		}

		public static void populateTimezones(ListPreference timeZone) {
			// Every available zone id becomes an entry value labelled 'id (short name)'. The short
			// name uses the language_id locale (default 'de') and depends on whether the zone is
			// in daylight time right now: with language 'en', 'Europe/Berlin' reads 'Europe/Berlin
			// (CET)' in winter and '(CEST)' in summer. The default value is the stored timezone,
			// or the device's zone.
			String[] currentValues = TimeZone.getAvailableIDs();
			String[] labels = currentValues.clone();

			String l = PreferencesManager.getInstance().getString2("language_id", "de");

			Locale loc = new Locale(l);

			for (int k = 0; k < currentValues.length; k++){
				labels[k] = currentValues[k] + " (" + TimeZone.getTimeZone(currentValues[k]).getDisplayName(TimeZone.getTimeZone(currentValues[k]).inDaylightTime(new Date()), TimeZone.SHORT, loc) + ")";
			}

			timeZone.setEntries(labels);
			timeZone.setDefaultValue(PreferencesManager.getInstance().getString2("timezone", TimeZone.getDefault().getID()));
			timeZone.setEntryValues(currentValues);
		}

		@Override
		public final void onDestroy(){

			// Unregistered before super.onDestroy, matching the registration in onCreate.
			EpgController.getOrCreateInstance(getActivity()).removePropertyChangeListener(this);
			
			super.onDestroy();
		}
		
		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) { 
			super.onActivityResult(requestCode, resultCode, data);

			Objects.toString(data);
			
			Uri uri = null;
			
	        // Request 1 comes from the backup picker: the created document goes to
	        // BackupRestoreDialog in backup mode with showResult false and MainActivity as return
	        // class. If the fragment is detached, the controller's current activity is used
	        // instead.
	        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
	    		if (data != null) {
	    		      uri = data.getData();
	    		      if (uri != null) {
	    		    	  BackupRestoreDialog importExport = new BackupRestoreDialog();
	    		    	  importExport.isBackup = true;
	    		    	  importExport.showResult = false;
	    		    	  
	    		    	  Activity activity = getActivity();
	    		    	  importExport.activity = activity == null ? EpgController.getInstance().getActivity() : activity;
	    		    	  importExport.fileUri = uri;
	    		    	  importExport.returnClass = MainActivity.class;
	    					
	    					try {
	    						importExport.show(getFragmentManager(), "fragment_import_export");
	    					} catch (Exception e) {
	    						EpgController.logException("Exception showing import/export dialog", e);
	    					}
	    		      }
	    		}
	        }

	        // Request 2 comes from the restore picker; the opened document goes to the
	        // controller's import/export dialog with true as its flag and MainActivity as return
	        // class.
	        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
	    		if (data != null) {
	    		      uri = data.getData();
	    		      if (uri != null) {
	    		    	  EpgController.getOrCreateInstance(getActivity()).showImportExportDialog(getActivity(), true, uri, MainActivity.class);
	    		      }
	    		}
	        }
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public final void propertyChange(PropertyChangeEvent arg0) {
			// The new value of a PREFERENCE_CHANGED event is the changed key; a change to either
			// timezone key clears the cached date and time formats so later formatting uses the
			// new zone.
			if ("PREFERENCE_CHANGED".equals(arg0.getPropertyName())){
				if ("timezone_profile".equals(arg0.getNewValue()) || "timezone".equals(arg0.getNewValue()))
				{
					// Timezone changed, clear caches
					EpgController.getOrCreateInstance(getActivity());
					EpgDatabaseHelper.clearCachedFormats();
				}
			}
		}
	}
	
	/**
	 * This preference fragment shows data update preferences
	 */
	public static class DataUpdatePreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_dataupdate);
			setHasOptionsMenu(true);
			title = getString(R.string.dataupdate_title);
			
			Preference button = findPreference("edittext_dataupdate_content");
			if (button != null)
			{
				button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						FragmentManager fm = getFragmentManager();
					 	DataUpdateDialog dataUpdateDialog = new DataUpdateDialog();
					 	dataUpdateDialog.activity = getActivity();
					 	// fromLast is set before the dialog is shown.
					 	dataUpdateDialog.fromLast = true;
					 	
					 	dataUpdateDialog.show(fm, "fragment_dataupdate_dialog");

						return false;
					}
				});
			}
			
			final Preference button1 = findPreference("update_interval");
			if (button1 != null)
			{
				EpgController.fixPreferenceDialog(button1);
				button1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						EpgController.fixPreferenceDialog(preference);
						// Interval and time changes are sent with ALARM_CHANGED_INTERVAL and
						// ALARM_CHANGED_TIME and their new values, then shown as summaries.
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "ALARM_CHANGED_INTERVAL");
						
						updateSummary(preference, newValue);
						
						return true;
					}});
				
				initPreferenceValue(button1);
			}
			
			final Preference button2 = findPreference("update_time");
			if (button2 != null)
			{
				EpgController.fixPreferenceDialog(button2);
				button2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue){
						EpgController.fixPreferenceDialog(preference);
						EpgController.getOrCreateInstance(getActivity()).runTask(newValue, "ALARM_CHANGED_TIME");
						
						updateSummary(preference, newValue);
						
						return true;
					}});
				
				initPreferenceValue(button2);
			}
			
			// Only zap_before gets the generic listener here; the two update preferences already
			// have theirs.
			initPreferenceSummary(findPreference("zap_before"));
			initPreferenceSummary(findPreference("update_interval"));
			initPreferenceSummary(findPreference("update_time"));
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This preference fragment shows picon preferences
	 */
	public static class PiconPreferenceFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The picon and FTP settings are copied to their '_profile' keys before inflating; the
			// FTP host defaults to the internal host and the port to '21'. The password is bound
			// without a summary, so its value is not displayed.
			storeProfileValue(getActivity(), "edittext_picon_dir", "/usr/share/enigma2/picon");
			storeProfileValue(getActivity(), "edittext_user_ftp", "root");
			storeProfileValue(getActivity(), "edittext_password_ftp", "");
			storeProfileValue(getActivity(), "edittext_host_ftp", PreferencesManager.init(getActivity()).getString2("edittext_host_internal", ""));
			storeProfileValue(getActivity(), "edittext_portftp", "21");
			
			addPreferencesFromResource(R.xml.pref_picon);
			
			bindProfilePreference(this, "edittext_picon_dir", true);
			bindProfilePreference(this, "edittext_user_ftp", true);
			bindProfilePreference(this, "edittext_password_ftp", false);
			bindProfilePreference(this, "edittext_host_ftp", true);
			bindProfilePreference(this, "edittext_portftp", true);

			setHasOptionsMenu(true);
			title = getString(R.string.picons_title);
			
			Preference button2 = findPreference("check_usepicons");
			if (button2 != null)
			{
				button2.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// A click on the picon switch sends PICON_DOWNLOADED and then
						// VIEWSETTINGS_CHANGED.
						EpgController.getOrCreateInstance(getActivity()).runTask(null, "PICON_DOWNLOADED");
						EpgController.getOrCreateInstance(getActivity()).runTask(null, "VIEWSETTINGS_CHANGED");
						return false;
					}
				});
			}
			
			final Preference button = findPreference("button_updatepicons");
			if (button != null)
			{
				button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// Updating picons switches picon use on first.
						if (!PreferencesManager.init(getActivity()).getBoolean2("check_usepicons", false)){
							PreferencesManager.init(getActivity()).putBoolean("check_usepicons", true);
						}
						
						// Zap/extra builds clear the database caches and queue one
						// PiconDownloadTask per bouquet, then return before the FTP checks and
						// before VIEWSETTINGS_CHANGED is sent.
						if (EpgController.getOrCreateInstance(getActivity()).isZapOrExtra())
						{
							EpgController.getOrCreateInstance(getActivity()).clearDatabaseCaches();

							ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) EpgController.getOrCreateInstance(getActivity()).getBouquets();

							for (ServiceBouquet bouquet : bouquets)
							{
								TaskManager.getInstance(getActivity()).addTask(new PiconDownloadTask("Picon Download bouquet " + bouquet.title4, bouquet));
							}
							
							return false;
						}

						// Otherwise a notice is shown only when FTP is disabled and picon download
						// is off; in every other case the update dialog opens.
						// VIEWSETTINGS_CHANGED follows both outcomes.
						if (PreferencesManager.init(getActivity()).getBoolean2("ftp_disabled", false) && !PreferencesManager.init(getActivity()).getBoolean2("download_picons", true)){
							// FTP disabled
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
							builder.setMessage(getResources().getText(R.string.picons_ftp_disabled));
							builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, final int id)
								{
									
								}
							});
							builder.show();
						} else {
							FragmentManager fm = getFragmentManager();
						 	UpdatePiconsDialog dataUpdateDialog = new UpdatePiconsDialog();
						 	dataUpdateDialog.activity = getActivity();
						 	try
						 	{
								dataUpdateDialog.show(fm, "fragment_piconupdate_dialog");
							}
							catch (Exception e1)
							{
							}
						}
						
						EpgController.getOrCreateInstance(getActivity()).runTask(null, "VIEWSETTINGS_CHANGED");
						return false;
					}
				});
			}
			
			Preference button3 = findPreference("button_playerpicons");
			if (button3 != null) {
				button3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The wizard opens on an existing profile in picon mode, with streaming
						// mode off.
						Intent startNewActivityOpen = new Intent(getActivity(), WizardActivityMaterial.class);
						startNewActivityOpen.putExtra("Settings", true);
						startNewActivityOpen.putExtra("NewProfile", false);
						startNewActivityOpen.putExtra("ProfileMode", true);
						startNewActivityOpen.putExtra("StreamMode", false);
						startNewActivityOpen.putExtra("PiconMode", true);

						startActivity(startNewActivityOpen);

						return true;
					}
				});
			}
			
			initPreferenceSummary(findPreference("edittext_picon_dir"));
			initPreferenceSummary(findPreference("picon_short_click"));
			initPreferenceSummary(findPreference("picon_long_click"));
			initPreferenceSummary(findPreference("edittext_user_ftp"));
			initPreferenceSummary(findPreference("edittext_host_ftp"));
			initPreferenceSummary(findPreference("edittext_portftp"));
			initPreferenceSummary(findPreference("picon_size"));
			
			
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This preference fragment shows movie preferences
	 */
	public static class MoviePreferenceFragment extends PreferenceFragment {
		
		public static final int DEFAULT_VALUE = 0;

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Both directories are copied to their '_profile' keys before inflating. Only the
			// trash directory gets the generic profile saver; the movie directory gets its own
			// listener below.
			storeProfileValue(getActivity(), "edittext_movie_dir", "/media/hdd/movie");
			storeProfileValue(getActivity(), "edittext_trash_dir", "/media/hdd/movie/.Trash");

			addPreferencesFromResource(R.xml.pref_movie);

			bindProfilePreference(this, "edittext_trash_dir", true);

			
			setHasOptionsMenu(true);
			title = getString(R.string.tab_movies2);

			Preference moviedir = findPreference("edittext_movie_dir_profile");
			if (moviedir != null) {
				
				moviedir.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
					
						// The new directory is also written to the base key, and a ChannelAction
						// named 'Location Update' is queued.
						PreferencesManager.getInstance().putString("edittext_movie_dir", (String) newValue);
						
						
						TaskManager.getInstance(getActivity()).addTask(new ChannelAction("Location Update", null, false, false));
						
						updateSummary(preference, newValue);

						return true;
					}
				});

				initPreferenceValue(moviedir);
			}

			final Preference button = findPreference("check_use_cover_hq");
			if (button != null)
			{
				button.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(final Preference preference, Object newValue){
						
						// Switching on asks first: Yes clears stored covers and queues a
						// CoverUpdateTask, while No unchecks the switch again because returning
						// true has already let it turn on. Switching off deletes every row of the
						// cover table and sends MOVIE_DATA_AVAILABLE.
						if (((Boolean)newValue) == true){
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
							dlgAlert.setTitle(R.string.coverupdate_title);
							dlgAlert.setMessage(R.string.coverupdate_msg);
							dlgAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										
										// Reset covers before starting the cover update
										EpgController.getOrCreateInstance(getActivity()).database.clearMovieCovers();

										TaskManager.getInstance(getActivity()).addTask(new CoverUpdateTask());
									}
								});
							dlgAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										((TwoStatePreference) preference).setChecked(false);
									}
								});
							
							AlertDialog alert = dlgAlert.create();
							try {
								alert.show();
							} catch (Exception e) {
							}
							
						} else {
							// Reset
							EpgController.getOrCreateInstance(getActivity()).database.database.delete("cover", null, null);
							EpgController.getOrCreateInstance(getActivity()).runTask(null, "MOVIE_DATA_AVAILABLE");
						}
						return true;
					}
				});
			}
			
			final Preference buttonDirs = findPreference("check_autoupdatedirs");
			if (buttonDirs != null)
			{
				buttonDirs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(final Preference preference, Object newValue){
						
						if (((Boolean)newValue) == true){
							
							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).getDarkDialog());
							builder.setTitle(R.string.autoupdate_dirs);
							builder.setMessage(R.string.autoupdate_dirs_msg);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
							
							try
							{
		                        // The notice is posted to the UI thread; a failure to post it is
		                        // logged, while a failure to show it is ignored.
		                        getActivity().runOnUiThread(new Runnable()
		                        {
		                            public void run()
		                            {
		                                try
		                                {
		                                    builder.create().show();
		                                }
		                                catch (Exception e)
		                                {

		                                }
		                            }
		                        });
							}
							catch (Exception e1)
							{
								EpgController.logException("Exception", e1);
							}
						}
						
						return true;
					}
				});
			}
			
			final Preference buttonEditTags = findPreference("button_edit_tags");
			if (buttonEditTags != null)
			{
				// Tag editing, movie updates and recording paths are handled by listener classes
				// bound to this fragment.
				buttonEditTags.setOnPreferenceClickListener(new EditorPreferenceClickListener(this));
			}
			
			final Preference button3 = findPreference("movie_update");
			if (button3 != null)
			{
				button3.setOnPreferenceClickListener(new MovieUpdateClickListener(this));
			}
			
			final Preference button2 = findPreference("button_recording_paths");
			if (button2 != null)
			{
				button2.setOnPreferenceClickListener(new RecordingPathClickListener(this));
			}
			
			// edittext_movie_dir_profile and edittext_trash_dir_profile already have listeners, so
			// only the other four get the generic one.
			initPreferenceSummary(findPreference("edittext_movie_dir_profile"));
			initPreferenceSummary(findPreference("edittext_trash_dir_profile"));
			initPreferenceSummary(findPreference("movie_sort"));
			initPreferenceSummary(findPreference("movie_freespace"));
			initPreferenceSummary(findPreference("movie_skip_short"));
			initPreferenceSummary(findPreference("movie_skip_long"));
			
			EpgController.fixPreferenceDialog(findPreference("edittext_movie_dir"));
		}
		
		@Override
		public final boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
			
	public static final class ConnectionCheckTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Outcome of the check, written in doInBackground and read in onPostExecute; the Boolean
		 * passed between them is null.
		 */
		public boolean success = false;

		public final SettingsActivity activity;
		public final DialogInterface dialog;

		public ConnectionCheckTask(SettingsActivity context, ProgressDialog dialog2)
		{
			activity = context;
			dialog = dialog2;
		}

		@Override
		public final Boolean doInBackground(String... params)
		{
			// The device must answer with its info, and only then are the recording directories
			// checked; both calls run on the background thread.
			success = DreamEpgConnection.getInstance().getDeviceInfoOrNull() != null;
			
			if (success) success = DreamEpgConnection.getInstance().checkRecordingDirs();

			return null;
		}

		@Override
		public final void onPostExecute(final Boolean ok)
		{
			try
			{
				// A failed dismiss, for example when the window is already gone, is ignored and
				// the result dialog is still built.
				dialog.dismiss();
			}
			catch (Exception e)
			{
			}
			if (success){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDialogTheme());
				builder.setCancelable(false);
				builder.setMessage(activity.getResources().getText(R.string.TextOK));
				builder.setNeutralButton(R.string.ok, new DialogDismissClickListener());
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDialogTheme());
				builder.setCancelable(false);
				// On failure the message appends the connection's model field to the error text.
				builder.setMessage(activity.getResources().getText(R.string.TextError) + " " + DreamEpgConnection.getInstance().model);
				builder.setNeutralButton(R.string.ok, new DialogDismissOnClickListener());
				builder.show();
			}
			
		}
	}
	
}
