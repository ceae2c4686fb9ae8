/*
 * Draws a scrollable EPG grid on a Canvas. Each channel gets a column, and the rows are hour
 * blocks; each block lists event titles prefixed with their start time, with a description under
 * the last event. Touch drags and flings change the static shiftX/shiftY. On every frame onDraw
 * turns shiftY into currentTime relative to baseDate and checks whether the loaded time window and
 * column range still cover the view; if not, it starts an EpgLoadTask. That task reads a database
 * cursor on the controller's thread pool, rebuilds the shared channelColumns list and, in
 * onPostExecute, records the loaded column range and redraws. Taps go through handleClick, which
 * maps coordinates either to a channel header (service action) or to an event (selection,
 * contextual bar, popup or detail view). Much of the state is static and shared by all instances,
 * and initView must have run before drawing, because it sets up the paints, colours, rectangles
 * and currentTime.
 */
package de.zenrotec.dreamepg.epgmagazine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import app.detail.EventDetailFragment;
import app.dialogs.EventPopupDialog;
import epg.magazine.HourEventList;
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

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DreamMagazineView extends View {
    /**
     * Columns in on-screen order: position n is drawn at shiftX + n * columnWidth, and handleClick
     * uses the same index. EpgLoadTask replaces the contents from a background thread while onDraw
     * and handleClick read them on the UI thread. The copy-on-write list lets each for-each loop
     * work on a snapshot instead of failing mid-iteration.
     */
    public static final CopyOnWriteArrayList<HourEventList> channelColumns = new CopyOnWriteArrayList<>();
    /**
     * Width and height are filled by updateScreenSize from the controller and feed every layout
     * calculation, including getColWidth mode 3 and the reload window.
     */
    public static int screenWidth;
    public static int screenHeight;
    // LABEL OFFSETS/METRICS
    public static int topOffset = 40;
    /**
     * Width reserved for a picon, used to centre it in its column. initView sets it to 255 or 145
     * depending on the controller's picon width flag, and updateScreenSize also uses it for the
     * reload window.
     */
    public static int iconWidth = 145;
    /**
     * Height of the channel header strip. Hour blocks, hour labels and lines all start their
     * maxHours counts from screenHeight minus this value, and the header rectangle is painted over
     * event text scrolled beneath it.
     */
    public static int headerHeight = 80;
    /**
     * Pixel width of one channel column, chosen from magazineWidthSetting by getColWidth; the
     * column index of a tap is the x distance divided by this.
     */
    public static int columnWidth;
    /**
     * Width of the hour label strip on the left. initView resets it to 25dp; taps with x below it
     * are ignored.
     */
    public static int leftOffset = 50;
    /**
     * Vertical scale: one hour block is 60 * pixelsPerMinute pixels, so the value 4 gives 240 px.
     * It is set from magazineHeightSetting by getMinuteInPixels.
     */
    public static int pixelsPerMinute = 6;
    public static ServiceBouquet selectedBouquet;
    public static View activeView;
    public static Calendar currentTime = null;
    /**
     * Scroll offsets in pixels. shiftX is kept between -getLimitX() and 0. shiftY is unbounded,
     * and a more negative shiftY moves currentTime later; see onDraw.
     */
    public static float shiftX;
    public static float shiftY;

    /**
     * The load in progress. It is cancelled when a new load starts and set to null in
     * onPostExecute.
     */
    public EpgLoadTask dataTask;
    /**
     * Reference time for the current-hour highlight. It is captured in initView and only refreshed
     * by resetNow, not on every frame.
     */
    public Calendar nowCalendar;
    /**
     * currentTime in milliseconds when the last load started. onDraw reloads once currentTime
     * drifts more than minTimeOffset before or maxTimeOffset after it.
     */
    public long lastSyncTime = 0;
    /**
     * Column index range (1-based, inclusive) that the last finished load covered. Until the first
     * load finishes it holds the placeholder range 1..20.
     */
    public int loadedStart;
    public int loadedEnd;
    /**
     * Time shown at the top edge when shiftY is 0. onDraw derives currentTime from it on every
     * frame.
     */
    public Calendar baseDate;
    /**
     * Number of minutes that fit below the header, for example (1920 - 80) / 4 = 460.
     */
    public int visibleMinutes;
    /**
     * Column labels whose picon download has already been queued, so onDraw queues at most one
     * download per label per view instance.
     */
    public final HashSet<String> requestedPicons;
    public float density;
    /**
     * Last date string reported to the controller. It lets onDraw send
     * MAGAZINE_CURRENTDATE_CHANGED only when the visible day text changes.
     */
    public String currentDateText;
    /**
     * Touch tracking for onTouchEvent; -1 means no drag is in progress.
     */
    public float touchDownX;
    public float touchDownY;
    public float releaseDeltaY;
    public float touchDownShiftX;
    public float touchDownShiftY;
    /**
     * Service references for which EpgLoadTask has already queued an EPG update, so repeated loads
     * do not queue the same service twice.
     */
    public final CopyOnWriteArrayList<String> pendingEpgUpdates;
    /**
     * Handles taps, long presses, double taps and flings. Dragging is done by hand in
     * onTouchEvent, so onScroll only consumes the event.
     */
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the grid stops a running fling so the content freezes under the finger.
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
            scroller.forceFinished(true);
            // The scroller works with the negated shift values, so flinging left (negative
            // velocityX) increases its x, which scrollRunnable negates back into a more negative
            // shiftX. The bounds are left open; scrollRunnable clamps shiftX at 0.
            scroller.fling(Float.valueOf(shiftX).intValue() * -1, Float.valueOf(shiftY).intValue() * -1, (int) (-velocityX), (int) (-velocityY), Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);
            // Removing before posting keeps a single polling chain running even when flings follow
            // each other quickly.
            removeCallbacks(scrollRunnable);
            post(scrollRunnable);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Returning true without moving anything leaves drag handling to onTouchEvent.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EpgController.log("LongClick", false, false, false);
            // A long press is handled as a long click without the double-click flag; in the header
            // it selects the picon_long_click action.
            DreamMagazineView.handleClick(DreamMagazineView.this, e.getX(), e.getY(), true, false);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            EpgController.log("SingleClick", false, false, false);
            // A single tap is confirmed only after the double-tap timeout, so it never fires as
            // part of a double tap.
            DreamMagazineView.handleClick(DreamMagazineView.this, e.getX(), e.getY(), false, false);

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            EpgController.log("DoubleClick", false, false, false);
            // A double tap is passed as both long press and double click. In the header it uses
            // the long-click action; in the event area it opens the detail view directly.
            DreamMagazineView.handleClick(DreamMagazineView.this, e.getX(), e.getY(), true, true);

            return true;
        }
    };
    public Context context;
    public GestureDetectorCompat gestureDetector;
    public TextPaint titlePaint;
    public TextPaint descPaint;
    public TextPaint channelPaint;
    public Typeface boldTypeface;
    public Typeface lightTypeface;
    public OverScroller scroller;
    public EpgEvent selectedEvent;
    /**
     * These are only defaults; initView recomputes all three from the display density.
     */
    public int smallTextSize = 19;
    public int largeTextSize = 23;
    public int tinyTextSize = 18;
    /**
     * When set, the next onDraw that is not already loading starts a reload whatever the loaded
     * ranges are.
     */
    public boolean reloadPending;
    /**
     * Hour of day (0 to 23) whose block is shaded as prime time. It starts at 20 and is replaced
     * by the hour of the prime_time preference when that is positive.
     */
    public int primeHour;
    public String noDataText = "";
    public String loadingText;
    public int backgroundColor;
    public int titleColor;
    public int invertedTextColor;
    public int lineColor;
    public int recordColor;
    public int favColor;
    public int selectedColor;
    public int selectedInvertedColor;
    public int currentColor;
    public int channelTextColor;
    public int descColor;
    public int primeTimeColor;
    /**
     * True unless the theme id starts with "light". Prime-time text inversion in onDraw only
     * applies when this is true.
     */
    public boolean darkTheme;
    /**
     * True from the start of a load until onPostExecute. While it is set, onDraw and refreshData2
     * start no new load, and empty blocks show loadingText instead of noDataText.
     */
    public boolean loading = false;
    /**
     * headerRect covers the header strip, channelRect the hour column, and iconClipRect clips the
     * channel name text drawn when no picon exists.
     */
    public Rect headerRect;
    public Rect channelRect;
    public Rect iconClipRect;
    /**
     * Drag axis locked for the current gesture: -1 before the finger has moved 10 px, 0
     * horizontal, 1 vertical.
     */
    public int scrollAxis = -1;
    /**
     * Axis of the finished drag, so a fling started by that drag moves only along the same axis in
     * scrollRunnable.
     */
    public int lastScrollAxis = -1;
    /**
     * Preference value that selects text sizes in pairs (0/1, 2/3, 4/5, 6/7, 8/9, -1/-2); the odd
     * values and -1 use the bold face.
     */
    public int fontMode;
    public boolean usePicons = false;
    public Integer magazineHeightSetting = 1;
    public Integer magazineWidthSetting = 1;
    /**
     * Contextual action bar shown while an event is selected, or null. onDestroyActionMode resets
     * it.
     */
    public ActionMode actionMode;
    /**
     * Allowed drift of currentTime from lastSyncTime in milliseconds before onDraw reloads. Both
     * values are set to the same figure by updateScreenSize.
     */
    public long maxTimeOffset;
    public long minTimeOffset;
    /**
     * Scratch paint shared by onDraw, getTimeBlockAt and initView. Every drawing step resets the
     * colour, size and typeface it needs, because earlier steps leave other values behind.
     */
    public final Paint paint = new Paint();
    /**
     * Polls the scroller every 10 ms while a fling runs. The chain ends on the first call where
     * computeScrollOffset reports the fling has finished.
     */
    public final Runnable scrollRunnable = new Runnable() {
        public void run() {
            if (scroller.computeScrollOffset()) {
                // Only the axis the finger was dragging moves; the other offset stays where it is.
                if (lastScrollAxis == 0) {
                    shiftX = scroller.getCurrX() * -1;
                    // Clamping at 0 stops a fling from scrolling past the first column.
                    if (shiftX > 0)
                        shiftX = 0;
                } else if (lastScrollAxis == 1)
                    shiftY = scroller.getCurrY() * -1;

                ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);
                // postDelayed re-queues this same runnable, continuing the loop; removeCallbacks
                // in onFling cancels it.
                postDelayed(this, 10);
            }
        }
    };
    /**
     * Drives the contextual action bar started by startContextualMode for the selected event.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            EpgController.log("DEBUG: onCreateActionMode", false, false, false);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_actionbar_timeline, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here; item visibility is set
            // separately through BaseEventAdapter.updateMenuVisibility.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Web search item keeps the selection
            if (item != null && item.getItemId() == R.id.menu_searchweb) {
                // Returns before clearSelection, so the bar and selectedEvent stay as they are.
                return false;
            }

            // Any other item is passed to the activity's option handler, and the selection is then
            // dropped, which also finishes the bar.
            boolean result = EpgController.getOrCreateInstance(context).getActivity().onOptionsItemSelected(item);
            clearSelection();

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            EpgController.log("DEBUG: onDestroyActionMode", false, false, false);
            // actionMode is set to null before clearSelection, so clearSelection does not call
            // finish on the bar that is already being destroyed.
            actionMode = null;
            activeView.setActivated(false);
            clearSelection();
            invalidate();
        }
    };

    /**
     * The constructor sets defaults and returns early in the layout editor. Otherwise it computes
     * the scale from the profile settings and moves baseDate earlier by the header height in
     * minutes plus one hour, so the present time appears below the header. For example,
     * headerHeight 80 and pixelsPerMinute 4 give 80 / 4 + 60 = 80 minutes.
     */
    public DreamMagazineView(Context context, AttributeSet attrs) {
        super(context);

        requestedPicons = new HashSet<>();
        pendingEpgUpdates = new CopyOnWriteArrayList<>();
        loadedStart = 1;
        loadedEnd = 20;
        density = 1;
        touchDownX = -1;
        touchDownY = -1;
        releaseDeltaY = -1;
        touchDownShiftX = -1;
        touchDownShiftY = -1;
        primeHour = 20;

        // In the layout editor, the controller and preference singletons are never touched.
        if (this.isInEditMode()) {
            return;
        }

        this.context = context;
        // Initialize new date
        baseDate = Calendar.getInstance();

        // Initialize preferences
        magazineHeightSetting = PreferencesManager.getInstance().getIntForProfile(1, "magazine_height");
        magazineWidthSetting = PreferencesManager.getInstance().getIntForProfile(1, "magazine_width");
        // Recomputed here so that the shift below uses the configured scale; initView recomputes
        // them again.
        columnWidth = getColWidth();
        pixelsPerMinute = getMinuteInPixels();

        int minutesToShiftDown = (headerHeight / pixelsPerMinute) + 60;
        baseDate.add(Calendar.MINUTE, -minutesToShiftDown);

        // A static currentTime left by an earlier instance replaces the shifted date, so a
        // recreated view reopens at the time it last showed.
        if (currentTime != null) {
            this.baseDate = (Calendar) currentTime.clone();
        }

        // Falls back to the first bouquet when none is selected and the controller has any;
        // otherwise selectedBouquet stays null and no columns are built.
        if (selectedBouquet == null && EpgController.getOrCreateInstance(context).getBouquets().size() > 0) {
            selectedBouquet = (ServiceBouquet) EpgController.getOrCreateInstance(context).getBouquets().get(0);
        }

        shiftY = 0;
        initView(baseDate.getTime(), selectedBouquet);
    }

    /**
     * Returns null for null or empty input. Any other string must match the database timestamp
     * pattern, or a ParseException is thrown.
     */
    public static Date parseDate(final String dateTimeString) throws java.text.ParseException {
        if (dateTimeString != null && dateTimeString.length() > 0) {
            return DateUtils.parseDate(dateTimeString,
                    EpgDatabaseHelper.getTimestampFormat().getPattern());
        }

        return null;
    }

    /**
     * Sorts a touch into three areas by coordinate. The hour column ignores it, the header strip
     * runs a service action for the tapped column, and the event area selects an event and then
     * opens a popup, detail view or contextual bar. Every exception is swallowed, so a failing
     * lookup just does nothing.
     */
    public static void handleClick(DreamMagazineView wx, float eventX, float eventY, boolean longPress, boolean doubleClick) {
        try {
            if (eventX < DreamMagazineView.leftOffset) {
                // Hour column
            } else if (eventY < DreamMagazineView.topOffset + DreamMagazineView.headerHeight) {
                // Column header
                int offsetY;
                String listItemClickAction = "";

                // Compute item number clicked
                offsetY = (int) ((eventX - DreamMagazineView.leftOffset - DreamMagazineView.shiftX) / DreamMagazineView.columnWidth);

                // Only the upper bound needs checking here: eventX is at least leftOffset and
                // shiftX is at most 0, so the index cannot be negative.
                if (DreamMagazineView.channelColumns.size() <= offsetY)
                    return;

                HourEventList singleChannelColumn = DreamMagazineView.channelColumns.get(offsetY);

                // Reads the action code as a string; long presses default to "2" and short taps to
                // "1".
                if (longPress) {
                    listItemClickAction = PreferencesManager.init(wx.context).getString2("picon_long_click", "2");
                } else {
                    listItemClickAction = PreferencesManager.init(wx.context).getString2("picon_short_click", "1");
                }

                // Action "1" opens the single-service view, "2" queues a zap task and "3" starts a
                // stream. Each first resolves the column label to a service and does nothing if no
                // service matches.
                if ("1".equals(listItemClickAction)) {
                    ServiceEntry s = EpgController.getOrCreateInstance(wx.context).findServiceByName(null, singleChannelColumn.label);
                    if (s != null) {
                        EpgController.getOrCreateInstance(wx.context).runTask(s, "SHOW_SINGLE_VIEW_SERVICE");
                    }
                } else if ("2".equals(listItemClickAction)) {
                    ServiceEntry s = EpgController.getOrCreateInstance(wx.context).findServiceByName(null, singleChannelColumn.label);
                    if (s != null) {
                        TaskManager.getInstance(EpgController.getOrCreateInstance(wx.context).getActivity()).addTask(
                                new ZapTask("Zap to " + s.serviceName2, 2, s, true));
                    }
                } else if ("3".equals(listItemClickAction)) {
                    ServiceEntry s = EpgController.getOrCreateInstance(wx.context).findServiceByName(null, singleChannelColumn.label);
                    if (s != null) {
                        EpgController.getOrCreateInstance(wx.context).startStream(s, EpgController.getOrCreateInstance(wx.context).getActivity());
                    }
                }

            } else {
                // Event area
                EpgEvent lastEvent = wx.selectedEvent;

                // The previously selected event was saved above so a second tap on the same event
                // can be told apart from a new choice.
                int columnNo = (int) ((eventX - DreamMagazineView.leftOffset - DreamMagazineView.shiftX) / DreamMagazineView.columnWidth);
                if (DreamMagazineView.channelColumns.size() > columnNo && columnNo >= 0) {
                    HourEventList singleChannelColumn = DreamMagazineView.channelColumns.get(columnNo);

                    Calendar startTime = Calendar.getInstance();

                    // currentTime is the time at the top edge; after truncation to the hour it is
                    // the partly visible first block.
                    startTime.setTime(currentTime.getTime());

                    int minutesToFirstHour = 0;
                    int fontSize = 0;
                    int columnMargin = 0;
                    int offsetY;

                    int startMinute = startTime.get(Calendar.MINUTE);
                    startTime.set(Calendar.MINUTE, 0);
                    startTime.set(Calendar.SECOND, 0);
                    startTime.set(Calendar.MILLISECOND, 0);
                    // Pixels from the top edge to the first full hour boundary, for example
                    // currentTime 18:45 with pixelsPerMinute 4 gives (60 - 45) * 4 = 60.
                    minutesToFirstHour = (60 - startMinute) * DreamMagazineView.pixelsPerMinute;
                    fontSize = (int) wx.getTitleTextSize();
                    // Gap between stacked titles, the same formula as in onDraw. For example,
                    // density 2 and title size 28 give (int)(2 * 0.2 * 28) = 11.
                    columnMargin = (int) (wx.density * 0.2f * wx.getTitleTextSize());
                    // getTimeBlockAt returns i + 1 for a tap inside the block that onDraw draws at
                    // loop index i. Adding blockNo hours to the truncated hour therefore gives the
                    // same hour that onDraw fetched for that block.
                    int blockNo = wx.getTimeBlockAt((int) eventY);

                    EpgController.log("Block number: " + blockNo, false, false, false);

                    startTime.add(Calendar.HOUR_OF_DAY, blockNo);

                    // Events of the tapped channel that getEventsInHour returns for the tapped
                    // hour; an empty list leaves the current selection unchanged.
                    ArrayList<EpgEvent> epgData = singleChannelColumn.getEventsInHour(startTime);

                    for (EpgEvent e : epgData) {
                        EpgController.log("Event: " + e.getTitle(), false, false, false);
                    }

                    // The tap's offset into the block is measured from the first title's position,
                    // (blockNo - 1) hours below the first boundary, and then divided by one title
                    // plus gap. For example, eventY 400, boundary 60, blockNo 2, pixelsPerMinute
                    // 4, fontSize 28 and gap 11 give (400 - 60 - 240 + 28) / 39 = 3, the fourth
                    // event.
                    if (epgData.size() > 0) {
                        // Compute items first
                        offsetY = Float.valueOf((eventY) - minutesToFirstHour - (blockNo - 1) * DreamMagazineView.pixelsPerMinute * 60).intValue() + fontSize;
                        EpgController.log("Event number: " + offsetY, false, false, false);

                        offsetY = offsetY / (fontSize + columnMargin);
                        EpgController.log("Event number final: " + offsetY, false, false, false);
                        if (offsetY >= 0 && epgData.size() > offsetY) {
                            wx.selectedEvent = epgData.get(offsetY);
                        } else {
                            // A tap below the listed titles, or above the first, selects the last
                            // event of the hour, the one that carries the description.
                            wx.selectedEvent = epgData.get(epgData.size() - 1);
                        }
                    }

                    // Click mode: 0 shows the popup, 1 opens the detail view and 2 uses the
                    // contextual action bar.
                    int listItemClickAction = PreferencesManager.getInstance().getIntForProfile(1, "eventpopup_click");

                    // Only a newly chosen event updates the detail pane or action bar.
                    if (wx.selectedEvent != null && !wx.selectedEvent.matches(lastEvent)) {
                        // With a detail pane open, the selection is pushed into the shown
                        // EventDetailFragment instead of opening anything new.
                        if (MainActivity.detailPaneActive) {
                            if (MainActivity.currentFragment instanceof EventDetailFragment) {
                                ((EventDetailFragment) MainActivity.currentFragment).setEvent(wx.selectedEvent);
                                EpgController.getOrCreateInstance(wx.context).runTask(wx.selectedEvent, "SHOW_DETAILVIEW");
                            }
                        } else {
                            if (doubleClick) {
                                EpgController.getOrCreateInstance(wx.context).runTask(wx.selectedEvent, "SHOW_DETAILVIEW");
                            } else {
                                // In mode 2 the first selection starts the bar; later selections
                                // only refresh its item visibility for the new event.
                                if (wx.actionMode == null) {
                                    if (listItemClickAction == 2)
                                        wx.startContextualMode(wx, wx.selectedEvent);
                                } else {
                                    if (listItemClickAction == 2)
                                        BaseEventAdapter.updateMenuVisibility(wx, wx.selectedEvent, wx.getContextualMenuObject(), wx.getContext(), null);
                                }
                            }
                        }
                    } else {
                        // In mode 2 a second tap on the selected event toggles the selection off.
                        if (wx.selectedEvent != null && wx.selectedEvent.matches(lastEvent)) {
                            if (listItemClickAction == 2)
                                wx.clearSelection();
                        }
                    }

                    // The popup or detail view opens only when no detail pane is shown and the tap
                    // was not a double tap, since a double tap has already opened the detail view.
                    // Tapping the same event again in mode 0 or 1 opens it again.
                    if (!MainActivity.detailPaneActive && !doubleClick) {
                        if (wx.selectedEvent != null) {
                            if (listItemClickAction == 0) {
                                // Show once help about popup
                                EpgController.getOrCreateInstance(wx.getContext()).showHelpOnce(2, EpgController.getOrCreateInstance(wx.context).getActivity(), R.string.help_timeline_click);

                                // Show popup dialog
                                EventPopupDialog dialog = new EventPopupDialog();
                                dialog.event = wx.selectedEvent;

                                // If the dialog cannot be shown, the tap is silently dropped.
                                try {
                                    dialog.show(EpgController.getOrCreateInstance(wx.context).getActivity().getFragmentManager(), "fragment_event_dialog");
                                } catch (Exception e) {
                                }

                            } else if (listItemClickAction == 1) {
                                EpgController.getOrCreateInstance(wx.context).runTask(wx.selectedEvent, "SHOW_DETAILVIEW");
                            }
                        }
                    }
                }

                // Redraws so the selection colour follows the new selectedEvent.
                wx.invalidate();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Width setting 0 gives 150dp, 2 gives 300dp, 3 gives the full width beside the hour column,
     * and anything else gives 200dp. Mode 3 uses the screenWidth from the last updateScreenSize
     * call and falls back to 200dp while that is not larger than leftOffset.
     */
    private int getColWidth() {
        if (magazineWidthSetting == 0) {
            return EpgController.dpToPx(150);
        } else if (magazineWidthSetting == 2) {
            return EpgController.dpToPx(300);

        } else if (magazineWidthSetting == 3) {
            // screenWidth is still 0 before the first updateScreenSize, so this test fails and the
            // 200dp fallback applies.
            if (screenWidth - leftOffset > 0)
                return screenWidth - leftOffset;
            else return EpgController.dpToPx(200);
        } else {
            return EpgController.dpToPx(200);
        }
    }

    private Typeface getTypeFaceDefault() {

        return lightTypeface;

    }

    /**
     * Title size in pixels from fontMode pairs. 0/1 give 10, 2/3 give 14, 4/5 give 16, 6/7 give
     * 18, 8/9 give 20 and -1/-2 give 8, each times density; any other mode uses largeTextSize. For
     * example, density 2 and mode 4 give 32.
     */
    private float getTitleTextSize() {

        if (fontMode == 0 || fontMode == 1) {
            return 10 * density;
        } else {
            if (fontMode == 2 || fontMode == 3) {
                return 14 * density;
            } else if (fontMode == 4 || fontMode == 5) {
                return 16 * density;
            } else if (fontMode == 6 || fontMode == 7) {
                return 18 * density;
            } else if (fontMode == 8 || fontMode == 9) {
                return 20 * density;
            } else {
                if (fontMode == -1 || fontMode == -2)
                    return 8 * density;
                else
                    return largeTextSize;
            }
        }
    }

    /**
     * Odd modes 1 to 9 and -1 draw titles in bold; all other modes use the light face.
     */
    private Typeface getTitleTypeFace() {
        if (fontMode == 1 || fontMode == 3 || fontMode == 5 || fontMode == 7 || fontMode == 9 || fontMode == -1) {
            return boldTypeface;
        } else {
            return lightTypeface;
        }
    }

    /**
     * Description size follows the same pairs, one step smaller. -1/-2 give 7, 0/1 give 9, 2 to 5
     * give 12, 6/7 give 14 and 8/9 give 16, times density, with tinyTextSize for any other mode.
     */
    private float getDescTextSize() {
        if (fontMode == -1 || fontMode == -2)
            return 7 * density;
        else {
            if (fontMode == 0 || fontMode == 1) {
                return 9 * density;
            } else {
                if (fontMode == 2 || fontMode == 3) {
                    return 12 * density;
                } else if (fontMode == 4 || fontMode == 5) {
                    return 12 * density;
                } else if (fontMode == 6 || fontMode == 7) {
                    return 14 * density;
                } else if (fontMode == 8 || fontMode == 9) {
                    return 16 * density;
                }
                return tinyTextSize;
            }
        }
    }

    /**
     * Height setting 0 gives 2 px per minute, 2 gives 6 and anything else gives 4, so an hour
     * block is 120, 360 or 240 px tall.
     */
    private int getMinuteInPixels() {
        if (magazineHeightSetting == 0) {
            return 2;
        } else if (magazineHeightSetting == 2) {
            return 6;
        } else {
            return 4;
        }
    }

    /**
     * Finishing the bar runs the action mode's destroy callback, which calls back into this method
     * once more with actionMode already null.
     */
    public final void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }

        // With a detail pane shown, the selected event is kept so the pane still has an event to
        // display.
        if (!MainActivity.detailPaneActive) {
            selectedEvent = null;
        }

    }

    /**
     * Returns the smallest i for which y lies above the boundary at (first hour boundary - title
     * size + i hours). A y beyond the last counted hour also gives 0. For example, minute 45,
     * pixelsPerMinute 4 and title size 28 give boundaries 32, 272, 512, so y = 300 returns 2.
     */
    public final int getTimeBlockAt(int y) {
        Calendar startTime = Calendar.getInstance();

        startTime.setTime(currentTime.getTime());

        int minutesToFirstHour = 0;
        int startMinute = startTime.get(Calendar.MINUTE);
        startTime.set(Calendar.MINUTE, 0);
        // These calls only change the shared paint; the result does not depend on them.
        paint.setTypeface(boldTypeface);
        paint.setColor(titleColor);
        paint.setTextSize(getTitleTextSize());

        minutesToFirstHour = (60 - startMinute) * DreamMagazineView.pixelsPerMinute;

        // Number of full hour blocks below the header; the loop checks one more so a partly shown
        // last block still has an index.
        int maxHours = (((DreamMagazineView.screenHeight - DreamMagazineView.headerHeight) / (DreamMagazineView.pixelsPerMinute * 60)));
        for (int i = 0; i <= maxHours; i++) {
            if (y <= (int) (minutesToFirstHour - getTitleTextSize() + DreamMagazineView.pixelsPerMinute * i * 60)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A rotation or size change updates the screen metrics and the reload window; the columns are
     * not rebuilt here.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        updateScreenSize();
    }

    public final void updateScreenSize() {

        // Both dimensions come from the controller, not from this view's measured size.
        screenWidth = EpgController.getOrCreateInstance(context).getActivityFlagsWithView();
        screenHeight = EpgController.getOrCreateInstance(context).getContentHeight();

        // The reload window is 18 hours minus the number of hours that fit across the screen
        // beside the picon width, plus one. For example, (1080 - 145) / 240 = 3.89, which
        // truncates to 3, so the window is 18 - 4 = 14 hours each way. That stays inside the ±18
        // hours that EpgLoadTask loads.
        minTimeOffset = maxTimeOffset = (18 - (Float.valueOf((screenWidth - iconWidth) / (pixelsPerMinute * 60f)).intValue() + 1)) * 60 * 60 * 1000L;
    }

    /**
     * Reads every preference, metric, colour and font, and builds the paints and rectangles. It
     * sets baseDate and currentTime to the given date and ends by starting a load. onDraw,
     * handleClick and getTimeBlockAt all depend on the fields set here, so the constructor and
     * setCurrentDate both end by calling it.
     */
    public final void initView(Date date, ServiceBouquet servicebouquet) {
        EpgController.log("Init view with startdate: " + date, false, false, false);

        // The default font mode is 8 when the controller's isVersionB flag is set and 2 otherwise.
        int defaultFontMode = EpgController.getOrCreateInstance(getContext()).isVersionB() ? 8 : 2;

        // Uses the scaled density so the text sizes follow the system font scale; an exact 1 is
        // raised to 1.2 to enlarge the text at that density.
        density = Resources.getSystem().getDisplayMetrics().scaledDensity;

        if (density == 1) {
            density = 1.2f;
        }

        // Unlike the constructor, the height setting's default depends on isVersionB: 0 when it is
        // set and 1 otherwise.
        magazineHeightSetting = PreferencesManager.getInstance().getIntForProfile(!EpgController.getOrCreateInstance(getContext()).isVersionB() ? 1 : 0, "magazine_height");
        magazineWidthSetting = PreferencesManager.getInstance().getIntForProfile(1, "magazine_width");
        // getColWidth runs before updateScreenSize further down, so width mode 3 still sees the
        // previous screenWidth here.
        columnWidth = getColWidth();
        pixelsPerMinute = getMinuteInPixels();

        // The hour column width is recomputed from dp here, replacing the static default of 50.
        leftOffset = EpgController.dpToPx(25);

        smallTextSize = (int) (10 * density);
        largeTextSize = (int) (12 * density);
        tinyTextSize = (int) (9 * density);
        fontMode = PreferencesManager.getInstance().getIntForProfile(defaultFontMode, "magazine_font");

        boolean descriptive = PreferencesManager.getInstance().getBoolean2("magazine_desc", false);

        // Large picons need a wider icon area and a taller header, 255 by 152 instead of 145 by
        // 80.
        if (EpgController.getOrCreateInstance(context).isPiconWidthLarge()) {
            iconWidth = 255;
            headerHeight = 152;
        } else {
            iconWidth = 145;
            headerHeight = 80;
        }

        topOffset = 0;

        // Empty placeholder columns are built only when no columns exist yet, so headers and
        // placeholders can be drawn before the first load finishes; the load then replaces them.
        if (channelColumns.size() == 0) {

            ArrayList<HourEventList> cols = new ArrayList<>();

            // Load channel list data
            if (servicebouquet != null) {

                servicebouquet.getServices();
                for (ServiceEntry m : servicebouquet.visibleServices) {
                    cols.add(new HourEventList(context, m.getReference(), m.serviceName2));
                }

                channelColumns.addAll(cols);
            }
        }

        noDataText = context.getResources().getString(R.string.no_epg_data2);
        loadingText = context.getResources().getString(R.string.loading_data);

        darkTheme = !EpgController.getOrCreateInstance(getContext()).getThemeId(getContext()).startsWith("light");

        // The same preference value (0, 1 or other) picks the header background here and the
        // matching channel text colour further down.
        if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_magazine") == 0) {
            backgroundColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_background_picon_default);
        } else if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_magazine") == 1) {
            backgroundColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_background_picon_light);
        } else {
            backgroundColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_background_picon_dark);
        }

        EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.colorActionbarText);

        titleColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_draw);
        lineColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_lines);
        recordColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_magazine_record);
        favColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_fav);
        selectedColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_magazine_selected);
        selectedInvertedColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_magazine_selected_inverted);
        currentColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_magazine_current);
        primeTimeColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_magazine_prime);
        invertedTextColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_inverted_text);
        descColor = EpgController.getOrCreateInstance(getContext()).getAttrColor(R.attr.color_timeline_desc);

        EpgDatabaseHelper.cachedList = null;
        usePicons = PreferencesManager.getInstance().getBoolean2("check_usepicons", true);

        EpgController.getOrCreateInstance(context).magazineView = this;

        // lightTypeface is the semibold font file and boldTypeface the bold one.
        lightTypeface = ResourcesCompat.getFont(context, R.font.opensans_semibold);
        boldTypeface = ResourcesCompat.getFont(context, R.font.opensans_bold);

        // Must come before the rectangles below, which use the new screenWidth and screenHeight.
        updateScreenSize();

        // The header spans the whole width; the icon clip is one column wide and 15 px shorter
        // than the header; the hour column spans the full height.
        headerRect = new Rect(0, topOffset, screenWidth, headerHeight);
        iconClipRect = new Rect(0, 0, columnWidth, headerHeight - 15);
        channelRect = new Rect(0, 0, leftOffset, screenHeight);
        nowCalendar = Calendar.getInstance();

        // Both calendars are new instances, so the caller's Date is not kept.
        baseDate = Calendar.getInstance();
        baseDate.setTime(date);
        currentTime = Calendar.getInstance();
        currentTime.setTime(date);
        // currentTime starts at the date shifted back by the controller's time zone offset; onDraw
        // later recomputes it from baseDate and shiftY.
        currentTime.add(Calendar.MILLISECOND, EpgController.getTimeZoneOffset() * -1);

        // titlePaint copies the shared paint with title size, title typeface and titleColor;
        // onDraw changes its colour per event.
        paint.setColor(titleColor);
        paint.setAntiAlias(true);
        paint.setTextSize(getTitleTextSize());
        paint.setTypeface(getTitleTypeFace());
        titlePaint = new TextPaint(paint);
        titlePaint.setAntiAlias(true);

        paint.setTextSize(smallTextSize);
        paint.setTypeface(boldTypeface);
        TextPaint tmpText = new TextPaint(paint);
        tmpText.setAntiAlias(true);

        // descPaint copies the shared paint with the description size, light face and descColor.
        paint.setColor(descColor);
        paint.setTypeface(lightTypeface);
        paint.setTextSize(getDescTextSize());

        descPaint = new TextPaint(paint);
        descPaint.setAntiAlias(true);

        paint.setTextSize(smallTextSize);
        paint.setTypeface(boldTypeface);
        paint.setColor(invertedTextColor);
        tmpText = new TextPaint(paint);
        tmpText.setAntiAlias(true);

        paint.setTextSize(smallTextSize);
        paint.setTypeface(boldTypeface);
        paint.setTextSize(getTitleTextSize());
        paint.setTypeface(getTitleTypeFace());
        tmpText = new TextPaint(paint);
        tmpText.setAntiAlias(true);

        // The channel name paint uses 15 * density in bold, with its colour chosen below.
        paint.setColor(titleColor);
        paint.setTextSize(density * 15);
        paint.setTypeface(boldTypeface);
        channelPaint = new TextPaint(paint);
        channelPaint.setAntiAlias(true);

        // Mode 0 keeps titleColor. Mode 1 uses inverted text in a dark theme, and the remaining
        // modes use inverted text in a light theme. This keeps the channel names readable against
        // the picked header background.
        if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_magazine") == 0) {
            channelTextColor = titleColor;
        } else if (PreferencesManager.getInstance().getIntForProfile(0, "picon_background_magazine") == 1) {
            if (darkTheme)
                channelTextColor = invertedTextColor;
            else
                channelTextColor = titleColor;
        } else {
            if (darkTheme)
                channelTextColor = titleColor;
            else
                channelTextColor = invertedTextColor;
        }

        channelPaint.setColor(channelTextColor);
        paint.setTextSize(getTitleTextSize());

        // Both must exist before the first touch, since onTouchEvent and the gesture listener use
        // them directly.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scroller = new OverScroller(context);

        long primeTimeMillis = PreferencesManager.init(context).getLong2("prime_time", 0);

        // A stored prime time of 0 or less keeps the current primeHour.
        if (primeTimeMillis > 0) {

            Calendar primeTime = new GregorianCalendar();
            primeTime.setTimeInMillis(primeTimeMillis);
            int primeHour = primeTime.get(Calendar.HOUR_OF_DAY);
            int primeMinute = primeTime.get(Calendar.MINUTE);

            // Only the hour is kept; the prime-time block always shades a whole hour.
            this.primeHour = primeTime.get(Calendar.HOUR_OF_DAY);
        }

        visibleMinutes = (screenHeight - headerHeight) / pixelsPerMinute;
        // Starts the first load for the new date and bouquet.
        refreshData2();
    }

    /**
     * Moves the current-hour highlight to the present and redraws; the loaded data is not
     * reloaded.
     */
    public final void resetNow() {
        nowCalendar = Calendar.getInstance();
        EpgDatabaseHelper.cachedList = null;
        invalidate();
    }

    /**
     * Returns the menu of the open contextual bar, or null when no bar is shown.
     */
    public Menu getContextualMenuObject() {

        // Return menu object of action bar
        if (actionMode != null) {
            return actionMode.getMenu();
        } else {
            return null;
        }
    }

    /**
     * Loads events for about ±18 hours around a date, but only for bouquet services near the
     * visible column range. It builds fresh HourEventList columns and swaps them into
     * channelColumns at the end of doInBackground on a worker thread. onPostExecute then runs on
     * the UI thread and hands the covered range back to the view.
     */
    public static final class EpgLoadTask extends AsyncTask<Void, Void, Void> {
        public final Calendar date;
        public final Context context;
        public final ServiceBouquet bouquet;
        public final DreamMagazineView view;
        public int firstIndex;
        public int lastIndex;
        public Cursor cursor;

        public EpgLoadTask(DreamMagazineView view, Context context, ServiceBouquet bouquet, Calendar date) {
            this.context = context;
            this.view = view;
            this.bouquet = bouquet;
            // A copy is kept because onDraw rewrites the view's currentTime on every frame while
            // this task runs.
            this.date = (Calendar) date.clone();
            EpgController.log("Timeline data update for " + EpgDatabaseHelper
                    .getDateTimeShortFormat()
                    .format(date), false, false, false);
        }

        @Override
        public final void onPreExecute() {
        }

        /**
         * Builds an EpgEvent from the row the cursor points at and appends it to the column unless
         * an equal event is already there. A null start skips the row entirely.
         */
        public final void addEvent(int idxDuration, int idxRecurring, HourEventList l, String reference, String serviceName, String title, String description, String longDescription, Date start, Date end, Integer timeout) {
            if (start == null) {

                return;
            }

            // The duration column is multiplied by 60 before being stored as durationSeconds, for
            // example 45 becomes 2700.
            int durationMinutes = cursor.getInt(idxDuration);
            int durationSeconds = durationMinutes * 60;

            EpgEvent e = new EpgEvent();
            e.setTitle(title);
            e.setStart(start);
            e.setReference(reference);
            e.setName(serviceName);
            e.setShortDescription(description);
            e.setLongDescription(longDescription);

            try {
                e.durationSeconds = durationSeconds;
            } catch (Exception ee) {
            }
            // The end derived from the duration is applied first, and the parsed end column is set
            // after it.
            e.recalculateEnd();
            e.setEnd(end);
            // The recurring flag is true only when the "movie" column holds exactly 1.
            e.recurring = (cursor.getInt(idxRecurring) == 1);
            // An event is marked live when the controller finds a timer for it; onDraw then
            // colours it as recording or favourite.
            e.live = EpgController.getOrCreateInstance(context).findTimer(e) != null;
            e.timeout = timeout;
            // A linear duplicate check against every event already in the column. It keeps rows
            // that reach the same column twice, through duplicate references, from showing twice.
            boolean eventExisting = false;
            for (EpgEvent e2 : l.events) {
                // Do not add events twice
                if (e.matches(e2)) {
                    eventExisting = true;
                    break;
                }
            }
            if (!eventExisting)
                l.events.add(e);
        }

        /**
         * Computes the column window, queries the cursor, builds columns and files every row under
         * its column. It then replaces channelColumns and, when the autotimerPending flag is set,
         * queues EPG updates for thin columns. Any exception during the cursor phase is logged and
         * leaves channelColumns as they were.
         */
        @Override
        public final Void doInBackground(Void... voids) {
            Date startDate;

            // The window starts 15 columns before the first visible column, but not below 1.
            firstIndex = Float.valueOf(Math.abs(view.getShiftX() / DreamMagazineView.columnWidth)).intValue();
            firstIndex = firstIndex - 15;

            if (firstIndex < 1)
                firstIndex = 1;

            // It reaches 30 columns beyond the visible width. For example, shiftX -4000,
            // columnWidth 200 and screenWidth 1080 give first 20 - 15 = 5 and last 5 + 5 + 30 =
            // 40.
            lastIndex = Float.valueOf(Math.abs(view.getScreenWidth() / DreamMagazineView.columnWidth)).intValue();
            lastIndex = firstIndex + lastIndex + 30;

            // Bouquet positions are counted from 1. The position after lastIndex is added before
            // the loop breaks, so positions 5 to 41 are queried in the example above.
            int currentIndex = 1;
            ArrayList filterServices = new ArrayList<String>();

            // Filter only visible entries
            if (bouquet != null) {
                for (ServiceEntry m : bouquet.getServices()) {
                    if (currentIndex >= firstIndex)
                        filterServices.add(m.getReference());
                    if (currentIndex > lastIndex)
                        break;
                    currentIndex++;
                }
            }

            EpgController.log("Loading data from " + firstIndex + " to " + lastIndex, false, false, false);

            // The database query covers 18 hours either side of the task's date and only the
            // filtered services.
            Date loadStartDate = DateUtils.addHours(this.date.getTime(), -18);

            Date loadEndDate = DateUtils.addHours(this.date.getTime(), 18);

            cursor = EpgController.getOrCreateInstance(context).database.getTimelineCursor(loadStartDate, loadEndDate, bouquet, filterServices);

            // Maps a service reference to its column index, or to a List of indexes when the
            // bouquet shows the same reference in several columns.
            HashMap<String, Object> serviceColumns = new HashMap<String, Object>();
            final ArrayList<HourEventList> tmpChannelColumns = new ArrayList<HourEventList>();

            // Every visible service gets a column, including services outside the queried window,
            // which then stay empty.
            if (bouquet != null) {
                // Load channel list data
                bouquet.getServices();
                for (ServiceEntry service : bouquet.visibleServices) {
                    HourEventList c = new HourEventList(this.context, service.getReference(), service.serviceName2);
                    tmpChannelColumns.add(c);

                    // On the second occurrence of a reference, the single Integer is turned into a
                    // list; later occurrences extend that list.
                    if (serviceColumns.containsKey(service.getReference())) {
                        ArrayList<Integer> currentList = new ArrayList<Integer>();
                        // This is no longer integer, but an array list already
                        if (serviceColumns.get(service.getReference()) instanceof Integer) {
                            currentList.add((Integer) serviceColumns.get(service.getReference()));
                        } else if (serviceColumns.get(service.getReference()) instanceof List<?>) {
                            currentList.addAll((List<Integer>) serviceColumns.get(service.getReference()));
                        }

                        currentList.add(tmpChannelColumns.size() - 1);
                        serviceColumns.remove(service.getReference());
                        serviceColumns.put(service.getReference(), currentList);
                    } else {
                        serviceColumns.put(service.getReference(), tmpChannelColumns.size() - 1);
                    }
                }
            }

            // Cursor positioning and column lookups all happen inside the try, so a failure
            // anywhere here stops before channelColumns is replaced.
            try {
                cursor.moveToFirst();

                final int idxDuration = cursor.getColumnIndex("duration");
                final int idxRecurring = cursor.getColumnIndex("movie");
                final int idxService = cursor.getColumnIndex("serviceref");
                final int idxServiceName = cursor.getColumnIndex("servicename");
                final int idxTitle = cursor.getColumnIndex("title");
                final int idxDescription = cursor.getColumnIndex("description");
                final int idxDescriptionLong = cursor.getColumnIndex("description_extended");
                final int idxStart = cursor.getColumnIndex("start");
                final int idxEnd = cursor.getColumnIndex("end");

                // The column named "genre" is read into the event's timeout field.
                final int idxTimeout = cursor.getColumnIndex("genre");

                while (!cursor.isAfterLast()) {

                    final String s = cursor.getString(idxService);
                    final String serviceName = cursor.getString(idxServiceName);
                    final String title = cursor.getString(idxTitle);
                    final String description = cursor.getString(idxDescription);
                    final String descriptionLong = cursor.getString(idxDescriptionLong);
                    final Integer timeout = cursor.getInt(idxTimeout);

                    int currentServiceColumnIndex = -1;

                    startDate = DreamMagazineView.parseDate(cursor.getString(idxStart));
                    Date endDate = DreamMagazineView.parseDate(cursor.getString(idxEnd));

                    // Rows whose service reference starts with either prefix create no column and
                    // add no event.
                    if (s != null && (s.startsWith("1:64:") || s.startsWith("1:832:"))) {
                        // These service types are skipped
                    } else if (serviceColumns.containsKey(s)) {
                        // With multiple columns the same row is added to each of them, so
                        // duplicated services show the same schedule.
                        Object indexColumn = serviceColumns.get(s);

                        if (indexColumn instanceof Integer) {
                            currentServiceColumnIndex = (Integer) indexColumn;
                            HourEventList l = (tmpChannelColumns.get(currentServiceColumnIndex));
                            addEvent(idxDuration, idxRecurring, l, s, serviceName, title, description, descriptionLong, startDate, endDate, timeout);
                        } else if (indexColumn instanceof List) {
                            // We have multiple columns, add to every column
                            List<Integer> references = (List<Integer>) serviceColumns.get(s);
                            for (Integer columnIndex : references) {
                                final HourEventList l = (tmpChannelColumns.get(columnIndex));
                                addEvent(idxDuration, idxRecurring, l, s, serviceName, title, description, descriptionLong, startDate, endDate, timeout);
                            }
                        }
                    } else {
                        // A row for a reference that is not in the bouquet gets a new column
                        // appended at the end and registered for its following rows.
                        HourEventList l = new HourEventList(this.context, s, serviceName);
                        currentServiceColumnIndex = tmpChannelColumns.size();
                        tmpChannelColumns.add(l);
                        serviceColumns.put(s, currentServiceColumnIndex);
                        addEvent(idxDuration, idxRecurring, l, s, serviceName, title, description, descriptionLong, startDate, endDate, timeout);
                    }

                    cursor.moveToNext();
                }

                // Populate main variable
                DreamMagazineView.channelColumns.clear();
                // Clearing and refilling leaves a moment with an empty list, but copy-on-write
                // means a draw already iterating keeps its old snapshot.
                DreamMagazineView.channelColumns.addAll(tmpChannelColumns);

                ArrayList<Integer> sortedIndexList = new ArrayList<Integer>();

                // Only while the controller's autotimerPending flag is set, columns inside the
                // loaded window with fewer than 10 events get an EPG update task. The index i
                // starts at 0 while the window starts at 1, hence the firstIndex - 1.
                if (EpgController.getOrCreateInstance(context).autotimerPending) {

                    for (int i = 0; i < tmpChannelColumns.size(); i++) {
                        // We have less than 10 events, then force an update

                        if (tmpChannelColumns.get(i).events.size() < 10 && i >= firstIndex - 1 && i <= lastIndex) {
                            final ServiceEntry service = EpgController.getOrCreateInstance(context).findServiceByName(null, tmpChannelColumns.get(i).label);
                            if (service != null) {
                                // References are added here and not removed in this class, so each
                                // service is queued at most once per view.
                                if (!view.pendingEpgUpdates.contains(service.getReference())) {
                                    view.pendingEpgUpdates.add(service.getReference());
                                    TaskManager.getInstance(context).addTask(
                                            new DataUpdateTask("EPG Update " + service.serviceName2,
                                                    5,
                                                    service, false, false, false, false, false));
                                    EpgController.log("Magazine EPG Update for " + service.serviceName2, false, false, false);
                                }
                            }
                        }
                    }

                }

                cursor.close();
            } catch (Exception ex) {
                EpgController.log(ex.getMessage(), false, false, false);
            }

            return null;
        }

        /**
         * Runs on the UI thread. It stores the column range this load covered and clears loading,
         * so the next onDraw checks coverage against the new range.
         */
        @Override
        public final void onPostExecute(Void result) {
            view.loadedStart = firstIndex;
            view.loadedEnd = lastIndex;
            view.dataTask = null;
            view.loading = false;

            view.invalidate();
        }
    }

    /**
     * Starts a load for the current time and bouquet unless one is already running, replacing any
     * previous task, and always redraws.
     */
    public final void refreshData2() {
        if (!loading) {
            loading = true;
            lastSyncTime = currentTime.getTimeInMillis();
            EpgController.log("refreshData() " + currentTime.getTime(), false, false, false);

            // Cancel any loading task if existing
            if (dataTask != null) {
                // cancel(true) may interrupt the old task's background thread.
                dataTask.cancel(true);
            }

            // And load data anew
            dataTask = new EpgLoadTask(this, getContext(), selectedBouquet, currentTime);

            // Runs on the controller's thread pool rather than the default serial AsyncTask
            // executor.
            dataTask.executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool());
        }
        invalidate();
    }

    public Calendar getCurrentDate() {
        return currentTime;
    }

    public Calendar getNowDate() {
        return nowCalendar;
    }

    public ServiceBouquet getSelectedBouquet() {
        return selectedBouquet;
    }

    public EpgEvent getSelectedEvent() {
        return selectedEvent;
    }

    public void setSelectedEvent(EpgEvent selectedEvent) {
        this.selectedEvent = selectedEvent;
    }

    public int getVisibleMinutes() {
        return visibleMinutes;
    }

    /**
     * Shows the given date. The passed Calendar itself is moved earlier by the header height in
     * minutes plus one hour and kept as baseDate, so the caller's object changes. initView then
     * resets currentTime from that date, clears nothing else and starts a load.
     */
    public void setCurrentDate(Calendar currentDate) {

        int minutesToShiftDown = (headerHeight / pixelsPerMinute) + 60;
        currentDate.add(Calendar.MINUTE, -minutesToShiftDown);

        this.baseDate = currentDate;
        this.currentTime = (Calendar) currentDate.clone();
        this.currentTime.add(Calendar.MILLISECOND, EpgController.getTimeZoneOffset() * -1);

        // The vertical scroll resets so the new date appears at the top instead of being offset by
        // the old drag.
        shiftY = 0;
        initView(baseDate.getTime(), selectedBouquet);
        invalidate();
    }

    /**
     * Draws in layers, each painting over the ones before it: time highlights, event columns, the
     * hour column and labels, hour lines, the header, picons or channel names, and finally column
     * separators. Before drawing, it recomputes currentTime from the scroll offset and decides
     * whether a reload is needed.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public final void onDraw(Canvas canvas) {

        if (this.isInEditMode()) {
            return;
        }

        // Whole minutes scrolled are shiftY divided by the scale. For example, shiftY -250 with
        // pixelsPerMinute 4 gives 250 / 4 = 62 minutes (integer division), so currentTime =
        // baseDate + 62 minutes.
        int calculatedOffset = Math.round(shiftY) * -1;

        currentTime.setTimeInMillis(baseDate.getTimeInMillis() + calculatedOffset / (pixelsPerMinute) * 60 * 1000);

        boolean needSync = false;
        long nw = nowCalendar.getTimeInMillis();
        long ct = currentTime.getTimeInMillis();

        if (!this.loading) {

            // A forced reload skips the range checks below.
            if (this.reloadPending) {
                needSync = true;
                this.reloadPending = false;
            } else {
                boolean loadedRows = true;
                // Vertical test: reload when currentTime has moved more than the window before or
                // after lastSyncTime. With a 14-hour window and lastSyncTime at 12:00, that means
                // before 22:00 the previous day or after 02:00 the next day.
                if ((lastSyncTime - minTimeOffset > currentTime.getTimeInMillis())
                        || (lastSyncTime + maxTimeOffset < currentTime.getTimeInMillis())) {
                    EpgController.log("Need to sync data (vertical)", false, false, false);
                    loadedRows = false;
                }

                // Check which columns need to be loaded
                boolean loadedColumns = true;

                // Horizontal test: the first visible column (at least 1) and the first plus the
                // number of columns per screen must both lie in loadedStart..loadedEnd. For
                // example, loaded 5..40, shiftX -8000 and columnWidth 200 give 40..45, which needs
                // a reload.
                int startColumn = Float.valueOf(Math.abs(shiftX / columnWidth)).intValue();
                if (startColumn < 1)
                    startColumn = 1;
                int endColumn = Float.valueOf(Math.abs(this.getScreenWidth() / columnWidth)).intValue();
                endColumn += startColumn;

                if (startColumn < this.loadedStart || startColumn > this.loadedEnd || endColumn > this.loadedEnd || endColumn < this.loadedStart) {
                    loadedColumns = false;
                    EpgController.log("Need to sync data (horizontal) " + startColumn + "/" + endColumn + " Last: " + this.loadedStart + "/" + this.loadedEnd, false, false, false);
                }

                needSync = !loadedRows || !loadedColumns;
            }

            // Now check if we need to sync at the moment
            if (needSync) {
                // Same start sequence as refreshData2, run from here so that scrolling alone
                // triggers a load.
                loading = true;
                lastSyncTime = currentTime.getTimeInMillis();
                EpgController.log("onDraw() " + currentTime.getTime(), false, false, false);

                // Cancel any loading task if existing
                if (dataTask != null) {
                    dataTask.cancel(true);
                }

                // And load data anew
                dataTask = new EpgLoadTask(this, getContext(), selectedBouquet, currentTime);
                dataTask.executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool());
            }
        }

        // The first pass only works out where the prime-time and current-hour highlight rectangles
        // go.
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(currentTime.getTime());

        int minutesToFirstHour = 0;
        int fontSize = 0;
        int startMinute = startTime.get(Calendar.MINUTE);
        startTime.set(Calendar.MINUTE, 0);
        paint.setTypeface(boldTypeface);
        paint.setColor(titleColor);
        paint.setTextSize(getTitleTextSize());

        // One hour in pixels, for example 240 at 4 px per minute.
        int itemHeight = 60 * pixelsPerMinute;
        fontSize = (int) getTitleTextSize();

        minutesToFirstHour = (60 - startMinute) * pixelsPerMinute;

        // Get the prime time and the current hour, the first hour block is only partly visible
        int primeItemIndex;
        int primeItemHeight;
        // When the partly visible first block is itself the prime hour, the band starts at y 0 and
        // ends just above the first full hour line.
        if (startTime.get(Calendar.HOUR_OF_DAY) == this.primeHour) {
            primeItemHeight = minutesToFirstHour - fontSize;
            primeItemIndex = 0;
        } else {
            // Integer.MIN_VALUE marks "not on screen"; the >= -(one hour) test below excludes it
            // from drawing.
            primeItemIndex = Integer.MIN_VALUE;
            primeItemHeight = itemHeight;
        }

        // Same scheme for the current hour as for prime time.
        int currentItemIndex = Integer.MIN_VALUE;
        int currentItemHeight = itemHeight;
        if (startTime.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY)) {
            currentItemHeight = minutesToFirstHour - fontSize;
            currentItemIndex = 0;
        }

        // The next hour starts at the first boundary minus the font size, the same y where the
        // horizontal hour lines are drawn.
        startTime.add(Calendar.HOUR_OF_DAY, 1);
        if (startTime.get(Calendar.HOUR_OF_DAY) == this.primeHour) {
            primeItemIndex = minutesToFirstHour - fontSize;
        }
        if (startTime.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY)) {
            currentItemIndex = minutesToFirstHour - fontSize;
        }

        // Then check all visible hour blocks
        int maxHours = (((screenHeight - topOffset) / (pixelsPerMinute * 60)));

        // Each further hour i starts i hours below that line. For example, boundary 60, font 28
        // and pixelsPerMinute 4 put hour i = 2 at 480 + 32 = 512.
        for (int i = 1; i <= maxHours; i++) {
            startTime.add(Calendar.HOUR_OF_DAY, 1);
            if (startTime.get(Calendar.HOUR_OF_DAY) == this.primeHour) {
                primeItemIndex = pixelsPerMinute * i * 60 + (minutesToFirstHour - fontSize);
            }
            if (startTime.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY)) {
                currentItemIndex = pixelsPerMinute * i * 60 + (minutesToFirstHour - fontSize);
            }
        }

        // The band spans from the hour column to the right edge; its height is a full hour except
        // for the partly visible first block.
        if (primeItemIndex >= -(pixelsPerMinute * 60)) {
            paint.setColor(primeTimeColor);
            paint.setStyle(Paint.Style.FILL);
            Rect rect = new Rect(leftOffset, primeItemIndex, screenWidth, primeItemHeight + primeItemIndex);
            canvas.drawRect(rect, paint);
        }

        // Draw current time
        if (currentItemIndex >= -(pixelsPerMinute * 60) && nowCalendar.get(Calendar.DAY_OF_YEAR) == currentTime.get(Calendar.DAY_OF_YEAR)) {
            // The current-hour band also requires the same day of year as currentTime, so browsing
            // another day at the same hour shows no band.
            paint.setColor(currentColor);
            paint.setStyle(Paint.Style.FILL);
            Rect rect = new Rect(leftOffset, currentItemIndex, screenWidth, currentItemHeight + currentItemIndex);
            canvas.drawRect(rect, paint);
        }

        paint.setColor(lineColor);

        // DRAW EVENT COLUMNS
        Calendar startRow = Calendar.getInstance();
        // startRow is truncated to the full hour of currentTime; each column walks forward from it
        // one hour per block.
        startRow.setTime(currentTime.getTime());
        startMinute = startRow.get(Calendar.MINUTE);
        startRow.set(Calendar.MINUTE, 0);
        startRow.set(Calendar.SECOND, 0);
        startRow.set(Calendar.MILLISECOND, 0);

        paint.setTypeface(boldTypeface);
        paint.setColor(titleColor);
        paint.setTextSize(getTitleTextSize());

        // Values are recomputed here because the highlight pass above changed startTime.
        itemHeight = 60 * pixelsPerMinute;
        minutesToFirstHour = (60 - startMinute) * pixelsPerMinute;
        // The block count uses the space below the header, matching getTimeBlockAt.
        maxHours = (((screenHeight - headerHeight) / (pixelsPerMinute * 60)));

        // Screen position of the current column, advanced for skipped columns too, so x positions
        // match the list indexes used by handleClick.
        int columnWalker = 0;

        for (HourEventList singleChannelColumn : channelColumns) {

            Calendar startHour = Calendar.getInstance();
            startHour.setTime(startRow.getTime());

            // Left edge of the column's text. For example, shiftX -400, column 3, columnWidth 200
            // and leftOffset 50 give -400 + 600 + 50 + 5 = 255.
            float currentX = shiftX + columnWalker * columnWidth;
            currentX += leftOffset;
            currentX += 5;

            // Columns entirely behind the hour column or past the right edge are skipped without
            // drawing.
            if (currentX + columnWidth <= leftOffset || currentX >= screenWidth) {
                columnWalker++;
                continue;
            }
            boolean dataDrawn = false;

            for (int i = 0; i <= maxHours; i++) {

                // The hour is advanced before fetching, so loop index i shows the hour i + 1 after
                // currentTime's hour. That is the hour handleClick reaches with blockNo = i + 1.
                startHour.add(Calendar.HOUR_OF_DAY, 1);
                boolean primeTime = false;

                // Prime-time text switches to inverted colours only in a dark theme.
                if (darkTheme && startHour.get(Calendar.HOUR_OF_DAY) == primeHour) {
                    primeTime = true;
                }

                ArrayList<EpgEvent> epgData = singleChannelColumn.getEventsInHour(startHour);

                // Counts events already handled in this block, including those that did not fit,
                // so it also marks the last event of the hour.
                int offsetY = 0;

                float titleTextSize = getTitleTextSize();

                // Gap between titles in pixels, the same formula handleClick uses to map a tap
                // back to an event.
                int columnMargin = (int) (density * 0.2f * titleTextSize);

                for (EpgEvent e2 : epgData) {

                    // Get calculated y
                    int modY = (int) (minutesToFirstHour + pixelsPerMinute * i * 60 - getTitleTextSize() + 5);

                    // Each earlier title pushes this one down by one title size plus one gap. For
                    // example, boundary 60, i = 1, font 28 and gap 11 put the first title at 277
                    // and the second at 316.
                    if (offsetY > 0)
                        modY = (int) (modY + (offsetY * getTitleTextSize()) + (offsetY * columnMargin));

                    boolean selected = false;
                    boolean recording = false;
                    boolean favourite = false;

                    boolean live = e2.live;

                    // The selection colour wins over recording. A live event looks up its timer,
                    // and a timer whose startMargin is 1 switches to the favourite colour.
                    if (selectedEvent != null && selectedEvent.matches(e2)) {
                        selected = true;
                    } else if (live) {
                        AutoTimer currentTimer = EpgController.getOrCreateInstance(getContext()).findTimer(e2);
                        recording = true;
                        paint.setColor(recordColor);

                        if (currentTimer != null && currentTimer.startMargin == 1) {
                            favourite = true;
                            paint.setColor(favColor);
                        }
                    }

                    // A title is drawn only while the stacked titles fit inside one hour block.
                    // With title 28, gap 11 and a 240 px hour, the sixth title (offsetY 5) needs
                    // 228 and is drawn; the seventh needs 267 and is skipped.
                    if (getTitleTextSize() * (offsetY + 1) + 5 + columnMargin * offsetY < (pixelsPerMinute * 60)) {

                        // DRAW ITEM EVENT HERE:
                        {
                            String itemHeading = e2.getTitle();

                            // A missing title or the "*****" marker shows the no-data text instead
                            // of a time-prefixed title.
                            if (itemHeading == null || itemHeading.equals("*****")) {
                                itemHeading = noDataText;
                            } else {
                                String dateString = EpgDatabaseHelper.getTimeFormat().format(e2.start);
                                itemHeading = dateString + " " + itemHeading;
                            }

                            // This is titlePaint itself, not a copy, so the colour set here is
                            // reset to titleColor after drawing.
                            TextPaint tmpPaint = titlePaint;

                            if (selected) {
                                if (primeTime)
                                    tmpPaint.setColor(selectedInvertedColor);
                                else
                                    tmpPaint.setColor(selectedColor);
                            } else if (recording) {
                                if (favourite)
                                    tmpPaint.setColor(favColor);
                                else
                                    tmpPaint.setColor(recordColor);

                            } else {
                                if (primeTime)
                                    tmpPaint.setColor(invertedTextColor);
                                else
                                    tmpPaint.setColor(titleColor);
                            }
                            // Title layout with 0.8 line spacing, 10 px narrower than the column.
                            StaticLayout layout = new StaticLayout(itemHeading, tmpPaint, columnWidth - 10,

                                    Layout.Alignment.ALIGN_NORMAL, 0.8f, 1.0f, false);
                            canvas.save();
                            canvas.translate(currentX, modY);

                            // A multi-line title is clipped to its first line's height; a
                            // single-line title may use the whole block height.
                            int boundsHeight = itemHeight;
                            // Bounds rect for title
                            int height = layout.getHeight();
                            if (layout.getLineCount() > 1) {
                                height = layout.getHeight() / layout.getLineCount();
                                boundsHeight = height;
                            }

                            boundsHeight += 5;

                            canvas.clipRect(new Rect(0, 0, columnWidth, boundsHeight));
                            layout.draw(canvas);
                            canvas.restore();
                            tmpPaint.setColor(titleColor);

                            if (offsetY == epgData.size() - 1) {
                                // Draw description below the last title
                                boundsHeight = itemHeight - (epgData.size() * height) - (columnMargin * epgData.size());
                                // Only the last event of the hour gets a description, placed in
                                // the block height left after all of that hour's titles and gaps.
                                // For example, 240 - 3 * 33 - 3 * 11 = 108 px for three events.
                                // Nothing is drawn if 10 px or less remain.
                                if (boundsHeight > 10) {
                                    TextPaint tmpPaintDesc = descPaint;

                                    if (primeTime)
                                        tmpPaintDesc.setColor(invertedTextColor);
                                    else
                                        tmpPaintDesc.setColor(descColor);

                                    itemHeading = e2.getFullDescription();
                                    // The text is cut to 1000 characters so the layout stays
                                    // bounded.
                                    if (itemHeading.length() > 1000) {
                                        itemHeading = itemHeading.substring(0, 1000);
                                    }

                                    layout = new StaticLayout(itemHeading, tmpPaintDesc, columnWidth - 15,
                                            Layout.Alignment.ALIGN_NORMAL, 1.00f, 1.0f, false);
                                    canvas.save();
                                    // The description starts one title line below the last title
                                    // and 5 px further right.
                                    canvas.translate(currentX + 5, modY + height);
                                    // Only show complete lines
                                    if (layout.getLineCount() > 0) {
                                        // The clip height is rounded down to whole lines, for
                                        // example 108 with 25 px lines gives 100. A zero line
                                        // height is replaced by 100 to avoid dividing by zero.
                                        height = layout.getHeight() / layout.getLineCount();
                                        if (height == 0)
                                            height = 100;
                                        // Only whole lines are shown, so no half-cut line appears
                                        // at the bottom of the block.
                                        boundsHeight = (boundsHeight / height) * height;
                                    }

                                    boundsHeight += 5;

                                    canvas.clipRect(new Rect(0, 0, columnWidth, boundsHeight));
                                    layout.draw(canvas);
                                    canvas.restore();
                                    paint.setColor(titleColor);
                                }
                            }
                        }
                        dataDrawn = true;
                    }

                    offsetY++;
                }

                // A block with nothing drawn, or a column with no events at all, shows the loading
                // text while a load runs and the no-data text otherwise.
                if (singleChannelColumn.events.size() == 0 || !dataDrawn) {
                    int blockY = i * pixelsPerMinute * 60 + minutesToFirstHour + 5;
                    // Show loading etc.
                    if (primeTime)
                        paint.setColor(invertedTextColor);
                    else
                        paint.setColor(titleColor);

                    // Placeholder text is drawn with the light face at largeTextSize, then the
                    // shared paint goes back to bold small text.
                    if (loading) {
                        paint.setTypeface(lightTypeface);
                        paint.setTextSize(largeTextSize);

                        canvas.drawText(loadingText, currentX + 5, blockY, paint);

                        paint.setTypeface(boldTypeface);
                        paint.setTextSize(smallTextSize);
                    } else {
                        paint.setTypeface(lightTypeface);
                        paint.setTextSize(largeTextSize);

                        canvas.drawText(noDataText, currentX + 5, blockY, paint);

                        paint.setTypeface(boldTypeface);
                        paint.setTextSize(smallTextSize);
                    }
                }
            }

            columnWalker++;
        }

        // DRAW HOURS
        paint.setColor(backgroundColor);
        // The hour column background covers event text that has scrolled beneath it.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(channelRect, paint);

        startRow = Calendar.getInstance();
        startRow.setTime(currentTime.getTime());
        startMinute = startRow.get(Calendar.MINUTE);
        startRow.set(Calendar.MINUTE, 0);

        paint.setTypeface(boldTypeface);
        paint.setColor(channelTextColor);
        paint.setTextSize(density * 13);

        minutesToFirstHour = (60 - startMinute) * pixelsPerMinute;
        startRow.add(Calendar.HOUR_OF_DAY, 1);
        // The first, partial hour's label is drawn only when its line sits below the header.
        if (minutesToFirstHour > headerHeight) {
            canvas.drawText(startRow.get(Calendar.HOUR_OF_DAY) + "", 5, minutesToFirstHour + 5, paint);
        }
        maxHours = (((screenHeight - headerHeight) / (pixelsPerMinute * 60)));

        // Each label names the hour starting at that line, one hour further per block.
        for (int i = 1; i <= maxHours; i++) {
            startRow.add(Calendar.HOUR_OF_DAY, 1);
            canvas.drawText(startRow.get(Calendar.HOUR_OF_DAY) + "", 5, minutesToFirstHour + i * pixelsPerMinute * 60 + 5, paint);
        }

        // Notify about a changed current date
        String dateText = EpgDatabaseHelper.getDateFormat().format(currentTime.getTime());
        // Reports the visible day to the controller only when the formatted date text changes.
        if (!dateText.equals(this.currentDateText)) {
            this.currentDateText = dateText;
            EpgController.getOrCreateInstance(context).runTask(currentDateText, "MAGAZINE_CURRENTDATE_CHANGED");
        }

        paint.setColor(lineColor);
        paint.setAlpha(255);
        // Hour lines use the same y values as the highlight bands, the boundary minus the title
        // size.
        int mHours = (((screenHeight - headerHeight) / (pixelsPerMinute * 60)));
        int mFontSize = (int) getTitleTextSize();
        minutesToFirstHour = minutesToFirstHour - mFontSize;

        for (int i = 0; i <= mHours; i++) {
            canvas.drawLine(0, minutesToFirstHour + i * pixelsPerMinute * 60, screenWidth, minutesToFirstHour + i * pixelsPerMinute * 60, paint);
        }

        // draw outer border line
        paint.setColor(lineColor);
        paint.setAlpha(255);
        // Border between the hour column and the event columns, running from the header down.
        canvas.drawLine(leftOffset, headerHeight, leftOffset, screenHeight, paint);

        // Draw over columns
        paint.setColor(backgroundColor);
        // The header background hides the top of the event area before picons and names are drawn
        // on it.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(headerRect, paint);

        // DRAW ICONS
        columnWalker = 0;
        // Header pass: one picon, or the channel name if there is none, for each visible column.
        paint.setColor(lineColor);

        int top = topOffset;
        int rowElementHeight = headerHeight;
        int rowElementHeightIcon = iconWidth;
        // Horizontal padding that centres a picon of iconWidth in the column, for example (400 -
        // 145) / 2 = 127.
        int paddingLeftIcon = (columnWidth - iconWidth) / 2;
        for (HourEventList singleChannelColumn : channelColumns) {
            float finalWalk = shiftX + columnWalker * columnWidth;
            finalWalk += leftOffset;
            finalWalk += 5;
            // This pass uses a wider left margin than the event pass, so a picon partly under the
            // hour column is still drawn.
            if (finalWalk < -rowElementHeightIcon - leftOffset || finalWalk >= screenWidth) {
                columnWalker++;
                continue;
            }

            Bitmap pic = null;
            if (usePicons) {
                pic = EpgController.getOrCreateInstance(singleChannelColumn.context).getPicon(singleChannelColumn.label, false);
            }

            if (pic != null) {

                // Oversized picons are scaled down, keeping their aspect ratio, to fit 10 px
                // inside the column and the header. For example, 400x240 in a 200-wide column and
                // 80-high header becomes 190x114 first, then 116x70 because 114 is taller than 80.
                if (pic.getWidth() > columnWidth || pic.getHeight() > rowElementHeight) {

                    float newWidth = columnWidth - 10;
                    float newHeight = pic.getHeight() / (pic.getWidth() / newWidth);

                    if (newHeight > rowElementHeight) {
                        newHeight = rowElementHeight - 10;
                        newWidth = pic.getWidth() / (pic.getHeight() / newHeight);
                    }

                    pic = Bitmap.createScaledBitmap(pic, (int) newWidth, (int) newHeight, true);
                }

                // The picon's top edge sits at topOffset.
                canvas.drawBitmap(pic, finalWalk + paddingLeftIcon, (int) top, paint);
            } else {

                if (!requestedPicons.contains(singleChannelColumn.label)) {

                    ServiceEntry s = EpgController.getOrCreateInstance(getContext()).findServiceByName(null, singleChannelColumn.label);
                    if (s != null) {
                        // Request pic downloads
                        requestedPicons.add(singleChannelColumn.label);
                        // Without a picon, one download is queued per label, and only if the label
                        // resolves to a service; a label with no service is looked up again on
                        // every frame.
                        TaskManager.getInstance(getContext()).addTask(new PiconDownloadTask("Picon Download service " + s.serviceName2, s));
                    }
                }

                // The column's tag is drawn centred, starting 10 px below the top and clipped to
                // the icon area.
                StaticLayout layout = new StaticLayout(singleChannelColumn.tag, channelPaint,
                        columnWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 1.0f, false);
                canvas.save();
                canvas.translate(finalWalk, top + 10);
                canvas.clipRect(iconClipRect);
                layout.draw(canvas);
                canvas.restore();
            }
            columnWalker++;
        }
        paint.setColor(lineColor);
        // Line under the header, drawn after the picons so they cannot cover it.
        canvas.drawLine(0, headerHeight, screenWidth, headerHeight, paint);

        // DRAW VERTICAL LINES
        columnWalker = 0;
        paint.setColor(lineColor);

        top = topOffset;

        // Separator lines at the left edge of each column, without the 5 px text inset; lines that
        // would fall inside the hour column are skipped.
        for (HourEventList singleChannelColumn : channelColumns) {
            float finalWalk = shiftX + columnWidth * columnWalker;
            finalWalk += leftOffset;

            if (finalWalk < leftOffset || finalWalk >= screenWidth) {
                columnWalker++;
                continue;
            }
            canvas.drawLine(finalWalk, top, finalWalk, screenHeight, paint);

            columnWalker++;
        }
    }

    public float getShiftX() {
        return shiftX;
    }

    public float getShiftY() {
        return shiftY;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Largest allowed negative shiftX: the total column width minus the visible area, plus one
     * more column. For example, 50 columns of 200 px on a 1080 px screen give 10000 - 1030 + 200 =
     * 9170.
     */
    private int getLimitX() {
        return (channelColumns.size() * columnWidth - (screenWidth - leftOffset) + columnWidth);
    }

    /**
     * Handles dragging itself by moving shiftX or shiftY along one locked axis, then passes every
     * event to the gesture detector for taps, long presses and flings. It always returns true so
     * later events of the gesture keep arriving.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // The shift values at touch-down let ACTION_UP measure how far the whole gesture
                // scrolled.
                touchDownX = x;
                touchDownY = y;
                touchDownShiftX = shiftX;
                touchDownShiftY = shiftY;

                break;

            case MotionEvent.ACTION_MOVE:
                // Lock the scroll direction once the finger moved far enough
                if ((scrollAxis == -1) && (Math.abs(x - touchDownX) > 10 || Math.abs(y - touchDownY) > 10)) {
                    // The axis with the larger movement wins once either axis passes 10 px, and it
                    // stays locked until the finger lifts.
                    if (Math.abs(x - touchDownX) > Math.abs(y - touchDownY)) {
                        scrollAxis = 0;
                    } else {
                        scrollAxis = 1;
                    }
                }

                // A move without a recorded touch-down only anchors the position.
                if (touchDownX == -1) {
                    touchDownX = x;
                    touchDownY = y;
                    break;
                }

                // Only the locked axis moves, and the anchor moves along, so each step adds just
                // the distance since the last step.
                if (Math.abs(x - touchDownX) > 10 || Math.abs(y - touchDownY) > 10) {
                    int limit;
                    if (scrollAxis == 0) {

                        shiftX += x - touchDownX;
                        touchDownX = x;
                    } else {
                        shiftY += y - touchDownY;
                        touchDownY = y;
                    }

                    // Horizontal offsets are kept in -getLimitX()..0. When all columns fit beside
                    // the hour column, scrolling is pinned to 0.
                    if (shiftX > 0) {
                        shiftX = 0;
                    }

                    limit = getLimitX() * -1;

                    if (shiftX < limit) {
                        shiftX = limit;
                        if ((channelColumns.size() * columnWidth < (screenWidth - leftOffset))) {
                            shiftX = 0;
                        }
                    }

                    // Any real drag drops the selection and its contextual bar.
                    selectedEvent = null;

                    clearSelection();
                    invalidate();
                }

                break;
            case MotionEvent.ACTION_UP:

                // This local shadows the field and holds the horizontal distance of the whole
                // gesture. Together with releaseDeltaY, a gesture that moved less than 10 px on
                // both axes counts as a tap and keeps the selection.
                float shiftX = touchDownShiftX - this.shiftX;
                releaseDeltaY = touchDownShiftY - this.shiftY;
                if (!((Math.abs(shiftX) < 10) && (Math.abs(releaseDeltaY) < 10))) {
                    clearSelection();
                }

                touchDownX = -1;
                touchDownY = -1;
                // The axis is saved for a fling that follows this release, then unlocked for the
                // next gesture.
                lastScrollAxis = scrollAxis;
                scrollAxis = -1;

                break;
        }

        // The detector sees the event after the manual drag handling, so its fling starts from the
        // already updated shift values.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Show a contextual action bar
     *
     * @param v     Selected view
     * @param event Selected event object
     */
    public final void startContextualMode(View v, EpgEvent event) {
        // Any bar already open is finished before a new one is started for the event.
        if (actionMode != null) {
            actionMode.finish();
        }

        EpgController.log("Showing contextual actionbar for event: " + event.getTitle(), false, false, false);

        // Mark view selected
        v.setActivated(true);
        activeView = v;

        // Start the CAB using the ActionMode.Callback defined above
        if (actionMode == null && EpgController.getOrCreateInstance(context).getActivity() instanceof MainActivity) {
            // The bar can only be started when the controller's activity is a MainActivity;
            // otherwise actionMode stays null.
            actionMode = ((MainActivity) EpgController.getOrCreateInstance(context).getActivity()).startSupportActionMode(actionModeCallback);
        }
        // Sets the bar's item visibility for this event; with no bar open, the menu passed is
        // null.
        BaseEventAdapter.updateMenuVisibility(this, event, this.getContextualMenuObject(), this.getContext(), null);
    }

}
