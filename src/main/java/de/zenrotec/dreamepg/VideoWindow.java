/*
 * Runs a floating video window that plays a live service or a recording through a VLC-based
 * player, shows a media notification for it and lets the user step through the services of the
 * current bouquet. onStartCommand copies the intent extras into fields, and g then inflates the
 * layout, builds player options from preferences and the window size, starts playback and, for
 * live services, shows a service button bar that a background task hides after about three
 * seconds. Player events arrive in onEvent: PREPARING starts a task that waits for playback and
 * reports TIMEOUT, errors may restart the same URL at most once in a row, and next/previous either
 * pass ±30 to the player for movies or switch services through the EPG overview cursor. The
 * closing flag, set on close and destroy, keeps the wait task from reporting a timeout.
 */
package de.zenrotec.dreamepg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.player.AbstractMediaPlayer;
import app.player.PlayerEvent;
import app.player.PlayerListener;
import app.player.PlayerState;
import app.prefs.ButtonBarTouchListener;
import app.prefs.PreferencesManager;
import app.prefs.VideoNotificationProvider;
import app.prefs.VideoWindowHideClickListener;
import app.prefs.VideoWindowShowClickListener;

import wei.mark.standout.constants.StandOutFlags;

import com.google.android.exoplayer2.util.Assertions;

import de.zenrotec.dreamepg.premium.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import notification.MediaNotificationBuilder;

import wei.mark.standout.ui.Window;

import vlc.player.VlcPlayer;

import wei.mark.standout.StandOutWindow;

public class VideoWindow extends StandOutWindow implements PlayerListener {

	public String url;
	/**
	 * Track index as text; blank, null or "-1" means the player's track is left alone when
	 * playback starts.
	 */
	public String audioTrack;
	public View layout;
	public String serviceName;
	/**
	 * Fraction handed to setPositionFraction on PLAYING while the player is paused; it takes
	 * priority over moviePositionEvent when above zero.
	 */
	public float moviePosition = 0;
	/**
	 * Hidden mode: a 100 by 100 non-focusable window without hide or close controls, and the
	 * player is muted.
	 */
	public boolean invisible;

	public static final int START_INDEX = 0;
	public SurfaceView surfaceView;
	public boolean isMovie;
	public MediaNotificationBuilder notificationManager;
	public String serviceRef;
	public String bouquetRef;
	public VlcPlayer mediaPlayer;
	public Cursor cursor;
	/**
	 * Minutes into the recording; on PLAYING it becomes seekToSecond(value * 60), e.g. 5 seeks to
	 * second 300.
	 */
	public int moviePositionEvent = 0;
	/**
	 * URL of the last failure that was retried, so the same URL is not restarted twice in a row.
	 */
	public String lastErrorUrl;
	public int duration;
	/**
	 * Set by j and onDestroy, cleared again on PREPARING; PlaybackWaitTask polls it to stop
	 * waiting and to skip the timeout report.
	 */
	public boolean closing = false;

	/**
	 * Tracks whether the service button bar is shown, so the hide task only changes visibility
	 * once.
	 */
	public boolean servicesVisible = true;
	public HideServicesTask hideTask;
	public PlaybackWaitTask prepareTask;
	/**
	 * Window size in pixels, first capped to 600 by 339 in g and later taken from the window in K;
	 * copied into the player options.
	 */
	public int videoWidth;
	public int videoHeight;

	/**
	 * Returns the intent from StandOutWindow.E for startId, carrying the current audioTrack,
	 * serviceRef, bouquetRef and duration along.
	 */
	@Override
	public final Intent u(int startId) {
		return StandOutWindow.E(this, getClass(), startId, null, null, false, 0, 0, false, audioTrack, serviceRef, bouquetRef, duration);
	}

