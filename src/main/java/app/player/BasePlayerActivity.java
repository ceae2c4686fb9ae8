/*
 * Owns one media player for a playback screen and connects it to audio focus, picture-in-picture
 * controls, teletext page display and background diagnostic tasks. setupPlayer stores the channel
 * state, creates a NativePlayer or VlcPlayer from it and initialises it. startPlayback must come
 * after setupPlayer because it dereferences that player. The background tasks report back through
 * activity fields: the error-details task fills statusText, the monitor task sets streamTitle and
 * raises a timeout event, and onPause and onDestroy cancel both. The static pipActive flag is
 * shared by every instance and gates audio-focus handling, while subclasses supply UI, logging,
 * skip lengths, hosts and connection details through the abstract methods.
 */
package app.player;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Rational;

import androidx.annotation.RequiresApi;

import app.media.NativePlayer;
import app.teletext.TeletextView;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;
import vlc.player.VlcPlayer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public abstract class BasePlayerActivity extends Activity implements PlayerListener, AudioManager.OnAudioFocusChangeListener {

    public boolean hasPendingStart = false;
    public GatherErrorDetailsTask errorDetailsTask;
    /**
     * Set by setupPlayer; useExoPlayer reads its paused flag, so it must be non-null before the
     * player is chosen.
     */
    public PlayerState channelInfo;
    public boolean isLiveStream;
    public int bufferSize;
    /**
     * Subtitle track saved while audio focus is lost in PiP; -1 means nothing saved, and it is
     * restored and reset on focus gain or on leaving PiP.
     */
    public int savedSubtitleTrack = -1;
    /**
     * Audio track id captured on entering PiP and handed to setVolumeLevel on leaving it; -1 means
     * none captured.
     */
    public int pipAudioTrackId = -1;
    public boolean teletextVisible = false;
    public int mediaDurationSeconds = 0;
    public TeletextView teletextView;
    /**
     * Registered only while in PiP and unregistered on every mode change and in onDestroy, so at
     * most one is registered at a time.
     */
    public BroadcastReceiver pipReceiver;
    public NullPlayer player;
    /**
     * Static, so shared by every instance of this activity; onDestroy resets it to false.
     */
    public static boolean pipActive = false;
    public static boolean playbackLocked = false;
    public String currentUrl;
    public boolean proxyEnabled;
    public String authToken;
    public MonitorPlayerTask monitorTask;
    /**
     * The monitor loop checks this on each pass, so setting it stops the loop even without
     * cancelling the task.
     */
    public boolean monitorCancelled = false;
    /**
     * Diagnostic report written by GatherErrorDetailsTask and appended after the title in
     * getStreamInfo.
     */
    public String statusText = "";
    /**
     * Epoch milliseconds of the last non-blank subtitle shown by SubtitleUpdater; 0 means none
     * yet, which makes a blank subtitle hide at once.
     */
    public long lastSubtitleTime = 0;
    /**
     * Media title captured by the monitor task on timeout, used by getStreamInfo when the player
     * has none.
     */
    public String streamTitle;

    /**
     * Builds a readable connection report off the UI thread from getStreamDetails and publishes it
     * to statusText when finished.
     */
    public static final class GatherErrorDetailsTask extends AsyncTask<Void, Void, Void> {
        public final BasePlayerActivity activity;
        public String details = "";

        public GatherErrorDetailsTask(BasePlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onPreExecute() {
        }

        /**
         * Picks one headline message, then appends a fixed key/value dump. The inner catch
         * swallows failures so the URL line is still attempted, and the outer catch logs and
         * leaves details empty.
         */
        @Override
        public final Void doInBackground(Void... voids) {
            StringBuilder error = new StringBuilder();
            try {
                ConnectionDetails d = this.activity.getStreamDetails();
                try {
                    if (d.noReceiver) {
                        error.append(String.format(
                                this.activity.getString(de.zenrotec.dreamepg.premium.R.string.connection_offline),
                                new Object[]{d.receiverName, d.streamingHost == null ? "None" : d.streamingHost}));
                    } else {
                        // A port error means the host was not reachable while a port is actually
                        // set; a null or empty port never counts as a port error.
                        boolean hasPortError = (d.hostReachable || d.streamPort == null || d.streamPort.length() <= 0) ? false : true;
                        boolean playing = d.connected;
                        if (hasPortError) {
                            error.append(String.format(this.activity.getString(de.zenrotec.dreamepg.premium.R.string.connection_port), new Object[]{d.streamPort}));
                        } else if ((d.tuners - (playing ? 1 : 0)) - d.activeTimerCount > 0) {
                            error.append(this.activity.getString(de.zenrotec.dreamepg.premium.R.string.connection_failed));
                        } else {
                            error.append(this.activity.getString(de.zenrotec.dreamepg.premium.R.string.connection_tuner));
                        }
                        error.append("\n\nTUNER: " + d.tuners + "\n");
                        error.append("TIMER: " + d.activeTimerCount + "\n");
                        error.append("PLAYING: " + d.connected + "\n");
                        error.append("HOST: " + d.streamHost + "\n");
                        error.append("RECEIVER: " + d.receiverName + "\n");
                        error.append("PORT: " + d.streamPort + "\n");
                        error.append("PORT OK: " + d.hostReachable + "\n");
                        error.append("WEBIF: " + d.connectionType + "\n");
                        error.append("IMAGE: " + d.receiverModel + "\n");
                        error.append("IP: " + d.streamingHost + "\n");
                        error.append("DECODER: " + d.playerType + "\n");
                        error.append("DEVICE: " + d.deviceInfo + "\n");
                        error.append("GL: " + d.openGl + "\n");
                        error.append("HW: " + d.hardwareDecoder + "\n");
                        error.append("BUFFER: " + d.bufferSize + "\n");
                        error.append("EVENT: " + d.channelName + "\n\n");
                    }
                } catch (Exception e) {
                }
                // Each of the three passwords, when embedded as ":password@", is replaced by
                // ":***@" before the URL joins the report.
                this.details = error.append("URL: " + d.streamUrl.replace(":" + d.streamPassword + "@", ":***@").replace(":" + d.internalPassword + "@", ":***@").replace(":" + d.transcodePassword + "@", ":***@") + "\n").toString();
                return null;
            } catch (Exception e2) {
                this.activity.logError("Exception GatherErrorDetailsAsyncTask", e2);
                return null;
            }
        }

        /**
         * Runs on the UI thread, where getStreamInfo later reads statusText.
         */
        @Override
        public final void onPostExecute(Void aVoid) {
            try {
                this.activity.statusText = this.details;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Downloads a picon image in the background and hands it to onPiconLoaded under piconName, or
     * null if the download or decoding failed.
     */
    public static final class PiconLoadTask extends AsyncTask<Void, Void, Void> {
        public final BasePlayerActivity activity;
        public Bitmap bitmap;
        public final String url;
        public final String piconName;

        public PiconLoadTask(BasePlayerActivity activity, String url, String piconName) {
            this.activity = activity;
            this.url = url;
            this.piconName = piconName;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Void doInBackground(Void... voids) {
            try {
                // The stream is closed in finally even when decoding throws; decodeStream yields
                // null for undecodable data, and that null is passed on.
                InputStream in = new URL(this.url).openStream();
                try {
                    this.bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                this.activity.logError("Exception in DownloadM3UPiconTask", e);
            }
            return null;
        }

        @Override
        public final void onPostExecute(Void aVoid) {
            String str = this.piconName;
            this.activity.onSubtitle("Picon download finished " + (this.bitmap != null) + " " + str);
            this.activity.onPiconLoaded(str, this.bitmap);
        }
    }

    /**
     * Waits in the background for the player to become seekable or start playing, and raises a
     * timeout event on the activity if neither happens in time.
     */
    public static final class MonitorPlayerTask extends AsyncTask<Void, Void, Void> {
        public final AbstractMediaPlayer playerRef;
        /**
         * Held weakly so the task does not keep the activity alive by itself.
         */
        public final WeakReference<BasePlayerActivity> activityRef;
        public final int pollIntervalMs;
        public final StringBuilder output = new StringBuilder();

        public MonitorPlayerTask(BasePlayerActivity activity, AbstractMediaPlayer player) {
            this.activityRef = new WeakReference<>(activity);
            this.playerRef = player;
            this.pollIntervalMs = 100;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Void doInBackground(Void... voids) {
            this.activityRef.get().onSubtitle("-------------------------- MONITOR MEDIAPLAYER BACKGROUND START --------------------------");
            int timeoutMs = this.pollIntervalMs;
            // Pass budget: each pass sleeps pollIntervalMs (100 ms) and the loop runs while
            // maxSteps >= 0, allowing maxSteps + 1 passes. Example: getVideoCountX() of 5000 gives
            // 50 + 150 = 200, about 20.1 seconds.
            int maxSteps = (this.playerRef.getVideoCountX() / 100) + 150;
            while (!isCancelled() && !this.playerRef.isSeekable() && !this.playerRef.isPlaying() && !this.activityRef.get().monitorCancelled && maxSteps >= 0) {
                try {
                    // The wait is split into 100 ms sleeps so cancellation is noticed within one
                    // slice; a wait under 100 ms still sleeps once.
                    int steps = timeoutMs / 100;
                    if (steps <= 0) {
                        steps = 1;
                    }
                    for (; steps > 0 && !isCancelled(); steps--) {
                        Thread.sleep(100L);
                    }
                    // An interrupt from cancel(true) skips this decrement, but the loop then sees
                    // isCancelled and exits.
                    maxSteps--;
                } catch (InterruptedException e) {
                }
            }
            this.activityRef.get().onSubtitle("-------------------------- MONITOR MEDIAPLAYER BACKGROUND STOP --------------------------");
            // The title is captured only when the monitor was not stopped through the activity
            // flag.
            if (!this.activityRef.get().monitorCancelled) {
                String mti = this.playerRef.mediaTitle;
                if (mti != null) {
                    this.output.append(mti);
                }
            }
            return null;
        }

        /**
         * AsyncTask calls this only when the task was not cancelled. Not playing here means the
         * budget ran out or the player became seekable first; either way, unless monitorCancelled
         * is set, streamTitle is stored and TIMEOUT fired.
         */
        @Override
        public final void onPostExecute(Void aVoid) {
            if (!this.playerRef.isPlaying() && !this.activityRef.get().monitorCancelled) {
                this.activityRef.get().streamTitle = this.output.toString();
                // The activity is cast to VideoActivity to reach onEvent.
                BasePlayerActivity activity = this.activityRef.get();
                ((VideoActivity) activity).onEvent(PlayerEvent.TIMEOUT);
                this.activityRef.get().onSubtitle("---------------- MONITOR MEDIA PLAYER TIMEOUT ----------------------");
                return;
            }
            this.activityRef.get().onSubtitle(new StringBuilder("---------------- MONITOR MEDIA PLAYER FINISHED ---------------------- State: ")
                    .append(this.playerRef.getMediaDescription()).toString());
        }
    }

    /**
     * Picks a base size from text length and style, then divides it by 1.5 when videoHeight is
     * under 1200. Styles 16, 13, 10 and others: below 60 chars 30 (13 gives 35 below 50, 10 gives
     * 40 below 40), 60 to 79 gives 25, 80 to 89 gives 20, and 90 or more keeps 15. Style 19 gives
     * 25 below 90, else 20. Example: style 16, 70 chars, height 1080 gives 25 / 1.5 ≈ 16.7.
     */
    public static float computeSubtitleFontSize(BasePlayerActivity activity, String text, int subtitleStyle, int videoHeight) {
        float textSize = 15.0f;
        if (subtitleStyle == 16) {
            if (text.length() >= 60) {
                if (text.length() < 80) {
                    textSize = 25.0f;
                } else if (text.length() < 90) {
                    textSize = 20.0f;
                }
            } else {
                textSize = 30.0f;
            }
        } else if (subtitleStyle == 19) {
            textSize = text.length() < 90 ? 25.0f : 20.0f;
        } else if (subtitleStyle == 13) {
            if (text.length() < 50) {
                textSize = 35.0f;
            } else if (text.length() >= 60) {
                if (text.length() < 80) {
                    textSize = 25.0f;
                } else if (text.length() < 90) {
                    textSize = 20.0f;
                }
            } else {
                textSize = 30.0f;
            }
        } else if (subtitleStyle == 10) {
            if (text.length() < 40) {
                textSize = 40.0f;
            } else if (text.length() >= 60) {
                if (text.length() < 80) {
                    textSize = 25.0f;
                } else if (text.length() < 90) {
                    textSize = 20.0f;
                }
            } else {
                textSize = 30.0f;
            }
        } else if (text.length() >= 60) {
            if (text.length() < 80) {
                textSize = 25.0f;
            } else if (text.length() < 90) {
                textSize = 20.0f;
            }
        } else {
            textSize = 30.0f;
        }
        if (videoHeight < 1200) {
            return textSize / 1.5f;
        }
        return textSize;
    }

    /**
     * channelInfo is stored first because useExoPlayer reads it to choose the implementation.
     * Audio focus is requested only on API 24+, as requestAudioFocus requires, before initPlayer
     * receives the activity and the channel state; orientation is applied last.
     */
    public final void setupPlayer(PlayerState channelInfo) {
        this.channelInfo = channelInfo;
        if (useExoPlayer()) {
            this.player = new NativePlayer(this);
        } else {
            this.player = new VlcPlayer(this);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            requestAudioFocus();
        }
        this.player.initPlayer(this, channelInfo, this);
        applyOrientation();
    }

    public final boolean isInPictureInPicture() {
        if (Build.VERSION.SDK_INT >= 24) {
            return isInPictureInPictureMode();
        }
        return false;
    }

    /**
     * On API 26+ enters PiP with a 16:9 window and the subclass's actions, with auto-enter added
     * on API 31+; on API 24 and 25 it uses the parameterless call. Then focus is requested again,
     * overlays are raised and pipActive is set; below 24 it does nothing and returns false.
     */
    public boolean enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= 24) {
            if (Build.VERSION.SDK_INT >= 26) {
                Rational aspectRatio = new Rational(16, 9);
                PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
                b.setActions(getPipActions());
                b.setAspectRatio(aspectRatio);
                if (Build.VERSION.SDK_INT >= 31) {
                    b.setAutoEnterEnabled(true);
                }
                enterPictureInPictureMode(b.build());
            } else {
                enterPictureInPictureMode();
            }
            requestAudioFocus();
            bringOverlaysToFront();
            pipActive = true;
            return true;
        }
        return false;
    }

    /**
     * Requests full media audio focus with delayed gain allowed, so onAudioFocusChange gets later
     * changes on a Handler bound to the calling thread. Usage 1 and content type 3 are media and
     * movie; results 0, 1 and 2 mean failed, granted and delayed. Below API 26 only the first log
     * line is written, and exceptions are logged rather than thrown.
     */
    @RequiresApi(api = 24)
    public final void requestAudioFocus() {
        onSubtitle("Requesting Audio focus");
        try {
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            AudioAttributes AUDIO_ATTRIBUTES = new AudioAttributes.Builder().setUsage(1).setContentType(3).build();
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest AUDIO_FOCUS_REQUEST = new AudioFocusRequest.Builder(1).setAudioAttributes(AUDIO_ATTRIBUTES).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this, new Handler()).build();
                Object lock = new Object();
                int res = audioManager.requestAudioFocus(AUDIO_FOCUS_REQUEST);
                synchronized (lock) {
                    if (res == 0) {
                        onLog("Audio focus failed");
                    } else if (res == 1) {
                        onLog("Audio focus granted");
                    } else if (res == 2) {
                        onLog("Audio focus delayed");
                    }
                }
            }
        } catch (Exception e) {
            logError("Audio Focus error", e);
        }
    }

    /**
     * Loopback addresses are rewritten to getInternalHost(). The URL and options are stored on the
     * activity, then passed with the subclass's software-decoding choice to setMediaSource, whose
     * array is returned as is; a null URL is passed through untouched.
     */
    public boolean[] startPlayback(String url, String authToken, boolean enableProxy, int bufferSize, boolean isLiveStream) {
        if (url != null && url.contains("127.0.0.1")) {
            url = url.replace("127.0.0.1", getInternalHost());
        }
        this.currentUrl = url;
        this.proxyEnabled = enableProxy;
        this.authToken = authToken;
        this.isLiveStream = isLiveStream;
        this.bufferSize = bufferSize;
        NullPlayer player = this.player;
        if (getMediaInfo() != null) {
            getMediaInfo();
        }
        return player.setMediaSource(url, enableProxy, authToken, isLiveStream, bufferSize, isSoftwareDecoding());
    }

    /**
     * Forgets any saved resume position for the current resolved URL, resumes playback if paused,
     * refreshes controls and notifies the subclass before passing relative to setTrackAndPosition.
     */
    public final void seekTo(final int relative) {
        AbstractMediaPlayer player = this.player;
        player.onLog("POSITION: clearMoviePosition " + player.resolveUrlPlaceholders());
        AbstractMediaPlayer.savedPositions.remove(player.resolveUrlPlaceholders());
        if (!this.player.isPlaying()) {
            this.player.play();
        }
        AbstractMediaPlayer currentPlayer = this.player;
        refreshControls();
        onSeekStarted();
        currentPlayer.setTrackAndPosition(relative, false, 0L);
    }

    /**
     * The flag is set before cancelling so the monitor loop also stops on its next check;
     * cancel(true) interrupts a sleeping worker.
     */
    public final void cancelMonitorTask() {
        onLog("cancelMonitorMediaPlayerTask");
        this.monitorCancelled = true;
        if (this.monitorTask != null) {
            this.monitorTask.cancel(true);
            this.monitorTask = null;
        }
    }

    /**
     * The choice is channelInfo.paused, except that RTSP, RTP, RTMP and UDP URLs force false.
     * While currentUrl is null, as on a first setupPlayer, only channelInfo.paused decides.
     */
    public final boolean useExoPlayer() {
        PlayerState channelInfo = this.channelInfo;
        boolean exoPlayer;
        // Streaming protocols that ExoPlayer is not used for fall back to VLC
        if (this.currentUrl != null && (this.currentUrl.startsWith("rtsp:") || this.currentUrl.startsWith("rtp:") || this.currentUrl.startsWith("rtmp:") || this.currentUrl.startsWith("udp:")) && channelInfo.paused) {
            onLog("Ignoring ExoPlayer request for RTSP url. Using VLC.");
            exoPlayer = false;
        } else {
            exoPlayer = channelInfo.paused;
        }
        return exoPlayer;
    }

    /**
     * The value is matched against teletext page numbers: a waited-for pending page is shown, or,
     * with nothing pending or selected, the current page is reloaded. If it equals the view's
     * current page, the teletext view and its button bar are shown with the controls hidden.
     */
    @Override
    public final void onProgress(int currentPosition) {
        TeletextView teletextView = this.teletextView;
        if (teletextView != null) {
            Integer currentPositionInt = Integer.valueOf(currentPosition);
            if (currentPositionInt.equals(teletextView.mPendingPage)) {
                teletextView.mLog.onLog("Teletext: Loading page after waiting " + currentPositionInt);
                teletextView.showPage(teletextView.mPendingPage, false, false);
            } else if (teletextView.mPendingPage == null && currentPositionInt.equals(teletextView.mCurrentPage) && teletextView.mSelectPage == null) {
                teletextView.mLog.onLog("Teletext: Loading page " + currentPositionInt);
                teletextView.showPage(teletextView.mCurrentPage, false, false);
            }
            if (this.teletextView.getCurrentPage().equals(Integer.valueOf(currentPosition))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // View changes run here on the UI thread; visibility 0 is VISIBLE, and the
                        // button bar is touched only when the layout contains it.
                        BasePlayerActivity.this.setControlsVisible(false);
                        BasePlayerActivity.this.teletextView.setVisibility(0);
                        BasePlayerActivity.this.teletextView.bringToFront();
                        BasePlayerActivity.this.teletextView.invalidate();
                        if (BasePlayerActivity.this.findViewById(de.zenrotec.dreamepg.premium.R.id.buttonBarLayoutTeletext) != null) {
                            BasePlayerActivity.this.findViewById(de.zenrotec.dreamepg.premium.R.id.buttonBarLayoutTeletext).setVisibility(0);
                            BasePlayerActivity.this.findViewById(de.zenrotec.dreamepg.premium.R.id.buttonBarLayoutTeletext).bringToFront();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reacts only while in PiP. On permanent loss the current subtitle track is saved and track 0
     * set; on gain a saved track is restored and the saved value cleared. Other changes, such as
     * transient loss, are only logged.
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (pipActive) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                onLog("Audio focus changed: Lost focus");
                if (this.player != null) {
                    this.savedSubtitleTrack = this.player.getSubtitleTrack();
                    this.player.setSubtitleTrack(0);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                onLog("Audio focus changed: Gained focus");
                if (this.player != null && this.savedSubtitleTrack > -1) {
                    this.player.setSubtitleTrack(this.savedSubtitleTrack);
                }
                this.savedSubtitleTrack = -1;
            } else {
                onLog("Audio focus changed: " + focusChange);
            }
        }
    }

    /**
     * Stops both background tasks, detaches the player's listener so later callbacks do not reach
     * this activity, unregisters the PiP receiver and clears the static pipActive flag, which
     * would otherwise outlive this instance.
     */
    @Override
    public void onDestroy() {
        cancelMonitorTask();
        if (this.errorDetailsTask != null) {
            this.errorDetailsTask.cancel(true);
            this.errorDetailsTask = null;
        }
        if (this.player != null) {
            this.player.listener = null;
        }
        if (this.pipReceiver != null) {
            unregisterReceiver(this.pipReceiver);
            this.pipReceiver = null;
        }
        pipActive = false;
        super.onDestroy();
    }

    /**
     * Only the background tasks are stopped here; the player, its listener and the PiP receiver
     * are left as they are.
     */
    @Override
    public void onPause() {
        cancelMonitorTask();
        if (this.errorDetailsTask != null) {
            this.errorDetailsTask.cancel(true);
            this.errorDetailsTask = null;
        }
        super.onPause();
    }

    /**
     * Any previous receiver is removed first, so a repeated mode change never leaves two
     * registered.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        onLog("PiP: Changed: " + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pipActive = isInPictureInPictureMode;
        if (this.pipReceiver != null) {
            unregisterReceiver(this.pipReceiver);
            this.pipReceiver = null;
        }
        // Entering PiP: the video is sized to the PiP window in pixels, a valid audio track id is
        // remembered, setVolumeLevel(-1) is applied, and a receiver for "media_control" broadcasts
        // is registered.
        if (pipActive) {
            if (this.player != null) {
                this.player.setVideoSize(dpToPx(newConfig.screenWidthDp), dpToPx(newConfig.screenHeightDp));
                if (!(this.player.getAudioTrackId() == null || this.player.getAudioTrackId().intValue() == -1)) {
                    this.pipAudioTrackId = this.player.getAudioTrackId().intValue();
                }
                this.player.setVolumeLevel(-1);
            }
            this.pipReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && "media_control".equals(intent.getAction())) {
                        // control_type 1 toggles play and pause, 2 plays the previous item, 3 the
                        // next, and 4 and 5 seek back or forward by getShortSkipSeconds; 0 (extra
                        // missing) and other values are ignored.
                        int controlType = intent.getIntExtra("control_type", 0);
                        BasePlayerActivity.this.onLog("Received PiP event: " + controlType);
                        switch (controlType) {
                            case 1:
                                if (BasePlayerActivity.this.player.isPlaying()) {
                                    BasePlayerActivity.this.onLog("Playing -> Pause");
                                    BasePlayerActivity.this.refreshControls();
                                    BasePlayerActivity.this.player.pause();
                                    return;
                                }
                                BasePlayerActivity.this.onLog("Pause -> Playing");
                                BasePlayerActivity.this.refreshControls();
                                BasePlayerActivity.this.player.play();
                                return;
                            case 2:
                                BasePlayerActivity.this.playPreviousItem();
                                return;
                            case 3:
                                BasePlayerActivity.this.playNextItem();
                                return;
                            case 4:
                                BasePlayerActivity.this.seekTo(BasePlayerActivity.this.getShortSkipSeconds() * -1);
                                return;
                            case 5:
                                BasePlayerActivity.this.seekTo(BasePlayerActivity.this.getShortSkipSeconds());
                                return;
                            default:
                                return;
                        }
                    }
                }
            };
            registerReceiver(this.pipReceiver, new IntentFilter("media_control"));
            return;
        }
        // Leaving PiP: the video returns to the available area, a subtitle track saved during
        // focus loss is restored, the remembered audio track id goes back to setVolumeLevel, and
        // overlays are raised again.
        if (this.player != null) {
            this.player.setVideoSize(getAvailableWidth(), getAvailableHeight());
            if (this.savedSubtitleTrack > -1) {
                this.player.setSubtitleTrack(this.savedSubtitleTrack);
            }
            if (this.pipAudioTrackId != -1) {
                this.player.setVolumeLevel(this.pipAudioTrackId);
                this.pipAudioTrackId = -1;
            }
        }
        this.savedSubtitleTrack = -1;
        bringOverlaysToFront();
    }

    /**
     * Prefers the player's media title, then the monitor's streamTitle, each followed by
     * statusText; a blank result falls back to "URL: " plus the resolved stream URL.
     */
    public final String getStreamInfo() {
        String streamInfo;
        if (this.player.mediaTitle != null) {
            streamInfo = this.player.mediaTitle + "\n" + this.statusText;
        } else if (this.streamTitle != null) {
            streamInfo = this.streamTitle + "\n" + this.statusText;
        } else {
            streamInfo = this.statusText;
        }
        if ((streamInfo == null || streamInfo.trim().length() == 0) && this.player != null) {
            return new StringBuilder("URL: ").append(this.player.resolveUrlPlaceholders()).toString();
        }
        return streamInfo;
    }

    public final NullPlayer getPlayer() {
        return this.player;
    }

    /**
     * Actions shown in the PiP window; read only on API 26+.
     */
    public abstract ArrayList getPipActions();

    public abstract int getLongSkipSeconds();

    /**
     * Seek step used by PiP controls 4 and 5.
     */
    public abstract int getShortSkipSeconds();

    public abstract void onSeekStarted();

    public abstract void bringOverlaysToFront();

    public abstract boolean isControlBarShown();

    /**
     * Passed as the last argument of setMediaSource.
     */
    public abstract boolean isSoftwareDecoding();

    public abstract boolean isTeletextAvailable();

    public abstract boolean isTeletextBold();

    public abstract void hideOverlay();

    public abstract boolean isTeletextTransparent();

    public abstract void refreshControls();

    public abstract void applyOrientation();

    public abstract void playNextItem();

    public abstract void playPreviousItem();

    public abstract void setControlsVisible(boolean visible);

    public abstract void hideSystemUi();

    public abstract void onPiconLoaded(String piconName, Bitmap bitmap);

    @Override
    public abstract void error(String message);

    @Override
    public abstract void onLog(String message);

    /**
     * Also serves as a debug log channel for the background tasks and the audio focus code.
     */
    @Override
    public abstract void onSubtitle(String message);

    /**
     * Converts the PiP configuration's dp size into pixels for setVideoSize.
     */
    public abstract int dpToPx(int dp);

    public abstract void logError(String message, Exception exception);

    public abstract void onControlsShown();

    /**
     * Called on the error task's background thread.
     */
    public abstract ConnectionDetails getStreamDetails();

    /**
     * SubtitleUpdater derives subtitle top margins from this height.
     */
    public abstract int getScreenHeight();

    public abstract String getCurrentServiceRef();

    public abstract String getCurrentServiceName();

    public abstract String getInternalHost();

    public abstract PlayerState getMediaInfo();

    /**
     * SubtitleUpdater passes this as the videoHeight argument of computeSubtitleFontSize.
     */
    public abstract int getScreenWidth();

    public abstract int getAvailableHeight();

    /**
     * Together with getAvailableHeight, restores the video size after leaving PiP.
     */
    public abstract int getAvailableWidth();
}
