/*
 * Abstract base for the auto-timer edit screen. Subclasses supply the SearchCriteria through
 * getAutoTimer(), and this class wires the bouquet, service, date-span, time-span, filter and
 * match views to picker dialogs. Dialog results come back through the listener callbacks and are
 * written into that criteria object before the matching view is refreshed. The date and time spans
 * are picked in two steps. The start picker (position 1, tag "1") leads to the end picker
 * (position 2, tag "2"). The string fields carry the first choice across that gap, and the
 * criteria are changed only when the second step completes.
 */
package app.autotimer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ContentFragment;
import app.DatePickerDialog;
import app.TagEditDialog;
import app.TimePickerDialogFragment;
import app.TimeSetCallback;
import app.TimerDialogListener;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.FilterEditDialog;
import app.dialogs.ListResultCallback;
import app.dialogs.TagEditorDialog;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.timer.ServicePickerBase;
import app.timer.TimerChangeListener;

import org.apache.commons.lang3.time.DateUtils;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AutoTimerEditFragment extends ServicePickerBase implements TimeSetCallback, TimerDialogListener, TimerChangeListener, ListResultCallback {

    /**
     * Maps each selected id to the label at the same index of displayList; an id missing from ids
     * is kept unchanged. Order and duplicates follow selectedList. For example, ids [a, b], labels
     * [A, B] and selected [b, x] give [B, x].
     */
    public static ArrayList replaceWithLabels(ArrayList displayList, ArrayList ids, List selectedList) {
        ArrayList results = new ArrayList();

        for (Object ref : selectedList) {

            if (ids.contains(ref)) {
                ref = displayList.get(ids.indexOf(ref));
            }
            results.add(ref);
        }

        return results;
    }

    /**
     * Start and end times as strings in EpgDatabaseHelper.getHourMinuteFormat(). They carry the
     * start choice to the end picker and prefill both pickers.
     */
    public String beginTime;
    public String endTime;
    /**
     * Start and end dates in the getDateWeekdayFormat() pattern. An empty string means unset, and
     * the values are parsed back when the span is committed.
     */
    public String dateFrom;
    public String dateTo;

    /**
     * Stops the end-time picker from being opened twice in one round. It is set when that picker
     * is shown and cleared when the end time is chosen or the time-span view is clicked again.
     */
    public boolean dialogShown;

    public abstract SearchCriteria getAutoTimer();

    public abstract boolean isMatchEmpty();

    @Override
    public final void onSelectionChanged(ArrayList displayIds, List selectedIds, int position) {
        // Update the textviews
        if (position == 0) {
            // The null and size checks run first, so joinWithSpace is reached only with a
            // non-empty list. The length test also catches a list whose join is empty.
            if (selectedIds == null || selectedIds.size() == 0 || EpgController.joinWithSpace(selectedIds).length() == 0)
                findTextView(R.id.textViewTags).setText(ContentFragment.mainActivity.getString(R.string.no_tags_selected));
            else
                findTextView(R.id.textViewTags).setText(EpgController.joinWithSpace(selectedIds));

            // The joined tags are stored whether or not the placeholder text was shown.
            getAutoTimer().tags = EpgController.joinWithSpace(selectedIds);
        } else if (position == 1) {
            // The label is built from display names, while the ids in selectedIds are what gets
            // stored. The same split applies to bouquets below.
            String services = EpgController.joinWithSlash(displayIds);

            if (services == null || services.length() == 0)
                findTextView(R.id.textViewService).setText(R.string.autotimer_no_services);
            else
                findTextView(R.id.textViewService).setText(services);

            getAutoTimer().setColumns(selectedIds);
        } else if (position == 2) {
            String services = EpgController.joinWithSlash(displayIds);

            if (services == null || services.length() == 0)
                findTextView(R.id.textViewBouquets).setText(R.string.autotimer_no_bouquets);
            else
                findTextView(R.id.textViewBouquets).setText(services);

            getAutoTimer().setSelectedFields(selectedIds);
        }
    }

    @Override
    public final void onDateEndRemoved(int id) {
        // Only id 2 is handled. dateTo is cleared first, then the start date is re-parsed from
        // dateFrom and the end date is removed. If dateFrom fails to parse, both setters are
        // skipped and the stored dates keep their old values.
        if (id == 2) {
            dateTo = "";

            try {
                getAutoTimer().setStartDate(EpgDatabaseHelper.getDateWeekdayFormat().parse(dateFrom));
                getAutoTimer().setEndDateRaw(null);
            } catch (ParseException e1) { // NOSONAR
            }

            updateDateSpanView();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(int position, ArrayList selectedIds) {
        // Clearing and then calling addAll replaces the contents in place, so any holder of the
        // same list object sees the new rules. Positions other than 0 and 1 are ignored.
        if (position == 0) {
            getAutoTimer().getExcludeRules().clear();
            getAutoTimer().getExcludeRules().addAll(selectedIds);

            updateFilterView();
        } else if (position == 1) {
            getAutoTimer().getIncludeRules().clear();
            getAutoTimer().getIncludeRules().addAll(selectedIds);

            updateFilterView();
        }
    }

    @Override
    public final void onTimeChosen(int position, Date date) {
        // Position 1 is the start step. It records beginTime and opens the end picker, prefilled
        // with endTime, under tag "2".
        if (position == 1) {
            beginTime = EpgDatabaseHelper.getHourMinuteFormat().format(date);

            TimePickerDialogFragment mTimePicker = new TimePickerDialogFragment();
            mTimePicker.listener = this;

            mTimePicker.title = getString(R.string.autotimer_timespan_end);
            mTimePicker.buttonText = getString(R.string.ok);
            mTimePicker.parseTime(endTime);

            try {

                // dialogShown stays true until position 2 arrives. A second start callback in the
                // same round therefore cannot open another end picker.
                if (dialogShown == false) {
                    dialogShown = true;
                    mTimePicker.show(getFragmentManager(), "2");
                }
            } catch (Exception ex) { // NOSONAR
            }

        } else if (position == 2) {
            endTime = EpgDatabaseHelper.getHourMinuteFormat().format(date);

            // Both times are written only here, after the end step. Cancelling the end picker
            // leaves the criteria unchanged even though beginTime already holds the new start.
            getAutoTimer().setTag(beginTime);
            getAutoTimer().setSubject(endTime);

            updateTimeSpanView();

            dialogShown = false;
        }
    }

    @Override
    public final void onTimeSpanRemoved(int id) {
        // For id 1, both date strings and both stored dates are cleared and the date-span view is
        // refreshed. Other ids are ignored.
        if (id == 1) {
            dateTo = "";
            dateFrom = "";

            getAutoTimer().setEndDateRaw(null);
            getAutoTimer().setStartDateRaw(null);

            updateDateSpanView();
        }
    }

    public final void initBouquets() {
        final TextView textView = findTextView(R.id.textViewBouquets);

        // Builds two parallel lists from the controller's bouquets, holding the title4 labels and
        // the references. Index i of each list describes the same bouquet, and replaceWithLabels
        // and the selection dialog rely on that alignment.
        ArrayList<ServiceBouquet> refs = (ArrayList<ServiceBouquet>) EpgController.getOrCreateInstance(ContentFragment.mainActivity).getBouquets();
        final ArrayList displayNames = new ArrayList();
        final ArrayList allServices = new ArrayList();

        for (ServiceBouquet serviceRef : refs) {
            displayNames.add(serviceRef.title4);
            allServices.add(serviceRef.reference);
        }

        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The stored selection is read again on every click, so the dialog opens with the
                // latest bouquets. The call uses position 2.
                showSelectionDialog(R.id.textViewBouquets, displayNames, allServices, getAutoTimer().getSelectedFields(), 2, R.string.bouquets);
            }
        });

        // Stored references are shown as labels. A reference that is not in the current bouquet
        // list is shown as its raw string.
        String bouquets = EpgController.joinWithSlash(replaceWithLabels(displayNames, allServices, getAutoTimer().getSelectedFields()));

        if (bouquets == null || bouquets.length() == 0)
            textView.setText(R.string.autotimer_no_bouquets);
        else
            textView.setText(bouquets);
    }

    @Override
    public final void onDateSet(int position, Date d) {
        // Position 1 records the start and opens the end-date picker. The end picker's negative
        // button is labelled unlimited and it is prefilled only when dateTo is non-empty.
        if (position == 1) {
            dateFrom = EpgDatabaseHelper.getDateWeekdayFormat().format(d);

            try {
                DatePickerDialog dialogFragment = new DatePickerDialog();

                dialogFragment.callback = this;
                getString(R.string.autotimer_timespan_end);
                dialogFragment.positiveButtonText = getString(R.string.ok);
                dialogFragment.negativeButtonText = getString(R.string.unlimited);

                if (dateTo != null && dateTo.length() > 0)
                    dialogFragment.parseDate(dateTo);

                dialogFragment.show(getFragmentManager(), "2");
            } catch (Exception e) { // NOSONAR
            }

        } else if (position == 2) {
            // Position 2 commits the span by parsing both strings back into dates.
            dateTo = EpgDatabaseHelper.getDateWeekdayFormat().format(d);

            try {
                // The end date is set first, with setEndOfDay. If dateTo parses but dateFrom does
                // not, the end date is already stored while the start date keeps its old value.
                getAutoTimer().setEndOfDay(EpgDatabaseHelper.getDateWeekdayFormat().parse(dateTo));
                getAutoTimer().setStartDate(EpgDatabaseHelper.getDateWeekdayFormat().parse(dateFrom));
            } catch (ParseException e1) { // NOSONAR
            }

            updateDateSpanView();
        }
    }

    public final void initDateSpan() {
        TextView textViewDate = findTextView(R.id.textViewDate);

        // The string fields are seeded from the stored dates, so the pickers open prefilled and
        // updateDateSpanView has consistent state.
        if (getAutoTimer().getEndDate() != null)
            dateTo = EpgDatabaseHelper.getDateWeekdayFormat().format(getAutoTimer().getEndDate());
        else
            dateTo = "";

        if (getAutoTimer().getStartDate() != null)
            dateFrom = EpgDatabaseHelper.getDateWeekdayFormat().format(getAutoTimer().getStartDate());
        else
            dateFrom = "";

        updateDateSpanView();

        textViewDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The start-date picker has a neutral remove-entry button and a next button,
                    // and is shown under tag "1".
                    DatePickerDialog dialogFragment = new DatePickerDialog();

                    dialogFragment.callback = AutoTimerEditFragment.this;
                    getString(R.string.autotimer_timespan_start);

                    dialogFragment.neutralButtonText = getString(R.string.remove_entry);

                    dialogFragment.positiveButtonText = getString(R.string.next);

                    if (dateFrom != null && dateFrom.length() > 0)
                        dialogFragment.parseDate(dateFrom);

                    dialogFragment.show(getFragmentManager(), "1");
                } catch (Exception e) { // NOSONAR
                }

            }
        });
    }

    public final void initFilters() {
        TextView textViewFilterInclude = findTextView(R.id.textViewFilterInclude);
        TextView textViewFilterExclude = findTextView(R.id.textViewFilterExclude);

        // Both summaries are rendered before the click listeners are attached, so the rows show
        // the current rules right away.
        updateFilterView();

        textViewFilterInclude.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index passed here is also used as the dialog's fragment tag in
                // showFilterDialog.
                showFilterDialog(0, getString(R.string.autotimer_edit_filter_include), getAutoTimer().getExcludeRules());
            }
        });

        textViewFilterExclude.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFilterDialog(1, getString(R.string.autotimer_edit_filter_exclude), getAutoTimer().getIncludeRules());
            }
        });
    }

    public void initMatchField() {
        final EditText editText = (EditText) getContentView().findViewById(R.id.editTextMatch);

        // sortBy is shown when it is non-empty or when the subclass reports a non-empty match;
        // otherwise the title is shown. If sortBy is null and isMatchEmpty() is false, the field
        // is left untouched.
        if ((getAutoTimer().getSortBy() != null && getAutoTimer().getSortBy().length() != 0) || !isMatchEmpty()) {
            if (getAutoTimer().getSortBy() != null)
                editText.setText(getAutoTimer().getSortBy());
        } else {
            editText.setText(getAutoTimer().getTitle());
        }

        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // When the field is blank on touch, the toolbar title is copied in as a
                    // starting value. A field that already has text is not changed.
                    if (editText.getText().toString().trim().length() == 0) {
                        EditText toolbarEditText = (EditText) getContentView().findViewById(R.id.editTextTitleToolbar);
                        editText.setText(toolbarEditText.getText().toString());
                    }
                } catch (Exception e) { // NOSONAR
                }

                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and handles editing.
                return false;
            }
        });
    }

    public final void initServices() {
        final TextView textView = findTextView(R.id.textViewService);

        // Same pattern as initBouquets, using service names as labels and service references as
        // stored ids. The dialog is opened with position 1.
        ArrayList<ServiceEntry> refs = EpgController.getOrCreateInstance(ContentFragment.mainActivity).collectBouquetServices();
        final ArrayList displayNames = new ArrayList();
        final ArrayList allServices = new ArrayList();

        for (ServiceEntry serviceRef : refs) {
            displayNames.add(serviceRef.serviceName);
            allServices.add(serviceRef.getReference());
        }

        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This id becomes only the dialog's fragment tag inside showSelectionDialog.
                showSelectionDialog(R.id.editTextServices, displayNames, allServices, getAutoTimer().getColumns(), 1, R.string.autotimer_services);
            }
        });

        String services = EpgController.joinWithSlash(replaceWithLabels(displayNames, allServices, getAutoTimer().getColumns()));

        if (services == null || services.length() == 0)
            textView.setText(R.string.autotimer_no_services);
        else
            textView.setText(services);
    }

    public final void initTimeSpan() {
        TextView timeSpanTextView = findTextView(R.id.textViewTimeSpan);

        try {
            // Each stored value is parsed with the same pattern and formatted back to normalise
            // it. On failure both raw values are logged and beginTime and endTime keep their
            // previous values.
            beginTime = EpgDatabaseHelper.getHourMinuteFormat().format(DateUtils.parseDate(getAutoTimer().getTag(), EpgDatabaseHelper.getHourMinuteFormat().getPattern()));
            endTime = EpgDatabaseHelper.getHourMinuteFormat().format(DateUtils.parseDate(getAutoTimer().getSubject(), EpgDatabaseHelper.getHourMinuteFormat().getPattern()));
        } catch (Exception e1) {
            EpgController.log("Parseexeption: " + getAutoTimer().getTag(), false, false, false);
            EpgController.log("Parseexeption: " + getAutoTimer().getSubject(), false, false, false);
        }

        updateTimeSpanView();

        timeSpanTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag is reset at the start of each round, so an earlier round abandoned at
                // the end step cannot block the end picker now.
                dialogShown = false;
                TimePickerDialogFragment mTimePicker = new TimePickerDialogFragment();
                mTimePicker.listener = AutoTimerEditFragment.this;

                mTimePicker.title = getString(R.string.autotimer_timespan_start);
                mTimePicker.buttonText = getString(R.string.next);
                mTimePicker.parseTime(beginTime);

                try {
                    mTimePicker.show(getFragmentManager(), "1");
                } catch (Exception ex) { // NOSONAR
                }

            }
        });
    }

    /**
     * Configures a FilterEditDialog with this fragment as its callback and shows it under the
     * filter index as tag. Failures are swallowed.
     */
    public final void showFilterDialog(int filter, String title, List savedEntries) {
        try {
            FilterEditDialog miscSelectDialog = new FilterEditDialog();
            miscSelectDialog.filterIndex = filter;
            miscSelectDialog.callback = AutoTimerEditFragment.this;
            miscSelectDialog.title = title;
            miscSelectDialog.savedEntries = savedEntries;

            miscSelectDialog.show(getFragmentManager(), Integer.toString(filter));
        } catch (Exception e) { // NOSONAR
        }

    }

    public final void showSelectionDialog(int id, final List<String> displayNames, final List<String> allNames, List<String> selection, int position, int titleres) {
        // A null allNames opens nothing. The lists are copied, so changes made inside the dialog
        // do not touch the caller's lists.
        if (allNames != null) {
            try {
                TagEditDialog miscSelectDialog = new TagEditDialog();
                miscSelectDialog.titleRes = titleres;
                miscSelectDialog.callback = AutoTimerEditFragment.this;
                miscSelectDialog.position = position;
                miscSelectDialog.displayNames = new ArrayList<>(displayNames);
                miscSelectDialog.allNames = new ArrayList<>(allNames);
                miscSelectDialog.setSelection(new ArrayList<>(selection));

                // Position 0 turns on the tag editor and hides select-none. Positions 1 and 2 do
                // the reverse. Any other position keeps the dialog's defaults.
                if (position == 0) {
                    miscSelectDialog.showSelectNone = false;
                    miscSelectDialog.showTagEditor = true;
                } else if (position == 1 || position == 2) {
                    miscSelectDialog.showSelectNone = true;
                    miscSelectDialog.showTagEditor = false;
                }

                // With no tag names known, the tag editor opens directly instead of an empty
                // selection list.
                if (position == 0 && allNames.size() == 0) {
                    TagEditorDialog tagEditorDialog = new TagEditorDialog();
                    tagEditorDialog.activity = ContentFragment.mainActivity;
                    tagEditorDialog.show(getFragmentManager(), "fragment_tag_editor");
                } else {

                    miscSelectDialog.show(getFragmentManager(), ((Integer) id).toString());
                }
            } catch (Exception e) { // NOSONAR
            }

        }
    }

    public final void updateDateSpanView() {
        TextView textViewDate = findTextView(R.id.textViewDate);

        // With a start date, the text is "start to end" or, with no end date, the open-ended
        // format. The remove button is shown only in this case and is wired to
        // ContactClickListener with id 0.
        if (getAutoTimer().hasStartDate()) {
            String startDate = EpgDatabaseHelper.getDateFormat().format(getAutoTimer().getStartDate());

            if (getAutoTimer().getEndDate() != null) {
                String endDate = EpgDatabaseHelper.getDateFormat().format(getAutoTimer().getEndDate());
                textViewDate.setText(String.format(getString(R.string.autotimer_datespan_details), startDate, endDate));
            } else {
                textViewDate.setText(String.format(getString(R.string.autotimer_datespan_details2), startDate));
            }

            getContentView().findViewById(R.id.imageButtonRemoveDatespan).setVisibility(View.VISIBLE);
            getContentView().findViewById(R.id.imageButtonRemoveDatespan).setOnClickListener(new ContactClickListener(this, 0));
        } else {
            textViewDate.setText(R.string.autotimer_no_datespan);
            getContentView().findViewById(R.id.imageButtonRemoveDatespan).setVisibility(View.GONE);
        }
    }

    public final void updateFilterView() {
        TextView textViewFilterInclude = findTextView(R.id.textViewFilterInclude);
        TextView textViewFilterExclude = findTextView(R.id.textViewFilterExclude);

        textViewFilterInclude.setText(getAutoTimer().describeExcludeRules(getString(R.string.autotimer_active_filter_include), getString(R.string.autotimer_active_filters_include), getString(R.string.autotimer_no_filter_include)));
        textViewFilterExclude.setText(getAutoTimer().describeIncludeRules(getString(R.string.autotimer_active_filter_exclude), getString(R.string.autotimer_active_filters_exclude), getString(R.string.autotimer_no_filter_exclude)));
    }

    public final void updateTimeSpanView() {
        TextView timeSpanTextView = findTextView(R.id.textViewTimeSpan);

        // hasTag() decides whether a span exists. The tag and subject strings are re-parsed and
        // formatted for display.
        if (getAutoTimer().hasTag()) {
            try {
                // If either value fails to parse, the previous text stays but the remove button
                // below is still shown.
                timeSpanTextView.setText(String.format(getString(R.string.autotimer_timespan_details), EpgDatabaseHelper.getHourMinuteFormat().format(DateUtils.parseDate(getAutoTimer().getTag(), EpgDatabaseHelper.getHourMinuteFormat().getPattern())), EpgDatabaseHelper.getHourMinuteFormat().format(DateUtils.parseDate(getAutoTimer().getSubject(), EpgDatabaseHelper.getHourMinuteFormat().getPattern()))));
            } catch (ParseException e) { // NOSONAR
            }

            getContentView().findViewById(R.id.imageButtonRemoveTimeSpan).setVisibility(View.VISIBLE);
            getContentView().findViewById(R.id.imageButtonRemoveTimeSpan).setOnClickListener(new ClickListener(0, this));
        } else {
            timeSpanTextView.setText(R.string.autotimer_no_timespan);
            getContentView().findViewById(R.id.imageButtonRemoveTimeSpan).setVisibility(View.GONE);
        }
    }
}
