/*
 * Switches a filter row between its value text field and its weekday spinner whenever the row's
 * type spinner changes selection.
 */
package app.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

public final class FilterTypeListener implements AdapterView.OnItemSelectedListener {
    public final Spinner spinner;
    public final EditText editText;

    public FilterTypeListener(Spinner spinner, EditText editText) {
        this.spinner = spinner;
        this.editText = editText;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Type 3 shows the weekday spinner, all others the text field
        if (position == 3) {
            // 0 is View.VISIBLE and 8 is View.GONE, so the hidden control gives up its space.
            spinner.setVisibility(0);
            editText.setVisibility(8);
        } else {
            spinner.setVisibility(8);
            editText.setVisibility(0);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
