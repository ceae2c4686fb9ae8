/*
 * Builds and drives the on-screen controls of a video player activity: the top toolbar, the seek
 * or progress bar, the playback and service button bars, the settings panel, swipe volume and
 * brightness, the screen lock and a teletext overlay. Concrete subclasses supply the playback work
 * through the abstract hooks, while this class wires listeners once in onCreate after
 * setContentView and then only toggles views. Timed hiding runs through the single WaitTask held
 * in waitTask, which showOverlay starts, user actions restart and lifecycle callbacks cancel.
 * setProgramInfo fills the shared fields isLiveStream2, startDate, endDate, description and
 * mediaDurationSeconds, and updateSeekBar reads them to choose between a seekable bar driven by
 * player time and a read-only bar over the programme window.
 */
package app.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.core.EpgController;
import app.decor.BaseEventAdapter2;
import app.media.NativePlayer;
import app.teletext.TeletextEntry;
import app.teletext.TeletextState;
import app.teletext.TeletextView;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;
import vlc.player.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;

public abstract class VideoPlayerBase extends BasePlayerActivity {

	public static final int DEFAULT_MODE;

	/**
	 * Programme description from setProgramInfo, stored as an empty string when null;
	 * updateSeekBar shows the info icon only when it has non-blank text, and the info button
	 * copies it into the details panel.
	 */
	public String description;
	/**
	 * isLiveStream2 selects the seekable bar, the playback button bar and picture-in-picture;
	 * teletextVisible2 tracks the page-number keypad; userInteracting is raised while a menu,
	 * panel or seek drag is open and cleared when it ends; swipeActive is set by the first
	 * vertical swipe in modes "1" to "4" and cleared on the next lifting of the finger.
	 */
	public boolean isLiveStream2, teletextVisible2 = false, userInteracting = false, swipeActive;
	/**
	 * Programme window; when both are set, the non-live bar shows elapsed seconds out of the
	 * window length, and the time labels show these times instead of derived minutes.
	 */
	public Date startDate, endDate;
	/**
	 * Last seek bar value dragged by the user, in seconds when the media duration is known and in
	 * percent when it is 0; onStopTrackingTouch turns it into the actual seek.
	 */
	public int seekPosition = 0;
	/**
	 * The one running auto-hide countdown, or null; every path that replaces or stops it cancels
	 * the old one first so two countdowns never post hide runnables for the same activity.
	 */
	public WaitTask waitTask;
	/**
	 * Reused for the drag label: hour and minute are zeroed and the second field gets the raw
	 * progress, which lenient Calendar normalises, so progress 3725 formats as 01:02:05.
	 */
	public final Calendar seekCalendar = Calendar.getInstance();
	
	/**
	 * Chosen by setSwipeMode: the first view's top margin follows the volume, the second's follows
	 * the brightness; either may be null and is then skipped.
	 */
	public View primarySwipeView, secondarySwipeView;
	/**
	 * Refreshed by updateDisplayCutout on API 28 and later and read by updateButtonMargins to
	 * shrink the usable surface width.
	 */
	public DisplayCutout displayCutout;
	/**
	 * True after showControls and false after hideToolbarButtons; a tap that ends while it is true
	 * only hides the overlays instead of opening them.
	 */
	public boolean systemUiVisible = true;
	/**
	 * Receives every touch first in onTouchEvent; when its fling handler reports the gesture as
	 * handled, the rest of the touch handling is skipped.
	 */
	public final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
	/**
	 * Start of the current move; touchStartY is moved to the finger after each swipe step, so
	 * every further 30 px of vertical travel gives one more step.
	 */
	public float touchStartX = 0, touchStartY = 0;
	/**
	 * Swipe layout code as a string: "-1" only shows the swipe hint, "1" to "4" assign volume and
	 * brightness to the screen halves, and other codes adjust nothing.
	 */
	public String swipeMode = "-1";
	/**
	 * Id of the selected aspect menu item, from 0 to 9; it is passed to applyAspect, saved as the
	 * global or channel default, and used to pre-check that item when the menu opens.
	 */
	public int aspectMode = 0;
	/**
	 * While true, taps that would show the overlay only toggle the lock bar and vertical swipes
	 * are ignored.
	 */
	public boolean screenLocked = false;

	public final FastDateFormat shortTimeFormat, longTimeFormat;

	static {
		DEFAULT_MODE = 0;
	}

	/**
	 * Both formats use the default time zone; shortTimeFormat labels programme times,
	 * longTimeFormat labels positions and durations.
	 */
	public VideoPlayerBase() {
		shortTimeFormat = FastDateFormat.getInstance("HH:mm");
		longTimeFormat = FastDateFormat.getInstance("HH:mm:ss");
	}

	/**
	 * Hooks the concrete player implements; the listeners and layout code below call them but
	 * never define their behaviour, so each subclass decides what recording, tracks, casting and
	 * settings actually do.
	 */
	public abstract void setChannelSubtitle(int progress);
	public abstract void setChannelAspect(int aspectMode);
	public abstract void openSleepTimerMenu();
	public abstract void reportProblem(String string);
	public abstract void startBackgroundPlay();
	public abstract void removeAds();
	public abstract void startRecording();
	public abstract void stopRecording();
	public abstract boolean hasPremium();
	public abstract void applyAspect(int aspectMode);
	public abstract void saveAspectRatio(int aspectMode);
	/**
	 * Receives a window brightness between 0.01 and 1, or 0.5 when the window had no override, as
	 * computed by adjustBrightness.
	 */
	public abstract void setScreenBrightness(float brightness);
	/**
	 * Read on a 0 to 10 scale: the settings slider has a maximum of 10, a negative result makes it
	 * start at 5, and the swipe indicator divides the height into 10 steps.
	 */
	public abstract int getBrightness();
	/**
	 * Read on the same scale as the settings slider, which has a maximum of 15; a negative result
	 * makes the slider start at 0, and the swipe indicator uses 15 or 30 steps.
	 */
	public abstract int getVolume();
	public abstract void setVolume(int volume);
	public abstract boolean hasServices();
	public abstract void applyDecoder(int decoder, boolean isVLC);
	public abstract void setAudioDelay(int newValue);
	public abstract int getAudioTrackSetting();
	public abstract void setChannelAudioTrack(int id);
	public abstract void sendTvAction(String code, Integer multi);
	public abstract void openSettings();
	public abstract boolean isStreamEvent();
	public abstract boolean hasChannelAspect();
	public abstract int getChannelAspect();
	public abstract void resetControlsTimer();
	public abstract void openCastDialog();
	public abstract boolean isCastConnected();
	public abstract boolean isCastAvailable();
	public abstract void updateChannelListButtons();
	public abstract void updateAdView();
	/**
	 * getDelayCount sets the audio delay slider maximum, getDelayIndex maps the timeshift duration
	 * in seconds to a slider position, and getDelayAt turns a position back into the value shown
	 * in the label.
	 */
	public abstract int getDelayCount();
	/**
	 * Countdown in milliseconds for WaitTask, which subtracts 100 per 100 ms of sleep; zero or
	 * below means startWaitTask starts no countdown.
	 */
	public abstract int getAutoHideDelay();
	public abstract void updateTimeDisplay();
	public abstract int getDelayIndex(long seek);
	/**
	 * Used as the divisor when deciding whether the cast and PiP buttons fit in the available
	 * width.
	 */
	public abstract int getDefaultTextSize();
	public abstract boolean isAudioBoostEnabled();
	public abstract boolean hasChannelAudioTrack();
	/**
	 * Called for horizontal flings; returning true makes onTouchEvent skip its own tap and swipe
	 * handling for that event.
	 */
	public abstract boolean onRightPressed();
	public abstract boolean onLeftPressed();
	public abstract int getSubtitleTrackSetting();
	public abstract int getDelayAt(int length);
	public abstract void openLocalFile();
	public abstract void updateRecordButtons();
	public abstract int getPlayerSurfaceWidth(View playerSurface, Activity activity);
	public abstract void showSwipeVolumeHint();
	public abstract void showChannelList();
	public abstract void onTeletextButtonPressed();
	public abstract boolean hasChannelSubtitle();
	public abstract void setDeviceInfo(String brand, String platform);

	/**
	 * Enters immersive full screen and hides the top toolbar buttons and their background; the
	 * cast button is left as it is and showControls decides its visibility again.
	 */
	public final void hideToolbarButtons() {
		// hide status bar when video layer is visible
		try {
			// Set before the flags so the state flips even when the decor view call throws and the
			// exception is swallowed.
			systemUiVisible = false;
			View mDecorView = getWindow().getDecorView();
			// Hides status and navigation bars while keeping a stable full-screen layout; the
			// immersive flag lets an edge swipe bring the bars back without clearing these flags.
			int newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
			mDecorView.setSystemUiVisibility(newUiOptions);
		} catch (Exception ignore) {
		}

		ImageButton buttonBack = findViewById(R.id.imageButtonBack);
		ImageButton buttonMore = findViewById(R.id.imageButtonMore);
		ImageButton buttonAspect = findViewById(R.id.imageButtonAspect);
		ImageButton buttonSettings = findViewById(R.id.imageButtonSettings);
		ImageButton buttonPip = findViewById(R.id.imageButtonPiP);

		buttonBack.setVisibility(View.GONE);
		buttonMore.setVisibility(View.GONE);
		buttonAspect.setVisibility(View.GONE);
		buttonSettings.setVisibility(View.GONE);
		buttonPip.setVisibility(View.GONE);
		findViewById(R.id.menubar_top_background).setVisibility(View.GONE);
	}

	/**
	 * Divides the available width by the icon count from getDefaultTextSize and needs more than 7
	 * units: width 1920 with a count of 200 gives 9, so the cast button fits.
	 */
	public final boolean hasRoomForCastButton() {
		int countIcons = getDefaultTextSize();
		int availableWidth;
		if (countIcons > 0)
			availableWidth = getAvailableWidth() / countIcons;
		else {
			// A zero or negative count is logged and replaced by a divisor of 100 so the check
			// still returns a value instead of dividing by zero.
			error("getAvailableSpaceForToolbarButtons == 0");
			availableWidth = getAvailableWidth() / 100;
		}
		return availableWidth > 7;
	}

