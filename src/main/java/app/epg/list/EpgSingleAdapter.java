/*
 * Binds rows of an EPG event cursor to list rows, styling each row by the filter index held in
 * EpgSingleFragment.selectedIndex. LoadCursorTask queries the cursor off the UI thread through
 * getCursorData and hands it to changeCursor. bindView then fills each row using column indices
 * that createViewHolder caches once per row holder. A row titled "*****" is a placeholder: instead
 * of event data it shows a refresh button for its service. currentDate is reset on every reload,
 * so the running check and the progress bars of one load all measure against the same instant.
 */
package app.epg.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import org.apache.commons.lang3.time.DateUtils;
import app.decor.BaseEventAdapter;
import app.search.ItemClickListener;
import app.search.ItemLongClickListener;
import app.decor.RefreshButtonListener;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.DataUpdateTask;
import app.tasks.TaskManager;

/**
 * List adapter to show events of a specified channel.
 */
public final class EpgSingleAdapter extends BaseEventAdapter {

  /**
   * Service whose events are queried; may be null, in which case bindView shows each row's service
   * name column instead of the description and createEvent leaves the event's name and reference
   * unset.
   */
  public final ServiceEntry service;

  public final ServiceBouquet bouquet;

  /**
   * Assigned null in the constructor and final, so the empty-text step in onPostExecute does not
   * run for this adapter.
   */
  public final TextView emptyLabel;

  public final Context context2;

  /**
   * Read once from "check_show_progress" (default true); when false, no row shows a progress bar.
   */
  public final boolean showProgress;

  /**
   * Localised suffix written after a formatted start time; the constructor adds a trailing space
   * when it is non-empty.
   */
  public String timeSuffix;

  /**
   * Reference instant for the running test and the elapsed-minutes progress; reset in the
   * constructor, getCursorData and refreshCursor.
   */
  public Date currentDate;

  /**
   * Prime time as minutes after midnight; the default 20 * 60 + 15 = 1215 is 20:15, replaced when
   * a "prime_time" preference is set.
   */
  public int primeTimeMinutes = 20 * 60 + 15;

  public boolean showDayLabel;

  /**
   * Constructor to create a new {@link EpgSingleAdapter}.
   *
   * @param context   current context
   * @param str       list of strings to show
   * @param ints      list of integers to show
   * @param view      current activity
   * @param service   current service
   * @param bouquet   current bouquet
   * @param fragment  owning fragment
   */
  public EpgSingleAdapter(Activity context, String[] str, int[] ints, Activity view,
      ServiceEntry service, ServiceBouquet bouquet, ContentFragment fragment) {
    super(context, R.layout.listitem_event_single, str, ints, view, fragment, null, null, 0);

    this.showDayLabel = false;
    // Key under which refreshCursor saves the list scroll position and onPostExecute restores it.
    this.currentFilter = "EPGSingleForTimeline";

    this.service = service;
    this.bouquet = bouquet;

    this.emptyLabel = null;

    this.context2 = context;
    this.timeSuffix = this.context2.getString(R.string.oclock);

    // Only a non-empty suffix gets a separating space, so an empty one leaves no stray blank after
    // the time.
    if (this.timeSuffix.length() != 0) {
      this.timeSuffix = this.timeSuffix + " ";
    }

    this.showProgress = PreferencesManager.init(context).getBoolean2("check_show_progress", true);

    this.currentDate = new Date();

    // Stored as epoch milliseconds, of which only the local hour and minute are kept; a value
    // falling at 21:30 gives 21 * 60 + 30 = 1290. A value of 0 or less keeps 1215.
    final long primeTimeSetting=PreferencesManager.init(context).getLong2("prime_time",0);
    if(primeTimeSetting>0){
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(primeTimeSetting);
        primeTimeMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
  }

  /**
   * Highlights an event only under filter index 0 and only when it spans primeTimeMinutes: it
   * starts at or before that minute, and either ends after it or ends in an earlier hour than it
   * began, which means it runs past midnight. With 1215, 20:00–21:00 qualifies (1200 ≤ 1215, 1260
   * > 1215), 19:00–00:30 qualifies through the midnight clause, and 21:00–22:00 does not. In every
   * other case it returns null.
   */
  @Override
  public final Drawable getItemBackground(EpgEvent data) {
    boolean primeTime = false;
    if (data != null) {
      Date startTime = data.start;
      Date endTime = data.end;

      if (startTime != null && endTime != null) {
        if (startTime.getHours() * 60 + startTime.getMinutes() <= primeTimeMinutes
          && (endTime.getHours() * 60 + endTime.getMinutes() > primeTimeMinutes || endTime.getHours() < startTime.getHours())) {
          primeTime = true;
        }
      }

      if (primeTime && EpgSingleFragment.selectedIndex == 0) {
        return EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.list_prime);
      }
    }

    return null;
  }

