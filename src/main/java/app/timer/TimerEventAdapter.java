/*
 * Turns timer rows from the local database into RecyclerView rows that show the title, time range,
 * day separators, channel picon, timer icon, progress and description. queryCursor picks one query
 * based on which of timerEntry, timerFilter and searchQuery is set, and otherwise on the list type
 * taken from the RecyclerView id. createColumnIndexes resolves column positions once, and
 * createEvent uses them to build one EpgEvent per row. The constructor reads display preferences
 * and then starts the first reload. refreshAt stamps a new reference time and reloads. searchMode
 * is static, so one value set by onPageChanged is shared by every instance's pattern search.
 */
package app.timer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.model2.EpgEvent;
import app.prefs.PreferencesManager;
import app.search.EventSearchAdapter;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Date;
import app.decor.TimerButtonListener;

/**
 * The type argument ties the base adapter to EventViewHolder, which onCreateViewHolder creates and
 * onBindViewHolder casts back from the generic holder.
 */
public final class TimerEventAdapter
    extends BaseEventAdapter2<TimerEventAdapter.EventViewHolder> {
    /**
     * Holds cursor column positions resolved once by createColumnIndexes and read back by
     * createEvent after a cast. The positions are only valid for cursors with the same column
     * layout as the timer table.
     */
    public static final class ColumnIndices
        implements ColumnInfo {
        public int afterEventIndex;
        public int alwaysZapIndex;
        public int descriptionIndex;
        public int disabledIndex;
        public int durationIndex;
        public int eitIndex;
        public int endIndex;
        public int endPaddingIndex;
        public int extendedDescriptionIndex;
        public int justPlayIndex;
        public int locationIndex;
        public int movieIndex;
        public int repeatedIndex;
        public int serviceNameIndex;
        public int serviceRefIndex;
        public int startIndex;
        public int startPaddingIndex;
        public int tagsIndex;
        public int titleIndex;
        public int vpsIndex;
    }

    /**
     * Looks up each child view once per inflated row. findViewById yields null when the layout
     * lacks an id, so the bind code checks daySeparatorLabel, timerImage, placeholderView and
     * progressBar before using them.
     */
    public static final class EventViewHolder
        extends RecyclerView.ViewHolder {
        public final TextView afterLabel;
        public final TextView channelLabel;
        public final TextView daySeparatorLabel;
        public final ImageButton logoImage;
        public final Button logoButton;
        public final LinearLayout leftLayout;
        public final ImageButton movieImage;
        public final TextView nameLabel;
        public final View placeholderView;
        public final ProgressBar progressBar;
        public final TextView timeLabel;
        public final ImageButton timerImage;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameLabel = (TextView)itemView.findViewById(R.id.eventNameLabel);
            this.timeLabel = (TextView)itemView.findViewById(R.id.eventTimeLabel);
            this.afterLabel = (TextView)itemView.findViewById(R.id.eventAfterlabel);
            this.logoImage = (ImageButton)itemView.findViewById(R.id.imageButtonLogo);
            this.timerImage = (ImageButton)itemView.findViewById(R.id.imageButtonTimer);
            this.logoButton = (Button)itemView.findViewById(R.id.buttonLogo);
            this.movieImage = (ImageButton)itemView.findViewById(R.id.imageButtonMovieMini);
            this.leftLayout = (LinearLayout)itemView.findViewById(R.id.layoutLeft);
            this.progressBar = (ProgressBar)itemView.findViewById(R.id.progressBarEvent);
            this.placeholderView = itemView.findViewById(R.id.placeHolderView);
            this.daySeparatorLabel = (TextView)itemView.findViewById(R.id.dayseparator);
            this.channelLabel = (TextView)itemView.findViewById(R.id.channelName);
        }
    }

    public final int layoutId;
    public final Context context;
    /**
     * Reference time for the progress bar, measured against each event's start. It is replaced on
     * every refreshAt.
     */
    public Date lastRefresh;
    /**
     * Static, so a page change in one adapter changes the search mode used by all instances on
     * their next pattern query.
     */
    public static int searchMode = 0;
    public int sortOrder;
    public String searchQuery;
    /**
     * The constructor always sets this to true, and it is passed through to the pattern search.
     */
    public final boolean includeAll;
    /**
     * The constructor always sets this to false, so only timerFilter decides whether channel info
     * is shown.
     */
    public final boolean hideEvents;
    /**
     * When non-null, its conflict query takes precedence over every other query branch in
     * queryCursor.
     */
    public final EpgEvent timerEntry;
    public final EpgEvent timerFilter;
    public final Integer iconSize;
    public final boolean showChannelName;
    public final boolean readOnly;
    /**
     * The RecyclerView's id, or 0 when no view is given. queryCursor compares it with
     * TimerListType ids, and day separators appear only when it is above 0.
     */
    public final int listType;

    /**
     * earlier, diffCallback and adapterCallback go straight to the base class. The first reload
     * runs only after all fields are set, because queryCursor and the bind code read them.
     */
    public TimerEventAdapter(Context context, int layoutId, Activity activity, ContentFragment fragment, RecyclerView recyclerView, String searchQuery, EpgEvent filter, String cacheKey, int sortOrder, TimerDiffCallback diffCallback, boolean forceReload, boolean readOnly, BaseAdapterCallback adapterCallback, int earlier, EpgEvent timerEntry) {
        super(activity, fragment, recyclerView, diffCallback, adapterCallback, earlier);
        this.sortOrder = sortOrder;
        this.layoutId = layoutId;
        this.cacheKey = cacheKey;
        this.searchQuery = searchQuery;
        int recyclerId = 0;
        if (recyclerView != null) {
            recyclerId = recyclerView.getId();
        }
        this.listType = recyclerId;
        this.timerFilter = filter;
        this.includeAll = true;
        this.hideEvents = false;
        this.context = context;
        this.readOnly = readOnly;
        this.lastRefresh = new Date();
        this.timerEntry = timerEntry;
        // Passed to bindPicon only when no timerFilter is set. Otherwise -1 is passed instead.
        this.iconSize = PreferencesManager.init(context).getInteger(0, "picon_size");
        this.showChannelName = PreferencesManager.init(context).getBoolean2("show_channel_name", false);
        this.reloadVisible(null, null, forceReload);
    }

    @Override
    public final ColumnInfo createColumnIndexes(Cursor cursor) {
        ColumnIndices indices = new ColumnIndices();
        // The returned index is discarded. The call still throws if the cursor has no _id column,
        // so it works as a schema check.
        cursor.getColumnIndexOrThrow("_id");
        indices.titleIndex = cursor.getColumnIndexOrThrow("title");
        indices.startIndex = cursor.getColumnIndexOrThrow("start");
        indices.endIndex = cursor.getColumnIndexOrThrow("end");
        indices.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        indices.durationIndex = cursor.getColumnIndexOrThrow("duration");
        indices.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        indices.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        indices.extendedDescriptionIndex = cursor.getColumnIndexOrThrow("description_extended");
        indices.locationIndex = cursor.getColumnIndexOrThrow("location");
        indices.tagsIndex = cursor.getColumnIndexOrThrow("tags");
        indices.eitIndex = cursor.getColumnIndexOrThrow("eit");
        indices.justPlayIndex = cursor.getColumnIndexOrThrow("justplay");
        indices.alwaysZapIndex = cursor.getColumnIndexOrThrow("alwayszap");
        indices.afterEventIndex = cursor.getColumnIndexOrThrow("afterevent");
        indices.repeatedIndex = cursor.getColumnIndexOrThrow("repeated");
        indices.disabledIndex = cursor.getColumnIndexOrThrow("disabled");
        indices.movieIndex = cursor.getColumnIndexOrThrow("movie");
        indices.vpsIndex = cursor.getColumnIndexOrThrow("vps");
        indices.startPaddingIndex = cursor.getColumnIndexOrThrow("offset_start");
        indices.endPaddingIndex = cursor.getColumnIndexOrThrow("offset_end");
        return indices;
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, ColumnInfo columnIndexes) {
        // Maps the timer columns onto EpgEvent fields as they stand. Several text columns land in
        // generically named fields such as flags, channel, type and enabled, and later code reads
        // them back under those names.
        EpgEvent event = new EpgEvent();
        ColumnIndices columns = (ColumnIndices) columnIndexes;
        event.setTitle(cursor.getString(columns.titleIndex));
        event.setShortDescription(cursor.getString(columns.descriptionIndex));
        event.setLongDescription(cursor.getString(columns.extendedDescriptionIndex));
        event.parent = null;
        event.setName(cursor.getString(columns.serviceNameIndex));
        event.setReference(cursor.getString(columns.serviceRefIndex));
        // Start and end are parsed together. If either string fails to parse, the exception is
        // dropped and the remaining columns are still copied, so the event may lack an end or both
        // dates.
        try {
            event.setStart(parseStartDate(cursor.getString(columns.startIndex)));
            event.setEnd(parseStartDate(cursor.getString(columns.endIndex)));
        } catch (ParseException e) {
        }
        event.setDurationMinutes(cursor.getString(columns.durationIndex));
        event.setPath(cursor.getString(columns.locationIndex));
        event.description = cursor.getString(columns.tagsIndex);
        event.id = cursor.getString(columns.eitIndex);
        event.recordStatus = cursor.getString(columns.eitIndex);
        event.flags = cursor.getString(columns.justPlayIndex);
        event.channel = cursor.getString(columns.alwaysZapIndex);
        event.type = cursor.getString(columns.afterEventIndex);
        event.audioMode = cursor.getString(columns.repeatedIndex);
        event.enabled = cursor.getString(columns.disabledIndex);
        // Only the exact string "1" enables the flag. A null, "0" or any other value leaves it
        // false.
        event.extended = "1".equals(cursor.getString(columns.vpsIndex));
        // The movie column goes into width. onBindViewHolder shows the movie button only when it
        // equals 1.
        event.width = cursor.getInt(columns.movieIndex);
        event.startPadding = cursor.getInt(columns.startPaddingIndex);
        event.endPadding = cursor.getInt(columns.endPaddingIndex);
        // Runs after every field has been filled, so the computed value covers the complete event.
        event.setProgress(event.computeHash());
        return event;
    }

    @Override
    public final Cursor queryCursor() {
        Cursor cursor = null;
        try {
            if (this.timerEntry != null) {
                cursor = EpgController.getOrCreateInstance(this.activity).database.getConflictingTimers(this.timerEntry);
                // Reports the row count under a key, so callers can display how many timers
                // matched.
                EpgController.getOrCreateInstance(this.activity).runTask(cursor.getCount(), "TIMER_COUNT_SEARCH");
            } else if (this.timerFilter != null) {
                // Timers are refreshed before the filter query, so conflicts are checked against
                // current data. No count is reported in this branch.
                EpgController.getOrCreateInstance(this.activity).updateTimers(false, false);
                cursor = EpgController.getOrCreateInstance(this.activity).database.getConflictingTimers(this.timerFilter);
            } else if (this.searchQuery != null) {
                cursor = EpgController.getOrCreateInstance(this.activity).database.queryTimersByPattern(searchMode, this.searchQuery, this.includeAll, EventSearchAdapter.searchDescriptions, EventSearchAdapter.titleOnly);
                EpgController.getOrCreateInstance(this.activity).runTask(cursor.getCount(), "TIMER_COUNT_SEARCH");
            } else if (this.listType == TimerListType.getId(4)) {
                // Finished timers
                EpgDatabaseHelper db = EpgController.getOrCreateInstance(this.activity).database;
                // Keeps enabled timers whose end timestamp lies before now, formatted with the
                // same timestamp format the table uses. A pending autotimer state replaces this
                // whole condition with state = 1.
                String selection = "disabled = 0  AND end < \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\"";
                EpgController.getOrCreateInstance(db.context);
                if (EpgController.autotimerPending) {
                    selection = "state = 1";
                }

                // Restricts rows to the active profile. Id 0 means rows with no pid. Id 3, for
                // example, appends " AND pid = 3". The clause is added after any autotimer
                // override.
                if (PreferencesManager.init(db.context).getOtherProfileId() == 0) {
                    selection += " AND pid IS NULL";
                } else {
                    selection += " AND pid = " + PreferencesManager.init(db.context).getOtherProfileId();
                }

                // Grouping on title and start gives a single row per title/start pair, and the
                // groups are listed newest first.
                cursor = db.database.query("timer", (String[])null, selection, (String[])null, "title,start", (String)null, "start DESC");
                EpgController.getOrCreateInstance(this.activity).runTask(cursor.getCount(), "TIMER_COUNT_FINISHED");
            } else if (this.listType == TimerListType.getId(2)) {
                cursor = EpgController.getOrCreateInstance(this.activity).database.getTimers(this.sortOrder);
                EpgController.getOrCreateInstance(this.activity).runTask(cursor.getCount(), "TIMER_COUNT_TIMER");
            } else if (this.listType == TimerListType.getId(1)) {
                // Disabled timers
                EpgDatabaseHelper db = EpgController.getOrCreateInstance(this.activity).database;
                // Maps sortOrder to an ORDER BY clause. For example, 2 sorts by title, 5 by
                // service name descending and then title, and 0 or any unlisted value falls back
                // to ascending start.
                int index = this.sortOrder;
                String orderBy;
                if (index == 1) {
                    orderBy = "start DESC";
                } else if (index == 2) {
                    orderBy = "title";
                } else if (index == 3) {
                    orderBy = "title DESC";
                } else if (index == 4) {
                    orderBy = "servicename,title";
                } else if (index == 5) {
                    orderBy = "servicename DESC,title";
                } else {
                    orderBy = "start";
                }
                // Keeps disabled timers that have not yet ended. With a pending autotimer state,
                // rows with state -1 or -2 are selected instead.
                String selection = "disabled = 1  AND end > \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\"";
                EpgController.getOrCreateInstance(db.context);
                if (EpgController.autotimerPending) {
                    selection = "(state = -1 OR state = -2)";
                }

                if (PreferencesManager.init(db.context).getOtherProfileId() == 0) {
                    selection += " AND pid IS NULL";
                } else {
                    selection += " AND pid = " + PreferencesManager.init(db.context).getOtherProfileId();
                }

                cursor = db.database.query("timer", (String[])null, selection, (String[])null, (String)null, (String)null, orderBy);
                EpgController.getOrCreateInstance(this.activity).runTask(cursor.getCount(), "TIMER_COUNT_DISABLED");
            }
        } catch (Exception error) {
            EpgController.logException("Error in timer", error);
        }

        return cursor;
    }

    /**
     * Falls back to a content match when the base check fails. Two events count as the same if
     * they share a non-null title and identical start and end seconds. For example, "News"
     * 20:00–20:15 on both sides returns true, while the same title ending at 20:20 returns false.
     */
    @Override
    public final boolean bothEventsNull(EpgEvent oldEvent, EpgEvent newEvent) {
        boolean same = super.bothEventsNull(oldEvent, newEvent);
        if (same) {
            return true;
        } else {
            if (oldEvent.getTitle() != null && oldEvent.getTitle().equals(newEvent.getTitle())) {
                if (oldEvent.getStartSeconds() == newEvent.getStartSeconds() && oldEvent.getEndSeconds() == newEvent.getEndSeconds()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final void refreshAt(int index) {
        this.resetCache(index);
        // The scroll position is saved under cacheKey only when a controller exists, so it can be
        // restored after the reload.
        if (this.controller != null) {
            ContentFragment.savePosition(this.recyclerView, this.cacheKey);
        }

        this.lastRefresh = new Date();
        this.reloadVisible(null, null, false);
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        EventViewHolder vh = (EventViewHolder) holder;

        final EpgEvent entry = this.getItemAt(position, true);
        if (entry.hasImage) {
            vh.nameLabel.setText("");
            vh.timeLabel.setText("");
            vh.afterLabel.setText("");
            vh.progressBar.setProgress(0);
            vh.logoImage.setVisibility(View.GONE);
            vh.logoButton.setVisibility(View.GONE);
            vh.channelLabel.setVisibility(View.GONE);
            return;
        }

        boolean isSelected = false;

        // In filter mode rows get no click listeners. Interaction then goes through the timer
        // button wired further down.
        if (this.timerFilter == null) {
            entry.live = true;
            this.setClickListeners(holder.itemView, entry, false);
        }

        // -1 keeps the layout's text sizes. Otherwise the title uses one size code and the time
        // and description labels use another, all in unit 2 (scaled pixels).
        if (this.getIconSizeCode() != -1) {
            vh.nameLabel.setTextSize(2, (float)this.getIconSizeCode());
            vh.afterLabel.setTextSize(2, (float)this.getListModeCode());
            vh.timeLabel.setTextSize(2, (float)this.getListModeCode());
        }

        this.updateRowBackground(holder.itemView, entry);
        this.applyBackgroundColor(vh.leftLayout);
        vh.nameLabel.setText(entry.getTitle() != null ? entry.getTitle() : "");

        Date startDate;
        Date endDate;
        Date previousStart;
        boolean isCurrentlyAiring;
        try {
            startDate = entry.start;
            endDate = entry.end;
            previousStart = null;
            // The previous row's start is needed to decide whether this row begins a new day.
            if (position > 0 && this.eventCount > position - 1) {
                previousStart = this.getItemAt(position - 1, true).start;
            }

            if (vh.daySeparatorLabel != null) {
                // A separator appears on the first row or when the day-of-month of start differs
                // from the previous row's. For example, a row starting on the 5th after one on the
                // 4th gets a date header.
                if (this.listType > 0 && (previousStart == null || previousStart.getDate() != startDate.getDate())) {
                    int background = this.piconBackground;
                    int color = 0;
                    if (background == 1) {
                        color = this.piconLightColor;
                    } else if (background == 2) {
                        color = this.piconDarkColor;
                    }

                    // Separator text is recolored only in background mode 2 with a non-zero dark
                    // color. In mode 1 textColor stays 0, so the label keeps its layout color.
                    int textColor = background == 2 ? this.actionBarTextColor : 0;
                    if (color != 0 && textColor != 0) {
                        vh.daySeparatorLabel.setTextColor(textColor);
                    }

                    vh.daySeparatorLabel.setText(EpgController.getOrCreateInstance(this.context).formatDate(startDate, true, true, false, false, false));
                    vh.daySeparatorLabel.setVisibility(View.VISIBLE);
                } else {
                    vh.daySeparatorLabel.setVisibility(View.GONE);
                }
            }

            String extendedMarker = entry.isExtended() ? " VPS" : "";
            // Produces "<date> <start> - <end> <o'clock text>", with " VPS" appended when the
            // extended flag is set.
            vh.timeLabel.setText(EpgController.getOrCreateInstance(this.context).formatDate(startDate, false) + " " + EpgDatabaseHelper.getTimeFormat().format(startDate) + " - " + EpgDatabaseHelper.getTimeFormat().format(endDate) + " " + this.context.getString(R.string.oclock) + extendedMarker);
            Date serverDate = EpgController.getServerDate();
            // Airing means strictly after start and strictly before end, measured against the
            // server's clock rather than the device's.
            isCurrentlyAiring = startDate.getTime() < serverDate.getTime() && endDate.getTime() > serverDate.getTime();
        } catch (Exception error) {
            // Any failure above, such as a missing start or end date, shows the unknown text and
            // treats the event as not airing.
            vh.timeLabel.setText(R.string.unknown);
            isCurrentlyAiring = false;
        }

        boolean showMovieButton = this.showMovies && entry.width == 1;

        boolean isActive = false;
        if (vh.timerImage != null) {
            AutoTimer timer = EpgController.getOrCreateInstance(this.activity).findTimer(entry);
            isSelected = timer != null && timer.isActive();
            // The timer icon is bound when the event is airing, or when a matching timer has
            // recordType 1 or is active. Otherwise it is bound only while a non-empty search is
            // set, and hidden in all other cases. bindTimerIcon's result decides the placeholder
            // and progress bar below.
            if (!isCurrentlyAiring && (timer == null || timer.recordType != 1) && (timer == null || !timer.isActive())) {
                if (this.searchQuery != null && this.searchQuery.length() > 0) {
                    isActive = this.bindTimerIcon(vh.timerImage, entry, false);
                } else {
                    vh.timerImage.setVisibility(View.GONE);
                }
            } else {
                isActive = this.bindTimerIcon(vh.timerImage, entry, false);
            }
        }

        String channelRef = entry.getReference();
        String channelName = entry.getName();
        boolean showChannelInfo = this.timerFilter == null && !this.hideEvents;
        // -1 is passed as the picon size in filter mode, where channel info is also suppressed.
        int piconSize = this.timerFilter == null ? this.iconSize : -1;

        this.bindPicon(channelRef, channelName, vh.logoImage, vh.logoButton, position, showChannelInfo, entry, vh.channelLabel, false, this.showChannelName, piconSize, this.tabletLayout);
        this.bindMovieButton(vh.movieImage, showMovieButton, entry);

        if (vh.placeholderView != null) {
            // The placeholder fills the space when the timer icon reports inactive and is hidden
            // when it reports active.
            vh.placeholderView.setVisibility(isActive ? View.GONE : View.VISIBLE);
        }

        if (vh.progressBar != null) {
            // The bar shows only for an active icon, flags other than "1", and no active matching
            // timer. Its maximum is the duration in whole minutes, for example 5430 seconds giving
            // 90. Its progress is minutes from start to lastRefresh. A failure hides the bar.
            if (isActive && !"1".equals(entry.flags) && !isSelected) {
                try {
                    String duration = "" + entry.durationSeconds / 60;
                    vh.progressBar.setMax(Integer.parseInt(duration));
                    vh.progressBar.setProgress(this.minutesBetween(entry.start, this.lastRefresh));
                    vh.progressBar.setVisibility(View.VISIBLE);
                } catch (Exception error) {
                    vh.progressBar.setVisibility(View.GONE);
                }
            } else {
                vh.progressBar.setVisibility(View.GONE);
            }
        }

        // Filter mode always shows the timer button with its own listener and hides the
        // placeholder, overriding the choices made above.
        if (this.timerFilter != null && vh.timerImage != null) {
            vh.timerImage.setOnClickListener(new TimerButtonListener(this, entry));
            vh.timerImage.setVisibility(View.VISIBLE);
            if (vh.placeholderView != null) {
                vh.placeholderView.setVisibility(View.GONE);
            }
        }

        // Short and long descriptions are joined and truncated to 200 characters. An empty result
        // falls back to the "no description" string.
        String desc = EpgController.joinAndTruncate(entry.shortDesc, entry.longDesc, 200);
        if (desc.length() == 0) {
            desc = ContentFragment.mainActivity.getResources().getString(R.string.timer_no_desc);
        }

        vh.afterLabel.setText(desc);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies layout parameters.
        View itemView = LayoutInflater.from(this.activity).inflate(this.layoutId, parent, false);
        return new EventViewHolder(itemView);
    }

    @Override
    public final int getActionMenuId() {
        return R.menu.menu_actionbar_timer;
    }

    @Override
    public final int getEmptyMessageId() {
        // Any non-null search text, even an empty one, selects the search-specific empty message.
        return this.searchQuery != null ? R.string.no_timer_search : R.string.no_timer_empty;
    }

    @Override
    public final String getEmptyText() {
        return this.context.getString(R.string.prev_event_timer);
    }

    @Override
    public final String getHeaderText() {
        return this.context.getString(R.string.next_event_timer);
    }

    @Override
    public final boolean isSelectionMode() {
        return true;
    }

    @Override
    public final void setFilterText(String value) {
        // Only stores the text. It takes effect on the next queryCursor, where a non-null value
        // selects the pattern search unless an entry or filter is set.
        this.searchQuery = value;
    }

    @Override
    public final void onPageChanged(int position) {
        // Writes the static field, so the new mode applies to every instance's next pattern query.
        searchMode = position;
    }

    @Override
    public final boolean keepCursorOpen() {
        // Read-only adapters do not ask to keep their cursor open.
        return !this.readOnly;
    }
}