	/**
	 * Same formula with a lower threshold of 6, so any width that fits the cast button also fits
	 * PiP; width 1400 with a count of 200 gives 7, which fits PiP but not cast.
	 */
	public final boolean hasRoomForPipButton() {
		int countIcons = getDefaultTextSize();
		int availableWidth;
		if (countIcons > 0)
			availableWidth = getAvailableWidth() / countIcons;
		else {
			error("getAvailableSpaceForToolbarButtons == 0");
			availableWidth = getAvailableWidth() / 100;
		}
		return availableWidth > 6;
	}



	/**
	 * Pushes the next and previous service buttons away from a display cutout by the width the
	 * player surface exceeds the screen width, on the side the cutout faces.
	 */
	public final void updateButtonMargins() {
		int videoWidth = getScreenWidth();
		int playerSurfaceWidth = getPlayerSurfaceWidth(findViewById(R.id.player_surface_vlc), this);

		// API-Level 28: Display Cutout
		if (Build.VERSION.SDK_INT >= 28) {
			// All four safe insets are subtracted from the width: a 2340 px surface with an 80 px
			// left inset leaves 2260, and with a 2180 px screen the offset becomes 80.
			if (displayCutout != null)
				playerSurfaceWidth = playerSurfaceWidth -
										displayCutout.getSafeInsetRight() -
										displayCutout.getSafeInsetLeft() -
										displayCutout.getSafeInsetTop() -
										displayCutout.getSafeInsetBottom();
		}

		// MultiWindow ignores display cutout
		if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode())
			playerSurfaceWidth = videoWidth;

		// Zero whenever the surface is not wider than the screen, which includes multi-window mode
		// where the width was just set equal to the screen width.
		int cutoutOffset = videoWidth < playerSurfaceWidth ? playerSurfaceWidth - videoWidth : 0;
		// without a known rotation the offset goes to the right side
		boolean cutoutRight = true, cutoutLeft = false;

		// On API 25 and later the rotation decides the side: 90 degrees puts the offset right, 270
		// puts it left, and 0 or 180 clear both margins; if the lookup throws the right-side
		// default stays.
		if (Build.VERSION.SDK_INT >= 25) {
			try {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				int rotation = wm.getDefaultDisplay().getRotation();
				cutoutRight = rotation == Surface.ROTATION_90;
				cutoutLeft = rotation == Surface.ROTATION_270;
			} catch (Exception ignore) {}
		}

		// The casts require both buttons to sit in a FrameLayout; the params objects are changed
		// in place and the buttons invalidated rather than re-assigned.
		ImageButton buttonNext = findViewById(R.id.imageButtonServiceNext);
		FrameLayout.LayoutParams paramsNext = (FrameLayout.LayoutParams) buttonNext.getLayoutParams();
		ImageButton buttonPrev = findViewById(R.id.imageButtonServicePrev);
		FrameLayout.LayoutParams paramsPrev = (FrameLayout.LayoutParams) buttonPrev.getLayoutParams();

		if (cutoutRight) {
			paramsNext.rightMargin = cutoutOffset;
			paramsPrev.leftMargin = 0;
		} else if (cutoutLeft) {
			paramsPrev.leftMargin = cutoutOffset;
			paramsNext.rightMargin = 0;
		} else {
			paramsPrev.leftMargin = 0;
			paramsNext.rightMargin = 0;
		}