  /**
   * Runs on the background thread of LoadCursorTask. Filter index i becomes three flags (i > 0, i
   * > 1, i == 2): 0 gives all false, 1 gives true, false, false, 2 gives all true, and 3 or 4 give
   * true, true, false. Resetting currentDate here ties the running check to the time of the query.
   */
  @Override
  public final Cursor getCursorData() {
    this.currentDate = new Date();

    return EpgController
        .getOrCreateInstance(this.context)
        .database
        .getEventsCursor(this.service, this.bouquet, EpgSingleFragment.selectedIndex > 0,
            EpgSingleFragment.selectedIndex > 1, EpgSingleFragment.selectedIndex == 2, false, false);
  }

  @Override
  public final void bindView(View view, Context context, Cursor cursor) {
    super.bindView(view, context, cursor);
    String txtDuration = "";

    String txtDescription = "";

    RowViewHolder viewHolder = (RowViewHolder) getViewHolder(cursor, view);

    // Create event
    EpgEvent data = createEvent(cursor, viewHolder);

    String title = cursor.getString(viewHolder.titleIndex);

    if (title == null) {
      title = "";
    }

    // True for real events and false for the "*****" placeholder row, which has no EPG data and
    // takes the refresh-button branch below; a null title has already become "".
    boolean dummyDataPresent = !"*****".equals(title);

    // The TV layout has no tableLayoutLeft, so a null leftTable selects the TV branches throughout
    // this method.
    boolean isTvMode = viewHolder.leftTable == null;

    if (!dummyDataPresent) // Dummy event - no EPG data
    {
      viewHolder.dateLabel.setText("");

      if (viewHolder.timeLabel != null)
        viewHolder.timeLabel.setText("");

      viewHolder.detailsLabel.setText(R.string.waiting_on_update);

      viewHolder.movieButton.setVisibility(View.GONE);

      viewHolder.nameLabel.setText(R.string.no_epg_data_dummy);

      // The placeholder's service reference is resolved to a ServiceEntry so the refresh button
      // can request data for that service.
      String sRef = cursor.getString(viewHolder.serviceRefIndex);

      ImageButton timerImageButton = viewHolder.timerButton;

      Activity act = this.activity;

      Context ctx = this.context;

      ServiceEntry serviceEntry = EpgController.getOrCreateInstance(ctx)
          .findServiceByName(null, sRef);
      if (timerImageButton != null) {
        timerImageButton.setVisibility(View.VISIBLE);
        // On placeholder rows the timer button is reused as a themed refresh icon;
        // RefreshButtonListener receives the looked-up entry as found.
        timerImageButton.setImageDrawable(EpgController
            .getOrCreateInstance(this.context)
            .getThemeDrawable(R.attr.icon_actionbar_refresh));
        timerImageButton.setColorFilter(EpgController.getOrCreateInstance(this.context)
            .getThemeColor(R.attr.colorListIconTimer));
        timerImageButton.setOnClickListener(new RefreshButtonListener(act, serviceEntry));
        timerImageButton.setVisibility(View.VISIBLE);
      }

      // Drops any click listener the recycled view still holds from an earlier event.
      view.setOnClickListener(null);

      updateSelectionBackground(view, data);

      // Placeholder rows leave here, so they skip the date, progress and day-label handling below.
      return;
    }

    // Filter index 3 hides the left time/date column (or, in TV mode, the date label); every other
    // index shows it again, which is needed because rows are recycled.
    if (EpgSingleFragment.selectedIndex != 3) {
      if (!isTvMode)
        viewHolder.leftTable.setVisibility(View.VISIBLE);
      else
        viewHolder.dateLabel.setVisibility(View.VISIBLE);
    } else {
      if (!isTvMode)
        viewHolder.leftTable.setVisibility(View.GONE);
      else
        viewHolder.dateLabel.setVisibility(View.GONE);
    }

    viewHolder.nameLabel.setText(title);

    // TV mode allows 1500 characters of the joined short and extended description; the list layout
    // allows 300.
    int trimDescriptionSize = 300;
    if (isTvMode)
      trimDescriptionSize = 1500;

    // Parse description text
    txtDescription =
        EpgController.joinAndTruncate(cursor.getString(viewHolder.descriptionIndex),
            cursor.getString(viewHolder.extendedDescriptionIndex), trimDescriptionSize);

    if (txtDescription.length() == 0)
      txtDescription = context.getString(R.string.no_desc);

    // Without a service, the details line names the service the event belongs to instead of
    // describing it.
    if (this.service == null)
      viewHolder.detailsLabel.setText(cursor.getString(viewHolder.serviceNameIndex));
    else
      viewHolder.detailsLabel.setText(txtDescription);

    // Set date label

    try {
      String parseText = cursor.getString(viewHolder.startIndex);

      // Start and end are stored as text in the database timestamp pattern; a ParseException skips
      // progress and day labels and blanks the time labels in the catch below.
      Date date =
          DateUtils.parseDate(parseText, EpgDatabaseHelper.getTimestampFormat().getPattern());

      parseText = cursor.getString(viewHolder.endIndex);

      Date dateEnd =
          DateUtils.parseDate(parseText, EpgDatabaseHelper.getTimestampFormat().getPattern());

      // Start time in the time format followed by timeSuffix. TV mode appends the formatted date
      // to this same label, while the list layout splits time and date across two labels.
      String dateDesc = EpgDatabaseHelper.getTimeFormat().format(date) + " " + this.timeSuffix;

      if (isTvMode) {
        viewHolder.dateLabel.setText(dateDesc
            + EpgController.getOrCreateInstance(context).formatDate(date, false, false, false,
            true, false));
      } else {
        viewHolder.timeLabel.setText(dateDesc);

        viewHolder.dateLabel.setText(EpgController.getOrCreateInstance(context).formatDate(
            date, true, false, true, false, false));
      }

      // The event has started and not yet ended
      boolean isRunning = this.showProgress
          && (date.before(this.currentDate) || date.getTime() == this.currentDate.getTime())
          && (dateEnd.after(this.currentDate) || dateEnd.getTime() == this.currentDate.getTime());

      // An event counts as running when showProgress is on and start ≤ currentDate ≤ end,
      // inclusive at both ends; the bar appears only for filter indices 0 and 1. Max is the
      // duration column in minutes and progress is the elapsed minutes: with start 20:15, now
      // 20:45 and duration 90, the bar reads 30 of 90. A non-numeric duration is caught, and the
      // bar keeps its earlier values.
      if (isRunning && EpgSingleFragment.selectedIndex <= 1) {
        txtDuration = cursor.getString(viewHolder.durationIndex);

        if (txtDuration != null) {
          if (dateEnd != null) {
            try {
              viewHolder.progressBar.setMax(Integer.parseInt(txtDuration));

              viewHolder.progressBar
                  .setProgress((int) (this.currentDate.getTime() - date.getTime()) / 1000 / 60);
            } catch (Exception e) {
              // Ignore
            }
          }
        }
        // Visibility is set in both branches so a recycled row never keeps a bar from another
        // event.
        if (!isTvMode)
          viewHolder.progressRow.setVisibility(View.VISIBLE);
        else
          viewHolder.progressBar.setVisibility(View.VISIBLE);

      } else {
        if (!isTvMode)
          viewHolder.progressRow.setVisibility(View.GONE);
        else
          viewHolder.progressBar.setVisibility(View.GONE);
      }

      // Day headers and separators exist only in the list layout and only under filter indices 0
      // and 4; in every other case both are hidden.
      if (!isTvMode) {
        if (EpgSingleFragment.selectedIndex == 0 || EpgSingleFragment.selectedIndex == 4) {
          // A day label goes above this row when the previous row's event crossed into a new day
          // or ended exactly at midnight, so the heading names the day on which this row begins.
          if (previousRowEndsDay(cursor, viewHolder) && date != null) {
            viewHolder.dayLabel.setText(EpgController.getOrCreateInstance(context).formatDate(
                date, false, false, false, false, true));
            viewHolder.dayLabel.setVisibility(View.VISIBLE);
            this.showDayLabel = false;
          } else {
            viewHolder.dayLabel.setVisibility(View.GONE);
          }
          // Date.getDay is the weekday, so an event from 23:00 Monday to 01:00 Tuesday draws a
          // separator below its row; an event ending exactly at 00:00 does too.
          if (date != null && dateEnd != null
              && (date.getDay() != dateEnd.getDay() || (dateEnd.getHours() == 0 && dateEnd.getMinutes() == 0))) {
            viewHolder.daySeparator.setVisibility(View.VISIBLE);
            this.showDayLabel = true;
          } else {
            viewHolder.daySeparator.setVisibility(View.GONE);
          }
        } else {
          viewHolder.dayLabel.setVisibility(View.GONE);
          viewHolder.daySeparator.setVisibility(View.GONE);
        }
      }
    } catch (ParseException pe) {
      // Clearing the labels keeps a recycled row from showing another event's time.
      if (!isTvMode)
        viewHolder.timeLabel.setText("");
      viewHolder.dateLabel.setText("");
    }

    // Check for the event button
    boolean isMovie = cursor.getInt(viewHolder.movieIndex) == 1 && this.showMovies;
    int hasTimer = cursor.getInt(viewHolder.timerIndex);
    setupTimerButton(viewHolder.timerButton, data, hasTimer, isMovie);
    setupMovieButton(viewHolder.movieButton, isMovie, data);
    // New listeners bound to this row's event replace those from the view's previous binding.
    view.setOnClickListener(new ItemClickListener(this, data));
    view.setOnLongClickListener(new ItemLongClickListener(this, data));

    updateSelectionBackground(view, data);

  }


