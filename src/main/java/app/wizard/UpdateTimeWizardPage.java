/*
 * Shows and saves the automatic data-update settings: a time field filled from the stored
 * update_time, two spinners selected by matching stored values against resource value arrays, and
 * an enable checkbox. Tapping the time field opens a TimePickerDialogFragment, whose result comes
 * back through onTimeChosen. onSaveSettings writes all four values, then either advances the
 * wizard or, when updates are disabled, asks the user and on yes jumps two pages ahead.
 */
package app.wizard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import org.apache.commons.lang3.time.DateUtils;
import app.TimePickerDialogFragment;
import app.TimeSetCallback;
import app.core.EpgController;
import app.core.DreamEpgConnection;
import app.database.EpgDatabaseHelper;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Wizard page for the data update time, update interval and zap-before settings.
 */
public class UpdateTimeWizardPage extends WizardStepFragment implements PropertyChangeListener, TimeSetCallback {

	/**
	 * Set by initView and read by onSaveSettings, onTimeChosen and onAllowLeave.
	 */
	public static View wizardView;

	@Override
	public final int getLayoutResId() {
		return R.layout.wizard_05_dataupdate;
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
		EpgController.getOrCreateInstance(getHostActivity()).addPropertyListener(this);

		DreamEpgConnection.getInstance().resources = getStepResources();

		wizardView = view;

		final EditText timeCtrl = view.findViewById(R.id.editTextWizardTime);
		final Spinner spinnerInterval = view.findViewById(R.id.spinner_wizard_interval);
		final Spinner spinnerZapBefore = view.findViewById(R.id.spinner_wizard_zapbefore);
		final CheckBox checkBoxDataUpdate = view.findViewById(R.id.checkBoxWizardDataUpdate);

		String[] zapBeforeValues = getStepResources().getStringArray(R.array.pref_zapbefore_value);
		String[] intervalValues = getStepResources().getStringArray(R.array.pref_updateinterval_value);

		// Set data
		long update_time = PreferencesManager.init(getHostActivity()).getLong2("update_time", 0);

		// 0 is the getLong2 default and means no time is stored yet; the default text then depends
		// on the device's 24-hour setting.
		if (update_time == 0) {
			if (android.text.format.DateFormat.is24HourFormat(getHostActivity())) {
				timeCtrl.setText("00:00");
			} else {
				timeCtrl.setText("11:00 PM");
			}
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(update_time);
			timeCtrl.setText(EpgDatabaseHelper.getTimeFormat().format(cal.getTime()));
		}

		String zapBefore = PreferencesManager.init(getHostActivity()).getString2("zap_before", "");

		// The membership check guards indexOf, which would return -1 for an unknown or empty
		// stored value; that case selects the first entry instead. With values {"a","b","c"} and
		// "b" stored, position 1 is selected.
		boolean found = false;
		for (String zapBeforeValue : zapBeforeValues) {
			if (zapBeforeValue.equals(zapBefore)) {
				found = true;
				break;
			}
		}

		if (found) {
			spinnerZapBefore.setSelection(Arrays.asList(zapBeforeValues).indexOf(zapBefore));
		} else {
			spinnerZapBefore.setSelection(0);
		}

		String interval = PreferencesManager.init(getHostActivity()).getString2("update_interval", "");

		found = false;
		for (String intervalValue : intervalValues) {
			if (intervalValue.equals(interval)) {
				found = true;
				break;
			}
		}

		if (found) {
			spinnerInterval.setSelection(Arrays.asList(intervalValues).indexOf(interval));
		} else {
			spinnerInterval.setSelection(0);
		}

		checkBoxDataUpdate.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("check_dataupdate", true));

