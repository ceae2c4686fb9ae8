/*
 * Abstract base for media player back ends. It holds the current media URL, the mode flags and the
 * video size, and gives subclasses shared logic built on their abstract hooks. setMediaSource
 * normalises a URL; for a playlist URL on an engine that is not a NativePlayer, it starts
 * M3uBuildTask, whose onPostExecute writes the first entry back into mediaUrl and raises
 * M3U_EVENT_CHANGED. notifyPlayerEvent filters and remaps events per mode before the listener sees
 * them, and updateAspectRatio turns aspectMode plus screen and video sizes into layout params for
 * the surface. stopMedia releases a NativePlayer at once and other engines through
 * StopPlaybackTask, while the localize methods and findDefaultTrack work on track labels.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.zenrotec.dreamepg.premium.R;

import app.media.NativePlayer;
import vlc.player.VlcPlayer;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


/**
 * Fields are public and are written both here and by the nested tasks' onPostExecute, so they act
 * as state shared between the engine, its tasks and whoever holds the engine.
 */
public abstract class PlaybackEngine implements NotificationContext
{
	/**
	 * May contain {PSID}, {TARGETOPT}, {APP_DOMAIN} or {APP_NAME} until resolveUrlPlaceholders
	 * rewrites it in place; M3uBuildTask later replaces it with the chosen playlist entry's URL.
	 */
	public String mediaUrl;
	public String mediaTitle;
	/**
	 * Used by setMediaSource to strip a trailing ":suffix" from the URL, and by M3uBuildTask as
	 * the title of single or fallback entries.
	 */
	public String urlSuffix;
	/**
	 * Set from the openTask argument of setMediaSource.
	 */
	public boolean live;
	/**
	 * Playlist filled by M3uBuildTask; setMediaSource swaps in a fresh instance when it cancels a
	 * running task, so the old task keeps writing into the old object.
	 */
	public PlaylistManager m3uState = new PlaylistManager();
	/**
	 * pipMode, timeshiftMode, timeshiftActive and subtitlesMode decide how notifyPlayerEvent logs
	 * and forwards events; for forwarding, the timeshift flags win over pipMode, which wins over
	 * subtitlesMode.
	 */
	public boolean pipMode;
	public boolean timeshiftMode;
	public boolean timeshiftActive;
	public boolean subtitlesMode;
	public int mediaMode;
	/**
	 * Null until setVideoSize runs; getScreenWidth and getScreenHeight fall back to playerSettings
	 * while these are null.
	 */
	public Integer videoWidth;
	public Integer videoHeight;
	/**
	 * Layout mode read by updateAspectRatio: 0 fits by the video's aspect ratio, and 1 to 9 select
	 * the cases traced there.
	 */
	public int aspectMode = 0;
	public MediaTitles currentEntry;
	public M3uBuildTask m3uTask;
	public String m3uSourceUrl;
	/**
	 * Static, so it is shared by every engine; savePosition keys it by the placeholder-resolved
	 * URL and stores the float from getPosition.
	 */
	public static HashMap savedPositions = new HashMap();
	/**
	 * Set by an ERROR event and cleared by PLAYING; while it is set, notifyPlayerEvent drops
	 * STOPPED events.
	 */
	public boolean errorState;

	public WeakReference<Context> contextRef;
	public PlayerListener listener;
	public PlayerState playerSettings;
	/**
	 * Non-null from the moment stopMedia starts a StopPlaybackTask until that task's
	 * onPostExecute; while it is set, stopMedia starts no second task.
	 */
	public StopPlaybackTask stopTask;
	/**
	 * Case-insensitive substring test: "Deutsch AC3" against ["german","deutsch"] matches on the
	 * second keyword. A null str or an empty list gives false.
	 */
	public static boolean matchesAnyKeyword(String str, ArrayList<String> keywordList) {
		for (String keyword : keywordList) {
			if (str != null && str.toLowerCase().contains(keyword.toLowerCase()))
				return true;
		}
		return false;
	}


	public PlaybackEngine(BasePlayerActivity activity)
	{
		if (activity != null)
			new WeakReference<BasePlayerActivity>(activity);
	}

	/**
	 * Back-end hooks. The shared code below uses the surface, size and aspect hooks for layout,
	 * the track hooks for choosing defaults, and releaseResources/releasePlayer for stopping.
	 */
	public abstract String getMediaDescription();
	public abstract boolean isSeekable();
	@Override
	public abstract boolean isPlaying();
	public abstract boolean isPaused();
	public abstract long getTimeshiftDuration();
	public abstract int getVideoHeight();
	public abstract int getVideoWidth();
	public abstract void initPlayer(Context con, PlayerState s, PlayerListener playerEventHandler);
	public abstract float getPosition();
	public abstract long getDuration();
	public abstract void setVolumeLevel(int level);
	public abstract Integer getSelectedSubtitle();
	public abstract boolean setSubtitleTrack(int id);
	public abstract ArrayList<IndexedLabel> getSubtitleTracks();
	public abstract ArrayList<IndexedLabel> getAudioTracks();
	public abstract Integer getAudioTrackId();
	public abstract void seekToSecond(int seconds);
	public abstract void setMuted(boolean muted);
	public abstract void seekTo(long pos);
	public abstract void setTrackAndPosition(int trackId, boolean toggleMute, long position);
	public abstract void startPlayback();
	@Override
	public abstract void pause();
	public abstract int getVolumeLevel();
	public abstract void setTimeshiftPosition(long pos, float buffer);
	public abstract boolean setPaused(boolean pause);
	public abstract int getBufferSize();
	public abstract String getAppName();
	public abstract int getVideoCountX();
	public abstract void releaseResources();
	public abstract double getAspectRatio();
	public abstract void releasePlayer(boolean isFullStop);
	public abstract int getSubtitleTrack();
	public abstract int getCurrentIndex();
	public abstract float getFrameRate();
	public abstract boolean selectTrack(int trackIndex);
	public abstract void applyVideoSize(int width, int height);
	public abstract void applyMatchSize(int width, int height);
	public abstract boolean isInitialized();
	public abstract boolean isReady();
	public abstract void onStopFinished();
	public abstract void onPlaybackReady();
	public abstract SurfaceView getSurfaceView();
	public abstract View getSurfaceOverlay();
	public abstract String getCurrentAudioName();
	public abstract void logDebug(String message);
	@Override
	public abstract void start();

