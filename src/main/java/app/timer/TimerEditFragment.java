/*
 * Runs the edit form for a single recording timer, which is kept in the static currentTimer and
 * created lazily by getCurrentTimer; editedTimer and isNewTimer are read here but never assigned
 * in this class. setupViews fills every field from currentTimer and attaches click listeners that
 * open picker and selection dialogs. The dialogs report back through onTimeChosen, onDateSet,
 * onSelectionChanged, applyFilter and onServiceSelected, which update both the views and the
 * timer. saveTimerFields copies the view contents back into the timer, and validateInput and
 * saveTimer both call it first. saveTimer then queues an add or change task, or rewrites a stored
 * timer directly in the database. A TimerDetailPager in a bottom sheet is rebuilt from the timer
 * after every date or time change.
 */
package app.timer;

import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.database.EpgDatabaseHelper;


import app.dialogs.ActionClickListener;
import app.dialogs.RecordingPathDialog2;
import app.dialogs.TagEditorDialog;
import app.dialogs.TimerConflictDialog;

import org.apache.commons.lang3.time.DateUtils;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import biz.laenger.android.vpbs.BottomSheetUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.search.SearchPagerAdapter;

import app.prefs.PreferencesManager;

import app.tasks.AddTimerAction;
import app.tasks.ChangeTimerAction;
import app.tasks.TaskManager;


import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import app.ContentFragment;
import app.DatePickerDialog;
import app.TagEditDialog;
import app.TimePickerDialogFragment;
import app.TimeSetCallback;
import app.TimerDialogListener;

import app.core.EpgController;

import app.model2.EpgEvent;
import app.model2.EventPair;
import app.model2.ServiceEntry;

public class TimerEditFragment extends ServicePickerBase implements TimerDialogListener, TimeSetCallback, TimerChangeListener, PropertyChangeListener {

    /**
     * Working copy of the timer being edited, shared by every instance through this static field;
     * every edit in the form is written here.
     */
    public static EpgEvent currentTimer;

    /**
     * Timer as it looked before editing; saveTimer uses it to find the stored timer and passes it
     * as the old value of a change task, and saveTimerFields reads its padded start.
     */
    public static EpgEvent editedTimer;

    /**
     * Selects the add path in saveTimer, enables padding in setupTimes and the conflict check, and
     * blocks the event-description fallback in loadEventDescription.
     */
    public static boolean isNewTimer;

    public View rootView;

    /**
     * Messages collected by validateInput, cleared at the start of each call and exposed through
     * getErrors.
     */
    public final ArrayList errors = new ArrayList();

    /**
     * Replaced by a new instance on every setupBottomSheet call, so callers must not hold an old
     * reference.
     */
    public TimerDetailPager pagerAdapter;

    public static boolean timerConflictChecked;

