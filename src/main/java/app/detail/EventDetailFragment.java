/*
 * Shows one EPG event in detail: picon, title, a description with optional tags, genre and
 * recording location, the time span, an optional cover read from the local database, and a bottom
 * sheet holding a paged DetailPager. The event arrives through setEvent, setListAdapter or
 * property-change notifications. It is kept both in the instance field selectedEvent and in the
 * static currentEvent, and refreshView rebuilds every view from them on each resume and after most
 * notifications. Horizontal flings on the scroll view and the arrow controls step through
 * neighbouring events of the attached EventAdapterBase. The fragment registers as an EpgController
 * property listener in onCreateView and unregisters in onDestroyView.
 */
package app.detail;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.EventAdapterBase;
import app.alvitra.AlviTraFragment;
import app.listeners.ClickListenerFactory;
import app.listeners.SearchCompletedRunnable;
import app.model2.EpgEvent;
import app.model2.EventPair;
import app.model2.ServiceBouquet;
import app.list.ClickHandler;
import app.list.ServiceClickListener;
import app.list.ServiceRowClickListener;
import app.prefs.ClickTask;
import app.prefs.PreferencesManager;
import app.search.SearchPagerAdapter;
import app.tasks.TaskManager;
import app.tasks.WaitTask;
import app.util.PagerUtils;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

public class EventDetailFragment extends ContentFragment implements PropertyChangeListener {

    /**
     * Inflated in onCreateView; refreshView, computeSheetHeight and propertyChange read their
     * views from it and expect it to be set.
     */
    public View rootView;
    /**
     * Adapter that supplies the neighbouring events and the texts of the prev/next labels, set by
     * setListAdapter. While it is null, stepping does nothing and both labels are empty.
     */
    public EventAdapterBase eventListFragment;
    /**
     * Static, so one pager is shared by every instance. refreshView replaces it on each run that
     * builds the sheet, and getCurrentEvent and getEvents take their selection from its current
     * page.
     */
    public static DetailPager pagerAdapter;
    /**
     * Event shown by this instance; when null, the static currentEvent is shown instead.
     */
    public EpgEvent selectedEvent = null;
    /**
     * Pixel height last given to the cover view, or 0 when no cover is shown.
     */
    public int coverHeight;
    /**
     * Receives the scroll view's touch events through DetailTouchListener, so that FlingListener
     * can turn horizontal flings into event steps.
     */
    public final GestureDetector gestureDetector = new GestureDetector(new FlingListener());
    public ImageView coverView;
    /**
     * The cover is looked up only while this is true; refreshView clears it when no cover bitmap
     * is found, so later refreshes skip the lookup until setCoverVisible(true) is called again.
     */
    public boolean coverVisible = false;
    public boolean detailsPaused;
    public boolean unusedFlag;
    /**
     * Static copy of the last event passed to setEvent, shared across instances and used whenever
     * selectedEvent is null.
     */
    public static EpgEvent currentEvent = null;

    @Override
    public void onActionDone() {
        // Refreshes the shared pager once an action finishes; nothing happens before refreshView
        // has created it.
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
    }

    public final void updateSheetLayout() {
        if (rootView != null) {
            ScrollView scrollView = rootView.findViewById(R.id.scrollViewDetailsContent);

            final ViewGroup.LayoutParams scrollParams = scrollView.getLayoutParams();

            // Sizes the details scroll view to the space left below the title, details and
            // navigation rows.
            int newHeight = computeSheetHeight();

            scrollParams.height = newHeight;
            int scrollHeight = scrollParams.height;
        }

        // The indicator and the sheet's ViewPager are made visible only when a page indicator
        // exists.
        if (pageIndicator != null) {
            pageIndicator.setVisibility(View.VISIBLE);
            ViewPager viewPager = rootView.findViewById(R.id.viewpager_details_sheet);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.details);
    }


    /**
     * Returns the pixels left for the scroll view: screen height minus status bar, action bar, the
     * three fixed layouts and a 50 dp gap. The result is only meaningful after layout, because
     * unmeasured views report a height of 0, and it goes negative when the layouts are taller than
     * the screen.
     */
    public final int computeSheetHeight() {
        View layoutTitle = rootView.findViewById(R.id.layoutTitle);
        View layoutDetails = rootView.findViewById(R.id.layoutDetails);
        View layoutNav = rootView.findViewById(R.id.layoutNav);

        Point screenSize = EpgController.getOrCreateInstance(mainActivity).getScreenSize(mainActivity);

        int topMargin = mainActivity.getSupportActionBar().getHeight();
        int scrollViewTop = getStatusBarHeight();
        int spaceBetween = 50;
        int h1 = layoutTitle.getHeight();
        int h2 = layoutDetails.getHeight();
        int h3 = layoutNav.getHeight();

        // Example: screen 1920, status bar 72, action bar 168, nav 120, title 200, details 300,
        // and dpToPx(50) giving 150 leaves 1920-72-168-120-200-300-150 = 910 px.
        int h4 = screenSize.y - scrollViewTop - topMargin - layoutNav.getHeight() - layoutTitle.getHeight() - layoutDetails.getHeight() - EpgController.dpToPx(spaceBetween);

        return h4;
    }

