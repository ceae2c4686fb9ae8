/*
 * Draws a scrollable EPG timeline. It has a header with half-hour time marks, a left column of
 * picons or channel names, and one row per channel whose event boxes sit 12 pixels per minute to
 * the right of a start time. Touch drags and an OverScroller fling (polled by a posted runnable)
 * change the pixel offsets scrollX and scrollY. onDraw turns startDate plus scrollX into the
 * displayed date and starts a background TimelineLoader whenever the loaded time window or row
 * range no longer covers the screen. The loader reads a database cursor, groups events into
 * ContextHolder rows, replaces the static channels list and rebuilds the timer lines, then reports
 * its row range back on the UI thread and clears the loading flag. initializeView must run before
 * any drawing, because it sets the sizes, paints, colors, gesture detector and scroller that
 * onDraw and the touch code use.
 */
package de.zenrotec.dreamepg.epgtimeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import app.decor.BaseEventAdapter;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import app.detail.EventDetailFragment;
import app.dialogs.EventPopupDialog;
import org.apache.commons.lang3.time.FastDateFormat;
import epg.timeline.ContextHolder;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.DataUpdateTask;
import app.tasks.PiconDownloadTask;
import app.tasks.TaskManager;
import app.tasks.ZapTask;
import app.timer.AutoTimer;
import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Custom view with no child views; all drawing happens in onDraw, and taps are resolved against
 * the static row list.
 */
public class DreamTimelineView extends View {

  /**
   * Rows of the grid in display order, one holder per service with its loaded events. It is static
   * and copy-on-write because TimelineLoader replaces it from a worker thread while onDraw and
   * handleTap iterate it.
   */
  public static final CopyOnWriteArrayList<ContextHolder> channels = new CopyOnWriteArrayList<>();
  /**
   * Up to four timer lines built by updateTimers and drawn as colored bars in the header when the
   * timer line is enabled.
   */
  public static final CopyOnWriteArrayList<ContextHolder> timers = new CopyOnWriteArrayList<>();
  @SuppressLint("StaticFieldLeak")
  public static ServiceBouquet selectedBouquet = null;
  /**
   * Pixel width of the picon column, which is also the x origin of the time grid; initializeView
   * recomputes it from preferences and screen width.
   */
  public static int channelWidth = 145;
  /**
   * Pixel height of the time header; row y positions start below it.
   */
  public static int headerHeight = 40;
  /**
   * Pixel height of one channel row; initializeView sets it from getPiconRowHeight, and the
   * drawing, tap and scroll-limit math all divide by it.
   */
  public static int rowHeight = 117;
  /**
   * Vertical scroll offset in pixels, always 0 or negative after clamping in onTouchEvent; it is
   * static so the loader can read it to pick the row range.
   */
  public static float scrollY;
  /**
   * Y position of the header text baseline, recomputed together with headerHeight.
   */
  public static int textBaseline = headerHeight - 15;
  public static int screenHeight;
  public static int viewWidth;
  public static boolean touched;

  /**
   * Date at the left edge of the grid. It is static so a new view instance can resume from it (the
   * constructor clones it), and onDraw rewrites its time on every frame from startDate and
   * scrollX.
   */
  public static Calendar currentDate = null;
  /**
   * View that started the contextual action bar, so onDestroyActionMode can deactivate it.
   */
  public static View activeView;
  /**
   * Service references whose picon download is already queued, so onDraw does not queue another
   * task on every frame while the picon is missing.
   */
  public final HashSet pendingPicons = new HashSet<>();
  public final Paint paint = new Paint();
  /**
   * Service references for which an EPG update task was already queued by the loader; entries are
   * only ever added here, so each service is requested at most once per view.
   */
  public final CopyOnWriteArrayList<String> epgUpdateRequested = new CopyOnWriteArrayList<>();
  /**
   * Time window, in milliseconds after loadedTime, within which the visible date counts as covered
   * by the last load; updateScale sets it.
   */
  public long timeAfter;
  /**
   * Same window before loadedTime; updateScale sets it equal to timeAfter.
   */
  public long timeBefore;
  public int titleTextSize = 23;
  public int descTextSize = 18;
  public int smallTextSize = 19;
  /**
   * Prime time as minutes after midnight, compared with hours*60+minutes of event start and end;
   * 1215 is 20:15, and a stored "prime_time" preference overrides it.
   */
  public int primeTimeMinutes = 1215;
  public TextPaint eventPaint;
  public TextPaint titlePaint;
  public TextPaint selectedTitlePaint;
  public TextPaint descPaint;
  public TextPaint invertedPaint;
  public Typeface boldFont;
  public Typeface regularFont;
  public Calendar startDate;
  /**
   * Horizontal scroll offset in pixels; negative values move the grid later in time by -scrollX/12
   * whole minutes.
   */
  public float scrollX = 0;
  /**
   * Value of currentDate when the latest load was started; the horizontal range check in onDraw
   * compares against it.
   */
  public long loadedTime = 0;
  /**
   * First and last 1-based row indexes covered by the latest load, written by
   * TimelineLoader.onPostExecute.
   */
  public int loadedFirst = 1;
  public int loadedLast = 20;
  /**
   * Axis locked for the current drag: -1 undecided, 0 horizontal, 1 vertical.
   */
  public int scrollDirection = -1;
  /**
   * Axis of the last finished drag; scrollRunnable applies fling motion only on this axis.
   */
  public int lastScrollDirection = -1;
  /**
   * Font scale used for all text sizes; initializeView replaces a value of exactly 1 with 1.2.
   */
  public float scaleDensity = 1;
  /**
   * Reference point of the current drag; -1 means none, and ACTION_MOVE then takes the current
   * position as a new reference.
   */
  public float touchDownX = -1;
  public float touchDownY = -1;
  public float flingDeltaX = -1;
  public float startScrollX = -1;
  public float startScrollY = -1;
  public Calendar nowDate;
  public Context context;
  /**
   * Running background load, or null after it has finished; a new load cancels the previous one
   * before replacing it.
   */
  @SuppressLint("StaticFieldLeak")
  public TimelineLoader loadTask;
  /**
   * When true and no load is running, the next onDraw starts a load regardless of range checks and
   * clears the flag.
   */
  public boolean resyncPending;
  /**
   * Number of minutes that fit between the picon column and the right edge, at 12 pixels per
   * minute.
   */
  public int visibleMinutes;
  public boolean showDescription;
  public boolean showTimerLine;
  public boolean showMovies;
  public String noDataText = "";
  public String loadingText;
  public String lastDateText;
  /**
   * Milliseconds added to every stored event start and end before comparing with on-screen times.
   */
  public int timeZoneOffset;
  public boolean loading = false;
  /**
   * Pixels by which header time labels are shifted left so the text sits centered over its tick
   * line.
   */
  public int pixelOffset = 0;
  /**
   * Row height preset from preferences, -1 to 3; getPiconRowHeight maps it to pixels.
   */
  public Integer timelineHeightMode = 1;
  public boolean showCurrentDay = false;
  public boolean usePicons = false;
  public EpgEvent selectedEvent;
  public GestureDetectorCompat gestureDetector;
  public OverScroller scroller;
  public Rect screenRect;
  public Rect headerRect;
  public ActionMode actionMode;
  public int iconSize;
  public Bitmap timerBitmap;
  public Bitmap justPlayBitmap;
  public Bitmap offlineBitmap;
  public Bitmap movieBitmap;
  public Bitmap movieSelectedBitmap;
  public boolean lightTheme;
  public int fontSize;
  public int drawColor;
  public int textColor;
  public int dividerColor;
  public int toolbarColor;
  public int backgroundColor;
  public int linesColor;
  public int favColor;
  public int recordColor;
  public int selectedColor;
  public int currentColor;
  public int primeColor;
  public int invertedTextColor;
  public int pastColor;
  public int iconBackgroundColor;
  public int topMargin;
  /**
   * Gesture callbacks run after onTouchEvent has done its own drag handling: taps select events, a
   * down stops a running fling, and a fling starts scroller motion.
   */
  public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDoubleTap(MotionEvent e) {

      EpgController.log("DoubleClick", false, false, false);
      handleTap(DreamTimelineView.this, e.getX(), e.getY(), true, true);
      return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {

      // Stopping the scroller means a finger landing on a moving grid freezes it at once instead
      // of fighting the fling.
      scroller.forceFinished(true);
      ViewCompat.postInvalidateOnAnimation(DreamTimelineView.this);
      return true;

    }

    @Override
    public void onLongPress(MotionEvent e) {

      EpgController.log("LongClick", false, false, false);
      handleTap(DreamTimelineView.this, e.getX(), e.getY(), true, false);
    }

    // Velocities are negated because the scroller tracks positions as the negative of scrollX and
    // scrollY.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
      startFling(DreamTimelineView.this, (int) -velocityX,
                 (int) -velocityY);
      return true;
    }

    // Returns true without moving anything, because onTouchEvent already applies drag distances to
    // scrollX and scrollY.
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

      EpgController.log("SingleClick", false, false, false);
      handleTap(DreamTimelineView.this, e.getX(), e.getY(), false, false);

