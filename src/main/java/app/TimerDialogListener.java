package app;

import java.util.Date;

/** Told the date the user picked in a {@link DatePickerDialog}; {@code id} is the dialog's tag (the id of the field). */
public interface TimerDialogListener {

    void onDateSet(final int id, final Date date);

}
