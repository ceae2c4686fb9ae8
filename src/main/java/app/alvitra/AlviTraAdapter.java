package app.alvitra;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.epg.list.EventDiffCallback;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Date;

/**
 * List of one bouquet in the overview: every channel with the event running at the chosen time (now by default)
 * and the one after it, read from the database ({@code view_events_overview}).
 */
public final class AlviTraAdapter extends BaseEventAdapter2<AlviTraAdapter.NowViewHolder> {

    public final Context context;
    public final int itemLayoutRes;
    public final ServiceBouquet bouquet;
    /** Time the running events are shown for; null for now. */
    public Date time;
    public final boolean showProgress;
    public final boolean showChannelName;
    public final boolean showChannelNumber;
    public final int piconSize;
    public final String noDataText;
    public final String nextLabel;

    public static final class NowViewHolder extends RecyclerView.ViewHolder {
        public final ImageButton piconButton;
        public final Button nameButton;
        public final TextView channelLabel;
        public final TextView titleLabel;
        public final TextView timeLabel;
        public final ProgressBar progressBar;
        public final TextView nextLabel;
        public final ImageButton movieButton;
        public final ImageButton timerButton;

        public NowViewHolder(@NonNull View itemView) {
            super(itemView);
            this.piconButton = itemView.findViewById(R.id.imageButtonPicon);
            this.nameButton = itemView.findViewById(R.id.buttonPicon);
            this.channelLabel = itemView.findViewById(R.id.channelName);
            this.titleLabel = itemView.findViewById(R.id.eventNameLabel);
            this.timeLabel = itemView.findViewById(R.id.eventTimeLabel);
            this.progressBar = itemView.findViewById(R.id.progressBarEvent);
            this.nextLabel = itemView.findViewById(R.id.textViewTitleNext);
            this.movieButton = itemView.findViewById(R.id.imageButtonMovie);
            this.timerButton = itemView.findViewById(R.id.imageButtonTimer);
        }
    }

    public static final class OverviewColumns implements ColumnInfo {
        public int serviceRefColumn;
        public int serviceNameColumn;
        public int titleColumn;
        public int startColumn;
        public int endColumn;
        public int durationColumn;
        public int currentTimeColumn;
        public int descriptionColumn;
        public int extendedDescriptionColumn;
        public int eventIdColumn;
        public int bouquetColumn;
        public int nextTitleColumn;
        public int movieColumn;
        public int timerColumn;
        public int genreColumn;
    }

    public AlviTraAdapter(Activity activity, int itemLayoutRes, AlviTraFragment fragment, RecyclerView recyclerView,
                          ServiceBouquet bouquet, Date time, BaseAdapterCallback pager, int page, boolean reload) {
        super(activity, fragment, recyclerView, new EventDiffCallback(), pager, page);
        // Names the page cache of this list.
        this.cacheKey = "AlviTra";
        this.context = activity;
        this.itemLayoutRes = itemLayoutRes;
        this.bouquet = bouquet;
        this.time = time;
        // The preferences are read once; a change takes effect only with a new adapter.
        this.showProgress = PreferencesManager.init(activity).getBoolean2("check_show_progress", true);
        this.showChannelName = PreferencesManager.init(activity).getBoolean2("show_channel_name", false);
        this.showChannelNumber = PreferencesManager.init(activity).getBoolean2("show_channel_number", false);
        this.piconSize = PreferencesManager.init(activity).getInteger(0, "picon_size");
        this.noDataText = activity.getString(R.string.no_epg_data);
        this.nextLabel = activity.getString(R.string.next);

        // The first load runs last, since queryCursor reads bouquet and time.
        reloadVisible(null, null, reload);
    }

    /** Shows the events running at another time (null for now); the cached pages are dropped. */
    public final void setTime(Date time) {
        this.time = time;
        // Starts again at page 0, so rows for the old time are not shown.
        resetCache(0);
    }