      return true;
    }
  };
  /**
   * Polls the fling every 10 ms and copies the scroller position, negated, into the offset of the
   * axis of the last drag; it stops reposting once computeScrollOffset reports that the fling has
   * ended.
   */
  public final Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      if (scroller.computeScrollOffset()) {

        if (lastScrollDirection == 0) {
          scrollX = scroller.getCurrX() * -1;
        } else if (lastScrollDirection == 1) {
          scrollY = scroller.getCurrY() * -1;
        }

        ViewCompat.postInvalidateOnAnimation(DreamTimelineView.this);
        postDelayed(this, 10);
      }
    }
  };
  /**
   * Contextual action bar shown for a selected event when the click mode preference is 2.
   */
  public final ActionMode.Callback actionCallback = new ActionMode.Callback() {

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

      // The web search item is left unhandled here, so the framework can process it elsewhere.
      if (item != null && item.getItemId() == R.id.menu_searchweb) {
        return false;
      }
      // Invoke relevant parent menu action and close the contextual action bar
      boolean handled = EpgController.getOrCreateInstance(context).getActivity().onOptionsItemSelected(item);

      clearSelection();
      return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      EpgController.log("DEBUG: onCreateActionMode", false, false, false);
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.menu_actionbar_timeline, menu);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      EpgController.log("DEBUG: onDestroyActionMode", false, false, false);
      actionMode = null;
      // activeView is set in handleTap just before the action mode starts, so it refers to the
      // view that was activated.
      activeView.setActivated(false);
      clearSelection();
      invalidate();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

  };

  /**
   * Starts the timeline centered on now unless a previous instance saved currentDate. For example,
   * a screen width of 1080 with channelWidth 145 gives (1080-145)/2 = 467 pixels, or 38 minutes
   * shifted back. It then picks the first bouquet when none is selected and builds the view.
   */
  public DreamTimelineView(Context context, AttributeSet attrs) {
    super(context);

    if (isInEditMode()) {
      // We cannot do anything in edit mode
      return;
    }

    this.context = context;

    startDate = Calendar.getInstance();
    // Uses the static channelWidth as it stands before initializeView recomputes it.
    startDate.add(Calendar.MINUTE, -((EpgController.getOrCreateInstance(context).getScreenWidth() - channelWidth) / 2) / 12);

    if (DreamTimelineView.currentDate != null) {
      startDate = (Calendar) DreamTimelineView.currentDate.clone();
    }

    if (selectedBouquet == null && EpgController.getOrCreateInstance(context).getBouquets().size() > 0) {
      selectedBouquet = EpgController.getOrCreateInstance(context).getBouquets().get(0);
    }

    scrollX = 0;

    initializeView(startDate.getTime(), selectedBouquet);
  }

  /**
   * Maps a touch point to a row and, for the grid area, to a minute; it then runs the picon action
   * or selects the event under the finger. longPress selects the picon_long_click preference
   * instead of picon_short_click, and priority (double tap) opens the detail view directly instead
   * of following the click mode.
   */
  public static void handleTap(DreamTimelineView view, float x, float y, boolean longPress, boolean priority) {

    if (y < headerHeight) {
      // Tap on time bar
      return;
    }

    if (x < channelWidth) {
      // Tap on picon
      int selectedRow = (int) ((y - headerHeight - scrollY) / rowHeight);
      if (channels.size() > selectedRow && selectedRow >= 0) {
        ContextHolder holder = channels.get(selectedRow);

        String mode;
        if (longPress) {
          mode = PreferencesManager.init(view.context).getString2("picon_long_click", "2");
        } else {
          mode = PreferencesManager.init(view.context).getString2("picon_short_click", "1");
        }

        // Preference values "1", "2" and "3" resolve the service by reference and show it, zap to
        // it or stream it; any other value does nothing.
        if ("1".equals(mode)) {
          // Info
          ServiceEntry newService = EpgController.getOrCreateInstance(view.context).findServiceByName(null, holder.ref);
          if (newService != null) {
            EpgController.getOrCreateInstance(view.context).runTask(newService, "SHOW_SINGLE_VIEW_SERVICE");
          }
        } else if ("2".equals(mode)) {
          // Zap
          ServiceEntry newService = EpgController.getOrCreateInstance(view.context).findServiceByName(null, holder.ref);
          if (newService != null) {
            TaskManager.getInstance(EpgController.getOrCreateInstance(view.context).getActivity()).addTask(new ZapTask("Zap to " + newService.name, 2, newService, true));
          }
        } else if ("3".equals(mode)) {
          // Stream
          ServiceEntry newService = EpgController.getOrCreateInstance(view.context).findServiceByName(null, holder.ref);
          if (newService != null) {
            EpgController.getOrCreateInstance(view.context).startStream(newService, EpgController.getOrCreateInstance(view.context).getActivity());
          }
        }
      }
    } else {

      // Tap on event
      EpgEvent oldEvent = view.selectedEvent;

      int selectedRow = (int) ((y - headerHeight - scrollY) / rowHeight);
      if (channels.size() > selectedRow && selectedRow >= 0) {
        ContextHolder holder = channels.get(selectedRow);
        Date time = new Date();
        // Time under the finger is startDate plus the whole minutes scrolled plus the minutes
        // right of the column. Example: scrollX -600 adds 50 minutes, and a tap 240 pixels right
        // of the column adds 20 more, giving startDate + 70 minutes.
        time.setTime(view.startDate.getTimeInMillis() + (Math.round(view.scrollX) * -1 / 12) * 60 * 1000);
        time = DateUtils.addMinutes(time, Math.round((x - channelWidth) / 12));

        int timeOffset = view.timeZoneOffset;

        // Clears the selection first, so a tap on a gap between events leaves nothing selected.
        view.selectedEvent = null;

        for (EpgEvent event : holder.items) {
          // Both bounds are strict and shifted by timeZoneOffset, so a tap exactly on an event
          // boundary minute selects neither neighbor.
          if (event.start != null && event.start.getTime() + timeOffset < time.getTime()
              && event.end != null && event.end.getTime() + timeOffset > time.getTime()) {
            view.selectedEvent = event;
            break;
          }
        }

        // Click mode 0 opens a popup dialog, 1 opens the detail view and 2 uses the contextual
        // action bar.
        int clickMode = PreferencesManager.getInstance().getIntForProfile(1, "eventpopup_click");

        // Branch for a newly selected event; a tap on the already selected event goes to the
        // else-if below instead.
        if (view.selectedEvent != null && !view.selectedEvent.matches(oldEvent)) {

          // With the detail pane showing, the pane is switched to the tapped event rather than
          // opening anything new.
          if (MainActivity.detailPaneActive) {
            if (MainActivity.currentFragment instanceof EventDetailFragment) {
              ((EventDetailFragment) MainActivity.currentFragment).setEvent(view.selectedEvent);
              EpgController.getOrCreateInstance(view.context).runTask(view.selectedEvent, "SHOW_DETAILVIEW");
            }
          } else if (priority) {
            EpgController.getOrCreateInstance(view.context).runTask(view.selectedEvent, "SHOW_DETAILVIEW");
          } else {
            // The action bar is started only when none is active; while one is active, later taps
            // only refresh its menu items for the new event.
            if (view.actionMode == null) {
              if (clickMode == 2) {
                EpgEvent event = view.selectedEvent;
                if (view.actionMode != null) {
                  view.actionMode.finish();
                }

                EpgController.log("Showing contextual actionbar for event: " + event.getTitle(), false, false, false);

                // Start the contextual action bar
                view.setActivated(true);
                activeView = view;
                if (view.actionMode == null && EpgController.getOrCreateInstance(view.context).getActivity() instanceof MainActivity) {
                  view.actionMode = ((MainActivity) EpgController.getOrCreateInstance(view.context).getActivity()).startSupportActionMode(view.actionCallback);
                }

                BaseEventAdapter.updateMenuVisibility(view, event, view.getContextualMenuObject(), view.getContext(), null);
              }
            } else {
              if (clickMode == 2) {
                BaseEventAdapter.updateMenuVisibility(view, view.selectedEvent, view.getContextualMenuObject(), view.getContext(), null);
              }
            }

          }
        } else if (view.selectedEvent != null && view.selectedEvent.matches(oldEvent)) {
          if (clickMode == 2) {
            view.clearSelection();
          }
        }

        EpgEvent event = view.selectedEvent;
        if (event != null) {
          // The popup or detail view is opened only outside the detail pane and not for a double
          // tap, which has already opened the detail view.
          if (!MainActivity.detailPaneActive && !priority) {
            EpgController.getOrCreateInstance(view.getContext()).showHelpOnce(2, EpgController.getOrCreateInstance(view.context).getActivity(), R.string.help_timeline_click);

            if (clickMode == 0) {
              EventPopupDialog popupDialog = new EventPopupDialog();
              popupDialog.event = event;
              try {
                // Failures to show the dialog are swallowed, so a tap while the fragment manager
                // cannot show fragments does nothing.
                popupDialog.show(EpgController.getOrCreateInstance(view.context).getActivity().getFragmentManager(), "fragment_event_dialog");
              } catch (Exception e) {
              }
            } else if (clickMode == 1) {
              EpgController.getOrCreateInstance(view.context).runTask(event, "SHOW_DETAILVIEW");
            }
          }

        }
      }

      view.invalidate();
    }
  }

  /**
   * Starts a fling from the current offsets, expressed as positive scroller positions. X is
   * unbounded, y is limited to 0..getLimitY() with 500 pixels of vertical overscroll, and a single
   * polling runnable is kept by removing any earlier one before posting.
   */
  public static void startFling(DreamTimelineView view, int velocityX, int velocityY) {

    view.scroller.forceFinished(true);

    final int limitY = view.getLimitY();

    view.scroller.fling(Float.valueOf(view.scrollX).intValue() * -1,
                        Float.valueOf(scrollY).intValue() * -1,
                        velocityX, velocityY,
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        0, limitY, 0, 500);

    ViewCompat.postInvalidateOnAnimation(view);
    view.removeCallbacks(view.scrollRunnable);
    view.post(view.scrollRunnable);
  }

  /**
   * Parses a database timestamp with the pattern of the helper's timestamp format; null or empty
   * input returns null, and an unparseable string throws ParseException to the caller.
   */
  public static Date parseDate(String dateString) throws ParseException {

    Date date = null;

    if (dateString != null && dateString.length() > 0) {
      date = DateUtils.parseDate(dateString, EpgDatabaseHelper.getTimestampFormat().getPattern());
    }
    return date;
  }

  /**
   * Maps the font preference, taken in pairs from -2 to 9, to a description size scaled by
   * scaleDensity; values outside those pairs fall back to descTextSize.
   */
  private float getDescTextSize() {

    if (fontSize == -1 || fontSize == -2) {
      return 7 * scaleDensity;
    }

    if (fontSize == 0 || fontSize == 1) {
      return 9 * scaleDensity;
    }
    if (fontSize == 2 || fontSize == 3) {
      return 12 * scaleDensity;
    }
    if (fontSize == 4 || fontSize == 5) {
      return 12 * scaleDensity;
    }
    if (fontSize == 6 || fontSize == 7) {
      return 14 * scaleDensity;
    }
    if (fontSize == 8 || fontSize == 9) {
      return 16 * scaleDensity;
    }

    return descTextSize;
  }

  /**
   * Same pairing as getDescTextSize, giving title sizes from 11 to 22 scaled units; unknown values
   * fall back to titleTextSize.
   */
  private float getTitleTextSize() {
    if (fontSize == -1 || fontSize == -2) {
      return 11 * scaleDensity;
    }

    if (fontSize == 0 || fontSize == 1) {
      return 14 * scaleDensity;
    }
    if (fontSize == 2 || fontSize == 3) {
      return 16 * scaleDensity;
    }
    if (fontSize == 4 || fontSize == 5) {
      return 18 * scaleDensity;
    }
    if (fontSize == 6 || fontSize == 7) {
      return 20 * scaleDensity;
    }
    if (fontSize == 8 || fontSize == 9) {
      return 22 * scaleDensity;
    }

    return titleTextSize;
  }

  /**
   * Odd font preferences and -1 select the bold face for titles; even values and -2 select the
   * regular one.
   */
  private Typeface getTitleTypeFace() {
    if (fontSize == 1 || fontSize == 3 || fontSize == 5 || fontSize == 7 || fontSize == 9 || fontSize == -1) {
      return boldFont;
    } else {
      return regularFont;
    }
  }

  private Typeface getTypeFaceDefault() {
    return regularFont;
  }

  /**
   * Paints the header bar, the optional timer bars, the date text and the half-hour labels with
   * their tick lines. row is the header's bottom y, and date is the time at the grid's left edge.
   */
  public final void drawTimeHeader(Canvas canvas, int row, Calendar date) {

    Calendar calendarMinutes = Calendar.getInstance(EpgController.getTimeZone());
    calendarMinutes.setTime(date.getTime());

    // Rounds calendarMinutes up to the next half hour and keeps in rest the minutes until then.
    // Example: 14:47 gives 15:00 with rest 13, 14:10 gives 14:30 with rest 20, and 14:00 stays put
    // with rest 0.
    int min30 = calendarMinutes.get(Calendar.MINUTE);
    int rest = 0;
    if (min30 > 30) {
      calendarMinutes.set(Calendar.MINUTE, 0);
      calendarMinutes.add(Calendar.HOUR_OF_DAY, 1);
      rest = 60 - min30;
    } else if (min30 > 0) {
      calendarMinutes.set(Calendar.MINUTE, 30);
      rest = 30 - min30;
    }

    paint.setColor(toolbarColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(headerRect, paint);
    paint.setColor(textColor);

    if (showTimerLine) {

      // Draw timer bar
      paint.setColor(linesColor);
      canvas.drawLine(0, row - topMargin, viewWidth, row - topMargin, paint);

      paint.setTextSize(smallTextSize);
      paint.setTypeface(regularFont);
      canvas.drawLine(channelWidth, row - topMargin, channelWidth,
                      row - 1, paint);

      paint.setColor(textColor);

      int factor = (viewWidth - channelWidth) / 12;

      Calendar cal = Calendar.getInstance(EpgController.getTimeZone());
      cal.setTime(date.getTime());
      cal.add(Calendar.MINUTE, factor);

      // Check timers
      paint.setColor(recordColor);
      paint.setStrokeWidth(4);
      paint.setAlpha(125);
      // Each timer line is drawn 7 pixels below the previous one, the first at 4 pixels below row
      // - topMargin.
      int topStart = 4;
      for (ContextHolder holder : timers) {

        for (EpgEvent event : holder.items) {
          if (event.start == null) {
            continue;
          }
          // Pixel x of the timer start, 12 pixels per minute from the left-edge date; the inner
          // loop stops at the first item starting beyond the right edge.
          int dif = Math.round((event.start.getTime() - date.getTimeInMillis()) / 1000f / 60f);
          int leftX = dif * 12 + channelWidth;

          if (leftX > viewWidth) {
            // Out of screen
            break;
          }

          int startX = leftX < channelWidth ? channelWidth : leftX;

          int rightX = leftX + (event.durationSeconds / 60) * 12;

          // Skips bars lying entirely left of, or right of, the grid, but keeps a bar that starts
          // before the column and ends past the right edge so it spans the full width.
          if ((leftX <= channelWidth && (rightX <= channelWidth || rightX >= viewWidth) || (leftX >= viewWidth)) && !(leftX < channelWidth && rightX > viewWidth)) {
            continue;
          }
          // Items flagged "1" use favColor; all others use recordColor.
          if ("1".equals(event.flags)) {
            paint.setColor(favColor);
          } else {
            paint.setColor(recordColor);
          }

          canvas.drawLine(startX, row + topStart - topMargin, rightX, row + topStart - topMargin, paint);
        }

        topStart += 7;
      }

      paint.setAlpha(255);
      paint.setStrokeWidth(1);
    }

    paint.setTypeface(boldFont);
    paint.setColor(linesColor);
    paint.setAlpha(255);
    canvas.drawLine(0, row - 1, viewWidth, row - 1, paint);
    paint.setColor(textColor);
    paint.setTextSize(13 * scaleDensity);
    String text;

    // Picks one of two cached date formats for the header text; each is built once on first use
    // and stored statically in EpgDatabaseHelper.
    if (showCurrentDay) {
      if (EpgDatabaseHelper.cachedZoneFormat == null) {
        String pattern = EpgDatabaseHelper.getTimePattern(2);
        EpgDatabaseHelper.cachedZoneFormat = FastDateFormat.getInstance(pattern, EpgController.getTimeZone(), EpgDatabaseHelper.getLocale());
      }
      text = EpgDatabaseHelper.cachedZoneFormat.format(date.getTime());
    } else {
      if (EpgDatabaseHelper.eventDateFormat == null) {
        String pattern = EpgDatabaseHelper.getTimePattern(11);
        EpgDatabaseHelper.eventDateFormat = FastDateFormat.getInstance(pattern, EpgController.getTimeZone(), EpgDatabaseHelper.getLocale());
      }
      text = EpgDatabaseHelper.eventDateFormat.format(date.getTime());
    }
    canvas.drawText(text, 15, textBaseline, paint);

    // Notifies the controller only when the header text changes, not on every frame.
    if (!text.equals(lastDateText)) {
      EpgController.getOrCreateInstance(context).runTask(text, "TIMELINE_CURRENTDATE_CHANGED");
      lastDateText = text;
    }

    // Each half hour is 360 pixels, so div is the number of labels that fit plus one. Example: 935
    // pixels of grid gives 2 + 1 = 3.
    int div = (viewWidth - channelWidth) / (30 * 12) + 1;
    // x of the first label relative to the column. The first label is skipped when this is 20
    // pixels or less, which keeps it off the column; rest 0 gives -12 and is skipped.
    int pos = rest * 12 - 12;
    for (int i = 0; i < div; i++) {

      if (i > 0 || pos > 20) {
        if (EpgDatabaseHelper.monthNameFormat == null) {
          String pattern = EpgDatabaseHelper.getTimePattern(1);
          EpgDatabaseHelper.monthNameFormat = FastDateFormat.getInstance(pattern, EpgController.getTimeZone(), EpgDatabaseHelper.getLocale());
        }
        canvas.drawText(EpgDatabaseHelper.monthNameFormat.format(calendarMinutes.getTime()), i * 30 * 12 + pos + channelWidth - pixelOffset, textBaseline, paint);
      }
      calendarMinutes.add(Calendar.MINUTE, 30);
    }
    paint.setColor(linesColor);
    for (int i = 0; i < div; i++) {

      if (i > 0 || pos > 20) {
        canvas.drawLine(i * 30 * 12 + pos + channelWidth, textBaseline + 5, i * 30 * 12 + pos + channelWidth,
                        row, paint);
      }
    }

  }

  /**
   * Finishing the action mode triggers onDestroyActionMode, which calls back here with actionMode
   * already null. The selection is kept while the detail pane is active so the pane's event stays
   * highlighted.
   */
  public final void clearSelection() {

    if (actionMode != null) {
      actionMode.finish();
    }
    if (!MainActivity.detailPaneActive) {
      selectedEvent = null;
    }

  }

  /**
   * Row height for the given height preset: fixed pixel values for the large picon layout,
   * density-scaled dp values otherwise, and 0 for an unknown preset.
   */
  public final int getPiconRowHeight(boolean big) {
    if (big) {
      if (timelineHeightMode.intValue() == 0) {
        return 145;
      } else if (timelineHeightMode.intValue() == 2) {
        return 238;
      } else if (timelineHeightMode.intValue() == 1) {
        return 178;
      } else if (timelineHeightMode.intValue() == 3) {
        return 288;
      } else if (timelineHeightMode.intValue() == -1) {
        return 100;
      }
    } else {
      if (timelineHeightMode.intValue() == 0) {
        return EpgController.dpToPx(45);
      } else if (timelineHeightMode.intValue() == 2) {
        return EpgController.dpToPx(75);
      } else if (timelineHeightMode.intValue() == 1) {
        return EpgController.dpToPx(55);
      } else if (timelineHeightMode.intValue() == 3) {
        return EpgController.dpToPx(100);
      } else if (timelineHeightMode.intValue() == -1) {
        return EpgController.dpToPx(30);
      }
    }

    return 0;
  }

  /**
   * Maximum vertical scroll: total row height minus the visible grid height, plus three extra
   * rows. Example: 50 rows of 117 = 5850, minus (1800-40) = 4090, plus 351 gives 4441.
   */
  private int getLimitY() {

    // calculate max scroll height
    int max = (channels.size() * rowHeight - (screenHeight - headerHeight));
    return rowHeight * 3 + max;
  }

  /**
   * Reads screen size from the controller and derives the load window. Every 720 pixels of grid is
   * one hour, and the window is 18 hours minus that count plus one. Example: 935 pixels gives
   * 935/720 = 1, so 16 hours either way, inside the 18 hours the loader queries.
   */
  public final void updateScale() {

    viewWidth = EpgController.getOrCreateInstance(context).getScreenWidth();
    screenHeight = EpgController.getOrCreateInstance(context).getContentHeight();

    timeAfter = (18 - (Float.valueOf((viewWidth - channelWidth) / 720f).intValue() + 1)) * 60 * 60 * 1000L;
    timeBefore = timeAfter;
    pixelOffset = EpgController.dpToPx(10);
  }

  public Calendar getCurrentDate() {
    return currentDate;
  }

  public Calendar getNowDate() {
    return nowDate;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public ServiceBouquet getSelectedBouquet() {
    return selectedBouquet;
  }

  public EpgEvent getSelectedEvent() {
    return selectedEvent;
  }

  public float getShiftY() {
    return scrollY;
  }

  public int getVisibleMinutes() {
    return visibleMinutes;
  }

  /**
   * Reads every display preference, sizes the column, rows and header, loads the channel list when
   * it is empty, resolves theme colors, bitmaps and fonts, builds the paints, resets the dates to
   * date, and finally requests data. setCurrentDate and the constructor both rely on it to rebuild
   * the view.
   */
  public final void initializeView(Date date, ServiceBouquet selectedBouquet) {

    EpgController.log("initializeView", false, false, false);

    int defaultFontSize = 2;
    int defaultTimelineHeightMode = 1;
    if (EpgController.getOrCreateInstance(getContext()).isVersionB()) {
      defaultFontSize = 8;
      defaultTimelineHeightMode = 0;
    }

    if (EpgController.getOrCreateInstance(context).isHdIconEnabled()) {
      showCurrentDay = true;
    } else {
      showCurrentDay = false;
    }

    // Uses the system-wide scaled density, so the user's font scale affects all text sizes.
    scaleDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
    if (scaleDensity == 1) {
      scaleDensity = 1.2f;
    }

    smallTextSize = (int) (10 * scaleDensity);
    titleTextSize = (int) (12 * scaleDensity);
    descTextSize = (int) (9 * scaleDensity);

    fontSize = PreferencesManager.getInstance().getIntForProfile(defaultFontSize, "timeline_font");
    timelineHeightMode = PreferencesManager.getInstance().getIntForProfile(defaultTimelineHeightMode, "timeline_height");
    showDescription = PreferencesManager.getInstance().getBoolean2("timeline_desc", EpgController.getOrCreateInstance(getContext()).isVersionB());
    showTimerLine = PreferencesManager.getInstance().getBoolean2("check_show_timerline", false);
    showMovies = PreferencesManager.getInstance().getBoolean2("check_show_movie", true);

    timeZoneOffset = EpgController.getTimeZoneOffset();

    // Large picon layout: column width from the stored picon width plus 55, capped at 455, or at
    // 275 until the stored width has been marked updated, then at a fifth of the screen. Example:
    // picon width 300 gives 355; without the update flag that becomes 275, and on a 1080-wide
    // screen 216.
    if (EpgController.getOrCreateInstance(context).isPiconWidthLarge()) {

      channelWidth = 275;

      long maxPiconWidthLong = PreferencesManager.init(context).getLong2("maxPiconWidth", 0L);

      if (maxPiconWidthLong > 0) {
        channelWidth = (int) maxPiconWidthLong + 55;
      }
      if (channelWidth > 455) {
        channelWidth = 455;
      }

      if (!PreferencesManager.init(context).getBoolean2("maxPiconWidthUpdated", false) && channelWidth > 275) {
        channelWidth = 275;
      }

      int maxBoundary = EpgController.getOrCreateInstance(getContext()).getScreenWidth() / 5;

      if (channelWidth > maxBoundary) {
        channelWidth = maxBoundary;
      }

      rowHeight = getPiconRowHeight(true);

      double widthOffset = channelWidth - 55;
      // Limit the picon area to 1.7 times the row height
      if ((widthOffset / 1.7d) > rowHeight) {
        channelWidth = (int) (rowHeight * 1.7d + 55);
      }

      // Without picons the column only shows names and takes a fifth of the screen width.
      if (!PreferencesManager.getInstance().getBoolean2("check_usepicons", true)) {
        channelWidth = maxBoundary;
      }
    } else {
      channelWidth = EpgController.dpToPx(80);

      // Normal layout: stored picon width plus 55 clamped to 165..275, held at 165 until the
      // stored width is marked updated, then capped at a fifth of the screen.
      long maxPiconWidthLong = PreferencesManager.init(context).getLong2("maxPiconWidth", 0L);

      if (maxPiconWidthLong > 0) {
        channelWidth = (int) maxPiconWidthLong + 55;
      }
      if (channelWidth > 275) {
        channelWidth = 275;
      }

      if (channelWidth < 165) {
        channelWidth = 165;
      }

      if (!PreferencesManager.init(context).getBoolean2("maxPiconWidthUpdated", false) && channelWidth > 165) {
        channelWidth = 165;
      }

      int maxBoundary = EpgController.getOrCreateInstance(getContext()).getScreenWidth() / 5;

      if (channelWidth > maxBoundary) {
        channelWidth = maxBoundary;
      }

      rowHeight = getPiconRowHeight(false);

      if (!PreferencesManager.getInstance().getBoolean2("check_usepicons", true)) {
        channelWidth = maxBoundary;
      }
    }

    // A taller header leaves room for the timer bars, with at least 50 pixels.
    if (showTimerLine) {
      headerHeight = EpgController.dpToPx(40);
      textBaseline = headerHeight - EpgController.dpToPx(30);
      if (headerHeight < 50) {
        headerHeight = 50;
        textBaseline = 15;
      }
    } else {
      headerHeight = EpgController.dpToPx(24);
      textBaseline = headerHeight - EpgController.dpToPx(10);
    }

    // Load static channel data only
    if (channels.size() == 0) {
      List<ContextHolder> list = new ArrayList<ContextHolder>();

      if (selectedBouquet != null) {
        selectedBouquet.loadServices();
        for (ServiceEntry entry : selectedBouquet.services) {
          if (entry != null) {
            list.add(new ContextHolder(context, entry.getReference(), entry.name));
          }
        }
        channels.addAll(list);
      }
    }

    topMargin = 30;

    iconSize = EpgController.dpToPx(18);
    noDataText = context.getResources().getString(R.string.no_epg_data);
    loadingText = context.getResources().getString(R.string.loading_data);

    // Define theme specific colors

    lightTheme = EpgController.getOrCreateInstance(getContext()).getThemeId(getContext()).startsWith("light") ? false : true;

    backgroundColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_background);
    if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_timeline") == 0) {
      iconBackgroundColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_background_picon_default);
    } else if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_timeline") == 1) {
      iconBackgroundColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_background_picon_light);
    } else {
      iconBackgroundColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_background_picon_dark);
    }
    toolbarColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_secondtoolbar);
    textColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.colorActionbarText);
    drawColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_draw);
    dividerColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_divider);
    linesColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_lines);
    recordColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_record);
    favColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_fav);
    selectedColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_selected);
    currentColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_current);
    primeColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_prime);
    invertedTextColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_inverted_text);
    pastColor = EpgController.getOrCreateInstance(getContext()).getThemeColorAttr(R.attr.color_timeline_past);

    // Clears a list cached statically in EpgDatabaseHelper, so it is rebuilt after the view is
    // reset.
    EpgDatabaseHelper.cachedList = null;

    usePicons = PreferencesManager.getInstance().getBoolean2("check_usepicons", true);

    // Registers this view with the controller as the current timeline.
    EpgController.getOrCreateInstance(context).timelineView = this;

    this.timerBitmap = BitmapFactory.decodeResource(getResources(), EpgController.getOrCreateInstance(context).getThemeAttr(R.attr.icon_timeline_timer));
    this.justPlayBitmap = BitmapFactory.decodeResource(getResources(), EpgController.getOrCreateInstance(context).getThemeAttr(R.attr.icon_timeline_timer_justplay));
    this.offlineBitmap = BitmapFactory.decodeResource(getResources(), EpgController.getOrCreateInstance(context).getThemeAttr(R.attr.icon_timeline_timer_offline));
    this.movieBitmap = BitmapFactory.decodeResource(getResources(), EpgController.getOrCreateInstance(context).getThemeAttr(R.attr.icon_timeline_movie));
    this.movieSelectedBitmap = BitmapFactory.decodeResource(getResources(), EpgController.getOrCreateInstance(context).getThemeAttr(R.attr.icon_timeline_movie_selected));

    regularFont = ResourcesCompat.getFont(context, R.font.roboto_medium);
    boldFont = ResourcesCompat.getFont(context, R.font.roboto_bold);

    updateScale();
    // Background area of the channel column below the header; the header rectangle spans the full
    // width above it.
    screenRect = new Rect(0, headerHeight, channelWidth, screenHeight);
    headerRect = new Rect(0, 0, viewWidth, headerHeight);

    // Both dates are replaced with fresh Calendar objects, so the aliasing set up in
    // setCurrentDate does not survive into onDraw, which rewrites currentDate on every frame.
    nowDate = Calendar.getInstance(EpgController.getTimeZone());
    startDate = Calendar.getInstance(EpgController.getTimeZone());
    startDate.setTime(date);

    currentDate = Calendar.getInstance(EpgController.getTimeZone());
    currentDate.setTime(date);

    // paint acts as a template: each TextPaint below copies its color, size and typeface at the
    // moment of creation, so the order of these setter calls decides each text style.
    paint.setColor(drawColor);

    paint.setAntiAlias(true);
    paint.setTextSize(getTitleTextSize());
    paint.setTypeface(getTitleTypeFace());

    titlePaint = new TextPaint(paint);
    titlePaint.setAntiAlias(true);

    paint.setTextSize(smallTextSize);
    paint.setTypeface(boldFont);

    TextPaint voidLayout = new TextPaint(paint);
    voidLayout.setAntiAlias(true);

    paint.setTextSize(15 * scaleDensity);
    paint.setTypeface(regularFont);

    eventPaint = new TextPaint(paint);
    eventPaint.setAntiAlias(true);

    paint.setTypeface(regularFont);
    paint.setTextSize(getDescTextSize());

    descPaint = new TextPaint(paint);
    descPaint.setAntiAlias(true);


    paint.setColor(invertedTextColor);

    invertedPaint = new TextPaint(paint);
    invertedPaint.setAntiAlias(true);


    paint.setTextSize(smallTextSize);
    paint.setTypeface(boldFont);

    paint.setTextSize(getTitleTextSize());
    paint.setTypeface(getTitleTypeFace());

    selectedTitlePaint = new TextPaint(paint);
    selectedTitlePaint.setAntiAlias(true);

    // Channel name text color depends on the picon background preference and theme, so the names
    // stay readable on the chosen column background.
    paint.setColor(drawColor);
    int channelTextColor;
    if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_timeline") == 0) {
      channelTextColor = drawColor;
    } else if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_timeline") == 1) {
      if (lightTheme) {
        channelTextColor = invertedTextColor;
      } else {
        channelTextColor = drawColor;
      }
    } else {
      if (lightTheme) {
        channelTextColor = drawColor;
      } else {
        channelTextColor = invertedTextColor;
      }
    }
    eventPaint.setColor(channelTextColor);

    gestureDetector = new GestureDetectorCompat(context, gestureListener);
    scroller = new OverScroller(context);

    // Only hour and minute of the stored prime time are used, in the controller's time zone; 0
    // keeps the default.
    long l = PreferencesManager.init(context).getLong2("prime_time", 0L);

    if (l > 0) {
      GregorianCalendar c = new GregorianCalendar(EpgController.getTimeZone());
      c.setTimeInMillis(l);

      int k = c.get(Calendar.HOUR_OF_DAY) * 60;
      primeTimeMinutes = k + c.get(Calendar.MINUTE);
    }

    visibleMinutes = (viewWidth - channelWidth) / 12;

    refreshData();
  }

  public final void resetNow() {
    nowDate = Calendar.getInstance(EpgController.getTimeZone());
    EpgDatabaseHelper.cachedList = null;
    invalidate();
  }

  /**
   * Sets the date so that now sits in the middle of the grid, using the same half-width shift as
   * the constructor, and rebuilds the view through setCurrentDate.
   */
  public final void goToNow() {

    nowDate = Calendar.getInstance(EpgController.getTimeZone());
    int pixelDiff = (EpgController.getOrCreateInstance(context).getScreenWidth() - channelWidth) / 2;

    int relevantMinutes = pixelDiff / 12;

    nowDate.add(Calendar.MINUTE, -relevantMinutes);

    setCurrentDate(nowDate);
  }

  /**
   * Starts a background load for currentDate unless one is already running; loadedTime is set
   * before the task runs so the range check in onDraw measures against this load. The view is
   * redrawn either way.
   */
  public final void refreshData() {

    if (!loading) {

      loading = true;
      loadedTime = currentDate.getTimeInMillis();
      EpgController.log("refreshData() " + currentDate.getTime(), false, false, false);
      if (loadTask != null) {
        loadTask.cancel(true);
      }
      loadTask = new TimelineLoader(DreamTimelineView.this, getContext(), selectedBouquet, currentDate);
      loadTask.executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool());
    }

    invalidate();
  }

  /**
   * Spreads the controller's timers over four header lines. A timer goes to the first line where
   * it does not start or end strictly inside an item of another channel, and after the fourth line
   * it is placed regardless. Timers with keepCount 1 are left out, and nothing changes when the
   * timer line is disabled.
   */
  public final void updateTimers() {

    List<ContextHolder> timerSlots = new ArrayList<ContextHolder>();
    if (showTimerLine) {

      CopyOnWriteArrayList<AutoTimer> timerList = EpgController.getOrCreateInstance(getContext()).getTimerList();

      ContextHolder line1 = new ContextHolder(context, "Timer1", "Timer1");
      ContextHolder line2 = new ContextHolder(context, "Timer2", "Timer2");
      ContextHolder line3 = new ContextHolder(context, "Timer3", "Timer3");
      ContextHolder line4 = new ContextHolder(context, "Timer4", "Timer4");
      timerSlots.add(line1);
      timerSlots.add(line2);
      timerSlots.add(line3);
      timerSlots.add(line4);

      for (AutoTimer timer : timerList) {

        ContextHolder line = line1;

        int i = 1;
        while (true) {

          // Find slot
          boolean overlap = false;
          for (EpgEvent item : line.items) {

            if (timer.startTime != null && timer.endTime != null && item.start != null && item.end != null && !timer.getChannelName().equals(item.getReference())
                && ((timer.endTime.after(item.start) && timer.endTime.before(item.end))
                    || (timer.startTime.after(item.start) && timer.startTime.before(item.end)))) {
              overlap = true;
              break;
            }
          }

          if (!overlap || i >= 4) {
            if (timer.keepCount != 1) {
              // Before settling, checks the line after the current one for an item on the same
              // channel that overlaps the timer, and moves the timer onto that line if one is
              // found.
              if (i < 3) {
                // Check for other lines with the same service
                for (int p = i + 1; p < 4; p++) {
                  boolean fits = false;
                  for (EpgEvent item : timerSlots.get(i).items) {

                    if (timer.startTime != null && timer.endTime != null && item.start != null && item.end != null && timer.getChannelName().equals(item.getReference())) {
                      if ((timer.endTime.after(item.start) && item.end != null && timer.endTime.before(item.end))
                          || (timer.startTime.after(item.start) && timer.startTime.before(item.end))) {
                        fits = true;
                        break;
                      }
                    }
                  }
                  if (fits) {
                    line = timerSlots.get(i);
                    break;
                  }
                }
              }
              line.items.add(timer.toEvent());
            }
            break;
          }

          line = timerSlots.get(i);
          i++;
        }
      }

      // Replaces the shared list only after all slots are filled, so the header always sees a
      // complete set.
      timers.clear();
      timers.addAll(timerSlots);
    }
  }

  /**
   * Menu of the active action bar, or null when no action mode is running.
   */
  public Menu getContextualMenuObject() {

    if (actionMode != null) {
      return actionMode.getMenu();
    }
    return null;
  }

  /**
   * Jumps to a date: resets horizontal scroll and rebuilds the view, which also requests new data
   * for the date.
   */
  public void setCurrentDate(Calendar calendar) {
    currentDate = calendar;
    startDate = calendar;
    scrollX = 0;
    initializeView(calendar.getTime(), selectedBouquet);
    invalidate();
  }

  /**
   * Draws one frame and, when needed, starts a background load. Event rows come first, then the
   * channel column over them, then the now line and past shading, and finally the header. Because
   * of this order the column and header cover any event text that overflows to the left or under
   * the header.
   */
  @SuppressLint("DrawAllocation")
  @Override
  public final void onDraw(Canvas canvas) {

    if (isInEditMode()) {
      // We cannot do anything in edit mode
      return;
    }

    // Visible date is startDate plus whole scrolled minutes. Example: scrollX -125 rounds to 125,
    // and 125/12 gives 10 minutes.
    Calendar c = currentDate;
    c.setTimeInMillis(
        startDate.getTimeInMillis() + ((Math.round(scrollX) * -1 / 12) * 60 * 1000));

    // Milliseconds from the left edge to now; positive only when now lies right of the left edge.
    long timeEnd = nowDate.getTimeInMillis() - currentDate.getTimeInMillis();

    boolean resync = false;
    if (loading) {
      resync = false;
    } else if (resyncPending) {
      resync = true;
      resyncPending = false;
    } else {
      // Horizontal check: the visible date must lie within timeBefore/timeAfter of the last load.
      // Example: a load at 12:00 with a 16-hour window covers 20:00 the day before through 04:00
      // the next day.
      boolean rangeOk = loadedTime - timeBefore <= currentDate.getTimeInMillis()
                        && loadedTime + timeAfter >= currentDate.getTimeInMillis();

      // Vertical check uses the first visible row (at least 1) and that row plus the number of
      // rows per screen, both of which must lie within the loaded row range.
      int start = Float.valueOf(Math.abs(scrollY / rowHeight)).intValue();
      if (start < 1) {
        start = 1;
      }
      int visibleChannels = Float.valueOf(Math.abs(screenHeight / rowHeight))
                                 .intValue();
      int end = start + visibleChannels;

      boolean areaOk = start >= loadedFirst && start <= loadedLast
                       && end <= loadedLast && end >= loadedFirst;

      if (!rangeOk) {
        EpgController.log("Need to sync data (horizontal)", false, false, false);
      }

      if (!areaOk) {
        EpgController.log("Need to sync data (vertical) " + start + "/" + end + " Last: " + loadedFirst + "/" + loadedLast, false, false, false);
      }

      resync = !rangeOk || !areaOk;
    }

    // Starts a load the same way refreshData does; the loading flag then suppresses further
    // reloads until onPostExecute clears it.
    if (resync) {
      loading = true;
      loadedTime = currentDate.getTimeInMillis();
      EpgController.log("onDraw() " + currentDate.getTime(), false, false, false);
      if (loadTask != null) {
        loadTask.cancel(true);
      }
      loadTask = new TimelineLoader(DreamTimelineView.this, getContext(), selectedBouquet, currentDate);
      loadTask.executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool());
    }

    // Draw grid lines and events
    paint.setColor(linesColor);
    int row = 0;
    // row counts every channel, including the skipped ones, so the y positions stay in step with
    // scrollY.
    for (ContextHolder holder : channels) {

      float lineY = headerHeight + scrollY + rowHeight * row;
      if (lineY > screenHeight) {
        break;
      }

      if (lineY > headerHeight && lineY < screenHeight) {
        canvas.drawLine(0, lineY, viewWidth, lineY, paint);
      }

      // Rows lying entirely above the header region are skipped, while rows partly under the
      // header are still drawn and then covered by it.
      if (lineY < -headerHeight || lineY >= screenHeight) {
        row++;
        continue;
      }
      int y = (int) (headerHeight + scrollY + rowHeight * row);

      boolean drawnEvent = false;

      row++;
      int index = 0;
      for (EpgEvent event : holder.items) {

        // Box left x: minutes from the left-edge date to the event start (offset applied), times
        // 12, plus the column width. Example: a start 30 minutes after the left edge with
        // channelWidth 145 gives 505.
        int left = Math.round(((event.start.getTime() + timeZoneOffset) - currentDate.getTimeInMillis()) / 1000f / 60f) * 12 + channelWidth;

        // Stops this row at the first event that starts beyond the right edge.
        if (left > viewWidth) {
          break;
        }

        if (left < channelWidth) {
          // Overlap channel area
          left -= 5;
        }

        int rightX = left + (event.durationSeconds / 60) * 12;

        // End at the start of the next event
        if (index < holder.items.size() - 1) {
          EpgEvent nextEvent = holder.items.get(index + 1);

          rightX = Math.round(((nextEvent.start.getTime() + timeZoneOffset) - currentDate.getTimeInMillis()) / 1000f / 60f) * 12 + channelWidth;
        }

        if (left > channelWidth && left < viewWidth) {
          canvas.drawLine(left, y, left, y + rowHeight,
                          paint);
        }
        if (index == holder.items.size() - 1) {
          if (rightX > channelWidth && rightX < viewWidth) {
            canvas.drawLine(rightX, y,
                            rightX, y + rowHeight, paint);
          }
        }

        // live means the loader found a timer for the event, and recurring is used as the movie
        // flag.
        boolean drawIcon = event.live;
        boolean drawMovie = showMovies && event.recurring;
        boolean alternativeIcons = lightTheme;
        boolean justPlay = false;

        int offlineMode = 0;
        boolean selected = false;
        boolean primeTime = false;
        boolean current = false;

        // The selected event gets a fill inset by 2 pixels and always uses the alternative movie
        // icon.
        if (selectedEvent != null && selectedEvent.matches(event)) {
          selected = true;
          alternativeIcons = true;
          Rect clipRect = new Rect(left + 2, y + 2, rightX - 2, y + rowHeight - 2);
          paint.setColor(selectedColor);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(clipRect, paint);
          paint.setColor(drawColor);
          paint.setStrokeWidth(1);
          paint.setColor(drawColor);
        } else {
          if (drawIcon) {
            // Timer events are filled with recordColor, or with favColor and the just-play icon
            // when the timer's startMargin is 1; a timer reporting isUnset shows the offline icon.
            AutoTimer timer = EpgController.getOrCreateInstance(getContext()).findTimer(event);
            offlineMode = timer != null && timer.isUnset() ? 1 : 0;
            paint.setColor(recordColor);
            if (timer != null && timer.startMargin == 1) {
              paint.setColor(favColor);
              justPlay = true;
            }

            Rect clipRect = new Rect(left, y, rightX, y + rowHeight);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(clipRect, paint);

            paint.setColor(drawColor);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(backgroundColor);
            canvas.drawRect(clipRect, paint);

            paint.setStyle(Paint.Style.FILL);
            alternativeIcons = true;
          }
        }

        // Prime time covers events that start at or before primeTimeMinutes and end after it, or
        // that wrap past midnight. Example: with 1215, an event from 20:00 to 21:45 has 1200 <=
        // 1215 and 1305 > 1215, so it is highlighted. Hours come from Date.getHours in the default
        // time zone, without timeZoneOffset.
        if (!selected && !drawIcon
            && event.start != null && event.end != null
            && (event.start.getHours() * 60) + event.start.getMinutes() <= primeTimeMinutes
            && ((event.end.getHours() * 60) + event.end.getMinutes() > primeTimeMinutes
                || event.end.getHours() < event.start.getHours())) {

          paint.setColor(primeColor);
          Rect clipRect = new Rect(left, y, rightX, y + rowHeight);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(clipRect, paint);
          paint.setColor(drawColor);
          primeTime = true;
        }

        // Running event: now lies strictly between the offset start and end. Selected and timer
        // boxes keep their own fill instead.
        if (event.start != null && event.start.getTime() + timeZoneOffset < nowDate.getTimeInMillis()
            && event.end != null && event.end.getTime() + timeZoneOffset > nowDate.getTimeInMillis() && !selected && !drawIcon) {
          // Draw current event with a different background
          Rect clipRect = new Rect(left, y, rightX, y + rowHeight);
          paint.setColor(currentColor);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(clipRect, paint);

          paint.setStrokeWidth(1);
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(backgroundColor);
          canvas.drawRect(clipRect, paint);
          paint.setColor(drawColor);
          paint.setStyle(Paint.Style.FILL);
          current = true;
        }

        if (drawIcon) {
          // An icon is drawn only when the box is wider than it; otherwise drawIcon is cleared so
          // the text layout below does not reserve space for it.
          if (Math.abs(left - rightX) > iconSize) {
            if (justPlay) {
              canvas.drawBitmap(justPlayBitmap, rightX - iconSize - 2, y + rowHeight - iconSize - 1, paint);
            } else if (offlineMode != 0) {
              canvas.drawBitmap(offlineBitmap, rightX - iconSize - 2, y + rowHeight - iconSize - 1, paint);
            } else {
              canvas.drawBitmap(timerBitmap, rightX - iconSize - 2, y + rowHeight - iconSize - 1, paint);
            }
          } else {
            drawIcon = false;
          }
        }
        // When both icons show, the movie icon sits one icon width further left than the timer
        // icon.
        int paddingIcon = iconSize;
        if (drawMovie) {
          if (drawIcon) {
            paddingIcon *= 2;
          }

          if (Math.abs(left - rightX) > paddingIcon) {
            if (alternativeIcons) {
              canvas.drawBitmap(movieSelectedBitmap, rightX - paddingIcon - 2, y + rowHeight - iconSize - 1, paint);
            } else {
              canvas.drawBitmap(movieBitmap, rightX - paddingIcon - 2, y + rowHeight - iconSize - 1, paint);
            }
          } else {
            drawMovie = false;
          }
        }

        if (left < viewWidth && rightX > channelWidth) {

          String title = event.getTitle();
          // A null title or "*****" is shown as the no-data text.
          if (title == null || title.equals("*****")) {
            title = noDataText;
          }

          // Text width is the box width minus 20 pixels of padding, minus one icon width per drawn
          // icon; when an icon leaves too little room, the text instead loses an icon's height at
          // the bottom.
          int width = Math.abs(rightX - left);
          width -= 20;
          boolean reduceHeight = false;
          if (drawIcon) {
            if (width - paddingIcon - 20 < 0) {
              reduceHeight = true;
            } else {
              width -= iconSize;
            }
          }
          if (drawMovie) {
            if (width - paddingIcon - 20 < 0) {
              reduceHeight = true;
            } else {
              width -= iconSize;
            }
          }
          int leftT = left;
          // For boxes starting under the column, the title is estimated at 1.7*12 = 20.4 pixels
          // per character and shifted so that its end stays visible. Example: 10 characters
          // estimate 204 pixels; with 200 pixels visible, the text starts 4 pixels left of the
          // column and width becomes 204.
          if (left < channelWidth) {
            int spaceLeft = width - (channelWidth - left);
            double expectedWidthFull = title.length() * 1.7 * 12;
            if (spaceLeft < expectedWidthFull) {
              leftT = (int) (channelWidth - (expectedWidthFull - spaceLeft));
              if ((int) expectedWidthFull > width) {
                leftT = left;
              } else {
                width = (int) expectedWidthFull;
              }
            } else {
              width = spaceLeft;
            }
          }

          StaticLayout titleLayout;
          StaticLayout detailLayout;

          boolean selectedColor = false;
          // In the light theme, prime-time and running boxes use the alternative title and
          // description paints.
          if (lightTheme && (primeTime || current)) {
            selectedColor = true;
          }

          // Events shorter than 10 minutes, or without usable width, get no text.
          if (width > 0 && event.durationSeconds / 60 >= 10) {

            TextPaint paintEvent = titlePaint;
            if (selectedColor) {
              paintEvent = selectedTitlePaint;
            }

            // Use tighter line spacing when at least two lines fit into the row
            titleLayout = new StaticLayout(title, paintEvent, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

            int lineHeight = titleLayout.getHeight() / titleLayout.getLineCount();

            // When more than two lines of the normal layout fit in the row, the title is laid out
            // again with 0.8 line spacing.
            if (rowHeight > lineHeight * 2) {
              titleLayout = new StaticLayout(title, paintEvent, width, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);
            }
            canvas.save();

            canvas.translate(leftT + 15, y + 5);

            int minHeight;
            int steps;
            // A title taller than the row is clipped to whole lines. Example: 150 pixels over 5
            // lines is 30 per line, so a 117-pixel row shows 3 lines, 90 pixels.
            if (titleLayout.getHeight() > rowHeight) {
              lineHeight = titleLayout.getHeight() / titleLayout.getLineCount();
              steps = rowHeight / lineHeight;
              minHeight = lineHeight * steps;
            } else {
              minHeight = rowHeight;
            }
            if (reduceHeight) {
              minHeight -= iconSize;
            }
            canvas.clipRect(new Rect(0, 0, width, minHeight));
            titleLayout.draw(canvas);
            canvas.restore();

            // The description is shown when enabled in preferences or for the selected event, cut
            // to 500 characters, in the height left under the title after 10 pixels of margin.
            if (showDescription || (selectedEvent != null && selectedEvent.matches(event))) {
              minHeight = rowHeight - titleLayout.getHeight() - 5 - 5;
              if (minHeight > 10) {

                TextPaint paintEvent2 = descPaint;
                if (selectedColor) {
                  paintEvent2 = invertedPaint;
                }

                String longDescription = event.getDescription().length() > 500 ? event.getDescription().substring(0, 500) : event.getDescription();

                paint.setColor(linesColor);
                detailLayout = new StaticLayout(longDescription, paintEvent2, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

                canvas.save();
                canvas.translate(leftT + 15, y + titleLayout.getHeight() + 5);
                int minHeight2 = minHeight;
                if (detailLayout.getLineCount() > 0) {
                  lineHeight = detailLayout.getHeight() / detailLayout.getLineCount();
                  // Clips the description to the number of whole lines that fit.
                  minHeight2 = minHeight / lineHeight * lineHeight;
                }

                canvas.clipRect(new Rect(0, 0, width, minHeight2));

                detailLayout.draw(canvas);
                canvas.restore();
                paint.setColor(drawColor);
              }
            } else {

              minHeight = rowHeight - titleLayout.getHeight() - 5 - 5;

              if (minHeight > 10) {

                TextPaint paintEvent2 = descPaint;
                if (selectedColor) {
                  paintEvent2 = invertedPaint;
                }

                String longDescription;

                if (event.start != null && event.end != null) {
                  longDescription = EpgDatabaseHelper.getTimeFormat().format(event.start)
                                    + " - " + EpgDatabaseHelper.getTimeFormat().format(event.end);
                } else {
                  longDescription = "";
                }

                paint.setColor(linesColor);
                StaticLayout descLayout = new StaticLayout(longDescription, paintEvent2, width, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);
                canvas.save();
                canvas.translate(leftT + 15, y + titleLayout.getHeight() + 5);
                int minHeight2 = minHeight - 12;
                if (descLayout.getLineCount() > 0) {
                  lineHeight = descLayout.getHeight() / descLayout.getLineCount();
                  minHeight2 = minHeight / lineHeight;
                  minHeight2 *= lineHeight;
                }
                canvas.clipRect(new Rect(0, 0, width, minHeight2));

                descLayout.draw(canvas);
                canvas.restore();
                paint.setColor(drawColor);

              }
            }

            drawnEvent = true;
          }

          paint.setColor(linesColor);
        }

        index++;
      }

      // Rows with no drawable event show the loading text while a load runs and the no-data text
      // otherwise.
      if (holder.items.size() == 0 || !drawnEvent) {
        if (loading) {
          paint.setColor(linesColor);
          paint.setTypeface(regularFont);
          paint.setTextSize(titleTextSize);
          canvas.drawText(loadingText, channelWidth + 10, y + 45, paint);
          paint.setTypeface(boldFont);
          paint.setTextSize(smallTextSize);
        } else {
          paint.setColor(linesColor);
          paint.setTypeface(regularFont);
          paint.setTextSize(titleTextSize);
          canvas.drawText(noDataText, channelWidth + 10, y + 45, paint);
          paint.setTypeface(boldFont);
          paint.setTextSize(smallTextSize);
        }

      }
    }
    // The channel column is painted after the events, so it covers boxes and text that reach left
    // of channelWidth.
    row = 0;

    // Draw channel column
    paint.setColor(iconBackgroundColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(screenRect, paint);

    paint.setColor(linesColor);

    float y = 0;
    for (ContextHolder holder : channels) {
      y = headerHeight + scrollY + rowHeight * row;

      if (y > screenHeight) {
        break;
      }

      if (y > headerHeight) {
        canvas.drawLine(0, y, viewWidth, y, paint);
      }

      if (y < -rowHeight || y >= screenHeight) {
        row++;
        continue;
      }

      int rowFix = (int) (headerHeight + scrollY + rowHeight * row);
      float yFix = rowFix + 10;

      Bitmap bitmap = null;
      if (usePicons) {
        bitmap = EpgController.getOrCreateInstance(holder.contextRef.get()).getPicon(holder.ref, false);
      }

      // Without a picon, a download is queued once per service reference found by the controller,
      // and the channel name is drawn as text in the meantime.
      if (bitmap == null) {
        if (!pendingPicons.contains(holder.ref)) {
          ServiceEntry newService = EpgController.getOrCreateInstance(getContext()).findServiceByName(null, holder.ref);
          if (newService != null) {
            pendingPicons.add(holder.ref);
            TaskManager.getInstance(getContext()).addTask(new PiconDownloadTask("Picon Download service " + newService.name, newService));
          }
        }

        String line = holder.query;

        StaticLayout descLayout = new StaticLayout(line, eventPaint, channelWidth - 20, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);
        canvas.save();

        canvas.translate(15, yFix);

        // Clips the name to whole lines when it is taller than the row minus 5 pixels.
        int minHeight = rowHeight - 5;
        if (descLayout.getHeight() > minHeight) {
          int lineHeight = descLayout.getHeight() / descLayout.getLineCount();
          minHeight = minHeight / lineHeight * lineHeight;
        }
        Rect clip = new Rect(0, 0, channelWidth, minHeight);
        canvas.clipRect(clip);
        descLayout.draw(canvas);
        canvas.clipRect(clip);
        descLayout.draw(canvas);

        canvas.restore();
      } else {
        // Scales the picon to rowHeight-10 in height, then to channelWidth-55 in width if still
        // too wide, keeping the aspect ratio. Example: a 400x240 picon in a 117 row becomes
        // 178x107; with channelWidth 165 it then becomes 110x66.
        if (bitmap.getHeight() > rowHeight) {
          int width = (int) (bitmap.getWidth() / ((float) bitmap.getHeight() / (float) (rowHeight - 10)));
          bitmap = Bitmap.createScaledBitmap(bitmap, width, rowHeight - 10, true);
        }
        if (bitmap.getWidth() > channelWidth) {
          int height = (int) (bitmap.getHeight() / ((float) bitmap.getWidth() / (float) (channelWidth - 55)));
          bitmap = Bitmap.createScaledBitmap(bitmap, channelWidth - 55, height, true);
        }
        // Centers a picon shorter than the row vertically; otherwise it keeps the 10-pixel top
        // offset.
        int dif = rowHeight - bitmap.getHeight();
        if (dif > 0) {
          yFix = dif / 2.0f + rowFix;
        }

        canvas.drawBitmap(bitmap, 20, yFix, paint);
      }
      row++;
    }

    // Closes the grid with a line under the last drawn row when that row ends above the bottom.
    if (y + rowHeight < screenHeight) {
      canvas.drawLine(0, y + rowHeight, viewWidth, y + rowHeight, paint);
    }

    paint.setColor(linesColor);
    canvas.drawLine(channelWidth, headerHeight, channelWidth, screenHeight, paint);

    // Draw current time line
    if (timeEnd > 0) {

      // Now line x, using the same 12-pixels-per-minute scale; the line itself is drawn only
      // inside the grid.
      int nowLeft = Math.round(timeEnd / 1000f / 60f) * 12 + channelWidth;

      if (nowLeft > channelWidth && nowLeft < viewWidth) {
        paint.setColor(dividerColor);
        paint.setAlpha(120);
        paint.setStrokeWidth(3);
        canvas.drawLine(nowLeft, headerHeight, nowLeft, screenHeight, paint);
        paint.setColor(drawColor);
        paint.setAlpha(200);
        paint.setStrokeWidth(1);
      }

      // Shades the past from the column to the now line. When now lies beyond the right edge, the
      // rectangle extends past it and shades the whole grid.
      paint.setColor(pastColor);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(new Rect(channelWidth, 0, nowLeft - 1, screenHeight), paint);
    }

    // Drawn last so rows scrolled under the header are covered.
    drawTimeHeader(canvas, headerHeight, currentDate);
  }

  /**
   * Handles drags directly: the first move beyond 10 pixels locks the dominant axis, and later
   * moves shift that offset incrementally. Every event is then forwarded to the gesture detector
   * for taps and flings, and all touches are consumed.
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public final boolean onTouchEvent(final MotionEvent event) {

    final int action = event.getAction();
    float touchX = event.getX();
    float touchY = event.getY();
    switch (action) {

      case MotionEvent.ACTION_DOWN: {

        touchDownX = touchX;
        touchDownY = touchY;

        startScrollX = scrollX;
        startScrollY = scrollY;

        break;
      }
      case MotionEvent.ACTION_MOVE: {

        // The axis is chosen once per drag, from the larger absolute move since the touch went
        // down.
        if (scrollDirection == -1) {
          float touchDileft = 10;
          float diffX = Math.abs(touchX - touchDownX);
          float diffY = Math.abs(touchY - touchDownY);
          if (diffX > touchDileft || diffY > touchDileft) {
            if (Math.abs(touchX - touchDownX) > Math.abs(
                touchY - touchDownY)) {
              scrollDirection = 0;
            } else {
              scrollDirection = 1;
            }
          }
        }

        // Without a reference point, for example after ACTION_UP reset it, the current position
        // becomes the reference and this move scrolls nothing.
        if (touchDownX == -1) {
          touchDownX = touchX;
          touchDownY = touchY;
          break;
        }

        float touchDiff = 10;
        float diffX = Math.abs(touchX - touchDownX);
        float diffY = Math.abs(touchY - touchDownY);

        if (diffX > touchDiff || diffY > touchDiff) {

          // Moves the reference to the current point, so each move adds only its own delta.
          if (scrollDirection == 0) {
            scrollX += touchX - touchDownX;
            touchDownX = touchX;
          } else {
            scrollY += touchY - touchDownY;
            touchDownY = touchY;
          }

          // Keeps scrollY between 0 and -getLimitY(), and pins it to 0 when all rows fit on
          // screen.
          if (scrollY > 0) {
            scrollY = 0;
          }

          if (scrollY < getLimitY() * -1) {
            scrollY = getLimitY() * -1;
            if (channels.size() * rowHeight < screenHeight - headerHeight) {
              scrollY = 0;
            }
          }

          // Any drag drops the selection and closes the action bar.
          selectedEvent = null;
          clearSelection();

          invalidate();
        }

        break;
      }

      case MotionEvent.ACTION_CANCEL: {

        break;
      }

      case MotionEvent.ACTION_UP: {

        float touchDiffX = startScrollX - scrollX;
        float touchDiffY = startScrollY - scrollY;
        flingDeltaX = touchDiffY;

        // A finger that moved at least 10 pixels on either axis since the touch went down clears
        // the selection.
        if (!(Math.abs(touchDiffX) < 10 && Math.abs(touchDiffY) < 10)) {
          clearSelection();
        }

        touchDownX = -1;
        touchDownY = -1;

        // Saved before the gesture detector below sees this up event, so a fling it triggers runs
        // on the axis of the drag that just ended.
        lastScrollDirection = scrollDirection;
        scrollDirection = -1;
        break;
      }
    }

    this.gestureDetector.onTouchEvent(event);
    touched = true;
    return true;
  }

  public void setSelectedEvent(EpgEvent selectedEvent) {
    this.selectedEvent = selectedEvent;
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only screen sizes and the load window are refreshed here; column width, row height and the
    // drawing rectangles keep their values until initializeView runs again.
    updateScale();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu) {
    super.onCreateContextMenu(menu);
  }

  /**
   * Loads events for one bouquet around a date on the controller's thread pool. It fills fresh
   * rows for every bouquet service, plus extra rows for services found only in the data, replaces
   * the shared channels list and refreshes the timer lines. Where the controller flags pending
   * autotimers, it queues EPG updates for thin rows, then hands the row range back to the view on
   * the UI thread.
   */
  public static final class TimelineLoader extends AsyncTask<Void, Integer, Void> {

    public final DreamTimelineView timelineView;
    @SuppressLint("StaticFieldLeak")
    public final Context appContext;
    public final ServiceBouquet bouquet;
    public final Calendar queryDate;
    public Cursor cursor;
    public int lastIndex;
    public int firstIndex;

    public TimelineLoader(DreamTimelineView timelineView, Context context, ServiceBouquet selectedBouquet, Calendar currentDate2) {
      this.appContext = context;
      this.timelineView = timelineView;
      this.bouquet = selectedBouquet;
      // Cloned because onDraw keeps changing currentDate while this task runs.
      queryDate = (Calendar) currentDate2.clone();

      EpgController.log("Timeline data update for " + EpgDatabaseHelper.getDateTimeShortFormat().format(currentDate2), false, false, false);
    }

    /**
     * Builds an event from one cursor row and appends it to the holder; rows without a start time
     * are dropped. Duration is read in minutes from the cursor and stored in seconds, the stored
     * end replaces the recalculated one, and live marks events that already have a timer.
     */
    public final void addEvent(int indexDuration, int indexMovie, ContextHolder holder, String serviceReference, String service, String eventName, String shortDescription, String longDescription, Date timeStart, Date timeEnd, Integer genre) {

      if (timeStart != null) {
        int duration = (cursor.getInt(indexDuration)) * 60;
        EpgEvent event = new EpgEvent();
        event.setTitle(eventName);
        event.setStart(timeStart);
        event.setReference(serviceReference);
        event.setName(service);
        event.setShortDescription(shortDescription);
        event.setLongDescription(longDescription);
        try {
          event.durationSeconds = duration;
        } catch (Exception e) {
        }
        event.recalculateEnd();
        event.setEnd(timeEnd);

        event.recurring = cursor.getInt(indexMovie) == 1;
        event.live = EpgController.getOrCreateInstance(appContext).findTimer(event) != null;
        event.genre = String.valueOf(genre);
        holder.items.add(event);
      }

    }

    /**
     * Runs on the UI thread: publishes the loaded row range and clears the loading flag, so the
     * next onDraw can compare ranges again.
     */
    @Override
    public final void onPostExecute(Void result) {
      timelineView.loadedFirst = firstIndex;
      timelineView.loadedLast = lastIndex;
      timelineView.loadTask = null;
      timelineView.loading = false;

      timelineView.invalidate();
    }

    @Override
    public final void onPreExecute() {

    }

    @Override
    public final Void doInBackground(Void... args) {

      // Loads from 15 rows above the first visible row (at least row 1) to 30 rows below the last.
      // Example: scrollY -1170 with rowHeight 117 gives row 10, so first 1; with 15 rows per
      // screen, last is 46.
      firstIndex = Float.valueOf(Math.abs(scrollY / rowHeight)).intValue() - 15;

      if (firstIndex < 1) {
        firstIndex = 1;
      }

      lastIndex = firstIndex
                  + Float.valueOf(Math.abs(screenHeight / rowHeight))
                         .intValue() + 30;

      final ArrayList<String> services = new ArrayList<String>();
      int index = 1;
      // Collects bouquet references from position firstIndex up to and including lastIndex+1,
      // since the break comes after the add; the example above collects 47.
      if (bouquet != null) {
        bouquet.loadServices();
        for (ServiceEntry entry : bouquet.services) {

          if (index >= firstIndex) {
            services.add(entry.getReference());
          }
          if (index > lastIndex) {
            break;
          }
          index++;
        }
      }

      EpgController.log("Loading data from " + firstIndex + " to " + lastIndex, false, false, false);

      // Queries events from 18 hours before to 18 hours after the query date for the collected
      // services.
      cursor = EpgController.getOrCreateInstance(appContext).database.getTimelineCursor(DateUtils.addHours(queryDate.getTime(), -18), DateUtils.addHours(queryDate.getTime(), 18), bouquet, services);

      Object object = null;
      String serviceReference2 = "";
      String service2 = "";
      String eventName = "";
      String longDescription = "";
      String shortDescription = "";
      ContextHolder holder;
      Date timeStart2 = null;
      Date timeEnd2 = null;

      // rows maps a reference to its row index, or to a list of indexes when the bouquet holds the
      // service more than once; rowsList holds a fresh empty holder for every bouquet service, so
      // row order matches bouquet order.
      Map<String, Object> rows = new HashMap<String, Object>();
      List<ContextHolder> rowsList = new ArrayList<ContextHolder>();
      if (bouquet != null) {
        bouquet.loadServices();
        for (ServiceEntry entry : bouquet.services) {

          rowsList.add(new ContextHolder(appContext, entry.getReference(), entry.name));
          // A repeated reference turns the single index into a list holding all its rows.
          if (rows.containsKey(entry.getReference())) {
            // Service appears more than once: keep all row indexes
            List<Integer> listIndex = new ArrayList<Integer>();
            Object listObj = rows.get(entry.getReference());
            if (listObj instanceof Integer) {
              listIndex.add((Integer) rows.get(entry.getReference()));
            } else if (listObj instanceof List<?>) {
              listIndex.addAll((List<Integer>) rows.get(entry.getReference()));
            }
            listIndex.add(rowsList.size() - 1);
            rows.remove(entry.getReference());
            rows.put(entry.getReference(), listIndex);
          } else {
            rows.put(entry.getReference(), rowsList.size() - 1);
          }
        }
      }

      try {
        cursor.moveToFirst();
        // Column indexes are looked up once, before the row loop.
        int index1 = cursor.getColumnIndex("duration");
        int index8 = cursor.getColumnIndex("movie");
        int index4 = cursor.getColumnIndex("serviceref");
        int index5 = cursor.getColumnIndex("servicename");
        int index2 = cursor.getColumnIndex("title");
        int index3 = cursor.getColumnIndex("description");
        int index7 = cursor.getColumnIndex("description_extended");
        int index6 = cursor.getColumnIndex("start");
        int index6B = cursor.getColumnIndex("end");
        int index9 = cursor.getColumnIndex("genre");
        while (true) {

          if (cursor.isAfterLast()) {
            break;
          }
          serviceReference2 = cursor.getString(index4);
          service2 = cursor.getString(index5);
          eventName = cursor.getString(index2);
          shortDescription = cursor.getString(index3);
          longDescription = cursor.getString(index7);
          Integer genre = cursor.getInt(index9);
          try {
            timeStart2 = parseDate(cursor.getString(index6));
            timeEnd2 = parseDate(cursor.getString(index6B));

            // Skip entries with 1:64: and 1:832: references
            if (serviceReference2 != null && (serviceReference2.startsWith("1:64:") || serviceReference2.startsWith("1:832:"))) {
              cursor.moveToNext();
              continue;
            }

            // Events go to every row of their service; a reference not in the bouquet gets a new
            // row appended at the end.
            if (rows.containsKey(serviceReference2)) {
              object = rows.get(serviceReference2);
              if (object instanceof Integer) {
                holder = rowsList.get((Integer) rows.get(serviceReference2));
                addEvent(index1, index8, holder, serviceReference2, service2, eventName, shortDescription, longDescription, timeStart2, timeEnd2, genre);
              } else if (object instanceof List<?>) {
                Iterator<?> iter = ((List<?>) rows.get(serviceReference2)).iterator();
                while (iter.hasNext()) {
                  holder = rowsList.get((Integer) iter.next());
                  addEvent(index1, index8, holder, serviceReference2, service2, eventName, shortDescription, longDescription, timeStart2, timeEnd2, genre);
                }

              }
            } else {
              // Service not in bouquet: add a row for it
              holder = new ContextHolder(appContext, serviceReference2, service2);
              rowsList.add(holder);
              rows.put(serviceReference2, rowsList.size() - 1);
              addEvent(index1, index8, holder, serviceReference2, service2, eventName, shortDescription, longDescription, timeStart2, timeEnd2, genre);
            }
          } catch (ParseException e) {
            // Ignore invalid dates
          }
          cursor.moveToNext();
        }
        // Publishes the new rows in one step; a draw already iterating the copy-on-write list
        // keeps its own snapshot.
        channels.clear();
        channels.addAll(rowsList);
      } catch (Exception e1) {
        EpgController.log(e1.getMessage(), false, false, false);
        return null;
      }

      try {
        // Timer lines are rebuilt here on the worker thread after every successful load, and
        // errors are ignored.
        timelineView.updateTimers();
      } catch (Exception e) {
      }

      try {
        if (EpgController.getOrCreateInstance(appContext).autotimerPending) {

          // Rows in the loaded range with fewer than 10 events queue one EPG update per service;
          // row i is zero-based, hence the comparison with firstIndex - 1.
          for (int i = 0; i < rowsList.size(); i++) {

            if (rowsList.get(i).items.size() < 10 && i >= firstIndex - 1 && i <= lastIndex) {

              holder = rowsList.get(i);

              ServiceEntry service = EpgController.getOrCreateInstance(holder.contextRef.get()).findServiceByName(null, holder.ref);
              if (service != null && !timelineView.epgUpdateRequested.contains(service.getReference())) {
                timelineView.epgUpdateRequested.add(service.getReference());
                TaskManager.getInstance(appContext).addTask(new DataUpdateTask("EPG Update " + service.name, 5, service, false, false, false, true, false));
                EpgController.log("Timeline EPG Update for " + service.name, false, false, false);
              }
            }
          }
        }

        // The cursor is closed only on this path, after the optional update requests.
        cursor.close();
      } catch (Exception e1) {
        EpgController.log(e1.getMessage(), false, false, false);
      }

      return null;
    }
  }

}
