/*
 * Builds and shows a read-only list of upcoming EPG events that a set of auto-timer search
 * criteria would match. getCursorData turns the criteria into one SQL WHERE string over the
 * "events" table and runs it. PreviewTask runs that query on the controller's thread pool and
 * hands the cursor to the list on the UI thread. There it restores the saved scroll position and
 * sets the empty-list text. bindView and createEvent then map each cursor row, through column
 * indices cached by createViewHolder, onto row views and EpgEvent objects.
 */
package app.autotimer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.prefs.PreferencesManager;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseEventAdapter;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.search.EventSearchViewHolder;
import app.ContentFragment;
import org.apache.commons.lang3.time.DateUtils;

public final class AutoTimerPreviewAdapter extends BaseEventAdapter {
    /**
     * Criteria the preview is built from; null yields an always-empty result instead of a failure.
     */
    public final SearchCriteria autoTimer;
    public final TextView emptyView;
    /**
     * Both channel display flags are read from preferences once, in the constructor, so a
     * preference change only shows on a newly built adapter.
     */
    public final boolean showChannelName;
    public final boolean showChannelNumber;

    /**
     * Loads the cursor off the UI thread and applies it on the UI thread; the constructor and
     * reload each start a fresh instance.
     */
    public static final class PreviewTask extends AsyncTask {
        public Cursor cursor;
        public final Context context;
        public final AutoTimerPreviewAdapter adapter;

        public PreviewTask(AutoTimerPreviewAdapter adapter, Context context1) {
            context = context1;
            this.adapter = adapter;
        }

        @Override
        public final Object doInBackground(Object aobj[])
        {
            // Runs on a pool thread, so the whole query build and database access stays off the UI
            // thread.
            cursor = adapter.getCursorData();
            // Calling getCount makes the SQLite cursor actually run the query here, in the
            // background, rather than on first access from the list.
            EpgController.getOrCreateInstance(context).runTask(cursor.getCount(), "AUTOTIMER_PREVIEW_COUNT");
            return null;
        }

        @Override
        public final void onPostExecute(Object aobj)
        {
            // Swapping the cursor has to happen on the UI thread, which onPostExecute provides.
            adapter.changeCursor(cursor);
            // Both the position restore and the empty-text update are skipped when no action
            // listener is attached.
            if (adapter.actionListener != null)
            {
                // Restore the previously saved list position
                int i = ContentFragment.getPosition(((ListView)adapter.listView).getId(), adapter.currentFilter);
                // A negative value means no saved position exists for this list id and the
                // "AutoTimerPreview" filter key, so the list keeps its current scroll.
                if (i >= 0)
                {
                    ((ListView)adapter.listView).setSelectionFromTop(i, 0);
                    adapter.actionListener.updateRefreshForView((ListView)adapter.listView);
                }
                // The empty text is chosen only when the result has no rows; demo mode gets its
                // own message.
                if (adapter.emptyView != null && (cursor == null || cursor.getCount() == 0))
                {
                    if (EpgController.getOrCreateInstance(adapter.activity).isDemoMode())
                    {
                        adapter.emptyView.setText(adapter.activity.getString(R.string.no_search_data_found_autotimer_demo));
                        return;
                    } else
                    {
                        adapter.emptyView.setText(adapter.activity.getString(R.string.no_search_data_found_autotimer));
                        return;
                    }
                }
            }
        }

        @Override
        public final void onPreExecute()
        {
        }
    }