  /**
   * Looks at the row before the cursor's current position and applies the same crossing-midnight
   * test as the separator in bindView, so a separator under one row pairs with a day label on the
   * next. Returns false on the first row, on a failed move, on a placeholder row and on unparsable
   * times. The finally block moves the cursor back, which bindView needs because it keeps reading
   * columns after this call.
   */
  private boolean previousRowEndsDay(Cursor cursor, RowViewHolder viewHolder) {
    int position = cursor.getPosition();
    if (position <= 0 || !cursor.moveToPosition(position - 1)) {
      return false;
    }
    try {
      if ("*****".equals(cursor.getString(viewHolder.titleIndex))) {
        return false;
      }
      String pattern = EpgDatabaseHelper.getTimestampFormat().getPattern();
      Date start = DateUtils.parseDate(cursor.getString(viewHolder.startIndex), pattern);
      Date end = DateUtils.parseDate(cursor.getString(viewHolder.endIndex), pattern);
      return start.getDay() != end.getDay() || (end.getHours() == 0 && end.getMinutes() == 0);
    } catch (ParseException pe) {
      return false;
    } finally {
      cursor.moveToPosition(position);
    }
  }

  /**
   * id is used only in the log line. The scroll position is saved before the load starts so
   * onPostExecute can restore it, and the task is kept in loadTask and run on the controller's
   * thread pool.
   */
  @Override
  public final void refreshCursor(int id) {
    EpgController.log("RefreshCursor EPGSingleListView called for index " + id, false, false, false);
    this.currentDate = new Date();
    this.actionListener.savePosition((ListView) this.listView, this.currentFilter);
    LoadCursorTask task = new LoadCursorTask(this);
    this.loadTask = task;

    task.executeOnExecutor(EpgController.getOrCreateInstance(this.context)
        .getThreadPool(), new Void[0]);
  }

