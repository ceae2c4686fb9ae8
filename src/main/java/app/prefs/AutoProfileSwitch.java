/*
 * Probes the configured receiver profiles for a reachable one and makes it active, either on its
 * own after Wi-Fi comes or goes, or when a profile change is requested. Events from EpgController
 * reach propertyChange, which starts a ConnectionCheckTask on a fresh single-thread executor. The
 * task probes power states in the background, updates the active profile in PreferencesManager and
 * hands its results to onConnectionCheckTaskCompleted on the main thread. That completion step
 * publishes the power state, updates the shown profile name and may show a connection error
 * dialog; after a successful connection it queues offline timers, a resumed update, a receiver
 * switch and a timer refresh. The static checkRunning flag is set when an automatic check starts
 * and cleared only at the end of completion, so automatic checks do not overlap.
 */
package app.prefs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.tasks.OfflineTimerAction;
import app.tasks.ReceiverSwitchTask;
import app.tasks.TaskManager;
import app.tasks.TimerUpdateTask;
import app.timer.AutoTimer;

import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AutoProfileSwitch implements PropertyChangeListener {
    /**
     * Shared instance returned by getInstance; creating through it keeps a single registered
     * listener, while each direct construction registers another one.
     */
    public static AutoProfileSwitch instance = null;
    /**
     * True from the start of an automatic check until onConnectionCheckTaskCompleted ends; while
     * true, checkAndAutoSwitchProfile starts nothing, and a change request cancels the running
     * task first.
     */
    public static boolean checkRunning = false;

    public final Context context;
    /**
     * Last power state reported by a finished check; -1 before the first completion and also when
     * a check probed no profile.
     */
    public int powerState = -1;
    /**
     * Result of checkHostReachable from the last finished check; it stays empty unless that check
     * saw power state 1.
     */
    public String profileName = "";
    public ConnectionCheckTask connectionTask;
    /**
     * Active profile id captured each time a ConnectionCheckTask is constructed, so completion can
     * compare the profile before the check with the one after it.
     */
    public int profileIndex = 0;

    public AutoProfileSwitch(final Context context) {
        this.context = context;

        // Registers for the Wi-Fi and profile-change events handled in propertyChange.
        EpgController.getInstance(context).addPropertyListener(this);
    }

    /**
     * Lazily creates the instance with the first context passed; contexts given on later calls are
     * ignored.
     */
    public static AutoProfileSwitch getInstance(final Context context) {
        if (instance == null) {
            instance = new AutoProfileSwitch(context);
        }
        return instance;
    }

    public final void checkAndAutoSwitchProfile() {
        try {
            // tmpCheck becomes the task's findWorking flag: other profiles are searched only when
            // no background update is running and check_autoprofileswitch (default true) is on;
            // otherwise just the active profile is probed.
            final boolean tmpCheck = !BackgroundService.updating &&
                    PreferencesManager.init(context).getBoolean2("check_autoprofileswitch", true);

            // A check starts only when debug mode is off, no check is running and the controller
            // reports no transcoding, pending movie update, zap/extra state or stream hint.
            if ((!EpgController.debugEnabled && !checkRunning &&
                    !EpgController.getInstance(context).isTranscodingActive() && !EpgController.getInstance(context).isMovieUpdatePending() &&
                    !EpgController.getInstance(context).isZapOrExtra() &&
                    !EpgController.getInstance(context).isStreamApi29Hint())) {
                EpgController.log("checkAndAutoSwitchProfile AutoSwitch: " + tmpCheck, false, false, false);

                // Set before the task starts, so a second call that arrives before completion is
                // rejected by the condition above.
                checkRunning = true;

                // Each check gets its own executor with one thread, a one-slot queue and a core
                // thread that times out after a minute idle, so the thread ends after the check.
                final ThreadPoolExecutor checkExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, true));
                checkExecutor.allowCoreThreadTimeOut(true);
                // setActive false means a failure shows no error dialog; the null profile name
                // lets findWorking choose the search path.
                connectionTask = new ConnectionCheckTask(context, this, false, tmpCheck, null);
                connectionTask.executeOnExecutor(checkExecutor,
                        (String[]) null);
            } else {
                if (EpgController.debugEnabled) {
                    EpgController.log("Skipping check because dialogOpen", false, false, false);
                }
            }
        } catch (final Exception e) {
            // Errors, including running out of memory, are logged and not rethrown, so the event
            // that triggered the check is not interrupted.
            EpgController.log("ERROR: Exception in checkAndAutoSwitchProfile " + e.getMessage(), false, false, false);
        } catch (final OutOfMemoryError e) {
            EpgController.log("ERROR: OutOfMemory checkAndAutoSwitchProfile", false, false, false);
        }
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent evt) {
        if ("WIFI_CONNECTION_AVAILABLE".equals(evt.getPropertyName()) || "WIFI_CONNECTION_GONE".equals(evt.getPropertyName())) {
            // The check runs 5000 ms after either Wi-Fi event, on the looper of the thread that
            // delivered the event, and then passes the same gate as any other automatic check.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    checkAndAutoSwitchProfile();
                }
            }, 5000);
        } else if ("PROFILE_CHANGE_REQUESTED".equals(evt.getPropertyName())) {
            if (!EpgController.debugEnabled) {
                // Cancelling makes the old task skip its owner callback in onPostExecute, so only
                // the requested profile's result is reported.
                if (checkRunning && connectionTask != null) {
                    EpgController.log("Profile check cancelled", false, false, false);

                    connectionTask.cancel(true);
                }
                EpgController.log("Profile change requested to: " + evt.getNewValue(), false, false, false);

                final ThreadPoolExecutor changeExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, true));
                changeExecutor.allowCoreThreadTimeOut(true);
                // setActive true makes a failure show the connection error dialog; findWorking
                // false with the requested name sends doInBackground down the name lookup path.
                connectionTask = new ConnectionCheckTask(context, this, true, false, (String) evt.getNewValue());
                connectionTask.executeOnExecutor(changeExecutor,
                        (String[]) null);
            }
        }
    }

    /**
     * Runs the probes off the main thread and keeps its results in fields rather than in the
     * returned value, which is always null; onPostExecute passes those fields to the owner.
     */
    public final class ConnectionCheckTask extends AsyncTask<String, Boolean, Boolean> {
        public final Context context;
        public final boolean autoSwitch;
        public final boolean findWorking;
        /**
         * connected counts any probed power state other than -1 or 2; profileChanged records
         * whether the search switched the active profile.
         */
        public boolean connected = false;
        public boolean profileChanged = false;
        public int powerState = -1;
        public String profile = "";
        public final AutoProfileSwitch owner;
        public final String profileName;

        public ConnectionCheckTask(final Context context, final AutoProfileSwitch owner, final boolean setActive, final boolean executeAutoswitch, final String profileName) {
            this.context = context;
            this.autoSwitch = setActive;
            this.findWorking = executeAutoswitch;
            this.owner = owner;
            this.profileName = profileName;

            // Writes the outer profileIndex, so each new task overwrites the pre-check profile id
            // captured by the previous one.
            profileIndex = PreferencesManager.init(context).activeProfileId;
        }

        @Override
        public final Boolean doInBackground(final String... args) {
            EpgController.log("Checkconnection: Started, profile: " + profileName + " Find working: " + findWorking, false, false, false);
            // Announced before probing; the matching PROFILE_SEARCHING_DONE is posted at the end
            // of onConnectionCheckTaskCompleted.
            EpgController.getInstance(context).runTask(null, "PROFILE_SEARCHING");

            // Stages run in order, each only while nothing has answered: the preferred profile,
            // profile 0, the active profile again, untested non-Other profiles in key order, then
            // Other profiles. Example: profiles 0, 1 (Other) and 2, with 0 active and profileFlag
            // set. Profile 0 is probed first. On failure the active-profile retry is skipped
            // because active is 0, profile 1 is skipped as Other, and profile 2 is probed and made
            // active if it answers.
            if (findWorking && profileName == null) {
                int currentProfile = PreferencesManager.getInstance().activeProfileId;
                final List<Integer> testedProfiles = new ArrayList<>();

                // With check_preferdefaultprofile on (default true), the preferred profile is
                // tried first when the last check failed or a non-Other, non-default profile is
                // active.
                if (PreferencesManager.init(context).getBoolean2("check_preferdefaultprofile", true)) {
                    final boolean isOtherReceiver = PreferencesManager.init(context).getStringForProfile(currentProfile, "profile_type").equals("Other");

                    if (PreferencesManager.getInstance().profileFlag || (!isOtherReceiver && PreferencesManager.getInstance().activeProfileId != 0)) {
                        currentProfile = PreferencesManager.getInstance().activeProfileId;

                        // A non-Other active profile is replaced by profile 0, so only an Other
                        // profile stays the first candidate.
                        if (!PreferencesManager.init(context).getStringForProfile(currentProfile, "profile_type").equals("Other")) {
                            currentProfile = 0;
                        }

                        powerState = DreamEpgConnection.getInstance().getPowerState(currentProfile);
                        // Any state other than -1 and 2 counts as reachable; every probe below
                        // uses the same rule.
                        connected = powerState != -1 && powerState != 2;
                        testedProfiles.add(currentProfile);

                        // This announcement carries the active name from before any switch made
                        // below.
                        EpgController.getInstance(context).runTask(PreferencesManager.getInstance().getActiveProfileName(), "PROFILE_CHANGED");
                    }

                    // Profile 0 is probed here only if it was not just tested; the probe is
                    // skipped when the active profile is Other and profileFlag is clear.
                    if (!connected && !testedProfiles.contains(Integer.valueOf(0)) && (!isOtherReceiver || PreferencesManager.getInstance().profileFlag)) {
                        powerState = DreamEpgConnection.getInstance().getPowerState(0);
                        connected = powerState != -1 && powerState != 2;
                        currentProfile = 0;
                    }

                    // No switch happens while updates are locked; with profileFlag set the switch
                    // also runs for an unchanged id, which clears the flag.
                    if (connected && !EpgController.getInstance(context).isUpdateLocked()) {
                        if (PreferencesManager.getInstance().activeProfileId != currentProfile || PreferencesManager.getInstance().profileFlag) {
                            profileChanged = true;
                            PreferencesManager.init(context).setActiveProfileId(currentProfile);
                            PreferencesManager.init(context).profileFlag = false;

                            EpgController.log("CheckConnectionTask: Changed to: " + currentProfile, false, false, false);

                            EpgController.getInstance(context).runTask(PreferencesManager.getInstance().getActiveProfileName(), "PROFILE_CHANGED");
                        }
                    }

                    // Recorded so the later stages skip whichever profile this stage ended on;
                    // duplicates are harmless because only contains is used.
                    testedProfiles.add(currentProfile);
                }

                // Runs when the preferred stage was disabled or a non-default profile is active;
                // on success the active id is kept and profileFlag is cleared.
                if (!connected && (testedProfiles.size() == 0 || PreferencesManager.getInstance().activeProfileId != 0)) {
                    // Before trying other connections, the active one is still there?
                    currentProfile = PreferencesManager.getInstance().activeProfileId;
                    powerState = DreamEpgConnection.getInstance().getPowerState(currentProfile);
                    connected = powerState != -1 && powerState != 2;
                    testedProfiles.add(currentProfile);

                    if (connected && !EpgController.getInstance(context).isUpdateLocked()) {
                        PreferencesManager.init(context).setActiveProfileId(currentProfile);
                        PreferencesManager.init(context).profileFlag = false;
                        EpgController.log("CheckConnectionTask: Active connection is fine: " + PreferencesManager.getInstance().activeProfileId, false, false, false);
                        EpgController.getInstance(context).runTask(PreferencesManager.getInstance().getActiveProfileName(), "PROFILE_CHANGED");
                    }
                }

                if (!connected) {
                    // Try the remaining profiles that are not of type "Other"
                    for (final String s : PreferencesManager.getInstance().getProfileKeys()) {
                        // Profile keys are parsed as integers here and below, so every key must be
                        // a numeric string.
                        if (testedProfiles.contains(Integer.valueOf(s))) {
                            continue;
                        }
                        if (!PreferencesManager.init(context).getStringForProfile(Integer.parseInt(s), "profile_type").equals("Other")) {
                            powerState = DreamEpgConnection.getInstance().getPowerState(Integer.parseInt(s));
                            connected = powerState != -1 && powerState != 2;

                            // The first profile that answers while updates are not locked becomes
                            // active and ends the loop.
                            if (connected && !EpgController.getInstance(context).isUpdateLocked()) {
                                EpgController.log("CheckConnectionTask: Changed to: " + s, false, false, false);
                                profileChanged = true;
                                PreferencesManager.init(context).setActiveProfileId(Integer.parseInt(s));
                                PreferencesManager.init(context).profileFlag = false;

                                EpgController.getInstance(context).runTask(PreferencesManager.getInstance().getActiveProfileName(), "PROFILE_CHANGED");
                                break;
                            }
                        }
                    }

                    for (final String s : PreferencesManager.getInstance().getProfileKeys()) {
                        // Once any probe has answered, every remaining profile is skipped.
                        if (connected || testedProfiles.contains(Integer.valueOf(s))) {
                            continue;
                        }

                        // Profiles of type Other are probed only when the autoswitch preference
                        // (default false) is on; the first to answer becomes active.
                        if (PreferencesManager.init(context).getStringForProfile(Integer.parseInt(s), "profile_type").equals("Other")) {
                            // Try other receiver
                            if (PreferencesManager.init(context).getBoolean2("autoswitch", false)) {
                                powerState = DreamEpgConnection.getInstance().getPowerState(Integer.parseInt(s));
                                connected = powerState != -1 && powerState != 2;

                                if (connected && !EpgController.getInstance(context).isUpdateLocked()) {
                                    EpgController.log("CheckConnectionTask: Changed to: " + s, false, false, false);
                                    profileChanged = true;

                                    PreferencesManager.init(context).setActiveProfileId(Integer.parseInt(s));
                                    PreferencesManager.init(context).profileFlag = false;
                                    EpgController.getInstance(context).runTask(PreferencesManager.getInstance().getActiveProfileName(), "PROFILE_CHANGED");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // Check as requested
                if (profileName != null) {
                    // Uses the first profile whose name equals the requested one and stops there
                    // whether or not it answered; if no name matches, connected stays false and
                    // powerState stays -1.
                    for (final String s : PreferencesManager.getInstance().getProfileKeys()) {
                        if (PreferencesManager.getInstance().getProfileNameAt(Integer.parseInt(s)).equals(profileName)) {
                            powerState = DreamEpgConnection.getInstance().getPowerState(Integer.parseInt(s));
                            connected = powerState != -1 && powerState != 2;

                            if (connected && !EpgController.getInstance(context).isUpdateLocked()) {
                                PreferencesManager.init(context).setActiveProfileId(Integer.parseInt(s));
                                PreferencesManager.init(context).profileFlag = false;
                                EpgController.getInstance(context).runTask(PreferencesManager.getInstance().getActiveProfileName(), "PROFILE_CHANGED");
                            }
                            break;
                        }
                    }
                } else // check the active one
                {
                    // With no requested name and no search, only the active profile is probed;
                    // success clears profileFlag but never changes the active id.
                    powerState = DreamEpgConnection.getInstance().getPowerState(PreferencesManager.getInstance().activeProfileId);
                    connected = powerState != -1 && powerState != 2;

                    if (connected) {
                        PreferencesManager.init(context).profileFlag = false;
                    }
                }
            }

            // Only power state 1 leads to checkHostReachable; for every other state profile stays
            // empty.
            if (powerState == 1) {
                profile = DreamEpgConnection.getInstance().checkHostReachable();
            }

            // The returned value is unused; onPostExecute reads the fields set above instead.
            return null;
        }

        @Override
        public final void onPostExecute(final Boolean result) {
            // A cancelled task never reaches the owner, so its shown-name updates, follow-up work
            // and reset of checkRunning do not run.
            if (!isCancelled()) {
                owner.onConnectionCheckTaskCompleted(connected, autoSwitch, profileChanged,
                        powerState, profile, findWorking);
            } else {
                EpgController.log("Profile check skipped", false, false, false);
            }
        }
    }

    /**
     * Runs on the main thread with the task's results; autoSwitch carries the task's setActive
     * flag and wasFindOnly its findWorking flag.
     */
    void onConnectionCheckTaskCompleted(final boolean connected, final boolean autoSwitch,
                                        final boolean isProfileChanged, final int powerState, final String profile, final boolean wasFindOnly) {
        EpgController.log("Profile check finished, powerstate: " + powerState + " Result: " + connected + " Activated: " +
                PreferencesManager.init(context).getActiveProfileName(), false, false, false);

        this.powerState = powerState;
        // profile holds checkHostReachable's result or an empty string.
        this.profileName = profile;

        EpgController.getInstance(context).runTask(null, "POWERSTATE_AVAILABLE");

        // Read after the background task has already cleared profileFlag on each successful
        // switch, so it is true only when the flag was set and this check left it set.
        boolean lastFailed = PreferencesManager.init(context).profileFlag;

        // A failed search marks the profile as failed for the next check and shows the offline
        // text in place of a profile name.
        if (!connected && wasFindOnly) {
            PreferencesManager.init(context).profileFlag = true;

            String nextActive = context.getString(R.string.offline);

            EpgController.getInstance(context).runTask(nextActive, "PROFILE_CHANGED");
        }

        // Only a requested change shows this dialog; an internal host name containing an
        // underscore replaces the server error passed to the details button.
        if (autoSwitch && !connected) {
            // Connection error
            String err = EpgController.getServerErrorMessage(context);

            if (PreferencesManager.init(context).getString2("edittext_host_internal", "").contains("_")) {
                err = context.getString(R.string.underscore_not_allowed);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context, EpgController.getInstance(context).darkDialog());

            builder.setTitle(R.string.connection_error);
            builder.setMessage(R.string.connection_error_msg);
            builder.setPositiveButton(R.string.next, new ProfileSwitchClickListener(this));
            builder.setNegativeButton(R.string.details, new RemoteKey(this, err, connected));
            // Creating or showing the dialog can throw, for example when the context cannot host a
            // window; the error is swallowed so the remaining completion steps still run.
            try {
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                // ignore
            }
        }

        // Connecting to a profile other than the one MainActivity last showed reloads the timer
        // list and announces the change before the shown name is updated below.
        if (connected && !MainActivity.activeProfileName.equals(PreferencesManager.init(context).getActiveProfileName())) {
            EpgController.getInstance(context).refreshTimerList();
            EpgController.getInstance(context).runTask(null, "PROFILE_CHANGED");
        }

        if (connected) {
            MainActivity.activeProfileName = PreferencesManager.init(context).getActiveProfileName();
        }

        if (connected && isProfileChanged) {
            if (!MainActivity.activeProfileName.equals(PreferencesManager.init(context).getActiveProfileName())) {
                MainActivity.activeProfileName = PreferencesManager.init(context).getActiveProfileName();
            }
        } else {
            // A failed automatic check shows the offline title; a failed requested change keeps
            // the old name and leaves the report to the dialog.
            if (!autoSwitch && !connected && !MainActivity.activeProfileName.equals(context.getString(R.string.offline_title))) {
                MainActivity.activeProfileName = context.getString(R.string.offline_title);
            }
        }

        // Follow-up work after a connection, skipped while profileFlag is still set.
        if (!lastFailed && connected) {
            EpgController.log("onConnectionCheckTaskCompleted: Result " + connected + " Active profile: " +
                    PreferencesManager.getInstance().activeProfileId, false, false, false);

            // Deliver timers which were added offline to the receiver
            if (PreferencesManager.init(context).getBoolean2("offline_timer_available", false)) {
                // The flag is cleared before the query, so these timers are queued once each time
                // the flag is set.
                PreferencesManager.init(context).putBoolean("offline_timer_available", false);

                final EpgDatabaseHelper databaseHelper = EpgController.getInstance(context).database;
                // Selects enabled timers that end after now and have state -100, limited to the
                // current other-profile id (pid NULL when that id is 0) and ordered by start; each
                // becomes an OfflineTimerAction.
                String where = "disabled = 0  AND end > \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\" AND state = -100";
                where = PreferencesManager.init(databaseHelper.context).getOtherProfileId() == 0
                        ? where + " AND " + "pid" + " IS NULL"
                        : where + " AND pid = " + PreferencesManager.init(databaseHelper.context).getOtherProfileId();
                final List<AutoTimer> newTimers = EpgDatabaseHelper.readTimers(
                        databaseHelper.database.query("timer", null, where, null, null, null, "start"));
                if (newTimers.size() > 0) {
                    List<String> readChannels = new ArrayList<>();
                    for (final AutoTimer atimer : newTimers) {
                        TaskManager.getInstance(context).addTask(new OfflineTimerAction(atimer));

                        if (!readChannels.contains(atimer.getChannelName())) {
                            readChannels.add(atimer.getChannelName());
                        }
                    }
                }
            }

            // Verify if last update failed --> retry in 1 minute if option is enabled
            if (PreferencesManager.init(context).getBoolean2("check_resumeupdate", true)) {
                boolean update = PreferencesManager.init(context).getBoolean2("lastUpdateFailed", false);
                // The failure flag is consumed here and reset whether or not a retry follows.
                PreferencesManager.init(context).putBoolean("lastUpdateFailed", false);

                final String lastUpdate = PreferencesManager.init(context).getString2("last_autoupdate", null);
                String nextUpdate = PreferencesManager.init(context).getString2("next_autoupdate", null);

                EpgController.log("Last update: " + lastUpdate + " Next update: " + nextUpdate, false, false, false);

                // Without a recorded failure, a missed schedule also triggers a retry: with last
                // 08:00, next 12:00 and now 13:00, last is before next and next has passed, so the
                // 12:00 update never ran. Unparsable timestamps leave update false.
                if (!update && nextUpdate != null && nextUpdate.length() > 0 &&
                        lastUpdate != null && lastUpdate.length() > 0) {
                    try {
                        Date nextUpdateDate = EpgDatabaseHelper.getTimestampFormat().parse(nextUpdate);
                        Date lastUpdateDate = EpgDatabaseHelper.getTimestampFormat().parse(lastUpdate);
                        Date currentDate = new Date();

                        if (lastUpdateDate.before(nextUpdateDate) && nextUpdateDate.before(currentDate)) {
                            EpgController.log("Skipped update. Retrying.", false, false, false);
                            update = true;
                        }
                    } catch (ParseException e) {
                        // ignore
                    }
                }

                if (update) {
                    EpgController.log("Last update failed. Trying again", false, false, false);

                    // The retry alarm is set for one minute from now, and resumedUpdate is set
                    // before the alarm is scheduled.
                    final Calendar c = Calendar.getInstance();
                    c.add(Calendar.MINUTE, 1);

                    PreferencesManager.init(context).putBoolean("resumedUpdate", true);
                    AlarmManagerReceiver.setupAlarm(context, PreferencesManager.init(context).getBoolean2("check_dataupdate", false),
                            PreferencesManager.init(context).getString2("update_interval", "0"),
                            c.getTimeInMillis(), false,
                            124);
                }
            }

            // Switch from or to an "Other" receiver profile
            boolean wasOther =
                    PreferencesManager.init(context).getStringForProfile(profileIndex, "profile_type").equals("Other");
            // wasOther uses the profile captured in profileIndex when the task was created, while
            // isOther reads the profile_type preference directly.
            boolean isOther =
                    PreferencesManager.init(context).getString2("profile_type", "").equals("Other");

            // A ReceiverSwitchTask is queued only when the active id changed since the task was
            // created, either side is an Other profile and updates are not locked.
            if (profileIndex != PreferencesManager.init(context).activeProfileId &&
                    (wasOther || isOther)) {
                EpgController.log("Other receiver switch happened", false, false, false);
                if (!EpgController.getInstance(context).isUpdateLocked()) {
                    TaskManager.getInstance(context).addTask(new ReceiverSwitchTask());
                }
            }

            // The timer refresh is posted 5000 ms later, with lastTaskCompleted true only when
            // neither side is Other; while updates are locked or alarms suspended, the other
            // TimerUpdateTask is posted instead, unless zap/extra or transcoding is active.
            if (PreferencesManager.init(context).getBoolean2("check_timer_autoupdate", true) &&
                    !EpgController.getInstance(context).isUpdateLocked() && !EpgController.alarmsSuspended) {
                boolean lastTaskCompleted = !wasOther && !isOther;

                TaskManager.getInstance(context).postTaskDelayed(new TimerUpdateTask(7,
                        true, lastTaskCompleted), 5000);
            } else if ((EpgController.alarmsSuspended || EpgController.getInstance(context).isUpdateLocked()) &&
                    !EpgController.getInstance(context).isZapOrExtra() && !EpgController.getInstance(context).isTranscodingActive()) {
                TaskManager.getInstance(context).postTaskDelayed(new TimerUpdateTask(5,
                        false, false), 5000);
            }
        }

        if (lastFailed && !connected) {
            final boolean screenOn = ScreenStateReceiver.screenOn;
        }

        // Cleared last, so a new automatic check can start only after this completion has run.
        checkRunning = false;

        EpgController.getInstance(context).runTask(null, "PROFILE_SEARCHING_DONE");
    }
}
