/*
 * Reacts to the outcome of adding a timer. On success it shows a snackbar, then takes one of three
 * paths: it queues a TimerUpdateTask for this timer, queues a general TimerUpdateTask, or stores
 * the timer locally, refreshes the list and announces a state change; every success path ends by
 * rescheduling timer alarms. On failure it chooses by the error text between a conflict dialog, a
 * retry prompt that clears the extended flag, an offer to keep the timer offline, and a generic
 * error dialog. addOfflineTimer serves both the automatic and the prompted offline paths.
 */
package app.tasks;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.dialogs.TimerConflictDialog;
import app.model2.EpgEvent;
import app.model2.EventPair;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;

import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;
import java.util.ArrayList;

public final class AddTimerAction extends AppTask {

    public final EpgEvent timer;
    public final boolean justPlay;
    /**
     * Not final; only the two-argument constructor sets it. When true, the success path just
     * queues an update for this timer, and every failure goes straight to the generic dialog
     * because each special case checks !fromOffline.
     */
    public boolean fromOffline;

    /**
     * fromOffline stays false with this constructor, so results go through the full success and
     * failure handling.
     */
    public AddTimerAction(String name, int status, EpgEvent timer, boolean justPlay) {
        super(name, status);
        this.timer = timer;
        this.justPlay = justPlay;
    }

