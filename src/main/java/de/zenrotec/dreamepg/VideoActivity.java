/*
 * Full-screen player for receiver channels, IPTV streams, M3U playlist entries and recorded
 * movies. An incoming intent becomes the static currentEvent, buildStreamUrl turns that event into
 * a URL, and the inherited player starts it; when a TV session exists the stream is sent to the TV
 * instead. Zapping moves currentEvent through the active playlist or the bouquet's event cursor,
 * may ask the receiver to switch channel first through ZapTask, and restarts playback through the
 * short delay in ReplaceMediaTask. Player callbacks in onEvent retry a failed URL once and, on
 * start, apply per-channel aspect, audio and subtitle choices and resume positions. Controller
 * property events refresh EPG data, logos, timers and subtitles, and a once-a-minute Timer
 * refreshes ended events and drives the sleep timer from the last key or touch time.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamplayer.exo.ui.SubtitleView;

import app.channels.ChannelListAdapter;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.core.SubtitleHelper;
import app.core.TeletextLoader;

import app.database.EpgDatabaseHelper;

import app.DatePickerDialog;
import app.TimePickerDialogFragment;
import app.TimeSetCallback;
import app.TimerDialogListener;

import app.media.NativePlayer;

import model.ConnectionState;
import app.model2.DefaultService;
import app.model2.EpgEvent;
import app.model2.LongListMap;
import model.ReceiverDevice;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

import app.player.AbstractMediaPlayer;
import app.player.BasePlayerActivity;
import app.player.CastListener;
import app.player.CastManager;
import app.player.CastRoute;
import app.player.ConnectionDetails;
import app.player.IndexedLabel;
import app.player.MediaTitles;
import app.player.PlayerEvent;
import app.player.PlayerState;
import app.player.PlaylistManager;
import app.player.SubtitleUpdater;
import app.player.TaskRunner;
import app.player.VideoPlayerBase;

import app.prefs.CastHintRunnable;
import app.prefs.DetailsDialogClickListener;
import app.prefs.PipAndCastHintRunnable;
import app.prefs.PipHintRunnable;
import app.prefs.PreferencesManager;
import app.prefs.SleepTimerStarter;
import app.prefs.StreamStats;
import app.prefs.VideoDismissClickListener;

import app.tasks.AddTimerAction;
import app.tasks.AndroidTvActionTask;
import app.tasks.AndroidTvStreamTask;
import app.tasks.BouquetUpdateTask2;
import app.tasks.DataUpdateTask;
import app.tasks.DeleteTimerAction;
import app.tasks.MovieInfoTask;
import app.tasks.MoviePositionSaveTask;
import app.tasks.PiconDownloadTask;
import app.tasks.TaskManager;
import app.tasks.TvCastTask;

import org.apache.commons.lang3.time.FastDateFormat;

import app.timer.AutoTimer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.util.AndroidUtil;

import wei.mark.standout.StandOutWindow;

/**
 * The activity implements its listener interfaces itself, so controller property events, layout
 * passes, timer and picker dialog results and cast state changes all arrive here. Most
 * player-facing hooks are overrides of VideoPlayerBase, and many are small preference lookups that
 * the base class calls while it builds and drives the player.
 */
public class VideoActivity extends VideoPlayerBase implements View.OnTouchListener, PropertyChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener, TimerDialogListener, TimeSetCallback, CastListener {
    /**
     * Static, so it is shared with static helpers such as getEventOffset and outlives this
     * instance. Nearly every method reads it. Zapping, incoming intents, playlist changes and EPG
     * refreshes replace it, so re-read it after any of those calls instead of keeping a local copy
     * for long.
     */
    public static EpgEvent currentEvent;
    /**
     * Bouquet whose channels zapping walks through and the channel list shows. It is set from the
     * bq extra, from the bouquet that contains the service, from the first bouquet, or from the
     * chosen event's bouquetRef.
     */
    public static String bouquetName;
    /**
     * Static, so a zap started by one activity instance can still be cancelled by the next;
     * zapToEvent cancels it before it starts another.
     */
    public static ZapTask zapTask;
    /**
     * Loaded from hint_pip_shown2 and hint_cast_shown2 in onCreate. Once a flag is true,
     * showControls does not post that hint bubble again.
     */
    public static boolean pipHintShown;
    public static boolean castHintShown;
    /**
     * Running logo download for a playlist entry. It is cancelled when a newer download starts and
     * again in onPause and onDestroy.
     */
    public BasePlayerActivity.PiconLoadTask piconTask;
    public Class<?> settingsClass;
    /**
     * Cut list of the current recording, delivered by MOVIE_INFO_AVAILABLE. Key 3 holds the resume
     * mark in 90 kHz ticks. While this field is set, onPlaybackStarted seeks from the cuts instead
     * of from the event's progress, and onScale keeps its other cut types.
     */
    public LongListMap movieInfo;
    /**
     * Reference and name of the service being played, kept apart from currentEvent. Fallback
     * events, the EPG refresh and the bouquet neighbour search still know the channel when no EPG
     * event was found.
     */
    public String serviceRef;
    public String serviceName;
    public AudioManager audioManager;
    public ImageButton settingsButton;
    /**
     * Last statistics object received with STATS_UPDATE.
     */
    public StreamStats streamStats;
    /**
     * Views inside the quick-timer dialog. onTimeChosen and onDateSet write into them, so they
     * only point at live views while that dialog exists.
     */
    public TextView endTimeView;
    public TextView endDateView;
    /**
     * End time for the quick timer. It gets a default when the dialog opens and is replaced by
     * each picker result.
     */
    public Date endDate;
    /**
     * Pending delayed start of the media. replaceMedia cancels it before it schedules another, and
     * onPause and onDestroy cancel it.
     */
    public ReplaceMediaTask replaceMediaTask;
    /**
     * URL that was last retried after an error. A second error on the same URL shows the error
     * instead of retrying in a loop.
     */
    public String lastRetryUrl;
    /**
     * Number of BUFFERING_AFTER_START events since the current stream began. It is reset on zap
     * and on replaceMedia, and more than ten stalls trigger the buffer hint.
     */
    public int bufferingCount;
    public boolean bufferWarningShown;
    /**
     * Hour:minute format for the start-time prefix of the title and for the end time in the
     * next-event line.
     */
    public final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm");
    /**
     * Cursor opened by readCurrentEvent or findEventToPlay. Both close it after use, and onDestroy
     * closes whatever is still referenced.
     */
    public Cursor cursor = null;
    /**
     * Base URL from the intent's url extra without its last path segment. When it is set and
     * transcoding is off, buildStreamUrl appends the encoded service reference to it. Ending a
     * playlist clears it.
     */
    public String streamHost = null;
    public boolean swipeHintShown = false;
    /**
     * Set from the intent's transcode extra. It is passed into URL building and selects the
     * transcode wording of the error dialog.
     */
    public boolean transcodeMode = false;
    /**
     * Guards the default brightness and the second default-volume attempt so they run only at the
     * first playback start of this instance.
     */
    public boolean brightnessApplied = false;
    /**
     * Starts at -1 so that the first STATS_UPDATE, which sets it to 0, is seen as a change and
     * reveals the settings button.
     */
    public int wifiLevel = -1;
    /**
     * Cached audio delay. The value -1 means it has not yet been worked out for the current
     * stream; see getAudioDelay and resetPlayerState.
     */
    public long audioDelay = -1L;
    /**
     * True when the intent's iptv extra was "1". It hides channel-up and makes hasServices report
     * false.
     */
    public boolean iptvMode = false;
    /**
     * Last decor view size seen by onGlobalLayout, kept so that layout sizes are only recomputed
     * when the size actually changed.
     */
    public int viewHeight = 0;
    public int viewWidth = 0;
    /**
     * Once-a-minute timer that refreshes ended events and checks the sleep timer. It is replaced
     * on every startSleepTimer. The secondary timer is only cancelled in this class.
     */
    public Timer sleepTimer = null;
    public Timer sleepTimerSecondary = null;
    /**
     * Time of the last key release or touch while the sleep timer is active. The automatic sleep
     * timer counts idle minutes from this time.
     */
    public Date lastUserActivity = new Date();
    /**
     * Switches checkSleepTimer on, and switches on the activity tracking in onKeyUp and onTouch.
     */
    public boolean sleepTimerActive = false;
    /**
     * Volume steps above the system maximum. getVolume adds them back, so callers see the boosted
     * level they asked for.
     */
    public int volumeBoost = 0;
    /**
     * Limits applyDefaultVolume to one run per activity instance; onCreate resets it.
     */
    public boolean volumeApplied = false;
    /**
     * TextViews that showChannelList added to the bouquet strip, remembered so the next call can
     * remove them before it adds fresh ones.
     */
    public final ArrayList<TextView> bouquetViews = new ArrayList<>();

    /**
     * Returns the current event's starRating when the event has a rating, else 0.
     * onPlaybackStarted multiplies the value by 60 and seeks there, so 12 gives second 720.
     * openPopupPlayer multiplies it by 3600 for the window's offset.
     */
    public static int getEventOffset() {
        EpgEvent event = currentEvent;
        if (event != null && event.hasRating) {
            return event.starRating;
        }
        return 0;
    }

    /**
     * Builds the picture-in-picture buttons. For isLiveStream2 playback these are rewind,
     * play/pause and forward, with control types 4, 1 and 5. Otherwise they are previous and next
     * event, types 2 and 3. Each button fires the media_control broadcast from createMediaAction,
     * and RemoteAction needs API 26, hence the annotation.
     */
    @Override
    @RequiresApi(api = 26)
    public final ArrayList<RemoteAction> getPipActions() {
        ArrayList<RemoteAction> actions = new ArrayList<>();
        if (isLiveStream2) {
            actions.add(new RemoteAction(Icon.createWithResource(this, R.drawable.ic_replay_10_white_48dp),
                    getString(R.string.rc_prev), getString(R.string.rc_prev), createMediaAction(4)));
            actions.add(new RemoteAction(Icon.createWithResource(this, R.drawable.ic_play_arrow),
                    getString(R.string.rc_play) + "/" + getString(R.string.rc_pause),
                    getString(R.string.rc_play) + "/" + getString(R.string.rc_pause), createMediaAction(1)));
            actions.add(new RemoteAction(Icon.createWithResource(this, R.drawable.ic_forward_10_white_48dp),
                    getString(R.string.rc_forward), getString(R.string.rc_forward), createMediaAction(5)));
        } else {
            actions.add(new RemoteAction(Icon.createWithResource(this, R.drawable.ic_keyboard_arrow_left),
                    getString(R.string.prev_event), getString(R.string.prev_event), createMediaAction(2)));
            actions.add(new RemoteAction(Icon.createWithResource(this, R.drawable.ic_keyboard_arrow_right),
                    getString(R.string.next_event), getString(R.string.next_event), createMediaAction(3)));
        }
        return actions;
    }

