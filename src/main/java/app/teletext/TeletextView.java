/*
 * Draws a teletext page on an Android canvas as a 40-column grid, turning the page's control codes
 * into foreground colours, background colours and 2×3 block mosaics. Pages come from the shared
 * TeletextState store. showPage copies a stored page's rows into mRowTexts, fills blank rows 1–3
 * from earlier pages and requests a redraw. onDraw then walks each row character by character and
 * rebuilds mLinks from every stand-alone three-digit number it draws. selectNextPage and
 * selectPreviousPage either move the highlighted link within those groups or step to the
 * neighbouring stored page, and a one-second timer keeps redrawing so the header clock and the
 * blinking pending number update.
 */
package app.teletext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import de.zenrotec.dreamepg.premium.R;

import org.apache.commons.lang3.time.FastDateFormat;

import app.player.BasePlayerActivity;
import app.player.PlayerListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TeletextView extends View {

    /**
     * Width of one character column in pixels, replaced by updateLayout; it is also the horizontal
     * step for links, mosaic blocks and background cells.
     */
    public int mCharWidth = 25;
    public final Paint mPaint = new Paint();
    public int mBorderLeft;
    public int mCurrentPage;
    /**
     * Maps a page number to the places where that number was drawn as a link; it is cleared and
     * refilled on each onDraw, so it always describes the last frame drawn.
     */
    public LinkedHashMap<Integer, List<TeletextEntry>> mLinks = new LinkedHashMap<>();
    public PlayerListener mLog;
    public final String mLanguage;
    public boolean mNarrowMode;
    /**
     * Pixel distance between the text baselines of consecutive rows, set by updateLayout.
     */
    public int mRowHeight = 40;
    public boolean mSmallMode;
    /**
     * Unscaled text size; loadFont multiplies it by the system scaledDensity, e.g. 23 × 2.0 gives
     * 46 px.
     */
    public int mTextSize = 13;
    public int mTopOffset;
    public final boolean mWideMode;
    /**
     * Larger and smaller of the constructor's width and height, so the layout is the same in
     * either orientation.
     */
    public final int mLongSide;
    public final int mShortSide;
    public float mDensity;
    public int mWhiteColor;
    public int mBlackColor;
    public int mGreenColor;
    public int mRedColor;
    public int mYellowColor;
    public int mBlueColor;
    public int mMagentaColor;
    public int mCyanColor;
    /**
     * Rows of the page on screen, up to 25 entries; null until showPage succeeds, and onDraw draws
     * no rows while it is null.
     */
    public String[] mRowTexts = null;
    /**
     * Minutes and seconds, appended to the header row on each draw.
     */
    public FastDateFormat mTimeFormat = FastDateFormat.getInstance(":mm:ss");
    public int mTransparentColor;
    public boolean mTransparentMode;
    public boolean mBoldMode;
    public Typeface mTypeface;
    public boolean mDebugMode = false;
    public Timer mRefreshTimer;
    /**
     * Digits typed so far for a page number; when the array is set, index 0 is read without a null
     * check, while entries 1 and 2 may be null and then print as dashes.
     */
    public Integer[] mInputDigits = null;
    /**
     * Page number of the highlighted link, or null when nothing is highlighted; showPage clears
     * it.
     */
    public Integer mSelectPage = null;
    /**
     * Number requested with changePage that wasn't in the store; the header shows it blinking
     * until a page loads.
     */
    public Integer mPendingPage = null;
    /**
     * Page that was on screen before the last showPage call made with updateBackToPage.
     */
    public Integer mPreviousPage = null;
    /**
     * Flipped on every draw while a page is pending, so the header alternates between the number
     * and "???".
     */
    public boolean mBlinkState = false;
    /**
     * Held weakly; loadFont needs it to still resolve, because it reads the activity's assets.
     */
    public WeakReference<BasePlayerActivity> mSourceRef;
    public boolean mMenuSplitMode;

    /**
     * Sizes and modes must be stored before initializeView, which runs updateLayout, the colour
     * setup and loadFont. mBorderLeft and mTopOffset are assigned only afterwards, so the layout
     * log from that first call prints the border at its default of 0.
     */
    public TeletextView(Context context, PlayerListener log, BasePlayerActivity source, String language, boolean smallMode, int width, int height, boolean wideMode) {
        super(context);
        mCurrentPage = 100;
        mSourceRef = new WeakReference<>(source);

        mLog = log;
        mLanguage = language;
        mSmallMode = smallMode;
        mWideMode = wideMode;
        mLongSide = width > height ? width : height;
        mShortSide = width > height ? height : width;
        // Narrow mode covers screens under 1300 px wide outside wide mode, e.g. width 1280 is
        // narrow and 1920 is not.
        mNarrowMode = (width < 1300 && !mWideMode);
        this.mLog.onLog("TeletextView Create Width " + width);

        // Skipped in a layout editor preview, where onDraw also returns at once.
        if (!isInEditMode()) {
            initializeView();
        }

        // Parsed as mWideMode || (!mSmallMode && !mNarrowMode): 100 px in wide mode or in
        // full-size non-narrow mode, otherwise 10 px.
        mBorderLeft = mWideMode || !mSmallMode && !mNarrowMode ? 100 : 10;

        // Baseline offset of row 0: 25 px when narrow, 50 px normally, 100 px in wide mode.
        mTopOffset = !mWideMode ? (mNarrowMode ? 25 : 50) : 100;
        // Periodic redraws start at construction, whether or not the view is attached yet.
        startRefresh();
        super.addOnAttachStateChangeListener(new TeletextAttachListener(this, mLog));
    }

    /**
     * Regroups every link entry of the last frame by its size value. Each group is re-sorted with
     * PositionComparator after every insert, so each list comes back in that comparator's order.
     * An empty mLinks, as before the first draw, gives an empty map.
     */
    private Map<Integer, List<TeletextEntry>> getPagesPerRow() {

        LinkedHashMap<Integer, List<TeletextEntry>> result = new LinkedHashMap<>();

        for (Map.Entry<Integer, List<TeletextEntry>> s : this.mLinks.entrySet()) {

            List<TeletextEntry> pages = s.getValue();

            for (TeletextEntry el : pages) {

                if (!result.containsKey(el.size)) {
                    result.put(el.size, new ArrayList<TeletextEntry>());
                }

                List<TeletextEntry> resultNGroup = result.get(el.size);
                resultNGroup.add(el);
                Collections.sort(resultNGroup, new PositionComparator());
            }
        }

        return result;
    }

    /**
     * Loads the palette from resources and must run again after mTransparentMode changes.
     * mTransparentColor is always the fully transparent colour. In transparent mode mBlackColor is
     * assigned twice, and the later value, the semi-transparent black, is the one that stays.
     */
    public final void applyColorScheme() {
        if (mTransparentMode) {
            mBlackColor = getResources().getColor(R.color.teletext_full_trans);
            mTransparentColor = getResources().getColor(R.color.teletext_full_trans);
            mWhiteColor = getResources().getColor(R.color.teletext_white);
            mBlackColor = getResources().getColor(R.color.teletext_black_trans);
            mRedColor = getResources().getColor(R.color.teletext_red);
            mYellowColor = getResources().getColor(R.color.teletext_yellow);
            mGreenColor = getResources().getColor(R.color.teletext_green);
            mMagentaColor = getResources().getColor(R.color.teletext_magenta);
            mCyanColor = getResources().getColor(R.color.teletext_cyan);
            mBlueColor = getResources().getColor(R.color.teletext_blue);
        } else {
            mWhiteColor = getResources().getColor(R.color.teletext_white);
            mBlackColor = getResources().getColor(R.color.teletext_black);
            mTransparentColor = getResources().getColor(R.color.teletext_full_trans);
            mRedColor = getResources().getColor(R.color.teletext_red);
            mYellowColor = getResources().getColor(R.color.teletext_yellow);
            mGreenColor = getResources().getColor(R.color.teletext_green);
            mMagentaColor = getResources().getColor(R.color.teletext_magenta);
            mCyanColor = getResources().getColor(R.color.teletext_cyan);
            mBlueColor = getResources().getColor(R.color.teletext_blue);
        }
    }

    /**
     * Sets the paint size from mTextSize and the current scaled density, then loads the bold or
     * medium monospace font from the activity's assets. mSourceRef must still hold the activity,
     * otherwise getAssets is called on null.
     */
    public final void loadFont() {
        mDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        mPaint.setTextSize(mTextSize * mDensity);

        if (mBoldMode) {
            mTypeface = Typeface.createFromAsset(mSourceRef.get().getAssets(), "fonts/firamonobold.ttf");
        } else {
            mTypeface = Typeface.createFromAsset(mSourceRef.get().getAssets(), "fonts/firamonomedium.ttf");
        }
        mPaint.setTypeface(mTypeface);
    }

    /**
     * Maps a teletext colour code to the palette; subtracting 0x10 lets mosaic colour codes share
     * the alphanumeric table, e.g. 0x14 → 4 → blue. Any value above 7 after the shift falls back
     * to white.
     */
    public final int colorForCode(int code) {
        if (code >= 0x10)
            code -= 0x10;

        if (code == 0x0)
            return mBlackColor;
        else if (code == 0x1)
            return mRedColor;
        else if (code == 0x2)
            return mGreenColor;
        else if (code == 0x3)
            return mYellowColor;
        else if (code == 0x4)
            return mBlueColor;
        else if (code == 0x5)
            return mMagentaColor;
        else if (code == 0x6)
            return mCyanColor;
        else if (code == 0x7)
            return mWhiteColor;
        else
            return mWhiteColor;
    }

    public int getCharOffset() {
        return mCharWidth;
    }

    public Integer getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Moves the link highlight one entry back within the group holding mSelectPage. When there is
     * no highlight, when it isn't found, or when it is already first in its group, this shows the
     * stored page before mCurrentPage instead.
     */
    public final void selectPreviousPage() {

        if (mSelectPage != null) {

            Map<Integer, List<TeletextEntry>> nGroups = this.getPagesPerRow();

            // Find group by page index
            Integer nGroup = null;

            if (mSelectPage != null) {
                for (Map.Entry<Integer, List<TeletextEntry>> el : nGroups.entrySet()) {
                    for (TeletextEntry tel : el.getValue()) {
                        // The break leaves only the inner loop, so when the same rowIndex appears
                        // in several groups, the group found last is used.
                        if (tel.rowIndex == mSelectPage) {
                            nGroup = tel.size;
                            break;
                        }
                    }
                }
            }

            if (nGroup != null) {
                List<TeletextEntry> pageGroup = nGroups.get(nGroup);
                TeletextEntry before = null;

                // Walks the sorted group while remembering the previous entry, e.g. with rowIndex
                // values [3, 7, 12] and 7 selected, the selection becomes 3.
                for (TeletextEntry el : pageGroup) {
                    if (el.rowIndex == mSelectPage && before != null) {
                        mSelectPage = before.rowIndex;
                        mLog.onSubtitle("Teletext: Selected page " + mSelectPage);
                        invalidate();
                        return;
                    }

                    before = el;
                }
            }
        }

        // Select previous
        TeletextPage p = TeletextState.findPreviousPage(mCurrentPage);

        if (p != null) {
            // Neither recorded as a back-target nor marked pending, since findPreviousPage only
            // returns existing pages.
            showPage(p.number, false, false);
        }
    }

    /**
     * Counterpart of selectPreviousPage: advances the highlight to the next entry in its group,
     * otherwise shows the stored page that follows mCurrentPage in page-number order.
     */
    public final void selectNextPage() {

        if (mSelectPage != null) {

            Map<Integer, List<TeletextEntry>> nGroups = this.getPagesPerRow();

            // Find group by page index
            Integer nGroup = null;

            if (mSelectPage != null) {
                for (Map.Entry<Integer, List<TeletextEntry>> el : nGroups.entrySet()) {
                    for (TeletextEntry tel : el.getValue()) {
                        if (tel.rowIndex == mSelectPage) {
                            nGroup = tel.size;
                            break;
                        }
                    }
                }
            }

            if (nGroup != null) {
                List<TeletextEntry> pageGroup = nGroups.get(nGroup);
                boolean pressed = false;

                // pressed marks that the selected entry was passed, so the next iteration takes
                // its successor; with [3, 7, 12] and 7 selected it becomes 12, and with 12
                // selected the loop ends and the page changes instead.
                for (TeletextEntry el : pageGroup) {

                    if (pressed) {
                        mSelectPage = el.rowIndex;
                        mLog.onSubtitle("Teletext: Selected page " + mSelectPage);
                        invalidate();
                        return;
                    }

                    if (el.rowIndex == mSelectPage)
                        pressed = true;
                }
            }
        }

        // Select next
        int currentPage = mCurrentPage;
        CopyOnWriteArrayList<Long> activeThreads = TeletextState.activeThreads;

        // Snapshot of all stored pages, sorted with PageNumberComparator so the neighbour search
        // below can go by position.
        List<TeletextPage> pages = new ArrayList<TeletextPage>();
        Set<Map.Entry<String, TeletextPage>> items = TeletextState.pages.entrySet();

        for (Map.Entry<String, TeletextPage> item : items) {
            pages.add(item.getValue());
        }

        Collections.sort(pages, new PageNumberComparator());

        TeletextPage nextPage = null;

        // If mCurrentPage is the last stored page, or isn't stored at all, nextPage stays null and
        // nothing changes.
        for (int i = 0; i < pages.size(); i++) {
            TeletextPage activePage = pages.get(i);

            if (activePage.number.equals(currentPage)) {
                if (i + 1 < pages.size()) {
                    nextPage = pages.get(i + 1);
                    break;
                }
            }
        }

        if (nextPage != null) {
            showPage(nextPage.number, false, false);
        }
    }

    /**
     * Shows the stored page with the given number, looked up by its decimal string. On success it
     * clears the highlight, the pending page and the typed digits, then returns true. On failure
     * it records the number as pending when changePage is set, calls the listener's onEnd and
     * returns false, leaving the current rows on screen.
     */
    public final boolean showPage(int currentPage, boolean updateBackToPage, boolean changePage) {

        // Find by page number

        TeletextPage page = (TeletextPage) TeletextState.pages.get(String.valueOf(currentPage));

        if (page != null) {

            if (updateBackToPage) {
                mPreviousPage = mCurrentPage;
            }

            mCurrentPage = currentPage;

            String[] lines = page.lines;

            // Fixed at 25 rows, so page.lines must not have more than 25 entries.
            String[] buffer = new String[25];

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                buffer[i] = line;

                // Only rows 1–3 get the fallback: a blank one is replaced by the same row of an
                // earlier stored page.
                if (i > 0 && i < 4) {

                    if (line == null || line.trim().length() == 0) {

                        int iPage = mCurrentPage;

                        mLog.onSubtitle("Teletext: Fallback: Need row from previous page, current: " + mCurrentPage + " Row: " + i);

                        // Walks back page by page until it reaches page 100 or no earlier page
                        // exists; pages 100 and 199 are never used as a source.
                        while (TeletextState.findPreviousPage(iPage) != null && iPage != 100) {

                            TeletextPage oldPage = TeletextState.findPreviousPage(iPage);

                            if (oldPage != null && !oldPage.number.equals(100) && !oldPage.number.equals(199)) {

                                String oldLine = oldPage.lines[i];

                                boolean isValid = false;

                                // A row qualifies only if its character 1 or 2 is a mosaic colour
                                // code (0x10–0x17) or the new-background code 0x1d, e.g. a row
                                // whose second character is 0x14 is taken. The length check above
                                // makes charAt(2) readable.
                                if (oldLine != null && oldLine.length() > 2) {

                                    // Row starts with mosaic color or graphics control codes
                                    isValid = (oldLine.charAt(1) >= 0x10 && oldLine.charAt(1) <= 0x17) || (0x1d == oldLine.charAt(1))
                                            || (oldLine.charAt(2) >= 0x10 && oldLine.charAt(2) <= 0x17) || (0x1d == oldLine.charAt(2));
                                }

                                if (isValid) {
                                    mLog.onSubtitle("Teletext: Fallback: Getting row from previous page: " + oldPage.number + " Content: " + oldLine);

                                    buffer[i] = oldLine;
                                    break;
                                }
                            }

                            // Continues from the page just examined, so the next findPreviousPage
                            // call reaches further back.
                            if (oldPage != null) {
                                iPage = oldPage.number;
                            } else {
                                iPage = 100;
                            }
                        }
                    }
                }
            }

            mRowTexts = buffer;
            this.invalidate();

            mSelectPage = null;
            mPendingPage = null;
            mInputDigits = null;
            return true;
        } else {
            // Only a page-change request remembers the missing number; the navigation methods pass
            // false.
            if (changePage) {
                mPendingPage = currentPage;
            }
        }

        // Reached only when the page wasn't found.
        mLog.onEnd();
        return false;
    }

    /**
     * Fills one character cell. When a colour is passed, the paint colour is swapped for the call
     * and restored afterwards, and black is replaced by the fully transparent colour. With null,
     * the paint's current colour is used as it is.
     */
    public final void drawCellBackground(Canvas canvas, int row, Integer backgroundColor, int charRow) {

        int colorBackup = 0;
        boolean backGroundChanged = backgroundColor != null;

        if (backGroundChanged) {
            colorBackup = mPaint.getColor();

            if (backgroundColor == mBlackColor) {
                // Draw full transparent
                backgroundColor = mTransparentColor;
            }

            mPaint.setColor(backgroundColor);
        }

        int posX = mCharWidth * charRow + mBorderLeft;
        int posY = mRowHeight * row + mTopOffset;

        int overLap = 0;

        // The cell starts 10 px left of the glyph origin and runs from 2 px below the previous
        // baseline to 3 px below this one, e.g. charWidth 45, border 100, column 2, row 5,
        // rowHeight 43, offset 50 give (180, 224)–(225, 268). Columns 38–39 extend 10 px right and
        // row 23 extends 10 px down.
        Rect rect = new Rect(posX - 10, posY - mRowHeight + 2 - overLap, posX + mCharWidth - 10 + (charRow >= 38 ? 10 : 0), posY + 3 - overLap + (row == 23 ? 10 : 0));

        canvas.drawRect(rect, mPaint);

        if (backGroundChanged) {
            mPaint.setColor(colorBackup);
        }
    }

    /**
     * Wide mode derives the sizes from the screen, e.g. 1920×1080 gives rowHeight (1080 − 100) /
     * 25 = 39, charWidth (1920 − 300) / 40 = 40 and textSize 39 / 3 + 3 = 16. Small, menu-split
     * and full modes use fixed sizes, checked in that order, each with narrow and isSpecialModel
     * variants. This doesn't touch the paint; loadFont carries a new text size into it.
     */
    public final void updateLayout() {

        if (mWideMode) {
            // Widescreen mode
            mRowHeight = (mShortSide - 100) / 25;
            mCharWidth = (mLongSide - 300) / 40;

            mTextSize = (int) (((double) mRowHeight / 3.0) + 3);

        } else if (mSmallMode) {
            mRowHeight = !mNarrowMode ? 43 : 28;
            mCharWidth = !mNarrowMode ? 26 : 20;
            mTextSize = mNarrowMode ? 12 : (!isSpecialModel() ? 14 : 25);
        } else if (mMenuSplitMode) {
            mRowHeight = !mNarrowMode ? 43 : 28;
            mCharWidth = !mNarrowMode ? 40 : 25;
            mTextSize = mNarrowMode ? 18 : (isSpecialModel() ? 35 : 20);
        } else {
            mRowHeight = !mNarrowMode ? 43 : 28;
            mCharWidth = !mNarrowMode ? 45 : 30;
            mTextSize = mNarrowMode ? 18 : (!isSpecialModel() ? 23 : 40);
        }

        this.mLog.onSubtitle("Teletext: Screen size: " + mLongSide + "/" + mShortSide + " CharOffset: " + mCharWidth + " Border Left: " + mBorderLeft);
    }

    /**
     * Order matters: layout first so that loadFont sees the final mTextSize, and colours before
     * the paint takes white.
     */
    private void initializeView() {

        // General init
        mLog.onLog("initializeView Teletext");
        updateLayout();
        applyColorScheme();

        mPaint.setColor(mWhiteColor);
        mPaint.setAntiAlias(true);
        loadFont();
        mLog.onLog("initializeView end");
    }

    /**
     * Replaces any running timer with a new one that calls postInvalidate every second after a
     * one-second delay. postInvalidate is used because a TimerTask runs on the timer's own thread
     * rather than the UI thread. The redraws refresh the header clock and drive the pending-page
     * blink.
     */
    public final void startRefresh() {

        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }

        mRefreshTimer = new java.util.Timer();

        final TimerTask task = new TimerTask() {
            public void run() {
                postInvalidate();
            }
        };

        // Start timer 1000ms periodic
        mRefreshTimer.schedule(task, 1000L, 1000L);
    }

    /**
     * Draws rows 23 down to 0, so buffer row 24 is never drawn. Each character either changes the
     * row's running state (colours, graphics mode, hold) or takes one column, and characters
     * beyond column 39 are skipped.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public final void onDraw(Canvas canvas) {

        if (isInEditMode()) {
            return;
        }

        boolean debug = mDebugMode;

        mPaint.setColor(mWhiteColor);
        mPaint.setAlpha(255);

        // Links are rebuilt from scratch so they match exactly what this frame draws.
        mLinks.clear();

        if (mRowTexts != null) {

            // draw from bottom to top
            for (int i = 23; i >= 0; i--) {

                String currentRow = mRowTexts[i];

                // Use white as default

                Integer prevColor = mWhiteColor;

                if (debug) {
                    mPaint.setTextSize(5 * mDensity);
                    canvas.drawText(String.valueOf(i), 0, String.valueOf(i).length(), mBorderLeft, mRowHeight * i + mTopOffset, mPaint);
                    mPaint.setTextSize(mTextSize * mDensity);
                }

                String commandLog = "";

                // Header row: the first four characters are replaced by the page number, or by the
                // digits typed so far, and the current time is appended. Rows of five characters
                // or fewer are drawn unchanged.
                if (i == 0) {
                    if (currentRow.length() > 5) {
                        String pageNumber = String.valueOf(mCurrentPage);

                        // e.g. digits {3, 1, null} give "31-" and {3, null, null} give "3--", each
                        // followed by a space.
                        if (mInputDigits != null) {
                            pageNumber = String.valueOf(mInputDigits[0]);
                            if (mInputDigits[1] != null) {
                                pageNumber += String.valueOf(mInputDigits[1]);
                                if (mInputDigits[2] != null) {
                                    pageNumber += String.valueOf(mInputDigits[2]);
                                } else {
                                    pageNumber += "-";
                                }
                            } else {
                                pageNumber += "--";
                            }
                        }

                        pageNumber += " ";

                        // A pending page replaces the number entirely and alternates with "???" on
                        // each draw, which the timer turns into a one-second blink.
                        if (mPendingPage != null) {
                            String pendingStr;

                            if (mBlinkState) {
                                pendingStr = mPendingPage + " ";
                            } else {
                                pendingStr = "??? ";
                            }

                            pageNumber = pendingStr;
                            mBlinkState = !mBlinkState;
                        }

                        int numSpaces = pageNumber.length();

                        String rowInfo = currentRow.substring(4);

                        // Adds numSpaces + 25 − rowInfo.length spaces when that is positive, so
                        // the text before the clock is at least 2 × numSpaces + 25 characters
                        // long, e.g. 33 for "100 " with a 20-character rest (9 spaces added). A
                        // 36-character rest gets no padding.
                        for (int length = rowInfo.length(); length < numSpaces + 25; length++) {
                            pageNumber += " ";
                        }

                        currentRow = pageNumber + rowInfo + mTimeFormat.format(new Date());
                    }
                }

                // charRow is the screen column and advances only for drawn cells; k indexes the
                // string, so the two differ when leading control codes or blanks are dropped.
                int charRow = 0;
                Integer backgroundColor = null;

                // Foreground color that takes effect with the next character
                Integer activeHoldColor = null;

                // Background color that takes effect with the next character
                Integer prevBackgroundPartialColor = null;

                // sixelLines is passed to each SixelChar created afterwards, graphicsMode makes
                // printable characters draw as mosaics, inputSixel is the hold state, and
                // sixelChar is the last mosaic, repeated while held.
                boolean sixelLines = false;
                boolean graphicsMode = false;
                boolean inputSixel = false;
                SixelChar sixelChar = null;

                // Last number parsed as a link in this row.
                Integer selectablePage = null;

                for (int k = 0; k < currentRow.length(); k++) {

                    // Deferred colours are applied before the column check below, so a deferral is
                    // still consumed past column 39.
                    if (activeHoldColor != null) {
                        prevColor = activeHoldColor;
                        activeHoldColor = null;
                    }

                    if (prevBackgroundPartialColor != null) {
                        backgroundColor = prevBackgroundPartialColor;
                        prevBackgroundPartialColor = null;
                    }

                    if (charRow > 39) {
                        continue;
                    }

                    String currentStr = String.valueOf(currentRow.charAt(k));

                    char currentC = currentRow.charAt(k);

                    // Builds a readable trace of the row's codes for the debug log.
                    if (debug) {

                        commandLog += "[" + currentC + "/";

                        if (currentC <= 0x7) {
                            commandLog += colorName(currentC);
                        } else if (currentC >= 0x10 && currentC <= 0x17) {
                            commandLog += "MOSAIC " + colorName(currentC);
                        } else {
                            switch (currentC) {
                                case '\u0018': // 24 conceal
                                    commandLog += "CONCEAL";
                                    break;
                                case '\u001a': // 26
                                    commandLog += "SIXEL LINES";
                                    break;
                                case '\u001b': // 27
                                    commandLog += "SIXEL LINES OFF";
                                    break;
                                case '\u001c': // 28 back color off
                                    commandLog += "BACK COLLOR OFF";
                                    break;
                                case '\u001d': // 29
                                    commandLog += "GRAPHICS ON";
                                    break;
                                case '\u001e': // 30
                                    commandLog += "HOLD SIXEL";
                                    break;
                                case '\u001f': // 31
                                    commandLog += "HOLD SIXEL OFF";
                                    break;
                                case ' ':
                                case (char) 0x7f: // 127
                                    commandLog += ("SPACE");
                                    break;
                                default:
                                    commandLog += String.valueOf(currentC);
                                    break;
                            }
                        }

                        commandLog += "]";
                    }

                    String outputStr = "";
                    SixelChar overlaySixelChar;

                    // Alphanumeric colour code 0x00–0x07 ends graphics mode. At string positions 0
                    // and 1 it produces no cell; later in the row it takes a blank column.
                    if (currentC <= 0x7) {

                        if (k > 1) {
                            outputStr = getPlaceholderChar();
                        }

                        // A colour followed by 0x1d becomes the background instead, and the
                        // foreground keeps its old value.
                        if (k + 1 < currentRow.length() && currentRow.charAt(k + 1) == '\u001d') {
                            // Followed by new background: the color becomes the background
                            backgroundColor = colorForCode(currentC);
                        } else {
                            prevColor = colorForCode(currentC);
                        }

                        graphicsMode = false;
                        overlaySixelChar = null;
                    } else if (currentC == '\u0018') {
                        // Conceal code: drawn as a blank cell and ends graphics mode; the
                        // characters after it are still drawn.
                        outputStr = getPlaceholderChar();
                        graphicsMode = false;
                        overlaySixelChar = null;
                    } else if (currentC == '\u001a') {
                        // Only affects SixelChar objects created afterwards and takes no column,
                        // as does the next branch.
                        sixelLines = true;
                        overlaySixelChar = null;
                    } else if (currentC == '\u001b') {
                        sixelLines = false;
                        overlaySixelChar = null;
                    } else if (currentC == '\u001c') {
                        // Background-off clears the background from this cell. For language
                        // strings containing "rtl" with a non-white foreground, the next cell's
                        // background becomes that foreground colour instead.
                        if (prevColor != mWhiteColor && mLanguage != null && mLanguage.toLowerCase().contains("rtl")) {
                            prevBackgroundPartialColor = prevColor;
                        }

                        outputStr = getPlaceholderChar();
                        backgroundColor = null;
                        overlaySixelChar = null;
                    } else if (currentC == '\u001d') {
                        // In graphics mode the new background takes the paint's current colour,
                        // which is the last colour set while drawing the previous cell; outside
                        // graphics mode, a colour code directly before 0x1d sets the background
                        // itself.
                        if (graphicsMode) {
                            backgroundColor = mPaint.getColor();
                        }

                        outputStr = getPlaceholderChar();
                        overlaySixelChar = null;
                    } else if (currentC == '\u001e') {
                        // Hold: this cell repeats the last mosaic, if there is one, and mosaic
                        // colour codes keep repeating it until the release code 0x1f.
                        outputStr = getPlaceholderChar();
                        inputSixel = true;
                        overlaySixelChar = sixelChar;
                    } else if (currentC == '\u001f') {
                        outputStr = getPlaceholderChar();
                        inputSixel = false;
                        overlaySixelChar = null;
                    } else if (currentC >= 0x10 && currentC <= 0x17) {

                        // Mosaic colour code 0x10–0x17 always switches graphics mode on.
                        outputStr = getPlaceholderChar();

                        // e.g. a held block followed by 0x11: this cell repeats the block in the
                        // old colour, and red applies from the next character.
                        if (inputSixel && sixelChar != null) {
                            // Repeat the held sixel, the new color applies to the next character
                            activeHoldColor = colorForCode(currentC);
                            overlaySixelChar = sixelChar;
                        } else {
                            if (k + 1 < currentRow.length() && currentRow.charAt(k + 1) == '\u001d') {
                                // Followed by new background: the color becomes the background
                                backgroundColor = colorForCode(currentC);
                                prevColor = colorForCode(currentC);
                                outputStr = getPlaceholderChar();
                            } else {
                                prevColor = colorForCode(currentC);
                            }

                            overlaySixelChar = null;
                        }

                        graphicsMode = true;

                    } else if (graphicsMode) {
                        // In graphics mode every other character becomes a mosaic and replaces the
                        // held one.
                        sixelChar = new SixelChar(sixelLines, currentC);
                        outputStr = currentStr;
                        overlaySixelChar = sixelChar;
                    } else {
                        // 0x7f draws blank, 0xf7 draws "ß", and characters from space upwards are
                        // drawn as they are and checked for page links.
                        if (currentC == (char) 0x7f) {
                            outputStr = getPlaceholderChar();
                        } else if (currentC == (char) 0xf7) {
                            outputStr = "ß";
                        } else if (currentC >= ' ') {
                            // Link

                            outputStr = String.valueOf(currentRow.charAt(k));

                            // Matches exactly three digits: digits at k, k−1 and k−2, none at k−3
                            // and none at k+1; e.g. in "see 301" the number 301 is taken when k
                            // reaches the final 1.
                            if (k > 1 && isDigitString(String.valueOf(currentRow.charAt(k))) && isDigitString(String.valueOf(currentRow.charAt(k - 1))) && isDigitString(String.valueOf(currentRow.charAt(k - 2)))) {
                                if (k < 3 || !isDigitString(String.valueOf(currentRow.charAt(k - 3)))) {
                                    if (k == (currentRow.length() - 1) || !isDigitString(String.valueOf(currentRow.charAt(k + 1)))) {

                                        selectablePage = Integer.valueOf(String.valueOf(currentRow.charAt(k - 2)) + String.valueOf(currentRow.charAt(k - 1)) + String.valueOf(currentRow.charAt(k)));

                                        char currentBefore = ' ';

                                        if (k > 2) {
                                            currentBefore = currentRow.charAt(k - 3);
                                        }

                                        char currentBeforeBefore = ' ';

                                        if (k > 3) {
                                            currentBeforeBefore = currentRow.charAt(k - 4);
                                        }

                                        char currentAfter = ' ';

                                        if (k < currentRow.length() - 1) {
                                            currentAfter = currentRow.charAt(k + 1);
                                        }

                                        // Excludes numbers that read as part of a value: a "." or
                                        // "," right after ("300," or "100.5"), or a "." or ","
                                        // right before that itself follows a digit ("3.500").
                                        // "x.300" still counts as a link.
                                        if ((!(currentBefore == '.' || currentBefore == ',') || !isDigitString(String.valueOf(currentBeforeBefore)))
                                                && !(currentAfter == '.' || currentAfter == ',')) {

                                            if (!mLinks.containsKey(selectablePage)) {
                                                mLinks.put(selectablePage, new ArrayList<>());
                                            }

                                            // The entry keeps the column of the number's last
                                            // digit and the row index i.
                                            mLinks.get(selectablePage).add(new TeletextEntry(selectablePage, charRow, i));
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remaining codes below space, e.g. 0x08–0x0f and 0x19, are logged and
                            // drawn as a blank.
                            mLog.onSubtitle("Teletext: Not handled " + String.valueOf(currentRow.charAt(k) + " " + (int) currentC));
                            outputStr = " ";
                        }

                        overlaySixelChar = null;
                    }

                    // The cell background is drawn before the foreground, so the glyph or blocks
                    // lie on top of it.
                    mPaint.setColor(prevColor);

                    if (backgroundColor != null) {
                        this.drawCellBackground(canvas, i, backgroundColor, charRow);
                    }

                    // Mosaic cell: split into two columns and three rows. Each set bit paints its
                    // block in the foreground colour, and each clear bit paints it in the
                    // background colour, or in the fully transparent colour when there is none.
                    // Bits 0x01/0x02 are the top, 0x04/0x08 the middle and 0x10/0x40 the bottom,
                    // left then right.
                    if (overlaySixelChar != null) {

                        int strikeOffset = 0;

                        int posX = mCharWidth * charRow + mBorderLeft + strikeOffset;
                        int posY = mRowHeight * i + mTopOffset;

                        Integer bgColor = backgroundColor;

                        if (backgroundColor == null) {
                            bgColor = mTransparentColor;
                        }

                        int overLap = 0;

                        int left = posX - 10;
                        int top = posY - mRowHeight + 2 - overLap;
                        int right = posX + mCharWidth - 10;
                        int bottom = posY + 3 - overLap;

                        // e.g. rowHeight 43 and charWidth 45 give height 44 and width 45, so
                        // thirds at 14 and 28 px and the half at 22 px. With graphicsFlag each
                        // block is inset by 3 px, leaving gaps between blocks.
                        int height = bottom - top;
                        int width = right - left;

                        int pixelOffset = overlaySixelChar.graphicsFlag ? 3 : 0;

                        int heightOffset2 = height / 3;
                        int heightOffset3 = height / 3 * 2;
                        int widthOffset1 = width / 2;

                        Rect rectTopLeft = new Rect(left + pixelOffset, top + pixelOffset, right - widthOffset1 - pixelOffset, top + heightOffset2 - pixelOffset);
                        Rect rectTopRight = new Rect(widthOffset1 + left + pixelOffset, top + pixelOffset, right - pixelOffset + (charRow >= 38 ? 10 : 0), top + heightOffset2 - pixelOffset);
                        Rect rectCenterLeft = new Rect(left + pixelOffset, top + pixelOffset + heightOffset2, right - widthOffset1 - pixelOffset, top + heightOffset3 - pixelOffset);
                        Rect rectCenterRight = new Rect(widthOffset1 + left + pixelOffset, top + pixelOffset + heightOffset2, right - pixelOffset + (charRow >= 38 ? 10 : 0), top + heightOffset3 - pixelOffset);
                        Rect rectBottomLeft = new Rect(left + pixelOffset, top + pixelOffset + heightOffset3, right - widthOffset1 - pixelOffset, bottom - pixelOffset);
                        Rect rectBottomRight = new Rect(widthOffset1 + left + pixelOffset, top + pixelOffset + heightOffset3, right - pixelOffset + (charRow >= 38 ? 10 : 0), bottom - pixelOffset);

                        // Top-left
                        mPaint.setColor(overlaySixelChar.hasBit(0x01) ? prevColor : bgColor);

                        canvas.drawRect(rectTopLeft, mPaint);

                        // Top-Right
                        mPaint.setColor(overlaySixelChar.hasBit(0x02) ? prevColor : bgColor);

                        canvas.drawRect(rectTopRight, mPaint);

                        // Center Left
                        mPaint.setColor(overlaySixelChar.hasBit(0x04) ? prevColor : bgColor);

                        canvas.drawRect(rectCenterLeft, mPaint);

                        // Center Right
                        mPaint.setColor(overlaySixelChar.hasBit(0x08) ? prevColor : bgColor);

                        canvas.drawRect(rectCenterRight, mPaint);

                        // Bottom left
                        mPaint.setColor(overlaySixelChar.hasBit(0x10) ? prevColor : bgColor);

                        canvas.drawRect(rectBottomLeft, mPaint);

                        // Bottom right
                        mPaint.setColor(overlaySixelChar.hasBit(0x40) ? prevColor : bgColor);

                        canvas.drawRect(rectBottomRight, mPaint);

                        if (debug) {
                            // debug rect
                            mPaint.setColor(mRedColor);
                            Rect rectAll = new Rect(left, top, right, bottom);

                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(rectAll, mPaint);
                            mPaint.setStyle(Paint.Style.FILL);

                            mPaint.setTextSize(5 * mDensity);

                            mPaint.setColor(mWhiteColor);

                            canvas.drawText(String.valueOf(overlaySixelChar.character), 0, String.valueOf(overlaySixelChar.character).length(), left, bottom, mPaint);
                            canvas.drawText(String.valueOf(overlaySixelChar.character), 0, String.valueOf(overlaySixelChar.character).length(), left, bottom, mPaint);
                            mPaint.setTextSize(mTextSize * mDensity);

                            mPaint.setColor(prevColor);
                        }

                        // A mosaic always takes one column.
                        charRow++;
                    } else if (outputStr.length() > 0) {

                        mPaint.getColor();

                        // When the text colour equals the background, or the pair is white/yellow
                        // or white/green, the text is recoloured for contrast: black on white,
                        // yellow or green backgrounds, white on any other. Blanks and placeholders
                        // keep their colour.
                        if (backgroundColor != null
                                && (mPaint.getColor() == backgroundColor
                                || (mPaint.getColor() == mWhiteColor && backgroundColor == mYellowColor)
                                || (mPaint.getColor() == mYellowColor && backgroundColor == mWhiteColor)
                                || (mPaint.getColor() == mGreenColor && backgroundColor == mWhiteColor)
                                || (mPaint.getColor() == mWhiteColor && backgroundColor == mGreenColor))
                                && !outputStr.equals(" ") && !outputStr.equals(getPlaceholderChar())) {

                            if (backgroundColor == mWhiteColor || backgroundColor == mYellowColor || backgroundColor == mGreenColor) {
                                mPaint.setColor(mBlackColor);
                            } else {
                                mPaint.setColor(mWhiteColor);
                            }

                        }

                        // Blank or placeholder characters at string positions 0 and 1 are dropped
                        // without taking a column.
                        if (k == 0 || k == 1) {

                            if (outputStr.equals(getPlaceholderChar()) || outputStr.equals(" ")) {
                                continue;
                            }
                        }

                        int posX = mCharWidth * charRow + mBorderLeft;
                        int posY = mRowHeight * i + mTopOffset;

                        // The header row is drawn 5 px higher.
                        canvas.drawText(outputStr, posX, posY - (i == 0 ? 5 : 0), mPaint);

                        if (mSelectPage != null) {
                            mSelectPage.equals(selectablePage);
                        }

                        charRow++;
                    }
                }

                // Extends the last background to column 38. The paint is set to that colour first,
                // because drawCellBackground with null draws in the paint's current colour.
                if (backgroundColor != null && charRow < 39) {

                    mPaint.setColor(backgroundColor);

                    int charRowToFill = charRow;

                    while (charRow < 39) {

                        this.drawCellBackground(canvas, i, null, charRowToFill);
                        charRow++;
                        charRowToFill++;
                    }
                }

                // Logs the raw row and its code trace, one pair per row.
                if (mDebugMode) {
                    mLog.onSubtitle("TLX: Row: " + i + " -> " + currentRow);
                    mLog.onSubtitle("TLX: Row: " + i + " -> " + commandLog);
                }
            }
        }

        // Debug frame around the whole text area.
        if (debug) {
            Rect rectRow = new Rect(mBorderLeft - 10, mTopOffset, mCharWidth * (39 + 3) - 10, mRowHeight * (24 + 1));
            mPaint.setColor(mRedColor);

            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rectRow, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }

        // Every draw ends with the listener's onBuffering, including draws with no page.
        mLog.onBuffering();
    }

    /**
     * Debug label for a colour code, shifted by 0x10 like colorForCode; values outside 0–7 after
     * the shift give "COLOR UNKNOWN", where colorForCode gives white.
     */
    public static String colorName(int color) {

        if (color >= 0x10)
            color -= 0x10;

        if (color == 0x0)
            return "BLACK";
        else if (color == 0x1)
            return "RED";
        else if (color == 0x2)
            return "GREEN";
        else if (color == 0x3)
            return "YELLOW";
        else if (color == 0x4)
            return "BLUE";
        else if (color == 0x5)
            return "MAGENTA";
        else if (color == 0x6)
            return "CYAN";
        else if (color == 0x7)
            return "WHITE";

        return "COLOR UNKNOWN";
    }

    /**
     * Recomputes sizes and redraws but doesn't call loadFont, which is where the paint's text size
     * is normally set.
     */
    public void setSmall(boolean isSmall) {
        mSmallMode = isSmall;
        updateLayout();
        this.invalidate();
    }

    /**
     * Halved in narrow mode, e.g. 100 becomes 50; no redraw is requested here.
     */
    public void setBorderLeft(int borderLeft) {
        mBorderLeft = (mNarrowMode ? borderLeft / 2 : borderLeft);
    }

    /**
     * Reloads the palette so that black switches between opaque and semi-transparent.
     */
    public void setTransparent(boolean transparent) {
        mTransparentMode = transparent;
        applyColorScheme();
        invalidate();
    }

    public void setBold(boolean boldMode) {
        mBoldMode = boldMode;
        loadFont();
        this.invalidate();
    }

    public void setDebug(boolean debugMode) {
        mDebugMode = debugMode;
        this.invalidate();
    }

    /**
     * Unlike setSmall, this also reloads the font, so the new text size reaches the paint.
     */
    public void setMenuSplitMode(boolean splitMode) {
        mMenuSplitMode = splitMode;
        updateLayout();
        loadFont();
        this.invalidate();
    }

    /**
     * Compares the device model name, ignoring case, with one fixed value; a match selects larger
     * text sizes in updateLayout.
     */
    public static boolean isSpecialModel() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().equalsIgnoreCase("AEOHY");
    }

    /**
     * True only for a one-character string "0" to "9"; longer strings such as "12" give false.
     */
    public static boolean isDigitString(String s) {
        return (s.equals("0") || s.equals("1") || s.equals("2") || s.equals("3") || s.equals("4") || s.equals("5") || s.equals("6") || s.equals("7") || s.equals("8") || s.equals("9"));
    }

    /**
     * In debug mode control-code cells show a visible "Ξ" so their positions can be checked;
     * otherwise they show a space.
     */
    private String getPlaceholderChar() {
        return mDebugMode ? "Ξ" : " ";
    }

    /**
     * Delegates unchanged; the constructor calls the super version directly.
     */
    @Override
    public final void addOnAttachStateChangeListener(View.OnAttachStateChangeListener listener) {
        super.addOnAttachStateChangeListener(listener);
    }
}
