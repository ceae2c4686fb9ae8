/*
 * Time-picker dialog fragment that opens at hour and minute, usually set through parseTime, and
 * reports the chosen time to a TimeSetCallback. The fragment tag must be an integer string,
 * because notifyListener parses it as the id it passes on. The reported Date is the current date
 * with the chosen hour and minute, and its seconds come from the current time.
 */
package app;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.BaseDialogFragment;

import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class TimePickerDialogFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

    public String title = null;
    public TimeSetCallback listener;
    public String buttonText = "OK";
    public int hour;
    public int minute;

    /**
     * Tries the time-format pattern, then the hour-minute pattern, then falls back to the current
     * time. A null input is parsed as "00:00" with the time format in both tries.
     */
    public final void parseTime(String fromTime) {
        try {
            final Date dateParsed;
            if (fromTime != null)
                dateParsed = DateUtils.parseDate(fromTime, EpgDatabaseHelper.getTimeFormat().getPattern());
            else
                dateParsed = DateUtils.parseDate("00:00", EpgDatabaseHelper.getTimeFormat().getPattern());

            final Calendar calParsed = new GregorianCalendar();
            calParsed.setTime(dateParsed);
            this.hour = calParsed.get(Calendar.HOUR_OF_DAY);
            this.minute = calParsed.get(Calendar.MINUTE);
        } catch (final ParseException e) {
            try {
                final Date dateParsed;
                if (fromTime != null)
                    dateParsed = DateUtils.parseDate(fromTime, EpgDatabaseHelper.getHourMinuteFormat().getPattern());
                else
                    dateParsed = DateUtils.parseDate("00:00", EpgDatabaseHelper.getTimeFormat().getPattern());

                final Calendar calParsed = new GregorianCalendar();
                calParsed.setTime(dateParsed);
                this.hour = calParsed.get(Calendar.HOUR_OF_DAY);
                this.minute = calParsed.get(Calendar.MINUTE);
            } catch (final Exception e2) {
                final Calendar cal = new GregorianCalendar();
                this.hour = cal.get(Calendar.HOUR_OF_DAY);
                this.minute = cal.get(Calendar.MINUTE);
            }
        }
    }

    public final void notifyListener() {
        // Starts from the current time, so the date, seconds and milliseconds are today's.
        final Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        if (listener != null)
            listener.onTimeChosen(Integer.parseInt(this.getTag()), cal.getTime());
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        final TimePickerDialog timePicker =
                new TimePickerDialog(getActivity(), this, hour, minute,
                        DateFormat.is24HourFormat(getActivity()));

        // Applies the controller's background fix to the picker dialog.
        EpgController.fixDialogBackground(timePicker);

        if (title != null)
            timePicker.setTitle(title);

        if (buttonText != null)
            timePicker.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        timePicker.onClick(timePicker, DialogInterface.BUTTON_POSITIVE);
                        notifyListener();
                    } catch (final Exception e) {
                        // do nothing
                    }
                }
            });

        return timePicker;
    }

    @Override
    public final void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        // Stores the picked values so a later notifyListener call reports them.
        hour = hourOfDay;
        this.minute = minute;
        notifyListener();
    }

}