    /**
     * Sums an extra 36 dp on devices whose name contains "_cheets" with the platform's
     * status_bar_height dimension when that resource exists. For example, if dpToPx(36) gives 72
     * and the dimension is 48 px, the result is 120.
     */
    public final int getStatusBarHeight() {
        int result = 0;

        if (Build.DEVICE.contains("_cheets")) {
            // Chrome OS
            result = EpgController.dpToPx(36);
        }

        // Lookup failures are swallowed, which leaves 0 or the extra 36 dp already added.
        try {
            int resourceId = getSafeResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                int phoneResultHeight = getResources().getDimensionPixelSize(resourceId);
                result += phoneResultHeight;
            }

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reads the per-profile integer stored under pref, with -2 passed as the default, and runs the
     * matching action: 0 streams, 1 zaps, 2 and 3 run the two lookups. The default and any value
     * outside 0..3 do nothing.
     */
    public final void handleSheetAction(String pref) {
        int defaultValue = -2;
        int currentSheetAction = PreferencesManager.getInstance().getIntForProfile(defaultValue, pref);
        if (currentSheetAction != defaultValue) {
            if (currentSheetAction == 0) {
                performPrimaryAction();
            } else if (currentSheetAction == 1) {
                performSecondaryAction();
            } else if (currentSheetAction == 2) {
                performTertiaryAction();
            } else if (currentSheetAction == 3) {
                performQuaternaryAction();
            }
        }
    }



    /** Sheet action 0 for the event shown: stream it. */
    public final void performPrimaryAction() {
        startStream();
    }

    /** Sheet action 1 for the event shown: zap the receiver to its channel. */
    public final void performSecondaryAction() {
        zapToChannel();
    }

    /** Sheet action 2 for the event shown: look for its trailer. */
    public final void performTertiaryAction() {
        openYoutubeTrailer();
    }

    /** Sheet action 3 for the event shown: look it up in the IMDb. */
    public final void performQuaternaryAction() {
        openImdbApp();
    }

    /**
     * Rebuilds the text fields, the picon and the cover from selectedEvent, or from currentEvent
     * when that is null, then rebuilds the bottom sheet. When there is no event at all, only the
     * sheet part runs.
     */
    @SuppressLint("SetTextI18n")
    public void refreshView() {
        EpgController.log("Refresh view", false, false, false);

        /// Set Content
        EpgEvent event = selectedEvent;
        if (event == null)
            event = currentEvent;

        if (event != null) {
            TextView eventTitle = rootView.findViewById(R.id.textViewEventTitle);
            TextView eventDescription = rootView.findViewById(R.id.textViewDescription);
            TextView eventTime = rootView.findViewById(R.id.textViewEventTime);
            TextView eventService = rootView.findViewById(R.id.textViewEventService);
            ImageView ivPicon = rootView.findViewById(R.id.imageViewPicon);

            Bitmap bitmap = EpgController.getOrCreateInstance(mainActivity).getPicon(event.getReference(), true);
            // The picon appears only when the controller has a bitmap for the event's reference
            // and the check_usepicons preference (default on) allows it; otherwise the view is
            // removed from layout.
            if (bitmap != null && PreferencesManager.getInstance().getBoolean2("check_usepicons", true)) {
                ivPicon.setVisibility(View.VISIBLE);
                ivPicon.setImageBitmap(EpgController.getOrCreateInstance(mainActivity).filterBitmap(bitmap));
            } else
                ivPicon.setVisibility(View.GONE);

            String channelName = event.getName();


            boolean noData = false;
            // A title of five asterisks marks a slot with no EPG data: a placeholder title is
            // shown and the description and service lines are cleared.
            if ("*****".equals(event.getTitle())) {
                eventTitle.setText(R.string.no_epg_data_dummy);
                eventDescription.setText("");
                eventService.setText("");
            } else {
                // A blank or missing title falls back to the event name, and noData makes the
                // description show that name too instead of the composed text.
                if (event.getTitle() == null || event.getTitle().trim().length() == 0) {
                    eventTitle.setText(event.getName());
                    noData = true;
                } else
                    eventTitle.setText(event.getTitle());

                String tags = "";
                if (PreferencesManager.getInstance().getBoolean2("check_showtags", true)) {
                    // With check_showtags on, a non-empty description field is shown as a labelled
                    // tags line. This is the field that MOVIE_TAGS_CHANGED overwrites.
                    if (event.getDescription().length() > 0) {
                        tags = "\n" + getString(R.string.tags) + " " + event.getDescription();
                    }
                }

                // The genre comes from the event's timeout value and is added only when the
                // controller can name it and check_show_genre is on.
                if (event.timeout != null && PreferencesManager.getInstance().getBoolean2("check_show_genre", true)) {
                    EpgController rspController = EpgController.getInstance();
                    String genre = rspController.getGenreName(mainActivity, event.timeout, false);
                    if (genre != null) {
                        tags += "\n" + getString(R.string.content_type) + ": " + genre;
                    }
                }

                String locationString = "";
                // Only selectedEvent is checked here, so a location line can appear only for an
                // event set on this instance and not for the static fallback.
                if (selectedEvent != null && selectedEvent.path != null && selectedEvent.path.length() > 0) {

                    locationString = getString(R.string.movielocation);
                    String path = selectedEvent.path;
                    // Removes the movie directory from the path. For example, if getMovieDir(true)
                    // returns "/hdd/movie/", the path "/hdd/movie/kids/" becomes "kids/", the line
                    // becomes the label plus " kids/", and the trailing slash is then cut off. An
                    // empty remainder shows the default-location label and ".Trash" shows the
                    // trash label.
                    if (path.startsWith(EpgController.getOrCreateInstance(mainActivity).getMovieDir(true)))
                        path = path.replace(EpgController.getOrCreateInstance(mainActivity).getMovieDir(true), "");
                    if (path.length() == 0)
                        path = getString(R.string.location_default);
                    else if (path.equals(".Trash"))
                        path = getString(R.string.trash);
                    locationString = locationString + " " + path;
                    if (locationString.endsWith("/"))
                        locationString = locationString.substring(0, locationString.length() - 1);
                }

                // The location line is added unless the controller reports an autotimer as
                // pending.
                if (locationString != null && !EpgController.getOrCreateInstance(mainActivity).autotimerPending) {
                    tags += "\n" + locationString;
                }

                // A leading line break is added to non-empty tags, so together with the break
                // before each tag a blank line separates them from the full description.
                if (tags.length() > 0)
                    tags = "\n" + tags;

                if (noData) {
                    eventDescription.setText(event.getName());
                } else
                    eventDescription.setText(event.getTitle() + "\n\n" + event.getFullDescription() + tags + "\n\n");

                // Integer division gives whole minutes: 5400 seconds shows as "Channel, 90" plus
                // the short minutes label. Events under 60 seconds show only the channel name, and
                // with no channel name only the length is shown.
                String length = (event.durationSeconds / 60) + " " + mainActivity.getString(R.string.minutes_short);
                if (channelName != null && channelName.trim().length() > 0) {

                    if (event.durationSeconds / 60 == 0)
                        eventService.setText(channelName);
                    else
                        eventService.setText(channelName + ", " + length);
                } else
                    eventService.setText(length);
            }


            // Shows the formatted date and the start-to-end clock times, but only when an end time
            // exists; otherwise the time line is empty.
            if (event.end != null) {
                eventTime.setText(EpgController.getOrCreateInstance(mainActivity).formatDate(event.start, false, false, false, !event.hasSubtitle(), false) + " " + EpgDatabaseHelper.getTimeFormat().format(event.start) + " - " + EpgDatabaseHelper.getTimeFormat().format(event.end) + " " + mainActivity.getString(R.string.oclock));
            } else
                eventTime.setText("");


            // For the no-data slot, the time line shows the event name instead of a time span.
            if ("*****".equals(event.getTitle())) {
                if (event.getName() != null && noData == false)
                    eventTime.setText(event.getName());
                else
                    eventTime.setText("");
            }


            /// Cover stuff
            boolean useHqCover = PreferencesManager.getInstance().getBoolean2("check_use_cover_hq", false);
            boolean showCover = PreferencesManager.getInstance().getBoolean2("check_show_cover_detail", true);
            coverView = rootView.findViewById(R.id.imageViewCover);
            // The cover needs the view in the layout, coverVisible set and the
            // check_show_cover_detail preference on; when any of these fails, the cover view is
            // hidden and coverVisible is cleared.
            if (coverView != null && coverVisible && showCover) {
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(mainActivity).database;
                String serviceRef = event.subtitle;
                Bitmap cover = null;
                if (serviceRef != null) {
                    // The event's subtitle field is used as the lookup key. Double quotes are
                    // stripped and the value escaped before it is placed inside the quoted
                    // where-clauses of both queries.
                    String ref = serviceRef.replace("\"", "");
                    Cursor cursor = database.database.query("movies", new String[]{"cover"},
                            "servicereffile = \"" + EpgDatabaseHelper.escapeSqlString(ref) + "\"", null, null, null, null);
                    Cursor hqCursor = database.database.query("cover", new String[]{"coverhq"},
                            "serviceref = \"" + EpgDatabaseHelper.escapeSqlString(ref) + "\"", null, null, null, null);
                    try {
                        // A cover is read only when exactly one movie row matches. The HQ cover
                        // table is used only when it also has exactly one row with a non-null
                        // blob; otherwise the movie row's cover blob is used.
                        if (cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            // Prefer the high quality cover, fall back to the movie cover
                            byte[] blob = null;
                            if (hqCursor.getCount() == 1) {
                                hqCursor.moveToFirst();
                                blob = hqCursor.getBlob(hqCursor.getColumnIndex("coverhq"));
                            }
                            if (blob == null) {
                                blob = cursor.getBlob(cursor.getColumnIndex("cover"));
                            }
                            if (blob != null) {
                                // The decoder can return null for bytes it cannot read, and the
                                // cover view is then hidden like any missing cover.
                                cover = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
                            }
                        }
                    } finally {
                        // Both cursors are closed even when reading or decoding throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (hqCursor != null) {
                            hqCursor.close();
                        }
                    }
                }

                if (coverView != null) {
                    if (cover != null) {
                        coverView.setVisibility(View.VISIBLE);
                        int maxHeight = EpgController.getOrCreateInstance(mainActivity).getScreenHeight() / 2;
                        // Small covers are enlarged only when neither the HQ-cover preference nor
                        // HD icons are on.
                        if (!useHqCover && !EpgController.getOrCreateInstance(mainActivity).isHdIconEnabled()) {
                            // Upscale the cover to three times its width
                            int targetSize = cover.getWidth() * 3;
                            if (targetSize > 0) {
                                // Any failure while scaling keeps the unscaled cover.
                                try {
                                    int width = cover.getWidth();
                                    int height = cover.getHeight();
                                    // The smaller of the two ratios keeps the aspect ratio inside
                                    // a square of side targetSize. For example, a 100x150 cover
                                    // gives target 300, scale min(3.0, 2.0) = 2.0, and a 200x300
                                    // result.
                                    float scale = Math.min((float) targetSize / width, (float) targetSize / height);
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(scale, scale);
                                    if (width > 0 && height > 0) {
                                        Bitmap scaledCover = Bitmap.createBitmap(cover, 0, 0, width, height, matrix, true);
                                        BitmapDrawable drawable = new BitmapDrawable(scaledCover);
                                        cover = drawable.getBitmap();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        coverView.setImageBitmap(cover);
                        // The view is given 1.2 times the bitmap height, capped at half the screen
                        // height. For example, with a 1920 px screen the cap is 960, so a 300 px
                        // cover gets 360 px, while a 900 px cover is capped at 960.
                        int scaledHeight = (int) (cover.getHeight() * 1.2);
                        if (scaledHeight <= maxHeight) {
                            maxHeight = scaledHeight;
                        }
                        coverHeight = maxHeight;
                        coverView.getLayoutParams().height = maxHeight;
                    } else {
                        // Without a cover, the view is emptied, hidden and counted as 0 px high,
                        // and coverVisible is cleared so that later refreshes skip the database
                        // lookup.
                        coverView.setImageBitmap(null);
                        coverHeight = 0;
                        coverView.setVisibility(View.GONE);
                        coverVisible = false;
                    }
                }

            } else {
                if (coverView != null) {
                    coverHeight = 0;
                    coverView.setVisibility(View.GONE);
                    coverVisible = false;
                }
            }
        }

        EpgController.log("Updating viewpager", false, false, false);

        final LinearLayout bottomSheetLL = rootView.findViewById(R.id.bottom_sheet);
        final ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.a(bottomSheetLL);

        CustomTitlePageIndicator titlePageIndicator = rootView.findViewById(R.id.titlepager_details_sheet);
        ViewPager viewPager = rootView.findViewById(R.id.viewpager_details_sheet);

        setPageIndicator(titlePageIndicator);

        int verticalMargin = 30;
        titlePageIndicator.setAdditionalHeight(verticalMargin);
        titlePageIndicator.setDetailMode(true);
        titlePageIndicator.setOnCenterItemClickListener(new ClickListenerFactory(9, this));

        final View handleView = rootView.findViewById(R.id.handle);

        FragmentClickListener clickListener = new FragmentClickListener(this, 0);

        handleView.setOnClickListener(clickListener);

        // With auto update enabled, the bottom sheet is hidden and its pager is left untouched.
        if (EpgController.getOrCreateInstance(mainActivity).autoUpdateEnabled) {
            bottomSheetLL.setVisibility(View.GONE);
        } else {
            // collapsed
            behavior.setState(4);
        }

        // This branch wires only the arrows and labels, with their own listener set, queues a
        // WaitTask, and builds no pager.
        if (EpgController.getOrCreateInstance(mainActivity).autoUpdateEnabled) {
            EpgEvent epgEvent = selectedEvent;
            if (epgEvent == null)
                epgEvent = currentEvent;


            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewEventIcon);
            imageView.setVisibility(View.GONE);

            ImageView previousImageView = (ImageView) rootView.findViewById(R.id.imageViewPrev);
            final EpgEvent finalEpgEvent10 = epgEvent;
            previousImageView.setOnClickListener(v -> showPreviousEvent(finalEpgEvent10));
            TextView textViewPrev = (TextView) rootView.findViewById(R.id.textViewPrevEvent);
            textViewPrev.setText(eventListFragment != null ? eventListFragment.getEmptyText() : "");
            final EpgEvent finalEpgEvent1 = epgEvent;
            textViewPrev.setOnClickListener(new ItemClickListener(this, finalEpgEvent1, 0));

            ImageView nextImageView = (ImageView) rootView.findViewById(R.id.imageViewNext);
            final EpgEvent finalEpgEvent11 = epgEvent;
            nextImageView.setOnClickListener(new ServiceClickListener(this, finalEpgEvent11, 1));
            TextView textViewNext = (TextView) rootView.findViewById(R.id.textViewNextEvent);
            textViewNext.setText(eventListFragment != null ? eventListFragment.getHeaderText() : "");
            final EpgEvent finalEpgEvent2 = epgEvent;
            textViewNext.setOnClickListener(new ServiceRowClickListener(this, finalEpgEvent2, 1));

            // The "previous" controls depend on the event's next field and the "next" controls on
            // its previous field, the same pairing FlingListener checks before stepping.
            previousImageView.setVisibility(epgEvent != null && epgEvent.next != null ? View.VISIBLE : View.GONE);
            textViewPrev.setVisibility(epgEvent != null && epgEvent.next != null ? View.VISIBLE : View.GONE);
            nextImageView.setVisibility(epgEvent != null && epgEvent.previous != null ? View.VISIBLE : View.GONE);
            textViewNext.setVisibility(epgEvent != null && epgEvent.previous != null ? View.VISIBLE : View.GONE);


            TaskManager.getInstance(mainActivity).addTask(new WaitTask());

        } else {
            titlePageIndicator.setCustomSelectedColor(EpgController.getOrCreateInstance(mainActivity).getThemeColor(R.attr.color_titlepageindicator_selected_details));

            // With the sheet in use, swiping between pages is turned off; pages are changed
            // through the indicator instead.
            PagerUtils.disableSwipe(viewPager);

            EpgEvent epgEvent = selectedEvent;
            if (epgEvent == null)
                epgEvent = currentEvent;


            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewEventIcon);
            imageView.setVisibility(View.GONE);
            imageView.setOnClickListener(new ClickTask(1, this));
            imageView.setOnLongClickListener(new MovieLongClickListener(this));

            ImageView previousImageView = (ImageView) rootView.findViewById(R.id.imageViewPrev);
            final EpgEvent finalEpgEvent10 = epgEvent;
            previousImageView.setOnClickListener(new SwitchClickListener(this, finalEpgEvent10, 1));
            TextView textViewPrev = (TextView) rootView.findViewById(R.id.textViewPrevEvent);
            textViewPrev.setText(eventListFragment != null ? eventListFragment.getEmptyText() : "");
            final EpgEvent finalEpgEvent1 = epgEvent;
            textViewPrev.setOnClickListener(new ClickHandler(this, finalEpgEvent1, 1));

            ImageView nextImageView = (ImageView) rootView.findViewById(R.id.imageViewNext);
            final EpgEvent finalEpgEvent11 = epgEvent;
            nextImageView.setOnClickListener(new ActionClickListener(this, finalEpgEvent11));
            TextView textViewNext = (TextView) rootView.findViewById(R.id.textViewNextEvent);
            textViewNext.setText(eventListFragment != null ? eventListFragment.getHeaderText() : "");
            final EpgEvent finalEpgEvent2 = epgEvent;
            textViewNext.setOnClickListener(new SwitchClickListener(this, finalEpgEvent2, 0));

            previousImageView.setVisibility(epgEvent != null && epgEvent.next != null ? View.VISIBLE : View.GONE);
            textViewPrev.setVisibility(epgEvent != null && epgEvent.next != null ? View.VISIBLE : View.GONE);
            nextImageView.setVisibility(epgEvent != null && epgEvent.previous != null ? View.VISIBLE : View.GONE);
            textViewNext.setVisibility(epgEvent != null && epgEvent.previous != null ? View.VISIBLE : View.GONE);

            // The placeholder of underscores is the pager title used when there is no event.
            String title = "___________";
            if (epgEvent != null) {
                title = EpgController.stripEpisodeSuffix(epgEvent.getTitle());


                // The timer icon is shown for live events and for events with a matching timer;
                // otherwise the movie icon is shown for events with a subtitle, and the icon stays
                // hidden in every other case.
                boolean hasTimerActive = EpgController.getOrCreateInstance(mainActivity).findTimer(epgEvent) != null;
                if (epgEvent.live || hasTimerActive) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(EpgController.getOrCreateInstance(mainActivity).getThemeDrawable(R.attr.icon_details_timer));

                    Date now = new Date();
                    // The tint marks the event as running only while now lies strictly between its
                    // start and end; a missing start or end counts as not running.
                    boolean currrent = epgEvent.start != null && epgEvent.start.getTime() < now.getTime() && epgEvent.end != null && epgEvent.end.getTime() > now.getTime();

                    if (currrent)
                        imageView.setColorFilter(EpgController.getOrCreateInstance(mainActivity).getThemeColor(R.attr.colorListIconTimerActive));
                    else
                        imageView.setColorFilter(EpgController.getOrCreateInstance(mainActivity).getThemeColor(R.attr.colorProgressBarInverse));

                } else if (epgEvent.hasSubtitle()) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(EpgController.getOrCreateInstance(mainActivity).getThemeDrawable(R.attr.icon_details_movie));
                }
            }

            /// Update pager
            SearchPagerAdapter.defaultPageOverride = -1;
            // The static override is reset to -1 before the new shared DetailPager replaces the
            // old one for every instance.
            pagerAdapter = new DetailPager(mainActivity, this, title, epgEvent);
            pageIndicator.setOnPageChangeListener(new PageChangeListener());

            viewPager.setAdapter(pagerAdapter);
            // Page 1 is selected on both the ViewPager and the adapter, which matches the
            // DetailPager.selectedPosition that setEvent resets to 1.
            viewPager.setCurrentItem(1);

            pagerAdapter.selectPage(1, false);

            // The indicator is bound only after the adapter and current item are set, so it starts
            // on page 1.
            pageIndicator.setViewPager(viewPager);
        }
    }