	/**
	 * Rewrites mediaUrl in place and returns it, so a second call finds no placeholders and
	 * returns the same string. Each random value is nextInt(99999999) + 10000000, which lies
	 * between 10000000 and 109999998. Both app placeholders get getAppName(). A null mediaUrl is
	 * returned unchanged.
	 */
	public final String resolveUrlPlaceholders()
	{
		if (mediaUrl != null)
		{
			int psid = new Random().nextInt(99999999) + 10000000;
			int targetopt = new Random().nextInt(99999999) + 10000000;
			mediaUrl = mediaUrl.replace("{PSID}", String.valueOf(psid));
			mediaUrl = mediaUrl.replace("{TARGETOPT}", String.valueOf(targetopt));
			mediaUrl = mediaUrl.replace("{APP_DOMAIN}", getAppName());
			mediaUrl = mediaUrl.replace("{APP_NAME}", getAppName());
		}
		return mediaUrl;
	}

    /**
     * Prefers the height stored by setVideoSize; only while that is null does it read
     * playerSettings, which must then be non-null.
     */
    public final int getScreenHeight()
    {
        Integer value = videoHeight;
        return value == null ? playerSettings.screenHeight : value;
    }

    /**
     * Without a stored width, playerSettings.selectedTrack is used unless it is -1, in which case
     * screenWidth is used.
     */
    public final int getScreenWidth()
    {
        Integer value = videoWidth;
        if (value == null)
            return playerSettings.selectedTrack == -1 ? playerSettings.screenWidth : playerSettings.selectedTrack;
        return value;
    }

    /**
     * True only when width exceeds height, so 1920x1080 gives true and a square area gives false;
     * updateAspectRatio uses it to gate modes 8 and 9.
     */
    public final boolean isScaledDown()
    {
        return getScreenWidth() > getScreenHeight();
    }

	/**
	 * Needs contextRef to hold a live Context for getString. For a NativePlayer, the bracketed
	 * language codes are mapped first, and a label containing "(cea-608)" is replaced as a whole
	 * by the teletext string. Other engines get English words replaced, brackets turned into
	 * parentheses and "???" removed.
	 */
	public final String localizeSubtitle(String subTitle)
	{
		if (subTitle == null)
			return subTitle;

		if (this instanceof NativePlayer)
		{
			subTitle = localizeAudioLanguage(subTitle);

			if (subTitle.contains("(cea-608)"))
				subTitle = contextRef.get().getString(R.string.teletext_subtitles);

			subTitle = subTitle.replace("(dvbsubs)", "DVB");
			subTitle = subTitle.replace( "- (", "(");
		}
		else
		{
			subTitle = subTitle.replace("subtitles", contextRef.get().getString(R.string.subtitles));
			subTitle = subTitle.replace("hearing impaired", "SDH");
			subTitle = subTitle.replace("Disable", contextRef.get().getString(R.string.disable_subtitles));
			subTitle = subTitle.replace("German", contextRef.get().getString(R.string.audio_german));
			subTitle = subTitle.replace("English", contextRef.get().getString(R.string.audio_english));
			subTitle = subTitle.replace("French", contextRef.get().getString(R.string.audio_french));
			subTitle = subTitle.replace("Portuguese", contextRef.get().getString(R.string.audio_portuguese));
			subTitle = subTitle.replace("Polish", contextRef.get().getString(R.string.audio_polish));
			subTitle = subTitle.replace("[", "(");
			subTitle = subTitle.replace("]", ")");
			subTitle = subTitle.replace("(???)", "");
			subTitle = subTitle.replace("???", "");

			// Drops a trailing dash together with the character before it: in "abc -" the dash is
			// at index 4, so substring(0, 3) gives "abc".
			if (subTitle.trim().endsWith("-"))
				subTitle = subTitle.substring(0, subTitle.lastIndexOf("-") - 1);

			if (subTitle.contains("Teletext"))
			{
				// Keeps the text from the last dash onward, so "Teletext - x" becomes the teletext
				// string followed by " - x".
				if (subTitle.contains("-"))
					subTitle = contextRef.get().getString(R.string.teletext_subtitles) + " " + subTitle.substring(subTitle.lastIndexOf("-"));
				else
					subTitle = contextRef.get().getString(R.string.teletext_subtitles);
			}

			// Tidies the spacing left by the earlier replacements: "abc - (x)" becomes "abc (x)".
			subTitle = subTitle.replace("- (", "(");
		}
		return subTitle;
	}

