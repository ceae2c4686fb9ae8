package app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.BaseDialogFragment;

import org.apache.commons.lang3.time.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Lets the user pick a date, starting at the date a field shows ({@link #parseDate}); the date picked goes to the
 * {@link #callback} with the dialog's tag as id. The time of day of the starting date is kept. The dialog can carry
 * an extra negative and neutral button (they close it).
 */
public final class DatePickerDialog extends BaseDialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public TimerDialogListener callback;
    public String positiveButtonText = "OK";
    public String negativeButtonText;
    public String neutralButtonText;
    /**
     * Starts as now; parseDate replaces it before the dialog is shown.
     */
    public Calendar initial = new GregorianCalendar();

    /** The date the dialog starts at, as a field shows it (long or short weekday format, or a plain date); today when it can't be read. */
    public final void parseDate(String fromDate) {
        // Reset on every call, so a date from an earlier call never carries over when fromDate is
        // null.
        initial = new GregorianCalendar();
        if (fromDate == null) {
            return;
        }
        try {
            // The patterns are tried in this order and the first one that reads the text wins.
            initial.setTime(DateUtils.parseDate(fromDate, EpgDatabaseHelper.getDateWeekdayLongFormat().getPattern(),
                    EpgDatabaseHelper.getDateWeekdayFormat().getPattern(), EpgDatabaseHelper.getDateFormat().getPattern()));
        } catch (Exception e) {
            // Any failure to read the text falls back to today.
            initial = new GregorianCalendar();
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Calendar.MONTH is zero-based, as the platform picker expects.
        final android.app.DatePickerDialog datePicker = new android.app.DatePickerDialog(getActivity(), this,
                initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        EpgController.fixDialogBackground(datePicker);

        if (positiveButtonText != null) {
            // The picker itself is the listener, so the platform dialog delivers the picked date
            // to onDateSet.
            datePicker.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, datePicker);
        }
        if (negativeButtonText != null) {
            datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        // The tag must be a number, or parseInt throws; the same holds for every
                        // callback.
                        callback.onDateEndRemoved(Integer.parseInt(getTag()));
                    }
                }
            });
        }
        if (neutralButtonText != null) {
            datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onTimeSpanRemoved(Integer.parseInt(getTag()));
                    }
                }
            });
        }
        return datePicker;
    }

    @Override
    public final void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth) {
        final Calendar cal = new GregorianCalendar();
        // Copying initial keeps its time of day; only the date fields change, e.g. 3 May 20:15,
        // picked 10 June, gives 10 June 20:15.
        cal.setTime(initial.getTime());
        // The fields are resolved only at getTime, so a day of 31 with a shorter month set on the
        // way does not roll over.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (callback != null) {
            callback.onDateSet(Integer.parseInt(this.getTag()), cal.getTime());
        }
    }
}