    /**
     * Stores the event in the instance field and in the static currentEvent and resets the pager
     * position to 1, but does not redraw; callers run refreshView afterwards.
     */
    public final void setEvent(EpgEvent event) {
        EpgController.log("setEvent detailview " + (event != null ? event.getTitle() : "null"), false, false, false);
        EventDetailFragment.currentEvent = event;
        DetailPager.selectedPosition = 1;
        this.selectedEvent = event;
        detailsPaused = false;
    }

    /**
     * Swaps selectedEvent for the adapter's own copy, matched by its progress id or, when that is
     * null and syncEventData is set, by start time. When no match is found the current event is
     * kept. The adapter is stored even when it or selectedEvent is null.
     */
    public final void setListAdapter(EventAdapterBase eventAdapter, boolean syncEventData) {

        if (eventAdapter != null && selectedEvent != null) {
            EpgController.log("setListAdapter " + eventAdapter.getAdapterName()  + " " +  (eventAdapter.getListView() != null ? eventAdapter.getListView().getId() : ""), false, false, false);

            EpgEvent serviceEpgEvent = null;

            if (selectedEvent.progress != null) {
                serviceEpgEvent = eventAdapter.getEventById(selectedEvent.progress);
            } else if (syncEventData) {
                serviceEpgEvent = eventAdapter.findEventByStart(selectedEvent);
                EpgController.log("setListAdapter fallback event " + (selectedEvent != null ? selectedEvent.getTitle() : "null"), false, false, false);
            }

            if (serviceEpgEvent != null) {
                EpgController.log("setListAdapter event " + serviceEpgEvent.getTitle(), false, false, false);
                selectedEvent = serviceEpgEvent;
            }
        }

        // Stored last so that the matching above works only with the new adapter's data.
        this.eventListFragment = eventAdapter;
    }