    public AutoTimerPreviewAdapter(Activity activity, String as[], int ai[], Activity activity1, 
            AutoTimerEditFragment2 autotimeredittimefragment, ListView listview, SearchCriteria searchcriteria, TextView textview)
    {
        // Rows use the event-search layout, which is why createViewHolder builds an
        // EventSearchViewHolder.
        super(activity, R.layout.listitem_event_search, as, ai, activity1, autotimeredittimefragment, listview, null, 0);

        // Set before the task starts, because onPostExecute and reload use this key to find and
        // save the list position.
        currentFilter = "AutoTimerPreview";
        autoTimer = searchcriteria;
        emptyView = textview;
        // Each flag defaults to false when the preference was never stored.
        showChannelName = PreferencesManager.init(activity).getBoolean2("show_channel_name", false);
        showChannelNumber = PreferencesManager.init(activity).getBoolean2("show_channel_number", false);
        (new PreviewTask(this, context)).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool(), new Void[0]);
    }

    @Override
    public final Cursor getCursorData() {
        // Every clause below is appended to one StringBuilder and joined with " AND ", so each
        // block must start with " AND " except the first match clause.
        EpgDatabaseHelper epgdatabasehelper = EpgController.getOrCreateInstance(context).database;
        SearchCriteria searchcriteria = autoTimer;
        StringBuilder stringbuilder = new StringBuilder();
        // The query still selects all columns, so createViewHolder finds every column index even
        // on this empty cursor.
        if (searchcriteria == null)
        {
            // No criteria: query that matches nothing
            return epgdatabasehelper.database.query("events", null, "1 == 2", null, null, null, null);
        }
        // The getSortBy value is the text matched against title or description in each of the
        // three match modes.
        String s1 = EpgDatabaseHelper.escapeSqlString(searchcriteria.getSortBy());
        // "description" mode matches the text anywhere in either description field; case
        // sensitivity is not applied in this mode.
        if (searchcriteria.matchType != null && searchcriteria.matchType.equals("description"))
        {
            stringbuilder.append("(");
            stringbuilder.append("description");
            stringbuilder.append(" LIKE \"%");
            stringbuilder.append(EpgDatabaseHelper.escapeSqlString(s1));
            stringbuilder.append("%\" OR ");
            stringbuilder.append("description_extended");
            stringbuilder.append(" LIKE \"%");
            stringbuilder.append(EpgDatabaseHelper.escapeSqlString(s1));
            stringbuilder.append("%\") ");
        } else
        if (searchcriteria.matchType == null || searchcriteria.matchType.length() == 0 || searchcriteria.matchType.equals("partial"))
        {
            // Null, empty or "partial" match type gives a substring match on the title; only
            // "sensitive" adds COLLATE BINARY, so any other case setting uses the column's default
            // comparison.
            stringbuilder.append("title");
            if ("sensitive".equals(searchcriteria.caseSensitivity))
            {
                stringbuilder.append(" COLLATE BINARY ");
            }
            stringbuilder.append(" LIKE \"%");
            stringbuilder.append(EpgDatabaseHelper.escapeSqlString(s1));
            stringbuilder.append("%\" AND ");
            stringbuilder.append("end");
            stringbuilder.append(" >= \"");
            // Drops events that have already ended, compared as formatted timestamp strings.
            stringbuilder.append(EpgDatabaseHelper.getTimestampFormat().format(new Date()));
            stringbuilder.append("\"");
        } else
        {
            // Every other match type gives an exact title match, with the same case handling and
            // end-time condition.
            stringbuilder.append("title");
            if ("sensitive".equals(searchcriteria.caseSensitivity))
            {
                stringbuilder.append(" COLLATE BINARY ");
            }
            stringbuilder.append(" = \"");
            stringbuilder.append(EpgDatabaseHelper.escapeSqlString(s1));
            stringbuilder.append("\" AND ");
            stringbuilder.append("end");
            stringbuilder.append(" >= \"");
            stringbuilder.append(EpgDatabaseHelper.getTimestampFormat().format(new Date()));
            stringbuilder.append("\"");
        }
        // The time-of-day window uses getTag as its begin and getSubject as its end; both are
        // parsed and then re-formatted with the same time pattern so their strings compare
        // correctly.
        if (searchcriteria.hasTag())
        {
            try
            {
                String beginTime = EpgDatabaseHelper.getTimeFormat().format(DateUtils.parseDate(searchcriteria.getTag(), new String[] {
                    EpgDatabaseHelper.getTimeFormat().getPattern()
                }));
                String endTime = EpgDatabaseHelper.getTimeFormat().format(DateUtils.parseDate(searchcriteria.getSubject(), new String[] {
                    EpgDatabaseHelper.getTimeFormat().getPattern()
                }));
                // Example: a begin of 20:00 and an end of 23:00 keep starts from 20:00 to 23:00
                // inclusive. A begin of 22:00 and an end of 02:00 fall to the other branch, which
                // keeps starts from 22:00 through midnight to 02:00.
                if (beginTime.compareTo(endTime) < 0)
                {
                    // The window needs begin strictly before end; equal begin and end go to the
                    // wrap branch, where NOT (start > t AND start < t) is always true, so no time
                    // restriction applies.
                    stringbuilder.append(" AND TIME(");
                    stringbuilder.append("start");
                    stringbuilder.append(") >= \"");
                    stringbuilder.append(beginTime);
                    stringbuilder.append("\" AND TIME(");
                    stringbuilder.append("start");
                    stringbuilder.append(") <= \"");
                    stringbuilder.append(endTime);
                    stringbuilder.append("\"");
                } else
                {
                    // Time span wraps around midnight
                    stringbuilder.append(" AND NOT (TIME(");
                    stringbuilder.append("start");
                    stringbuilder.append(") > \"");
                    stringbuilder.append(endTime);
                    stringbuilder.append("\" AND TIME(");
                    stringbuilder.append("start");
                    stringbuilder.append(") < \"");
                    stringbuilder.append(beginTime);
                    stringbuilder.append("\")");
                }
            }
            catch (Exception exception)
            {
                // On a parse failure only this log entry is written; the time window is left out
                // and the rest of the query is still built.
                EpgController.log((new StringBuilder("Time formatting problem TIME: ")).append(exception.getMessage()).append("Values: ").append(searchcriteria.getTag()).append(" / ").append(searchcriteria.getSubject()).toString(), false, false, false);
            }
        }
        // The start-date bound is always added when a start date exists; the end-date bound is
        // added only when getEndDate is non-null.
        if (searchcriteria.hasStartDate())
        {
            try
            {
                String s2 = EpgDatabaseHelper.getTimestampFormat().format(searchcriteria.getStartDate());
                if (searchcriteria.getEndDate() != null)
                {
                    String s3 = EpgDatabaseHelper.getTimestampFormat().format(searchcriteria.getEndDate());
                    stringbuilder.append(" AND ");
                    stringbuilder.append("start");
                    stringbuilder.append(" <= ");
                    stringbuilder.append("\"");
                    stringbuilder.append(s3);
                    stringbuilder.append("\"");
                }
                stringbuilder.append(" AND ");
                stringbuilder.append("start");
                stringbuilder.append(" >= ");
                stringbuilder.append("\"");
                stringbuilder.append(s2);
                stringbuilder.append("\"");
            }
            catch (Exception exception)
            {
                EpgController.log((new StringBuilder("Time formatting problem DATE: ")).append(exception.getMessage()).append("Values: ").append(searchcriteria.getEndDate()).append(" / ").append(searchcriteria.getStartDate()).toString(), false, false, false);
            }
        }
        // A positive limit caps the event duration column; zero or a negative limit means no cap.
        if (searchcriteria.limit > 0)
        {
            stringbuilder.append(" AND ");
            stringbuilder.append("duration");
            stringbuilder.append(" <= ");
            stringbuilder.append(searchcriteria.limit);
        }
        // The getColumns values are matched against each event's service reference, so a non-empty
        // list restricts the results to those services.
        if (searchcriteria.getColumns().size() > 0)
        {
            stringbuilder.append(" AND ");
            stringbuilder.append("serviceref");
            stringbuilder.append(" IN (");
            stringbuilder.append(EpgDatabaseHelper.joinQuoted(searchcriteria.getColumns()));
            stringbuilder.append(")");
        }
        if (searchcriteria.getSelectedFields().size() > 0)
        {
            ArrayList bouquets = new ArrayList();
            for (String s : searchcriteria.getSelectedFields())
            {
                ServiceBouquet bouquet = EpgController.getOrCreateInstance(epgdatabasehelper.context).findBouquetById(s);
                // Ids that no bouquet lookup resolves are skipped.
                if (bouquet != null)
                {
                    bouquets.add(bouquet.title4);
                }
            }
            // If none of the selected ids resolve, no bouquet condition is added at all, so the
            // search is not limited to any bouquet.
            if (bouquets.size() > 0)
            {
                stringbuilder.append(" AND ");
                stringbuilder.append("bouquet");
                stringbuilder.append(" IN (");
                stringbuilder.append(EpgDatabaseHelper.joinQuoted(bouquets));
                stringbuilder.append(")");
            }
        }
        // This group's text rules must all match with LIKE, and they are joined with AND. Type
        // codes 0, 1 and 2 select title, extended description and description. Type 3 rules are
        // collected and added afterwards as one OR group.
        if (searchcriteria.getExcludeRules().size() > 0)
        {
            stringbuilder.append(" AND (");
            ArrayList<FilterRule> weekdayRules = new ArrayList<>();
            int i = 0;
            for (FilterRule filterrule : searchcriteria.getExcludeRules())
            {
                // i counts only the text rules already written, so a type 3 rule never causes a
                // stray " AND ".
                if (i > 0 && filterrule.getTypeCode() != 3)
                {
                    stringbuilder.append(" AND ");
                }
                if (filterrule.getTypeCode() == 0)
                {
                    stringbuilder.append("title");
                    stringbuilder.append(" LIKE \"%");
                    stringbuilder.append(EpgDatabaseHelper.escapeSqlString(filterrule.getValue()));
                    stringbuilder.append("%\"");
                    i++;
                } else
                if (filterrule.getTypeCode() == 1)
                {
                    stringbuilder.append("description_extended");
                    stringbuilder.append(" LIKE \"%");
                    stringbuilder.append(EpgDatabaseHelper.escapeSqlString(filterrule.getValue()));
                    stringbuilder.append("%\"");
                    i++;
                } else
                if (filterrule.getTypeCode() == 2)
                {
                    stringbuilder.append("description");
                    stringbuilder.append(" LIKE \"%");
                    stringbuilder.append(EpgDatabaseHelper.escapeSqlString(filterrule.getValue()));
                    stringbuilder.append("%\"");
                    i++;
                } else
                if (filterrule.getTypeCode() == 3)
                {
                    // Weekday rules are combined with OR below
                    weekdayRules.add(filterrule);
                }
            }
            // With text rules present, the weekday alternatives get their own parentheses so their
            // ORs don't bind to the preceding ANDs.
            if (weekdayRules.size() > 0)
            {
                if (i > 0)
                {
                    stringbuilder.append(" AND (");
                }
                int j = 0;
                for (FilterRule filterrule1 : weekdayRules)
                {
                    if (j > 0)
                    {
                        stringbuilder.append(" OR ");
                    }
                    String s3 = EpgDatabaseHelper.buildWeekdayFilter(filterrule1.getValue());
                    // An empty weekday filter becomes an always-true term, which keeps the OR list
                    // well formed.
                    if (s3 != null && s3.trim().length() > 0)
                    {
                        stringbuilder.append(s3);
                    } else
                    {
                        stringbuilder.append("1==1 ");
                    }
                    j++;
                }
                if (i > 0)
                {
                    stringbuilder.append(")");
                }
            }
            // If no rule wrote anything, the group ends up as " AND ( )", and the replace before
            // the query removes it.
            stringbuilder.append(" )");
        }
        // This group turns each rule into a NOT condition, NOT LIKE for type codes 0 to 2 and NOT
        // of the weekday filter for type 3, and joins them with AND.
        if (searchcriteria.getIncludeRules().size() > 0)
        {
            stringbuilder.append(" AND (");
            int k = 0;
            for (FilterRule filterrule2 : searchcriteria.getIncludeRules())
            {
                // k increases for every rule, including unknown type codes, so a separator is
                // written even when the previous rule added no text.
                if (k > 0)
                {
                    stringbuilder.append(" AND ");
                }
                if (filterrule2.getTypeCode() == 0)
                {
                    stringbuilder.append("title");
                    stringbuilder.append(" NOT LIKE \"%");
                    stringbuilder.append(EpgDatabaseHelper.escapeSqlString(filterrule2.getValue()));
                    stringbuilder.append("%\"");
                } else
                if (filterrule2.getTypeCode() == 1)
                {
                    stringbuilder.append("description_extended");
                    stringbuilder.append(" NOT LIKE \"%");
                    stringbuilder.append(EpgDatabaseHelper.escapeSqlString(filterrule2.getValue()));
                    stringbuilder.append("%\"");
                } else
                if (filterrule2.getTypeCode() == 2)
                {
                    stringbuilder.append("description");
                    stringbuilder.append(" NOT LIKE \"%");
                    stringbuilder.append(EpgDatabaseHelper.escapeSqlString(filterrule2.getValue()));
                    stringbuilder.append("%\"");
                } else
                if (filterrule2.getTypeCode() == 3)
                {
                    String s4 = EpgDatabaseHelper.buildWeekdayFilter(filterrule2.getValue());
                    if (s4 != null && s4.trim().length() > 0)
                    {
                        stringbuilder.append(" NOT ").append(s4).append(" ");
                    } else
                    {
                        // An empty weekday filter adds an always-true term instead of a negated
                        // one.
                        stringbuilder.append("1==1 ");
                    }
                }
                k++;
            }
            stringbuilder.append(" )");
        }
        // Only events that haven't started yet are listed; this uses the local timestamp format,
        // while the end-time check above uses getTimestampFormat.
        String s5 = EpgDatabaseHelper.getTimestampFormatLocal().format(new Date());
        stringbuilder.append(" AND start > \"");
        stringbuilder.append(s5);
        stringbuilder.append("\" ");
        String groupBy;
        // offset 1 keeps one row per service and description pair, offset 2 collapses repeats
        // across all services, and any other value keeps one row per event id.
        if (searchcriteria.offset == 1)
        {
            groupBy = "serviceref,description,description_extended";
        } else
        if (searchcriteria.offset == 2)
        {
            groupBy = "description,description_extended";
        } else
        {
            groupBy = "eventid";
        }
        // Appended last, after all criteria clauses, so the suffix applies to the whole condition.
        stringbuilder.append(epgdatabasehelper.buildSelectionSuffix(false));
        // The same replaced string is logged and then queried, so the log shows exactly the WHERE
        // clause that runs; results are ordered by title, then start.
        EpgController.log((new StringBuilder("Autotimer preview SQL: ")).append(stringbuilder.toString().replace("AND ( )", "")).append(" Group By: ").append(groupBy).toString(), false, false, false);
        return epgdatabasehelper.database.query("events", null, stringbuilder.toString().replace("AND ( )", ""), null, groupBy, null, "title,start");
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        // The base binding runs first; the fields below then override the row's text and buttons.
        super.bindView(view, context, cursor);
        EventSearchViewHolder holder = (EventSearchViewHolder)getViewHolder(cursor, view);
        // The event is built from the row before anything is bound, because both the selection
        // background and the timer button need it.
        EpgEvent epgevent = createEvent(cursor, holder);
        updateSelectionBackground(view, epgevent);
        holder.titleLabel.setText(cursor.getString(holder.titleIndex));
        try
        {
            // The label reads as the formatted date, the start time, " - ", the end time, then the
            // o'clock string; a parse failure in either start or end shows the unknown string
            // instead.
            Date date = parseStartTime(cursor.getString(holder.startIndex));
            holder.timeLabel.setText(EpgController.getOrCreateInstance(context).formatDate(date, false) + " " + EpgDatabaseHelper.getTimeFormat().format(date) + " - "
                    + EpgDatabaseHelper.getTimeFormat().format(parseStartTime(cursor.getString(holder.endIndex))) + " " + context.getString(R.string.oclock));
        }
        catch (ParseException parseexception)
        {
            holder.timeLabel.setText(R.string.unknown);
        }
        bindEventViewsSimple(cursor.getString(holder.serviceRefIndex), cursor.getString(holder.serviceNameIndex), holder.logoImageButton, holder.logoButton, cursor.getPosition(), false, holder.channelNameLabel, showChannelNumber, showChannelName, -1, atLeastAndroidN);
        // The placeholder fills the timer button's space when setupTimerButton reports that no
        // timer button is shown.
        boolean hasTimer = setupTimerButton(holder.timerButton, epgevent, cursor.getInt(holder.timerIndex), false);
        holder.placeholderView.setVisibility(!hasTimer ? View.VISIBLE : View.GONE);
        // Short and extended descriptions are joined and cut to 200 characters.
        holder.descriptionLabel.setText(EpgController.joinAndTruncate(cursor.getString(holder.descriptionIndex), cursor.getString(holder.extendedDescriptionIndex), 200));
    }

    @Override
    public final void reload(int i)
    {
    	// The position is saved before reloading so that the new task's onPostExecute can restore
    	// it under the same filter key; the int argument isn't used.
    	if (this.actionListener != null)
        {
        	ContentFragment.savePosition((ListView) listView, this.currentFilter);
        }    	
        (new PreviewTask(this, context)).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool(), new Void[0]);
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, RowHolder rowholder)
    {
        // A fresh event is built for each call; parent is cleared and fields come straight from
        // the cached column indices.
        EpgEvent epgevent = new EpgEvent();
        rowholder = (EventSearchViewHolder)rowholder;
        epgevent.sourceId = cursor.getString(((EventSearchViewHolder) (rowholder)).currentTimeIndex);
        epgevent.setTitle(cursor.getString(((EventSearchViewHolder) (rowholder)).titleIndex));
        epgevent.setShortDescription(cursor.getString(((EventSearchViewHolder) (rowholder)).descriptionIndex));
        epgevent.setLongDescription(cursor.getString(((EventSearchViewHolder) (rowholder)).extendedDescriptionIndex));
        epgevent.id = cursor.getString(((EventSearchViewHolder) (rowholder)).eventIdIndex);
        epgevent.parent = null;
        epgevent.setName(cursor.getString(((EventSearchViewHolder) (rowholder)).serviceNameIndex));
        epgevent.setReference(cursor.getString(((EventSearchViewHolder) (rowholder)).serviceRefIndex));
        // If start or end fails to parse, that field is left unset and the event is still
        // returned.
        try
        {
            epgevent.setStart(parseStartTime(cursor.getString(((EventSearchViewHolder) (rowholder)).startIndex)));
        }
        catch (ParseException parseexception) { }
        epgevent.setDurationMinutes(cursor.getString(((EventSearchViewHolder) (rowholder)).durationIndex));
        try
        {
            epgevent.setEnd(parseStartTime(cursor.getString(((EventSearchViewHolder) (rowholder)).endIndex)));
        }
        catch (ParseException parseexception1) { }
        return epgevent;
    }

    @Override
    public final RowHolder createViewHolder(Cursor cursor, View view)
    {
        EventSearchViewHolder eventsearchviewholder = new EventSearchViewHolder();
        // With a null view only the column indices are filled, which is enough for createEvent.
        if (view != null)
        {
            eventsearchviewholder.titleLabel = (TextView)view.findViewById(R.id.eventNameLabel);
            eventsearchviewholder.channelNameLabel = (TextView)view.findViewById(R.id.channelName);
            eventsearchviewholder.timeLabel = (TextView)view.findViewById(R.id.eventTimeLabel);
            eventsearchviewholder.descriptionLabel = (TextView)view.findViewById(R.id.eventAfterlabel);
            TextView textview = (TextView)view.findViewById(R.id.eventDateLabel);
            eventsearchviewholder.logoImageButton = (ImageButton)view.findViewById(R.id.imageButtonLogo);
            eventsearchviewholder.logoButton = (Button)view.findViewById(R.id.buttonLogo);
            eventsearchviewholder.timerButton = (ImageButton)view.findViewById(R.id.imageButtonTimer);
            eventsearchviewholder.placeholderView = view.findViewById(R.id.placeHolderView);
        }
        // Each lookup throws if the query result lacks the column; the select-all queries in
        // getCursorData always include them.
        eventsearchviewholder.titleIndex = cursor.getColumnIndexOrThrow("title");
        eventsearchviewholder.startIndex = cursor.getColumnIndexOrThrow("start");
        eventsearchviewholder.endIndex = cursor.getColumnIndexOrThrow("end");
        eventsearchviewholder.durationIndex = cursor.getColumnIndexOrThrow("duration");
        eventsearchviewholder.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        eventsearchviewholder.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
        eventsearchviewholder.descriptionIndex = cursor.getColumnIndexOrThrow("description");
        eventsearchviewholder.extendedDescriptionIndex = cursor.getColumnIndexOrThrow("description_extended");
        eventsearchviewholder.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
        eventsearchviewholder.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
        eventsearchviewholder.movieIndex = cursor.getColumnIndexOrThrow("movie");
        eventsearchviewholder.timerIndex = cursor.getColumnIndexOrThrow("timer");
        return eventsearchviewholder;
    }

    @Override
    public final boolean toggleSelection(View view, EpgEvent epgevent)
    {
        // Always returns false and leaves the view unchanged.
        return false;
    }

}