    @Override
    public void execute(final Activity activity) {
        if (succeeded) {
            // The third argument is 1 for a recording timer and 0 when justPlay is set.
            showSnackbar(activity, MessageFormat.format(activity.getString(R.string.timer_added_toas), timer.getTitleWithTime()), !justPlay ? 1 : 0);

            if (fromOffline) {
                TaskManager.getInstance(activity).addTask(new TimerUpdateTask(timer));
            } else {
                // audioMode is read as a number; null or non-numeric text leaves requiresUpdate at
                // 0 and leads to the local-store path. For example, "2" queues TimerUpdateTask(4)
                // instead of writing locally.
                int requiresUpdate = 0;
                try {
                    if (timer.audioMode != null) {
                        requiresUpdate = Integer.parseInt(timer.audioMode);
                    }
                } catch (Exception e) {
                }

                if (requiresUpdate > 0) {
                    TaskManager.getInstance(activity).addTask(new TimerUpdateTask(4));
                } else {

                    // The single timer is wrapped as an AutoTimer and written under the other
                    // profile id from preferences. The list is then refreshed so it shows the
                    // stored row.
                    ArrayList<AutoTimer> updateTimers = new ArrayList<AutoTimer>();
                    updateTimers.add(new AutoTimer(timer));
                    EpgController.getOrCreateInstance(activity).database.replaceTimers(PreferencesManager.init(activity).getOtherProfileId(), updateTimers, true, false);

                    EpgController.getOrCreateInstance(activity).refreshTimerList();

                    // A movie link task is queued only for recording timers, never for justPlay
                    // ones.
                    if (!justPlay) {
                        TaskManager.getInstance(activity).addTask(new MovieLinkTask("Movie Link", false, null));
                    }

                    EpgController.getOrCreateInstance(activity).runTask(new EventPair(null, timer), "TIMER_STATE_CHANGED");
                }
            }
            EpgController.getOrCreateInstance(activity).updateTimerAlarms(null);
        } else {

            // toPassActivity is the same activity and is used for the dialog builders and the
            // theme lookup.
            Activity toPassActivity = activity;
            // Matching is case-insensitive on either word, so both "Conflicting timer" and
            // "Timerkonflikt" qualify.
            if (errorMessage != null && (errorMessage.toLowerCase().contains("conflicting") || errorMessage.toLowerCase().contains("konflikt")) && !fromOffline) {
                // Outside debug mode the dialog is shown and the method returns, so the VPS and
                // generic branches never see a conflict error. An exception while showing the
                // dialog is swallowed, and the method still returns.
                if (!EpgController.getInstance().debugEnabled) {
                    FragmentManager fm = activity.getFragmentManager();
                    try {
                        final TimerConflictDialog alertDialog = new TimerConflictDialog();
                        alertDialog.activity = activity;
                        alertDialog.timers = timer;
                        alertDialog.show(fm, "fragment_conflict_dialog");
                    } catch (Exception e) {
                    }
                    return;
                }
                // With the conflict dialog hidden the error is handled below
            }
            // Any error text containing vps asks whether to try again. Yes clears timer.extended
            // and requeues this same instance, so the retry keeps its name, status and justPlay.
            if (errorMessage != null && errorMessage.toLowerCase().contains("vps") && !fromOffline) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toPassActivity, EpgController.getOrCreateInstance(toPassActivity).getDialogTheme());

                alertDialogBuilder.setTitle(R.string.vps_failed_title);
                alertDialogBuilder.setMessage(activity.getString(R.string.vps_failed_msg));

                alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        timer.extended = false;
                        TaskManager.getInstance(activity).addTask(AddTimerAction.this);
                    }
                });

                alertDialogBuilder.setNegativeButton(activity.getString(R.string.no), null);

                // Exceptions from creating or showing the dialog are swallowed, so in that case
                // the user sees nothing.
                try {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                }
            } else if ("OFFLINE".equals(errorMessage) && !fromOffline) {

                // Only the exact, case-sensitive text OFFLINE leads here. With
                // check_offlinetimer_auto on, the timer is stored offline without asking;
                // otherwise a yes/no dialog asks first, and No stores nothing.
                if (PreferencesManager.init(activity).getBoolean2("check_offlinetimer_auto", false)) {
                    addOfflineTimer(activity);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toPassActivity, EpgController.getOrCreateInstance(toPassActivity).getDialogTheme());

                    alertDialogBuilder.setTitle(R.string.question_offline_timer_title);
                    alertDialogBuilder.setMessage(activity.getString(R.string.question_offline_timer));

                    alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            addOfflineTimer(activity);
                        }
                    });

                    alertDialogBuilder.setNegativeButton(activity.getString(R.string.no), null);

                    try {
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } catch (Exception e) {
                    }
                }
            } else {
                // Every remaining failure ends here, including a null errorMessage and any error
                // on a fromOffline action. The message shows the timer title and the translated
                // network error.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toPassActivity, EpgController.getOrCreateInstance(toPassActivity).getDialogTheme());

                alertDialogBuilder.setTitle(R.string.timer_add_failed);
                alertDialogBuilder.setMessage(MessageFormat.format(activity.getString(R.string.timer_add_msg), timer.getTitle(), EpgController.translateNetworkError(activity, errorMessage)));

                alertDialogBuilder.setPositiveButton(activity.getString(R.string.close), null);
                try {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores a copy of the timer locally as an offline timer. The AutoTimer copy gets record type
     * -100 and is written under the other profile id; then the list is refreshed, a state change
     * is announced and the offline_timer_available preference is set to true.
     */
    public void addOfflineTimer(final Activity activity) {
        ArrayList<AutoTimer> updateTimers = new ArrayList<AutoTimer>();
        AutoTimer ta = new AutoTimer(timer);
        try {
            ta.recordType = Integer.parseInt("-100");
        } catch (Exception e) {
        }
        updateTimers.add(ta);
        EpgController.getOrCreateInstance(activity).database.replaceTimers(PreferencesManager.init(activity).getOtherProfileId(), updateTimers, true, false);

        EpgController.getOrCreateInstance(activity).refreshTimerList();

        EpgController.getOrCreateInstance(activity).runTask(new EventPair(null, timer), "TIMER_STATE_CHANGED");

        PreferencesManager.init(activity).putBoolean("offline_timer_available", true);
    }

    public EpgEvent getTimer() {
        return timer;
    }

    /**
     * Used for timers resent from local offline storage: status 3, justPlay false and fromOffline
     * true.
     */
    public AddTimerAction(String name, EpgEvent timer) {
        super(name, 3);
        this.timer = timer;
        this.justPlay = false;
        this.fromOffline = true;
    }

}
