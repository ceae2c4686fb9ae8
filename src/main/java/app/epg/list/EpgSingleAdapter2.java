/*
 * Backs the single-service EPG list. The adapter chooses a query from the static
 * EpgSingleFragment.selectedIndex, turns each cursor row into an EpgEvent through a column-index
 * holder that is built once per cursor, and binds those events into recycled rows. The rows have a
 * portrait or landscape layout, and which one is in use is detected from the views the layout
 * contains. Several pieces of state change while the adapter runs: currentTime is refreshed by
 * refreshAt and drives the progress bars, and dayLabelShown and lastShownId are rewritten on each
 * bind to decide day and genre headers. When the first page loads, the adapter can also queue a
 * background EPG update for the service.
 */
package app.epg.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.DataUpdateTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The adapter relies on selectedIndex in EpgSingleFragment being set before any query or bind.
 * Both queryCursor and onBindViewHolder read it directly, so a change in the fragment takes effect
 * on the next reload.
 */
public final class EpgSingleAdapter2 extends BaseEventAdapter2<EpgSingleAdapter2.EventViewHolder> {
    /**
     * This is the constructor's first Activity. It supplies string resources, preferences and date
     * formatting, while the separate activity argument goes to the base class.
     */
    public final Context context;
    public final int itemLayoutRes;
    public final ServiceEntry currentService;
    public final ServiceBouquet serviceSource;
    public final String noDescriptionText;

    public final boolean showProgress;
    public final boolean showStreamButton;
    public Date currentTime;
    /**
     * Prime time is stored as minutes after local midnight. The default 1215 is 20 * 60 + 15,
     * which is 20:15, and the constructor replaces it when the prime_time preference is set.
     */
    public int primeTimeMinutes = 1215;
    /**
     * This flag passes between successive binds. It is recomputed from the previous item before it
     * is read in modes 0, 4 and 5.
     */
    public boolean dayLabelShown = false;
    /**
     * Holds the genre value of the previous row in mode 5, or -1 when that value is undefined.
     */
    public int lastShownId = -1;
    /**
     * In landscape the progress bar is 150dp narrower than the width that fullWidth gives to
     * portrait rows.
     */
    public final int progressWidth;
    public final int fullWidth;

    /**
     * There are two Activity parameters: context is kept for resources and preferences, and
     * activity is passed to super. The call to reloadVisible comes last, so it runs only after
     * every final field has been assigned.
     */
    public EpgSingleAdapter2(Activity context,
                            int itemLayoutResId,
                            Activity activity,
                            ServiceEntry currentService,
                            ServiceBouquet serviceSource,
                            EpgSingleFragment provider,
                            RecyclerView recyclerView,
                            EventDiffCallback diffCallback,
                            boolean autoRefresh,
                            BaseAdapterCallback controller, int cacheSize){
        super(activity, provider, recyclerView, diffCallback, controller, cacheSize);
        recyclerView.getId();

        this.cacheKey = "EPGSingle";
        this.currentService = currentService;
        this.serviceSource = serviceSource;
        this.context = context;
        this.itemLayoutRes = itemLayoutResId;
        this.noDescriptionText = context.getString(R.string.no_desc);
        this.showProgress = PreferencesManager.init(context).getBoolean2("check_show_progress", true);
        this.showStreamButton = PreferencesManager.init(context).getBoolean2("show_stream_button", true);

        // The server's clock, not the device's, serves as "now" for the progress bars and the
        // running-event checks.
        this.currentTime = EpgController.getServerDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // The preference holds a timestamp in epoch milliseconds, and only its local hour and
        // minute are used. For example, a stored time of 21:30 gives 21 * 60 + 30 = 1290. A value
        // of 0 or less keeps the 1215 default.
        Long value = PreferencesManager.init(context).getLong2("prime_time", 0L);
        if (value > 0)
        {
            Calendar calendarBegin = new GregorianCalendar();
            calendarBegin.setTimeInMillis(value);
            primeTimeMinutes = (calendarBegin.get(Calendar.HOUR_OF_DAY)* 60) + calendarBegin.get(Calendar.MINUTE);
        }

        // The row widths are computed once here. They are not recalculated later if the available
        // width changes.
        progressWidth = EpgController.getInstance().getActivityFlagsWithView() - EpgController.dpToPx(150);
        fullWidth = EpgController.getInstance().getActivityFlagsWithView();

        reloadVisible(null, null, autoRefresh);
    }

