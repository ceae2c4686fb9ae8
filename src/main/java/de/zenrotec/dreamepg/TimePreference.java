/*
 * Preference that lets the user pick a time of day in a TimePicker dialog and stores it as epoch
 * milliseconds. The calendar field holds the current value: onSetInitialValue fills it from the
 * stored long, a default string or the current time, onBindDialogView copies its hour and minute
 * into the picker, and onDialogClosed writes the picked hour and minute back before persisting.
 * Android calls onCreateDialogView before onBindDialogView, so the picker exists when it is bound.
 */
package de.zenrotec.dreamepg;

import app.database.EpgDatabaseHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import org.apache.commons.lang3.time.DateUtils;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference {
	public final GregorianCalendar calendar;
	public TimePicker timePicker = null;

	public TimePreference(Context ctxt) {
		this(ctxt, null);
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, 0);
	}

	public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs);

		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);

		// Starts at the current time, which remains the value whenever a default string fails to
		// parse.
		calendar = new GregorianCalendar();
	}

	@Override
	public final void onBindDialogView(View v) {
		super.onBindDialogView(v);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	public final View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return (timePicker);
	}

	@Override
	public final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			timePicker.clearFocus();
			// Only hour and minute change; the date, seconds and milliseconds already in the
			// calendar stay, so picking 18:45 on a calendar set to some day's 07:30:12 gives that
			// day's 18:45:12.
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			setSummary(getSummary());
			// A change listener can refuse the new value, in which case nothing is stored, though
			// the calendar already holds the picked time.
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}

	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		// The default from XML is kept as a string, which is why onSetInitialValue casts
		// defaultValue to String.
		return (a.getString(index));
	}

	@Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			if (defaultValue == null) {
				calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			} else {
				try {
					// The parsed default only seeds the calendar; a stored value read next
					// overrides it, and the default's time is the fallback when none is stored.
					calendar.setTimeInMillis(DateUtils.parseDate((String) defaultValue, EpgDatabaseHelper.getTimeFormat().getPattern()).getTime());
				} catch (ParseException ex) {}
				calendar.setTimeInMillis(getPersistedLong(calendar.getTimeInMillis()));
			}
		} else {
			if (defaultValue == null) {
				calendar.setTimeInMillis(System.currentTimeMillis());
			} else {
				try {
					Date date = null;
					// Without a stored value, the default string is parsed using the pattern from
					// EpgDatabaseHelper's time format; on a parse failure the calendar keeps the
					// current time.
					date = DateUtils.parseDate((String) defaultValue, EpgDatabaseHelper.getTimeFormat().getPattern());
					calendar.setTimeInMillis(date.getTime());
				} catch (ParseException ex) {}
			}
		}
		setSummary(getSummary());
	}
}