    @Override
    public final ColumnInfo createColumnIndexes(Cursor cursor) {
        OverviewColumns columns = new OverviewColumns();
        // Every column must exist in the cursor, or getColumnIndexOrThrow throws; the indexes are
        // read once per cursor.
        columns.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
        columns.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
        columns.titleColumn = cursor.getColumnIndexOrThrow("title");
        columns.startColumn = cursor.getColumnIndexOrThrow("start");
        columns.endColumn = cursor.getColumnIndexOrThrow("end");
        columns.durationColumn = cursor.getColumnIndexOrThrow("duration");
        columns.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
        columns.descriptionColumn = cursor.getColumnIndexOrThrow("description");
        columns.extendedDescriptionColumn = cursor.getColumnIndexOrThrow("description_extended");
        columns.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");
        columns.bouquetColumn = cursor.getColumnIndexOrThrow("bouquet");
        columns.nextTitleColumn = cursor.getColumnIndexOrThrow("nextevent_title");
        columns.movieColumn = cursor.getColumnIndexOrThrow("movie");
        columns.timerColumn = cursor.getColumnIndexOrThrow("timer");
        columns.genreColumn = cursor.getColumnIndexOrThrow("genre");
        return columns;
    }

    @Override
    public final EpgEvent createEvent(Cursor c, ColumnInfo info) {
        OverviewColumns columns = (OverviewColumns) info;
        EpgEvent event = new EpgEvent();
        // sourceId holds the currenttime column.
        event.sourceId = c.getString(columns.currentTimeColumn);
        event.setTitle(c.getString(columns.titleColumn));
        event.setShortDescription(c.getString(columns.descriptionColumn));
        event.setLongDescription(c.getString(columns.extendedDescriptionColumn));
        event.id = c.getString(columns.eventIdColumn);
        event.setName(c.getString(columns.serviceNameColumn));
        event.setReference(c.getString(columns.serviceRefColumn));
        event.bouquetRef = c.getString(columns.bouquetColumn);

        // A next event is built only when it has a title; it shares the channel, and its start is
        // set to this event's end below.
        String nextTitle = c.getString(columns.nextTitleColumn);
        if (nextTitle != null) {
            EpgEvent next = new EpgEvent();
            next.setTitle(nextTitle);
            next.setReference(event.getReference());
            next.setName(event.getName());
            event.parent = next;
        }

        // width holds the movie column, height the timer column and timeout the genre column.
        event.width = c.getInt(columns.movieColumn);
        event.height = c.getInt(columns.timerColumn);
        event.timeout = c.getInt(columns.genreColumn);

        try {
            // A failure on start also skips end; a failure on end alone leaves start set and end
            // null.
            event.setStart(parseStartDate(c.getString(columns.startColumn)));
            event.setEnd(parseStartDate(c.getString(columns.endColumn)));
        } catch (ParseException e) {
            // channels without EPG data have no times
        }
        event.setDurationMinutes(c.getString(columns.durationColumn));
        if (event.parent != null && event.end != null) {
            event.parent.setStart(event.end);
        }

        event.setProgress(event.computeHash());
        return event;
    }

    @Override
    public final Cursor queryCursor() {
        // Without a chosen time, the server's date is used; the progress bar follows the same
        // rule.
        Date at = this.time != null ? this.time : EpgController.getServerDate();
        return EpgController.getOrCreateInstance(this.activity).database.getOverviewCursor(at, this.bouquet, true);
    }