	/**
	 * Picks the id one above the largest Integer that q() yields, or 0 if it yields none; e.g. 0
	 * and 3 give 4. The intent carries the same extras as in u.
	 */
	@Override
	public final Intent A() {
		Class<? extends StandOutWindow> cls = getClass();
		int nextId = 0;
		Iterator<?> it = q().iterator();
		while (it.hasNext()) {
			nextId = Math.max(nextId, (Integer) it.next() + 1);
		}
		return StandOutWindow.E(this, cls, nextId, null, null, false, 0, 0, false, audioTrack, serviceRef, bouquetRef, duration);
	}

	@Override
	public final Animation x() {
		return (AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
	}

	/**
	 * Slides in from the left only when h.windowsByClass already holds an entry for this class
	 * with this id; otherwise the base class animation is used.
	 */
	@Override
	public final Animation D(int id) {
		SparseArray windows = (SparseArray) StandOutWindow.h.windowsByClass.get(getClass());
		if ((windows == null ? null : windows.get(id)) != null) {
			return (AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		} else {
			return super.D(id);
		}
	}

	/**
	 * No notification comes from here; the media notification is built separately in
	 * setupNotification.
	 */
	@Override
	public final Notification z(int id) {
		return (null);
	}


	/**
	 * Both fields are only assigned in g and setupNotification, hence the null checks; detaching
	 * the player from the notification builder before dropping it stops it from following a
	 * released player.
	 */
	@Override
	public final void H() {
		if (mediaPlayer != null) {
			mediaPlayer.releaseResources();
			mediaPlayer.releasePlayer(true);
		}
		if (notificationManager != null) {
			notificationManager.setPlayer(null);
			notificationManager = null;
		}

	}

	@Override
	public final void J(int requestCode) {
		EpgController.log("onReceiveData " + requestCode, false, false, false);
	}

	/**
	 * Records the new window size and pushes freshly built options to a running player so its
	 * aspect ratio follows the window.
	 */
	@Override
	public final void K(Window view) {
		videoWidth = view.getWidth();
		videoHeight = view.getHeight();

		if (mediaPlayer != null) {
			PlayerState options = buildMediaOptions();
			mediaPlayer.logDebug("------- mediaPlayer update OPTIONS ------------------");
			mediaPlayer.playerSettings = options;
			mediaPlayer.updateAspectRatio();
		}

	}

	// Hides the service buttons once the timeout has run down
	public static final class HideServicesTask extends AsyncTask<Void, Void, Void> {

		public final VideoWindow window;
		/**
		 * Milliseconds left, counted down in 500 ms steps; 3000 gives six sleeps. An interrupt
		 * from cancel(true) ends the wait early.
		 */
		public int timeout;

		public HideServicesTask(VideoWindow window) {
			this.window = window;
			this.timeout = 3000;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				while (timeout > 0) {
					Thread.sleep(500);
					timeout -= 500;
				}
			} catch (InterruptedException ex) {
				// ignore
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs on the UI thread, so touching views is allowed here; a task cancelled by
		 * scheduleHideServices never reaches this method, which is how a new touch restarts the
		 * timer.
		 */
		@Override
		protected void onPostExecute(Void nothing) {

			try {
				if (window.hideTask != null) {
					window.hideTask.cancel(true);
				}
				window.hideTask = null;
				if (window.servicesVisible) {
					window.servicesVisible = false;
					window.layout.findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}

	// Waits for playback to start and reports a timeout otherwise
	public static final class PlaybackWaitTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Held weakly so the background wait does not keep the window alive.
		 */
		public final WeakReference<VideoWindow> windowRef;
		public final AbstractMediaPlayer player;
		public final StringBuilder log;
		/**
		 * Sleep per poll in milliseconds.
		 */
		public final int timeout;
		public final boolean logcatEnabled;

		public PlaybackWaitTask(VideoWindow window, VlcPlayer mediaPlayer) {

			this.log = new StringBuilder();
			this.windowRef = new WeakReference<VideoWindow>(window);
			this.player = mediaPlayer;
			this.logcatEnabled = true;
			this.timeout = 50;
		}

		@Override
		protected Void doInBackground(Void... args) {

			int t = timeout;
			int videoCount = player.getVideoCountX();

			// Number of polls: with a count of 0 the loop runs 101 times of 50 ms, about 5 s; a
			// count of 2000 gives 121 polls, about 6 s.
			int time = videoCount / 100 + 100;

			// Stops early once the player is seekable or playing, or the window is closing.
			while (!player.isSeekable() && !player.isPlaying() && !windowRef.get().closing && time >= 0) {
				try {
					Thread.sleep(t);
					time -= 1;
				} catch (InterruptedException ex) {
					// ignore
				}
			}

			if (!windowRef.get().closing) {

				if (player.mediaTitle != null) {
					log.append(player.mediaTitle);
				}

				// Only a failed start reads the log, so its last error line can be added after the
				// media title.
				if (!player.isPlaying() && logcatEnabled) {

					String lineToAdd = null;
					BufferedReader br = null;
					Process p = null;
					try {

						p = Runtime.getRuntime().exec("logcat d VLC:E *:S");

						br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					} catch (Exception e) {
						// ignore
					}

					// Reads at most 100 lines and only while they are ready, so the read never
					// blocks; only the last line that is not a separator survives, with "E VLC"
					// removed.
					int lines = 100;

					try {

						while (br.ready() && lines > 0) {
							String l = br.readLine();
							if (l != null && !l.startsWith("----")) {
								lineToAdd = l.replace("E VLC", "");
							}
							lines--;
						}

						if (lineToAdd != null) {
							log.append(lineToAdd);
						}

						br.close();
						if (p != null) {
							p.destroy();
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the UI thread and feeds a TIMEOUT into onEvent, which decides whether to retry.
		 */
		@Override
		protected void onPostExecute(Void nothing) {
			if (!player.isPlaying() && !windowRef.get().closing) {
				windowRef.get().onEvent(PlayerEvent.TIMEOUT);
			}
		}
	}

	/**
	 * Reports the EpgController busy flag, not the player's own state.
	 */
	@Override
	public final boolean isPlaying() {
		return EpgController.getOrCreateInstance(this).busy;
	}

	@Override
	public final void m() {
		// ignore
	}

	@Override
	public final void p() {
	}

	/**
	 * Creates a new notification builder on every call, including each service switch, and binds
	 * it to the current player.
	 */
	public final void setupNotification() {

		// Notification channels exist from Android 8.0; creating a channel with an id that already
		// exists leaves it in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name =  getString(R.string.app_name);
			String description = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("MEDIA_CHANNEL_VIDEOWINDOW", name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		MediaNotificationBuilder.ActionListener actionListener = new MediaNotificationBuilder.ActionListener() {};

		MediaNotificationBuilder.StateListener stateListener = new MediaNotificationBuilder.StateListener() {};

		VideoNotificationProvider notificationProvider = new VideoNotificationProvider(VideoWindow.this, url, VideoWindow.class);

		Assertions.checkArgument(true);

		notificationManager = new MediaNotificationBuilder(this, "MEDIA_CHANNEL_VIDEOWINDOW", 2000, notificationProvider, stateListener, actionListener,
				R.drawable.exo_notification_small_icon,
				R.drawable.exo_notification_play,
				R.drawable.exo_notification_pause,
				R.drawable.exo_notification_stop,
				R.drawable.exo_notification_rewind,
				R.drawable.exo_notification_fastforward,
				R.drawable.exo_notification_previous,
				R.drawable.exo_notification_next);

		notificationManager.setPlayer(mediaPlayer);

		// Each option is compared first so invalidate only runs when a value really changes.
		if (notificationManager.priority != 2) {
			notificationManager.priority = 2;
			notificationManager.invalidate();
		}
		if (!notificationManager.useNextAction) {
			notificationManager.useNextAction = true;
			notificationManager.invalidate();
		}

		if (!notificationManager.usePreviousAction) {
			notificationManager.usePreviousAction = true;
			notificationManager.invalidate();
		}

		if (!notificationManager.useRewindAction) {
			notificationManager.useRewindAction = true;
			notificationManager.invalidate();
		}

		if (!notificationManager.useFastForwardAction) {
			notificationManager.useFastForwardAction = true;
			notificationManager.invalidate();
		}

		if (!notificationManager.usePlayPauseActions) {
			notificationManager.usePlayPauseActions = true;
			notificationManager.invalidate();
		}

		// A chronometer is shown only for movies, which have a known length.
		if (notificationManager.useChronometer != isMovie) {
			notificationManager.useChronometer = isMovie;
			notificationManager.invalidate();
		}
		if (notificationManager.colorized) {
			notificationManager.colorized = false;
			notificationManager.invalidate();
		}
		if (notificationManager.showWhen) {
			notificationManager.showWhen = false;
			notificationManager.invalidate();
		}

	}

	/**
	 * Maps stored preferences onto PlayerState fields whose names differ from the keys; e.g.
	 * "settings_buffer" defaults to 1000 and "settings_deblocking" to 0.
	 */
	public final PlayerState buildMediaOptions() {
		PlayerState state = new PlayerState();
		state.state = PreferencesManager.init(getApplicationContext()).getIntForProfile(1000, "settings_buffer");
		state.retryCount = PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "settings_deblocking");
		PreferencesManager.init(getApplicationContext()).getIntForProfile(2, "settings_chroma");
		state.playing = PreferencesManager.init(getApplicationContext()).getBoolean2("frame_skip", true);
		state.released = PreferencesManager.init(getApplicationContext()).getBoolean2("audio_stretch", false);
		state.width = PreferencesManager.init(getApplicationContext()).getIntForProfile(-1, "resampler");
		state.seekable = PreferencesManager.init(getApplicationContext()).getBoolean2("deinterlacing_tv", false);
		state.height = PreferencesManager.init(getApplicationContext()).getIntForProfile(-1, "opengl_tv");
		state.buffering = EpgController.getOrCreateInstance(getApplicationContext()).dvbPlayer;
		state.ended = false;
		state.title = PreferencesManager.init(getApplicationContext()).getString2("subtitle_color", "16777215");
		state.url = PreferencesManager.init(getApplicationContext()).getString2("subtitle_size", "16");
		state.hasSubtitles = PreferencesManager.init(getApplicationContext()).getBoolean2("subtitle_bold", false);
		state.hasAudio = PreferencesManager.init(getApplicationContext()).getBoolean2("subtitle_background", true);
		state.hasVideo = EpgController.isPremiumOrTrial();
		state.subtitleLanguage = PreferencesManager.init(getApplicationContext()).getString2("deinterlacing_mode", "x");
		state.hardwareDecode = (PreferencesManager.init(getApplicationContext()).getInteger(0, "m2hwnew") == 1);
		state.loop = false;
		state.shuffle = false;
		state.volume = 2;
		state.mediaTitle = null;
		state.dropFrames = EpgController.getOrCreateInstance(this).isAmazonType();
		state.position = PreferencesManager.init(getApplicationContext()).getIntForProfile(0, "settings_hardware");
		state.ready = PreferencesManager.init(this).getBoolean2("ffmpeg_audio", true);
		state.error = PreferencesManager.init(this).getBoolean2("tunneled_playback", false);
		state.videoSurface = new WeakReference<>(null);

		// Needs surfaceView, so this may only run after g has inflated the layout.
		Surface surface = this.surfaceView.getHolder().getSurface();
		WeakReference<Surface> surfaceRef = new WeakReference<>(surface);

		state.surface = surfaceRef;
		state.videoSurfaceView = new WeakReference<>(null);
		state.secondarySurfaceView = new WeakReference<>(surfaceView);
		state.subtitleView = new WeakReference<>(null);
		state.mainSurfaceView = new WeakReference<>(null);
		// Width and height each fill two fields: screen size, and subtitleTrack/aspectMode.
		state.screenWidth = videoWidth;
		state.screenHeight = videoHeight;
		state.fullscreen = PreferencesManager.init(getApplicationContext()).getBoolean2("audio_passthrough", false);
		// Integer.valueOf throws NumberFormatException if the stored device value is not an
		// integer.
		state.audioTrack = Integer.valueOf(PreferencesManager.init(this).getString2("audio_device", "0"));
		state.subtitleTrack = videoHeight;
		state.aspectMode = videoWidth;
		state.muted = invisible;
		state.paused = false;
		return state;
	}

	/**
	 * Order matters: the layout must be inflated before buildMediaOptions reads the surface, and
	 * the player must exist before setupNotification binds to it.
	 */
	@Override
	public final void g(FrameLayout frame) {
		EpgController.getOrCreateInstance(this);
		EpgController.getOrCreateInstance(this).acquireLocks(this, false, true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layout = inflater.inflate(R.layout.video_window, frame, true);

		surfaceView = layout.findViewById(R.id.player_surface_window);

		// Caps the start size at 600 by 339, the same limits y uses for the window.
		videoWidth = Math.min(EpgController.getOrCreateInstance(getApplicationContext()).getActivityFlagsWithView(), 600);
		videoHeight = Math.min(EpgController.getOrCreateInstance(getApplicationContext()).getScreenHeight(), 339);

		mediaPlayer = new VlcPlayer(null);

		mediaPlayer.initPlayer(this, buildMediaOptions(), this);

		setupNotification();

		String urlOrFile = url;
		String title = serviceName;

		N(title);

		if (urlOrFile != null) {

			// Index 1 of the returned array, when true, skips startPlayback; a duration is passed
			// only while VideoActivity has a current event.
			boolean abortStreamed = mediaPlayer.setMediaSourceSimple(urlOrFile, title, VideoActivity.currentEvent != null ? duration : 0, isMovie)[1];

			if (!abortStreamed) {
				mediaPlayer.startPlayback();
			}
		}

		ImageButton b = layout.findViewById(R.id.imageButtonServicePrev);
		b.setOnClickListener(new VideoWindowShowClickListener(this));

		ImageButton b2 = layout.findViewById(R.id.imageButtonServiceNext);
		b2.setOnClickListener(new VideoWindowHideClickListener(this));

		// Movies never show the service bar; live services show it, let a touch on the video bring
		// it back, and start the hide timer.
		if (isMovie) {
			layout.findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.buttonBarLayoutServices).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.player_surface_window).setOnTouchListener(new ButtonBarTouchListener(this));
			scheduleHideServices();
		}

	}

	/**
	 * A null intent leaves the previous field values untouched; START_NOT_STICKY means the system
	 * does not restart this service on its own after killing it.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			this.url = intent.getStringExtra("url");
			this.serviceName = intent.getStringExtra("svc");
			this.audioTrack = intent.getStringExtra("audiotrack");

			this.moviePosition = intent.getFloatExtra("movieposition", 0);
			this.moviePositionEvent = intent.getIntExtra("moviepositionevent", 0);
			this.invisible = intent.getBooleanExtra("invisible", false);
			this.isMovie = intent.getBooleanExtra("ismovie", false);
			this.serviceRef = intent.getStringExtra("sRef");
			this.bouquetRef = intent.getStringExtra("bq");
			this.duration = intent.getIntExtra("duration", 0);
		}


		super.onStartCommand(intent, flags, startId);
		return (START_NOT_STICKY);
	}

	/**
	 * Requires VideoActivity.currentEvent to be non-null, otherwise this throws
	 * NullPointerException.
	 */
	public static String getNowPlayingTitle() {
		return VideoActivity.currentEvent.getName() + " - " + VideoActivity.currentEvent.getTitle();
	}

	/**
	 * Hidden windows get the fixed parameters 100, 100, 3000, 0, 0; visible ones use the device
	 * size capped at 600 by 339.
	 */
	@Override
	public final StandOutLayoutParams y(int id) {
		if (invisible) {
			return new StandOutLayoutParams(id, 100, 100, 3000, 0, 0);
		} else {
			return new StandOutLayoutParams(id,
					Math.min(EpgController.getOrCreateInstance(getApplicationContext()).getActivityFlagsWithView(), 600),
					Math.min(EpgController.getOrCreateInstance(getApplicationContext()).getScreenHeight(), 339), 0, 600, 339);
		}
	}

	@Override
	public final void v() {
	}

	/**
	 * Hidden windows can move but take no focus; visible ones add hide, close, edge limits, pinch
	 * resize and bring-to-front.
	 */
	@Override
	public final int r() {
		int flags = StandOutFlags.FLAG_SYSTEM_DECORATION | StandOutFlags.FLAG_BODY_MOVE;
		if (invisible) {
			flags |= StandOutFlags.FLAG_NOT_FOCUSABLE;
		} else {
			flags |= StandOutFlags.FLAG_HIDE_ENABLE | StandOutFlags.FLAG_CLOSE_ENABLE | StandOutFlags.FLAG_EDGE_LIMITS | StandOutFlags.FLAG_PINCH_RESIZE;
			flags |= StandOutFlags.FLAG_BRING_TO_FRONT;
		}
		return flags;
	}

	@Override
	public final String w() {
		return ("");
	}

	@Override
	public final String B() {
		return getString(R.string.now_playing) + " " + serviceName;
	}

	@Override
	public final String C() {
		return "dream Player";
	}

	@Override
	public final int s() {
		return android.R.drawable.ic_menu_info_details;
	}

	@Override
	public final String F() {
		return serviceName;
	}

	@Override
	public final void I() {
	}

	/**
	 * Hands playback back to VideoActivity: the URL is rebuilt from the current event, falling
	 * back to url and then to an empty Uri. FLAG_ACTIVITY_NEW_TASK is needed to start an activity
	 * from a service context.
	 */
	@Override
	public final void j() {
		closing = true;
		mediaPlayer.releaseResources();
		mediaPlayer.releasePlayer(true);

		Intent i = new Intent(this.getApplicationContext(), VideoActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		String ref = buildStreamUrl();
		if (ref == null || ref.trim().length() == 0) {
			ref = url;
		}
		if (ref != null) {
			i.setDataAndType(Uri.parse(ref), "video/*");
		} else {
			i.setDataAndType(Uri.parse(""), "video/*");
		}
		i.putExtra("WINDOW_CLOSE", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Cancelling hideTask interrupts its sleep and suppresses its onPostExecute; the wake locks
	 * taken in g are released here.
	 */
	@Override
	public final void onDestroy() {
		closing = true;
		if (mediaPlayer != null) {
			mediaPlayer.releaseResources();
			mediaPlayer.releasePlayer(true);
		}
		if (hideTask != null) {
			hideTask.cancel(true);
		}
		if (notificationManager != null) {
			notificationManager.setPlayer(null);
			notificationManager = null;
		}

		EpgController.getOrCreateInstance(this).releaseWakeLocks();
		super.onDestroy();
	}

	/**
	 * Scans the current bouquet's overview rows for the current event, or, in zap mode, for a
	 * stream URL starting with the player's m3u source, and returns the row before or after it.
	 * Both directions wrap: with rows A, B, C, next from C gives A and previous from A gives C.
	 * Returns null without a current event, a cursor or a match; the cursor stays in the field.
	 */
	public final EpgEvent findAdjacentService(boolean getPrev) {

		if (VideoActivity.currentEvent != null) {
			cursor = EpgController.getOrCreateInstance(this).database.getOverviewCursor(new Date(), EpgController.getOrCreateInstance(this).findBouquetByRef(bouquetRef), false);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String ref = cursor.getString(cursor.getColumnIndexOrThrow("serviceref"));
					boolean zap = false;
					if (EpgController.getOrCreateInstance(this).isZapOrExtra() && DreamEpgConnection.isStreamUrl(ref) && DreamEpgConnection.cleanIptvUrl(ref, null).startsWith(mediaPlayer.m3uSourceUrl)) {
						zap = true;
					}

					if (VideoActivity.currentEvent.getReference().equals(ref) || zap) {
						if (getPrev) {
							if (!cursor.isFirst()) {
								cursor.moveToPrevious();
							} else {
								cursor.moveToLast();
							}

							return EpgController.getOrCreateInstance(this).database.cursorToEvent(cursor);

						} else {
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
					}
					cursor.moveToNext();
				}
			}
		}
		return null;
	}

	/**
	 * Subtitle events are addressed by service name, others by their reference; both go through
	 * the same credentials prefix.
	 */
	public final String buildStreamUrl() {
		EpgEvent event = VideoActivity.currentEvent;

		if (event != null) {

			String cred = DreamEpgConnection.buildCredentialsPrefix(this, false, event.hasSubtitle());

			if (event.hasSubtitle()) {
				return DreamEpgConnection.getInstance().buildStreamUrl(cred, null, event.serviceName, false, false);
			} else {
				return DreamEpgConnection.getInstance().buildStreamUrl(cred, event.getReference(), null, false, false);
			}
		}

		return null;
	}

	/**
	 * If no neighbour is found the current event is kept, so its own URL is rebuilt and replayed.
	 */
	public final void playNextService() {
		EpgEvent event = findAdjacentService(false);
		if (event != null) {
			VideoActivity.currentEvent = event;
		}

		String url = buildStreamUrl();

		if (url != null) {
			mediaPlayer.setMediaSourceSimple(url, serviceName, VideoActivity.currentEvent != null ? duration : 0, isMovie);

			// The source is set first and then swapped in, followed by a new window title and a
			// fresh notification.
			mediaPlayer.replaceMedia();

			N(getNowPlayingTitle());
			setupNotification();
		}
	}

	/**
	 * Mirror of playNextService in the other direction, with the same fallback when no neighbour
	 * is found.
	 */
	public final void playPreviousService() {
		EpgEvent event = findAdjacentService(true);
		if (event != null) {
			VideoActivity.currentEvent = event;
		}

		String url = buildStreamUrl();

		if (url != null) {
			mediaPlayer.setMediaSourceSimple(url, serviceName, VideoActivity.currentEvent != null ? duration : 0, isMovie);

			mediaPlayer.replaceMedia();

			N(getNowPlayingTitle());
			setupNotification();
		}
	}


	@Override
	public final void onEvent(PlayerEvent playerEvent) {

		EpgController.log("--------------------------" + playerEvent + "--------------------------", false, false, false);

		if (PlayerEvent.SURFACE_SIZE_CHANGED.equals(playerEvent)) {
			// ignore for now
		} else if (PlayerEvent.ERROR.equals(playerEvent) || PlayerEvent.TIMEOUT.equals(playerEvent)) {
			EpgController.log("Error playing " + mediaPlayer.resolveUrlPlaceholders(), false, false, false);

			// Retry needs all of: a URL different from lastErrorUrl, a media title containing
			// UnrecognizedInputFormatException, retries not disabled, and either an ERROR or the
			// DVB player. E.g. a first such ERROR on URL X retries and stores X; the next failure
			// on X does not.
			boolean retry = true;

			if (mediaPlayer.resolveUrlPlaceholders().equals(lastErrorUrl)) {
				retry = false;
			} else {

				if (!(mediaPlayer.mediaTitle != null && mediaPlayer.mediaTitle.contains("UnrecognizedInputFormatException")) || mediaPlayer.playerSettings.retryDisabled) {
					retry = false;
				} else {
					if (!PlayerEvent.TIMEOUT.equals(playerEvent) || EpgController.getOrCreateInstance(this).dvbPlayer) {
						retry = true;
					} else {
						retry = false;
					}
				}
			}

			if (retry) {
				EpgController.log("Retrying " + mediaPlayer.resolveUrlPlaceholders(), false, false, false);
				lastErrorUrl = mediaPlayer.resolveUrlPlaceholders();
				mediaPlayer.startPlayback();

			}

		} else if (PlayerEvent.PLAYING.equals(playerEvent)) {

			// A resume position is applied only while the player reports paused; the fraction wins
			// over the minute offset.
			if (mediaPlayer != null && mediaPlayer.isPaused() && moviePosition > 0) {
				mediaPlayer.setPositionFraction(moviePosition);
			} else if (mediaPlayer != null && mediaPlayer.isPaused() && moviePositionEvent > 0) {
				mediaPlayer.seekToSecond(moviePositionEvent * 60);
			}

			// Integer.parseInt throws NumberFormatException on a non-numeric track; the track is
			// switched only when it differs from the current index.
			if (this.audioTrack != null && this.audioTrack.trim().length() > 0 && Integer.parseInt(this.audioTrack) != -1) {
				if (mediaPlayer.getCurrentIndex() != Integer.parseInt(this.audioTrack)) {
					EpgController.log("Setting audiotrack " + audioTrack, false, false, false);
					mediaPlayer.selectTrack(Integer.parseInt(this.audioTrack));
				}
			}
		} else if (PlayerEvent.PREPARING.equals(playerEvent)) {
			// Replaces any earlier wait task and clears closing so the new one can report; the
			// thread pool keeps it from queueing behind other AsyncTasks.
			if (prepareTask != null) {
				prepareTask.cancel(true);
			}

			prepareTask = new PlaybackWaitTask(this, mediaPlayer);
			closing = false;
			prepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (PlayerEvent.ACTION_NEXT.equals(playerEvent)) {
			// No station navigation in media mode
			if (isMovie) {
				// Movies have no service list, so next and previous pass +30 and -30 to
				// setTrackAndPosition instead.
				mediaPlayer.setTrackAndPosition(30, false, 0);
			} else
				playNextService();

		} else if (PlayerEvent.ACTION_PREV.equals(playerEvent)) {
			if (isMovie) {
				mediaPlayer.setTrackAndPosition(-30, false, 0);
			} else
				playPreviousService();

		} else if (PlayerEvent.ACTION_PAUSE.equals(playerEvent)) {
			mediaPlayer.pause();
		} else if (PlayerEvent.ACTION_PLAY.equals(playerEvent)) {
			mediaPlayer.resume();
		}
	}

	@Override
	public final void onBuffering() {
		// do nothing here
	}

	@Override
	public final void onLog(String message) {
		// do nothing here
	}

	@Override
	public final void onSubtitle(String subtitle) {
		// do nothing here
	}

	@Override
	public final void onProgress(int progress) {

	}

	@Override
	public final void onScale(float scale) {

	}

	@Override
	public final void onPlay() {

	}

	@Override
	public final void onEnd() {

	}

	/**
	 * Player errors are only logged; retries are decided in onEvent.
	 */
	@Override
	public final void error(String message) {

		EpgController.log(message, false, false, false);
	}

	/**
	 * Cancelling the running task and starting a new one restarts the full three-second countdown
	 * on each call.
	 */
	public final void scheduleHideServices() {
		if (hideTask != null) {
			hideTask.cancel(true);
		}
		hideTask = new HideServicesTask(this);
		hideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
