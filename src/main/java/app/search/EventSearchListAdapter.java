/*
 * Shows the events found for one search query as list rows. The constructor reads display
 * preferences and, only when a query is given, starts LoadEventSearchTask, which runs the sorted
 * query on the controller's thread pool. The task's onPostExecute runs on the UI thread: it swaps
 * in the new cursor, clears the adapter's loadTask, restores a saved scroll position and shows or
 * hides the empty-list hint. refresh saves the current position first and then starts the same
 * task again. For each row, createViewHolder looks up widgets and column indices by name,
 * createEvent copies the row into an EpgEvent, and bindView fills labels, picon, timer and movie
 * buttons and click listeners from both.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.AdapterCallback;
import app.decor.BaseEventAdapter;
import app.search.ItemLongClickListener;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Date;

/**
 * Cursor adapter for search result list.
 */
public final class EventSearchListAdapter extends BaseEventAdapter {

  /**
   * Loads the search results off the UI thread and hands the cursor to the adapter. doInBackground
   * returns nothing, so the cursor is kept in a field for onPostExecute to pick up.
   */
  public static final class LoadEventSearchTask extends AsyncTask<Object, Void, Void> {

    public final Context context;
    public final EventSearchListAdapter adapter;

    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread.
     * AsyncTask runs those two calls in that order, so no extra locking is used.
     */
    public Cursor cursor;