	/**
	 * Does nothing without a listener. Every event is logged with a mode tag before the filtering
	 * below.
	 */
	public final void notifyPlayerEvent(PlayerEvent event)
	{
		if (listener != null)
		{
			if (pipMode)
				logDebug("------- mediaPlayer PiP EVENT: " + event + " ------------------");
			else if (timeshiftMode)
				logDebug("------- mediaPlayer Timeshift EVENT: " + event + " ------------------");
			else if (timeshiftActive)
				logDebug("------- mediaPlayer Timeshift EVENT: " + event + " ------------------");
			else if (subtitlesMode)
				logDebug("------- mediaPlayer Subtitles EVENT: " + event + " ------------------");
			else
				logDebug("------- mediaPlayer EVENT: " + event + " ------------------");

			// errorState is updated before forwarding, so after an ERROR a following STOPPED is
			// swallowed in every mode until a PLAYING clears the flag.
			if (PlayerEvent.ERROR.equals(event))
				errorState = true;
			else if (PlayerEvent.PLAYING.equals(event))
				errorState = false;
			else if (PlayerEvent.STOPPED.equals(event) && errorState)
				return;

			// Timeshift forwards everything. PiP maps ERROR and END_REACHED to ERROR_PIP, PLAYING
			// to PLAYING_PIP and RELEASE_COMPLETE to RELEASE_COMPLETE_PIP, and drops the rest.
			// Subtitles mode forwards only PLAYING, as PLAYING_SUBTITLES.
			if (timeshiftMode || timeshiftActive)
				listener.onEvent(event);
			else if (pipMode)
			{
				if (PlayerEvent.ERROR.equals(event) || PlayerEvent.END_REACHED.equals(event))
					listener.onEvent(PlayerEvent.ERROR_PIP);
				else if (PlayerEvent.PLAYING.equals(event))
					listener.onEvent(PlayerEvent.PLAYING_PIP);
				else if (PlayerEvent.RELEASE_COMPLETE.equals(event))
					listener.onEvent(PlayerEvent.RELEASE_COMPLETE_PIP);
			}
			else if (subtitlesMode)
			{
				if (PlayerEvent.PLAYING.equals(event))
					listener.onEvent(PlayerEvent.PLAYING_SUBTITLES);
			}
			else
			{
				if (listener != null)
					listener.onEvent(event);
			}
		}
	}

	/**
	 * Replaces bracketed, case-sensitive language codes with localized names; for example "AAC
	 * [deu]" becomes "AAC " plus the German string, and "[null]" is removed. audioTrack must be
	 * non-null and contextRef must hold a Context.
	 */
	public final String localizeAudioLanguage(String audioTrack)
	{
		audioTrack = audioTrack.replace("[deu]", contextRef.get().getString(R.string.audio_german));
		audioTrack = audioTrack.replace("[de]", contextRef.get().getString(R.string.audio_german));
		audioTrack = audioTrack.replace("[ger]", contextRef.get().getString(R.string.audio_german));
		audioTrack = audioTrack.replace("[eng]", contextRef.get().getString(R.string.audio_english));
		audioTrack = audioTrack.replace("[en]", contextRef.get().getString(R.string.audio_english));
		audioTrack = audioTrack.replace("[nar]", contextRef.get().getString(R.string.audio_impaired));
		audioTrack = audioTrack.replace("[mis]", contextRef.get().getString(R.string.audio_impaired));
		audioTrack = audioTrack.replace("[mul]", contextRef.get().getString(R.string.audio_multi));
		audioTrack = audioTrack.replace("[und]", contextRef.get().getString(R.string.audio_multi));
		audioTrack = audioTrack.replace("[???]", contextRef.get().getString(R.string.audio_multi));
		audioTrack = audioTrack.replace("[fre]", contextRef.get().getString(R.string.audio_french));
		audioTrack = audioTrack.replace("[fr]", contextRef.get().getString(R.string.audio_french));
		audioTrack = audioTrack.replace("[fra]", contextRef.get().getString(R.string.audio_french));
		audioTrack = audioTrack.replace("[pol]", contextRef.get().getString(R.string.audio_polish));
		audioTrack = audioTrack.replace("[pl]", contextRef.get().getString(R.string.audio_polish));
		audioTrack = audioTrack.replace("[por]", contextRef.get().getString(R.string.audio_portuguese));
		audioTrack = audioTrack.replace("[pt]", contextRef.get().getString(R.string.audio_portuguese));
		audioTrack = audioTrack.replace("[spa]", contextRef.get().getString(R.string.audio_spanish));
		audioTrack = audioTrack.replace("[es]", contextRef.get().getString(R.string.audio_spanish));
		audioTrack = audioTrack.replace("[cze]", contextRef.get().getString(R.string.audio_czech));
		audioTrack = audioTrack.replace("[cz]", contextRef.get().getString(R.string.audio_czech));
		audioTrack = audioTrack.replace("[slo]", contextRef.get().getString(R.string.audio_slovak));
		audioTrack = audioTrack.replace("[sl]", contextRef.get().getString(R.string.audio_slovak));
		audioTrack = audioTrack.replace("[slk]", contextRef.get().getString(R.string.audio_slovak));
		audioTrack = audioTrack.replace("[fin]", contextRef.get().getString(R.string.audio_finish));
		audioTrack = audioTrack.replace("[fin]", contextRef.get().getString(R.string.audio_finish));
		audioTrack = audioTrack.replace("[fi]", contextRef.get().getString(R.string.audio_finish));
		audioTrack = audioTrack.replace("[mk]", contextRef.get().getString(R.string.audio_macedonian));
		audioTrack = audioTrack.replace("[hbs-hrv]", contextRef.get().getString(R.string.audio_croatian));
		audioTrack = audioTrack.replace("[sv]", contextRef.get().getString(R.string.audio_swedish));
		audioTrack = audioTrack.replace("[da]", contextRef.get().getString(R.string.audio_danish));
		audioTrack = audioTrack.replace("[no]", contextRef.get().getString(R.string.audio_norwegian));
		audioTrack = audioTrack.replace("[ro]", contextRef.get().getString(R.string.audio_romenian));
		audioTrack = audioTrack.replace("[org]", contextRef.get().getString(R.string.audio_original));
		audioTrack = audioTrack.replace("[qaa]", contextRef.get().getString(R.string.audio_original));
		audioTrack = audioTrack.replace("[el]", contextRef.get().getString(R.string.audio_greek));
		audioTrack = audioTrack.replace("[et]", contextRef.get().getString(R.string.audio_estonian));
		audioTrack = audioTrack.replace("[null]", "");

		return audioTrack;
	}