  /**
   * Represents a static class which loads the {@link Cursor} in the background.
   *
   */
  public static final class LoadCursorTask extends AsyncTask<Void, Void, Void> {

    /**
     * Parent adapter.
     */
    public final EpgSingleAdapter owner;

    /**
     * Current cursor.
     */
    public Cursor cursor;

    /**
     * Class constructor.
     *
     * @param parent parent class
     */
    public LoadCursorTask(EpgSingleAdapter parent) {
      this.owner = parent;
    }

    @Override
    public final void onPreExecute() {
      // Do nothing
    }

    @Override
    public final Void doInBackground(Void... arg0) {
      // The query runs off the UI thread; if it returns null, onPostExecute leaves the list
      // unchanged.
      this.cursor = this.owner.getCursorData();

      return null;
    }

    @Override
    public final void onPostExecute(Void arg0) {
      // Cleared first, so loadTask is null once any load finishes, even when no cursor came back.
      this.owner.loadTask = null;

      if (this.cursor != null) {
        this.owner.changeCursor(this.cursor);

        // Restores the position that refreshCursor saved under currentFilter; a negative value
        // means none was saved.
        int position = ContentFragment.getPosition(
            ((ListView) this.owner.listView).getId(), this.owner.currentFilter);

        if (position >= 0) {
          ((ListView) this.owner.listView).setSelectionFromTop(position, 0);
          this.owner.actionListener.updateRefreshForView((ListView) this.owner.listView);
        }

        if (this.owner.emptyLabel != null) {
          this.owner.emptyLabel.setText(this.owner.activity.getString(R.string.no_data_epgsingle));
        }

        EpgController.getOrCreateInstance(this.owner.context2);

        // When autotimerPending is set, a service is present and the query returned no rows, an
        // EPG update task for that service is queued.
        if (EpgController.autotimerPending && this.owner.service != null
            && this.cursor.getCount() == 0) {
          TaskManager.getInstance(this.owner.context2).addTask(
              new DataUpdateTask("EPG Update " + this.owner.service.serviceName2, 5,
                  this.owner.service, false, false, false, true, false));
        }
      }
    }
  }