    /**
     * Shows the sleeptimer_menu choices anchored to the More button. The first item turns the
     * manual timer off. Items 1 to 8 set it to 30, 45, 60, 90, 120, 180, 240 or 300 minutes from
     * now.
     */
    @Override
    public final void openSleepTimerMenu() {
        ImageButton moreButton = (ImageButton) findViewById(R.id.imageButtonMore);
        PopupMenu popup = new PopupMenu(this, moreButton);
        final String[] options = getResources().getStringArray(R.array.sleeptimer_menu);
        for (String option : options) {
            popup.getMenu().add(option);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                EpgController.log("Sleeptimer menu clicked", false, false, false);
                // Position of the clicked title in the array. A title that is not found leaves
                // itemPos at options.length, which matches no case, so only the "disabled" toast
                // appears and no timer is cancelled.
                int itemPos = 0;
                for (int i = 0; i < options.length && !options[i].equals(item.getTitle()); i++) {
                    itemPos++;
                }
                String minutes = "";
                // Off: clears the stored end time and cancels both timers. The catch keeps a
                // failing preference write or cancel from aborting the click handler.
                if (itemPos == 0) {
                    try {
                        PreferencesManager.init(VideoActivity.this).putString("sleeptimer_manual", "");
                        Timer timer = sleepTimer;
                        if (timer != null) {
                            timer.cancel();
                        }
                        Timer secondaryTimer = sleepTimerSecondary;
                        if (secondaryTimer != null) {
                            secondaryTimer.cancel();
                        }
                    } catch (Exception e) {
                    }
                    // The flag is cleared and the preference emptied again outside the try, so
                    // both hold even when the first write or a cancel threw.
                    sleepTimerActive = false;
                    PreferencesManager.init(VideoActivity.this).putString("sleeptimer_manual", "");
                } else if (itemPos == 1) {
                    minutes = "30";
                } else if (itemPos == 2) {
                    minutes = "45";
                } else if (itemPos == 3) {
                    minutes = "60";
                } else if (itemPos == 4) {
                    minutes = "90";
                } else if (itemPos == 5) {
                    minutes = "120";
                } else if (itemPos == 6) {
                    minutes = "180";
                } else if (itemPos == 7) {
                    minutes = "240";
                } else if (itemPos == 8) {
                    minutes = "300";
                }

                EpgController.log("Sleeptimer menu clicked value " + minutes, false, false, false);

                // Example: choosing 60 at 20:10 stores the timestamp for 21:10 in
                // sleeptimer_manual and marks the timer active. startSleepTimer then restarts the
                // minute timer, whose checkSleepTimer posts SleepTimerStarter once 21:10 has
                // passed. A failure is logged and leaves the timer as it was.
                if (minutes.length() > 0) {
                    try {
                        Calendar now = Calendar.getInstance();
                        now.add(Calendar.MINUTE, Integer.parseInt(minutes));
                        PreferencesManager.init(VideoActivity.this).putString("sleeptimer_manual",
                                EpgDatabaseHelper.getTimestampFormat().format(now));
                        showToast(getString(R.string.sleeptimer_title) + ": " + minutes);
                        sleepTimerActive = true;
                        startSleepTimer();
                    } catch (Exception e) {
                        EpgController.logException("Sleeptimer menu exception", e);
                    }
                } else {
                    showToast(getString(R.string.sleeptimer_title) + ": " + getString(R.string.timer_disabled));
                }
                // Returns false, so the click is reported as not consumed.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Reads the display height in pixels and stores it as screen_height. Any failure returns 1080
     * and stores nothing.
     */
    @Override
    public final int getScreenHeight() {
        WindowManager wm = getWindowManager();
        try {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            PreferencesManager.init(this).putInt(size.y, "screen_height");
            return size.y;
        } catch (Exception e) {
            return 1080;
        }
    }

    /**
     * After the base class shows the controls, posts at most one hint bubble, 500 ms later, for
     * the PiP and cast buttons. When both buttons are visible and neither hint was seen, the inner
     * visibility checks reach the combined hint, and the finally block marks both hints seen in
     * memory and in preferences even if posting failed. When only one button is visible, only its
     * own hint is posted and marked.
     */
    @Override
    public final void showControls() {
        super.showControls();
        View pipView = findViewById(R.id.imageButtonPiP);
        View castView = findViewById(R.id.imageButtonCast);
        if (pipView != null && pipView.getVisibility() == View.VISIBLE
                && castView != null && castView.getVisibility() == View.VISIBLE) {
            if (!pipHintShown && !castHintShown) {
                try {
                    if (pipView.getVisibility() != View.VISIBLE) {
                        if (!pipHintShown) {
                            pipHintShown = true;
                            PreferencesManager.init(this).putBoolean("hint_pip_shown2", true);
                            new Handler().postDelayed(new PipHintRunnable(this, pipView), 500L);
                        }
                    } else if (castView.getVisibility() != View.VISIBLE) {
                        if (!castHintShown) {
                            castHintShown = true;
                            PreferencesManager.init(this).putBoolean("hint_cast_shown2", true);
                            new Handler().postDelayed(new CastHintRunnable(this, castView), 500L);
                        }
                    } else {
                        new Handler().postDelayed(new PipAndCastHintRunnable(this, pipView, castView), 500L);
                    }
                } finally {
                    // Mark both hints as shown even if showing them failed
                    castHintShown = true;
                    PreferencesManager.init(this).putBoolean("hint_cast_shown2", true);
                    pipHintShown = true;
                    PreferencesManager.init(this).putBoolean("hint_pip_shown2", true);
                }
            }
        } else if (pipView != null && pipView.getVisibility() == View.VISIBLE) {
            View hintView = findViewById(R.id.imageButtonPiP);
            if (!pipHintShown) {
                pipHintShown = true;
                PreferencesManager.init(this).putBoolean("hint_pip_shown2", true);
                new Handler().postDelayed(new PipHintRunnable(this, hintView), 500L);
            }
        } else if (castView != null && castView.getVisibility() == View.VISIBLE) {
            View hintView = findViewById(R.id.imageButtonCast);
            if (!castHintShown) {
                castHintShown = true;
                PreferencesManager.init(this).putBoolean("hint_cast_shown2", true);
                new Handler().postDelayed(new CastHintRunnable(this, hintView), 500L);
            }
        }
    }

    /**
     * When the controller's alarmsSuspended flag is off, queues an AddTimerAction for the current
     * event straight away. Otherwise it shows a quick-timer dialog that records the current
     * channel from now until an end time the user can edit.
     */
    @Override
    public final void startRecording() {
        if (!EpgController.getOrCreateInstance(this).alarmsSuspended) {
            TaskManager.getInstance(this).addTask(new AddTimerAction("Add timer", 2, currentEvent, false));
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            View dialogContent = getLayoutInflater().inflate(R.layout.fragment_dialog_quicktimer, null);
            b.setView(dialogContent);

            // Prefills the title from the current event; the field stays empty when there is no
            // event or its title is empty.
            final EditText title = (EditText) dialogContent.findViewById(R.id.editTextTimerTitle);
            EpgEvent event = currentEvent;
            if (event != null && event.getTitle() != null && currentEvent.getTitle().length() > 0) {
                title.setText(currentEvent.getTitle());
            }

            endTimeView = (TextView) dialogContent.findViewById(R.id.textViewEndTime);
            // Tapping the end time opens a time picker seeded from the shown text. Its result
            // comes back through onTimeChosen on this activity, and the fragment tag is the view
            // id as text.
            endTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String time = endTimeView.getText().toString();
                    TimePickerDialogFragment picker = new TimePickerDialogFragment();
                    picker.listener = VideoActivity.this;
                    picker.parseTime(time);
                    picker.show(getFragmentManager(), Integer.valueOf(R.id.textViewEndTime).toString());
                }
            });

            endDateView = (TextView) dialogContent.findViewById(R.id.textViewEndDate);
            // The date picker reports back through onDateSet on this activity.
            endDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String date = endDateView.getText().toString();
                    DatePickerDialog picker = new DatePickerDialog();
                    picker.callback = VideoActivity.this;
                    picker.parseDate(date);
                    picker.show(getFragmentManager(), Integer.valueOf(R.id.textViewEndDate).toString());
                }
            });

            // Default end is five minutes after the event ends, so an event ending at 21:15 gives
            // 21:20. Without an event end it is one hour from now.
            EpgEvent current = currentEvent;
            if (current != null && current.end != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentEvent.end);
                cal.add(Calendar.MINUTE, 5);
                endDate = cal.getTime();
            } else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, 1);
                endDate = cal.getTime();
            }

            endTimeView.setText(EpgDatabaseHelper.getTimeFormat().format(endDate) + " " + getString(R.string.oclock));
            endDateView.setText(EpgDatabaseHelper.getDateWeekdayFormat().format(endDate));

            b.setTitle(R.string.quick_timer_title);
            b.setMessage(R.string.quick_timer_msg);

            // Record builds a fresh event from now until endDate. It takes name and reference from
            // the current event, or from serviceName and serviceRef when there is none. The random
            // UUID gives each queued task a distinct name.
            b.setPositiveButton(R.string.rc_record, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    EpgEvent timerEvent = new EpgEvent();
                    timerEvent.setTitle(title.getText().toString());
                    timerEvent.setStart(new Date());
                    timerEvent.setEnd(endDate);
                    EpgEvent playing = currentEvent;
                    if (playing != null) {
                        timerEvent.setName(playing.getServiceName());
                        timerEvent.setReference(currentEvent.getReference());
                    } else {
                        timerEvent.setName(serviceName);
                        timerEvent.setReference(serviceRef);
                    }
                    TaskManager.getInstance(VideoActivity.this)
                            .addTask(new AddTimerAction(new StringBuilder("Add timer ")
                                    .append(UUID.randomUUID().toString()).toString(), timerEvent));
                }
            });

            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            });

            // Showing the dialog can throw once the activity window is gone; that failure is
            // ignored.
            Dialog d = b.create();
            try {
                d.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as getScreenHeight but for the width: it is stored as screen_width, with 1920 as the
     * fallback.
     */
    @Override
    public final int getScreenWidth() {
        WindowManager wm = getWindowManager();
        try {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            PreferencesManager.init(this).putInt(size.x, "screen_width");
            return size.x;
        } catch (Exception e) {
            return 1920;
        }
    }

    /**
     * Asks for confirmation, then deletes the first active timer on the current channel. The event
     * handed to DeleteTimerAction carries the timer's own channel, directory, start and end, plus
     * the current title.
     */
    @Override
    public final void stopRecording() {
        AlertDialog.Builder b = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
        b.setTitle(R.string.timer_stop_title);
        b.setMessage(R.string.timer_stop_msg);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Without a current event, one is built from serviceRef and serviceName so
                // findTimerForEvent has a reference to match. The new event also stays as
                // currentEvent.
                if (currentEvent == null) {
                    currentEvent = createServiceEvent(serviceRef, serviceName, null, null, null, null, null);
                }
                AutoTimer timer = findTimerForEvent(currentEvent);
                if (timer != null) {
                    EpgEvent event = new EpgEvent();
                    event.setReference(timer.getChannelName());
                    event.setName(timer.directory);
                    event.setStart(timer.startTime);
                    event.setEnd(timer.endTime);
                    event.setTitle(currentEvent.getTitle());
                    TaskManager.getInstance(VideoActivity.this)
                            .addTask(new DeleteTimerAction(new StringBuilder("Delete timer ")
                                    .append(UUID.randomUUID().toString()).toString(), event, false));
                }
            }
        });
        b.setNegativeButton(R.string.no, null);
        Dialog d = b.create();
        try {
            d.show();
        } catch (Exception e) {
        }
    }

    /**
     * Three cases. If a cast connection exists and CastManager holds a session, the session is
     * ended by setting it to null. If connected without one, the route controller dialog is shown
     * with volume control disabled. If not connected, the route chooser is shown, filtered by the
     * cast context's merged selector.
     */
    @Override
    public final void openCastDialog() {
        if (isCastConnected()) {
            if (CastManager.getInstance(this, this).hasSession()) {
                CastManager.getInstance(this, this).setSession(null);
            } else {
                MediaRouteControllerDialog dialog = new MediaRouteControllerDialog(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                dialog.setVolumeControlEnabled(false);
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        } else {
            MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(this);
            dialog.setRouteSelector(CastManager.getInstance(this, this).castContext.getMergedSelector());
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Channel-up is visible only for ordinary channel playback: not IPTV, not isLiveStream2, a
     * non-empty bouquetName, a player, and no active playlist (m3uState.done false). Every other
     * case hides it. The surrounding button layout is always made visible.
     */
    @Override
    public final void updateChannelListButtons() {
        findViewById(R.id.channelListButtonLayout).setVisibility(View.VISIBLE);
        View channelUp = findViewById(R.id.imageChannelUp);
        if (!iptvMode && !isLiveStream2) {
            String bouquet = bouquetName;
            if (bouquet != null && bouquet.length() > 0) {
                AbstractMediaPlayer activePlayer = player;
                if (activePlayer != null && !activePlayer.m3uState.done) {
                    channelUp.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        channelUp.setVisibility(View.GONE);
    }

    /**
     * Stores "<sdk>_<name>_<model>" as hardware_device, for example "33_a_b" on SDK 33.
     */
    @Override
    public final void setDeviceInfo(String name, String model) {
        String value = Build.VERSION.SDK_INT + "_" + name + "_" + model;
        PreferencesManager.init(getApplicationContext()).putString("hardware_device", value);
    }

    /**
     * True when the current event's reference is a stream URL according to
     * DreamEpgConnection.isStreamUrl; false without an event.
     */
    @Override
    public final boolean isStreamEvent() {
        EpgEvent event = currentEvent;
        if (event != null) {
            return DreamEpgConnection.isStreamUrl(event.getReference());
        }
        return false;
    }

    /**
     * Teletext needs use_teletext on, a ready player and no cast connection. onPlaybackStarted
     * uses this to show or hide the teletext button.
     */
    @Override
    public final boolean isTeletextAvailable() {
        if (PreferencesManager.init(this).getBoolean2("use_teletext", true)) {
            AbstractMediaPlayer activePlayer = player;
            if (activePlayer != null && activePlayer.isReady() && !isCastConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a stream task for the TV device that CastManager knows, or a null address if there is
     * none. When the event's hasSubtitle() is true, the task gets the event's serviceName and no
     * service entry; otherwise it gets the event converted to a service entry. The url argument
     * only appears in the task name. Nothing happens without a current event.
     */
    public final void streamToTv(String url) {
        if (currentEvent != null) {
            TaskManager manager = TaskManager.getInstance(this);
            CastRoute device;
            AndroidTvStreamTask task = new AndroidTvStreamTask("Stream Android TV " + url,
                    currentEvent.hasSubtitle() ? null : currentEvent.toServiceEntry(), false,
                    (device = CastManager.getInstance(this, null).tvDevice) != null ? device.address : null,
                    currentEvent.hasSubtitle() ? currentEvent.serviceName : null, currentEvent);
            manager.addTask(task);
        }
    }

    /**
     * Cast counts as available when use_chromecast is on and either TV casting is active or the
     * cast context reports any state other than NO_DEVICES_AVAILABLE. Active TV casting also
     * counts with use_chromecast off.
     */
    @Override
    public final boolean isCastAvailable() {
        boolean castActive;
        if (PreferencesManager.init(this).getBoolean2("use_chromecast", true)) {
            CastManager manager = CastManager.getInstance(this, this);
            if (!manager.tvCastActive) {
                CastContext castContext = manager.castContext;
                castActive = castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
            } else {
                castActive = true;
            }
        } else {
            castActive = false;
        }
        // When nothing is available, use_tvcast is on and a DEVICES preference is stored, a
        // TvCastTask is queued as a side effect before the answer is returned.
        boolean available = castActive || CastManager.getInstance(this, this).tvCastActive;
        if (!available && PreferencesManager.init(this).getBoolean2("use_tvcast", true)
                && PreferencesManager.init(this).getString2("DEVICES", "").length() > 0) {
            TaskManager.getInstance(this).addTask(new TvCastTask());
        }
        return available;
    }

    /**
     * Two independent triggers, each posting SleepTimerStarter to the UI thread. The first is a
     * manual end time in sleeptimer_manual that has passed. The second is an automatic timeout of
     * sleeptimer minutes since lastUserActivity. An unparsable manual time is ignored, and "0" or
     * an empty value turns the automatic one off.
     */
    public final void checkSleepTimer() {
        if (sleepTimerActive) {
            String minutes = PreferencesManager.init(this).getString2("sleeptimer", "0");
            String dateString = PreferencesManager.init(this).getString2("sleeptimer_manual", "");
            if (dateString.length() > 0) {
                EpgController.log("Sleeptimer manual active: " + dateString, false, false, false);
                try {
                    if (EpgDatabaseHelper.getTimestampFormat().parse(dateString).before(new Date())) {
                        runOnUiThread(new SleepTimerStarter(this));
                    }
                } catch (ParseException e) {
                }
            }
            // Idle time uses whole-minute integer division. With sleeptimer 30 and the last key 31
            // min 40 s ago, 31 ≥ 30 fires and the log shows -1/30. At 29 min 59 s it counts 29 and
            // waits. A non-numeric preference throws NumberFormatException.
            if (minutes.length() > 0 && lastUserActivity != null && !minutes.equals("0")) {
                EpgController.log("Sleeptimer auto active: "
                        + (Integer.parseInt(minutes) - (new Date().getTime() - lastUserActivity.getTime()) / 1000L / 60L)
                        + "/" + minutes, false, false, false);
                if ((new Date().getTime() - lastUserActivity.getTime()) / 1000L / 60L >= Integer.parseInt(minutes)) {
                    runOnUiThread(new SleepTimerStarter(this));
                }
            }
        }
    }

    /**
     * Casting only counts once setup is complete. The raw SharedPreferences flag is read first;
     * the result is CastManager.isCasting() when use_chromecast is on, else false.
     */
    @Override
    public final boolean isCastConnected() {
        boolean setupComplete = PreferencesManager.init(this).prefs != null
                && PreferencesManager.init(this).prefs.getBoolean("setup_complete", false);
        // If the raw preferences lack setup_complete but the manager's getBoolean2 reports it and
        // autoBackup is off, the flag is copied into the raw preferences. commit writes
        // synchronously before the check continues.
        if (!setupComplete && !PreferencesManager.init(this).getBoolean2("autoBackup", false)
                && PreferencesManager.init(this).getBoolean2("setup_complete", false)) {
            SharedPreferences.Editor editor = PreferencesManager.init(this).prefs.edit();
            editor.putBoolean("setup_complete", true);
            editor.commit();
            setupComplete = true;
        }
        if (setupComplete && PreferencesManager.init(this).getBoolean2("use_chromecast", true)) {
            return CastManager.getInstance(this, this).isCasting();
        }
        return false;
    }

    /**
     * Only runs with check_usepicons on. The event first gets a transparent one-pixel thumbnail.
     * An http or https logo is then loaded in a PiconLoadTask, which replaces any running one, and
     * the result arrives through onPiconLoaded, matched by service name.
     */
    public final void loadPicon(EpgEvent event, MediaTitles entry) {
        if (PreferencesManager.init(this).getBoolean2("check_usepicons", true)) {
            event.thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pixel);
            String logoUrl = entry.logo;
            if (logoUrl != null && logoUrl.startsWith("http")) {
                AsyncTask task = piconTask;
                if (task != null) {
                    task.cancel(true);
                }
                piconTask = new BasePlayerActivity.PiconLoadTask(this, entry.logo, event.getServiceName());
                // Each load gets its own small executor with a bounded queue of two.
                piconTask.executeOnExecutor(new ThreadPoolExecutor(1, 2, 1L, TimeUnit.MINUTES,
                        new ArrayBlockingQueue<Runnable>(2, true)), new Void[0]);
            }
        }
    }

    /**
     * True when a stored DefaultService exists for the current reference with an aspect of 0 or
     * more; -1 marks the value as unset.
     */
    @Override
    public final boolean hasChannelAspect() {
        EpgEvent event = currentEvent;
        boolean hasAspect = false;
        if (event != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds != null && ds.aspect >= 0) {
                hasAspect = true;
            }
        }
        return hasAspect;
    }

    /**
     * Returns the first active timer whose channel name equals the event's reference, or null. A
     * null event or reference matches nothing. Timers are passed through filterActiveItems first.
     */
    public final AutoTimer findTimerForEvent(EpgEvent event) {
        for (AutoTimer timer : EpgController.getOrCreateInstance(this)
                .filterActiveItems(EpgController.getOrCreateInstance(this).getTimerList())) {
            if (event != null && event.getReference() != null && event.getReference().equals(timer.getChannelName())) {
                return timer;
            }
        }
        return null;
    }

    /**
     * True when the current channel has a stored audio track of 0 or more; -1 means unset.
     */
    @Override
    public final boolean hasChannelAudioTrack() {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds != null && ds.audioTrack >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the now-playing event for serviceRef and serviceName into currentEvent. It returns
     * true when a real event came back, meaning one whose title is not the no-details text. On
     * false, currentEvent has still been overwritten with whatever the query gave, which may be
     * null or a no-details placeholder.
     */
    public final boolean refreshCurrentEvent() {
        EpgEvent previous = currentEvent;
        if ((currentEvent = EpgController.getOrCreateInstance(this).database.getNowPlayingEvent(serviceRef, serviceName,
                getNoDetailsText())) != null && !getNoDetailsText().equals(currentEvent.getTitle())) {
            // An unchanged event, by matches(), skips the redraw but still counts as found.
            if (previous != null && currentEvent.matches(previous)) {
                return true;
            }
            EpgController.log("Refreshing event", false, false, false);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    showEventInfo(currentEvent);
                    showOverlay();
                }
            });
            return true;
        }
        EpgController.log(new StringBuilder("Did not find a service event for ").append(serviceRef).append("/")
                .append(serviceName).append(" / ").append(currentEvent).toString(), false, false, false);
        return false;
    }

    /**
     * True when the current channel has a stored subtitle track of 0 or more; -1 means unset.
     */
    @Override
    public final boolean hasChannelSubtitle() {
        EpgEvent event = currentEvent;
        boolean hasSubtitle = false;
        if (event != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds != null && ds.subtitleTrack >= 0) {
                hasSubtitle = true;
            }
        }
        return hasSubtitle;
    }

    /**
     * Works out the stream's audio delay once and caches it in audioDelay until resetPlayerState
     * sets -1 again. The profile value audio_delay_global is multiplied by 1000. If the selected
     * audio track's label contains AC3, the audio_delay_ac3 value, also times 1000, replaces it.
     * Example: global 2, ac3 5 and an AC3 track give 5000. Any exception, such as a missing
     * player, is logged and returns 0.
     */
    public final long getAudioDelay() {
        try {
            long delay = this.audioDelay;
            if (delay != -1L) {
                return delay;
            }
            this.audioDelay = PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "audio_delay_global") * 1000L;
            AbstractMediaPlayer activePlayer = player;
            boolean isAc3 = false;
            for (IndexedLabel label : activePlayer.getAudioTracks()) {
                if (label.index != activePlayer.getCurrentIndex()) {
                    continue;
                }
                if (label.label != null && label.label.contains("AC3")) {
                    isAc3 = true;
                    break;
                }
            }
            // Only the track whose index equals the player's current index is inspected.
            if (isAc3) {
                this.audioDelay = PreferencesManager.init(this).getIntForProfile(0, "audio_delay_ac3") * 1000L;
            }
            return this.audioDelay;
        } catch (Exception e) {
            EpgController.logException("Exception in getAudioDelay()", e);
            return 0L;
        }
    }

    /**
     * Fetched from the system on first use and cached; setVolume and getVolume go through here.
     */
    public final AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Moves to the event that findEventToPlay picks going forward and resets per-stream state. If
     * nothing is found, currentEvent becomes null and nothing else happens.
     */
    @Override
    public final void playNextItem() {
        if ((currentEvent = findEventToPlay(false)) != null) {
            resetPlayerState();
            updateRecordButtons();
            aspectMode = getChannelAspect();
            serviceRef = currentEvent.getReference();
            serviceName = currentEvent.getServiceName();
            // With check_always_zap on and a receiver reference that is not a stream URL, the
            // receiver is switched first and ZapTask starts the stream afterwards. Otherwise the
            // info and overlay are shown, the URL is set on the player, and replaceMedia starts
            // playback after its short delay.
            if (PreferencesManager.init(this).getBoolean2("check_always_zap", false)
                    && !DreamEpgConnection.isStreamUrl(currentEvent.getReference())) {
                zapToEvent(currentEvent);
            } else {
                showEventInfo(currentEvent);
                showOverlay();
                startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry);
                replaceMedia();
            }
        }
    }

    /**
     * Mirror of playNextItem, going backwards through the playlist or bouquet.
     */
    @Override
    public final void playPreviousItem() {
        if ((currentEvent = findEventToPlay(true)) != null) {
            resetPlayerState();
            updateRecordButtons();
            aspectMode = getChannelAspect();
            serviceRef = currentEvent.getReference();
            serviceName = currentEvent.getServiceName();
            if (PreferencesManager.init(this).getBoolean2("check_always_zap", false)
                    && !DreamEpgConnection.isStreamUrl(currentEvent.getReference())) {
                zapToEvent(currentEvent);
            } else {
                showEventInfo(currentEvent);
                showOverlay();
                startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry);
                replaceMedia();
            }
        }
    }

    /**
     * Zaps forward through playNextItem unless the event's hasSubtitle() is true, the screen is
     * locked or teletext is open. The key is reported as handled in every case.
     */
    @Override
    public final boolean onLeftPressed() {
        EpgEvent event = currentEvent;
        if (event != null && !event.hasSubtitle() && !screenLocked && !teletextVisible) {
            EpgController.log("LEFT - Next channel", false, false, false);
            playNextItem();
        }
        return true;
    }

    public final EpgEvent createServiceEvent(String ref, String name, String title, String duration, String start,
                                             String end, String file) {
        EpgEvent event = new EpgEvent();
        if (title == null || title.trim().length() == 0 || title.equals(name)) {
            if (file != null && file.contains("file://")) {
                title = file.substring(file.lastIndexOf("/") + 1);
            } else {
                title = getNoDetailsText();
            }
        }
        event.setTitle(title);
        event.setReference(ref);
        event.setName(name);
        // start and end are epoch milliseconds. Setting start truncates startEpoch to the minute
        // and recalculates the end.
        if (start != null && start.length() > 0 && !start.equals("0")) {
            long timestamp = Long.parseLong(start);
            event.startEpoch = EpgEvent.truncateToMinute(event.start = new Date(timestamp));
            event.recalculateEnd();
        }
        if (end != null && end.length() > 0 && !end.equals("0")) {
            long timestamp = Long.parseLong(end);
            event.setEnd(new Date(timestamp));
        }
        // duration is in minutes, so 90 becomes 5400 durationSeconds. It is applied after any
        // explicit end and recalculates the end again.
        if (duration != null && duration.length() > 0 && !duration.equals("0")) {
            int seconds = Integer.parseInt(duration) * 60;
            try {
                event.durationSeconds = seconds;
            } catch (Exception e) {
            }
            event.recalculateEnd();
        }
        // For a file value containing "file=", everything after its last occurrence is taken. For
        // example "…?file=/hdd/a.ts" gives subtitle "1:0:0:0:0:0:0:0:0:0:/hdd/a.ts" and
        // serviceName "/hdd/a.ts". Any other file value is used as it is for both fields.
        if (file != null) {
            if (file.contains("file=")) {
                String path = file.substring(file.lastIndexOf("file=") + 5);
                event.subtitle = "1:0:0:0:0:0:0:0:0:0:" + path;
                event.serviceName = path;
            } else {
                event.subtitle = file;
                event.serviceName = file;
            }
        }
        return event;
    }

    /**
     * Zaps backwards through playPreviousItem under the same conditions as onLeftPressed, and
     * always reports the key as handled.
     */
    @Override
    public final boolean onRightPressed() {
        EpgEvent event = currentEvent;
        if (event != null && !event.hasSubtitle() && !screenLocked && !teletextVisible) {
            EpgController.log("RIGHT - Prev channel", false, false, false);
            playPreviousItem();
        }
        return true;
    }

    /**
     * Returns the first row of the bouquet's event query, where DVB mode uses the true/true
     * variant, or null when the query is empty. The finally closes the cursor on both returns.
     * Used by the STREAM and PIP intents after the first bouquet is picked.
     */
    public final EpgEvent readCurrentEvent() {
        if (isDvbMode()) {
            cursor = EpgController.getOrCreateInstance(this).database.queryBouquetEvents(bouquetName, true, true);
        } else {
            cursor = EpgController.getOrCreateInstance(this).database.queryBouquetEvents(bouquetName, false, false);
        }
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return null;
            }
            return EpgController.getOrCreateInstance(this).database.cursorToEvent(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Wraps the base context with the app's language setting so that resources resolve in that
     * locale; a failure is logged.
     */
    @Override
    public final void attachBaseContext(Context context) {
        try {
            super.attachBaseContext(EpgController.applyLanguage(context));
        } catch (Exception e) {
            EpgController.logException("Exception in attachBaseContext", e);
        }
    }

    /**
     * Uses controlType as the request code, so each PiP button gets its own PendingIntent. Intents
     * that differ only in extras would otherwise share one, and FLAG_UPDATE_CURRENT would
     * overwrite the extra. From API 31 a mutability flag is mandatory, so FLAG_IMMUTABLE is added
     * there.
     */
    public final PendingIntent createMediaAction(int controlType) {
        return PendingIntent.getBroadcast(this, controlType, new Intent("media_control").putExtra("control_type", controlType),
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Central player callback. Each event is logged and then handled by type; types not listed are
     * ignored.
     */
    @Override
    public final void onEvent(PlayerEvent event) {
        EpgController.log("--------------------------" + event + "--------------------------", false, false, false);
        // The video surface changed size, so the view layout is recomputed.
        if (PlayerEvent.SURFACE_SIZE_CHANGED.equals(event)) {
            updateLayoutSizes();
        } else if (PlayerEvent.RELEASE_COMPLETE.equals(event)) {
            // Release finished while a start was pending, after an error retry: the player is
            // rebuilt from channelInfo and the remembered URL, title, proxy flag, buffer size and
            // movie flag are started again. Demo mode substitutes a fixed URL.
            if (hasPendingStart) {
                runOnUiThread(new TaskRunner(this));
                hasPendingStart = false;
                setupPlayer(channelInfo);
                String url = currentUrl;
                boolean proxy = proxyEnabled;
                String title = authToken;
                boolean isMovie = isLiveStream;
                int duration = bufferSize;
                super.startPlayback(EpgController.getOrCreateInstance(this).isDemoMode()
                        ? "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4" : url, title,
                        proxy, duration, isMovie);
                // For URLs beginning with "rt", such as rtsp or rtmp, on the native player, the
                // player is rebuilt from getMediaInfo and given the same URL as its media source
                // with the saved token and buffer size before it starts.
                AbstractMediaPlayer activePlayer = player;
                if (activePlayer != null && activePlayer.resolveUrlPlaceholders() != null && player.resolveUrlPlaceholders().startsWith("rt")) {
                    AbstractMediaPlayer nativeCandidate = player;
                    if (nativeCandidate instanceof NativePlayer) {
                        String proxyUrl = nativeCandidate.resolveUrlPlaceholders();
                        AbstractMediaPlayer source = player;
                        boolean useProxy = proxyEnabled;
                        String authToken = this.authToken;
                        int bufferSize = this.bufferSize;
                        setupPlayer(getMediaInfo());
                        AbstractMediaPlayer target = player;
                        getMediaInfo();
                        getMediaInfo();
                        target.setMediaSource(proxyUrl, false, authToken, useProxy, bufferSize, isStreamEvent());
                    }
                }
                player.startPlayback();
            }
        } else if (PlayerEvent.ERROR.equals(event) || PlayerEvent.TIMEOUT.equals(event)) {
            EpgController.logVerbose(new StringBuilder("Error playing ").append(player.resolveUrlPlaceholders())
                    .append(" / Details: ").append(getStreamInfo()).toString());
            hideLoading();
            monitorCancelled = true;
            // Retry the same url once before reporting the error
            if (!player.resolveUrlPlaceholders().equals(lastRetryUrl) && !player.m3uState.done) {
                EpgController.log(new StringBuilder("Retrying ").append(player.resolveUrlPlaceholders()).toString(),
                        false, false, false);
                lastRetryUrl = player.resolveUrlPlaceholders();
                hasPendingStart = true;
                player.stopMedia(false, false);
            } else {
                AbstractMediaPlayer activePlayer = player;
                // Inside a playlist only a toast is shown, and none for .m3u URLs. Outside a
                // playlist and not in PiP, error details are gathered in the background while a
                // dialog offers OK, switching tuner or showing the details.
                if (activePlayer.m3uState.done) {
                    if (!activePlayer.resolveUrlPlaceholders().contains(".m3u")) {
                        showToast(getString(R.string.video_error_title) + ": " + player.resolveUrlPlaceholders());
                    }
                } else if (!isInPictureInPicture()) {
                    AsyncTask task = errorDetailsTask;
                    if (task != null) {
                        task.cancel(true);
                    }
                    statusText = "";
                    BasePlayerActivity.GatherErrorDetailsTask detailsTask = new BasePlayerActivity.GatherErrorDetailsTask(this);
                    errorDetailsTask = detailsTask;
                    detailsTask.executeOnExecutor(new ThreadPoolExecutor(1, 2, 1L, TimeUnit.MINUTES,
                            new ArrayBlockingQueue<Runnable>(3, true)), new Void[0]);

                    int style = EpgController.getOrCreateInstance(this).getDialogTheme();
                    AlertDialog.Builder b = new AlertDialog.Builder(this, style);
                    if (transcodeMode) {
                        b.setTitle(R.string.video_error_transcode_title);
                        b.setMessage(R.string.video_error_transcode_msg);
                    } else {
                        b.setTitle(R.string.video_error_title);
                        b.setMessage(R.string.video_error_message);
                    }
                    b.setPositiveButton(R.string.ok, null);
                    b.setNegativeButton(R.string.switch_tuner, new VideoDismissClickListener(this));
                    b.setNeutralButton(R.string.details, new DetailsDialogClickListener(this));
                    Dialog d = b.create();
                    try {
                        // Settings, details, overlays and toolbar are hidden before the dialog
                        // shows; a failing show is ignored.
                        hideSettings();
                        hideDetails();
                        hideOverlays(false);
                        hideToolbarButtons();
                        d.show();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (PlayerEvent.TELETEXT_SUBTITLES_ENABLED.equals(event)) {
            // Teletext subtitles on: with teletext2 enabled, a true result from transferPending()
            // runs a SUBTITLE_AVAILABLE task, and a TeletextLoader then runs on its own thread.
            if (PreferencesManager.init(this).getBoolean2("teletext2", true)) {
                if (SubtitleHelper.transferPending()) {
                    EpgController.getOrCreateInstance(this).runTask("", "SUBTITLE_AVAILABLE");
                }
                TeletextLoader loader = new TeletextLoader(this);
                new Thread(loader).start();
            }
        } else if (PlayerEvent.TELETEXT_SUBTITLES_DISABLED.equals(event)) {
            // Teletext subtitles off: the subtitle layout is hidden and transferPending() is
            // called.
            findViewById(R.id.layoutSubtitles).setVisibility(View.GONE);
            SubtitleHelper.transferPending();
        } else if (PlayerEvent.STOPPED.equals(event) || PlayerEvent.PAUSED.equals(event)
                || PlayerEvent.PLAYING_AFTER_PAUSE.equals(event)) {
            // Nothing to do for these states
        } else if (PlayerEvent.PLAYING.equals(event)) {
            // When playback starts in DVB mode, a seekable stream not yet marked isLiveStream2 is
            // switched over once, except for one named service. Its event is marked seekable and
            // given the service name as title if blank. Here onPlaybackStarted runs after this
            // work; in the other branch it runs first.
            if (isDvbMode()) {
                boolean isKika = "KIKA".equalsIgnoreCase(currentEvent.getServiceName());
                if (!isLiveStream2 && player.isSeekable() && !isKika) {
                    isLiveStream2 = true;
                    EpgEvent current = currentEvent;
                    current.seekable = true;
                    if (current.getTitle() == null || currentEvent.getTitle().length() == 0) {
                        EpgEvent named = currentEvent;
                        named.setTitle(named.getServiceName());
                    }
                    showEventInfo(currentEvent);
                }
                EpgEvent current = currentEvent;
                if (current != null && current.hasSubtitle()) {
                    AbstractMediaPlayer activePlayer = player;
                    if (activePlayer != null && activePlayer.isPlaying()) {
                        ((ImageButton) findViewById(R.id.imageButtonPlayPause))
                                .setImageDrawable(getDrawableCompat(R.drawable.ic_pause));
                    }
                }
                onPlaybackStarted(player.isSeekable());
            } else {
                onPlaybackStarted(player.isSeekable());
                EpgEvent current = currentEvent;
                if (current != null && current.hasSubtitle()) {
                    AbstractMediaPlayer activePlayer = player;
                    if (activePlayer != null && activePlayer.isPlaying()) {
                        ((ImageButton) findViewById(R.id.imageButtonPlayPause))
                                .setImageDrawable(getDrawableCompat(R.drawable.ic_pause));
                    }
                }
            }
        } else if (PlayerEvent.PREPARING.equals(event)) {
            // Preparing: the default volume is applied once, then any monitor task is replaced by
            // a new MonitorPlayerTask for the current player on a fresh executor. monitorCancelled
            // is cleared so the new task keeps running.
            applyDefaultVolume();
            AsyncTask task = monitorTask;
            if (task != null) {
                task.cancel(true);
            }
            AbstractMediaPlayer activePlayer = player;
            cancelMonitorTask();
            BasePlayerActivity.MonitorPlayerTask newMonitorTask = new BasePlayerActivity.MonitorPlayerTask(this, activePlayer);
            monitorTask = newMonitorTask;
            monitorCancelled = false;
            newMonitorTask.executeOnExecutor(new ThreadPoolExecutor(1, 5, 1L, TimeUnit.MINUTES,
                    new ArrayBlockingQueue<Runnable>(3, true)), new Void[0]);
        } else if (PlayerEvent.M3U_EVENT_CHANGED.equals(event) && !isDvbMode()) {
            AbstractMediaPlayer activePlayer = player;
            if (activePlayer != null) {
                MediaTitles entry = activePlayer.currentEntry;
                if (entry != null) {
                    String eventTitle = activePlayer.m3uState.entries.size() > 1
                            ? serviceName + " / M3U [" + (player.m3uState.index + 1) + "/" + player.m3uState.entries.size() + "]"
                            : serviceName;
                    currentEvent = createServiceEvent(entry.url, entry.getDisplayTitle(), eventTitle, "", "", "", null);
                    EpgEvent nextEvent = new EpgEvent();
                    String group = entry.group;
                    StringBuilder nextTitle = new StringBuilder().append(group == null ? "" : group).append(" ");
                    if (entry.description == null) {
                        entry.description = "";
                    }
                    nextEvent.setTitle(nextTitle.append(entry.description).toString());
                    EpgEvent current = currentEvent;
                    current.next = nextEvent;
                    current.playlistEntry = true;
                    loadPicon(current, entry);
                    showEventInfo(currentEvent);
                    showOverlay();
                }
            }
            if (CastManager.getInstance(this, null).hasSession()) {
                streamToTv(player.resolveUrlPlaceholders());
                onEvent(PlayerEvent.PLAYING);
            } else {
                player.startPlayback();
            }
        } else if (PlayerEvent.M3U_EVENT_CHANGED.equals(event) && isDvbMode()) {
            if (CastManager.getInstance(this, null).hasSession()) {
                streamToTv(player.resolveUrlPlaceholders());
                onEvent(PlayerEvent.PLAYING);
            } else {
                player.startPlayback();
            }
        } else if (PlayerEvent.SIZE_CHANGED.equals(event)) {
            EpgEvent current = currentEvent;
            if (current != null && current.hasSubtitle()) {
                AbstractMediaPlayer activePlayer = player;
                if (activePlayer != null && activePlayer.isPlaying()) {
                    ((ImageButton) findViewById(R.id.imageButtonPlayPause))
                            .setImageDrawable(getDrawableCompat(R.drawable.ic_pause));
                }
            }
        } else if (PlayerEvent.BUFFERING_AFTER_START.equals(event)) {
            int count = ++bufferingCount;
            if (!bufferWarningShown && count > 10 && !isInPictureInPicture()) {
                bufferWarningShown = true;
                if (!PreferencesManager.init(getApplicationContext()).getBoolean2("increase_buffer_shown", false)) {
                    PreferencesManager.init(getApplicationContext()).putBoolean("increase_buffer_shown", true);
                    int style = EpgController.getOrCreateInstance(this).getDialogTheme();
                    AlertDialog.Builder b = new AlertDialog.Builder(this, style);
                    b.setTitle(R.string.increase_buffer_title);
                    b.setMessage(R.string.increase_buffer_msg);
                    b.setPositiveButton(R.string.close, null);
                    Dialog d = b.create();
                    try {
                        hideSettings();
                        hideDetails();
                        hideOverlays(false);
                        hideToolbarButtons();
                        d.show();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Applies a downloaded logo only while the current event still belongs to the service it was
     * loaded for, so a late result after zapping is dropped. Null bitmaps are ignored.
     */
    @Override
    public final void onPiconLoaded(String name, Bitmap picon) {
        if (picon != null) {
            EpgEvent event = currentEvent;
            if (event != null && event.getServiceName().equals(name)) {
                EpgEvent current = currentEvent;
                current.thumbnail = picon;
                showEventInfo(current);
            }
        }
    }

    /**
     * Chooses the event to play when zapping. Inside an active playlist it steps to the
     * neighbouring non-null entry; past either end the playlist is ended and the search continues
     * in the bouquet. There it finds the current channel in the event cursor and returns its
     * neighbour with wrap-around, falling back to the service after serviceRef, or to null.
     */
    public final EpgEvent findEventToPlay(boolean back) {
        AbstractMediaPlayer activePlayer = player;
        PlaylistManager playlist = activePlayer.m3uState;
        boolean playlistEnded;
        if (playlist.done) {
            MediaTitles entry;
            // Backwards from index 3, entry 2 is tried, then 1 and 0 while entries are null. At
            // index 0 the playlist is marked not done and no entry is taken.
            if (back) {
                int index = playlist.index;
                if (index > 0) {
                    index--;
                    playlist.index = index;
                    for (entry = playlist.getCurrentEntry(); entry == null; entry = playlist.getCurrentEntry()) {
                        int previous = playlist.index;
                        if (previous <= 0) {
                            break;
                        }
                        previous--;
                        playlist.index = previous;
                    }
                } else {
                    playlist.done = false;
                    entry = null;
                }
                activePlayer.currentEntry = entry;
            } else {
                // Forwards with 5 entries at index 3, entry 4 is tried and later ones while null.
                // At index 4 the test 5 > 5 fails and the playlist ends.
                int size = playlist.entries.size();
                int next = playlist.index + 1;
                if (size > next) {
                    playlist.index = next;
                    for (entry = playlist.getCurrentEntry(); entry == null; entry = playlist.getCurrentEntry()) {
                        int following = playlist.index + 1;
                        if (playlist.entries.size() <= following) {
                            break;
                        }
                        playlist.index = following;
                    }
                } else {
                    playlist.done = false;
                    entry = null;
                }
                activePlayer.currentEntry = entry;
            }

            // The entry found becomes an event titled like "Title / M3U [4/5]", with group and
            // description as its next line and the logo loaded.
            if (entry != null) {
                EpgController.log(new StringBuilder("getServiceEvent M3U: ").append(entry.url).toString(), false,
                        false, false);
                EpgEvent event = createServiceEvent(entry.url, entry.getDisplayTitle(), entry.getDisplayTitle() + " / M3U ["
                        + (player.m3uState.index + 1) + "/" + player.m3uState.entries.size() + "]", "", "", "", null);
                event.setReference(entry.url);
                EpgEvent nextEvent = new EpgEvent();
                String group = entry.group;
                StringBuilder nextTitle = new StringBuilder().append(group == null ? "" : group).append(" ");
                if (entry.description == null) {
                    entry.description = "";
                }
                nextEvent.setTitle(nextTitle.append(entry.description).toString());
                event.next = nextEvent;
                event.playlistEntry = true;
                loadPicon(event, entry);
                return event;
            }

            // Ending a playlist points the current event back at the playlist's source URL, drops
            // streamHost and empties the entries. playlistEnded lets the cursor search also match
            // channels whose cleaned URL starts with that source.
            String source = player.m3uSourceUrl;
            if (source != null) {
                EpgEvent current = currentEvent;
                if (current != null) {
                    current.setReference(source);
                }
                streamHost = null;
            }
            PlaylistManager endedPlaylist = player.m3uState;
            endedPlaylist.entries.clear();
            endedPlaylist.done = false;
            playlistEnded = true;
        } else {
            playlistEnded = false;
        }

        // Without a current event, a placeholder for serviceRef and serviceName stands in so the
        // cursor search has a reference to compare.
        if (currentEvent == null) {
            EpgController.log("CurrentEvent is null, using fallback", false, false, false);
            currentEvent = createServiceEvent(serviceRef, serviceName, getNoDetailsText(), "", "", "", null);
        }

        // The cursor comes from the DVB bouquet query; otherwise, when alarms are not suspended,
        // from the overview for now in this bouquet, else from the plain bouquet query.
        if (isDvbMode()) {
            cursor = EpgController.getOrCreateInstance(this).database.queryBouquetEvents(bouquetName, true, true);
        } else {
            cursor = !EpgController.getOrCreateInstance(this).alarmsSuspended
                    ? EpgController.getOrCreateInstance(this).database.getOverviewCursor(new Date(),
                    EpgController.getOrCreateInstance(this).getBouquet(bouquetName), true)
                    : EpgController.getOrCreateInstance(this).database.queryBouquetEvents(bouquetName, false, false);
        }

        Cursor bouquetCursor = cursor;
        if (bouquetCursor != null) {
            try {
                bouquetCursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String ref = cursor.getString(cursor.getColumnIndexOrThrow("serviceref"));
                    // True for a row whose stream URL belongs to the playlist just ended, so
                    // leaving a playlist continues from the channel that opened it.
                    boolean m3uChannel = playlistEnded && DreamEpgConnection.isStreamUrl(ref) && player.m3uSourceUrl != null
                            && DreamEpgConnection.cleanIptvUrl(ref, null).startsWith(player.m3uSourceUrl);
                    EpgEvent current = currentEvent;
                    // Found the current channel. Back steps to the previous row, wrapping from the
                    // first to the last; forward steps to the next row, wrapping from past the
                    // last to the first. With rows A, B, C and current A, back returns C and
                    // forward returns B.
                    if (current != null && (current.getReference().equals(ref) || m3uChannel)) {
                        if (back) {
                            if (!cursor.isFirst()) {
                                cursor.moveToPrevious();
                            } else {
                                cursor.moveToLast();
                            }
                            return EpgController.getOrCreateInstance(this).database.cursorToEvent(cursor);
                        }
                        if (!cursor.isAfterLast()) {
                            cursor.moveToNext();
                            if (cursor.isAfterLast()) {
                                cursor.moveToFirst();
                            }
                        } else {
                            cursor.moveToFirst();
                        }
                        return EpgController.getOrCreateInstance(this).database.cursorToEvent(cursor);
                    }
                    cursor.moveToNext();
                }
            } finally {
                // Closed in every case, including both early returns.
                cursor.close();
            }
        }

        // Fall back to the channel following the current one in the bouquet
        ServiceBouquet bouquet = EpgController.getOrCreateInstance(this).getBouquet(bouquetName);
        EpgController.log("Need fallback", false, false, false);
        // Returns the service after the one equal to serviceRef. If serviceRef is last or missing,
        // the loop ends and null is returned; this fallback does not wrap around.
        if (bouquet != null) {
            boolean found = false;
            for (ServiceEntry entry : bouquet.getServices()) {
                if (found) {
                    EpgController.log("Found fallback", false, false, false);
                    return createServiceEvent(entry.getReference(), entry.serviceName2, getNoDetailsText(), "", "", "", null);
                }
                if (entry.getReference().equals(serviceRef)) {
                    found = true;
                }
            }
        }
        return null;
    }

    /**
     * Shows a long toast saying the teletext page is not available, made with the controller's
     * context; failures are ignored.
     */
    @Override
    public final void onEnd() {
        EpgController controller = EpgController.getOrCreateInstance(this);
        String message = getString(R.string.teletext_page_na);
        try {
            Toast.makeText(controller.getContext(false), message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Reports the controller's busy flag, not the player's state.
     */
    @Override
    public final boolean isPlaying() {
        return EpgController.getOrCreateInstance(this).busy;
    }

    /**
     * Turns currentEvent into a playable URL. Stream references are cleaned and returned directly.
     * Events whose hasSubtitle() is true stream their serviceName path. Channels use streamHost
     * plus the URL-encoded reference when the intent supplied a host and transcoding is off.
     * Everything else is built from the credentials prefix. Null without a current event.
     */
    public final String buildStreamUrl() {
        EpgEvent event = currentEvent;
        if (event != null) {
            String ref = event.getReference();
            if (DreamEpgConnection.isStreamUrl(ref)) {
                ref.startsWith("4097");
                return DreamEpgConnection.cleanIptvUrl(ref, currentEvent.getServiceName());
            }
            String baseUrl = DreamEpgConnection.buildCredentialsPrefix(this, this.transcodeMode, currentEvent.hasSubtitle());
            if (currentEvent.hasSubtitle()) {
                return DreamEpgConnection.buildStreamUrl(baseUrl, null, currentEvent.serviceName,
                        this.transcodeMode, false);
            }
            if (streamHost != null) {
                if (this.transcodeMode) {
                    return DreamEpgConnection.buildStreamUrl(baseUrl, currentEvent.getReference(), null,
                            this.transcodeMode, false);
                }
                return streamHost + "/" + DreamEpgConnection.urlEncode(currentEvent.getReference());
            }
            return DreamEpgConnection.buildStreamUrl(baseUrl, currentEvent.getReference(), null,
                    this.transcodeMode, false);
        }
        return null;
    }

    /**
     * Picker result for the quick-timer end time. It replaces endDate with the chosen Date and
     * shows the time without the suffix added when the dialog opened. A null date leaves both
     * unchanged.
     */
    @Override
    public final void onTimeChosen(int id, Date date) {
        if (date != null) {
            endTimeView.setText(EpgDatabaseHelper.getTimeFormat().format(date));
            this.endDate = date;
        }
    }

    /**
     * Asks once per activity instance, and not in PiP, whether swiping should change the volume.
     * The answer is applied and stored as swipe_vol "1" or "0", which onCreate reads back.
     */
    @Override
    public final void showSwipeVolumeHint() {
        if (!swipeHintShown && !isInPictureInPicture()) {
            swipeHintShown = true;
            AlertDialog.Builder b = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
            b.setTitle(R.string.swipe_volume_title);
            b.setMessage(R.string.swipe_volume_msg);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    setSwipeMode("1");
                    PreferencesManager.init(VideoActivity.this).putString("swipe_vol", "1");
                }
            });
            b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    setSwipeMode("0");
                    PreferencesManager.init(VideoActivity.this).putString("swipe_vol", "0");
                }
            });
            Dialog d = b.create();
            try {
                d.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Outside isLiveStream2 playback, record shows when no active timer covers the channel and
     * stop shows when one does; for isLiveStream2 both hide. If the timer lookup throws, both
     * hide.
     */
    @Override
    public final void updateRecordButtons() {
        View imageRecord = (ImageButton) findViewById(R.id.imageButtonRecord);
        View imageRecordStop = (ImageButton) findViewById(R.id.imageButtonRecordStop);
        try {
            boolean timerExists = !isLiveStream2 && findTimerForEvent(currentEvent) != null;
            imageRecord.setVisibility(!timerExists && !isLiveStream2 ? View.VISIBLE : View.GONE);
            imageRecordStop.setVisibility(!timerExists || isLiveStream2 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            imageRecord.setVisibility(View.GONE);
            imageRecordStop.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for launch and new intents. STREAM and PIP play the first event of the first
     * bouquet, and PIP then opens the popup player. WINDOW_CLOSE stops the floating window service
     * and finishes. VIEW plays the data URL and builds currentEvent from the extras. Errors and
     * exceptions are logged, not thrown.
     */
    public final void handleIntent(Intent intent) {
        try {
            if (intent != null && "de.zenrotec.dreamepg.STREAM".equals(intent.getAction())) {
                EpgController.logInfo("de.zenrotec.dreamepg.STREAM");
                try {
                    bouquetName = getBouquets().get(0).getName();
                    if ((currentEvent = readCurrentEvent()) != null) {
                        updateRecordButtons();
                        aspectMode = getChannelAspect();
                        serviceRef = currentEvent.getReference();
                        serviceName = currentEvent.getServiceName();
                        if (PreferencesManager.init(this).getBoolean2("check_always_zap", false)
                                && !isStreamUrl(currentEvent.getReference())) {
                            zapToEvent(currentEvent);
                        } else {
                            showEventInfo(currentEvent);
                            startStream(startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry));
                        }
                    }
                } catch (Exception e) {
                    EpgController.logInfo("Exception handleIntent STREAM");
                }
            } else if (intent != null && "de.zenrotec.dreamepg.PIP".equals(intent.getAction())) {
                EpgController.logInfo("de.zenrotec.dreamepg.PIP");
                try {
                    bouquetName = getBouquets().get(0).getName();
                    if ((currentEvent = readCurrentEvent()) != null) {
                        updateRecordButtons();
                        aspectMode = getChannelAspect();
                        serviceRef = currentEvent.getReference();
                        serviceName = currentEvent.getServiceName();
                        // Unlike STREAM, this branch shows the info and starts the stream even
                        // after requesting a zap.
                        if (PreferencesManager.init(this).getBoolean2("check_always_zap", false)
                                && !isStreamUrl(currentEvent.getReference())) {
                            zapToEvent(currentEvent);
                        }
                        showEventInfo(currentEvent);
                        startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry);
                        openPopupPlayer(false);
                    }
                } catch (Exception e) {
                    EpgController.logInfo("Exception handleIntent STREAM");
                }
            } else if (intent != null && "WINDOW_CLOSE".equals(intent.getAction())) {
                startService(new Intent(this, getWindowClass()).putExtra("id", 0).setAction("CLOSE"));
                EpgController.getOrCreateInstance(this).releaseWakeLocks();
                finish();
            } else if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())
                    && intent.getDataString() != null) {
                EpgController.logInfo("Received intent for url: " + intent.getDataString());

                // A WINDOW_CLOSE extra closes the floating window before the URL is played here.
                if (intent.getBooleanExtra("WINDOW_CLOSE", false)) {
                    startService(new Intent(this, getWindowClass()).putExtra("id", 0).setAction("CLOSE"));
                    EpgController.getOrCreateInstance(this).releaseWakeLocks();
                }

                boolean isMovie = intent.getDataString() != null && (intent.getDataString().contains("?file=")
                        || intent.getDataString().contains("&file=") || !intent.getDataString().contains("http://")
                        && !intent.getDataString().contains("https://") && !intent.getDataString().contains("rtsp://")
                        && !intent.getDataString().contains("rtmp://"));
                // With streaming disabled the decision is made again. The URL is not a movie only
                // if there is no file extra, type is not "movie", the data has no file= parameter
                // and it is a network URL; anything else is a movie.
                if (EpgController.getOrCreateInstance(this).isStreamingDisabled()) {
                    String file = intent.getStringExtra("file");
                    String type = intent.getStringExtra("type");
                    if ((file == null || file.length() <= 0) && !"movie".equals(type)
                            && (intent.getDataString() == null || !intent.getDataString().contains("&file="))
                            && (intent.getDataString() == null || !intent.getDataString().contains("?file="))
                            && (intent.getDataString() == null || intent.getDataString().contains("http://")
                            || intent.getDataString().contains("https://") || intent.getDataString().contains("rtsp://")
                            || intent.getDataString().contains("rtmp://"))) {
                        isMovie = false;
                    } else {
                        isMovie = true;
                    }
                }

                boolean streamAlreadyStarted;
                boolean urlHandled;
                if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
                    try {
                        streamAlreadyStarted = startPlayerStream(AndroidUtil.LocationToUri("fd://"
                                + getContentResolver().openFileDescriptor(intent.getData(), "r").getFd()).toString(), false);
                    } catch (Exception e) {
                        EpgController.logException("intent", e);
                        streamAlreadyStarted = false;
                    }
                    urlHandled = false;
                } else {
                    String dataString = intent.getDataString();
                    String svcName = intent.getStringExtra("svcName");
                    boolean[] result = super.startPlayback(EpgController.getOrCreateInstance(this).isDemoMode()
                            ? "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
                            : dataString, svcName, false, 0, isMovie);
                    urlHandled = result[0];
                    streamAlreadyStarted = result[1];
                }

                // A file URI needs storage access. Without it, permission is requested and the
                // rest of the setup is skipped.
                if ("file".equals(intent.getData().getScheme())) {
                    if (!EpgController.getOrCreateInstance(this).hasAccessPermission(this)) {
                        EpgController.getOrCreateInstance(this).checkStoragePermission(this);
                        return;
                    }
                }

                EpgController.logInfo("Is movie: " + isMovie);

                // Extras that describe the channel: the iptv flag, an info url whose part before
                // the last "/" becomes streamHost, and the service reference and name.
                iptvMode = "1".equals(intent.getStringExtra("iptv"));
                setStreamHost(intent.getStringExtra("url"));
                serviceRef = intent.getStringExtra("svcRef");
                serviceName = intent.getStringExtra("svcName");
                String file = intent.getStringExtra("file");

                // A channel without svcRef takes initialurl, or else the URL-decoded last path
                // segment of the data, so "…/a%3Ab" gives "a:b". A missing name is then looked up
                // in the service list.
                if (!isMovie) {
                    String ref = serviceRef;
                    if (ref == null || ref.length() == 0) {
                        String initialUrl = intent.getStringExtra("initialurl");
                        if (initialUrl != null && initialUrl.length() > 0) {
                            serviceRef = initialUrl;
                            if (isDvbMode()) {
                                serviceName = intent.getStringExtra("svcName");
                            }
                            ServiceEntry entry = EpgController.getOrCreateInstance(this).findServiceByRef(serviceRef);
                            if (entry != null && serviceName == null) {
                                serviceName = entry.getName();
                            }
                            EpgController.logInfo("Fallback svcRef2: " + serviceRef);
                            EpgController.logInfo("Fallback svcName2: " + serviceName);
                        } else if (intent.getDataString().lastIndexOf("/") > 0) {
                            try {
                                serviceRef = URLDecoder.decode(serviceRef = intent.getDataString()
                                        .substring(intent.getDataString().lastIndexOf("/") + 1).trim(), "UTF-8");
                                ServiceEntry entry = EpgController.getOrCreateInstance(this).findServiceByRef(serviceRef);
                                if (entry != null && serviceName == null) {
                                    serviceName = entry.getName();
                                }
                            } catch (Exception e) {
                            }
                            EpgController.logInfo("Fallback svcRef: " + serviceRef);
                            EpgController.logInfo("Fallback svcName: " + serviceName);
                        }
                    }
                } else if (file == null || file.length() == 0) {
                    try {
                        file = URLDecoder.decode(intent.getDataString(), "UTF-8");
                        EpgController.logInfo("Fallback file: " + file);
                    } catch (Exception e) {
                    }
                }

                String title = intent.getStringExtra("title");
                String durationString;
                // duration, start and end may be sent as strings or as numbers. If reading a
                // string throws ClassCastException, the numeric extra is read and turned into
                // text, defaulting to 0.
                try {
                    durationString = intent.getStringExtra("duration");
                } catch (ClassCastException e) {
                    durationString = "" + intent.getIntExtra("duration", 0);
                }
                String startTimestampString;
                try {
                    startTimestampString = intent.getStringExtra("start");
                } catch (ClassCastException e) {
                    startTimestampString = intent.getLongExtra("start", 0L) + "";
                }
                String endTimestampString;
                try {
                    endTimestampString = intent.getStringExtra("end");
                } catch (ClassCastException e) {
                    endTimestampString = "" + intent.getLongExtra("end", 0L);
                }
                String titleNext = intent.getStringExtra("title_next");
                String bouquetExtra = intent.getStringExtra("bq");
                transcodeMode = "true".equalsIgnoreCase(intent.getStringExtra("transcode"));

                // Channel: the bouquet comes from the bq extra, else from the bouquet that
                // contains serviceRef, else from the first bouquet. Failures leave bouquetName as
                // it was.
                if (!isMovie) {
                    EpgController.logInfo("Received bq from app: " + bouquetExtra);
                    try {
                        if (bouquetExtra != null && bouquetExtra.length() > 0) {
                            bouquetName = bouquetExtra;
                        } else {
                            getBouquets();
                            if (getBouquets().size() > 0) {
                                ServiceEntry entry = new ServiceEntry();
                                entry.setReference(serviceRef);
                                ServiceBouquet bouquet = EpgController.getOrCreateInstance(this).findBouquetOfService(entry);
                                if (bouquet != null) {
                                    bouquetName = bouquet.getName();
                                    EpgController.logInfo("Using fallback bq1: " + bouquetName);
                                } else {
                                    bouquetName = getBouquets().get(0).getName();
                                    EpgController.logInfo("Using fallback bq2: " + bouquetName);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Looks up the now-playing event only when the base player did not take the
                    // URL, or in DVB mode. A missing or no-details result is replaced by an event
                    // built from the extras, and title_next becomes its next line when it has
                    // none.
                    if (serviceRef != null && serviceName != null && (!urlHandled || isDvbMode())
                            && (currentEvent = EpgController.getOrCreateInstance(this).getDatabase()
                            .getNowPlayingEvent(serviceRef, serviceName, getNoDetailsText())) != null) {
                        EpgController.logInfo("Found current event");
                    }

                    EpgEvent event = currentEvent;
                    if (event == null || event.getTitle() != null && currentEvent.getTitle().equals(getNoDetailsText())) {
                        EpgController.logInfo("Using fallback event for title: " + title);
                        currentEvent = createServiceEvent(serviceRef, serviceName, title, durationString,
                                startTimestampString, endTimestampString, null);
                    }

                    if (currentEvent.next == null && titleNext != null) {
                        EpgEvent nextEvent = new EpgEvent();
                        nextEvent.setTitle(titleNext);
                        currentEvent.next = nextEvent;
                    }

                    if (currentEvent != null) {
                        EpgController.logInfo("Currrent event: " + currentEvent.getTitle());
                    }

                    EpgEvent current = currentEvent;
                    // A title of "none", in any case, is shown as the no-details text.
                    if (current != null && "none".equalsIgnoreCase(current.getTitle())) {
                        currentEvent.setTitle(getNoDetailsText());
                    }

                    showEventInfo(currentEvent);
                    if (currentEvent != null) {
                        getNoDetailsText().equals(currentEvent.getTitle());
                    }
                    startStream(streamAlreadyStarted);
                } else {
                    // Movie: the database entry that matches title and start is used when its
                    // hasSubtitle() is true; otherwise an event is built from the extras with the
                    // file. The player is put in media mode with the event's duration.
                    if (!(currentEvent = EpgController.getOrCreateInstance(this).getDatabase()
                            .findMovie(title, startTimestampString)).hasSubtitle()) {
                        currentEvent = createServiceEvent(serviceRef, serviceName, title, durationString,
                                startTimestampString, endTimestampString, file);
                        EpgController.logInfo("Get fallback movie");
                    }

                    if (getPlayer() != null) {
                        getPlayer().setMediaMode(currentEvent.getDurationSeconds());
                    }

                    // Only when getFrameRate() gives zero, a negative value or NaN, a resume point
                    // comes from the progress extra or a progress= parameter, cut at the next "&".
                    // Progress times 60 and the duration go through computePercentage, and that
                    // percentage divided by 100 is applied as the event's progress and the
                    // player's timeshift position.
                    float pos = getPlayer().getFrameRate();
                    if (pos == 0.0F || pos < 0.0F || Float.isNaN(pos)) {
                        String progressString = intent.getStringExtra("progress");
                        if (intent.getDataString() != null && intent.getDataString().contains("progress=")) {
                            progressString = intent.getDataString()
                                    .substring(intent.getDataString().indexOf("progress=") + 9).trim();
                            if (progressString.contains("&")) {
                                progressString = progressString.substring(0, progressString.indexOf("&"));
                            }
                        }
                        if (progressString != null && progressString.length() > 0 && durationString != null
                                && durationString.length() > 0) {
                            float fraction = computePercentage(0.0F, Integer.parseInt(durationString),
                                    Integer.parseInt(progressString) * 60) / 100.0F;
                            currentEvent.setProgress(100.0F * fraction);
                            getPlayer().setTimeshiftPosition(currentEvent.getDurationSeconds(), fraction);
                        }
                    }

                    showEventInfo(currentEvent);
                    startStream(streamAlreadyStarted);
                }
            }
        } catch (Error e) {
            // Errors, not only exceptions, are caught so a failed intent is logged instead of
            // ending the activity.
            error("Error in handleIntent ");
        } catch (Exception e) {
            logError("Exception in handleIntent ", e);
        }
    }

    /**
     * False for isLiveStream2 or IPTV playback, true for ordinary receiver channels.
     */
    @Override
    public final boolean hasServices() {
        return !isLiveStream2 && !iptvMode;
    }

    /**
     * Software decoding selects the EXO player. Otherwise the internal player is chosen and the
     * hardware mode is stored as text in settings_hardware, which getMediaInfo and
     * isSoftwareDecoding read back.
     */
    @Override
    public final void applyDecoder(int hardwareMode, boolean software) {
        if (software) {
            PreferencesManager.init(this).putString("global_player", "EXO");
        } else {
            PreferencesManager.init(this).putString("global_player", "Internal");
            PreferencesManager.init(this).putString("settings_hardware", String.valueOf(hardwareMode));
        }
    }

    /**
     * Shows the name of the current aspectMode field in the progress text and restarts the wait
     * task, then applies the passed aspect to the player. The label reads the field, not the
     * argument. Modes 1 to 9 have their own names; any other value, including 0, reads as
     * automatic.
     */
    @Override
    public final void applyAspect(int aspect) {
        cancelAutoHide();
        TextView progressTime = (TextView) findViewById(R.id.progressTime);
        progressTime.setVisibility(View.VISIBLE);
        progressTime.bringToFront();
        String text = getString(R.string.aspect_auto);
        int mode = aspectMode;
        if (mode == 1) {
            text = getString(R.string.aspect_horizontal);
        } else if (mode == 2) {
            text = getString(R.string.aspect_vertical);
        } else if (mode == 3) {
            text = getString(R.string.aspect_fill);
        } else if (mode == 4) {
            text = getString(R.string.aspect_16_9);
        } else if (mode == 5) {
            text = getString(R.string.aspect_4_3);
        } else if (mode == 6) {
            text = getString(R.string.aspect_original);
        } else if (mode == 7) {
            text = getString(R.string.aspect_fit);
        } else if (mode == 9) {
            text = getString(R.string.aspect_fit) + " (" + getString(R.string.horizontal) + ")";
        } else if (mode == 8) {
            text = getString(R.string.aspect_fill) + " (" + getString(R.string.horizontal) + ")";
        }
        progressTime.setText(text);
        startWaitTask();
        AbstractMediaPlayer activePlayer = player;
        activePlayer.aspectMode = aspect;
        activePlayer.updateAspectRatio();
    }

    /**
     * Stores the aspect for the current channel. A missing DefaultService is created with -1 for
     * the unset audio and subtitle tracks. Nothing happens without a current event. Nulling the
     * static defaultServices afterwards drops whatever the controller held before this save.
     */
    @Override
    public final void setChannelAspect(int aspect) {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds == null) {
                ds = new DefaultService(currentEvent.getReference(), aspect, -1, -1, null, -1, -1);
            } else {
                ds.aspect = aspect;
            }
            EpgController.getOrCreateInstance(this).database.saveDefaultService(ds);
            EpgController.defaultServices = null;
        }
    }

    /**
     * Same as setChannelAspect for the audio track index, with aspect and subtitle left at -1 in a
     * new record.
     */
    @Override
    public final void setChannelAudioTrack(int track) {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds == null) {
                ds = new DefaultService(currentEvent.getReference(), -1, track, -1, null, -1, -1);
            } else {
                ds.audioTrack = track;
            }
            EpgController.getOrCreateInstance(this).database.saveDefaultService(ds);
            EpgController.defaultServices = null;
        }
    }

    /**
     * Same as setChannelAspect for the subtitle track index, with aspect and audio left at -1 in a
     * new record.
     */
    @Override
    public final void setChannelSubtitle(int track) {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds == null) {
                ds = new DefaultService(currentEvent.getReference(), -1, -1, track, null, -1, -1);
            } else {
                ds.subtitleTrack = track;
            }
            EpgController.getOrCreateInstance(this).database.saveDefaultService(ds);
            EpgController.defaultServices = null;
        }
    }

    /**
     * Queues a remote action and its value for the TV device, or with a null address if
     * CastManager knows none.
     */
    @Override
    public final void sendTvAction(String action, Integer value) {
        CastRoute device;
        TaskManager.getInstance(this)
                .addTask(new AndroidTvActionTask("Action on Android TV " + action + "/" + value, action, value,
                        (device = CastManager.getInstance(this, null).tvDevice) != null ? device.address : null));
    }

    /**
     * System PiP needs API 24, the picture_in_picture feature and legacy_pip turned off; otherwise
     * openPopupPlayer uses the floating window.
     */
    public final boolean supportsPip() {
        return (Build.VERSION.SDK_INT >= 24
                ? getPackageManager().hasSystemFeature("android.software.picture_in_picture") : false)
                && !PreferencesManager.init(this).getBoolean2("legacy_pip", false);
    }

    /**
     * Replaces endDate with the picked date and shows it in the long weekday format; a null date
     * leaves both unchanged.
     */
    @Override
    public final void onDateSet(int id, Date date) {
        if (date != null) {
            endDateView.setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(date));
            this.endDate = date;
        }
    }

    /**
     * Hands a support message to contactSupportEmail. The body holds the message, SDK level,
     * device identifiers, the current stream URL and a closing text. The subject is the app name
     * and version, with " Premium" added for premium users, and stays null if the package info is
     * missing.
     */
    @Override
    public final void reportProblem(String message) {
        StringBuilder builder = new StringBuilder("Android Version: ");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("\n");
        builder.append("Device: ");
        builder.append(Build.DEVICE);
        builder.append(" ");
        builder.append(Build.MODEL);
        builder.append(" ");
        builder.append(Build.PRODUCT);
        builder.append(" ");
        builder.append(Build.MANUFACTURER);
        builder.append(" ");
        builder.append(Build.BRAND).append("\n").append("URL: ");
        String body = message + "\n" + builder.append(player.resolveUrlPlaceholders()) + "\n" + getString(R.string.report_problem_msg) + "\n";
        String subject = null;
        try {
            subject = getString(R.string.app_name) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (hasPremium()) {
                subject = subject + " Premium";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        EpgController.getOrCreateInstance(this).contactSupportEmail(this, subject, body);
    }

    /**
     * Common tail of starting a channel or movie. It applies the channel aspect and refreshes the
     * record buttons. For events whose hasSubtitle() is true, it queues a movie info lookup unless
     * the controller's dvbPlayer, dvbPlayerAlt or genreLoaded flag is set. Then it shows the
     * overlay and resets per-stream state.
     */
    public final void startStream(boolean streamAlreadyStarted) {
        EpgController.log(new StringBuilder("Start stream: ").append(player.resolveUrlPlaceholders()).toString(),
                false, false, false);
        aspectMode = getChannelAspect();
        updateRecordButtons();
        EpgEvent event = currentEvent;
        if (event != null && event.hasSubtitle()
                && !EpgController.getOrCreateInstance(this).dvbPlayer
                && !EpgController.getOrCreateInstance(this).dvbPlayerAlt
                && !EpgController.getOrCreateInstance(this).genreLoaded) {
            TaskManager.getInstance(this)
                    .addTask(new MovieInfoTask(new StringBuilder("Movie info task ").append(currentEvent.subtitle)
                            .toString(), currentEvent.subtitle));
        }
        showOverlay();
        resetPlayerState();
        // Playback starts here only when the caller's start did not already begin it, and it goes
        // to the TV when a session exists.
        if (!streamAlreadyStarted) {
            if (CastManager.getInstance(this, null).hasSession()) {
                streamToTv(player.resolveUrlPlaceholders());
                onEvent(PlayerEvent.PLAYING);
            } else {
                player.startPlayback();
            }
        }
    }

    /**
     * Stores the delay as given. getAudioDelay returns it until resetPlayerState, unless the value
     * is -1.
     */
    @Override
    public final void setAudioDelay(int delay) {
        audioDelay = delay;
        EpgController.log("Setting audio delay: " + delay, false, false, false);
    }

    /**
     * Starts playback again through startStream(false) and returns true in every case.
     */
    public final boolean restartStream() {
        EpgController.log(new StringBuilder("Start stream: ").append(player.resolveUrlPlaceholders()).toString(),
                false, false, false);
        aspectMode = getChannelAspect();
        updateRecordButtons();
        startStream(false);
        return true;
    }

    /**
     * Called with a 0-to-1 position, and acts only for isLiveStream2 playback with an event. It
     * stores the percentage as the event's progress and writes seen minutes and percent to the
     * movies row for the event's file. With save_movie_pos on, it also queues a cut list for the
     * receiver.
     */
    @Override
    public final void onScale(float progress) {
        if (isLiveStream2) {
            EpgEvent event = currentEvent;
            if (event != null) {
                float percent = progress * 100.0F;
                event.setProgress(percent);
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(this).database;
                EpgEvent current = currentEvent;
                String movieRef = current.subtitle;
                int duration = current.durationSeconds;
                database.database.beginTransaction();
                ContentValues values = new ContentValues();
                double durationValue = duration;
                double percentValue = progress * 100.0F;
                // seen is in whole minutes watched: 0.25 of a 5400 s movie gives 25 × 0.01 × 5400
                // / 60 = 22.5, stored as 22.
                values.put("seen", Integer.valueOf((int) (percentValue * 0.01 * durationValue / 60.0)));
                values.put("seenpercent", Float.valueOf(progress * 100.0F));
                // An update that touches no rows is only logged; the transaction is still
                // committed.
                if (database.database.update("movies", values, "servicereffile = ?", new String[]{movieRef}) == 0) {
                    EpgController.logVerbose("saveMovieProgress: No file found: " + movieRef);
                }
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
                EpgController.getOrCreateInstance(this).runTask(null, "MOVIE_LOCATION_CURSOR_REFRESH");
                if (PreferencesManager.init(this).getBoolean2("save_movie_pos", true)) {
                    // Position in seconds: 0.5 of 3600 s gives 50 × 3600 × 0.01 = 1800 s, written
                    // as "3:162000000". A negative result becomes 0.
                    double position = currentEvent.durationSeconds * percent;
                    // Cut positions are stored in 90 kHz units
                    long pts = (int) (position * 0.01) * 90000;
                    String cuts = "3:" + (pts < 0L ? 0L : pts);
                    // Cuts of every other type from movieInfo are appended as "type:value" pairs,
                    // so only the type-3 resume mark is replaced.
                    LongListMap info = movieInfo;
                    if (info != null) {
                        StringBuilder extraCuts = new StringBuilder();
                        for (Map.Entry<Integer, List<Long>> entry : info.idsByKey.entrySet()) {
                            if (entry.getKey().intValue() != 3) {
                                for (Long cut : entry.getValue()) {
                                    if (extraCuts.length() > 0) {
                                        extraCuts.append(",");
                                    }
                                    extraCuts.append(entry.getKey());
                                    extraCuts.append(":");
                                    extraCuts.append(cut);
                                }
                            }
                        }
                        String extraCutsString = extraCuts.toString();
                        if (extraCutsString != null && extraCutsString.trim().length() > 0) {
                            cuts = cuts + "," + extraCutsString;
                        }
                    }
                    TaskManager.getInstance(this)
                            .addTask(new MoviePositionSaveTask(new StringBuilder("Movie position save task ")
                                    .append(currentEvent.subtitle).toString(), currentEvent.subtitle, cuts));
                }
            }
        }
    }

    /**
     * Runs once playback is under way. It shows or hides the teletext button, refreshes stale EPG
     * data, applies aspect, audio delay, and audio and subtitle tracks, seeks to a resume
     * position, and applies brightness, orientation and the black-zap mute.
     */
    public final void onPlaybackStarted(boolean seekable) {
        hideLoading();
        findViewById(R.id.imageTeletext).setVisibility(isTeletextAvailable() ? View.VISIBLE : View.GONE);
        EpgController.log("playBackStarted", false, false, false);
        applyDefaultVolume();

        // For non-seekable streams, a missing, ended or no-details event triggers a bouquet
        // update. When alarms are suspended it is a BouquetUpdateTask2 delayed by 2 s; otherwise
        // it is an EPG DataUpdateTask for this service.
        if (!seekable) {
            EpgEvent event = currentEvent;
            Date end;
            if (event == null || (end = event.end) == null || end.before(new Date())
                    || getNoDetailsText().equals(currentEvent.getTitle())) {
                EpgController.log(new StringBuilder("Need update for bq: ").append(bouquetName).toString(),
                        false, false, false);
                ServiceBouquet bouquet = EpgController.getOrCreateInstance(this).getBouquet(bouquetName);
                if (bouquet != null) {
                    EpgController.log(new StringBuilder("Update for bq: ").append(bouquetName).toString(),
                            false, false, false);
                    if (EpgController.getOrCreateInstance(this).alarmsSuspended) {
                        TaskManager.getInstance(this)
                                .postTaskDelayed(new BouquetUpdateTask2(new StringBuilder("Event update bq ")
                                        .append(bouquet.title).toString(), bouquet), 2000);
                    } else {
                        TaskManager.getInstance(this)
                                .addTask(new DataUpdateTask(new StringBuilder("EPG Update ")
                                        .append(currentEvent.getServiceName()).toString(),
                                        4, currentEvent.toServiceEntry(), false, false, false, true, false));
                    }
                }
            }
        }

        AbstractMediaPlayer activePlayer = player;
        activePlayer.aspectMode = aspectMode;
        activePlayer.updateAspectRatio();

        // A non-zero delay is passed to the player. getAudioDelay caches its value, so the
        // repeated calls do one lookup.
        if (getAudioDelay() != 0L) {
            EpgController.log(new StringBuilder("Setting audio delay: ").append(getAudioDelay()).toString(),
                    false, false, false);
            player.setAudioDelay(getAudioDelay());
        }

        // A stored per-channel track index picks from the player's track list when it is in range;
        // with tracks [a, b] and channel track 1, b's index is selected. Otherwise
        // findDefaultTrack chooses by default_audio and the narrated, AC3 and clear-voice options,
        // and the track switches only if it differs from the current one.
        if (hasChannelAudioTrack() || getDefaultAudio() > 0) {
            int audioTrack = -1;
            if (hasChannelAudioTrack()) {
                AbstractMediaPlayer trackPlayer = player;
                int index = getAudioTrackSetting();
                if (trackPlayer.getAudioTracks().size() > index) {
                    audioTrack = trackPlayer.getAudioTracks().get(index).index;
                }
            }
            if (audioTrack != -1) {
                player.selectTrack(audioTrack);
            } else {
                int defaultTrack = player.findDefaultTrack(getDefaultAudio(),
                        PreferencesManager.init(this).getBoolean2("avoid_narrated", true),
                        PreferencesManager.init(this).getBoolean2("prefer_ac3", false), false,
                        PreferencesManager.init(this).getBoolean2("prefer_clearvoice", false));
                if (defaultTrack != -1 && player.getCurrentIndex() != defaultTrack) {
                    player.selectTrack(defaultTrack);
                }
            }
        }

        // Subtitles are only considered with always_subtitles, a channel setting or a non-zero
        // default. Without a channel setting, a match for the default language wins; failing that,
        // the first track with a valid index, whose label must contain "DVB" when DVB is
        // preferred. A channel setting indexes the track list directly.
        if (PreferencesManager.init(this).getBoolean2("always_subtitles", false) || hasChannelSubtitle()
                || getDefaultSubtitles() != 0) {
            boolean preferDvb = PreferencesManager.init(this).getBoolean2("prefer_dvb_subtitles", false);
            List<IndexedLabel> tracks = player.getSubtitleTracks();
            int subTrack = -1;
            if (tracks != null) {
                if (!hasChannelSubtitle()) {
                    if (getDefaultSubtitles() != 0 && player.findDefaultTrack(getDefaultSubtitles(), false, preferDvb, true, true) != -1) {
                        subTrack = player.findDefaultTrack(getDefaultSubtitles(), false, preferDvb, true, true);
                    } else {
                        for (IndexedLabel label : tracks) {
                            EpgController.log(label.label, false, false, false);
                            if (label.index != -1 && (!preferDvb || label.label.toUpperCase().contains("DVB"))) {
                                subTrack = label.index;
                                break;
                            }
                        }
                    }
                } else if (tracks.size() > getSubtitleTrackSetting()) {
                    subTrack = tracks.get(getSubtitleTrackSetting()).index;
                }
            }
            if (subTrack != -1 && player.getSubtitleTrack() != subTrack) {
                player.setSubtitleTrack(subTrack);
            }
        }

        // The resume point uses the type-3 cut in 90 kHz ticks first, so 162000000 / 90000 gives
        // second 1800. Next comes the event's rating as a percentage, where 40 gives fraction
        // 0.399. Last comes getEventOffset in minutes.
        AbstractMediaPlayer seekPlayer = player;
        LongListMap info = movieInfo;
        if (info != null) {
            Long firstSceneStart = null;
            Long firstCut;
            if (info.idsByKey.containsKey(3)) {
                firstCut = info.idsByKey.get(3).get(0);
            } else {
                firstCut = null;
            }
            if (firstCut != null) {
                firstSceneStart = firstCut / 90000L;
            }
            EpgController.log("Setting movieposition based on cuts " + firstSceneStart, false, false, false);
            if (firstSceneStart != null) {
                cancelAutoHide();
                seekPlayer.seekToSecond(firstSceneStart.intValue());
            }
        } else {
            EpgEvent event = currentEvent;
            Float progress;
            if (event != null && (progress = event.rating) != null && progress > 0.0F) {
                EpgController.log("Setting movieposition based on progress", false, false, false);
                cancelAutoHide();
                float position = currentEvent.rating / 100.0F - 0.001F;
                seekPlayer.setTimeshiftPosition(currentEvent.durationSeconds, position);
            } else if (getEventOffset() != 0) {
                EpgController.log("Setting movieposition based on progress from event", false, false, false);
                cancelAutoHide();
                seekPlayer.seekToSecond(getEventOffset() * 60);
            } else {
                EpgController.log("Setting movieposition not available", false, false, false);
            }
        }

        updateSeekBar();

        // First start only: default_bright runs from 0 to 10 and is applied as a fraction, so "7"
        // gives 0.7; "-1" keeps the system brightness.
        if (!brightnessApplied) {
            brightnessApplied = true;
            String brightnessPref = PreferencesManager.init(getApplicationContext()).getString2("default_bright", "-1");
            if (!"-1".equals(brightnessPref)) {
                setScreenBrightness(Float.parseFloat(brightnessPref) / 10.0F);
            }
            applyDefaultVolume();
        }

        applyOrientation();

        // black_zap mutes the player here; replaceMedia unmutes it on the next zap.
        if (PreferencesManager.init(this).getBoolean2("black_zap", false)) {
            player.setMuted(true);
        }

        if (seekable) {
            updateSeekBar();
        }

        if (isDvbMode()) {
            updateRecordButtons();
        }
    }

    /**
     * Back closes the innermost layer first: the screen lock, then the channel list, details and
     * settings. Only with none of them open does it set playbackLocked and finish.
     */
    @Override
    public final void onBackPressed() {
        if (screenLocked) {
            toggleLock();
        } else if (findViewById(R.id.chanelListLayout).getVisibility() == View.VISIBLE) {
            hideChannelList();
        } else if (getDetailsLayout().getVisibility() == View.VISIBLE) {
            hideDetails();
        } else if (getSettingsLayout().getVisibility() == View.VISIBLE) {
            hideSettings();
        } else {
            BasePlayerActivity.playbackLocked = true;
            finish();
        }
    }

    /**
     * On connect, the app takes its wake locks, stops local playback and restarts, so startStream
     * can route the stream to a TV session. A one-time hint appears if there is still no
     * CastManager session.
     */
    @Override
    public final void onCastStateChanged(int newState) {
        if (newState == CastState.CONNECTED) {
            EpgController.getOrCreateInstance(this).acquireLocks(this, false, true);
            EpgController.log("Chromecast: Connected", false, false, false);
            player.stopMedia(true, false);
            setupPlayer(getMediaInfo());
            startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry);
            restartStream();
            if (!PreferencesManager.init(this).getBoolean2("chromecast_hint_displayed3", false)
                    && !CastManager.getInstance(this, this).hasSession()) {
                PreferencesManager.init(this).putBoolean("chromecast_hint_displayed3", true);
                AlertDialog.Builder b = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
                b.setTitle(R.string.cast_hint_title);
                b.setMessage(R.string.cast_hint_msg);
                b.setPositiveButton(R.string.ok, null);
                Dialog d = b.create();
                try {
                    d.show();
                } catch (Exception e) {
                }
            }
        } else {
            // For any other state, an initialized player is stopped and restarted locally and the
            // wake locks are released.
            AbstractMediaPlayer activePlayer = player;
            if (activePlayer != null && activePlayer.isInitialized()) {
                EpgController.log("Chromecast: Stopping active state " + newState, false, false, false);
                EpgController.getOrCreateInstance(this).releaseWakeLocks();
                player.stopMedia(true, false);
                setupPlayer(getMediaInfo());
                startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry);
                restartStream();
            }
            showOverlay();
        }
    }

    /**
     * After a rotation or size change, the player gets fresh settings from getMediaInfo, which
     * includes screen sizes and orientation, and redoes its aspect. A visible channel list is
     * resized to the screen height minus 50 dp, and the overlay is redrawn.
     */
    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        EpgController.log("onConfigurationChanged", false, false, false);
        AbstractMediaPlayer mediaplayer = player;
        if (mediaplayer != null) {
            PlayerState options = getMediaInfo();
            mediaplayer.logDebug("------- mediaPlayer update OPTIONS ------------------");
            mediaplayer.playerSettings = options;
            mediaplayer.updateAspectRatio();
        }
        // The view is read after the player update, so the list height uses the new screen height.
        View listView = (ListView) findViewById(R.id.ListViewChannels);
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            listView.getLayoutParams().height = getScreenHeight() - EpgController.dpToPx(50);
        }
        updateLayoutSizes();
        updateSeekBar();
        hideOverlays(false);
        showOverlay();
    }

    /**
     * The controller is initialized and themed before any preference is read, and the hint flags
     * and aspect are loaded before handleIntent starts playback. The sleep timer starts after the
     * intent has been handled.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EpgController.initialize(this);
        EpgController.getOrCreateInstance(this).applyTheme(this);
        EpgController.log("onCreate", false, false, false);
        volumeApplied = false;
        // The layout listener is only added on a fresh start, not when the activity is recreated
        // with saved state.
        if (savedInstanceState == null) {
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        pipHintShown = PreferencesManager.init(this).getBoolean2("hint_pip_shown2", false);
        castHintShown = PreferencesManager.init(this).getBoolean2("hint_cast_shown2", false);
        aspectMode = PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "aspect_ratio");
        EpgController.getOrCreateInstance(this).addPropertyListener(this);
        handleIntent(getIntent());

        String minutes = PreferencesManager.init(this).getString2("sleeptimer", "0");
        String dateString = PreferencesManager.init(this).getString2("sleeptimer_manual", "");
        // The timer is active when an automatic timeout other than 0, or a manual end time, is
        // stored. startSleepTimer runs either way, because its minute task also refreshes ended
        // events.
        sleepTimerActive = minutes.length() > 0 && !minutes.equals("0") || dateString.length() > 0;
        startSleepTimer();

        updateLayoutSizes();
        setSwipeMode(PreferencesManager.init(this).getString2("swipe_vol", "-1"));
        bufferingCount = 0;
        settingsClass = SettingsActivity.class;

        // A PiP start requested from the main screen is consumed once, and teletext is closed
        // first.
        if (MainActivity.autostartPip) {
            MainActivity.autostartPip = false;
            if (teletextVisible) {
                closeTeletext();
            }
            super.enterPictureInPicture();
        }
    }

    /**
     * Releases what this instance started: the cursor, the property listener, pending replace and
     * logo tasks, both timers and the cast listener. Orientation is reset to AUTO.
     */
    @Override
    public final void onDestroy() {
        EpgController.log("Destroying VideoActivity", false, false, false);
        Cursor openCursor = cursor;
        if (openCursor != null) {
            openCursor.close();
        }
        EpgController.getOrCreateInstance(this).removePropertyChangeListener(this);
        setOrientation("AUTO");

        AsyncTask replaceTask = this.replaceMediaTask;
        if (replaceTask != null) {
            replaceTask.cancel(true);
            this.replaceMediaTask = null;
        }

        AsyncTask loadTask = piconTask;
        if (loadTask != null) {
            loadTask.cancel(true);
            piconTask = null;
        }

        // The manual sleep time is cleared so a later player does not pick it up in onCreate.
        try {
            PreferencesManager.init(this).putString("sleeptimer_manual", "");
            Timer timer = this.sleepTimer;
            if (timer != null) {
                timer.cancel();
            }
            Timer secondaryTimer = this.sleepTimerSecondary;
            if (secondaryTimer != null) {
                secondaryTimer.cancel();
            }
        } catch (Exception e) {
        }

        CastManager.getInstance(this, this).removeListener(this);
        SubtitleHelper.transferPending();
        super.onDestroy();
    }

    /**
     * Runs on every layout pass. Layout sizes are recomputed only when the decor view's height or
     * width differs from the last pass.
     */
    @Override
    public final void onGlobalLayout() {
        boolean layoutChanged;
        if (this.viewHeight != getWindow().getDecorView().getHeight()) {
            this.viewHeight = getWindow().getDecorView().getHeight();
            Log.d("Height changed",
                    new StringBuilder("").append(getWindow().getDecorView().getHeight()).toString());
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }
        if (this.viewWidth != getWindow().getDecorView().getWidth()) {
            this.viewWidth = getWindow().getDecorView().getWidth();
            Log.d("Width changed",
                    new StringBuilder("").append(getWindow().getDecorView().getWidth()).toString());
            layoutChanged = true;
        }
        if (layoutChanged) {
            updateLayoutSizes();
        }
    }

    /**
     * The first channel or seek key ever shows a hint dialog for touch devices. Other keys, and
     * any exception, fall through to the base class.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (isNextKey(keyCode) || isPrevKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_L1
                    || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                if (!PreferencesManager.init(this).getBoolean2("remote_hint_shown", false)) {
                    PreferencesManager.init(this).putBoolean("remote_hint_shown", true);
                    AlertDialog.Builder b = new AlertDialog.Builder(this, EpgController.getOrCreateInstance(this).getDialogTheme());
                    b.setTitle(R.string.touchdevice_title);
                    b.setMessage(R.string.touchdevice_msg);
                    b.setPositiveButton(R.string.ok, null);
                    Dialog d = b.create();
                    try {
                        d.show();
                    } catch (Exception e) {
                    }
                }

                // For events whose hasSubtitle() is true, next keys (up, right, channel up,
                // fast-forward, L1) seek forward by record_jump and previous keys seek back by the
                // same step. For other events the same keys zap to the next or previous channel.
                EpgEvent current = currentEvent;
                if (current != null && current.hasSubtitle()) {
                    if (isNextKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                            || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        seekTo(getRecordJump());
                        showOverlay();
                        return true;
                    }
                    if (isPrevKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                            || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                        seekTo(getRecordJump() * -1);
                        showOverlay();
                        return true;
                    }
                } else {
                    if (isNextKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                            || keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                        playNextItem();
                        return true;
                    }
                    if (isPrevKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                            || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                        playPreviousItem();
                        return true;
                    }
                }
            }
            EpgController.log("Key pressed: " + keyCode, false, false, false);
        } catch (Exception e) {
            EpgController.logException("Exception: onKeyDown ", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each key release counts as user activity for the automatic sleep timer.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (sleepTimerActive) {
            lastUserActivity = new Date();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A reused activity initializes the controller again and handles the new intent the same way
     * onCreate does.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        EpgController.initialize(this);
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Cancels the pending replace and logo tasks. A cancelled AsyncTask does not run
     * onPostExecute, so no delayed start fires while paused.
     */
    @Override
    public final void onPause() {
        super.onPause();
        AsyncTask replaceTask = this.replaceMediaTask;
        if (replaceTask != null) {
            replaceTask.cancel(true);
            this.replaceMediaTask = null;
        }
        AsyncTask loadTask = piconTask;
        if (loadTask != null) {
            loadTask.cancel(true);
            piconTask = null;
        }
        setOrientation("AUTO");
    }

    /**
     * An exception from the base resume is logged instead of propagating.
     */
    @Override
    public final void onResume() {
        try {
            super.onResume();
            EpgController.log("onResume VideoActivity", false, false, false);
        } catch (Exception e) {
            EpgController.logException("Exception in onResume", e);
        }
    }

    /**
     * Records activity for the sleep timer and returns false, so the touch still reaches its
     * normal handling.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (sleepTimerActive) {
            lastUserActivity = new Date();
        }
        return false;
    }

    /**
     * Leaving with Home enters system PiP when auto_pip is on, PiP is supported and nothing is
     * casting, and teletext is closed first. The first successful entry shows a one-time toast.
     */
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (PreferencesManager.init(this).getBoolean2("auto_pip", true) && supportsPip() && !isCastConnected()) {
            if (teletextVisible) {
                closeTeletext();
            }
            if (super.enterPictureInPicture() && !PreferencesManager.init(this).getBoolean2("system_pip_hint_shown", false)) {
                PreferencesManager.init(this).putBoolean("system_pip_hint_shown", true);
                showToast(getString(R.string.auto_pip_hint));
            }
        }
    }

    /**
     * Pushes an event into the info overlay. In DVB mode a blank or no-details title becomes the
     * service name. A null event does nothing.
     */
    public final void showEventInfo(EpgEvent event) {
        if (event != null) {
            if (isDvbMode() && (getNoDetailsText().equals(event.getTitle()) || event.getTitle() == null
                    || event.getTitle().trim().length() == 0)) {
                event.setTitle(event.getServiceName());
            }
            EpgEvent next = event.next;
            String empty = "";
            String secondaryTitle;
            // The secondary line is "end - next title", so end 21:15 and next "News" give "21:15 -
            // News". Without an end it is just the next title, and without a next event it is
            // empty.
            if (next != null && event.end != null && next.getTitle().length() > 0) {
                secondaryTitle = timeFormat.format(event.end) + " - " + event.next.getTitle();
            } else {
                EpgEvent nextEvent = event.next;
                secondaryTitle = nextEvent != null ? nextEvent.getTitle() : "";
            }

            // The logo is the event's thumbnail, else the controller's cached picon, passed
            // through filterBitmap. In DVB mode with no logo, a download is queued, and the
            // PICON_DOWNLOADED event fills it in later.
            Bitmap picon = event.thumbnail;
            boolean downloadStarted = true;
            if (picon == null) {
                picon = EpgController.getOrCreateInstance(this).getPicon(event.getReference(), true);
            }
            Bitmap eventIcon = picon != null ? EpgController.getOrCreateInstance(this).filterBitmap(picon) : picon;
            ServiceEntry service;
            if (isDvbMode() && eventIcon == null
                    && (service = EpgController.getOrCreateInstance(this).findServiceByName(null, event.getReference())) != null) {
                TaskManager.getInstance(this)
                        .addTask(new PiconDownloadTask(new StringBuilder("Picon Download service ")
                                .append(service.serviceName2).toString(), service));
            } else {
                downloadStarted = false;
            }

            // For events whose hasSubtitle() is true, a generic movie icon is used only when there
            // is no logo and no download was queued. Duration is truncated to whole minutes, so
            // 5430 s becomes 5400. Other events get the start time as a title prefix, for example
            // "20:15 - Title".
            if (event.hasSubtitle()) {
                Bitmap movieIcon = eventIcon == null && !downloadStarted
                        ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_local_movies_white_48dp) : eventIcon;
                setProgramInfo(event.getTitle(), event.getDescription(), "", event.start, event.end, movieIcon,
                        event.hasSubtitle(), event.durationSeconds / 60 * 60, EpgController.getOrCreateInstance(this).isHdIconEnabled(),
                        event.getServiceName(), isDvbMode());
            } else {
                setProgramInfo(new StringBuilder(event.start != null ? timeFormat.format(event.start) + " - " : empty)
                                .append(event.getTitle()).toString(), event.getDescription(), secondaryTitle, event.start,
                        event.end, eventIcon, event.hasSubtitle(), event.durationSeconds / 60 * 60,
                        EpgController.getOrCreateInstance(this).isHdIconEnabled(), event.getServiceName(), isDvbMode());
            }
        }
    }

    /**
     * Dispatches controller property events by name. View work for subtitles, now/next data,
     * purchases, logos and stats is posted with runOnUiThread. Timer events update the record
     * buttons on the calling thread.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent evt) {
        // Subtitle text is shown with the profile's size, background, bold and one-line settings.
        if ("SUBTITLE_AVAILABLE".equals(evt.getPropertyName())) {
            String text = (String) evt.getNewValue();
            int subtitleSize = PreferencesManager.init(this).getIntForProfile(16, "subtitle_size");
            boolean background = PreferencesManager.init(this).getBoolean2("subtitle_background", false);
            boolean bold = PreferencesManager.init(this).getBoolean2("subtitle_bold", false);
            boolean oneLine = PreferencesManager.init(this).getBoolean2("subtitle_oneline", false);
            runOnUiThread(new SubtitleUpdater(this, text, oneLine, subtitleSize, background, bold));
        } else if ("TV_CAST_DEVICE_STATE".equals(evt.getPropertyName())) {
            Objects.toString(evt.getNewValue());
            // The Boolean value sets tvCastActive, and true shows the controls again.
            CastManager.getInstance(this, null).tvCastActive = (Boolean) evt.getNewValue();
            if ((Boolean) evt.getNewValue()) {
                showControls();
            }
        } else if ("EVENTLIST_NOW_NEXT".equals(evt.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    EpgController.log("Property change received: EVENTLIST_NOW_NEXT", false, false, false);
                    // Fresh now/next data is only used outside a playlist and with a known
                    // service.
                    if (!player.m3uState.done && serviceRef != null && serviceName != null) {
                        EpgController.log("Property change received: EVENTLIST_NOW_NEXT Getting current event", false,
                                false, false);
                        refreshCurrentEvent();
                    }
                }
            });
        } else if ("MOVIE_INFO_AVAILABLE".equals(evt.getPropertyName())) {
            movieInfo = (LongListMap) evt.getNewValue();
        } else if ("EPG_SINGLE_DATA_AVAILABLE".equals(evt.getPropertyName())) {
            // A single-service EPG update refreshes only when it concerns the current reference.
            if (evt.getNewValue() != null && evt.getNewValue() instanceof ServiceEntry) {
                ServiceEntry changedService = (ServiceEntry) evt.getNewValue();
                EpgEvent event = currentEvent;
                if (event != null && event.getReference() != null
                        && currentEvent.getReference().equals(changedService.getReference())) {
                    refreshCurrentEvent();
                }
            }
        } else if ("BUY_COMPLETE".equals(evt.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (hasPremium()) {
                        findViewById(R.id.adViewLayout).setVisibility(View.GONE);
                    }
                }
            });
        } else if ("TIMER_REMOVED".equals(evt.getPropertyName())) {
            updateRecordButtons();
        } else if (!"RENDERER_DISCOVERED".equals(evt.getPropertyName())) {
            if ("TIMER_UPDATED".equals(evt.getPropertyName())) {
                updateRecordButtons();
            } else if ("TIMER_STATE_CHANGED".equals(evt.getPropertyName())) {
                updateRecordButtons();
            } else if ("PICON_DOWNLOADED".equals(evt.getPropertyName())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (evt.getNewValue() instanceof ServiceEntry) {
                            ServiceEntry downloaded = (ServiceEntry) evt.getNewValue();
                            if (currentEvent != null && downloaded.getReference().equals(currentEvent.getReference())) {
                                Bitmap picon = EpgController.getOrCreateInstance(VideoActivity.this)
                                        .getPicon(currentEvent.getReference(), false);
                                onPiconLoaded(currentEvent.getServiceName(), picon);
                            }
                        }
                    }
                });
            } else if ("STATS_UPDATE".equals(evt.getPropertyName())) {
                // The first stats update sets wifiLevel from -1 to 0 and shows the settings button
                // if the progress bar is visible; later ones only store the object.
                streamStats = (StreamStats) evt.getNewValue();
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        EpgController.log("Calculated WIFI Level: " + 0 + " Link: " + 0, false, false, false);
                        if (wifiLevel != 0) {
                            wifiLevel = 0;
                            if (settingsButton == null) {
                                settingsButton = (ImageButton) findViewById(R.id.imageButtonSettings);
                            }
                            if (findViewById(R.id.progressBarLayout).getVisibility() == View.VISIBLE) {
                                settingsButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports the window brightness on a 0-to-10 scale: 0.7 → round(7.0) = 7 → "7.0" → "7" → 7. A
     * negative value such as -1 becomes -10 and is reported as 5.
     */
    @Override
    public final int getBrightness() {
        Integer brightness = Integer.valueOf(Float.valueOf(Math.round(getWindow().getAttributes().screenBrightness * 10.0F))
                .toString().replace(".0", ""));
        return brightness == null || brightness.intValue() < 0 ? 5 : brightness;
    }

    /**
     * Clears pending subtitles. With a TV session it sends the stream there and simulates PLAYING.
     * Otherwise it lifts a black-zap mute, resets the buffering count and schedules
     * ReplaceMediaTask, replacing any pending one, so a rapid series of zaps starts only the last.
     */
    public final void replaceMedia() {
        SubtitleHelper.transferPending();
        findViewById(R.id.layoutSubtitles).setVisibility(View.GONE);
        if (CastManager.getInstance(this, null).hasSession()) {
            streamToTv(player.resolveUrlPlaceholders());
            onEvent(PlayerEvent.PLAYING);
        } else {
            if (PreferencesManager.init(this).getBoolean2("black_zap", false)) {
                player.setMuted(false);
            }
            bufferingCount = 0;
            AsyncTask task = this.replaceMediaTask;
            if (task != null) {
                task.cancel(true);
            }
            (this.replaceMediaTask = new ReplaceMediaTask(this))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * A per-channel aspect of 0 or more wins; otherwise the profile's aspect_ratio is used,
     * default 0.
     */
    @Override
    public final int getChannelAspect() {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds != null) {
                int aspect = ds.aspect;
                if (aspect >= 0) {
                    return aspect;
                }
            }
        }
        return PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "aspect_ratio");
    }

    /**
     * Sets the system music volume; with audio_boost on, it also drives the player's own level
     * above 100 % for steps past the system maximum. With a maximum of 15, volume 18 gives boost 3
     * and a player level of 3/15 × 100 + 100 = 120 %. Volume 10 gives 66 % and leaves the player
     * level alone. Negative volumes become 0.
     */
    @Override
    public final void setVolume(int volume) {
        try {
            boolean boostEnabled = PreferencesManager.init(this).getBoolean2("audio_boost", false);
            int max = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volume > max && boostEnabled) {
                this.volumeBoost = volume - max;
            } else {
                this.volumeBoost = 0;
            }
            if (volume <= 0) {
                volume = 0;
            }
            double percentage = this.volumeBoost != 0
                    ? (double) this.volumeBoost / (double) max * 100.0 + 100.0
                    : (double) volume / (double) max * 100.0;
            int percent = (int) percentage;
            if (player != null && boostEnabled && percent >= 100) {
                EpgController.log("Mediaplayer volume: " + player.getVolumeLevel(), false, false, false);
                float value = percent;
                EpgController.log("Setting mediaplayer volume to: " + Math.round(value) + "%", false, false, false);
                player.setVolumeLevel(Math.round(value));
            }
            EpgController.log("Setting android volume to: " + volume + "/" + max, false, false, false);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (Exception e) {
            EpgController.logException("Error setVolume", e);
        }
    }

    public final void setStreamHost(String infoUrl) {
        if (infoUrl != null && infoUrl.contains("/")) {
            streamHost = infoUrl.substring(0, infoUrl.lastIndexOf("/"));
        } else {
            streamHost = infoUrl;
        }
    }

    /**
     * The channel's stored audio track index, or 0 when none is stored.
     */
    @Override
    public final int getAudioTrackSetting() {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds != null) {
                int track = ds.audioTrack;
                if (track >= 0) {
                    return track;
                }
            }
        }
        return 0;
    }

    /**
     * A brightness of zero is raised to 0.01 before it is written to the window attributes.
     */
    @Override
    public final void setScreenBrightness(float brightness) {
        float value = brightness == 0.0F ? 0.01F : brightness;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = value;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Runs once per activity instance. A default_vol above 15 first turns audio_boost on, so
     * setVolume can boost past the usual maximum. "-1" keeps the current volume.
     */
    public final void applyDefaultVolume() {
        if (!volumeApplied) {
            volumeApplied = true;
            String volume = PreferencesManager.init(getApplicationContext()).getString2("default_vol", "-1");
            if (!"-1".equals(volume)) {
                if (Integer.parseInt(volume) > 15 && !PreferencesManager.init(this).getBoolean2("audio_boost", false)) {
                    PreferencesManager.init(this).putBoolean("audio_boost", true);
                }
                setVolume(Integer.parseInt(volume));
            }
        }
    }

    /**
     * Collects diagnostics for the error details view. Without an active receiver device, only the
     * URL, passwords, connection type and streaming host are filled and noReceiver is set.
     * Otherwise host and port are parsed from the player URL after the passwords are replaced, and
     * reachability is tested with isReachable2.
     */
    @Override
    public final ConnectionDetails getStreamDetails() {
        ConnectionDetails details = new ConnectionDetails();
        AbstractMediaPlayer activePlayer = player;
        String empty = "";
        details.streamUrl = activePlayer != null ? activePlayer.resolveUrlPlaceholders() : "";
        ReceiverDevice device = DreamEpgConnection.getInstance().getActiveDevice();
        details.streamPassword = PreferencesManager.init(this).getString2("edittext_password_stream", "");
        details.internalPassword = PreferencesManager.init(this).getString2("edittext_password_internal", "");
        details.transcodePassword = PreferencesManager.init(this).getString2("edittext_password_transcode", "");
        details.connectionType = EpgController.getConnectionType();
        details.streamingHost = PreferencesManager.getInstance().getString2("edittext_host_streaming", "").replace("http://", "")
                .replace("https://", "");
        if (device != null) {
            details.noReceiver = false;
            details.receiverName = device.name;
            details.receiverModel = device.manufacturer + " " + device.model;
            ConnectionState state = EpgController.getOrCreateInstance(getApplicationContext()).getConnectionState(this);
            details.connected = state.connected;
            details.connectionOk = !state.failed;
            details.activeTimerCount = EpgController.getOrCreateInstance(this)
                    .filterActiveItems(EpgController.getOrCreateInstance(this).getTimerList()).size();
            if (player != null) {
                String host = details.streamingHost;
                String streamPort;
                if (isLiveStream2) {
                    streamPort = PreferencesManager.getInstance().getString2("edittext_port_streaming_movie", "80");
                } else {
                    streamPort = PreferencesManager.getInstance().getString2("edittext_port_streaming_service", "8001");
                }
                String url = player.resolveUrlPlaceholders();
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("rtsp://")) {
                    String cleanUrl = url.replace("http://", "").replace("https://", "").replace("rtsp://", "");
                    if (details.streamPassword.length() > 0) {
                        cleanUrl = cleanUrl.replace(new StringBuilder(":").append(details.streamPassword).toString(), "***");
                    }
                    if (details.internalPassword.length() > 0) {
                        cleanUrl = cleanUrl.replace(new StringBuilder(":").append(details.internalPassword).toString(), "***");
                    }
                    if (details.transcodePassword.length() > 0) {
                        cleanUrl = cleanUrl.replace(new StringBuilder(":").append(details.transcodePassword).toString(), "***");
                    }
                    if (cleanUrl.indexOf(":") > 0) {
                        host = cleanUrl.substring(0, cleanUrl.indexOf(":"));
                        if (host.contains("@")) {
                            host = host.substring(host.indexOf("@") + 1);
                        }
                        String portPart = cleanUrl.substring(cleanUrl.indexOf(":") + 1);
                        streamPort = portPart.contains("/") ? portPart.substring(0, portPart.indexOf("/")) : portPart;
                        details.hostReachable = DreamEpgConnection.isReachable2(host, streamPort,
                                player.resolveUrlPlaceholders().startsWith("https://"));
                    }
                }
                details.streamHost = host;
                details.streamPort = streamPort;
            }
            details.playerType = PreferencesManager.init(this).getString2("global_player", "Internal");
            EpgEvent event = currentEvent;
            // The channel name is the event title for isLiveStream2 playback, else the service
            // name.
            details.channelName = event != null ? isLiveStream2 ? event.getTitle() : event.getServiceName() : empty;
            details.deviceInfo = Build.DEVICE + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER
                    + " - " + Build.BRAND;
            details.bufferSize = PreferencesManager.init(this).getIntForProfile(1000, "settings_buffer");
            details.openGl = PreferencesManager.init(this).getIntForProfile(-1, "opengl_tv");
            details.hardwareDecoder = PreferencesManager.init(this).getIntForProfile(0, "settings_hardware");
        } else {
            details.noReceiver = true;
        }
        return details;
    }

    /**
     * The channel's stored subtitle track index, or 0 when none is stored.
     */
    @Override
    public final int getSubtitleTrackSetting() {
        if (currentEvent != null) {
            DefaultService ds = EpgController.getOrCreateInstance(this).getDefaultService(currentEvent.getReference());
            if (ds != null) {
                int track = ds.subtitleTrack;
                if (track >= 0) {
                    return track;
                }
            }
        }
        return 0;
    }

    /**
     * The ad layout is visible only for users without premium.
     */
    @Override
    public final void updateAdView() {
        if (!hasPremium()) {
            findViewById(R.id.adViewLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adViewLayout).setVisibility(View.GONE);
        }
    }

    /** Forgets what was worked out for the stream played so far (its audio delay, its buffering count) before the next one. */
    public final void resetPlayerState() {
        audioDelay = -1L;
        bufferingCount = 0;
        bufferWarningShown = false;
    }

    /**
     * Sets the URL on the inherited player with the event's name, duration and hasSubtitle() flag,
     * and returns the second result, which says whether playback already started. A missing event
     * is replaced by an empty one first.
     */
    public final boolean startPlayerStream(String url, boolean proxy) {
        if (currentEvent == null) {
            currentEvent = new EpgEvent();
            EpgController.log("Current event is null, using fallback", false, false, false);
        }
        String name = currentEvent.getServiceName();
        boolean isMovie = currentEvent.hasSubtitle();
        return super.startPlayback(url, name, proxy, currentEvent.durationSeconds, isMovie)[1];
    }

    /**
     * Delay value at an index of the controller's list, or 0 past its end.
     */
    @Override
    public final int getDelayAt(int index) {
        if (index < EpgController.getOrCreateInstance(this).delayValues().size()) {
            return EpgController.getOrCreateInstance(this).delayValues().get(index);
        }
        return 0;
    }

    /**
     * A title of "*****" is shown as the no-details text.
     */
    @Override
    public final void showOverlay() {
        updateButtonMargins();
        EpgEvent event = currentEvent;
        if (event != null && "*****".equals(event.getTitle())) {
            currentEvent.setTitle(getNoDetailsText());
        }
        super.showOverlay();
    }

    /**
     * The message is also logged. DVB mode uses long toasts, other modes short ones.
     */
    public final void showToast(String message) {
        EpgController.log(message, false, false, false);
        Toast t = Toast.makeText(this, message, isDvbMode() ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        try {
            t.show();
        } catch (Exception e) {
        }
    }

    /**
     * Restarts the minute timer. It cancels the old timer and checks the sleep timer at once; then
     * each minute, on the UI thread, it refreshes an ended channel event and checks the sleep
     * timer again. Exceptions during setup are swallowed.
     */
    public final void startSleepTimer() {
        try {
            Timer timer = this.sleepTimer;
            if (timer != null) {
                timer.cancel();
            }
            EpgController.log("Start timer", false, false, false);
            checkSleepTimer();
            this.sleepTimer = new Timer();
            TimerTask updateTask = new TimerTask() {
                @Override
                public final void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            EpgEvent event = currentEvent;
                            if (event != null && !event.hasSubtitle()) {
                                EpgEvent current = currentEvent;
                                Date end;
                                boolean needUpdate = current != null && (end = current.end) != null && end.before(new Date());
                                if (needUpdate) {
                                    EpgController.log("Update needed because event is too old.", false, false, false);
                                    ServiceBouquet bouquet = EpgController.getOrCreateInstance(VideoActivity.this)
                                            .getBouquet(bouquetName);
                                    if (bouquet != null) {
                                        if (EpgController.getOrCreateInstance(VideoActivity.this).alarmsSuspended) {
                                            TaskManager.getInstance(VideoActivity.this)
                                                    .addTask(new BouquetUpdateTask2(new StringBuilder("Event update bq ").append(bouquet.title).toString(), bouquet));
                                        } else if (!refreshCurrentEvent()) {
                                            TaskManager.getInstance(VideoActivity.this)
                                                    .addTask(new DataUpdateTask(new StringBuilder("EPG Update ")
                                                            .append(currentEvent.getServiceName()).toString(), 4,
                                                            currentEvent.toServiceEntry(), false, false, false, true, false));
                                        }
                                    }
                                }
                            }
                            checkSleepTimer();
                        }
                    });
                }
            };
            // First run shortly after the next full minute, then every minute
            int delay = (60 - new Date().getSeconds() + 1) * 1000;
            // At 20:14:45 the delay is (60 − 45 + 1) s = 16 s, so the first run is at 20:15:01. A
            // zero result falls back to a full minute.
            int firstDelay = delay <= 0 ? 60000 : delay;
            this.sleepTimer.schedule(updateTask, firstDelay, 60000L);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the channel list for the current bouquet, sized to the screen height minus 50 dp, and
     * scrolls to the current channel; if that channel is not found the position ends at the
     * service count. The row of bouquet names is rebuilt each time with the current one in bold,
     * and tapping a name swaps the list to that bouquet and moves the bold style.
     */
    @Override
    public final void showChannelList() {
        hideOverlays(true);
        ((ImageButton) findViewById(R.id.buttonChannelListClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                findViewById(R.id.chanelListLayout).setVisibility(View.GONE);
            }
        });
        final ListView listView = (ListView) findViewById(R.id.ListViewChannels);
        findViewById(R.id.chanelListLayout).setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        listView.setAdapter(new ChannelListAdapter(this, new String[0], new int[0], this, this, listView,
                EpgController.getOrCreateInstance(this).getBouquet(bouquetName)));
        listView.getLayoutParams().height = getScreenHeight() - EpgController.dpToPx(50);
        try {
            int listPosition = 0;
            boolean found = false;
            for (ServiceEntry entry : EpgController.getOrCreateInstance(this).getBouquetServices(bouquetName)) {
                if (entry != null && entry.getReference() != null && entry.getReference().equals(currentEvent.getReference())) {
                    listView.setSelectionFromTop(listPosition, 0);
                    found = true;
                    break;
                }
                listPosition++;
            }
            if (!found) {
                listView.setSelectionFromTop(listPosition, 0);
            }

            // Bouquet buttons added earlier are removed first, so opening the list again does not
            // duplicate them.
            ViewGroup bouquetLayout = (LinearLayout) findViewById(R.id.linearLayoutBouquetScroll);
            try {
                for (TextView view : bouquetViews) {
                    bouquetLayout.removeView(view);
                }
                bouquetViews.clear();
            } catch (Exception e) {
            }

            for (ServiceBouquet bouquet : getBouquets()) {
                final TextView bouquetButton = new TextView(this);
                bouquetButton.setText(bouquet.title);
                bouquetButton.setTextColor(getResources().getColor(android.R.color.white));
                bouquetButton.setMaxLines(1);
                bouquetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
                if (bouquet.title.equals(bouquetName)) {
                    bouquetButton.setTypeface(null, Typeface.BOLD);
                }
                bouquetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        String buttonName = bouquetButton.getText().toString();
                        ChannelListAdapter adapter = new ChannelListAdapter(VideoActivity.this, new String[0], new int[0],
                                VideoActivity.this, VideoActivity.this, listView,
                                EpgController.getOrCreateInstance(VideoActivity.this).getBouquet(buttonName));
                        listView.setAdapter(adapter);
                        for (TextView view : bouquetViews) {
                            if (buttonName.equals(view.getText().toString())) {
                                view.setTypeface(Typeface.create(view.getTypeface(), Typeface.BOLD));
                                continue;
                            }
                            view.setTypeface(Typeface.create(view.getTypeface(), Typeface.NORMAL));
                        }
                    }
                });
                bouquetButton.setPadding(0, 0, EpgController.dpToPx(10), 0);
                bouquetLayout.addView(bouquetButton);
                bouquetViews.add(bouquetButton);
            }
            bouquetLayout.getChildCount();
        } catch (Exception e) {
        }
    }

    /**
     * Plays an event chosen in the channel list: it takes the event's bouquet, sets the
     * per-channel aspect, resets stream state, then zaps or starts the stream as playNextItem
     * does, and closes the list. A null event only clears currentEvent.
     */
    public final void switchToEvent(EpgEvent event) {
        currentEvent = event;
        if (event != null) {
            aspectMode = getChannelAspect();
            bouquetName = currentEvent.bouquetRef;
            if (isDvbMode() && (event.getTitle() == null || event.getTitle().length() == 0)) {
                event.setTitle(getNoDetailsText());
            }
            resetPlayerState();
            serviceRef = currentEvent.getReference();
            serviceName = currentEvent.getServiceName();
            if (PreferencesManager.init(this).getBoolean2("check_always_zap", false)
                    && !DreamEpgConnection.isStreamUrl(currentEvent.getReference())) {
                zapToEvent(currentEvent);
            } else {
                showEventInfo(currentEvent);
                showOverlay();
                startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry);
                replaceMedia();
            }
            hideChannelList();
        }
    }

    /**
     * Cancels any earlier ZapTask and runs a new one on the controller's executor for the service
     * that matches the event's reference. A null service skips the receiver zap but still starts
     * the stream.
     */
    public final void zapToEvent(EpgEvent event) {
        AsyncTask task = zapTask;
        if (task != null) {
            task.cancel(true);
        }
        ServiceEntry service = EpgController.getOrCreateInstance(this).findServiceByName(null, event.getReference());
        (zapTask = new ZapTask(this, service, event)).executeOnExecutor(EpgController.getOrCreateInstance(this).getExecutor(),
                new Void[0]);
    }

    /**
     * Returns the index of the delay equal to the value narrowed to int, or the middle index when
     * there is none; 11 values give 5.
     */
    @Override
    public final int getDelayIndex(long delay) {
        ArrayList<Integer> delays = EpgController.getOrCreateInstance(this).delayValues();
        int index = 0;
        for (Integer value : delays) {
            if (value.equals((int) delay)) {
                return index;
            }
            index++;
        }
        EpgController.log("Delay not found: " + delay, false, false, false);
        return delays.size() / 2;
    }

    /**
     * System PiP is used when supported and not requested for background play. Otherwise the
     * floating window is used, after asking for overlay permission on API 23 and later with
     * request code 1234; the window is not started until that permission exists.
     */
    @Override
    public final void openPopupPlayer(boolean background) {
        super.openPopupPlayer(background);
        if (supportsPip() && !background) {
            if (teletextVisible) {
                closeTeletext();
            }
            super.enterPictureInPicture();
        } else {
            boolean overlayAllowed;
            try {
                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                    startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + getPackageName())), 1234);
                    overlayAllowed = false;
                } else {
                    overlayAllowed = true;
                }
            } catch (Exception e) {
                overlayAllowed = true;
            }
            if (overlayAllowed) {
                // The window gets the preferred audio track and a title of "Title (Service)", or
                // just the service name for no-details events. It also gets the current position,
                // or an offset of getEventOffset × 3600 when the player has none, and the event's
                // bouquet when set, else bouquetName. Local playback stops and the task moves to
                // the back.
                int audioTrack = -1;
                if (player != null && (hasChannelAudioTrack() || getDefaultAudio() > 0)) {
                    audioTrack = player.findDefaultTrack(getDefaultAudio(),
                            PreferencesManager.init(this).getBoolean2("avoid_narrated", true),
                            PreferencesManager.init(this).getBoolean2("prefer_ac3", false), false,
                            PreferencesManager.init(this).getBoolean2("prefer_clearvoice", false));
                }
                player.stopMedia(false, false);
                EpgEvent event = currentEvent;
                if (event != null) {
                    String title = event.getTitle();
                    String windowTitle = getNoDetailsText().equals(title) ? currentEvent.getServiceName()
                            : new StringBuilder(title).append(" (").append(currentEvent.getServiceName()).append(")")
                            .toString();
                    AbstractMediaPlayer activePlayer = player;
                    float position = 0.0F;
                    int offset;
                    if (activePlayer != null && activePlayer.getPosition() > 0.0F) {
                        position = player.getPosition();
                        offset = 0;
                    } else if (player != null && getEventOffset() != 0) {
                        offset = getEventOffset() * 60 * 60;
                        updateSeekBar();
                        position = 0.0F;
                    } else {
                        offset = 0;
                    }
                    String eventBouquet = currentEvent.bouquetRef;
                    String windowBouquet = eventBouquet != null && eventBouquet.trim().length() > 0
                            ? currentEvent.bouquetRef : bouquetName;
                    startService(StandOutWindow.E(this, VideoWindow.class, 0, buildStreamUrl(), windowTitle, background,
                            position, offset, isLiveStream2, String.valueOf(audioTrack), currentEvent.getReference(),
                            windowBouquet, currentEvent.durationSeconds));
                }
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Snapshot of player settings taken from profile preferences, surfaces and screen metrics. It
     * is built fresh for each player setup and each configuration change.
     */
    @Override
    public final PlayerState getMediaInfo() {
        PlayerState c = new PlayerState();
        c.state = PreferencesManager.init(getApplicationContext()).getIntForProfile(1000, "settings_buffer");
        c.retryCount = PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "settings_deblocking");
        PreferencesManager.init(getApplicationContext()).getIntForProfile(2, "settings_chroma");
        c.playing = PreferencesManager.init(getApplicationContext()).getBoolean2("frame_skip", true);
        c.released = PreferencesManager.init(getApplicationContext()).getBoolean2("audio_stretch", false);
        c.width = PreferencesManager.init(getApplicationContext()).getIntForProfile(-1, "resampler");
        c.seekable = PreferencesManager.init(getApplicationContext()).getBoolean2("deinterlacing_tv", false);
        c.height = PreferencesManager.init(getApplicationContext()).getIntForProfile(-1, "opengl_tv");
        c.buffering = false;
        c.title = PreferencesManager.init(getApplicationContext()).getString2("subtitle_color", "16777215");
        c.url = PreferencesManager.init(getApplicationContext()).getString2("subtitle_size", "16");
        c.hasSubtitles = PreferencesManager.init(getApplicationContext()).getBoolean2("subtitle_bold", false);
        c.hasAudio = PreferencesManager.init(getApplicationContext()).getBoolean2("subtitle_background", true);
        c.hasVideo = EpgController.isPremiumOrTrial();
        c.subtitleLanguage = PreferencesManager.init(getApplicationContext()).getString2("deinterlacing_mode", "x");
        c.hardwareDecode = PreferencesManager.init(getApplicationContext()).getInteger(0, "m2hwnew").intValue() == 1;
        c.loop = isCastConnected();
        c.shuffle = false;
        c.volume = 2;
        EpgEvent event = currentEvent;
        c.mediaTitle = event != null ? event.getTitle() : "";
        c.dropFrames = EpgController.getOrCreateInstance(this).isAmazonType();
        c.position = PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "settings_hardware");
        c.ready = PreferencesManager.init(this).getBoolean2("ffmpeg_audio", true);
        c.error = PreferencesManager.init(this).getBoolean2("tunneled_playback", false);

        // Surfaces and views are held through WeakReferences, which do not keep them from being
        // garbage-collected.
        Surface surface = ((SurfaceView) findViewById(R.id.player_surface)).getHolder().getSurface();
        c.surface = new WeakReference<>(surface);
        Surface vlcSurface = ((SurfaceView) findViewById(R.id.player_surface_vlc)).getHolder().getSurface();
        c.videoSurface = new WeakReference<>(vlcSurface);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        c.secondarySurfaceView = new WeakReference<>(surfaceView);
        SurfaceView vlcSurfaceView = (SurfaceView) findViewById(R.id.player_surface_vlc);
        c.videoSurfaceView = new WeakReference<>(vlcSurfaceView);
        View subtitleView = findViewById(R.id.exo_subtitles);
        c.subtitleView = new WeakReference<>((SubtitleView) subtitleView);
        SurfaceView subtitleSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
        c.overlaySurfaceView = new WeakReference<>(subtitleSurface);

        c.screenWidth = getScreenWidth();
        c.selectedTrack = EpgController.getOrCreateInstance(this).getScreenWidth(true, null, this);

        // The real display height comes from getRealSize via reflection, falling back to getSize
        // and then to 1080.
        getScreenHeight();
        int realHeight = 1080;
        try {
            WindowManager wm = getWindowManager();
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(wm.getDefaultDisplay(), realSize);
                realHeight = realSize.y;
            } catch (Exception e) {
                Point screenSize = new Point();
                wm.getDefaultDisplay().getSize(screenSize);
                realHeight = screenSize.y;
            }
        } catch (Exception e) {
        }
        c.screenHeight = realHeight;

        c.fullscreen = PreferencesManager.init(getApplicationContext()).getBoolean2("audio_passthrough", false);
        c.audioTrack = Integer.valueOf(PreferencesManager.init(this).getString2("audio_device", "0"));
        // In portrait, aspectMode gets the width and subtitleTrack the height; in landscape the
        // two swap.
        c.aspectMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? getScreenWidth() : getScreenHeight();
        c.subtitleTrack = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? getScreenHeight() : getScreenWidth();
        // paused marks the EXO player without casting, and softwareDecoding repeats
        // isSoftwareDecoding.
        c.paused = "EXO".equals(PreferencesManager.init(this).getString2("global_player", "Internal")) && !isCastConnected();
        c.softwareDecoding = isSoftwareDecoding();
        c.frameLayoutMode = true;
        return c;
    }

    /**
     * Opens settingsClass, which onCreate sets; failures are ignored.
     */
    @Override
    public final void openSettings() {
        try {
            startActivity(new Intent(this, settingsClass));
        } catch (Exception e) {
        }
    }

    /**
     * Down, left and channel-down count as previous.
     */
    public static boolean isPrevKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN;
    }

    /**
     * Up, right and channel-up count as next.
     */
    public static boolean isNextKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_CHANNEL_UP;
    }

    public static boolean isStreamUrl(String ref) {
        return DreamEpgConnection.isStreamUrl(ref);
    }

    /**
     * Both size helpers defer to the controller's screen calculation, with or without the controls
     * layout.
     */
    @Override
    public final int getPlayerSurfaceWidth(View controlsLayout, Activity activity) {
        return EpgController.getOrCreateInstance(activity).getScreenWidth(true, controlsLayout, activity);
    }

    @Override
    public final int getAvailableHeight() {
        return EpgController.getOrCreateInstance(this).getScreenHeight(true, this);
    }

    @Override
    public final void onBuffering() {
    }

    /**
     * System music volume plus any boost steps. After setVolume(18) with a maximum of 15, this
     * reports 15 + 3 = 18.
     */
    @Override
    public final int getVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) + volumeBoost;
    }

    @Override
    public final int getAvailableWidth() {
        return EpgController.getOrCreateInstance(this).getScreenWidth(true, null, this);
    }

    /**
     * Long and short movie skip lengths, with defaults 60 and 10.
     */
    @Override
    public final int getLongSkipSeconds() {
        return PreferencesManager.init(this).getInteger(60, "movie_skip_long");
    }

    @Override
    public final int getShortSkipSeconds() {
        return PreferencesManager.init(this).getInteger(10, "movie_skip_short");
    }

    @Override
    public final void removeAds() {
    }

    @Override
    public final void resetControlsTimer() {
    }

    /**
     * True for the SOFTWARE player, or for EXO when not casting and use_exo_software is on.
     */
    @Override
    public final boolean isSoftwareDecoding() {
        return "SOFTWARE".equals(PreferencesManager.init(this).getString2("global_player", "Internal"))
                || "EXO".equals(PreferencesManager.init(this).getString2("global_player", "Internal")) && !isCastConnected()
                && PreferencesManager.init(getApplicationContext()).getBoolean2("use_exo_software", false);
    }

    @Override
    public final boolean isAudioBoostEnabled() {
        return PreferencesManager.init(this).getBoolean2("audio_boost", false);
    }

    @Override
    public final boolean isTeletextBold() {
        return PreferencesManager.init(this).getBoolean2("teletext_bold", false);
    }

    @Override
    public final void onPlay() {
    }

    @Override
    public final boolean isTeletextTransparent() {
        return PreferencesManager.init(this).getBoolean2("teletext_transparent", false);
    }

    @Override
    public final void updateTimeDisplay() {
    }

    @Override
    public final void onControlsShown() {
    }

    /**
     * Premium means anything other than the free version.
     */
    @Override
    public final boolean hasPremium() {
        return !EpgController.getOrCreateInstance(this).isFreeVersion();
    }

    public final List<ServiceBouquet> getBouquets() {
        return EpgController.getOrCreateInstance(this).getBouquets();
    }

    /**
     * Parsed from a string preference; a non-numeric value throws NumberFormatException, and
     * getDefaultSubtitles behaves the same way.
     */
    public final int getDefaultAudio() {
        return Integer.parseInt(PreferencesManager.init(this).getString2("default_audio", "0"));
    }

    public final int getDefaultSubtitles() {
        return Integer.valueOf(PreferencesManager.init(this).getString2("default_subtitles", "0"));
    }

    public final void onBufferingUpdate(int percent) {
    }

    @Override
    public final void startBackgroundPlay() {
        openPopupPlayer(true);
    }

    public final String getNoDetailsText() {
        return getString(R.string.no_details);
    }

    /**
     * Opening goes through the teletext button's click handler; closing calls closeTeletext
     * directly.
     */
    public final void toggleTeletext() {
        if (teletextVisible) {
            closeTeletext();
        } else {
            findViewById(R.id.imageTeletext).performClick();
        }
    }

    @Override
    public final void onTeletextButtonPressed() {
        toggleTeletext();
    }

    @Override
    public final void openLocalFile() {
        EpgController.getOrCreateInstance(this).runTask(null, "PLAY_LOCAL_FILE");
    }

    /**
     * Seek step for the movie keys in onKeyDown, default 30.
     */
    public final int getRecordJump() {
        return PreferencesManager.init(this).getIntForProfile(30, "record_jump");
    }

    @Override
    public final void error(String message) {
        EpgController.log(message, true, true, false);
    }

    public final Class<? extends StandOutWindow> getWindowClass() {
        return VideoWindow.class;
    }

    @Override
    public final void onSeekStarted() {
    }

    public final void onTeletextPageChanged(int page) {
    }

    /**
     * Reported by the controller's isTranscodingActive; many branches in this class switch on it.
     */
    public final boolean isDvbMode() {
        return EpgController.getOrCreateInstance(this).isTranscodingActive();
    }

    @Override
    public final void onLog(String message) {
        EpgController.log(message, false, false, false);
    }

    @Override
    public final void onSubtitle(String message) {
    }

    @Override
    public final void saveAspectRatio(int aspect) {
        PreferencesManager.init(getApplicationContext()).putInt(aspect, "aspect_ratio");
    }

    @Override
    public final int getDelayCount() {
        return EpgController.getOrCreateInstance(this).delayValues().size();
    }

    @Override
    public final void applyOrientation() {
        setOrientation(PreferencesManager.init(getApplicationContext()).getString2("orientation", "-1"));
    }

    /**
     * The profile's value is multiplied by 1000: the default 10 gives 10000.
     */
    @Override
    public final int getAutoHideDelay() {
        return PreferencesManager.init(getApplicationContext()).getIntForProfile(10, "autohide_time") * 1000;
    }

    @Override
    public final int dpToPx(int dp) {
        return EpgController.dpToPx(dp);
    }

    @Override
    public final void logError(String message, Exception e) {
        EpgController.logException(message, e);
    }

    @Override
    public final String getCurrentServiceRef() {
        EpgEvent event = currentEvent;
        return event != null ? event.getReference() : null;
    }

    @Override
    public final String getCurrentServiceName() {
        EpgEvent event = currentEvent;
        return event != null ? event.getServiceName() : null;
    }

    @Override
    public final View getDetailsLayout() {
        return findViewById(R.id.detailsLayout);
    }

    @Override
    public final String getInternalHost() {
        return PreferencesManager.getInstance().getString2("edittext_host_internal", "127.0.0.1");
    }

    /**
     * densityDpi divided by 3.3 and truncated: 320 dpi gives 96.
     */
    @Override
    public final int getDefaultTextSize() {
        return (int) (getResources().getDisplayMetrics().densityDpi / 3.3F);
    }

    /**
     * An inner, non-static task, so onPostExecute can call the activity's stream methods.
     */
    public final class ZapTask extends AsyncTask<Void, Void, Void> {
        public final Context context;
        public final ServiceEntry service;
        public final EpgEvent event;

        public ZapTask(Context context, ServiceEntry service, EpgEvent event) {
            this.context = context;
            this.service = service;
            this.event = event;
        }

        /**
         * Off the UI thread, asks the receiver to zap, then waits up to 200 ms in 100 ms steps and
         * stops early when cancelled.
         */
        @Override
        public final Void doInBackground(Void... params) {
            if (service != null) {
                EpgController.getOrCreateInstance(context);
                DreamEpgConnection.getInstance().zapToService(service);
                String name = service.serviceName2;
                int remaining = 2;
                // Give the receiver a moment to switch the channel
                try {
                    for (; !isCancelled() && remaining > 0; remaining--) {
                        Thread.sleep(100L);
                    }
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        /**
         * On the UI thread, builds the URL from currentEvent and starts it, then shows the target
         * event's info. A cancelled task does not reach this method.
         */
        @Override
        public final void onPostExecute(Void result) {
            EpgEvent target = event;
            EpgController.log("Zap: Start stream after zap: " + target.getServiceName(), false, false, false);
            startStream(startPlayerStream(buildStreamUrl(), currentEvent.playlistEntry));
            showEventInfo(target);
        }

        @Override
        public final void onPreExecute() {
        }
    }

    /**
     * Static, with an explicit activity field. It delays the player's onPlaybackReady by about 100
     * ms, so a rapid series of zaps cancels the earlier waits.
     */
    public static final class ReplaceMediaTask extends AsyncTask<Void, Void, Void> {
        public final VideoActivity activity;
        public int remaining;

        public ReplaceMediaTask(VideoActivity activity) {
            this.activity = activity;
            remaining = 100;
        }

        /**
         * Sleeps 50 ms twice from the starting 100, and leaves early on cancellation or interrupt.
         */
        @Override
        public final Void doInBackground(Void... params) {
            try {
                while (!isCancelled() && remaining > 0) {
                    Thread.sleep(50L);
                    remaining -= 50;
                }
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * Clears the activity's handle before telling the player to start, so replaceMedia sees no
         * pending task; exceptions are ignored.
         */
        @Override
        public final void onPostExecute(Void result) {
            VideoActivity target = activity;
            try {
                target.replaceMediaTask = null;
                if (target.player != null) {
                    EpgController.log("Replacing media: " + target.player.resolveUrlPlaceholders(), false, false, false);
                    target.player.onPlaybackReady();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public final void onPreExecute() {
        }
    }
}