    public LoadEventSearchTask(EventSearchListAdapter adapter, Context context) {
      this.context = context;
      this.adapter = adapter;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Void doInBackground(Object... params) {
      // Runs the adapter's database query for its search request. A null result skips the count
      // report here and leaves the list untouched in onPostExecute.
      this.cursor = adapter.getCursorData();
      if (this.cursor != null) {
        // Reports the number of matching rows to the controller under the search-count key.
        EpgController.getOrCreateInstance(context).runTask(this.cursor.getCount(),
            "EPG_SEARCHREQUEST_COUNT");
      }

      return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onPostExecute(Void params) {
      EventSearchListAdapter eventListAdapter = this.adapter;
      Cursor cursor = this.cursor;
      // The pending-task reference is cleared before anything else, even when the query returned
      // null.
      eventListAdapter.loadTask = null;

      if (cursor != null) {
        // CursorAdapter.changeCursor swaps in the new cursor and closes the old one, so every row
        // is rebound from the fresh query.
        eventListAdapter.changeCursor(cursor);

        // Restore previous list position on the view
        int pos = eventListAdapter.actionListener.getPosition(eventListAdapter.listView.getId(),
            eventListAdapter.currentFilter);

        // A negative position means nothing was saved for this list id and filter key, and the
        // list keeps its current scroll.
        if (pos >= 0) {
          ((ListView) eventListAdapter.listView).setSelectionFromTop(pos, 0);
          eventListAdapter.actionListener.updateRefreshForView((ListView) eventListAdapter.listView);
        }

        TextView textView = eventListAdapter.getTextView();
        // If the base class has no hint view, the hint is looked up in the empty-state layout
        // passed to the constructor. If both are missing, the hint step is skipped.
        if (textView == null && eventListAdapter.emptyStateView != null) {
          textView = (TextView) eventListAdapter.emptyStateView.findViewById(R.id.textViewSearchRequestEmpty);
        }

        // Show the hint text on an empty list, hide it otherwise
        if (textView != null) {
          // With zero matches the no-data text is shown. One or more rows hide the hint with GONE,
          // so it takes no layout space.
          if (cursor.getCount() == 0) {
            textView.setText(this.adapter.activity.getString(R.string.sr_nodata));
            textView.setVisibility(View.VISIBLE);
          } else {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  /**
   * Picon size.
   */
  public final Integer piconSize;
  /**
   * Read once from preferences in the constructor. Changing the setting only takes effect in a new
   * adapter.
   */
  public final boolean showChannelName;
  public final boolean showChannelNumber;
  /**
   * Set to true in the constructor, so toggleSelection always forwards to the base class.
   */
  public final boolean clickEnabled;
  /**
   * Set to false in the constructor. bindView passes its negation to bindEventViewsSimple.
   */
  public final boolean showBackground;
  /**
   * Holds the first constructor argument, context2, and is used for the prev/next labels.
   */
  public final Context context3;
  /**
   * Optional layout holding the empty-list hint. It may be null.
   */
  public final View emptyStateView;
  /**
   * Query whose events this adapter lists. When it is null, the constructor starts no load.
   */
  public final SearchQuery searchRequest;

  /**
   * Passes the row layout and listener arguments to the base class. It then sets the filter key
   * that scroll positions are saved under and reads the picon and channel-label preferences. Only
   * a non-null query starts the first load.
   */
  public EventSearchListAdapter(Activity context2, String[] from, int[] to, Activity context3,
      ContentFragment actionListener, View layout, SearchQuery searchRequest, String currentFilter,
      AdapterCallback actionListener2, int page, int maxChannels, View emptyStateView) {
    super(context2, R.layout.listitem_event_search, from, to, context3, actionListener, layout, actionListener2, page);
    this.currentFilter = currentFilter;
    this.context3 = context2;
    this.emptyStateView = emptyStateView;
    this.searchRequest = searchRequest;
    this.clickEnabled = true;
    this.showBackground = false;
    this.piconSize = PreferencesManager.init(context2).getInteger(0, "picon_size");
    this.showChannelName = PreferencesManager.init(context2).getBoolean2("show_channel_name", false);
    this.showChannelNumber = PreferencesManager.init(context2).getBoolean2("show_channel_number", false);

    if (searchRequest != null) {
      layout.getId();

      // Execute an async task to load the events of the search request
      this.loadTask = new LoadEventSearchTask(this, this.context);
      // executeOnExecutor runs the task on the controller's pool instead of AsyncTask's default
      // serial executor.
      this.loadTask.executeOnExecutor(EpgController.getOrCreateInstance(this.context).getThreadPool());
    }
  }

  @Override
  public Cursor getCursorData() {
    // Called on the task's worker thread. The sort order comes from a static field on
    // SearchRequestDetailFragment, so changing that field affects the next load of every results
    // page.
    return EpgController.getOrCreateInstance(this.context).database.queryEventsSorted(this.searchRequest,
        SearchRequestDetailFragment.sortOrder, false);
  }

  @Override
  public boolean isMultiSelectMode() {
    // Always true, so the base class treats rows as selectable in multi-select mode.
    return true;
  }

  @Override
  public boolean toggleSelection(View v, EpgEvent item) {
    // clickEnabled is always true here, so this branch always runs and the method reports the
    // toggle as handled.
    if (this.clickEnabled) {
      super.toggleSelection(v, item);
      return true;
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * @see android.widget.CursorAdapter#bindView(android.view.View,
   * android.content.Context, android.database.Cursor)
   */
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    super.bindView(view, context, cursor);

    // The holder carries the column indices. createEvent then copies the current row into a new
    // EpgEvent, which the listeners below capture for this row only.
    EventSearchViewHolder holder = (EventSearchViewHolder) this.getViewHolder(cursor, view);
    EpgEvent item = this.createEvent(cursor, holder);

    view.setOnClickListener(new ItemClickListener(this, item));
    view.setOnLongClickListener(new ItemLongClickListener(this, item));
    updateSelectionBackground(view, item);

    // Update alternate background
    if (holder.layoutLeft != null) {
      // A picon background value of 1 gives the light color and 2 the dark one. Any other value
      // leaves the row's background color as it already was.
      if (this.piconBackground == 1) {
        holder.layoutLeft.setBackgroundColor(this.piconBackground == 1 ? this.piconBackgroundLight : this.piconBackground == 2 ? this.piconBackgroundDark : Color.TRANSPARENT);
      } else if (this.piconBackground == 2) {
        holder.layoutLeft.setBackgroundColor(this.piconBackground == 1 ? this.piconBackgroundLight : this.piconBackground == 2 ? this.piconBackgroundDark : Color.TRANSPARENT);
      }
    }

    // Event title
    holder.nameLabel.setText(cursor.getString(holder.titleColumn));

    // Event time
    try {
      // Start and end are both parsed before any text is built. The label is the controller's date
      // text, the start time, a dash, the end time and the o'clock suffix, joined by spaces. If
      // either value fails to parse, the unknown string is shown instead.
      Date start = parseStartTime(cursor.getString(holder.startColumn));
      Date end = parseStartTime(cursor.getString(holder.endColumn));
      String dateString = EpgController.getOrCreateInstance(context).formatDate(start, false) + " "
          + EpgDatabaseHelper.getTimeFormat().format(start) + " - " + EpgDatabaseHelper.getTimeFormat().format(end)
          + " " + context.getString(R.string.oclock);
      holder.timeLabel.setText(dateString);

    } catch (ParseException e) {
      holder.timeLabel.setText(R.string.unknown);
    }

    // Channel logo and name
    bindEventViewsSimple(cursor.getString(holder.serviceRefColumn),
        cursor.getString(holder.serviceNameColumn), holder.logoImage, holder.logoButton, cursor.getPosition(),
        !this.showBackground, holder.channelLabel, this.showChannelNumber, this.showChannelName, this.piconSize, atLeastAndroidN);
    // A movie column value of exactly 1 marks a movie. For the timer button, hasMovie also needs
    // the showMovies setting, while the movie button below uses the raw column value.
    Integer movieValue = cursor.getInt(holder.movieColumn);
    boolean hasMovie = movieValue != null && movieValue == 1;

    hasMovie = this.showMovies && hasMovie;

    // Timer icon
    boolean hideTimer = setupTimerButton(holder.timerButton, item, cursor.getInt(holder.timerColumn), hasMovie);
    // The placeholder view is hidden when setupTimerButton returns true and shown when it returns
    // false.
    holder.placeHolder.setVisibility(hideTimer ? View.GONE : View.VISIBLE);

    // Movie icon
    setupMovieButton(holder.movieButton, movieValue != null && movieValue == 1, item);

    // Description
    holder.afterLabel.setText(EpgController.joinAndTruncate(cursor.getString(holder.descriptionColumn),
        cursor.getString(holder.descriptionExtColumn), 200));

  }

  /**
   * The scroll position is saved under the list view and filter key before the reload, so the new
   * task's onPostExecute can restore it.
   */
  @Override
  public void refresh(int id) {
    // Save position of list to bundle state
    this.actionListener.savePosition((ListView) this.listView, this.currentFilter);

    // Execute an async task to load the events of the search request
    this.loadTask = new LoadEventSearchTask(this, this.context);
    this.loadTask.executeOnExecutor(EpgController.getOrCreateInstance(this.context).getThreadPool());
  }

  @Override
  public EpgEvent createEvent(Cursor cursor, RowHolder rowHolder) {
    EpgEvent item = new EpgEvent();

    EventSearchViewHolder holder = (EventSearchViewHolder) rowHolder;
      item.sourceId = cursor.getString(holder.currentTimeColumn);

    item.setTitle(cursor.getString(holder.titleColumn));
    item.setShortDescription(cursor.getString(holder.descriptionColumn));
    item.setLongDescription(cursor.getString(holder.descriptionExtColumn));
    item.id = cursor.getString(holder.eventIdColumn);
    item.parent = null;

    item.setName(cursor.getString(holder.serviceNameColumn));
    item.setReference(cursor.getString(holder.serviceRefColumn));

    // A start or end that fails to parse is left unset, and the event is still returned with its
    // other fields filled.
    try {
      item.setStart(parseStartTime(cursor.getString(holder.startColumn)));
    } catch (ParseException e) {
      // Ignore
    }

    // The duration is handed over as the raw column string.
    item.setDurationMinutes(cursor.getString(holder.durationColumn));

    try {
      item.setEnd(parseStartTime(cursor.getString(holder.endColumn)));
    } catch (ParseException e) {
      // Ignore
    }

    // Set last, after title, descriptions, ids, channel and times are in place, so computeHash
    // sees the filled event.
    item.setProgress(item.computeHash());

    return item;
  }

  @Override
  public RowHolder createViewHolder(Cursor cursor, View view) {
    // With a null view, only the column indices are filled. getColumnIndexOrThrow throws
    // IllegalArgumentException if the cursor lacks any of the twelve named columns, so the query
    // must return all of them.
    EventSearchViewHolder holder = new EventSearchViewHolder();

    if (view != null) {
      holder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
      holder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
      holder.afterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);

      @SuppressWarnings("unused")
      TextView dateLabel = (TextView) view.findViewById(R.id.eventDateLabel);
      holder.movieButton = (ImageButton) view.findViewById(R.id.imageButtonMovieMini);
      holder.logoImage = (ImageButton) view.findViewById(R.id.imageButtonLogo);
      holder.logoButton = (Button) view.findViewById(R.id.buttonLogo);
      holder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);

      holder.layoutLeft = (LinearLayout) view.findViewById(R.id.layoutLeft);
      holder.placeHolder = view.findViewById(R.id.placeHolderView);
    }

    // Define column index

    holder.titleColumn = cursor.getColumnIndexOrThrow("title");
    holder.startColumn = cursor.getColumnIndexOrThrow("start");
    holder.endColumn = cursor.getColumnIndexOrThrow("end");
    holder.durationColumn = cursor.getColumnIndexOrThrow("duration");
    holder.serviceRefColumn = cursor.getColumnIndexOrThrow("serviceref");
    holder.serviceNameColumn = cursor.getColumnIndexOrThrow("servicename");
    holder.descriptionColumn = cursor.getColumnIndexOrThrow("description");
    holder.descriptionExtColumn = cursor.getColumnIndexOrThrow("description_extended");
    holder.currentTimeColumn = cursor.getColumnIndexOrThrow("currenttime");

    holder.eventIdColumn = cursor.getColumnIndexOrThrow("eventid");
    holder.movieColumn = cursor.getColumnIndexOrThrow("movie");
    holder.timerColumn = cursor.getColumnIndexOrThrow("timer");

    return holder;
  }

  /*
   * (non-Javadoc)
   * @see app.decor.BaseEventAdapter#onSelectionChanged(int)
   */
  @Override
  public void onSelectionChanged(int count) {
  }

  /*
   * (non-Javadoc)
   * @see app.decor.BaseEventAdapter#getPrevLabel()
   */
  @Override
  public String getPrevLabel() {
    // context3 holds the Activity given as the first constructor argument.
    return this.context3.getString(R.string.prev_event);
  }

  /*
   * (non-Javadoc)
   * @see app.decor.BaseEventAdapter#getNextLabel()
   */
  @Override
  public String getNextLabel() {
    return this.context3.getString(R.string.next_event);
  }

}