	/**
	 * Computes a surface size and one of four layout shapes (fill both, fill width, fill height or
	 * fixed size), applies them to the surface and its overlay, then reports the size to the back
	 * end. The video's aspect ratio comes from getAspectRatio, not from w and h.
	 */
	public void updateAspectRatio()
	{
		logDebug("ASPECT: Current Ratio: " + aspectMode + " PiP: " + pipMode);

		View surfaceView = getSurfaceView();

		if (surfaceView == null)
			return;

		boolean matchParentW = false;
		boolean matchParentH = false;

		int w = this.getVideoWidth();
		int h = this.getVideoHeight();
		int pw = this.getScreenWidth();
		int ph = this.getScreenHeight();

		// Starts at the video size; unrecognised non-zero modes such as 10 enter the mode branch,
		// match no case, and end as a fixed surface of the video size.
		int surface_width = w, surface_height = h;

		// a1 is the ratio of the display area, used to choose whether width or height is the
		// limiting side.
		double a1 = (double) pw / (double) ph;
		double a2 = (double) this.getAspectRatio();

		logDebug("ASPECT: Display Aspect Ratio: " + a1);
		logDebug("ASPECT: Display Screen Width: " + pw);
		logDebug("ASPECT: Display Screen Height: " + ph);
		logDebug("ASPECT: Display Width: " + w);
		logDebug("ASPECT: Display Height: " + h);

		// In PiP the whole area goes straight to applyVideoSize and the layout params are left
		// untouched.
		if (pipMode)
		{
			applyVideoSize(pw, ph);
			return;
		}
		else if ((w == pw && h == ph))
		{
			matchParentW = true;
			matchParentH = true;
		}
		// Modes 8 and 9 only apply while the screen is wider than high
		else if (this.aspectMode != 0 && (this.isScaledDown() || this.aspectMode != 9 && this.aspectMode != 8))
		{
			// Mode 1 fills the width and derives the height: pw 1920 with a2 2.0 gives a height of
			// 960.
			if (this.aspectMode == 1)
			{
				surface_width = pw;
				surface_height = (int) ((double) pw / a2);
				matchParentW = true;
			}
			else if (this.aspectMode == 2)
			{
				surface_height = ph;
				surface_width = (int) ((double) ph * a2);
				matchParentH = true;
			}
			else if (this.aspectMode == 3 || (this.isScaledDown() && this.aspectMode == 8))
			{
				matchParentW = true;
				matchParentH = true;
				surface_width = pw;
				surface_height = ph;
			}
			else if (this.aspectMode == 4)
			{
				if (a1 < 1.7777777777777777D)
				{
					surface_width = pw;
					surface_height = (int) ((double) pw / 1.7777777777777777D);
					matchParentW = true;
				}
				else
				{
					surface_height = ph;
					surface_width = (int) ((double) ph * 1.7777777777777777D);
					matchParentH = true;
				}
			}
			else if (this.aspectMode == 5)
			{
				if (a1 < 1.3333333333333333D)
				{
					surface_width = pw;

					surface_height = (int) ((double) pw / 1.3333333333333333D);

					if (this instanceof VlcPlayer)
						surface_height = ph;

					matchParentW = true;
				}
				else
				{
					surface_height = ph;
					surface_width = (int) ((double) ph * 1.3333333333333333D);

					if (this instanceof VlcPlayer)
						surface_width = pw;

					matchParentH = true;
				}
			}
			else if (this.aspectMode == 6)
			{
				surface_width = getVideoWidth();
				surface_height = getVideoHeight();
			}
			else if (this.aspectMode == 7 || (this.aspectMode == 9 && this.isScaledDown()))
			{
				matchParentW = true;
				matchParentH = true;
			}
		}
		else
		{
			// Mode 0, and modes 8 or 9 when the area is not wider than high: fit by a2. On
			// 1920x1080 (1.78) with a2 2.35, width is limiting and the height is 1920 / 2.35 =
			// 817.
			if (a1 < a2)
			{
				surface_width = pw;
				surface_height = (int) ((double) pw / a2);
				matchParentW = true;
			}
			else
			{
				surface_height = ph;
				surface_width = (int) ((double) ph * a2);
				matchParentH = true;
			}
		}

		// With a zero video height, modes other than 1 and 2 fill both sides. In all modes the
		// size becomes the whole display area, so mode 1 ends as match width with height ph.
		if (getVideoHeight() == 0)
		{
			if (this.aspectMode != 1 && this.aspectMode != 2)
			{
				logDebug("Video height was 0. MatchXMatch");
				matchParentW = true;
				matchParentH = true;
			}

			surface_width = pw;
			surface_height = ph;
		}

		// Every shape is centred in a RelativeLayout parent, and the overlay gets the same params
		// so it stays aligned with the surface.
		if (matchParentW && matchParentH)
		{
			logDebug("ASPECT: Setting surface frame to MatchXMatch");
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			surfaceView.setLayoutParams(rl);

			if (getSurfaceOverlay() != null)
				getSurfaceOverlay().setLayoutParams(rl);
		}
		else if (matchParentW)
		{
			logDebug("ASPECT: Setting surface frame to MatchX" + surface_height);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, surface_height);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			surfaceView.setLayoutParams(rl);

			if (getSurfaceOverlay() != null)
				getSurfaceOverlay().setLayoutParams(rl);
		}
		else if (matchParentH)
		{
			logDebug("ASPECT: Setting surface frame to " + surface_width + "XMatch");

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(surface_width, ViewGroup.LayoutParams.MATCH_PARENT);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			surfaceView.setLayoutParams(rl);

			if (getSurfaceOverlay() != null)
				getSurfaceOverlay().setLayoutParams(rl);
		}
		else
		{
			logDebug("ASPECT: Setting surface frame to " + surface_width + "x" + surface_height);

			surfaceView.getLayoutParams().width = surface_width;
			surfaceView.getLayoutParams().height = surface_height;

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(surface_width, surface_height);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			surfaceView.setLayoutParams(rl);

			if (getSurfaceOverlay() != null)
				getSurfaceOverlay().setLayoutParams(rl);
		}