    /**
     * Returns true when saving may proceed and false only after a conflict dialog has been shown.
     * The check runs only for new timers and only while the check_timer_conflict preference is on,
     * which defaults to true.
     */
    public static boolean checkTimerConflict() {
        if (!PreferencesManager.init(ContentFragment.mainActivity).getBoolean2("check_timer_conflict", true) || !isNewTimer) {
            return true;
        }

        // Two tuner-count settings are read; the number_tuners value wins whenever it is positive,
        // otherwise tuner_count is used.
        int previousTunerCount = PreferencesManager.getInstance().getIntForProfile(0, "tuner_count");
        int currentTunerCount = PreferencesManager.init(ContentFragment.mainActivity).getIntForProfile(0, "number_tuners");

        int numTuners = previousTunerCount;
        if (currentTunerCount > 0) {
            numTuners = currentTunerCount;
        }

        // With no tuner count known (zero or less) the check is skipped and saving is allowed.
        if (numTuners > 0) {
            Cursor cursor = EpgController.getOrCreateInstance(ContentFragment.mainActivity).database.getConflictingTimers(getCurrentTimer());
            try {
                // The query must return at least as many overlapping timers as there are tuners
                // before the distinct services are counted.
                if (cursor != null && cursor.getCount() >= numTuners) {
                    // Counts distinct service references, starting with the edited timer's own.
                    // Example with 2 tuners: rows for A and B plus edited C give [C, A, B], and 3
                    // > 2 shows the dialog. Rows that all share C's reference leave size 1 and
                    // allow saving.
                    ArrayList conflicts = new ArrayList();
                    conflicts.add(getCurrentTimer().getReference());
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String sRef = cursor.getString(cursor.getColumnIndex("serviceref"));
                        if (!conflicts.contains(sRef)) {
                            conflicts.add(sRef);
                        }
                        cursor.moveToNext();
                    }

                    if (conflicts.size() > numTuners) {
                        FragmentManager fm = ContentFragment.mainActivity.getFragmentManager();
                        try {
                            TimerConflictDialog dialog = new TimerConflictDialog();
                            dialog.activity = ContentFragment.mainActivity;
                            dialog.withHint = true;
                            dialog.timers = getCurrentTimer();
                            dialog.show(fm, "fragment_conflict_dialog");
                        } catch (Exception e) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            finally {
                // The cursor is closed on every path, including the early returns inside the try.
                if (cursor != null)
                    cursor.close();
            }
        }

        return true;
    }
    /**
     * Lazily creates an empty timer, so callers never receive null; the instance lives until
     * currentTimer is reassigned elsewhere.
     */
    public static EpgEvent getCurrentTimer() {
        if (currentTimer == null) {
            currentTimer = new EpgEvent();
        }
        return currentTimer;
    }

    /**
     * Receives results from the selection dialogs opened by showSelectionDialog; position 0 is the
     * tag list and position 1 is the repeat-day list.
     */
    @Override
    public void onSelectionChanged(ArrayList listToUse, List selection, int position) {

        // Tags are joined with spaces and stored in the timer's description field; the hint text
        // replaces an empty join in the view, but the stored value stays empty.
        if (position == 0) {
            if (selection != null && selection.size() != 0 && EpgController.joinWithSpace(selection).length() != 0) {
                findTextView(R.id.textViewTags).setText(EpgController.joinWithSpace(selection));
            } else {
                findTextView(R.id.textViewTags).setText(ContentFragment.mainActivity.getString(R.string.no_tags_selected));
            }
            getCurrentTimer().description = EpgController.joinWithSpace(selection);
        } else if (position == 1) {

            // Unlike the tag branch, this one does not check selection for null.
            if (selection.size() > 0) {
                findTextView(R.id.textViewRepeat).setText(EpgController.joinWithSpace(selection));
            } else {
                findTextView(R.id.textViewRepeat).setText(R.string.no_repeating_timer);
            }

            // Builds a weekday bitmask from the localized day names: Monday 1, Tuesday 2,
            // Wednesday 4, Thursday 8, Friday 16, Saturday 32, Sunday 64. Example: Monday and
            // Wednesday give 1 + 4 = 5.
            int selResult = 0;

            if (selection.contains(getSafeResources().getString(R.string.monday)))
                selResult += 1;
            if (selection.contains(getSafeResources().getString(R.string.tuesday)))
                selResult += 2;
            if (selection.contains(getSafeResources().getString(R.string.wednesday)))
                selResult += 4;
            if (selection.contains(getSafeResources().getString(R.string.thursday)))
                selResult += 8;
            if (selection.contains(getSafeResources().getString(R.string.friday)))
                selResult += 16;
            if (selection.contains(getSafeResources().getString(R.string.saturday)))
                selResult += 32;
            if (selection.contains(getSafeResources().getString(R.string.sunday)))
                selResult += 64;

            // The mask is stored as a decimal string in audioMode, which setupViews decodes with
            // the same bit values.
            getCurrentTimer().audioMode = "" + selResult;
        }
    }

    @Override
    public void onActionDone() {
        // Reloads the detail pager after an action finishes, if the bottom sheet has been built.
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
    }

    /**
     * The id is the view that opened the picker; a null date leaves the text unchanged, but the
     * times are still reconciled and saved.
     */
    @Override
    public void onTimeChosen(int id, Date date) {
        TextView tv = (TextView) rootView.findViewById(id);
        if (date != null) {
            tv.setText(EpgDatabaseHelper.getTimeFormat().format(date));
        }

        boolean changeStart = false;
        if (R.id.textViewStartTime == id)
            changeStart = true;

        // Reconciliation must run before saveTimerFields, so the timer receives the corrected view
        // text and not an end that lies before the start.
        adjustEndTime(changeStart, true);

        saveTimerFields();
        // Rebuilds the pager so it reflects the new times.
        setupBottomSheet();
    }

    @Override
    public String getTitle() {
        return ContentFragment.mainActivity.getString(R.string.timer_edit);
    }

    /**
     * Called by the recording-path dialog. The view shows the normalized path, or the default
     * label when nothing usable remains.
     */
    @Override
    public void applyFilter(String location) {
        TextView rp = findTextView(R.id.textViewLocation);
        if (location != null && location.length() != 0 && normalizePath(location).length() != 0) {
            rp.setText(normalizePath(location));
        } else {
            rp.setText(R.string.location_default_long);
        }
        // The raw location is stored, not the normalized display form.
        getCurrentTimer().setPath(location);
    }

    /**
     * Copies the chosen service's name and reference into the timer; validateInput later requires
     * the reference to be non-empty.
     */
    @Override
    public void onServiceSelected(ServiceEntry selected) {
        getCurrentTimer().setName(selected.serviceName2);
        getCurrentTimer().setReference(selected.getReference());
        findTextView(R.id.textViewService).setText(selected.serviceName2);
    }

    /**
     * Rebuilds start and end from the four text views and, only when the end is earlier than the
     * start, rewrites one side. changeStart says which side the user edited, and changeTime says
     * whether a time or a date changed. If any text fails to parse, the whole adjustment is
     * skipped silently.
     */
    public void adjustEndTime(boolean changeStart, boolean changeTime) {
        // Check if end time is before start time
        Calendar startDate = new GregorianCalendar();
        Calendar startTime = new GregorianCalendar();
        Calendar endDate = new GregorianCalendar();
        Calendar endTime = new GregorianCalendar();

        try {

            // Each date is parsed from the long weekday pattern and each time from the time
            // pattern, then the hour and minute are merged into the date calendar.
            startDate.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewStartDate)).getText().toString(), EpgDatabaseHelper.getDateWeekdayLongFormat().getPattern()));
            startTime.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewStartTime)).getText().toString(), EpgDatabaseHelper.getTimeFormat().getPattern()));
            startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
            startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));

            endDate.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewEndDate)).getText().toString(), EpgDatabaseHelper.getDateWeekdayLongFormat().getPattern()));
            endTime.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewEndTime)).getText().toString(), EpgDatabaseHelper.getTimeFormat().getPattern()));
            endDate.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
            endDate.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));

            if (endDate.before(startDate)) {
                // Start was edited: the end moves to two hours after the new start. Example: start
                // 23:30 on day D with end 22:00 on D gives hour 23 >= 22, so the date becomes D+1
                // and the time 01:30. Start 20:00 with end 19:00 gives an end of D 22:00.
                if (changeStart) {
                    if (startTime.get(Calendar.HOUR_OF_DAY) >= 22)
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
                    startTime.add(Calendar.HOUR_OF_DAY, 2);
                    ((TextView) rootView.findViewById(R.id.textViewEndDate)).setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(startDate));
                    ((TextView) rootView.findViewById(R.id.textViewEndTime)).setText(EpgDatabaseHelper.getTimeFormat().format(startTime));
                } else {
                    // End time was edited: the end date becomes the start date plus one day while
                    // the chosen end time stays. Example: start D 21:00 with end set to 01:00
                    // gives an end of D+1 01:00.
                    if (changeTime) {
                        startDate.add(Calendar.DAY_OF_YEAR, 1);
                        ((TextView) rootView.findViewById(R.id.textViewEndDate)).setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(startDate));
                    } else {
                        // End date was edited to lie before the start: the start moves to two
                        // hours before the end. Example: end D 01:00 gives hour 1 <= 2, so the
                        // start becomes D-1 23:00.
                        if (endTime.get(Calendar.HOUR_OF_DAY) <= 2)
                            endDate.add(Calendar.DAY_OF_YEAR, -1);
                        endTime.add(Calendar.HOUR_OF_DAY, -2);
                        ((TextView) rootView.findViewById(R.id.textViewStartDate)).setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(endDate));
                        ((TextView) rootView.findViewById(R.id.textViewStartTime)).setText(EpgDatabaseHelper.getTimeFormat().format(endTime));
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Date counterpart of onTimeChosen; passing changeTime=false selects the date rules in
     * adjustEndTime.
     */
    @Override
    public void onDateSet(int id, Date date) {
        TextView tv = (TextView) rootView.findViewById(id);
        if (date != null) {
            tv.setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(date));
        }

        boolean changeStart = false;
        if (R.id.textViewStartDate == id)
            changeStart = true;

        adjustEndTime(changeStart, false);

        saveTimerFields();
        setupBottomSheet();
    }

    /**
     * Returns true only when the title is not blank and a service reference is set.
     */
    public boolean validateInput() {
        // Saving first means the checks see the current view contents, including a service chosen
        // moments ago.
        saveTimerFields();

        errors.clear();

        // The title check is skipped when the view or its title field does not exist.
        if (rootView != null && rootView.findViewById(R.id.editTextTitleToolbar) != null) {
            String textinput = ((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString();
            if (textinput == null || textinput.trim().length() == 0) {
                // Error text is assembled from two resources, with colons removed from the label.
                errors.add(getSafeResources().getString(R.string.title).replace(":", "") + " " + getSafeResources().getString(R.string.autotimer_consistency_empty));
            }
        }

        // Both null and empty references count as no service chosen.
        if (getCurrentTimer().getReference() == null || getCurrentTimer().getReference().length() == 0) {
            errors.add(getSafeResources().getString(R.string.choose_service_title).replace(":", "") + " " + getSafeResources().getString(R.string.choose_service_msg));
        }

        return errors.size() == 0;
    }

    /**
     * Registers for controller property events; onDestroyView removes the registration, so the two
     * must stay paired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        EpgController.getOrCreateInstance(ContentFragment.mainActivity).addPropertyListener(this);

        // rootView is kept in a field because findTextView and every setup method look views up
        // through it.
        View rootView = inflater.inflate(R.layout.fragment_timer_edit, container, false);
        this.rootView = rootView;

        return rootView;
    }

    /**
     * Unregisters before the view goes away, so propertyChange cannot touch a destroyed view.
     */
    @Override
    public void onDestroyView() {

        EpgController.getOrCreateInstance(ContentFragment.mainActivity).removePropertyChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews();
    }

    public String getRecordingPath() {
        return getCurrentTimer().path;
    }

    /**
     * Only TIMER_SEARCH_COMPLETED is handled, and its work is posted to the UI thread. Failures
     * are logged instead of being thrown.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        try {
            if ("TIMER_SEARCH_COMPLETED".equals(evt.getPropertyName())) {
                ContentFragment.mainActivity.runOnUiThread(new TimerSearchCompletedRunnable(this, evt));
            }
        } catch (Exception e) {
            EpgController.logException("Error in propertyChange", e);
        }
    }

    /**
     * Looks up an EPG event for the timer and fills the description box, falling back to that
     * event's text for existing timers whose own description is empty or N/A.
     */
    public void loadEventDescription() {
        // Check if we have an EPG event available
        EpgDatabaseHelper database = EpgController.getOrCreateInstance(ContentFragment.mainActivity).database;
        EpgEvent timer = getCurrentTimer();
        // Matches the escaped title with LIKE, and keeps only events whose end is at or after the
        // current time.
        String query = "title LIKE \"" + EpgDatabaseHelper.escapeSqlString(timer.title) + "\" AND " + "end" + " >= \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\"";
        Calendar startWindow = Calendar.getInstance();
        Date timerStart = timer.start;
        // With a known start, the query also requires start strictly inside ±10 minutes. Example:
        // a timer starting at 20:00 accepts events starting after 19:50 and before 20:10.
        if (timerStart != null) {
            // Only events starting within ten minutes of the timer start
            startWindow.setTime(timerStart);
            startWindow.add(Calendar.MINUTE, -10);
            String lowerBound = query + " AND (start > \"" + EpgDatabaseHelper.getTimestampFormat().format(startWindow.getTime()) + "\"";
            startWindow.add(Calendar.MINUTE, 20);
            // The window calendar is moved back 10 minutes, then forward 20, so the upper bound is
            // 10 minutes after the timer start.
            query = lowerBound + " AND start < \"" + EpgDatabaseHelper.getTimestampFormat().format(startWindow.getTime()) + "\")";
        }

        Cursor cursor = null;
        EpgEvent event = null;
        try {
            // Only the first matching row is read; event stays null when there are no rows.
            cursor = database.database.query("events", null, query, null, null, null, null);
            if (cursor.getCount() > 0) {
                event = new EpgEvent();
                cursor.moveToFirst();

                event.sourceId = cursor.getString(cursor.getColumnIndex("currenttime"));
                event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                event.setShortDescription(cursor.getString(cursor.getColumnIndex("description")));

                event.setLongDescription(cursor.getString(cursor.getColumnIndex("description_extended")));

                event.id = cursor.getString(cursor.getColumnIndex("eventid"));
                event.recordStatus = cursor.getString(cursor.getColumnIndex("eventid"));

                event.parent = null;
                event.setName(cursor.getString(cursor.getColumnIndex("servicename")));
                event.setReference(cursor.getString(cursor.getColumnIndex("serviceref")));
                try {
                    // An unparsable start is ignored, and the event keeps no start.
                    event.setStart(EpgDatabaseHelper.parseDate(cursor.getString(cursor.getColumnIndex("start"))));
                } catch (ParseException e) {

                }
                event.setDurationMinutes(cursor.getString(cursor.getColumnIndex("duration")));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        EditText et = (EditText) rootView.findViewById(R.id.editTextDescription);
        String textToShow = getCurrentTimer().getFullDescription();
        // New timers always show their own description, even when it is empty.
        if (!isNewTimer && event != null && (textToShow.length() == 0 || "N/A".equals(textToShow))) {
            textToShow = event.getFullDescription();
        }

        et.setText(textToShow);

        ImageView settings = (ImageView) rootView.findViewById(R.id.imageButtonDescription);
        if (settings != null) {
            // The description button receives the looked-up event, which may be null, and the edit
            // box it fills.
            settings.setOnClickListener(new ValueTextClickListener(event, et));

        }
    }

    /**
     * Prefers the first event selected in the pager's current page; otherwise returns the working
     * timer, so the result is never null.
     */
    @Override
    public EpgEvent getCurrentEvent() {
        if (pagerAdapter != null && pagerAdapter.getCurrentAdapter() != null && pagerAdapter.getCurrentAdapter().getSelectedEvents().size() > 0) {
            EpgController.log("Selected event for pageIdx: " + pagerAdapter.selectedRepeat + " -> " + (pagerAdapter.getCurrentAdapter().getListView() != null ? pagerAdapter.getCurrentAdapter().getListView().getId() : "") + pagerAdapter.getCurrentAdapter().getSelectedEvents().get(0), false, false, false);
            return (EpgEvent) pagerAdapter.getCurrentAdapter().getSelectedEvents().get(0);
        }
        return getCurrentTimer();
    }

    /**
     * Shows the timer's recording path and opens the path dialog on click; the dialog reports back
     * through applyFilter.
     */
    public void setupLocation() {
        final TextView rpView = findTextView(R.id.textViewLocation);
        String currentPath = getCurrentTimer().path;
        // Null, empty, the literal None (any case) and paths that normalize to empty all show the
        // default label.
        if (currentPath != null && currentPath.length() != 0 && !currentPath.equalsIgnoreCase("None") && normalizePath(currentPath).length() != 0) {
            rpView.setText(normalizePath(currentPath));
        } else {
            rpView.setText(R.string.location_default_long);
        }

        rpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                RecordingPathDialog2 myT = new RecordingPathDialog2();
                myT.activity = ContentFragment.mainActivity;
                myT.locationService = TimerEditFragment.this;
                myT.local_currentPath = getRecordingPath();
                try {
                    myT.show(fm, "fragment_recordingpath_dialog");
                } catch (Exception e2) {

                }
            }
        });
    }

    /**
     * Shows the service name or a choose-service hint; a click opens the service picker on the
     * default bouquet, and the choice returns through onServiceSelected.
     */
    public void setupService() {
        TextView sbView = findTextView(R.id.textViewService);
        getCurrentTimer().toServiceEntry();
        if (getCurrentTimer().toServiceEntry().serviceName2 != null && getCurrentTimer().toServiceEntry().serviceName2.length() > 0) {
            sbView.setText(getCurrentTimer().toServiceEntry().serviceName2);
        } else {
            sbView.setText(ContentFragment.mainActivity.getString(R.string.hint_choose_service));
        }

        sbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServicePicker(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getDefaultBouquet());
            }
        });
    }

    /**
     * Returns the pager's current selection when it has one, else a one-element list holding
     * getCurrentEvent.
     */
    @Override
    public List<EpgEvent> getEvents() {
        if (pagerAdapter != null && pagerAdapter.getCurrentAdapter() != null && pagerAdapter.getCurrentAdapter().getSelectedEvents().size() > 0) {
            return pagerAdapter.getCurrentAdapter().getSelectedEvents();
        }
        List ret = new ArrayList();
        if (getCurrentEvent() != null)
            ret.add(getCurrentEvent());
        return ret;
    }

    /**
     * Sets up the four date and time views and their pickers; for new timers it first writes
     * padded start and end values into the timer.
     */
    public void setupTimes() {
        Calendar today = Calendar.getInstance();

        // Existing timers keep their stored times; only new timers are padded here.
        if (isNewTimer) {
            // Setup start/end times with padding
            Calendar startTime = Calendar.getInstance();
            // If no start is available, the current time is used; the end is handled the same way.
            if (getCurrentTimer().getStartWithPadding() != null)
                startTime.setTime(getCurrentTimer().getStartWithPadding());

            Calendar endTime = Calendar.getInstance();
            if (getCurrentTimer().getEndWithPadding() != null)
                endTime.setTime(getCurrentTimer().getEndWithPadding());

            // Overwrite start date
            today.setTime(startTime.getTime());

            // Apply the configured padding unless an autotimer is pending
            try {
                // Padding is skipped while an autotimer is pending. Example: start 20:15, end
                // 21:45, timer_before 5 and timer_after 10 give 20:10 to 21:55.
                if (!EpgController.getOrCreateInstance(ContentFragment.mainActivity).autotimerPending) {
                    int padStart = PreferencesManager.init(ContentFragment.mainActivity).getIntForProfile(2, "timer_before");
                    startTime.add(Calendar.MINUTE, padStart * -1);

                    // Setup after padding
                    int padEnd = PreferencesManager.init(ContentFragment.mainActivity).getIntForProfile(7, "timer_after");
                    endTime.add(Calendar.MINUTE, padEnd);
                }
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }

            // The padded values are stored before the views are filled, so the views below show
            // them.
            getCurrentTimer().setStart(startTime.getTime());
            getCurrentTimer().setEnd(endTime.getTime());
        }


        // Find out data/time TextViews
        final TextView startTimeTV = findTextView(R.id.textViewStartTime);
        final TextView endTimeTV = findTextView(R.id.textViewEndTime);
        final TextView startDateTV = findTextView(R.id.textViewStartDate);
        final TextView endDateTV = findTextView(R.id.textViewEndDate);

        // Enter start time with padding
        if (getCurrentTimer() != null && getCurrentTimer().getStartWithPadding() != null) {
            // The same instant fills both the time view and the long weekday date view.
            startTimeTV.setText(EpgDatabaseHelper.getTimeFormat().format(getCurrentTimer().getStartWithPadding()));
            startDateTV.setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(getCurrentTimer().getStartWithPadding()));
        }

        // Each picker is seeded from the view's current text and shown with the view id as its
        // tag; onTimeChosen and onDateSet receive an id and look up that view.
        startTimeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current = startTimeTV.getText().toString();
                TimePickerDialogFragment picker = new TimePickerDialogFragment();
                picker.listener = TimerEditFragment.this;
                picker.parseTime(current);
                try {
                    picker.show(getFragmentManager(), Integer.valueOf(R.id.textViewStartTime).toString());
                } catch (Exception e) {
                }
            }
        });

        // Enter end time with padding
        if (getCurrentTimer() != null && getCurrentTimer().getEndWithPadding() != null) {
            endTimeTV.setText(EpgDatabaseHelper.getTimeFormat().format(getCurrentTimer().getEndWithPadding()));
            endDateTV.setText(EpgDatabaseHelper.getDateWeekdayLongFormat().format(getCurrentTimer().getEndWithPadding()));
        }

        endTimeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current = endTimeTV.getText().toString();
                TimePickerDialogFragment picker = new TimePickerDialogFragment();
                picker.listener = TimerEditFragment.this;
                picker.parseTime(current);
                try {
                    picker.show(getFragmentManager(), Integer.valueOf(R.id.textViewEndTime).toString());
                } catch (Exception e) {
                }
            }
        });

        startDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current = startDateTV.getText().toString();
                DatePickerDialog picker = new DatePickerDialog();
                picker.callback = TimerEditFragment.this;
                picker.parseDate(current);
                try {
                    picker.show(getFragmentManager(), Integer.valueOf(R.id.textViewStartDate).toString());
                } catch (Exception e) {
                }
            }
        });

        endDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current = endDateTV.getText().toString();
                DatePickerDialog picker = new DatePickerDialog();
                picker.callback = TimerEditFragment.this;
                picker.parseDate(current);
                try {
                    picker.show(getFragmentManager(), Integer.valueOf(R.id.textViewEndDate).toString());
                } catch (Exception e) {
                }
            }
        });
    }

    public void setupTitle() {
        EditText shortDesc = (EditText) rootView.findViewById(R.id.editTextTitleToolbar);
        if (getCurrentTimer() != null) {
            shortDesc.setText(getCurrentTimer().title);
        }
    }

    /**
     * Fills every form field from the working timer. setupTimes must run before setupBottomSheet,
     * which builds the pager from the timer's times.
     */
    public void setupViews() {

        setupTitle();

        loadEventDescription();

        Switch switchSetup = (Switch) rootView.findViewById(R.id.switchTimerState);
        // The state switch is inverted: checked means the timer is disabled, matching how
        // saveTimerFields writes enabled.
        switchSetup.setChecked(!getCurrentTimer().isEnabled());

        setupTimes();

        setupService();

        setupLocation();

        final TextView peView = findTextView(R.id.textViewAfter);
        final String afterEvent[] = getSafeResources().getStringArray(R.array.spinner_values_afterevent);
        // Maps the type codes to after-event labels by index: 0 to entry 3, 1 to entry 1, 2 to
        // entry 2, 3 to entry 0. Any other code leaves the view text unchanged.
        if ("0".equals(getCurrentTimer().type)) {
            peView.setText(afterEvent[3]);
        } else if ("1".equals(getCurrentTimer().type)) {
            peView.setText(afterEvent[1]);
        } else if ("2".equals(getCurrentTimer().type)) {
            peView.setText(afterEvent[2]);
        } else if ("3".equals(getCurrentTimer().type)) {
            peView.setText(afterEvent[0]);
        }

        peView.setOnClickListener(new AfterEventClickListener(this, afterEvent, peView));

        final TextView rtView = findTextView(R.id.textViewType);
        final String recordTypes[] = getSafeResources().getStringArray(R.array.spinner_values_recordtype);
        // A channel of 1 wins over a flags value of 1; if neither is 1, the first record-type
        // label is shown.
        if ("1".equals(getCurrentTimer().channel)) {
            rtView.setText(recordTypes[2]);
        } else if ("1".equals(getCurrentTimer().flags))
            rtView.setText(recordTypes[1]);
        else
            rtView.setText(recordTypes[0]);


        rtView.setOnClickListener(new RecordTypeClickListener(this, recordTypes, rtView));

        // Full weekday list offered by the repeat dialog, in the same order as the mask bits.
        final ArrayList allDays = new ArrayList();

        allDays.add(getSafeResources().getString(R.string.monday));
        allDays.add(getSafeResources().getString(R.string.tuesday));
        allDays.add(getSafeResources().getString(R.string.wednesday));
        allDays.add(getSafeResources().getString(R.string.thursday));
        allDays.add(getSafeResources().getString(R.string.friday));
        allDays.add(getSafeResources().getString(R.string.saturday));
        allDays.add(getSafeResources().getString(R.string.sunday));

        final TextView repeatText = findTextView(R.id.textViewRepeat);
        final ArrayList<String> selectedDays = new ArrayList<>();
        int selectedDayResult = 0;
        // A missing or non-numeric audioMode counts as no repeat.
        if (getCurrentTimer().audioMode != null) {
            try {
                selectedDayResult = Integer.parseInt(getCurrentTimer().audioMode);
            } catch (Exception e) {

            }
        }

        // Decodes the mask written by onSelectionChanged. Example: 5 has bits 1 and 4, giving
        // Monday and Wednesday.
        if (selectedDayResult > 0) {
            if ((selectedDayResult & 1) == 1) {
                selectedDays.add(getSafeResources().getString(R.string.monday));
            }

            if ((selectedDayResult & 2) == 2) {
                selectedDays.add(getSafeResources().getString(R.string.tuesday));
            }

            if ((selectedDayResult & 4) == 4) {
                selectedDays.add(getSafeResources().getString(R.string.wednesday));
            }

            if ((selectedDayResult & 8) == 8) {
                selectedDays.add(getSafeResources().getString(R.string.thursday));
            }

            if ((selectedDayResult & 16) == 16) {
                selectedDays.add(getSafeResources().getString(R.string.friday));
            }

            if ((selectedDayResult & 32) == 32) {
                selectedDays.add(getSafeResources().getString(R.string.saturday));
            }

            if ((selectedDayResult & 64) == 64) {
                selectedDays.add(getSafeResources().getString(R.string.sunday));
            }

            if (selectedDays.size() > 0) {
                repeatText.setText(EpgController.joinWithSpace(selectedDays));
            } else {
                repeatText.setText(R.string.no_repeating_timer);
            }
        } else {
            repeatText.setText(R.string.no_repeating_timer);
        }

        // The listener receives the decoded days as the preselection.
        repeatText.setOnClickListener(new RepeatClickListener(this, allDays, selectedDays));

        final TextView tagsText = findTextView(R.id.textViewTags);

        // Tags are read from the timer's description; an empty or blank value shows the no-tags
        // text.
        if (getCurrentTimer().getDescription().trim().length() == 0) {
            tagsText.setText(ContentFragment.mainActivity.getString(R.string.no_tags_selected));
        } else {
            tagsText.setText(getCurrentTimer().getDescription());
        }

        tagsText.setOnClickListener(new TagsClickListener(this));

        // Check whether VPS is available
        if (PreferencesManager.init(ContentFragment.mainActivity).getBoolean2("check_timer_vps", false)) {
            // When VPS checking is on and the service is in the VPS list, a new timer has VPS
            // switched on by default; existing timers keep their flag.
            if (EpgController.getOrCreateInstance(ContentFragment.mainActivity).getVpsServices().contains(getCurrentTimer().getReference())) {
                if (isNewTimer)
                    getCurrentTimer().extended = true;
            }
            // The VPS rows are visible only while the check_timer_vps preference is on, which
            // defaults to false.
            rootView.findViewById(R.id.vpsSeparator).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linearLayoutVPS).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.vpsSeparator).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayoutVPS).setVisibility(View.GONE);
        }

        Switch switchVPS = (Switch) rootView.findViewById(R.id.switchVPS);
        switchVPS.setChecked(getCurrentTimer().extended);

        Switch switchVPSSecure = (Switch) rootView.findViewById(R.id.switchVPSSecureMode);
        // The secure-mode switch is on only when VPS is on and archived is false; saveTimerFields
        // writes archived back as the inverse of this switch.
        switchVPSSecure.setChecked((getCurrentTimer().extended && !getCurrentTimer().archived));
        switchVPS.setOnCheckedChangeListener(new TimerSwitchListener(this, switchVPSSecure));

        setupBottomSheet();
    }

    /**
     * Copies the view contents back into the working timer; it does nothing before onCreateView
     * sets rootView.
     */
    public void saveTimerFields() {

        if (rootView != null) {

            // Calculate timer state
            Switch switchState = (Switch) rootView.findViewById(R.id.switchTimerState);
            // Checked means disabled, so enabled is set to 0.
            if (switchState.isChecked()) {
                getCurrentTimer().enabled = "0";
            } else {
                getCurrentTimer().enabled = "1";
            }

            getCurrentTimer().setTitle(((EditText) rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString());

            // The whole edit box goes into the short description and the long description is
            // cleared, so later reads see only the edited text.
            String origDesc = ((EditText) rootView.findViewById(R.id.editTextDescription)).getText().toString();

            // Set description
            getCurrentTimer().setShortDescription(origDesc);
            getCurrentTimer().setLongDescription("");

            // Calculate timer times
            Calendar startDate = new GregorianCalendar();
            Calendar startTime = new GregorianCalendar();
            // Seconds and milliseconds are zeroed so saved times fall on whole minutes. If parsing
            // fails, the remaining steps are skipped and the calendar keeps what it held, which is
            // the current time when the date itself failed.
            try {
                startDate.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewStartDate)).getText().toString(), EpgDatabaseHelper.getDateWeekdayLongFormat().getPattern()));
                startTime.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewStartTime)).getText().toString(), EpgDatabaseHelper.getTimeFormat().getPattern()));
                startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
                startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
            } catch (ParseException e2) {
                EpgController.logException("Error converting start date", e2);
            }

            Calendar endDate = new GregorianCalendar();
            Calendar endTime = new GregorianCalendar();
            try {
                endDate.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewEndDate)).getText().toString(), EpgDatabaseHelper.getDateWeekdayLongFormat().getPattern()));
                endTime.setTime(DateUtils.parseDate(((TextView) rootView.findViewById(R.id.textViewEndTime)).getText().toString(), EpgDatabaseHelper.getTimeFormat().getPattern()));
                endDate.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
                endDate.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
            } catch (ParseException e2) {
                EpgController.logException("Error converting end date", e2);
            }

            // Start and end are stored even after a parse failure.
            getCurrentTimer().setStart(startDate.getTime());
            getCurrentTimer().setEnd(endDate.getTime());

            if (rootView.findViewById(R.id.switchVPS) != null) {
                Switch switchVPSState = (Switch) rootView.findViewById(R.id.switchVPS);
                // VPS fields are copied only when the VPS switch exists in the layout.
                getCurrentTimer().extended = switchVPSState.isChecked();

                Switch switchVPSStateSecure = (Switch) rootView.findViewById(R.id.switchVPSSecureMode);
                getCurrentTimer().archived = !switchVPSStateSecure.isChecked();

                getCurrentTimer().modified = editedTimer.getStartWithPadding();
            }

        }
    }

    /**
     * Persists the edit: new timers queue an add task, and existing ones are either rewritten
     * locally or queued as a change task.
     */
    public void saveTimer() {

        saveTimerFields();

        // For new timers, the timer is queued as an add task.
        if (isNewTimer) {
            TaskManager.getInstance(ContentFragment.mainActivity).addTask(new AddTimerAction("Add timer", 2, getCurrentTimer(), false));
        } else {

            // Looks up the stored timer matching the original, unedited values.
            AutoTimer restoredTimer = EpgController.getOrCreateInstance(ContentFragment.mainActivity).findTimer(editedTimer);
            // When the stored match is unset, the edited timer is written directly to the
            // database: the old entry is deleted, a copy is stored, the list is refreshed and a
            // state-change event is raised, with no change task queued.
            if (restoredTimer != null && restoredTimer.isUnset()) {
                List<AutoTimer> timers = new ArrayList<>();
                AutoTimer autoTimer = new AutoTimer(getCurrentTimer());
                try {
                    autoTimer.recordType = Integer.parseInt("-100");
                } catch (Exception e) {

                }
                timers.add(autoTimer);

                EpgController.getOrCreateInstance(ContentFragment.mainActivity).database.deleteTimer(restoredTimer.toTimer());

                EpgController.getOrCreateInstance(ContentFragment.mainActivity).database.replaceTimers(PreferencesManager.init(ContentFragment.mainActivity).getOtherProfileId(), timers, true, false);

                EpgController.getOrCreateInstance(ContentFragment.mainActivity).refreshTimerList();

                EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(new EventPair(null, getCurrentTimer()), "TIMER_STATE_CHANGED");
            } else {
                // Otherwise a change task is queued with both the new timer and the original.
                TaskManager.getInstance(ContentFragment.mainActivity).addTask(new ChangeTimerAction("Change timer", 2, getCurrentTimer(), editedTimer, false, false));

                List<String> updatedEvents = new ArrayList<>();
                if (getCurrentTimer() != null) {
                    updatedEvents.add(getCurrentTimer().getReference());
                }
                if (editedTimer != null && !updatedEvents.contains(editedTimer.getReference())) {
                    updatedEvents.add(editedTimer.getReference());
                }
            }
        }

        // Restores the action bar once the edit has been handed off.
        ContentFragment.mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        ContentFragment.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ContentFragment.mainActivity.getSupportActionBar().setTitle("");
    }

    /**
     * Opens the multi-select dialog for tags (position 0) or repeat days; its result arrives in
     * onSelectionChanged. Any failure to show is swallowed.
     */
    public void showSelectionDialog(int viewId, List<String> listToUse, List<String> selection, int position) {
        try {
            if (listToUse != null) {
                TagEditDialog myT = new TagEditDialog();
                myT.callback = this;
                myT.position = position;
                myT.allNames = listToUse;
                myT.setSelection(selection);

                // The tag list hides the select-none option and offers the tag editor.
                if (position == 0) {
                    myT.showSelectNone = false;
                    myT.showTagEditor = true;
                }

                // With no tags defined yet, the tag editor opens instead of an empty selection
                // list.
                if (position == 0 && listToUse.size() == 0) {
                    TagEditorDialog myT2 = new TagEditorDialog();
                    myT2.activity = ContentFragment.mainActivity;
                    myT2.show(getFragmentManager(), "fragment_tag_editor");
                } else {
                    myT.show(getFragmentManager(), Integer.valueOf(viewId).toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the bottom-sheet pager from scratch; it is called from setupViews and after every
     * date or time change.
     */
    public void setupBottomSheet() {

        EpgController.log("Updating viewpager", false, false, false);

        final LinearLayout llBottomSheet = (LinearLayout) rootView.findViewById(R.id.bottom_sheet_timer);
        ViewPagerBottomSheetBehavior bottomSheetBehavior = ViewPagerBottomSheetBehavior.from(llBottomSheet);

        final CustomTitlePageIndicator titlePageIndicator = (CustomTitlePageIndicator) rootView.findViewById(R.id.titlepager_timer_sheet);
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_timer_sheet);

        setPageIndicator(titlePageIndicator);
        titlePageIndicator.setAdditionalHeight(30);

        titlePageIndicator.setDetailMode(true);
        titlePageIndicator.setOnCenterItemClickListener(new CenterItemClickListener(this));

        rootView.findViewById(R.id.handle).setOnClickListener(new ActionClickListener(this, 3));

        // When auto update is on, the sheet is hidden instead of collapsed.
        if (EpgController.getOrCreateInstance(ContentFragment.mainActivity).autoUpdateEnabled) {
            llBottomSheet.setVisibility(View.GONE);
        } else {
            bottomSheetBehavior.setState(ViewPagerBottomSheetBehavior.STATE_COLLAPSED);
        }


        titlePageIndicator.setCustomSelectedColor(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeColor(R.attr.color_titlepageindicator_selected_details));
        BottomSheetUtils.setupViewPager(viewPager);
        SearchPagerAdapter.defaultPageOverride = -1;
        // A new adapter is built around the current timer each time, so it sees the latest times.
        pagerAdapter = new TimerDetailPager(ContentFragment.mainActivity, this, getCurrentTimer());
        // Page changes from the indicator are forwarded to the adapter's page selection.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                pagerAdapter.selectPage(i, false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The adapter is attached and page 0 is selected before the indicator is bound to the
        // pager.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        pagerAdapter.selectPage(0, false);
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public void reload() {

    }

    /**
     * Valid only after onCreateView has set rootView; every setup method depends on it.
     */
    @Override
    public TextView findTextView(int resId) {
        return (TextView) rootView.findViewById(resId);
    }

    @Override
    public void onPageSelected2(int page) {

    }

    public void onPageReselected(int page) {

    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Returns the live list that validateInput fills, not a copy.
     */
    public ArrayList getErrors() {
        return errors;
    }
}