    /**
     * A view is null whenever the inflated layout lacks it. In particular, a null leftTable is
     * what onBindViewHolder treats as the portrait layout.
     */
    public static final class EventViewHolder extends RecyclerView.ViewHolder {
        public final TextView eventNameLabel;
        public final TextView eventTimeLabel;
        public final TextView eventDateLabel;
        public final TextView eventDetailsLabel;
        public final TextView dayLabel;
        public final View daySeparator;

        public final ImageButton movieMiniButton;
        public final ImageButton streamButton;
        public final ImageButton movieButton;
        public final ImageButton timerButton;

        public final TableLayout leftTable;
        public final TableRow progressRow;
        public final ProgressBar progressBar;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            this.eventNameLabel = itemView.findViewById(R.id.eventNameLabel);
            this.eventTimeLabel = itemView.findViewById(R.id.eventTimeLabel);
            this.eventDateLabel = itemView.findViewById(R.id.eventDateLabel);
            this.eventDetailsLabel = itemView.findViewById(R.id.eventDetailsLabel);


            this.movieMiniButton = itemView.findViewById(R.id.imageButtonMovieMini);
            this.streamButton = itemView.findViewById(R.id.imageButtonStream);
            this.movieButton = itemView.findViewById(R.id.imageButtonMovie);
            this.timerButton = itemView.findViewById(R.id.imageButtonTimer);