		buttonNext.invalidate();
		buttonPrev.invalidate();
	}

	/**
	 * Attaches every listener of the player screen; it looks up views by id, so it must run after
	 * setContentView, as onCreate does.
	 */
	public final void setupClickListeners() {
		PreferenceManager.getDefaultSharedPreferences(this);

		ImageButton buttonBack = findViewById(R.id.imageButtonBack);
		// Closes the innermost open panel first, in the order channel list, details, settings;
		// only when none is open does it set playbackLocked, so onPause skips its keep-playing
		// branches, and finish the activity.
		buttonBack.setOnClickListener(v -> {
			View channelList = findViewById(R.id.chanelListLayout);
			if (channelList.getVisibility() == View.VISIBLE)
				hideChannelList();
			else if (getDetailsLayout().getVisibility() == View.VISIBLE)
				hideDetails();
			else if (getSettingsLayout().getVisibility() == View.VISIBLE)
				hideSettings();
			else {
				BasePlayerActivity.playbackLocked = true;
				finish();
			}
		});

		// The overflow menu is rebuilt on every tap so entries reflect current cast availability,
		// toolbar room and premium state.
		ImageButton buttonMore = findViewById(R.id.imageButtonMore);
		buttonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				PopupMenu popup = new PopupMenu(getApplicationContext(), buttonMore);
				final String sPiP = getResources().getString(R.string.show_pip);
				final String sCast = getResources().getString(R.string.tab_chromecast);
				final boolean cast = isCastAvailable();

				// When cast is available but does not fit, the PiP button serves as the cast
				// button, so PiP moves into this menu; when PiP does not fit either, cast is
				// listed here too; without cast, PiP is listed only when its button has no room.
				if (cast && !hasRoomForCastButton())
					popup.getMenu().add(sPiP);
				if (cast && !hasRoomForPipButton())
					popup.getMenu().add(sCast);
				if (!cast && !hasRoomForPipButton())
					popup.getMenu().add(sPiP);

				String sPlayBackground = getResources().getString(R.string.play_background);
				popup.getMenu().add(sPlayBackground);

				// One-element array so the expand listener and the dismiss listener share a
				// mutable flag; when it is true on dismiss the decoder is reapplied.
				final boolean[] decoderChanged = {false};

				String sDecoder = getString(R.string.decoder);
				final String s0 = getString(R.string.dec_1);
				final String s1 = getString(R.string.dec_2);
				final String s2 = getString(R.string.dec_3);
				final String s3 = getString(R.string.dec_4);
				final String s4 = getString(R.string.dec_5);
				final String s5 = getString(R.string.dec_6);
				final String s6 = getString(R.string.dec_7);

				// List index becomes the menu item id, so the order fixes the id mapping used on
				// click: id 0 is dec_1, 1 dec_5, 2 dec_6, 3 dec_2, 4 dec_3, 5 dec_4 and 6 dec_7.
				final ArrayList<String> decoderNames = new ArrayList<>();
				decoderNames.add(s0);
				decoderNames.add(s4);
				decoderNames.add(s5);
				decoderNames.add(s1);
				decoderNames.add(s2);
				decoderNames.add(s3);
				decoderNames.add(s6);

				// The entry to pre-check: dec_7 when ExoPlayer is in use, otherwise the name for
				// the stored decoder position, and an empty string for unknown positions so
				// nothing is checked.
				String savedDecoder = s0;

				if (useExoPlayer())
					savedDecoder = s6;
				else {
					switch (channelInfo.position) {
						case 0:
							savedDecoder = s0;
							break;
						case 1:
							savedDecoder = s1;
							break;
						case 2:
							savedDecoder = s2;
							break;
						case 3:
							savedDecoder = s3;
							break;
						case 4:
							savedDecoder = s4;
							break;
						case 5:
							savedDecoder = s5;
							break;
						default:
							savedDecoder = "";
					}
				}


				// The submenu id 100 keeps it apart from the decoder item ids 0 to 6 in group 200,
				// which is made exclusively checkable so one decoder shows as selected.
				final Menu submenuDecoder = popup.getMenu().addSubMenu(100, 100, 0, sDecoder);

				int i = 0;
				for (String decoderName : decoderNames) {
					submenuDecoder.add(200, i, i, decoderName).setChecked(decoderName.equals(savedDecoder));
					i++;
				}

				submenuDecoder.setGroupCheckable(200, true, true);


				// A separate non-exclusive group 201 keeps this toggle from unchecking the decoder
				// choice; its blank action view and collapse flag attach
				// ChannelDefaultExpandListener, which is given decoderChanged.
				MenuItem globalSetting = submenuDecoder.add(201, 2000, 2000, R.string.setting_global);
				submenuDecoder.setGroupCheckable(201, true, false);
				globalSetting.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				globalSetting.setActionView(new View(getApplicationContext()));
				globalSetting.setOnActionExpandListener(new ChannelDefaultExpandListener(decoderChanged));

				// more menu
				final String[] more = getResources().getStringArray(R.array.spinner_menu_more);
				for (String element : more) {
					popup.getMenu().add(element);
				}
				popup.getMenu().add(getString(R.string.report_problem));

				if (!hasPremium())
					popup.getMenu().add(getString(R.string.remove_ads));

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Decoder entries are recognised by title; the id is mapped back to a
						// stored position, for example id 1 (dec_5) stores position 4, which the
						// pre-check switch maps back to dec_5 on the next opening.
						if (decoderNames.contains(item.getTitle().toString())) {
							channelInfo = getMediaInfo();

							// The seventh entry (dec_7) is recorded through the paused flag
							// instead of a position, and the dismiss listener passes that flag on
							// to applyDecoder.
							if (item.getItemId() == 6)
								channelInfo.paused = true;
							else {
								channelInfo.paused = false;
								if (item.getItemId() == 1)
									channelInfo.position = 4;
								else if (item.getItemId() == 2)
									channelInfo.position = 5;
								else if (item.getItemId() == 3)
									channelInfo.position = 1;
								else if (item.getItemId() == 4)
									channelInfo.position = 2;
								else if (item.getItemId() == 5)
									channelInfo.position = 3;
								else
									channelInfo.position = 0;
							}

							// The media is stopped with hasPendingStart raised and the new choice
							// kept in channelInfo; returning false leaves the popup's default
							// handling in place.
							channelInfo.ended = isStreamEvent();
							hasPendingStart = true;
							player.stopMedia(false, false);
							return false;
						} else {

							if (sPiP.equals(item.getTitle())) {
								openPopupPlayer(false);
								return false;
							}

							if (cast && sCast.equals(item.getTitle())) {
								openCastDialog();
								return false;
							}

							if (sPlayBackground.equals(item.getTitle())) {
								startBackgroundPlay();
								return false;
							}

							// Position of the clicked entry in the "more" array
							int matchValue = 0;
							for (String other : more) {
								if (other.equals(item.getTitle()))
									break;
								matchValue++;
							}

							if (matchValue == 0)
								openSleepTimerMenu();
							else if (matchValue == 1)
								openSettings();
							else if (matchValue == 2)
								openLocalFile();
							else if (getString(R.string.report_problem).equals(item.getTitle()))
								reportProblem("");
							else if (getString(R.string.remove_ads).equals(item.getTitle()))
								removeAds();

							return false;
						}
					}
				});
				// Clears the interaction flag and, only if the global toggle changed, applies the
				// stored decoder position and the dec_7 flag.
				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						userInteracting = false;
						if (decoderChanged[0])
							applyDecoder(channelInfo.position, channelInfo.paused);
					}
				});
				// Raised before showing so the popup counts as ongoing interaction until it is
				// dismissed.
				userInteracting = true;
				popup.show();
			}
		});

		// Builds the aspect menu; item ids are the aspect codes stored in aspectMode, while the
		// order argument only sets the display order.
		final ImageButton buttonAspect = findViewById(R.id.imageButtonAspect);
		buttonAspect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				final boolean[] channelDefaultState = {false};
				final boolean[] globalState = {false};

				// Only restarts an already running countdown; it starts none when the controls
				// timer has already finished.
				restartWaitTask();

				PopupMenu popup = new PopupMenu(getApplicationContext(), buttonAspect);
				popup.getMenu().add(Menu.NONE, 0, 0, getString(R.string.aspect_auto));
				popup.getMenu().add(Menu.NONE, 3, 1, getString(R.string.aspect_fill));
				popup.getMenu().add(Menu.NONE, 7, 2, getString(R.string.aspect_fit));
				popup.getMenu().add(Menu.NONE, 8, 3, getString(R.string.aspect_fill) + " (Horizontal)");
				popup.getMenu().add(Menu.NONE, 9, 4, getString(R.string.aspect_fit) + " (Horizontal)");
				popup.getMenu().add(Menu.NONE, 4, 5, getString(R.string.aspect_16_9));
				popup.getMenu().add(Menu.NONE, 5, 6, getString(R.string.aspect_4_3));
				popup.getMenu().add(Menu.NONE, 6, 7, getString(R.string.aspect_original));
				popup.getMenu().add(Menu.NONE, 1, 8, getString(R.string.aspect_horizontal));
				popup.getMenu().add(Menu.NONE, 2, 9, getString(R.string.aspect_vertical));
				popup.getMenu().setGroupCheckable(Menu.NONE, true, true);


				// The per-channel default toggle exists only for non-live media and starts checked
				// when the channel has a saved aspect equal to the current one.
				if (!isLiveStream2) {
					MenuItem itemChannelDefault = popup.getMenu().add(1, 10, 10, getString(R.string.aspect_channel_default));
					itemChannelDefault.setChecked(hasChannelAspect() && aspectMode == getChannelAspect());
					channelDefaultState[0] = itemChannelDefault.isChecked();

					itemChannelDefault.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
					itemChannelDefault.setActionView(new View(getApplicationContext()));
					itemChannelDefault.setOnActionExpandListener(new OptionDefaultExpandListener(channelDefaultState));
					popup.getMenu().setGroupCheckable(1, true, false);

					popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
						@Override
						public void onDismiss(PopupMenu menu) {
							if (channelDefaultState[0])
								setChannelAspect(aspectMode);
							else
								setChannelAspect(-1);
						}
					});
				}


				// The global toggle always starts unchecked; checking it makes the dismiss
				// listener save the current aspect as the global default.
				MenuItem itemGlobal = popup.getMenu().add(2, 11, 11, getString(R.string.setting_global));
				itemGlobal.setChecked(false);
				globalState[0] = itemGlobal.isChecked();

				itemGlobal.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				itemGlobal.setActionView(new View(getApplicationContext()));
				itemGlobal.setOnActionExpandListener(new OptionExpandToggleListener(globalState));
				popup.getMenu().setGroupCheckable(2, true, false);

				// PopupMenu keeps a single dismiss listener, so this one replaces the listener set
				// for non-live media and repeats its channel-default handling, guarded by whether
				// item 10 was added.
				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						if (globalState[0]) {
							itemGlobal.setChecked(false);
							saveAspectRatio(aspectMode);
						}
						if (menu.getMenu().findItem(10) != null) {
							if (channelDefaultState[0])
								setChannelAspect(aspectMode);
							else
								setChannelAspect(-1);
						}
					}
				});


				// Pre-checks the current aspect; aspectMode must be one of the ids added above for
				// the lookup to find an item.
				popup.getMenu().findItem(aspectMode).setChecked(true);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Ids 10 and 11 are the toggles handled by their expand listeners, so they
						// return without touching aspectMode; any other item is applied at once,
						// for example the 4:3 entry sets aspectMode to 5 and calls applyAspect(5).
						if (item.getItemId() != 10 && item.getItemId() != 11) {
							// Don't change
						} else {
							return false;
						}

						aspectMode = item.getItemId();
						applyAspect(aspectMode);

						return false;
					}
				});

				// Exceptions from showing the popup are swallowed, leaving the screen unchanged.
				try {
					popup.show();
				} catch (Exception ignore) {
				}
			}
		});

		final ImageView channelUp = findViewById(R.id.imageChannelUp);
		channelUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showChannelList();
			}
		});

		// The record buttons may be absent from the layout, so their listeners are attached only
		// when found; updateRecordButtons then sets their state.
		final ImageButton buttonRecord = findViewById(R.id.imageButtonRecord);
		if (buttonRecord != null)
			buttonRecord.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startRecording();
				}
			});

		final ImageButton buttonRecordStop = findViewById(R.id.imageButtonRecordStop);
		if (buttonRecordStop != null)
			buttonRecordStop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					stopRecording();
				}
			});

		updateRecordButtons();

		// Toggles the details panel; opening it fills in the description, hides the bars and shows
		// the toolbar, and a tap on the text is handled by HideOverlayClickListener.
		final ImageView infoButton = findViewById(R.id.imageInfo);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getDetailsLayout().getVisibility() == View.VISIBLE)
					hideDetails();
				else {
					getDetailsLayout().setVisibility(View.VISIBLE);
					TextView description = findViewById(R.id.textViewDetailsDescription);
					description.setText(VideoPlayerBase.this.description);

					hideOverlays(false);
					hideButtonBars();
					showControls();

					description.setOnClickListener(new HideOverlayClickListener(VideoPlayerBase.this, description));
					userInteracting = true;
				}
			}
		});

		// Locking hides the controls, fixes the current orientation and shows only the lock bar,
		// then starts the auto-hide countdown for it.
		final ImageView lockButton = findViewById(R.id.imageLock);
		lockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				findViewById(R.id.menubar_top_lock).setVisibility(View.VISIBLE);
				hideOverlays(false);
				hideButtonBars();

				screenLocked = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				findViewById(R.id.menubar_top_lock).setVisibility(View.VISIBLE);
				startWaitTask();
			}
		});

		// A long press is required to unlock, so an accidental tap on the locked screen cannot
		// undo the lock.
		ImageButton unlockButton = findViewById(R.id.imageButtonUnlock);
		unlockButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				findViewById(R.id.menubar_top_lock).setVisibility(View.GONE);
				screenLocked = false;
				showOverlay();
				resetControlsTimer();
				return true;
			}
		});

		// Toggles the settings panel; opening it hides the other overlays and reloads all three
		// sliders from the current values, so the panel reflects changes made elsewhere since it
		// was last shown.
		ImageButton buttonSettings = findViewById(R.id.imageButtonSettings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getSettingsLayout().getVisibility() == View.VISIBLE)
					hideSettings();
				else {
					getSettingsLayout().setVisibility(View.VISIBLE);


					hideOverlays(false);
					hideButtonBars();
					hideToolbarButtons();

					findViewById(R.id.buttonSettingsClose).setOnClickListener(new TrackRefreshClickListener(VideoPlayerBase.this));
					final SeekBar seekBrightness = findViewById(R.id.seekBarBrightness);
					final SeekBar seekVolume = findViewById(R.id.seekBarVolume);
					final SeekBar seekDelay = findViewById(R.id.seekBarAudioDelay);

					final TextView seekBrightnessLabel = findViewById(R.id.textViewSeekBrightness);
					final TextView seekVolumeLabel = findViewById(R.id.textViewSeekVolume);
					final TextView seekDelayLabel = findViewById(R.id.textViewSeekAudioDelay);

					// setMin exists only from API 26; earlier SeekBars always start at 0, so the
					// same range results on every level.
					if (Build.VERSION.SDK_INT >= 26)
						seekBrightness.setMin(0);
					seekBrightness.setMax(10);
					if (getBrightness() >= 0)
						seekBrightness.setProgress(getBrightness());
					else
						seekBrightness.setProgress(5);
					seekBrightnessLabel.setText(getString(R.string.stg_brightness) + " (" + seekBrightness.getProgress() + ")");

					if (Build.VERSION.SDK_INT >= 26)
						seekVolume.setMin(0);
					seekVolume.setMax(15);
					if (getVolume() >= 0)
						seekVolume.setProgress(getVolume());
					else
						seekVolume.setProgress(0);
					seekVolumeLabel.setText(getString(R.string.stg_volume) + " (" + seekVolume.getProgress() + ")");

					if (Build.VERSION.SDK_INT >= 26)
						seekDelay.setMin(0);
					seekDelay.setMax(getDelayCount());
					// Timeshift duration is converted from milliseconds to seconds before looking
					// up the slider index; the label shows the delay value for that index, not the
					// index itself.
					seekDelay.setProgress(getDelayIndex(player.getTimeshiftDuration() / 1000L));
					seekDelayLabel.setText(getString(R.string.stg_delay) + " (" + getDelayAt(seekDelay.getProgress()) + ")");

					seekBrightness.setOnSeekBarChangeListener(new BrightnessSeekListener(VideoPlayerBase.this, seekBrightnessLabel));
					seekVolume.setOnSeekBarChangeListener(new VolumeSeekListener(VideoPlayerBase.this, seekVolumeLabel));
					seekDelay.setOnSeekBarChangeListener(new DelaySeekListener(VideoPlayerBase.this, seekDelayLabel));


					getSettingsLayout().bringToFront();
					userInteracting = true;
				}
			}

		});

		// This button opens the cast dialog instead of PiP when cast is available but the cast
		// button itself has no room, matching the cast icon showControls puts on it.
		final ImageButton buttonPip = findViewById(R.id.imageButtonPiP);
		buttonPip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isCastAvailable() && !hasRoomForCastButton())
					openCastDialog();
				else
					openPopupPlayer(false);
			}
		});
		final ImageButton buttonCast = findViewById(R.id.imageButtonCast);
		buttonCast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isCastAvailable())
					openCastDialog();
			}
		});

		// Created once here and shared by every opening of the track menu, so the default-state
		// toggles keep their values between openings.
		final boolean[] subtitleDefaultState = {false};
		final boolean[] audioDefaultState = {false};
		final ImageButton audioButton = findViewById(R.id.imageButtonTracks);
		audioButton.setOnClickListener(new TrackMenuClickListener(this, audioButton, subtitleDefaultState, audioDefaultState));


		// Drag feedback only reacts to user changes; the label shows a time for known durations
		// and a percentage when the duration is 0, for example progress 95 shows "95%".
		SeekBar seekBar = findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
				if (fromUser) {
					seekPosition = i;
					if (mediaDurationSeconds > 0 && player != null) {
						seekCalendar.set(Calendar.HOUR_OF_DAY, 0);
						seekCalendar.set(Calendar.MINUTE, 0);
						seekCalendar.set(Calendar.SECOND, i);
						findViewById(R.id.progressTime).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.progressTime)).setText(longTimeFormat.format(seekCalendar.getTime()));
						((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText(longTimeFormat.format(seekCalendar.getTime()));
					} else if (mediaDurationSeconds == 0 && player != null) {
						((TextView) findViewById(R.id.progressTime)).setText(i + "%");
						((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText(i + "%");
					}
				}
			}

			// The label is cleared and the playback bar hidden so the drag label can be seen in
			// front while the user drags.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				onLog("Start seekbar touch");
				((TextView) findViewById(R.id.progressTime)).setText("");
				findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
				findViewById(R.id.progressTime).setVisibility(View.VISIBLE);
				findViewById(R.id.progressTime).bringToFront();
				userInteracting = true;
			}

			// With an active cast session the position is sent as a SEEK action; otherwise a 0
			// duration seeks by fraction, so 40 becomes 0.4, and a known duration seeks to that
			// second.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (CastManager.getInstance(VideoPlayerBase.this, null).hasSession())
					sendTvAction("SEEK", seekPosition);
				else if (player != null) {
					if (mediaDurationSeconds == 0) {
						player.setTimeshiftPosition(-1L, seekPosition / 100f);
					} else {
						onLog("Setting position " + seekPosition);
						player.seekToSecond(seekPosition);
					}
				}

				// The drag label is hidden, the bar is re-read from the player and the countdown
				// restarted so the controls stay up for a while after seeking.
				findViewById(R.id.progressTime).setVisibility(View.GONE);
				userInteracting = false;
				updateSeekBar();
				restartWaitTask();

				if (isCastConnected())
					updatePlayPauseButtons();
			}
		});
	}

	/**
	 * Refreshes the played-time label: the buffered seconds as HH:mm:ss, or the playback position
	 * as a percentage when no duration is known, so 0.37 shows "37%".
	 */
	public final void updateSeekTimes() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		// When no duration was given, the player's duration is taken as a fallback and mirrored
		// into player.mediaMode so both sides use the same value.
		if (mediaDurationSeconds == 0 && player.getDuration() != 0L) {
			mediaDurationSeconds = (int) player.getDuration();
			player.mediaMode = mediaDurationSeconds;
			onLog("Fallback duration: " + mediaDurationSeconds);
		}

		cal.set(Calendar.SECOND, player.getBufferSize());
		if (mediaDurationSeconds == 0)
			((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText((int) (player.getPosition() * 100) + "%");
		else
			((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText(longTimeFormat.format(cal.getTime()));
	}

	/**
	 * Reads the window insets' cutout and recomputes the button margins only when one of its safe
	 * insets is non-zero; the insets are only available once the decor view is attached, and any
	 * exception leaves the old cutout in place.
	 */
	public final void updateDisplayCutout() {
		// API-Level 28: DisplayCutout
		if (Build.VERSION.SDK_INT >= 28) {
			try {
				displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
				if (displayCutout != null) {
					if (displayCutout.getSafeInsetLeft() != 0 || displayCutout.getSafeInsetRight() != 0 || displayCutout.getSafeInsetTop() != 0 || displayCutout.getSafeInsetBottom() != 0) {
						// Add margins
						updateButtonMargins();
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Turns horizontal flings into left and right actions; a fling needs more than 100 px of
	 * travel and 100 px/s of speed along its dominant axis, and vertical flings are recognised but
	 * do nothing.
	 */
	public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Comparing the two distances picks the dominant axis, so a diagonal fling 150 px
				// right and 80 px down counts as horizontal and calls onRightPressed.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
						if (diffX > 0)
							result = onRightPressed();
						else
							result = onLeftPressed();
					}
				} else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
					if (diffY > 0) {
						// Down
					} else {
						// Up
					}
				}
			} catch (Exception exception) {
				// Any exception from the listeners, such as a missing first event, leaves the
				// result false so the touch goes on to onTouchEvent's own handling.
				exception.printStackTrace();
			}
			return result;
		}
	}


	/**
	 * Sizes the seek and progress bars to the screen width minus 350 px, so a 1920 px screen gives
	 * 1570 px bars, then refreshes the button margins and, on API 24 and later, the video size.
	 */
	public final void updateLayoutSizes() {
		final ProgressBar seekProgress = findViewById(R.id.progressBar);
		final SeekBar seekBar = findViewById(R.id.seekBar);
		int wHeight = getScreenWidth();

		seekBar.getLayoutParams().width = wHeight - 350;
		seekProgress.getLayoutParams().width = wHeight - 350;
		TextView textViewTitle = findViewById(R.id.textViewTitle);

		TextView textViewTitleNext = findViewById(R.id.textViewTitleNext);

		updateButtonMargins();
		updateChannelListButtons();

		// Display scaling
		if (Build.VERSION.SDK_INT >= 24) {
			if (player != null) {
				isInMultiWindowMode();
				getScreenWidth();
				getScreenHeight();
				if (isInMultiWindowMode())
					player.setVideoSize(getScreenWidth(), getScreenHeight());
				else
					player.setVideoSize(getScreenWidth(), getScreenHeight());
			}
		}
	}

	/**
	 * Recomputes both bars and their time labels from the shared programme fields; live media uses
	 * the seekable bar, other media the read-only progress bar.
	 */
	@SuppressLint("SetTextI18n")
	public final void updateSeekBar() {
		SeekBar seek = findViewById(R.id.seekBar);
		ProgressBar progress = findViewById(R.id.progressBar);

		ImageView infoImage = findViewById(R.id.imageInfo);
		if (infoImage != null)
			infoImage.setVisibility((description != null && description.trim().length() > 0) ? View.VISIBLE : View.GONE);
		findViewById(R.id.imageTeletext).setVisibility(isTeletextAvailable() ? View.VISIBLE : View.GONE);

		int seekMax, seekProgress;
		// For live media the maximum is the player duration in seconds and the progress the
		// buffered seconds; a duration of 0 or below switches to percent, with the playback
		// position fraction times 100 out of 100.
		if (isLiveStream2) {
			seekMax = (int) (player.getDuration() * 1000L / 1000L);
			seekProgress = player.getBufferSize();
			if (player != null && player.getDuration() <= 0L) {
				// when length is not detected, progress is set in percent
				seekProgress = (int) (player.getPosition() * 100);
				seekMax = 100;
			}
			updateTimeDisplay();
			seek.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		} else {
			seek.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			// A programme from 20:00 to 21:30 seen at 20:45 gives a maximum of 5400 and progress
			// 2700; without both dates both values are 0.
			if (startDate != null && endDate != null) {
				seekMax = (int) ((endDate.getTime() - startDate.getTime()) / 1000L);
				seekProgress = (int) ((new Date().getTime() - startDate.getTime()) / 1000L);
			} else
				seekMax = seekProgress = 0;
		}
		seek.setMax(seekMax);
		seek.setProgress(seekProgress);

		progress.setMax(seekMax);
		progress.setProgress(seekProgress);

		// The live remaining label shows the duration in whole minutes, so 5400 seconds shows
		// 01:30:00; with no duration both labels fall back to percentages.
		if (isLiveStream2) {
			updateSeekTimes();

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.add(Calendar.MINUTE, (int) (player.getDuration() * 1000L / 1000L / 60L));
			if (player.getDuration() * 1000L == 0L) {
				((TextView) findViewById(R.id.textViewSeekTimePlayed)).setText((int) (player.getPosition() * 100) + "%");
				((TextView) findViewById(R.id.textViewSeekTimeRemaining)).setText("100%");
			} else {
				((TextView) findViewById(R.id.textViewSeekTimeRemaining)).setText(longTimeFormat.format(cal.getTime()));
			}
		} else {
			// The left label shows the start time, or elapsed whole minutes when no start is
			// known; the right shows the end time, or the remaining minutes when no end is known.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.add(Calendar.MINUTE, seekProgress / 60);

			TextView tPlayed = findViewById(R.id.textViewSeekTimePlayed);
			if (startDate != null)
				tPlayed.setText(shortTimeFormat.format(startDate));
			else
				tPlayed.setText(shortTimeFormat.format(cal.getTime()));

			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.add(Calendar.MINUTE, (seekMax - seekProgress) / 60);
			if (endDate != null)
				cal.setTime(endDate);
			((TextView) findViewById(R.id.textViewSeekTimeRemaining)).setText(shortTimeFormat.format(cal.getTime()));
		}
	}

	/**
	 * Background countdown for auto-hiding the controls; onPostExecute only runs after a countdown
	 * that ends by itself, because AsyncTask calls onCancelled instead for cancelled tasks.
	 */
	public static final class WaitTask extends AsyncTask<Void, Void, Void> {
		public final VideoPlayerBase activity;
		public int timeout;

		public WaitTask(VideoPlayerBase activity, int timeOut) {
			super();
			activity.onLog("AsyncTask: WaitAsyncTask START");
			this.activity = activity;
			this.timeout = timeOut;
		}

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final Void doInBackground(Void... params) {
			try {
				while (!isCancelled()) {
					int loop = 0;
					if (timeout <= 0 && (this.activity.player == null || this.activity.player.isPlaying()))
						break;

					while (loop < 5) {
						if (isCancelled())
							break;
						Thread.sleep(100);
						timeout = timeout - 100;
						loop++;
					}

					// Live media also gets a UI-thread update every 500 ms so the live times and
					// seek bar keep moving while the controls are shown.
					if (this.activity.isLiveStream2)
						this.activity.runOnUiThread(new UpdateRunnable(this));
				}

			} catch (InterruptedException ignore) {
			}
			return null;
		}


		/**
		 * Clears the activity's reference before posting the hide runnable, so restartWaitTask
		 * finds no task and does nothing until showOverlay or the lock button starts a new
		 * countdown.
		 */
		@Override
		public final void onPostExecute(final Void result) {
			final VideoPlayerBase activity = this.activity;
			try {
				activity.onLog("AsyncTask: WaitAsyncTask STOP");

				if (activity.waitTask != null)
					activity.waitTask.cancel(true);
				activity.waitTask = null;

				activity.runOnUiThread(new HideControlsRunnable(activity));
			} catch (Exception ignore) {
			}
		}
	}



	/**
	 * Shows the full overlay unless PiP, a lock, the settings panel or teletext is active; the
	 * checks are ordered so a lock only toggles the lock bar.
	 */
	public void showOverlay() {
		if (isInPictureInPicture())
			return;

		if (screenLocked) {
			// When screen locked, only toggle the lock icon
			toggleLock();
			return;
		}

		if (isSettingsVisible()) {
			return;
		}

		if (teletextVisible) {
			return;
		}

		final LinearLayout progressLayout = findViewById(R.id.progressBarLayout);
		final FrameLayout buttonBarLayoutServices = findViewById(R.id.buttonBarLayoutServices);

		progressLayout.setVisibility(View.VISIBLE);
		updateChannelListButtons();

		progressLayout.bringToFront();

		// Service navigation buttons appear only for non-live media that has services to switch
		// between.
		if (!isLiveStream2 && hasServices()) {
			buttonBarLayoutServices.setVisibility(View.VISIBLE);
			buttonBarLayoutServices.bringToFront();
		}

		showControls();

		updateAdView();
		// Panels are closed when the overlay opens so a tap never leaves details, settings or the
		// channel list under the bars.
		hideDetails();
		hideSettings();
		hideChannelList();

		updatePlayPauseButtons();

		// Restarts the auto-hide countdown and refreshes the clock each time the overlay is
		// opened.
		startWaitTask();

		TextView clock = findViewById(R.id.textViewClock);
		clock.setText(shortTimeFormat.format(new Date()));
	}

	/**
	 * Shows the system bars and the toolbar; unlike hideToolbarButtons it sets no hide flags, and
	 * on API 21 and later the status bar is drawn transparent over the video.
	 */
	public void showControls() {
		// show toolbar
		try {
			systemUiVisible = true;
			View mDecorView = getWindow().getDecorView();
			int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
			mDecorView.setSystemUiVisibility(newUiOptions);
		} catch (Exception ignore) {
		}
		if (Build.VERSION.SDK_INT >= 21) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			this.getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		ImageButton buttonBack = findViewById(R.id.imageButtonBack);
		ImageButton buttonMore = findViewById(R.id.imageButtonMore);
		ImageButton buttonAspect = findViewById(R.id.imageButtonAspect);
		ImageButton buttonSettings = findViewById(R.id.imageButtonSettings);

		buttonBack.setVisibility(View.VISIBLE);
		buttonMore.setVisibility(View.VISIBLE);
		buttonAspect.setVisibility(View.VISIBLE);
		buttonSettings.setVisibility(View.VISIBLE);

		ImageButton buttonPip = findViewById(R.id.imageButtonPiP);
		ImageButton buttonCast = findViewById(R.id.imageButtonCast);

		// When cast is usable the cast icon goes on the cast button if it fits, otherwise on the
		// PiP button; without cast or room for PiP, the PiP button keeps its own icon and cast is
		// hidden.
		if (isCastAvailable() && hasRoomForPipButton()) {
			ImageButton buttonToUse = hasRoomForCastButton() ? buttonCast : buttonPip;

			if (isCastConnected()) {
				// Chromecast Mode
				buttonToUse.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast_connected_white_24dp));
				findViewById(R.id.imageViewCast).setVisibility(View.VISIBLE);
				TextView textViewCast = findViewById(R.id.textViewCast);
				String sCast = getString(R.string.connected_to) + "\n";

				CastManager castManager = CastManager.getInstance(this, null);
				String device2 = "";
				try {
					// The device name comes from the app connection when one exists, else from the
					// current Chromecast session; any exception leaves it empty and only the
					// connected text is shown.
					device2 = castManager.tvDevice != null ? castManager.tvDevice.name + " (App)" : castManager.castContext.getSessionManager().getCurrentCastSession().getCastDevice().getFriendlyName() + " (Chromecast)";
				} catch (Exception ignored) {
				}
				textViewCast.setText(sCast + device2);
				findViewById(R.id.textViewCast).setVisibility(View.VISIBLE);
			} else {
				// Normal Mode
				buttonToUse.setImageDrawable(getResources().getDrawable(R.drawable.ic_cast));
				findViewById(R.id.imageViewCast).setVisibility(View.GONE);
				findViewById(R.id.textViewCast).setVisibility(View.GONE);
			}

			buttonCast.setVisibility(hasRoomForCastButton() ? View.VISIBLE : View.GONE);
		} else {
			buttonPip.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_in_picture));
			buttonCast.setVisibility(View.GONE);
			findViewById(R.id.imageViewCast).setVisibility(View.GONE);
			findViewById(R.id.textViewCast).setVisibility(View.GONE);
		}

		buttonPip.setVisibility(hasRoomForPipButton() ? View.VISIBLE : View.GONE);

		findViewById(R.id.menubar_top_background).setVisibility(View.VISIBLE);
		findViewById(R.id.menubar_top).bringToFront();
	}

	/**
	 * Updates the playback buttons outside PiP; a missing player counts as playing, and a
	 * connected cast session always shows the pause icon.
	 */
	public final void updatePlayPauseButtons() {
		if (!isInPictureInPicture()) {
			boolean playing = player != null ? player.isPlaying() : true;
			boolean castConnected = isCastConnected();
			((ImageButton) findViewById(R.id.imageButtonPlayPause)).setImageDrawable(getDrawableCompat(!playing && !castConnected ? R.drawable.ic_play_arrow : R.drawable.ic_pause));
			findViewById(R.id.imageButtonPlayPause).setVisibility(View.VISIBLE);
			findViewById(R.id.imageButtonPrev).setVisibility(View.VISIBLE);
			findViewById(R.id.imageButtonNext).setVisibility(View.VISIBLE);
			findViewById(R.id.imageButtonPrev10).setVisibility(View.VISIBLE);
			findViewById(R.id.imageButtonNext10).setVisibility(View.VISIBLE);
			// Live media shows the playback bar with the drag label hidden; other media hides it
			// and shows the service bar only with services, no settings panel and no active swipe.
			if (isLiveStream2) {
				findViewById(R.id.buttonBarLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
				findViewById(R.id.progressTime).bringToFront();
				findViewById(R.id.buttonBarLayout).bringToFront();
				if (!isCastConnected() && !swipeActive) {
					findViewById(R.id.progressTime).setVisibility(View.GONE);
					dpToPx(50);
				} else {
					findViewById(R.id.progressTime).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
				if (hasServices() && !isSettingsVisible() && !swipeActive)
					findViewById(R.id.buttonBarLayoutServices).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resources are normally present, so the API 21 fallback and the null result only apply when
	 * getResources returns null.
	 */
	public final Drawable getDrawableCompat(int id) {
		if (getResources() != null)
			return getResources().getDrawable(id);
		if (Build.VERSION.SDK_INT >= 21)
			return getDrawable(id);
		return null;
	}

	/**
	 * Hiding the lock bar also stops the countdown, while showing it starts a fresh one.
	 */
	public final void toggleLock() {
		if (findViewById(R.id.menubar_top_lock).getVisibility() == View.VISIBLE) {
			findViewById(R.id.menubar_top_lock).setVisibility(View.GONE);
			if (waitTask != null) {
				waitTask.cancel(true);
				waitTask = null;
			}
		} else {
			findViewById(R.id.menubar_top_lock).setVisibility(View.VISIBLE);
			startWaitTask();

		}
	}

	/**
	 * Enters system picture-in-picture only for live media; other media ignores the request.
	 */
	public void openPopupPlayer(boolean auto) {
		if (isLiveStream2)
			enterPictureInPicture();
	}

	/**
	 * Shows the loading spinner; setControlsVisible(true) calls it outside PiP and hideLoading
	 * undoes it.
	 */
	@Override
	public final void hideSystemUi() {
		findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
	}

	public final void hideLoading() {
		findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
	}

	/**
	 * Settings visibility decides whether touches are blocked and whether the overlay may open.
	 */
	public final boolean isSettingsVisible() {
		return getSettingsLayout().getVisibility() == View.VISIBLE;
	}

	public final void hideSettings() {
		getSettingsLayout().setVisibility(View.GONE);
	}

	public final View getSettingsLayout() {
		return findViewById(R.id.settingsLayout);
	}

	public View getDetailsLayout() {
		return findViewById(R.id.detailsLayout);
	}

	public final void hideDetails() {
		getDetailsLayout().setVisibility(View.GONE);
	}

	/** Stops the timer that hides the controls and updates the seek times. */
	public final void cancelAutoHide() {
		if (waitTask != null) {
			waitTask.cancel(true);
			waitTask = null;
		}
	}

	/**
	 * Replaces a running countdown with a fixed 7000 ms one regardless of getAutoHideDelay, and
	 * does nothing when no countdown is running; userInteracting ends false either way.
	 */
	public final void restartWaitTask() {
		if (waitTask != null) {
			userInteracting = true;
			waitTask.cancel(true);
			waitTask = new WaitTask(this, 7000);
			userInteracting = false;
			waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Starts a countdown of the configured length after cancelling any running one; a zero or
	 * negative delay starts none, so the controls stay until hidden another way.
	 */
	public final void startWaitTask() {
		if (waitTask != null)
			waitTask.cancel(true);
		// deactivate timeout if not positive
		int i = getAutoHideDelay();
		if (i > 0) {
			waitTask = new WaitTask(this, i);
			userInteracting = false;
			waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Touch handling after the gesture detector: settings and PiP block everything, a move may
	 * adjust volume or brightness, and lifting the finger closes panels, toggles the overlay or
	 * follows a teletext link.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		if (!gestureDetector.onTouchEvent(event)) {

			// Block gestures from settings screen
			if (isSettingsVisible())
				return true;

			// Block gestures from Picture-in-Picture
			if (isInPictureInPicture())
				return true;

			if(event.getAction()==MotionEvent.ACTION_DOWN){
				touchStartX = event.getX();
				touchStartY = event.getY();
			}


			if(MotionEvent.ACTION_MOVE == event.getAction() && !screenLocked) {

				// Horizontal drift of more than 100 px from the start point cancels the swipe so
				// horizontal gestures do not change volume or brightness.
				final int SWIPE_MIN_DISTANCE_X = 100;

				// Swipes only count inside a band that leaves 150 dp at the top and bottom and 50
				// dp at each side, keeping them away from the system bars.
				int statusBar = dpToPx(150);
				int statusBarWidth = dpToPx(50);
				// Number of steps in the volume indicator; audio boost doubles it to 30.
				int swipeY_max_station = 15;

				if (isAudioBoostEnabled()) {
					swipeY_max_station = 30;
				}

				// Only swipe inside the screen margins
				boolean swipeAllowed = event.getY() > statusBar && event.getX() > statusBarWidth && event.getY() < (getScreenHeight() - statusBar) && event.getX() < (getScreenWidth() - statusBarWidth);

				if (Math.abs(event.getX() - touchStartX) > SWIPE_MIN_DISTANCE_X)
					swipeAllowed = false;


				if(Math.abs(event.getY() - touchStartY) > 30 && swipeAllowed && !isCastConnected()){

					int availableSpace = getScreenHeight() - dpToPx(50);

					// Modes "-1" and "0", or an already active swipe, adjust values; modes "1" to
					// "4" use their first move only to show the swipe controls and set
					// swipeActive.
					if ("-1".equals(swipeMode) || "0".equals(swipeMode) || swipeActive) {
						if(touchStartY > event.getY()){
							// Full Swipe up

							touchStartY = event.getY();
							// The left half and right half pick the action by mode: on the left,
							// modes 1 and 3 change volume and 2 and 4 brightness; on the right, 1
							// and 4 change brightness and 2 and 3 volume; mode 0 changes nothing.
							if (touchStartX < getScreenWidth() / 2f) {
								if ("-1".equals(swipeMode))
									showSwipeVolumeHint();
								else if ("1".equals(swipeMode) || "3".equals(swipeMode))
									adjustVolume(1);
								else if ("2".equals(swipeMode) || "4".equals(swipeMode))
									adjustBrightness(0.05f);

							} else {
								if ("-1".equals(swipeMode))
									showSwipeVolumeHint();
								else if ("1".equals(swipeMode) || "4".equals(swipeMode))
									adjustBrightness(0.05f);
								else if ("2".equals(swipeMode) || "3".equals(swipeMode))
									adjustVolume(1);
							}
						}else{
							// Full Swipe down

							touchStartY = event.getY();
							if (touchStartX < getScreenWidth() / 2f) {
								if ("-1".equals(swipeMode))
									showSwipeVolumeHint();
								else if ("1".equals(swipeMode) || "3".equals(swipeMode))
									adjustVolume(-1);
								else if ("2".equals(swipeMode) || "4".equals(swipeMode))
									adjustBrightness(-0.05f);
							} else {
								if ("-1".equals(swipeMode))
									showSwipeVolumeHint();
								else if ("1".equals(swipeMode) || "4".equals(swipeMode))
									adjustBrightness(-0.05f);
								else if ("2".equals(swipeMode) || "3".equals(swipeMode))
									adjustVolume(-1);
							}
						}

						if (primarySwipeView != null) {
							LinearLayout.LayoutParams pCur = (LinearLayout.LayoutParams) primarySwipeView.getLayoutParams();
							// Indicator margins fall as values rise: with 960 px available, 15
							// steps and volume 5 the volume margin is 64 times 10, or 640 px;
							// brightness 7 gives 96 times 3, or 288 px.
							pCur.topMargin = (availableSpace / swipeY_max_station) * (swipeY_max_station - getVolume());
							primarySwipeView.setLayoutParams(pCur);
						}

						if (secondarySwipeView != null) {
							LinearLayout.LayoutParams pNew = (LinearLayout.LayoutParams) secondarySwipeView.getLayoutParams();
							pNew.topMargin = ((availableSpace / 10) * (10 - getBrightness()));
							secondarySwipeView.setLayoutParams(pNew);
						}
					} else {
						swipeActive = true;

						// Show swipe hint
						if (primarySwipeView != null) {
							LinearLayout.LayoutParams pCur = (LinearLayout.LayoutParams) primarySwipeView.getLayoutParams();
							pCur.topMargin = (availableSpace / swipeY_max_station) * (swipeY_max_station - getVolume());
							primarySwipeView.setLayoutParams(pCur);
						}

						if (secondarySwipeView != null) {
							LinearLayout.LayoutParams pNew = (LinearLayout.LayoutParams) secondarySwipeView.getLayoutParams();
							pNew.topMargin = ((availableSpace / 10) * (10 - getBrightness()));
							secondarySwipeView.setLayoutParams(pNew);
						}

						findViewById(R.id.swipecontrols).setVisibility(View.VISIBLE);
						hideOverlays(false);
					}
				}
			}

			int action = event.getAction();
			// The lifting of the finger is handled in priority order: close channel list, close
			// details, hide the visible overlay, end a swipe, follow a teletext link, else open
			// the overlay.
			if (MotionEvent.ACTION_UP == action) {
				if (findViewById(R.id.chanelListLayout).getVisibility() == View.VISIBLE)
					hideChannelList();
				else if (getDetailsLayout().getVisibility() == View.VISIBLE) {
					hideDetails();
					hideToolbarButtons();
				} else if (systemUiVisible)
					hideOverlays(false);
				else if (swipeActive) {
					swipeActive = false;
					findViewById(R.id.swipecontrols).setVisibility(View.GONE);
					findViewById(R.id.progressTime).setVisibility(View.GONE);
				} else if (teletextVisible) {
					float x = event.getX();
					float y = event.getY();
					this.teletextView.mLog.onLog("Teletext: Click " + x + "/" + y);
					// Converts the tap to a 1-based teletext row and character from the view's
					// offsets and cell sizes; a tap on row 1 counts as a teletext button press
					// instead of a link.
					int row = (int) ((y - this.teletextView.mTopOffset) / this.teletextView.mRowHeight);
					int character = (int) ((x - this.teletextView.mBorderLeft) / this.teletextView.mCharWidth);
					row++;
					character++;
					this.teletextView.mLog.onLog("Teletext: Click Row " + row + "/ Char: " + character);

					if (row == 1) {
						onTeletextButtonPressed();
					} else {
						Integer nextPage = null;
						// Takes the first link entry whose size equals the tapped row and whose
						// column lies within 3 characters, so a tap at character 12 matches column
						// 14, and shows the page in its rowIndex.
						for (Map.Entry<Integer, List<TeletextEntry>> entry : this.teletextView.mLinks.entrySet()) {
							for (TeletextEntry listRef : entry.getValue()) {
								if (listRef.size == row) {
									this.teletextView.mLog.onLog("Teletext: PageLink Row found. " + listRef.size + " -> Link. " + listRef.column + " Searching for: " + character);

									int diff = (listRef.column - character);
									if (diff >= -3 && diff <= 3) {
										nextPage = listRef.rowIndex;
										break;
									}
								}
							}

							if (nextPage != null)
								break;

							this.teletextView.mLog.onLog("Teletext: PageLink not found");
						}

						if (nextPage != null)
							this.teletextView.showPage(nextPage, true, true);
					}


				} else {
					updateSeekBar();
					showOverlay();
				}
			}
		}
		// Always consumes the event, even when nothing was done with it.
		return true;
	}

	/**
	 * Steps the volume by one in either direction; other step values leave it unchanged, and the
	 * label shows the value read back after setVolume.
	 */
	public final void adjustVolume(int step) {
		try {
			int volume = getVolume();
			if (step == 1)
				volume = volume + 1;
			else if (step == -1)
				volume = volume - 1;
			setVolume(volume);

			TextView view = findViewById(R.id.progressTime);
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
			view.setText("VOL " + getVolume());
		} catch (Exception ignore) {
		}
	}

	/**
	 * A window brightness of -1 means no override, so the first swipe starts at 0.5; otherwise the
	 * new value is clamped to 0.01 through 1.
	 */
	public final void adjustBrightness(float step) {
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		float brightness = layout.screenBrightness;
		float toUse = Math.min(Math.max(brightness + step, 0.01f), 1f);
		if (layout.screenBrightness == -1f)
			toUse = 0.5f;
		setScreenBrightness(toUse);

		// The label uses tenths: 0.3 plus 0.05 gives 0.35, which rounds to 4 and shows "BRT 4";
		// the ".0" is removed from the float text.
		Float fakeBrightness = (float) (Math.round(toUse * 10));

		TextView view = findViewById(R.id.progressTime);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		view.setText("BRT " + fakeBrightness.toString().replace(".0", ""));
	}

	public final boolean isTeletextSmall() {
		return this.teletextView != null && this.teletextView.mSmallMode;
	}

	/**
	 * Replaces any earlier teletext view with a new one sized to the available area and starts it
	 * hidden, then marks teletext as visible and wires the teletext bar buttons.
	 */
	public final void startTeletext() {
		hideOverlays(false);

		if (this.teletextView != null)
			((RelativeLayout) findViewById(R.id.mainLayout)).removeView(this.teletextView);

		String serviceName = getCurrentServiceName();
		isTeletextSmall();
		int width = getAvailableWidth();
		int height = getAvailableHeight();
		this.teletextView = new TeletextView(this, this, this, serviceName, false, width, height, true);
		this.teletextView.setVisibility(View.GONE);

		if (isTeletextTransparent())
			this.teletextView.setBackgroundColor(getResources().getColor(R.color.teletext_black_trans));
		else
			this.teletextView.setBackgroundColor(getResources().getColor(R.color.teletext_black));

		RelativeLayout.LayoutParams teletextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.teletextView.setLayoutParams(teletextViewLayoutParams);
		isTeletextSmall();
		// Use the larger screen dimension as width
		this.teletextView.getLayoutParams().width = getScreenWidth() > getScreenHeight() ? getScreenWidth() : getScreenHeight();

		this.teletextView.setBorderLeft(200);
		((RelativeLayout) findViewById(R.id.mainLayout)).addView(this.teletextView);


		this.teletextView.setBold(isTeletextBold());
		this.teletextView.setTransparent(isTeletextTransparent());
		TeletextView view = this.teletextView;
		isTeletextSmall();
		view.setSmall(false);
		teletextVisible = true;
		// Shows the loading spinner outside PiP while the teletext view stays hidden.
		setControlsVisible(true);


		// Each navigation button also collapses the number keypad if it is open, so it never
		// covers the new page.
		findViewById(R.id.imageButtonTeletextPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				teletextView.selectPreviousPage();
				if (teletextVisible2)
					hideTeletextNumbers();
			}
		});
		findViewById(R.id.imageButtonTeletextNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				teletextView.selectNextPage();
				if (teletextVisible2)
					hideTeletextNumbers();
			}
		});

		findViewById(R.id.imageButtonTeletextHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page 100 is used as the teletext home page, matching the back-key handling that
				// treats page 100 without a previous page as home.
				teletextView.showPage(100, false, false);
				if (teletextVisible2)
					hideTeletextNumbers();
			}
		});

		findViewById(R.id.imageButtonTeletextPage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTeletextNumbers();
			}
		});
		findViewById(R.id.imageButtonTeletextClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTeletext();
			}
		});
		findViewById(R.id.imageButtonTeletextSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (teletextVisible2)
					hideTeletextNumbers();
			}
		});
	}

	/**
	 * Maps the stored orientation code to a requested orientation; "-1" and "AUTO" both follow the
	 * full sensor, and an unknown code leaves the current request unchanged.
	 */
	public final void setOrientation(String currentVideoOrientation) {
		if ("-1".equals(currentVideoOrientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		else if ("H".equals(currentVideoOrientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if ("V".equals(currentVideoOrientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if ("S".equals(currentVideoOrientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		else if ("AUTO".equals(currentVideoOrientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * 1 vol/light 2 light/vol 3 vol/none 4 light/none
	 */
	public final void setSwipeMode(String currentVideoSwipe) {

		// The right column is shown by default; modes 3 and 4 hide it and use the left column
		// alone, while other codes keep the previous views.
		swipeMode = currentVideoSwipe;
		findViewById(R.id.swipe_layout_right).setVisibility(View.VISIBLE);

		if ("1".equals(swipeMode)) {
			primarySwipeView = findViewById(R.id.swipe_left);
			secondarySwipeView = findViewById(R.id.swipe_right);
			((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_volume));
			((TextView) findViewById(R.id.swipe_right_text)).setText(getString(R.string.stg_brightness));
		} else if ("2".equals(swipeMode)) {
			primarySwipeView = findViewById(R.id.swipe_right);
			secondarySwipeView = findViewById(R.id.swipe_left);
			((TextView) findViewById(R.id.swipe_right_text)).setText(getString(R.string.stg_volume));
			((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_brightness));
		} else if ("3".equals(swipeMode)) {
			primarySwipeView = findViewById(R.id.swipe_left);
			secondarySwipeView = null;
			findViewById(R.id.swipe_layout_right).setVisibility(View.GONE);
			((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_volume));
		} else if ("4".equals(swipeMode)) {
			primarySwipeView = null;
			secondarySwipeView = findViewById(R.id.swipe_left);
			findViewById(R.id.swipe_layout_right).setVisibility(View.GONE);
			((TextView) findViewById(R.id.swipe_left_text)).setText(getString(R.string.stg_brightness));
		}
	}

	/**
	 * initViews runs before setContentView, setupClickListeners after it, then the player is set
	 * up; playbackLocked starts false for each new activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BasePlayerActivity.playbackLocked = false;
		initViews();
		setContentView(R.layout.activity_video_player);
		setupClickListeners();
		findViewById(R.id.progressTime).setVisibility(View.GONE);
		setupPlayer(getMediaInfo());
		// Passes the device brand and board platform system properties to the concrete player.
		setDeviceInfo(DeviceInfo.getSystemProperty("ro.product.brand"), DeviceInfo.getSystemProperty("ro.board.platform"));
	}

	/**
	 * Always stops the countdown; playback continues when not locked and cast, multi-window or PiP
	 * is active, and otherwise the lock flag is reset and the media stopped.
	 */
	@Override
	public void onPause() {
		onLog("Videoplayer onPause()");

		if (waitTask != null) {
			waitTask.cancel(true);
			waitTask = null;
		}

		if (!BasePlayerActivity.playbackLocked && isCastConnected()) {
			super.onPause();
			onLog("Videoplayer onPause() 1 Ignoring onPause because Chromecast connected");
		} else if (!BasePlayerActivity.playbackLocked && Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			super.onPause();
			onLog("Videoplayer onPause() 2 Ignoring onPause because MultiWindowMode");
		} else if (!BasePlayerActivity.playbackLocked && isInPictureInPicture()) {
			super.onPause();
			onLog("Videoplayer onPause() 3 Ignoring onPause because System PiP active");
		} else {
			onLog("Videoplayer onPause() force: " + BasePlayerActivity.playbackLocked);
			BasePlayerActivity.playbackLocked = false;
			player.stopMedia(false, false);
			if (BasePlayerActivity.playbackLocked)
				finish();
			super.onPause();
		}
	}

	/**
	 * Finishes the activity on stop unless a cast session is connected, so the cast can continue
	 * while the screen is off.
	 */
	@Override
	public final void onStop() {
		onLog("Videoplayer onStop()");
		super.onStop();

		if (!isCastConnected()) {
			onLog("Videoplayer ignoring onStop() because Chromecast connected");
			finish();
		}
	}

	/**
	 * The window insets become available once attached, so the cutout is read here and again on
	 * each configuration change.
	 */
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateDisplayCutout();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDisplayCutout();
		// Keeps the shared PiP flag in step with the mode after each configuration change.
		BasePlayerActivity.pipActive = isInPictureInPicture();
	}

	/**
	 * Stops the countdown and releases the media; the native player is stopped via the UI thread,
	 * others directly.
	 */
	@Override
	public void onDestroy() {
		onLog("Videoplayer onDestroy()");
		if (waitTask != null) {
			waitTask.cancel(true);
			waitTask = null;
		}
		if (player != null) {
			if (player instanceof NativePlayer) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						player.stopMedia(false, true);
					}
				});
			} else {
				player.stopMedia(false, true);
			}
		}
		super.onDestroy();
	}

	/**
	 * While teletext is shown, every key press is consumed and only back-type keys act; key
	 * releases and all keys without teletext go to the default dispatch.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (teletextVisible) {
				onLog("handleTeletextKeyEvent KeyCode: " + keyCode);
				// back button -> close teletext
				final boolean isBackKey = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BUTTON_B;
				// Back closes a hidden teletext view at once; on the home page it resumes playback
				// and closes; otherwise it goes to the previous page once, clearing it, or to page
				// 100.
				if (isBackKey) {
					if (this.teletextView != null && this.teletextView.getVisibility() == View.GONE) {
						setControlsVisible(false);
						closeTeletext();
					} else {
						boolean isHomePage = this.teletextView == null || this.teletextView.mPreviousPage == null && this.teletextView.mCurrentPage == 100;
						if (isHomePage) {
							if (player != null) {
								player.setPaused(false);
							}
							if (this.teletextView != null) {
								closeTeletext();
							}
							teletextVisible = false;
						} else {
							if (this.teletextView.mPreviousPage != null) {
								this.teletextView.showPage(this.teletextView.mPreviousPage, false, false);
								this.teletextView.mPreviousPage = null;
							} else {
								this.teletextView.showPage(100, false, false);
							}
						}
					}
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Stops the teletext threads before removing the view, hides the teletext bar and keypad when
	 * present, and restarts the controls timer.
	 */
	public final void closeTeletext() {
		TeletextState.cancelThreads(this);
		if (this.teletextView != null) {
			((RelativeLayout) findViewById(R.id.mainLayout)).removeView(this.teletextView);
		}

		if (findViewById(R.id.buttonBarLayoutTeletext) != null) {
			findViewById(R.id.buttonBarLayoutTeletext).setVisibility(View.GONE);
			findViewById(R.id.tableLayoutTeletextNumbers).setVisibility(View.GONE);
		}

		teletextVisible = false;
		resetControlsTimer();
	}

	/**
	 * Listeners are attached every time the keypad opens; each digit goes to handleTeletextNumber.
	 */
	public final void toggleTeletextNumbers() {
		if (teletextVisible2) {
			hideTeletextNumbers();
		} else {
			teletextVisible2 = true;
			findViewById(R.id.tableLayoutTeletextNumbers).setVisibility(View.VISIBLE);
			findViewById(R.id.tableLayoutTeletextNumbers).bringToFront();

			findViewById(R.id.buttonTeletextNumber0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 0);
				}
			});
			findViewById(R.id.buttonTeletextNumber1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 1);
				}
			});
			findViewById(R.id.buttonTeletextNumber2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 2);
				}
			});
			findViewById(R.id.buttonTeletextNumber3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 3);
				}
			});
			findViewById(R.id.buttonTeletextNumber4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 4);
				}
			});
			findViewById(R.id.buttonTeletextNumber5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 5);
				}
			});
			findViewById(R.id.buttonTeletextNumber6).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 6);
				}
			});
			findViewById(R.id.buttonTeletextNumber7).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 7);
				}
			});
			findViewById(R.id.buttonTeletextNumber8).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 8);
				}
			});
			findViewById(R.id.buttonTeletextNumber9).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTeletextNumber(VideoPlayerBase.this, 9);
				}
			});
		}
	}

	/**
	 * Collects three digits into a page number: a leading 0 is ignored, so 1, 0, 0 opens page 100;
	 * a page that cannot be shown yet is stored as pending, then the input is cleared and the
	 * keypad closed.
	 */
	public static void handleTeletextNumber(VideoPlayerBase activity, int number) {

		if (activity.teletextView == null)
			return;

		boolean close = false;

		if (activity.teletextView.mInputDigits == null) {
			if (number != 0) {
				activity.teletextView.mInputDigits = new Integer[3];
				activity.teletextView.mInputDigits[0] = number;
				activity.teletextView.mInputDigits[1] = null;
				activity.teletextView.mInputDigits[2] = null;
			}
			activity.teletextView.invalidate();
		} else if (activity.teletextView.mInputDigits[1] == null) {
			activity.teletextView.mInputDigits[1] = number;
			activity.teletextView.invalidate();
		} else {
			activity.teletextView.mInputDigits[2] = number;
			activity.teletextView.invalidate();

			final String result = "" + activity.teletextView.mInputDigits[0] + activity.teletextView.mInputDigits[1] + activity.teletextView.mInputDigits[2];
			Integer teletextPage = Integer.valueOf(result);
			if (!activity.teletextView.showPage(teletextPage, true, false)) {
				activity.teletextView.mPendingPage = teletextPage;
			}
			activity.teletextView.mInputDigits = null;
			close = true;
		}

		if (close)
			activity.hideTeletextNumbers();
	}

	public final void hideTeletextNumbers() {
		teletextVisible2 = false;
		findViewById(R.id.tableLayoutTeletextNumbers).setVisibility(View.GONE);
	}

	/**
	 * Stores the programme data the bars read, normalises null texts, sizes and fills the picon,
	 * and wires the playback or service buttons before refreshing the seek bar.
	 */
	public final void setProgramInfo(String title, String subtitle, String next, Date start, Date stop, Bitmap image, boolean live, int duration, boolean smallPicon, String s, boolean big) {
		String epgTitle = title;
		String epgDescription = subtitle;
		if (epgTitle == null)
			epgTitle = "";

		if (epgDescription == null)
			epgDescription = "";

		String nextTitleText = next;
		// A next title that is null or the literal text "null" in any case is treated as empty,
		// which hides the next-title line.
		if (nextTitleText == null || nextTitleText.trim().equalsIgnoreCase("null"))
			nextTitleText = "";

		this.startDate = start;
		this.endDate = stop;
		this.isLiveStream2 = live;
		this.mediaDurationSeconds = duration;
		// The duration is mirrored to the player so both use the same media length.
		if (player != null)
			player.mediaMode = duration;
		this.description = epgDescription;

		// Title
		TextView textViewTitle = findViewById(R.id.textViewTitle);
		textViewTitle.setText(epgTitle);

		// Next Title
		TextView textViewNext = findViewById(R.id.textViewTitleNext);
		textViewNext.setText(nextTitleText);

		// Picon
		ImageView pi = findViewById(R.id.imagePicon);
		Button pb = findViewById(R.id.buttonPicon);
		TextView placeholderText = findViewById(R.id.piconPlaceholder);
		placeholderText.setVisibility(View.GONE);
		// Sizes are raw pixels: the small-picon flag selects 220 by 180, otherwise 100 by 80, and
		// the button and placeholder text follow the width.
		if (smallPicon) {
			pi.getLayoutParams().width = 220;
			pi.getLayoutParams().height = 180;
			pb.getLayoutParams().width = 220;
			placeholderText.getLayoutParams().width = 220;
		} else {
			pi.getLayoutParams().width = 100;
			pi.getLayoutParams().height = 80;
			pb.getLayoutParams().width = 100;
			placeholderText.getLayoutParams().width = 100;

		}

		// Without an image, the big variant shows a text placeholder built from s, the other shows
		// s on a button or hides it when s is empty.
		if (image == null && big) {
			pi.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
			placeholderText.setVisibility(View.VISIBLE);
			placeholderText.setText(BaseEventAdapter2.getPiconPlaceholder(s));
		} else if (image == null) {
			pi.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			if (s == null || s.length() == 0) {
				pb.setVisibility(View.GONE);
			} else
				pb.setText(s);
		} else {
			pi.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			pi.setImageBitmap(image);
		}


		if (live || nextTitleText.length() == 0) {
			textViewNext.setVisibility(View.GONE);
			textViewTitle.setMaxLines(2);
		} else {
			textViewNext.setVisibility(View.VISIBLE);
			textViewTitle.setMaxLines(1);
		}

		// Teletext
		ImageView teletextButton = findViewById(R.id.imageTeletext);
		// The casts here require the concrete activity to be a VideoActivity.
		teletextButton.setOnClickListener(new ReloadClickListener((VideoActivity) this));

		if (live) {
			findViewById(R.id.buttonBarLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);

			ImageButton back = findViewById(R.id.imageButtonPrev);
			back.setOnClickListener(new SkipBackLongClickListener((VideoActivity) this));
			ImageButton back10 = findViewById(R.id.imageButtonPrev10);
			back10.setOnClickListener(new SkipBackShortClickListener((VideoActivity) this));

			ImageButton forward = findViewById(R.id.imageButtonNext);
			forward.setOnClickListener(new SkipForwardLongClickListener((VideoActivity) this));
			ImageButton forward10 = findViewById(R.id.imageButtonNext10);
			forward10.setOnClickListener(new SkipForwardShortClickListener((VideoActivity) this));

			ImageButton playPause = findViewById(R.id.imageButtonPlayPause);
			playPause.setOnClickListener(new PlayPauseClickListener((VideoActivity) this, playPause));


			// The live buttons are wired but kept hidden until updatePlayPauseButtons shows them
			// with the right play or pause icon.
			playPause.setVisibility(View.GONE);
			forward.setVisibility(View.GONE);
			back.setVisibility(View.GONE);
			forward10.setVisibility(View.GONE);
			back10.setVisibility(View.GONE);
		} else {
			findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
			if (!hasServices() || isSettingsVisible() || isInPictureInPicture())
				findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
			else
				findViewById(R.id.buttonBarLayoutServices).setVisibility(View.VISIBLE);

			ImageButton back = findViewById(R.id.imageButtonServicePrev);
			back.setOnClickListener(new OverlayToggleClickListener((VideoActivity) this));

			ImageButton forward = findViewById(R.id.imageButtonServiceNext);
			forward.setOnClickListener(new SecondaryToggleClickListener((VideoActivity) this));
		}


		updateSeekBar();
	}

	/**
	 * Ignores the passed value and returns twice the share i of seekMax, so 30 out of 120 returns
	 * 0.5; a seekMax of 0 gives infinity or NaN.
	 */
	public final float computePercentage(float ret, int seekMax, int i) {
		ret = (((float) i) / (seekMax));
		EpgController.log("Percentage " + ret, false, false, false);
		ret = ret + ret;
		return ret;
	}

	@Override
	public final boolean isControlBarShown() {
		return findViewById(R.id.progressBarLayout).getVisibility() == View.VISIBLE;
	}

	@Override
	public final void hideOverlay() {
		hideOverlays(false);
		hideLoading();
	}

	/**
	 * Hides all control bars, the lock bar, the ad and the drag label; while a cast session is
	 * connected it does nothing unless ignoreCast is true, so the cast controls stay up.
	 */
	public final void hideOverlays(boolean ignoreCast) {
		if (!isCastConnected() || ignoreCast) {
			View layoutButtonBar = findViewById(R.id.channelListButtonLayout);
			View layoutProgress = findViewById(R.id.progressBarLayout);
			View layoutServices = findViewById(R.id.buttonBarLayoutServices);

			findViewById(R.id.menubar_top_lock).setVisibility(View.GONE);
			layoutProgress.setVisibility(View.GONE);
			layoutButtonBar.setVisibility(View.GONE);
			layoutServices.setVisibility(View.GONE);

			hideToolbarButtons();
			hideButtonBars();

			findViewById(R.id.adViewLayout).setVisibility(View.GONE);
			findViewById(R.id.progressTime).setVisibility(View.GONE);
		}
	}

	@Override
	public final void bringOverlaysToFront() {
		// Keeps the teletext keypad above views that were brought to the front after it.
		if (teletextVisible2)
			findViewById(R.id.tableLayoutTeletextNumbers).bringToFront();
	}

	@Override
	public final void refreshControls() {
	}

	public final void hideButtonBars() {
		findViewById(R.id.buttonBarLayout).setVisibility(View.GONE);
		findViewById(R.id.buttonBarLayoutServices).setVisibility(View.GONE);
	}

	/**
	 * true shows the loading spinner unless in PiP; false, or PiP, hides it.
	 */
	@Override
	public final void setControlsVisible(boolean currentVideoOSD) {
		if (currentVideoOSD && !isInPictureInPicture())
			hideSystemUi();
		else
			hideLoading();
	}

	/**
	 * Called by onCreate before the layout is set; empty here for subclasses to override.
	 */
	public void initViews() {
	}

	public final void hideChannelList() {
		findViewById(R.id.chanelListLayout).setVisibility(View.GONE);
	}

}
