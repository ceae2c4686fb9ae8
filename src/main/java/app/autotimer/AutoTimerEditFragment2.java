/*
 * Fills an autotimer edit form from the static SearchCriteria currentTimer and later writes the
 * form back into that same object. onCreateView inflates the layout and keeps it in rootView.
 * onViewCreated then copies each currentTimer field into a switch, an edit text or a label, and
 * gives every label a click listener that receives this fragment. Those listeners change
 * currentTimer directly and call updateMaxLengthLabel, updateMaxCountLabel or updateOffsetLabels
 * to redraw. validate checks the typed title and match text, and readFormIntoTimer copies the edit
 * texts and switches back into currentTimer. Because currentTimer is static, it must be set before
 * the view is created, and the form and every listener share it.
 */
package app.autotimer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.ContentFragment;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.timer.ServicePickerBase;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class AutoTimerEditFragment2 extends AutoTimerEditFragment {
   public View rootView;
   /**
    * Shared with every click listener in this package; onViewCreated dereferences it at once, so
    * it must be non-null before the view is created.
    */
   public static SearchCriteria currentTimer;
   public static SearchCriteria savedTimer;
   public static boolean isLocked;
   /**
    * Read by isMatchEmpty and by the static isReadOnly() accessor.
    */
   public static boolean isReadOnly;
   /**
    * Holds one message string per failed check; validate rebuilds it and getValidationErrors
    * exposes it.
    */
   public final ArrayList validationErrors = new ArrayList<>();
   public boolean isDirty;

   @Override
   public final void reload() {
   }

   @Override
   public final void onActionDone() {
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the container attaches the returned view itself; every later
      // findViewById goes through rootView.
      this.rootView = inflater.inflate(R.layout.fragment_autotimer_edit, container, false);
      return this.rootView;
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      Switch switchView = (Switch)this.rootView.findViewById(R.id.switchTimerState);
      switchView.setChecked(currentTimer.enabled);
      this.initMatchField();
      EditText editText = (EditText)this.rootView.findViewById(R.id.editTextTitleToolbar);
      editText.setText(currentTimer.query);
      this.initServices();
      this.initBouquets();
      TextView tagsView = this.findTextView(R.id.textViewTags);
      // Trimming makes a whitespace-only tag string show the "no tags" placeholder instead of
      // blanks.
      if (currentTimer.getTags().trim().length() == 0) {
         tagsView.setText(ContentFragment.mainActivity.getString(R.string.no_tags_selected));
      } else {
         tagsView.setText(currentTimer.getTags());
      }

      tagsView.setOnClickListener(new TagsClickListener(this));
      TextView tmp = this.findTextView(R.id.textViewSearchType);
      // The search-type array is indexed 0 for any other or null match type, 1 for "exact" and 2
      // for "description"; for example, "partial" shows tmpArray[0].
      String[] tmpArray = this.getSafeResources().getStringArray(R.array.spinner_values_searchtype);
      if ("description".equals(currentTimer.getMatchType())) {
         tmp.setText(tmpArray[2]);
      } else if ("exact".equals(currentTimer.getMatchType())) {
         tmp.setText(tmpArray[1]);
      } else {
         tmp.setText(tmpArray[0]);
      }

      tmp.setOnClickListener(new SearchTypeClickListener(this, tmpArray, tmp));
      tmp = this.findTextView(R.id.textViewSearchCase);
      tmpArray = this.getSafeResources().getStringArray(R.array.spinner_values_searchcase);
      // Only the exact string "sensitive" selects index 0; every other value, including null,
      // shows index 1.
      if ("sensitive".equals(currentTimer.getCaseSensitivity())) {
         tmp.setText(tmpArray[0]);
      } else {
         tmp.setText(tmpArray[1]);
      }

      tmp.setOnClickListener(new SearchCaseClickListener(this, tmpArray, tmp));
      tmp = this.findTextView(R.id.textViewEncoding);
      tmpArray = this.getSafeResources().getStringArray(R.array.spinner_values_encoding);
      // The comparison is case-sensitive, so "utf-8" falls to index 0 like any other charset.
      if ("UTF-8".equals(currentTimer.getCharset())) {
         tmp.setText(tmpArray[1]);
      } else {
         tmp.setText(tmpArray[0]);
      }

      tmp.setOnClickListener(new EncodingClickListener(this, tmpArray, tmp));
      TextView uniqueView = this.findTextView(R.id.textViewDuplicates);
      tmpArray = this.getSafeResources().getStringArray(R.array.spinner_values_desc_unique);
      // currentTimer.offset is used directly as the array index, so it must lie within the array's
      // bounds or this line throws ArrayIndexOutOfBoundsException.
      uniqueView.setText(tmpArray[currentTimer.offset]);
      uniqueView.setOnClickListener(new UniqueDescClickListener(this, tmpArray, uniqueView));
      tmp = this.findTextView(R.id.textViewLocation);
      String location = currentTimer.getLabel();
      // A null or empty label, "None" in any letter case, or a path that normalizePath reduces to
      // empty all show the default location text.
      if (location != null && location.length() != 0 && !location.equalsIgnoreCase("None") && ServicePickerBase.normalizePath(location).length() != 0) {
         tmp.setText(ServicePickerBase.normalizePath(location));
      } else {
         tmp.setText(R.string.location_default_long);
      }

      tmp.setOnClickListener(new RecordingPathClickListener(this));
      this.initTimeSpan();
      this.initDateSpan();
      tmp = this.findTextView(R.id.textViewAfter);
      tmpArray = this.getSafeResources().getStringArray(R.array.spinner_values_afterevent_autotimer);
      // The after-event value comes only from the first primary rule; a null or empty list leaves
      // "" and so selects index 0.
      String value = "";
      if (currentTimer.primaryRules != null && currentTimer.primaryRules.size() > 0) {
         value = ((FilterRule)currentTimer.primaryRules.get(0)).getValue();
      }

      // Index mapping: "standby" 1, "shutdown" 2, "none" 3, "auto" 4, and anything else 0.
      if ("standby".equals(value)) {
         tmp.setText(tmpArray[1]);
      } else if ("shutdown".equals(value)) {
         tmp.setText(tmpArray[2]);
      } else if ("none".equals(value)) {
         tmp.setText(tmpArray[3]);
      } else if ("auto".equals(value)) {
         tmp.setText(tmpArray[4]);
      } else {
         tmp.setText(tmpArray[0]);
      }

      tmp.setOnClickListener(new AfterEventClickListener(this, tmpArray, tmp));
      this.initFilters();
      tmp = this.findTextView(R.id.textViewType);
      tmpArray = this.getSafeResources().getStringArray(R.array.spinner_values_recordtype_autotimer);
      if (currentTimer.inverted) {
         tmp.setText(tmpArray[1]);
      } else {
         tmp.setText(tmpArray[0]);
      }

      tmp.setOnClickListener(new RecordTypeClickListener(this, tmpArray, tmp));
      Switch vpsSwitch = (Switch)this.rootView.findViewById(R.id.switchAutoTimerVPS);
      // readFormIntoTimer writes these three switches back into dirty, frozen and joinMode, so the
      // field-to-switch pairing must stay the same in both places.
      vpsSwitch.setChecked(currentTimer.dirty);
      Switch seriesSwitch = (Switch)this.rootView.findViewById(R.id.switchAutoTimerSeriesPlugin);
      seriesSwitch.setChecked(currentTimer.frozen);
      Switch alternativesSwitch = (Switch)this.rootView.findViewById(R.id.switchAutoTimerAlternatives);
      // Only joinMode 1 checks the switch; any other value shows unchecked and is saved back as 0.
      alternativesSwitch.setChecked(currentTimer.joinMode == 1);
      // The labels are drawn here once; the dialogs call the same update methods after each
      // change.
      this.updateMaxLengthLabel();
      TextView textViewMaxLength = this.findTextView(R.id.textViewMaxLength);
      textViewMaxLength.setOnClickListener(new MaxLengthClickListener(this));
      this.updateMaxCountLabel();
      TextView textViewMaxCount = this.findTextView(R.id.textViewMaxCount);
      textViewMaxCount.setOnClickListener(new MaxCountClickListener(this));
      this.updateOffsetLabels();
      TextView textViewOffsetBefore = this.findTextView(R.id.textViewOffsetBefore);
      textViewOffsetBefore.setOnClickListener(new OffsetBeforeClickListener(this));
      TextView textViewOffsetAfter = this.findTextView(R.id.textViewOffsetAfter);
      textViewOffsetAfter.setOnClickListener(new OffsetAfterClickListener(this));
   }

   public final void updateMaxLengthLabel() {
      // An empty count text shows the no-restriction string; otherwise the prefix, a space and the
      // text, for example prefix plus " 90".
      if (currentTimer.getCountText().length() == 0) {
         this.findTextView(R.id.textViewMaxLength).setText(R.string.autotimer_norestriction);
      } else {
         this.findTextView(R.id.textViewMaxLength).setText(ContentFragment.mainActivity.getString(R.string.autotimer_restriction_set) + " " + currentTimer.getCountText());
      }

   }

   public final void updateMaxCountLabel() {
      // Zero maps to an empty string, so zero means no limit; for example, 3 becomes "3" and is
      // formatted into the count template.
      if ((currentTimer.flags2 == 0 ? "" : currentTimer.flags2 + "").length() == 0) {
         this.findTextView(R.id.textViewMaxCount).setText(R.string.autotimer_norestriction_counter);
      } else {
         this.findTextView(R.id.textViewMaxCount).setText(String.format(this.getString(R.string.autotimer_restriction_set_count), currentTimer.flags2 == 0 ? "" : currentTimer.flags2 + ""));
      }

   }

   public final void updateOffsetLabels() {
      // The two offsets are checked independently, so one can show a value while the other shows
      // its "no offset" text.
      if (currentTimer.getRangeStart().length() == 0) {
         this.findTextView(R.id.textViewOffsetBefore).setText(R.string.autotimer_no_offset_before);
      } else {
         this.findTextView(R.id.textViewOffsetBefore).setText(this.getString(R.string.autotimer_offset_before) + " " + currentTimer.getRangeStart());
      }

      if (currentTimer.getRangeEnd().length() == 0) {
         this.findTextView(R.id.textViewOffsetAfter).setText(R.string.autotimer_no_offset_after);
      } else {
         this.findTextView(R.id.textViewOffsetAfter).setText(this.getString(R.string.autotimer_offset_after) + " " + currentTimer.getRangeEnd());
      }

   }

   @Override
   public final String getTitle() {
      return ContentFragment.mainActivity.getString(R.string.autotimer_edit);
   }

   @Override
   public final EpgEvent getCurrentEvent() {
      // This form has no EPG event, so callers get null here and a new empty list from getEvents.
      return null;
   }

   @Override
   public final List<EpgEvent> getEvents() {
      return new ArrayList<>();
   }

   @Override
   public final void onServiceSelected(ServiceEntry serviceEntry) {
   }

   @Override
   public final boolean isMatchEmpty() {
      return this.isDirty || isReadOnly;
   }

   @Override
   public final View getContentView() {
      return this.rootView;
   }

   @Override
   public final SearchCriteria getAutoTimer() {
      return currentTimer;
   }

   public static boolean isReadOnly() {
      return isReadOnly;
   }

   @Override
   public final void applyFilter(String filter) {
      // The label logic matches onViewCreated except that "None" gets no special case; the raw
      // filter, even null or unnormalized, is stored in label and returned by getLocation.
      TextView tmp = this.findTextView(R.id.textViewLocation);
      if (filter != null && filter.length() != 0 && ServicePickerBase.normalizePath(filter).length() != 0) {
         tmp.setText(ServicePickerBase.normalizePath(filter));
      } else {
         tmp.setText(R.string.location_default_long);
      }

      currentTimer.label = filter;
   }

   public final boolean validate() {
      // Cleared first so repeated calls do not pile up old messages.
      this.validationErrors.clear();
      EditText etTitle = (EditText)this.rootView.findViewById(R.id.editTextTitleToolbar);
      // Reads the edit texts rather than currentTimer, so unsaved typing is what gets checked.
      String title = etTitle.getText().toString();
      if (title == null || title.trim().length() == 0) {
         // Colons are stripped from the field label, then a space and the "empty" message are
         // appended; for example, a label "Title:" becomes "Title" plus the message.
         this.validationErrors.add(this.getSafeResources().getString(R.string.title).replace(":", "") + " " + this.getSafeResources().getString(R.string.autotimer_consistency_empty));
      }

      EditText etMatch = (EditText)this.rootView.findViewById(R.id.editTextMatch);
      String match = etMatch.getText().toString();
      if (match == null || match.trim().length() == 0) {
         this.validationErrors.add(this.getSafeResources().getString(R.string.autotimer_search).replace(":", "") + " " + this.getSafeResources().getString(R.string.autotimer_consistency_empty));
      }

      // True only when both the title and the match text have non-blank content.
      return this.validationErrors.size() == 0;
   }

   public final ArrayList getValidationErrors() {
      return this.validationErrors;
   }

   public final String getLocation() {
      return currentTimer.getLabel();
   }

   public final SearchCriteria readFormIntoTimer() {
      EditText etTitle = (EditText)this.rootView.findViewById(R.id.editTextTitleToolbar);
      EditText etMatch = (EditText)this.rootView.findViewById(R.id.editTextMatch);
      // The title box feeds query and the match box feeds sortBy; onViewCreated fills the title
      // box from query.
      currentTimer.query = etTitle.getText().toString();
      currentTimer.sortBy = etMatch.getText().toString();
      Switch switchView = (Switch)this.rootView.findViewById(R.id.switchTimerState);
      currentTimer.enabled = switchView.isChecked();
      Switch vpsSwitch = (Switch)this.rootView.findViewById(R.id.switchAutoTimerVPS);
      currentTimer.dirty = vpsSwitch.isChecked();
      Switch seriesSwitch = (Switch)this.rootView.findViewById(R.id.switchAutoTimerSeriesPlugin);
      currentTimer.frozen = seriesSwitch.isChecked();
      Switch alternativesSwitch = (Switch)this.rootView.findViewById(R.id.switchAutoTimerAlternatives);
      SearchCriteria timer = currentTimer;
      if (alternativesSwitch.isChecked()) {
         timer.joinMode = 1;
      } else {
         timer.joinMode = 0;
      }

      // Returns the same static instance that the form and listeners share, not a copy.
      return currentTimer;
   }

   public final boolean isDirty() {
      return this.isDirty;
   }

}