    /**
     * Hiding takes effect on the view at once; showing waits for the next refreshView, which also
     * does the cover lookup.
     */
    public final void setCoverVisible(boolean coverVisible) {
        this.coverVisible = coverVisible;

        if (rootView != null) {
            coverView = rootView.findViewById(R.id.imageViewCover);
            if (coverView != null && !coverVisible)
                coverView.setVisibility(View.GONE);
        }
    }


    /** The sheet is laid out again for the event about to be shown. */
    public final void adjustScrollLayout() {
        updateSheetLayout();
    }

    public final void nextEventClicked(EpgEvent selectedEvent) {
        showNextEvent(selectedEvent);
    }

    /**
     * Asks the adapter for the event after the one whose progress id is given. The parameter must
     * not be null. The order is setEvent, cover flag from hasSubtitle, refreshView, then an
     * options-menu refresh. Nothing happens when there is no adapter or no neighbour.
     */
    public final void showNextEvent(EpgEvent selectedEvent) {
        if (eventListFragment != null) {
            EpgEvent next = eventListFragment.getEventAt(selectedEvent.progress);
            if (next != null) {
                setEvent(next);
                setCoverVisible(next.hasSubtitle());
                refreshView();
                EpgController.getOrCreateInstance(mainActivity).runTask(null, "INVALIDATE_OPTIONS_MENU");
            }
        }
    }

