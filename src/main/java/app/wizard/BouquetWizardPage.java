/*
 * Builds the data-update content page: the fixed content checkboxes are restored from preferences,
 * and one checkbox per bouquet from EpgController is added to the services layout and recorded in
 * the static bouquetCheckBoxes map. The EPG checkbox and the bouquet checkboxes keep each other in
 * step through their listeners. initView must run before onSaveSettings, which reads the static
 * wizardView and the map to write the choices back, encoding the checked bouquet titles as one
 * comma-separated string.
 */
package app.wizard;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.EpgController;
import app.core.DreamEpgConnection;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Wizard page for choosing which content and bouquets the data update loads.
 */
public class BouquetWizardPage extends WizardStepFragment implements PropertyChangeListener {

	/**
	 * Set by initView and read by onSaveSettings, so it is null until initView has run.
	 */
	public static View wizardView;
	/**
	 * Shared by all instances and rebuilt in each initView. HashMap iteration order is
	 * unspecified, so saved titles need not follow the on-screen order.
	 */
	public static final HashMap<ServiceBouquet, CheckBox> bouquetCheckBoxes = new HashMap<>();

	/**
	 * Copies the EPG state to every bouquet checkbox. Callers detach this listener before setting
	 * the EPG box in code and call this again afterwards, so those changes do not spread to the
	 * bouquets.
	 */
	public static void bindEpgCheckBox(View view) {
		CheckBox checkBoxEpg = view.findViewById(R.id.checkBoxEPG);
		checkBoxEpg.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					for (ServiceBouquet b : bouquetCheckBoxes.keySet()) {
						CheckBox checkbox = bouquetCheckBoxes.get(b);
						checkbox.setChecked(true);
					}
				} else {
					for (ServiceBouquet b : bouquetCheckBoxes.keySet()) {
						CheckBox checkbox = bouquetCheckBoxes.get(b);
						// Each bouquet listener that fires here sees other boxes still checked and
						// re-checks EPG with its listener detached. The last box that actually
						// changes leaves none checked, so EPG ends unchecked.
						checkbox.setChecked(false);
					}
				}
			}
		});
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.wizard_06_dataupdate_detail;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
	}

	@Override
	public final void onDestroyView() {
		EpgController.getOrCreateInstance(getHostActivity()).removePropertyChangeListener(this);

		super.onDestroyView();
	}


	@Override
	public final void initView(final View view) {
		wizardView = view;

		bindEpgCheckBox(view);

		DreamEpgConnection.getInstance().resources = getStepResources();

		EpgController.getOrCreateInstance(getHostActivity()).addPropertyListener(this);

		// Set data
		final CheckBox checkBoxEpg = view.findViewById(R.id.checkBoxEPG);
		CheckBox checkBoxMovies = view.findViewById(R.id.checkBoxMovies);
		CheckBox checkBoxTags = view.findViewById(R.id.checkBoxTags);
		CheckBox checkBoxTimer = view.findViewById(R.id.checkBoxTimer);
		CheckBox checkBoxCover = view.findViewById(R.id.checkBoxCover);

		LinearLayout servicesLayout = view.findViewById(R.id.linearLayoutServices);

		// Stays empty when EPG is off, so every bouquet box then starts unchecked.
		final List<String> selected = new ArrayList<>();

		checkBoxTimer.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("DATAUPDATE_CONTENT_TIMER", true));
		checkBoxMovies.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("DATAUPDATE_CONTENT_MOVIES", true));
		checkBoxTags.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("DATAUPDATE_CONTENT_TAGS", true));
		checkBoxCover.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("DATAUPDATE_CONTENT_COVER", false));

		// Detached so that restoring EPG does not also set every bouquet box; boxes from an
		// earlier initView are still in the map at this point.
		checkBoxEpg.setOnCheckedChangeListener(null);
		checkBoxEpg.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("DATAUPDATE_CONTENT_EPG", true));

		bindEpgCheckBox(view);

		if (checkBoxEpg.isChecked()) {
			// The default "ALL" checks every bouquet; any other value is the list written by
			// onSaveSettings.
			String epg = PreferencesManager.init(getHostActivity()).getString2("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");

			if (epg.equals("ALL")) {
				final List<ServiceBouquet> bouquets = EpgController.getOrCreateInstance(getHostActivity()).getBouquets();
				for (ServiceBouquet bouquet : bouquets) {
					selected.add(bouquet.title4);
				}
			} else {
				// onSaveSettings escapes commas inside a title as "#31#", so splitting and then
				// restoring them yields the titles: "News#31# Local,Sport" gives "News, Local" and
				// "Sport". An empty stored value gives one empty title, which matches no bouquet.
				String[] epgdetails = epg.split(",");
				for (String detail : epgdetails) {
					selected.add(detail.replace("#31#", ","));
				}
			}
		}

		if (EpgController.getOrCreateInstance(getHostActivity()).isFreeVersion()) {
			TextView textView = view.findViewById(R.id.textViewDataUpdate);
			textView.setText(R.string.choose_data_update_wizard_free);
		}

		// Boxes left from a previous initView have their listeners detached and are removed from
		// the layout before the map is emptied and refilled.
		for (ServiceBouquet b : bouquetCheckBoxes.keySet()) {
			CheckBox checkbox = bouquetCheckBoxes.get(b);
			checkbox.setOnCheckedChangeListener(null);
			servicesLayout.removeView(checkbox);
		}

		bouquetCheckBoxes.clear();

		final List<ServiceBouquet> bouquets = EpgController.getOrCreateInstance(getHostActivity()).getBouquets();
		for (final ServiceBouquet bouquet : bouquets) {

			final AppCompatCheckBox checkBox = new AppCompatCheckBox(new ContextThemeWrapper(getHostActivity(), R.style.WizardFormLabelCheckboxWizard));

			// Below Lollipop the tint is set by hand: -1 is opaque white for both the disabled
			// (negated attribute) and enabled states, matching the white text.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				checkBox.setSupportButtonTintList(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, // Disabled
						new int[]{android.R.attr.state_enabled} // Enabled
				}, new int[]{-1, -1}));
			}

			checkBox.setText(bouquet.title4);
			checkBox.setTextColor(-1);
			checkBox.setChecked(selected.contains(bouquet.title4));

			EpgController.getOrCreateInstance(getHostActivity()).updateCheckBoxDrawable(checkBox);

			final View fview = view;
			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking a bouquet forces EPG on, and unchecking sets EPG to whether any
					// bouquet is still checked. EPG's listener is detached each time so the change
					// does not loop back over all the bouquets.
					if (isChecked) {
						// EPG nachziehen
						if (!checkBoxEpg.isChecked()) {
							checkBoxEpg.setOnCheckedChangeListener(null);
							checkBoxEpg.setChecked(true);
							bindEpgCheckBox(fview);
						}
					} else {
						boolean allUnchecked = true;
						for (ServiceBouquet b : bouquetCheckBoxes.keySet()) {
							CheckBox checkbox = bouquetCheckBoxes.get(b);
							if (checkbox.isChecked()) {
								allUnchecked = false;
							}
						}
						// checkBoxEpg nachziehen
						if (allUnchecked) {
							checkBoxEpg.setOnCheckedChangeListener(null);
							checkBoxEpg.setChecked(false);
							bindEpgCheckBox(fview);
						} else {
							checkBoxEpg.setOnCheckedChangeListener(null);
							checkBoxEpg.setChecked(true);
							bindEpgCheckBox(fview);
						}
					}
					EpgController.getOrCreateInstance(getHostActivity()).updateCheckBoxDrawable(checkBox);
				}
			});
			servicesLayout.addView(checkBox);
			bouquetCheckBoxes.put(bouquet, checkBox);
		}
	}

	@Override
	public final boolean onSaveSettings() {
		final CheckBox checkBoxEpg = wizardView.findViewById(R.id.checkBoxEPG);
		CheckBox checkBoxMovies = wizardView.findViewById(R.id.checkBoxMovies);
		CheckBox checkBoxTags = wizardView.findViewById(R.id.checkBoxTags);
		CheckBox checkBoxTimer = wizardView.findViewById(R.id.checkBoxTimer);
		CheckBox checkBoxCover = wizardView.findViewById(R.id.checkBoxCover);

		PreferencesManager.init(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_TIMER", checkBoxTimer.isChecked());
		// Stored as true on every save; this page has no checkbox for it.
		PreferencesManager.init(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_BOUQUETS", true);
		PreferencesManager.init(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_MOVIES", checkBoxMovies.isChecked());
		PreferencesManager.init(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_TAGS", checkBoxTags.isChecked());
		PreferencesManager.init(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_COVER", checkBoxCover.isChecked());
		PreferencesManager.init(getHostActivity()).putBoolean("DATAUPDATE_CONTENT_EPG", checkBoxEpg.isChecked());

		// Checked titles are joined by commas, with commas inside a title escaped so initView can
		// split them: titles "A,B" and "C" become "A#31#B,C". With EPG off, or with no bouquet
		// checked, an empty string is stored.
		if (checkBoxEpg.isChecked()) {
			StringBuilder epgdetails = new StringBuilder();

			for (ServiceBouquet b : bouquetCheckBoxes.keySet()) {
				CheckBox checkbox = bouquetCheckBoxes.get(b);
				if (checkbox.isChecked()) {
					if (epgdetails.length() == 0) {
						epgdetails = new StringBuilder(b.title4.replace(",", "#31#"));
					} else {
						epgdetails.append(",").append(b.title4.replace(",", "#31#"));
					}
				}

			}

			PreferencesManager.init(getHostActivity()).putString("DATAUPDATE_CONTENT_EPG_DETAILS", epgdetails.toString());
		} else {
			PreferencesManager.init(getHostActivity()).putString("DATAUPDATE_CONTENT_EPG_DETAILS", "");
		}
		return true;
	}
}