            this.leftTable = itemView.findViewById(R.id.tableLayoutLeft);
            this.progressBar = itemView.findViewById(R.id.progressBarEvent);
            this.progressRow = itemView.findViewById(R.id.tableRowProgressList);
            this.daySeparator = itemView.findViewById(R.id.dayseparator);
            this.dayLabel = itemView.findViewById(R.id.textviewDay);
        }
    }

    /**
     * Holds the column positions that createEvent reads. Each index is resolved once per cursor
     * instead of once per row.
     */
    public static final class EventColumnIndices implements ColumnInfo {
        public int titleColumn;
        public int startColumn;
        public int genreColumn;
        public int timerColumn;
        public int movieColumn;
        public int endColumn;
        public int descriptionColumn;
        public int durationColumn;
        public int currentTimeColumn;
        public int eventIdColumn;
        public int extendedDescriptionColumn;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. The calls for
     * _id, serviceref and servicename keep no result, so they only require those columns to exist
     * in the query.
     */
    @Override
    public final ColumnInfo createColumnIndexes(Cursor cursor) {
        EventColumnIndices idx = new EventColumnIndices();
        cursor.getColumnIndexOrThrow("_id");
        idx.titleColumn = cursor.getColumnIndexOrThrow("title");
        idx.startColumn = cursor.getColumnIndexOrThrow("start");
        idx.endColumn = cursor.getColumnIndexOrThrow("end");
        cursor.getColumnIndexOrThrow("serviceref");
        idx.durationColumn = cursor.getColumnIndexOrThrow("duration");
        cursor.getColumnIndexOrThrow("servicename");
        idx.descriptionColumn = cursor.getColumnIndexOrThrow("description");
        idx.extendedDescriptionColumn = cursor.getColumnIndexOrThrow("description_extended");
        idx.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");
        idx.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");
        idx.movieColumn = cursor.getColumnIndexOrThrow("movie");
        idx.timerColumn = cursor.getColumnIndexOrThrow("timer");
        idx.genreColumn = cursor.getColumnIndexOrThrow("genre");
        return idx;
    }

    /**
     * Returns the prime-time highlight only in mode 0. With the default of 1215, an event from
     * 20:00 to 21:00 qualifies (1200 <= 1215 and 1260 > 1215). An event from 19:00 to 00:30
     * qualifies through the end-hour wrap (0 < 19), and an event from 23:00 to 01:00 does not,
     * because 1380 > 1215. The time fields are read in the device's local time zone.
     */
    @Override
    public final Drawable getSelectionDrawable(EpgEvent event) {
        boolean primeTime = false;

        if(event != null){
            Date startDate = event.start;
            Date endDate = event.end;
            if (startDate == null || endDate == null) {
                primeTime = false;
            } else {
                // Event starts at or before prime time and ends after it (or runs past midnight)
                primeTime = (startDate.getHours() * 60) + startDate.getMinutes() <= primeTimeMinutes
                        && ((endDate.getHours() * 60) + endDate.getMinutes() > primeTimeMinutes
                        || endDate.getHours() < startDate.getHours());
            }
            if (primeTime && EpgSingleFragment.selectedIndex == 0) {
                return EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeDrawable(R.attr.list_prime);
            }
        }
        return null;
    }

    /**
     * The movie, timer and genre columns are stored in the event's width, height and timeout
     * fields. The rest of the adapter reads them back from those fields.
     */
    @Override
    public final EpgEvent createEvent(Cursor c, ColumnInfo idx) {
        EpgEvent event = new EpgEvent();
        EventColumnIndices cols = (EventColumnIndices) idx;
        event.sourceId = c.getString(cols.currentTimeColumn);
        event.setTitle(c.getString(cols.titleColumn));
        event.setShortDescription(c.getString(cols.descriptionColumn));
        event.setLongDescription(c.getString(cols.extendedDescriptionColumn));
        event.id = c.getString(cols.eventIdColumn);
        event.parent = null;

        event.width = c.getInt(cols.movieColumn);
        event.height = c.getInt(cols.timerColumn);
        event.timeout = c.getInt(cols.genreColumn);

        // With no current service, the name and reference stay unset. onBindViewHolder then shows
        // event.getName() in place of the description.
        if (currentService != null) {
            event.setName(currentService.name);
            event.setReference(currentService.getReference());
        }
        // If the start string cannot be parsed, setStart is simply skipped, and the end date is
        // handled the same way. The bind code and getSelectionDrawable then see whatever start and
        // end the new EpgEvent holds by default.
        try {
            event.setStart(parseStartDate(c.getString(cols.startColumn)));
        } catch (ParseException e) {
        }
        String duration = c.getString(cols.durationColumn);
        event.setDurationMinutes(duration);
        try {
            event.setEnd(parseStartDate(c.getString(cols.endColumn)));
        } catch (ParseException e) {
        }

        // Hashwert ermitteln
        event.setProgress(event.computeHash());

        return event;
    }

    /**
     * The mapping from selectedIndex to query flags runs as follows. Mode 0 sets no flags. Mode 1
     * sets only isSimpleList. Mode 2 sets isSimpleList, byRecency and allServices. Mode 3 sets
     * isSimpleList and byRecency. Mode 4 sets only the sixth argument. Mode 5 sets isSimpleList,
     * byRecency and the seventh argument.
     */
    @Override
    public final Cursor queryCursor() {

        boolean isSimpleList = EpgSingleFragment.selectedIndex > 0 && EpgSingleFragment.selectedIndex != 4;
        boolean byRecency = EpgSingleFragment.selectedIndex > 1 && EpgSingleFragment.selectedIndex != 4;
        boolean allServices = EpgSingleFragment.selectedIndex == 2;
        EpgDatabaseHelper db = EpgController.getOrCreateInstance(this.activity).database;

        return db.getEventsCursor(currentService, this.serviceSource, isSimpleList, byRecency, allServices,
                EpgSingleFragment.selectedIndex == 4, EpgSingleFragment.selectedIndex == 5);
    }

    /**
     * Beyond the base check, two rows count as the same when they match on start seconds, non-null
     * equal title, running state and the timer flag kept in height. A timer being added or removed
     * therefore changes the row.
     */
    @Override
    public final boolean bothEventsNull(EpgEvent newEvent, EpgEvent oldEvent){
        return super.bothEventsNull(newEvent, oldEvent) ||
                newEvent.getStartSeconds() == oldEvent.getStartSeconds() &&
                        newEvent.getTitle() != null &&
                        newEvent.getTitle().equals(oldEvent.getTitle()) &&
                        newEvent.isRunning() == oldEvent.isRunning() &&
                        newEvent.height == oldEvent.height;
    }

    /**
     * The scroll position is saved under the "EPGSingle" cache key only when a controller is
     * present. currentTime is refreshed before the reload so that the progress bars reflect the
     * new time.
     */
    @Override
    public final void refreshAt(int position)
    {
        this.resetCache(position);

        if (this.controller != null)
            ContentFragment.savePosition(this.recyclerView, cacheKey);

        currentTime = EpgController.getServerDate();
        reloadVisible(null, null, false);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(itemLayoutRes, parent, false);
        return new EventViewHolder(v);
    }

    /**
     * Row rendering falls into three paths: image placeholders, "*****" dummy rows, and real
     * events. Only the last two reach updateRowBackground.
     */
    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EventViewHolder vh = (EventViewHolder) holder;
        final EpgEvent event = this.getItemAt(position, true);

        // Placeholder rows are blanked and the method returns early. Their background and click
        // listeners are therefore not touched in this call.
        if (event.hasImage) {
            if (vh.eventNameLabel != null)
                vh.eventNameLabel.setText("");
            if (vh.eventTimeLabel != null)
                vh.eventTimeLabel.setText("");
            if (vh.eventDateLabel != null)
                vh.eventDateLabel.setText("");
            if (vh.dayLabel != null)
                vh.dayLabel.setText("");
            if (vh.eventDetailsLabel != null)
                vh.eventDetailsLabel.setText("");
            if (vh.progressBar != null)
                vh.progressBar.setVisibility(View.GONE);
            if (vh.movieMiniButton != null)
                vh.movieMiniButton.setVisibility(View.GONE);
            return;
        }

        // A value of -1 keeps the text sizes from the layout. Any other value becomes the title
        // size in sp, and getListModeCode supplies the details size.
        if (this.getIconSizeCode() != -1) {
            vh.eventNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getIconSizeCode());
            vh.eventDetailsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getListModeCode());
        }

        String title = event.getTitle();
        if (title == null) {
            title = "";
        }
        // A title of five asterisks marks a service that has no EPG data yet. Its timer button is
        // turned into a refresh button for the service looked up by the event's reference.
        boolean isDummy = "*****".equals(title);
        boolean isPortrait = vh.leftTable == null;

        if (isDummy) {
            vh.eventDateLabel.setText("");
            if (vh.eventTimeLabel != null)
                vh.eventTimeLabel.setText("");
            vh.eventDetailsLabel.setText(R.string.waiting_on_update);
            vh.movieMiniButton.setVisibility(View.GONE);
            vh.eventNameLabel.setText(R.string.no_epg_data_dummy);
            String reference = event.getReference();
            ServiceEntry currentService = EpgController.getOrCreateInstance(activity).findServiceByName(null, reference);
            bindRefreshButton(vh.timerButton, ContentFragment.mainActivity, currentService);
        } else {
            // Mode 3 hides the left table in landscape and the date in portrait. Mode 4 hides only
            // the landscape left table. The other modes restore visibility, since rows are
            // recycled.
            if (EpgSingleFragment.selectedIndex == 3) {
                if (!isPortrait)
                    vh.leftTable.setVisibility(View.GONE);
                else
                    vh.eventDateLabel.setVisibility(View.GONE);
            } else {
                if (!isPortrait)
                    vh.leftTable.setVisibility(EpgSingleFragment.selectedIndex == 4 ? View.GONE : View.VISIBLE);
                else
                    vh.eventDateLabel.setVisibility(View.VISIBLE);
            }

            vh.eventNameLabel.setText(title);
            // The description is joined and cut to 1500 characters in portrait and 300 in
            // landscape. An empty result falls back to the no_desc string.
            int maxDescChars = isPortrait ? 1500 : 300;

            String desc = EpgController.joinAndTruncate(event.shortDesc, event.longDesc, maxDescChars);
            if (desc.length() == 0) {
                desc = noDescriptionText;
            }

            if (currentService == null) {
                vh.eventDetailsLabel.setText(event.getName());
            } else {
                vh.eventDetailsLabel.setText(desc);
            }

            // Any exception thrown inside this block blanks the time and date labels. Visibility
            // changes that were made before the exception stay as they are.
            try {
                Date start = event.start;
                Date end = event.end;

                String formattedTime = EpgDatabaseHelper.getTimeFormat().format(start);
                if (isPortrait) {
                    vh.eventDateLabel.setText(formattedTime + " " +
                            EpgController.getOrCreateInstance(context).formatDate(start, false, false, false, true, false));
                } else {
                    if (vh.eventTimeLabel != null) {
                        vh.eventTimeLabel.setText(formattedTime);
                    }
                    vh.eventDateLabel.setText(EpgController.getOrCreateInstance(context).formatDate(start, true, false, true, false, false, true));
                }

                // The stream button is hidden by default and is shown again only for a running
                // event in landscape.
                if (vh.streamButton != null)
                    vh.streamButton.setVisibility(View.GONE);


                // The progress bar is shown only in modes 0 and 1, and only while currentTime lies
                // within the event. For example, an event from 20:15 to 21:45 with durationSeconds
                // 5400 gets a maximum of 90. At 21:00 the progress is 45 minutes.
                if (showProgress
                        && isInRange(this.currentTime, start, end)
                        && (EpgSingleFragment.selectedIndex <= 1)) {
                    int duration = event.durationSeconds / 60;

                    if (start != null && end != null) {
                        // Failures while sizing the bar are swallowed. The row is still shown,
                        // with whatever values the bar had last.
                        try {
                            vh.progressBar.setMax(duration);
                            vh.progressBar.setProgress(minutesBetween(start, this.currentTime));

                            if (isPortrait) {
                                vh.progressBar.getLayoutParams().width = this.fullWidth;
                            } else {
                                vh.progressBar.getLayoutParams().width = this.progressWidth;
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (!isPortrait) {
                        vh.progressRow.setVisibility(View.VISIBLE);

                        if(this.showStreamButton && vh.streamButton != null)
                            vh.streamButton.setVisibility(View.VISIBLE);
                    } else {
                        vh.progressBar.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (!isPortrait) {
                        vh.progressRow.setVisibility(View.GONE);
                    } else {
                        vh.progressBar.setVisibility(View.GONE);
                    }
                }

                // Headers are drawn only in landscape layouts that contain a day label. Modes 0, 4
                // and 5 use headers, and every other mode hides both the label and the separator.
                if (vh.dayLabel != null && !isPortrait) {
                    if (EpgSingleFragment.selectedIndex == 0 || EpgSingleFragment.selectedIndex == 4 || EpgSingleFragment.selectedIndex == 5) {
                        // The header depends only on the item before this one, so the order in
                        // which rows are bound does not matter. A date label follows any row that
                        // crosses midnight or ends exactly at 00:00.
                        EpgEvent prev = position > 0 ? this.getItemAt(position - 1, true) : null;
                        dayLabelShown = prev != null && prev.start != null && prev.end != null
                                && (prev.start.getDay() != prev.end.getDay() || (prev.end.getHours() == 0 && prev.end.getMinutes() == 0));
                        // Mode 5 groups the rows by genre. The genre name is shown when it differs
                        // from the previous row's genre or when the previous genre is undefined.
                        // For example, a previous genre of 3 and a current genre of 3 hide the
                        // label.
                        if (EpgSingleFragment.selectedIndex == 5){
                            Integer newContent = event.timeout != null ? event.timeout : -1;// Default for undefined
                            lastShownId = prev != null && prev.timeout != null ? prev.timeout : -1;

                            if (lastShownId != -1 && lastShownId == newContent){
                                vh.dayLabel.setVisibility(View.GONE);
                            }else {
                                vh.dayLabel.setText(EpgController.getOrCreateInstance(context).getGenreName(context, newContent, true));
                                vh.dayLabel.setVisibility(View.VISIBLE);
                            }
                            lastShownId = newContent;
                        }else if (dayLabelShown || EpgSingleFragment.selectedIndex == 4) {
                            vh.dayLabel
                                    .setText(EpgController.getOrCreateInstance(context).formatDate(start, false, false, false, false, true));
                            vh.dayLabel.setVisibility(View.VISIBLE);
                            dayLabelShown = false;
                        } else {
                            vh.dayLabel.setVisibility(View.GONE);
                        }

                        // For example, an event from 23:30 to 00:15 gets the separator, because
                        // its start and end fall on different weekdays. The next row then shows
                        // its date label. Mode 4 never shows separators.
                        if (start != null && end != null && (start.getDay() != end.getDay() || (end.getHours() == 0 && end.getMinutes() == 0))
                                && EpgSingleFragment.selectedIndex != 4) {
                            vh.daySeparator.setVisibility(View.VISIBLE);
                            dayLabelShown = true;
                        } else {
                            vh.daySeparator.setVisibility(View.GONE);
                        }
                    } else {

                        vh.dayLabel.setVisibility(View.GONE);
                        vh.daySeparator.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                if (!isPortrait && vh.eventTimeLabel != null)
                    vh.eventTimeLabel.setText("");
                vh.eventDateLabel.setText("");
            }

            // The movie flag comes from width, where createEvent put it, and it counts only when
            // showMovies is on. The timer flag comes from height.
            int movie = event.width;
            boolean movieOnly = showMovies && movie == 1;

            bindTimerButton(vh.timerButton, event, event.height, movieOnly);
            // The portrait layout uses the full movie button, and the landscape layout uses the
            // mini one.
            if (isPortrait) {
                bindMovieButton(vh.movieButton, movieOnly, event);
            } else {
                bindMovieButton(vh.movieMiniButton, movieOnly, event);
            }

            setClickListeners(holder.itemView, event, false);
        }

        updateRowBackground(holder.itemView, event);

        // The listener is attached only when the stream button ended up visible in this bind. On a
        // tap it first notifies the controller, then resolves the service by reference. If no
        // matching service is found, no stream check starts.
        if(this.showStreamButton && vh.streamButton != null && vh.streamButton.getVisibility() == View.VISIBLE) {
            vh.streamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onActionDone();
                    final ServiceEntry currentService = EpgController.getOrCreateInstance(activity).findServiceByName(null, event.getReference());
                    if (currentService != null)
                        EpgController.getOrCreateInstance(ContentFragment.mainActivity).startStreamCheck(currentService,
                                ContentFragment.mainActivity, false, null, event);
                }
            });
        }
    }


    /**
     * Only the first page (offset 0) triggers an update, and only when smart_update is enabled,
     * which is the default. The queued task is labelled with the service name, or with nothing
     * after "EPG Update " when there is no service.
     */
    @Override
    public final void onPageLoaded(int pageOffset, List<EpgEvent> events) {

        if(pageOffset == 0) {
            if (PreferencesManager.init(context).getBoolean2("smart_update", true)) {

                TaskManager taskManager1 = TaskManager.getInstance(context);
                taskManager1.addTask(new DataUpdateTask(
                        "EPG Update " + (this.currentService != null ? this.currentService.name : ""),
                        5,
                        this.currentService,
                        false,false,false,
                        true, false));
            }
        }
    }

    /**
     * Tablet layouts load 80 events per page, and other layouts load 50.
     */
    @Override
    public final int getPageSize() {
        return tabletLayout ?
                80 :
                50;
    }

    @Override
    public final String getHeaderText() {
        return context.getString(R.string.next_event_epg);
    }

    @Override
    public final String getEmptyText() {
        return context.getString(R.string.prev_event_epg);
    }

    @Override
    public final int getEmptyMessageId() {
        return R.string.no_data_epgsingle;
    }

    @Override
    public final int getActionMenuId() {
        return R.menu.menu_actionbar_baseepg;
    }

    /**
     * Always returns true, so this list is always in selection mode.
     */
    @Override
    public final boolean isSelectionMode() {
        return true;
    }

    /**
     * Returns null when the adapter was created without a service.
     */
    @Override
    public final ServiceEntry getDefaultService() {
        return currentService;
    }

    @Override
    public final ServiceBouquet getDefaultBouquet(){
        return this.serviceSource;
    }
}