    /**
     * Mirror of showNextEvent using getPreviousEvent, with the same order of steps and the same
     * no-op cases.
     */
    public final void showPreviousEvent(EpgEvent selectedEvent) {
        if (eventListFragment != null) {
            EpgEvent previous = eventListFragment.getPreviousEvent(selectedEvent.progress);
            if (previous != null) {
                setEvent(previous);
                setCoverVisible(previous.hasSubtitle());
                refreshView();
                EpgController.getOrCreateInstance(mainActivity).runTask(null, "INVALIDATE_OPTIONS_MENU");
            }
        }
    }



    /**
     * Turns a fling on the details scroll view into a step to a neighbouring event: a swipe to the
     * right shows the previous event, a swipe to the left the next one.
     */
    public final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // A fling counts only when it is more horizontal than vertical and covers more
                // than 100 px at more than 100 px/s; anything else is left unhandled.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        //Prev
                        EpgEvent event = selectedEvent;
                        // Stepping happens only when the event has the matching neighbour field,
                        // the same check used for the arrow visibility.
                        if (event != null && event.next != null)
                            showPreviousEvent(event);
                    } else {
                        //Next
                        EpgEvent event = selectedEvent;
                        if (event != null && event.previous != null)
                            showNextEvent(event);
                    }

                    // Reported handled even when no neighbour existed, so a qualifying fling is
                    // always consumed.
                    result = true;
                }
            } catch (Exception e) {
                // Any exception is printed and the fling is reported unhandled.
                e.printStackTrace();
            }
            return result;
        }
    }


    /**
     * Forwards every touch on the scroll view to the fragment's gestureDetector.
     */
    private static class DetailTouchListener implements View.OnTouchListener {
        private final EventDetailFragment eventDetailFragment;

        public DetailTouchListener(EventDetailFragment eventDetailFragment) {
            this.eventDetailFragment = eventDetailFragment;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // When the detector reports the event handled, the ScrollView's own touch handling
            // does not receive it.
            return eventDetailFragment.gestureDetector.onTouchEvent(motionEvent);
        }
    }



    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Registered before the view exists, so propertyChange may run before refreshView has
        // built the sheet; onDestroyView removes this registration.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);
        this.rootView = inflater.inflate(getLayoutId(), container, false);
        ScrollView scrollView = rootView.findViewById(R.id.scrollViewDetailsContent);

        scrollView.setOnTouchListener(new DetailTouchListener(this));

        return (rootView);
    }

    @Override
    public final void onDestroyView() {
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Up navigation replaces the container content with an AlviTraFragment under the tag
            // "DETAIL", records it as the activity's current fragment, pushes it on the fragment
            // stack and hides the up arrow. requireNonNull throws if the activity has no action
            // bar.
            case android.R.id.home:

                final FragmentTransaction transaction = mainActivity.getFragmentManager()
                        .beginTransaction();
                AlviTraFragment fragment = new AlviTraFragment();
                transaction.replace(R.id.fragmentContainer, fragment, "DETAIL");
                transaction.commit();
                MainActivity.currentFragment = fragment;
                MainActivity.fragmentStack.add(fragment);
                Objects.requireNonNull(mainActivity.getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
                return true;
            default:

        }

        return super.onOptionsItemSelected(item);
    }

    public int getLayoutId() {
        return R.layout.fragment_event_detail;
    }

    @Override
    public final void onPause() {
        super.onPause();
        detailsPaused = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume rebuilds the view, so an event set while the fragment was hidden is shown
        // then.
        refreshView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scroll listener is attached only if the cover was already flagged visible when the
        // view was created, and only from API 23 on, where setOnScrollChangeListener exists.
        if (coverVisible) {
            ScrollView scrollView = view.findViewById(R.id.scrollViewDetailsContent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (scrollView != null) {
                    scrollView.setOnScrollChangeListener(new ScrollListener(this));
                }
            }
        }
    }

    /**
     * May be called from any thread, so view updates are posted to the UI thread. Every exception
     * is logged rather than thrown.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        try {
            // DETAIL_CLICKED collapses the sheet to the same state refreshView sets.
            if ("DETAIL_CLICKED".equals(evt.getPropertyName())) {
                LinearLayout bottomSheetLL = rootView.findViewById(R.id.bottom_sheet);
                final ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.a(bottomSheetLL);

                mainActivity.runOnUiThread(() -> {
                    behavior.setState(4);
                });

            } else if ("SEARCH_COMPLETED".equals(evt.getPropertyName())) {
                mainActivity.runOnUiThread(new SearchCompletedRunnable(this, evt, 6));
            } else if ("TIMER_DATA_AVAILABLE".equals(evt.getPropertyName()) || "TIMER_REMOVED".equals(evt.getPropertyName())
                    || "MOVIE_FILE_MOVED".equals(evt.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName())
                    || "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName())) {
                if (evt.getNewValue() != null) {
                    // An EventPair replaces the shown event with its second element when its first
                    // element, or the second when the first is null, matches getCurrentEvent().
                    // The current pager page is then told about the change.
                    if (evt.getNewValue() != null && evt.getNewValue() instanceof EventPair) {
                        EventPair val = (EventPair) evt.getNewValue();
                        if ((val.first != null && val.first.matches(getCurrentEvent()))
                                || (val.first == null && val.second.matches(getCurrentEvent()))) {
                            val = (EventPair) evt.getNewValue();
                            EpgEvent event = val.second;
                            setEvent(event);
                            if (pagerAdapter != null && pagerAdapter.getCurrentAdapter() != null)
                                pagerAdapter.getCurrentAdapter().notifyEventChanged(val.second);
                        }
                    } else if (evt.getNewValue() != null && evt.getNewValue() instanceof EpgEvent && (!(evt.getNewValue() instanceof ServiceBouquet))) {
                        // A plain EpgEvent that is not a ServiceBouquet replaces the shown event
                        // without any match check.
                        EpgEvent event = (EpgEvent) evt.getNewValue();
                        setEvent(event);
                    }
                }


                // The view is refreshed for all five timer and movie notifications, even when the
                // value matched nothing.
                mainActivity.runOnUiThread(() -> {
                    refreshView();
                });
            } else if ("MOVIE_RENAMED".equals(evt.getPropertyName())) {
                if (evt.getNewValue() != null && evt.getNewValue() instanceof String) {
                    // A renamed movie changes the title of selectedEvent only; the redraw below
                    // shows it.
                    selectedEvent.setTitle((String) evt.getNewValue());
                }

                mainActivity.runOnUiThread(() -> {
                    refreshView();
                });
            } else if ("MOVIE_TAGS_CHANGED".equals(evt.getPropertyName())) {
                if (evt.getNewValue() != null && evt.getNewValue() instanceof String) {
                    // The new tags go into the description field, which refreshView shows as the
                    // tags line.
                    selectedEvent.description = (String) evt.getNewValue();
                }

                mainActivity.runOnUiThread(() -> {
                    refreshView();
                });
            }

        } catch (Exception ex) {
            EpgController.logException("Error in propertyChange", ex);
        }
    }

    /**
     * Prefers the first selected event of the pager's current page, then selectedEvent, then the
     * static currentEvent; the result is null only when all three are missing.
     */
    @Override
    public EpgEvent getCurrentEvent() {
        if (pagerAdapter != null && pagerAdapter.getCurrentAdapter() != null && pagerAdapter.getCurrentAdapter().getSelectedEvents().size() > 0) {
            EpgController.log("Selected event for pageIdx: " + DetailPager.selectedPosition + " -> " + (pagerAdapter.getCurrentAdapter().getListView() != null ? pagerAdapter.getCurrentAdapter().getListView().getId() : "") + pagerAdapter.getCurrentAdapter().getSelectedEvents().get(0), false, false, false);
            return pagerAdapter.getCurrentAdapter().getSelectedEvents().get(0);
        }
        else return selectedEvent == null ? currentEvent : selectedEvent;
    }

    /**
     * Returns the current page's whole selection when it is non-empty. Otherwise it returns a new
     * list holding the single current event, or an empty list when there is none.
     */
    @Override
    public List<EpgEvent> getEvents() {
        if (pagerAdapter != null && pagerAdapter.getCurrentAdapter() != null && pagerAdapter.getCurrentAdapter().getSelectedEvents().size() > 0) {
            return pagerAdapter.getCurrentAdapter().getSelectedEvents();
        } else {
            List<EpgEvent> events = new ArrayList<EpgEvent>();

            if (this.getCurrentEvent() != null)
                events.add(this.getCurrentEvent());

            return events;
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }



    @Override
    public final void onDetach() {
        super.onDetach();
    }


    @Override
    public final void reload() {
    }

}