		// Tells the back end the final size, using the same mode test as the fill case above.
		if (this.aspectMode == 7 || (this.aspectMode == 9 && this.isScaledDown()))
			applyMatchSize(surface_width, surface_height);
		else
			applyVideoSize(surface_width, surface_height);
	}

	/**
	 * Skipped without a listener or in subtitles mode. The first resolveUrlPlaceholders call
	 * rewrites mediaUrl, so the logged and stored keys are the same string; the position is also
	 * passed to listener.onScale.
	 */
	public final void savePosition()
	{
		if (this.listener != null && !subtitlesMode)
		{
			logDebug("POS: Saving movie position " + getPosition() + " for " + resolveUrlPlaceholders());
			savedPositions.put(resolveUrlPlaceholders(), getPosition());
			this.listener.onScale(getPosition());
		}
	}

	/**
	 * onLog and logError forward to the listener and are dropped when none is set.
	 */
	public void onLog(String s)
	{
		if (this.listener != null)
			this.listener.onLog(s);
	}

	public void logError(String s)
	{
		if (this.listener != null)
			this.listener.error(s);
	}

	/**
	 * Builds a new executor on every call: core 1, maximum 2, a fair queue of 2. Each caller here
	 * submits one task to it, and allowCoreThreadTimeOut lets the idle thread end after a minute.
	 */
	private static ThreadPoolExecutor newTaskExecutor()
	{
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(2, true));
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * Returns {skipM3u, m3uStarted}; the first is true when the caller asked to skip playlist
	 * handling or when a playlist task was just started.
	 */
	public final boolean[] setMediaSource(String mediaUrl, boolean skipM3u, String urlSuffix, boolean openTask, int mode, boolean encode)
	{
		onLog("Media URL: " + mediaUrl + " - " + skipM3u + " - " + urlSuffix + " - " + openTask + " - " + mode);

		this.mediaUrl = mediaUrl;
		this.live = openTask;
		this.mediaMode = mode;
		this.urlSuffix = urlSuffix;
		boolean m3uStarted = false;

		// Unless skipping, the playlist state is reset. A running task is cancelled and given up
		// together with its PlaylistManager, and since a cancelled AsyncTask does not run
		// onPostExecute, it cannot overwrite mediaUrl later.
		if (!skipM3u)
		{
			m3uSourceUrl = null;

			if (m3uTask != null)
			{
				m3uTask.cancel(true);
				m3uTask = null;
				this.m3uState = new PlaylistManager();
			}

			this.m3uState.entries.clear();
			this.m3uState.done = false;
		}

		// Any URL containing ".m3u", in any case, is treated as a playlist, except on a
		// NativePlayer.
		if (!skipM3u && this.mediaUrl != null && this.mediaUrl.toLowerCase().contains(".m3u") && !(this instanceof NativePlayer))
		{
			this.m3uSourceUrl = mediaUrl;

			if (m3uTask != null)
				m3uTask.cancel(true);

			// The task gets the URL before the encode step below, while mediaUrl keeps the input
			// until onPostExecute replaces it.
			m3uTask = new M3uBuildTask(this, m3uState, this.mediaUrl, urlSuffix);
			m3uTask.executeOnExecutor(newTaskExecutor());

			skipM3u = true;
			m3uStarted = true;
		}
		else
		{
			if (this.mediaUrl == null || this.mediaUrl.length() == 0)
				this.mediaUrl = mediaUrl;

			if (this.mediaUrl != null && this.mediaUrl.toLowerCase().contains(".ts:"))
				this.mediaUrl = this.mediaUrl.substring(0, this.mediaUrl.toLowerCase().lastIndexOf(".ts:") + 3);

			if (urlSuffix != null && this.mediaUrl != null && this.mediaUrl.endsWith(":" + urlSuffix))
				this.mediaUrl = this.mediaUrl.substring(0, this.mediaUrl.lastIndexOf(":" + urlSuffix));
		}

		// Encodes only when decoding would change nothing, so an already percent-encoded URL is
		// not encoded twice. The listed characters stay literal, while a space becomes %20.
		if (encode && this.mediaUrl != null && this.mediaUrl.equals(Uri.decode(this.mediaUrl)))
			this.mediaUrl = Uri.encode(this.mediaUrl, ":/?=@&,");

		return new boolean[]{skipM3u, m3uStarted};
	}

	/**
	 * Never skips playlist handling and never encodes; changeEntry is stored as the live flag.
	 */
	public final boolean[] setMediaSourceSimple(String mediaUrl,
											 String urlSuffix,
											 int mode,
											 boolean changeEntry)
	{
		return setMediaSource(mediaUrl, false, urlSuffix, changeEntry, mode, false);
	}

	public final void setMediaMode(int mode)
	{
		this.mediaMode = mode;
	}

	/**
	 * Downloads and parses a playlist off the UI thread, then on the UI thread installs the chosen
	 * entry as the engine's current entry and mediaUrl.
	 */
	public static final class M3uBuildTask extends AsyncTask<Void, Void, Void>
	{
		public final PlaylistManager playlist;
		public final PlaybackEngine engine;
		public String url;
		public String suffix;
		public MediaTitles result;

		public M3uBuildTask(PlaybackEngine engine, PlaylistManager playlist, String url, String suffix)
		{
			this.engine = engine;
			this.playlist = playlist;
			this.url = url;
			this.suffix = suffix;
		}

		@Override
		public final void onPreExecute()
		{
		}

		@Override
		public final Void doInBackground(Void... params)
		{
			engine.logDebug("M3U: Build list for " + this.url);

			String url = this.url;
			String suffix = this.suffix;

			// Requires the engine to be an AbstractMediaPlayer, or the cast throws a
			// ClassCastException.
			playlist.logger = (AbstractMediaPlayer) engine;
			playlist.errorCount = 0;
			engine.onLog("Decoding M3U: " + url);
			playlist.entries.clear();

			// Decoding and unwrapping run only for the listed prefixes or an embedded ":http" or
			// ":rts"; any exception here is logged and url keeps the last value it reached.
			if (url != null && (url.startsWith("4097") || url.startsWith("http") || url.startsWith("rts")
					|| url.startsWith("rtm") || url.contains(":http") || url.contains(":rts")))
			{
				try
				{
					// A URL starting with "4097" has its first 23 characters dropped before URL
					// decoding.
					if (url.startsWith("4097"))
						url = URLDecoder.decode(url.substring(23), "UTF-8");
					else
						url = URLDecoder.decode(url, "UTF-8");

					if (url.contains(":http"))
						url = url.substring(url.indexOf(":http") + 1);
					else if (url.contains(":rts"))
						url = url.substring(url.indexOf(":rts") + 1);

					if (url.contains(".ts:"))
						url = url.substring(0, url.lastIndexOf(".ts:") + 3);
				}
				catch (Exception e)
				{
					playlist.logger.onLog("getIPTVURL Error" + e.getMessage());
				}
			}

			// Drop a trailing ":name" after the playlist extension
			if (url.lastIndexOf(":") > url.toLowerCase().lastIndexOf(".m3u"))
				url = url.substring(0, url.lastIndexOf(":"));

			BufferedInputStream stream = null;
			MediaTitles entry = null;
			boolean failed = false;

			try
			{
				// A null stream counts an error and leaves entries empty, so the fallback below
				// usually supplies the entry.
				stream = playlist.downloadFile(url);

				if (stream != null)
				{
					M3uParser parser = new M3uParser();
					playlist.entries = parser.parse(stream, null, null, suffix);

					// Not a playlist: play the URL itself as the only entry
					if (parser.mediaSequenceSeen)
					{
						playlist.entries.clear();
						MediaTitles single = new MediaTitles();
						single.secondaryTitle = suffix;
						single.setTitle(suffix);
						single.url = url;
						playlist.entries.add(single);
					}
				}
				else
				{
					engine.logError("Exception buildM3UListAndGetFirstEntry empty result");
					playlist.errorCount++;
				}
			}
			catch (Exception e)
			{
				engine.logError("Exception buildM3UListAndGetFirstEntry 1 " + e.getMessage());
				entry = new MediaTitles();
				entry.secondaryTitle = suffix;
				entry.url = url;
				failed = true;
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (Exception e)
					{
					}
				}
			}

			// Otherwise the playlist's current entry is used, or a fallback entry built from the
			// URL when there is none, so result is never null after this method.
			if (!failed)
			{
				entry = playlist.getCurrentEntry();

				if (entry == null)
				{
					engine.logDebug("M3U Using fallback " + url);
					entry = new MediaTitles();
					entry.secondaryTitle = suffix;
					entry.url = url;
				}
			}

			result = entry;

			engine.logDebug("M3U: Build list finished, first entry: " + (result != null ? result.url : ""));

			return null;
		}

		@Override
		public final void onPostExecute(Void nothing)
		{
			engine.onLog("M3U: BuildM3UAsyncTask finished " + (result != null ? result.url : ""));

			engine.m3uTask = null;

			engine.currentEntry = result;

			if (result != null)
			{
				engine.mediaUrl = result.url;
				engine.notifyPlayerEvent(PlayerEvent.M3U_EVENT_CHANGED);
			}
		}
	}

	/**
	 * Off the UI thread it calls releaseResources and then releasePlayer(false); on the UI thread
	 * it clears stopTask, calls onStopFinished and raises RELEASE_COMPLETE.
	 */
	public static final class StopPlaybackTask extends AsyncTask<Void, Void, Void>
	{
		public final PlaybackEngine engine;

		/**
		 * The argument must be a NullPlayer that is also a PlaybackEngine, or the cast fails.
		 */
		public StopPlaybackTask(NullPlayer engine)
		{
			super();
			this.engine = (PlaybackEngine) engine;
		}

		@Override
		public final void onPreExecute()
		{
		}

		@Override
		public final Void doInBackground(Void... params)
		{
			engine.releaseResources();
			engine.releasePlayer(false);

			return null;
		}

		@Override
		public final void onPostExecute(Void varToResolve)
		{
			engine.onLog("AsyncTask: StopAsyncTask FINISHED");
			engine.stopTask = null;
			engine.onStopFinished();
			engine.notifyPlayerEvent(PlayerEvent.RELEASE_COMPLETE);
		}
	}

	/**
	 * A no-op when both sizes match the stored ones; the first call always stores them and runs
	 * the layout.
	 */
	public final void setVideoSize(int videoWidth, int videoHeight)
	{
		if (this.videoWidth != null && this.videoWidth == videoWidth && this.videoHeight != null && this.videoHeight == videoHeight)
			return;

		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.updateAspectRatio();
	}

	/**
	 * A NativePlayer is released synchronously; running off the main thread is only logged, and
	 * RELEASE_COMPLETE is raised at once. Other engines start a StopPlaybackTask unless one is
	 * still pending, in which case the call does nothing.
	 */
	public final void stopMedia(boolean asyncTask, boolean repeatCall)
	{
		if (this instanceof NativePlayer)
		{
			if (Looper.myLooper() != Looper.getMainLooper())
				this.logError("stopMediaAsync for ExoPlayer not in UI thread");

			this.releaseResources();
			this.releasePlayer(true);
			this.notifyPlayerEvent(PlayerEvent.RELEASE_COMPLETE);
		}
		else
		{
			if (stopTask == null)
			{
				stopTask = new StopPlaybackTask((NullPlayer) this);
				stopTask.executeOnExecutor(newTaskExecutor());

				// With asyncTask set, the wait is at most 30 tries of 100 ms, about 3 seconds; a
				// timeout throws, is caught and counts down.
				int waitCount = 30;

				if (asyncTask)
				{
					// Waits for the background release itself, not for onPostExecute, which cannot run while the UI thread waits here
					while (stopTask != null && waitCount > 0)
					{
						try
						{
							stopTask.get(100, TimeUnit.MILLISECONDS);
							break;
						}
						catch (Exception e)
						{
						}
						waitCount--;
					}

					// Runs after the wait even when it timed out.
					this.releasePlayer(repeatCall);
				}
			}
		}
	}

	public final void checkSettings()
	{
	}

	/**
	 * Returns null unchanged. For a NativePlayer, a "[mul]" track on a matching channel is renamed
	 * to clear voice before localizeAudioLanguage runs, since that step would otherwise turn
	 * "[mul]" into the multi-language string.
	 */
	public final String localizeAudioTrack(String audioTrack, String channelName)
	{
		if (audioTrack == null)
			return audioTrack;

		if (this instanceof NativePlayer)
		{
			audioTrack = audioTrack.replace("(LATM)", "LATM");

			if (audioTrack.contains("[mul]") && isPublicBroadcaster(channelName))
				audioTrack = audioTrack.replace("[mul]", contextRef.get().getString(R.string.audio_clear_voice));

			if (audioTrack.toLowerCase().contains("[klare sprache]"))
				audioTrack = audioTrack.replace("[klare sprache]", contextRef.get().getString(R.string.audio_clear_voice));

			if (audioTrack.toLowerCase().contains("klare sprache"))
				audioTrack = audioTrack.replace("klare sprache", contextRef.get().getString(R.string.audio_clear_voice));

			audioTrack = localizeAudioLanguage(audioTrack);
			audioTrack = audioTrack.replace("mpeg-L2", "MPEG2");
			audioTrack = audioTrack.replace("ac3", "Dolby Digital AC3");
			audioTrack = audioTrack.replace("[qks]", contextRef.get().getString(R.string.audio_clear_voice));
		}
		else
		{
			// Other engines get English phrases replaced and brackets removed, and "qab" and "qac"
			// become track 1 and track 2.
			audioTrack = audioTrack.replace("clean effects - ", "");
			audioTrack = audioTrack.replace("German", contextRef.get().getString(R.string.audio_german));
			audioTrack = audioTrack.replace("English", contextRef.get().getString(R.string.audio_english));
			audioTrack = audioTrack.replace("French", contextRef.get().getString(R.string.audio_french));
			audioTrack = audioTrack.replace("Polish", contextRef.get().getString(R.string.audio_polish));
			audioTrack = audioTrack.replace("Portuguese", contextRef.get().getString(R.string.audio_portuguese));
			audioTrack = audioTrack.replace("[NAR]", contextRef.get().getString(R.string.audio_impaired));
			audioTrack = audioTrack.replace("[nar]", contextRef.get().getString(R.string.audio_impaired));
			audioTrack = audioTrack.replace("Audio description for the visually impaired", contextRef.get().getString(R.string.audio_impaired));
			audioTrack = audioTrack.replace("Clean audio for the hearing impaired", contextRef.get().getString(R.string.audio_clear_voice));
			audioTrack = audioTrack.replace("Disable", contextRef.get().getString(R.string.disable_audio));
			audioTrack = audioTrack.replace("Track", contextRef.get().getString(R.string.audio_track));
			audioTrack = audioTrack.replace("[", "");
			audioTrack = audioTrack.replace("]", "");
			audioTrack = audioTrack.replace("qab", contextRef.get().getString(R.string.audio_track) + " 1");
			audioTrack = audioTrack.replace("qac", contextRef.get().getString(R.string.audio_track) + " 2");
			audioTrack = audioTrack.replace("(???)", "");
			audioTrack = audioTrack.replace("???", "");

			// A "mul" track of these broadcasters is shown as clear voice
			if (audioTrack.endsWith("- mul"))
			{
				if (isPublicBroadcaster(channelName))
					audioTrack = audioTrack.replace("- mul", " - " + contextRef.get().getString(R.string.audio_clear_voice));
				else
					audioTrack = audioTrack.replace("- mul", "- multi");
			}

			// Same trailing-dash trim as in localizeSubtitle: "abc -" becomes "abc".
			if (audioTrack.trim().endsWith("-"))
				audioTrack = audioTrack.substring(0, audioTrack.lastIndexOf("-") - 1);
		}

		return audioTrack;
	}

	/**
	 * Substring tests, so any label containing "nar", "impaired" or "audio description" in any
	 * case counts, as does one holding the localized impaired or clear-voice string. The label
	 * must be non-null.
	 */
	public final boolean isAudioImpaired(String audioTrack)
	{
		return audioTrack.toLowerCase().contains("nar") || audioTrack.toLowerCase().contains("impaired")
				|| audioTrack.toLowerCase().contains("audio description")
				|| audioTrack.contains(contextRef.get().getString(R.string.audio_impaired))
				|| audioTrack.contains(contextRef.get().getString(R.string.audio_clear_voice));
	}

	/**
	 * Case-insensitive test for either of two channel-name substrings; a null name gives false.
	 */
	public static boolean isPublicBroadcaster(String channelName)
	{
		return channelName != null && (channelName.toLowerCase().contains("zdf") || channelName.toLowerCase().contains("3sat"));
	}

	/**
	 * Returns a track index or -1. languageIndex 0 accepts any label; 1 to 15 select keyword lists
	 * matched as case-insensitive substrings, and any other value gives an empty list, so no label
	 * matches.
	 */
	public final int findDefaultTrack(int languageIndex, boolean avoidImpaired, boolean preferDolby, boolean subtitles, boolean useClearAudio)
	{
		ArrayList<String> defaultAudioValues = new ArrayList<>();

		if (languageIndex == 1)
		{
			defaultAudioValues.add("german");
			defaultAudioValues.add("deutsch");
			defaultAudioValues.add("allem");
		}
		else if (languageIndex == 2)
		{
			defaultAudioValues.add("english");
			defaultAudioValues.add("englisch");
			defaultAudioValues.add("anglais");
			defaultAudioValues.add("orig");
			defaultAudioValues.add("org");
			defaultAudioValues.add("original");
		}
		else if (languageIndex == 3)
		{
			defaultAudioValues.add("fran");
			defaultAudioValues.add("fra");
			defaultAudioValues.add("french");
		}
		else if (languageIndex == 4)
		{
			defaultAudioValues.add("ita");
		}
		else if (languageIndex == 5)
		{
			defaultAudioValues.add("fin");
		}
		else if (languageIndex == 6)
		{
			defaultAudioValues.add("pol");
		}
		else if (languageIndex == 7)
		{
			defaultAudioValues.add("span");
			defaultAudioValues.add("es");
		}
		else if (languageIndex == 8)
		{
			defaultAudioValues.add("ces");
			defaultAudioValues.add("cze");
			defaultAudioValues.add("cz");
		}
		else if (languageIndex == 9)
		{
			defaultAudioValues.add("ron");
			defaultAudioValues.add("rum");
		}
		else if (languageIndex == 10)
		{
			defaultAudioValues.add("rus");
			defaultAudioValues.add("ru");
		}
		else if (languageIndex == 11)
		{
			defaultAudioValues.add("nor");
			defaultAudioValues.add("nno");
		}
		else if (languageIndex == 12)
		{
			defaultAudioValues.add("hun");
			defaultAudioValues.add("hu");
			defaultAudioValues.add("hup");
		}
		else if (languageIndex == 13)
		{
			defaultAudioValues.add("dan");
			defaultAudioValues.add("da");
			defaultAudioValues.add("dansk");
		}
		else if (languageIndex == 14)
		{
			defaultAudioValues.add("por");
		}
		else if (languageIndex == 15)
		{
			defaultAudioValues.add("gr");
		}

		// For subtitles: without preferDolby, the first matching label wins. With preferDolby, a
		// matching label containing "DVB" wins, otherwise the last matching track is returned, or
		// -1.
		if (subtitles)
		{
			int backup = -1;
			for (IndexedLabel t : (ArrayList<IndexedLabel>) getSubtitleTracks())
			{
				if (t.label != null && (languageIndex == 0 || matchesAnyKeyword(t.label, defaultAudioValues)))
				{
					if (!preferDolby)
					{
						logDebug("Subtitle track default: " + t.label + " ID: " + t.index);
						return t.index;
					}
					else if (t.label.toUpperCase().contains("DVB"))
					{
						logDebug("Subtitle track default DVB: " + t.label + " ID: " + t.index);
						return t.index;
					}
					else
						backup = t.index;
				}
			}

			logDebug("Subtitle track default fallback: " + backup);
			return backup;
		}
		else
		{
			// Prefer a clear voice track
			if (useClearAudio)
			{
				// Audio order of preference: clear voice, then an impaired track when the current
				// one is impaired, then same-language AC3, same language, any AC3, first
				// non-impaired, and finally -1.
				for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
				{
					boolean cleanAudio = t.label.toLowerCase().contains("qks") || t.label.contains(contextRef.get().getString(R.string.audio_clear_voice));

					if (cleanAudio)
					{
						logDebug("Audio track Clear voice: " + t.label);
						return t.index;
					}
				}
			}

			// Current track is an audio description: keep another one after the first track
			if (!avoidImpaired)
			{
				String currentAudioLanguage = getCurrentAudioName();

				if (currentAudioLanguage != null && isAudioImpaired(currentAudioLanguage))
				{
					// count skips the first list entry: with tracks [A impaired, B impaired], B is
					// returned.
					int count = 0;

					if (preferDolby)
					{
						for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
						{
							if (count > 0 && t.label != null && t.label.contains("AC3") && isAudioImpaired(t.label))
							{
								logDebug("Audio track NAR AC3: " + t.label);
								return t.index;
							}

							count++;
						}
					}

					// Reset for the second pass, which accepts any impaired track after the first,
					// not only AC3 ones.
					count = 0;

					for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
					{
						if (count > 0 && t.label != null && isAudioImpaired(t.label))
						{
							logDebug("Audio track NAR: " + t.label);
							return t.index;
						}

						count++;
					}
				}
			}

			// Same Language and DD
			if (preferDolby)
				for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
					if (t.index != -1 && t.label != null && t.label.contains("AC3") &&
							(languageIndex == 0 || matchesAnyKeyword(t.label, defaultAudioValues))
							&& (!avoidImpaired || !isAudioImpaired(t.label)))
					{
						logDebug("Audio track default: AC3: " + t.label);
						return t.index;
					}

			// Same Language
			for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
				if (t.index != -1 && t.label != null &&
						(languageIndex == 0 || matchesAnyKeyword(t.label, defaultAudioValues))
						&& (!avoidImpaired || !isAudioImpaired(t.label)))
				{
					logDebug("Audio track default: " + t.label);
					return t.index;
				}

			// DD
			if (preferDolby)
				for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
					if (t.index != -1 && t.label != null && t.label.contains("AC3") &&
							(!avoidImpaired || !isAudioImpaired(t.label)))
					{
						logDebug("Audio track default: AC3: " + t.label);
						return t.index;
					}

			// First non impaired
			if (avoidImpaired)
				for (IndexedLabel t : (ArrayList<IndexedLabel>) getAudioTracks())
					if (!isAudioImpaired(t.label))
					{
						logDebug("Audio track default: " + t.label);
						return t.index;
					}

			// No track met any rule.
			return -1;
		}
	}
}
