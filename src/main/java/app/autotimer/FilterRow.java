/*
 * Plain holder for one filter row: its two spinners, the text field, a value string and a
 * position. It has no behaviour of its own.
 */
package app.autotimer;

import android.widget.EditText;
import android.widget.Spinner;

public final class FilterRow {
    public Spinner firstSpinner;
    public Spinner secondSpinner;
    public EditText editText;
    public String value;

    public int position;
}