  @Override
  public final RowHolder createViewHolder(Cursor cursor, View view) {
    // Views are looked up only when a view is given; ids missing from the layout leave their
    // fields null, which bindView uses to detect TV mode.
    RowViewHolder viewHolder = new RowViewHolder();
    if (view != null) {
      viewHolder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
      viewHolder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
      viewHolder.dateLabel = (TextView) view.findViewById(R.id.eventDateLabel);
      viewHolder.detailsLabel = (TextView) view.findViewById(R.id.eventDetailsLabel);
      viewHolder.movieButton = (ImageButton) view.findViewById(R.id.imageButtonMovie);
      viewHolder.timerButton = (ImageButton) view.findViewById(R.id.imageButtonTimer);
      viewHolder.leftTable = (TableLayout) view.findViewById(R.id.tableLayoutLeft);
      viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarEvent);
      viewHolder.progressRow = (TableRow) view.findViewById(R.id.tableRowProgressList);
      viewHolder.daySeparator = view.findViewById(R.id.dayseparator);
      viewHolder.dayLabel = (TextView) view.findViewById(R.id.textviewDay);
    }

    // Fails early if the id column is missing
    cursor.getColumnIndexOrThrow("_id");
    // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so a query
    // lacking any of these columns fails here rather than later in bindView.
    viewHolder.titleIndex = cursor.getColumnIndexOrThrow("title");
    viewHolder.startIndex = cursor.getColumnIndexOrThrow("start");
    viewHolder.endIndex = cursor.getColumnIndexOrThrow("end");
    viewHolder.durationIndex = cursor.getColumnIndexOrThrow("duration");
    viewHolder.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
    viewHolder.descriptionIndex =
        cursor.getColumnIndexOrThrow("description");
    viewHolder.serviceNameIndex =
        cursor.getColumnIndexOrThrow("servicename");
    viewHolder.extendedDescriptionIndex =
        cursor.getColumnIndexOrThrow("description_extended");
    viewHolder.currentTimeIndex =
        cursor.getColumnIndexOrThrow("currenttime");

    viewHolder.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
    viewHolder.movieIndex = cursor.getColumnIndexOrThrow("movie");
    viewHolder.timerIndex = cursor.getColumnIndexOrThrow("timer");

    viewHolder.genreIndex = cursor.getColumnIndexOrThrow("genre");

    return viewHolder;
  }

  @Override
  public final EpgEvent createEvent(Cursor cursor, RowHolder holder) {
    // Builds the EpgEvent from the current cursor row; bindView passes it to the click listeners,
    // the buttons and the selection background. If the start or end fails to parse, that field
    // stays unset because the catches are empty.
    EpgEvent e = new EpgEvent();
    RowViewHolder viewHolder = (RowViewHolder) holder;
    e.sourceId = cursor.getString(viewHolder.currentTimeIndex);
    e.setTitle(cursor.getString(viewHolder.titleIndex));
    e.setShortDescription(cursor.getString(viewHolder.descriptionIndex));
    e.setLongDescription(cursor.getString(viewHolder.extendedDescriptionIndex));
    e.id = cursor.getString(viewHolder.eventIdIndex);
    e.timeout = cursor.getInt(viewHolder.genreIndex);

    e.parent = null;
    if (this.service != null) {
      e.setName(this.service.serviceName2);
      e.setReference(this.service.getReference());
    }

    try {
      e.setStart(parseStartTime(cursor.getString(viewHolder.startIndex)));
    } catch (ParseException e1) {
    }
    e.setDurationMinutes(cursor.getString(viewHolder.durationIndex));
    try {
      e.setEnd(parseStartTime(cursor.getString(viewHolder.endIndex)));
    } catch (ParseException e1) {
    }

    e.setProgress(e.computeHash());
    return e;
  }

  @Override
  public final boolean isMultiSelectMode() {
    return true;
  }

  @Override
  public final String getPrevLabel() {
    return context2.getString(R.string.prev_event_epg);
  }

  @Override
  public final String getNextLabel() {
    return context2.getString(R.string.next_event_epg);
  }

  @Override
  public final int getContextMenuResId() {
    return R.menu.menu_actionbar_baseepg;
  }
}