		// EVENT HANDLERS
		timeCtrl.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String time = timeCtrl.getText().toString().trim();
					showTimeInputDialog(R.id.editTextWizardTime, time);
				}
			}
		});

		timeCtrl.setOnClickListener(new View.OnClickListener() {
			// Only reopens the picker when the field already has focus, so a first tap, which the
			// focus listener handles, does not open two dialogs.
			public void onClick(View v) {
				if (v.hasFocus()) {
					String time = timeCtrl.getText().toString().trim();
					showTimeInputDialog(R.id.editTextWizardTime, time);
				}
			}
		});

		// Keeps the time field from gaining focus, and so opening the picker, when the page first
		// appears.
		checkBoxDataUpdate.requestFocus();
	}

	@Override
	public final boolean onSaveSettings() {
		String[] zapBeforeValues = getStepResources().getStringArray(R.array.pref_zapbefore_value);
		String[] intervalValues = getStepResources().getStringArray(R.array.pref_updateinterval_value);

		final EditText timeCtrl = wizardView.findViewById(R.id.editTextWizardTime);
		final Spinner spinnerInterval = wizardView.findViewById(R.id.spinner_wizard_interval);
		final Spinner spinnerZapBefore = wizardView.findViewById(R.id.spinner_wizard_zapbefore);
		final CheckBox checkBoxDataUpdate = wizardView.findViewById(R.id.checkBoxWizardDataUpdate);

		PreferencesManager.init(getHostActivity()).putBoolean("check_dataupdate", checkBoxDataUpdate.isChecked());
		// Spinner positions index the same value arrays used in initView, so each stored value is
		// one of those entries.
		PreferencesManager.init(getHostActivity()).putString("zap_before", zapBeforeValues[spinnerZapBefore.getSelectedItemPosition()]);
		PreferencesManager.init(getHostActivity()).putString("update_interval", intervalValues[spinnerInterval.getSelectedItemPosition()]);

		try {
			// Parses with the display pattern, so the stored millis carry only the time of day on
			// the formatter's base day. A parse failure leaves update_time unchanged.
			Date date = DateUtils.parseDate(timeCtrl.getText().toString(), EpgDatabaseHelper.getTimeFormat().getPattern());
			PreferencesManager.init(getHostActivity()).putLong("update_time", date.getTime());
		} catch (ParseException e) {
			// unparsable input keeps the stored time
		}

		// With updates disabled the page does not advance itself; yes skips two pages ahead and
		// blocks swiping back, and no stays on this page. Any exception from show is swallowed.
		if (!checkBoxDataUpdate.isChecked()) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);

			dialogBuilder.setTitle(R.string.update_recommended);
			dialogBuilder.setMessage(R.string.update_recommended_msg);

			dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FadeableViewPager pager = getWizardActivity().findViewById(R.id.mi_pager);

					if (pager != null) {
						// The activity's static page counter is updated before the pager moves so
						// that both agree.
						WizardActivityMaterial.currentPage = WizardActivityMaterial.currentPage + 2;
						int currentPage = WizardActivityMaterial.currentPage;

						pager.setCurrentItem(currentPage);
						pager.setSwipeRightEnabled(false);
					}
				}
			});

			dialogBuilder.setNegativeButton(R.string.no, null);
			Dialog dialog = dialogBuilder.create();

			try {
				dialog.show();
			} catch (Exception e) {
			}
		} else {
			if (Build.VERSION.SDK_INT >= 23) {
				EpgController.getOrCreateInstance(getHostActivity());
			}

			getWizardActivity().advanceSlide();
		}

		// Clears the picker triggers so that later focus changes on this field do not reopen the
		// dialog. false is returned on every path, and navigation happens here instead.
		timeCtrl.setOnFocusChangeListener(null);
		timeCtrl.setOnClickListener(null);
		return false;
	}

	/**
	 * Presets the picker from the field's current text and makes this page its listener, so the
	 * chosen time arrives in onTimeChosen. The fragment tag is the time field's id as a decimal
	 * string.
	 */
	public final void showTimeInputDialog(int id, String _time) {

		TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();
		EpgController.getOrCreateInstance(getHostActivity());
		// 1 = STYLE_NO_TITLE
		dialogFragment.setStyle(1, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
		dialogFragment.listener = this;
		dialogFragment.parseTime(_time);
		dialogFragment.show(getHostActivity().getFragmentManager(), Integer.valueOf(R.id.editTextWizardTime).toString());

	}

	/**
	 * Writes the time in the same format that onSaveSettings parses.
	 */
	@Override
	public final void onTimeChosen(int id, Date time) {
		((EditText) wizardView.findViewById(id)).setText(EpgDatabaseHelper.getTimeFormat().format(time));
	}

	/**
	 * Drops the same listeners as onSaveSettings and then permits leaving.
	 */
	@Override
	public final boolean onAllowLeave() {
		final EditText timeCtrl = wizardView.findViewById(R.id.editTextWizardTime);

		timeCtrl.setOnFocusChangeListener(null);
		timeCtrl.setOnClickListener(null);

		return true;
	}
}
