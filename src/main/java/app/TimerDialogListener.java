package app;

import java.util.Date;

/** Told the date the user picked in a {@link DatePickerDialog}; {@code id} is the dialog's tag (the id of the field). */
public interface TimerDialogListener {

    /**
     * The date keeps the time of day the dialog started with; only the day changes.
     */
    void onDateSet(final int id, final Date date);

    /** The dialog's negative button ("unlimited") took the end date away. */
    default void onDateEndRemoved(final int id) {
    }

    /** The dialog's neutral button ("remove entry") took the date span away. */
    default void onTimeSpanRemoved(final int id) {
    }

}