    @Override
    public final boolean bothEventsNull(EpgEvent newEvent, EpgEvent oldEvent) {
        // Also the same when start, title, channel and timer value match, so other changes (e.g.
        // descriptions) do not redraw the row; a null title or reference never matches here.
        return super.bothEventsNull(newEvent, oldEvent)
                || newEvent != null && oldEvent != null
                && newEvent.getStartSeconds() == oldEvent.getStartSeconds()
                && newEvent.getTitle() != null && newEvent.getTitle().equals(oldEvent.getTitle())
                && newEvent.getReference() != null && newEvent.getReference().equals(oldEvent.getReference())
                && newEvent.height == oldEvent.height;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(this.itemLayoutRes, parent, false);
        return new NowViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NowViewHolder vh = (NowViewHolder) holder;
        final EpgEvent event = getItemAt(position, true);

        // Null or hasImage marks a placeholder while its page loads; the row is cleared because it
        // may be recycled.
        if (event == null || event.hasImage) {
            // Page not loaded yet
            vh.titleLabel.setText("");
            vh.timeLabel.setText("");
            vh.nextLabel.setText("");
            vh.progressBar.setVisibility(View.GONE);
            vh.timerButton.setVisibility(View.GONE);
            vh.movieButton.setVisibility(View.GONE);
            return;
        }

        // -1 leaves the layout's text sizes.
        if (getIconSizeCode() != -1) {
            vh.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getIconSizeCode());
            vh.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getListModeCode());
            vh.nextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getListModeCode());
        }

        bindPicon(event.getReference(), event.getName(), vh.piconButton, vh.nameButton, position, true, event,
                vh.channelLabel, this.showChannelNumber, this.showChannelName, this.piconSize, false);

        String title = event.getTitle();
        // A title of "*****" or a missing start counts as a channel without data.
        boolean noData = title == null || "*****".equals(title) || event.start == null;

        if (noData) {
            vh.titleLabel.setText(this.noDataText);
            vh.timeLabel.setText("");
            vh.nextLabel.setText("");
            vh.progressBar.setVisibility(View.GONE);
            vh.movieButton.setVisibility(View.GONE);
            // For a channel without data, the timer button serves as a refresh button.
            bindRefreshButton(vh.timerButton, app.ContentFragment.mainActivity, event.toServiceEntry());
        } else {
            vh.titleLabel.setText(title);

            Date start = event.start;
            Date end = event.end;
            String timeText = EpgDatabaseHelper.getTimeFormat().format(start);
            // Without an end, only the start time is shown.
            if (end != null) {
                timeText = timeText + " - " + EpgDatabaseHelper.getTimeFormat().format(end);
            }
            vh.timeLabel.setText(timeText);

            Date now = this.time != null ? this.time : EpgController.getServerDate();
            // With whole minutes, 20:00 to 21:30 seen at 20:45 gives max 90 and progress 45; the
            // max is at least 1 for events under a minute.
            if (this.showProgress && end != null && isInRange(now, start, end)) {
                vh.progressBar.setMax(Math.max(1, minutesBetween(start, end)));
                vh.progressBar.setProgress(minutesBetween(start, now));
                vh.progressBar.setVisibility(View.VISIBLE);
            } else {
                vh.progressBar.setVisibility(View.GONE);
            }

            EpgEvent next = event.parent;
            if (next != null && next.getTitle() != null && next.getTitle().length() > 0) {
                // With a known start, the next event shows as "time title", otherwise as "Next:
                // title".
                String nextText = next.start != null
                        ? EpgDatabaseHelper.getTimeFormat().format(next.start) + " " + next.getTitle()
                        : this.nextLabel + ": " + next.getTitle();
                vh.nextLabel.setText(nextText);
                vh.nextLabel.setVisibility(View.VISIBLE);
            } else {
                vh.nextLabel.setText("");
                vh.nextLabel.setVisibility(View.GONE);
            }

            // The movie button appears only when movies are shown and the movie column is 1.
            boolean movie = this.showMovies && event.width == 1;
            bindTimerButton(vh.timerButton, event, event.height, false);
            bindMovieButton(vh.movieButton, movie, event);
        }

        // Placeholder rows returned above, so only loaded rows get clicks and a row background.
        setClickListeners(holder.itemView, event, false);
        updateRowBackground(holder.itemView, event);
    }

    @Override
    public final int getEmptyMessageId() {
        return R.string.no_epg_data2;
    }

    @Override
    public final boolean isSelectionMode() {
        // This list is always in selection mode.
        return true;
    }

    @Override
    public final ServiceBouquet getDefaultBouquet() {
        return this.bouquet;
    }

    @Override
    public final String getHeaderText() {
        return this.context.getString(R.string.next_event_now);
    }

    @Override
    public final String getEmptyText() {
        return this.context.getString(R.string.prev_event_now);
    }
}
