/*
 * Builds and runs an editor dialog for a list of filter rules, one row per rule. onCreateDialog
 * inflates the layout and seeds rows from savedEntries through createRow, which builds each row's
 * views inside the inner layout. The FilterRow it returns is kept in rows, which both the delete
 * buttons and collectEntries read. collectEntries turns the rows back into FilterRule objects,
 * which either go to callback on OK or seed a fresh copy of the dialog when a line is added.
 * Switching a row between its text field and weekday spinner is left to FilterTypeListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.autotimer.FilterRow;
import app.autotimer.FilterRule;
import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class FilterEditDialog extends BaseDialogFragment {
    /**
     * Passed back unchanged to the callback, and reused as the fragment tag of a reopened copy.
     */
    public int filterIndex = 0;
    public String title;
    public ListResultCallback callback;
    /**
     * Rules used to seed the rows on creation; null or empty gives a single blank row.
     */
    public List<FilterRule> savedEntries;
    /**
     * Holds FilterRow objects in display order; createRow does not add to it, so each caller must,
     * or the row's delete button cannot find it.
     */
    public final ArrayList rows = new ArrayList();
    /**
     * Must be inflated before any createRow call, since each row is placed in its inner layout.
     */
    public View dialogView;

    public final FilterRow createRow(int code, String value) {
        // Each new row gets an id one above the highest id in use
        int maxpos=0;
        for (Object o : this.rows) {
            FilterRow filterRow = (FilterRow) o;
            if (filterRow.position > maxpos) {
                maxpos = filterRow.position;
            }
        }
        // For example, rows with ids 1 and 4 give a new id of 5; with no rows the first id is 1.
        int maxpos2 = maxpos + 1;
        final LinearLayout innerLayout = dialogView.findViewById(R.id.linearLayoutInner);
        final LinearLayout rowLayout = new LinearLayout(resolveActivity());
        // -1 is MATCH_PARENT; a weight of 3 for the type spinner, 3 for whichever of text field or
        // weekday spinner is shown, and 1 for the button fill the sum of 7.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1, 7.0f);
        rowLayout.setWeightSum(7.0f);
        rowLayout.setLayoutParams(lp);
        rowLayout.setPadding(EpgController.dpToPx(16), EpgController.dpToPx(8), EpgController.dpToPx(8), 0);
        Spinner spinner1 = new Spinner(resolveActivity());
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(resolveActivity(), R.array.spinner_values_filter, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        LinearLayout.LayoutParams lpS1 = new LinearLayout.LayoutParams(0, -2);
        lpS1.weight = 3.0f;
        spinner1.setLayoutParams(lpS1);
        spinner1.setPadding(spinner1.getPaddingLeft(), EpgController.dpToPx(8), spinner1.getPaddingRight(), spinner1.getPaddingBottom());
        // code is used directly as the type spinner position, so codes must follow the order of
        // spinner_values_filter.
        spinner1.setSelection(code);
        rowLayout.addView(spinner1);
        final EditText et = new EditText(resolveActivity());
        LinearLayout.LayoutParams lpET = new LinearLayout.LayoutParams(0, -2);
        lpET.weight = 3.0f;
        et.setLayoutParams(lpET);
        et.setText(value);
        rowLayout.addView(et);
        // Type 3 is edited with the weekday spinner instead of the text field
        if (code != 3) {
            // 0 is View.VISIBLE and 8 is View.GONE, so the hidden control takes no width.
            et.setVisibility(0);
        } else {
            et.setVisibility(8);
        }
        final Spinner spinner2 = new Spinner(resolveActivity());
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(resolveActivity(), R.array.spinner_values_weekdays, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        LinearLayout.LayoutParams lpS2 = new LinearLayout.LayoutParams(0, -2);
        lpS2.weight = 3.0f;
        spinner2.setLayoutParams(lpS2);
        spinner1.setPadding(spinner1.getPaddingLeft(), EpgController.dpToPx(8), spinner1.getPaddingRight(), spinner1.getPaddingBottom());
        spinner2.setSelection(0);
        if (code == 3) {
            spinner2.setVisibility(0);
            try {
                if ("weekend".equals(value)) {
                    // Positions 7 and 8 hold the two group choices; any other value is read as a
                    // numeric position, and a value that fails to parse leaves position 0.
                    spinner2.setSelection(7);
                } else if ("weekday".equals(value)) {
                    spinner2.setSelection(8);
                } else {
                    spinner2.setSelection(Integer.parseInt(value));
                }
            } catch (Exception unused) {
            }
        } else {
            spinner2.setVisibility(8);
        }
        rowLayout.addView(spinner2);
        // Keeps the text field and weekday spinner in step when the user later changes the type.
        spinner1.setOnItemSelectedListener(new FilterTypeListener(spinner2, et));
        ImageButton button = new ImageButton(resolveActivity());
        button.setImageDrawable(EpgController.getOrCreateInstance(EpgController.getOrCreateInstance(resolveActivity()).getActivity()).getThemeDrawable(R.attr.icon_autotimer_remove));
        button.setBackgroundColor(0);
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(0, -2);
        lpB.weight = 1.0f;
        button.setLayoutParams(lpB);
        // Captured so the click handler finds this row in rows by id, since list indexes shift as
        // rows are removed.
        final int rowIndex = maxpos2;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (rows.size() != 1) {
                    innerLayout.removeView(rowLayout);
                    for (Object o : rows) {
                        FilterRow row = (FilterRow) o;
                        if (row.position == rowIndex) {
                            // Returning right after the removal avoids continuing the loop over a
                            // list that was just changed.
                            rows.remove(row);
                            return;
                        }
                    }
                    return;
                }
                // The last remaining row is cleared instead of removed
                FilterRow row = (FilterRow) rows.get(0);
                row.editText.setText("");
                row.firstSpinner.setSelection(0);
            }
        });
        rowLayout.addView(button);
        innerLayout.addView(rowLayout, new LinearLayout.LayoutParams(-1, -2));
        FilterRow row = new FilterRow();
        row.position = maxpos2;
        row.firstSpinner = spinner1;
        row.secondSpinner = spinner2;
        row.editText = et;
        return row;
    }

    public final ArrayList collectEntries() {
        ArrayList list = new ArrayList();
        for (Object o : this.rows) {
            FilterRule entry = new FilterRule();
            FilterRow row = (FilterRow) o;
            // The type is taken from the spinner position, passed as its decimal string.
            entry.setTypeFromCode("" + row.firstSpinner.getSelectedItemPosition());
            boolean add = true;
            if (row.firstSpinner.getSelectedItemPosition() == 3) {
                // Inverse of the mapping in createRow: position 7 gives weekend, 8 gives weekday,
                // and any other gives its number, so position 2 gives "2".
                if (row.secondSpinner.getSelectedItemPosition() == 7) {
                    entry.value = "weekend";
                } else if (row.secondSpinner.getSelectedItemPosition() == 8) {
                    entry.value = "weekday";
                } else {
                    entry.value = String.valueOf(row.secondSpinner.getSelectedItemPosition());
                }
            } else {
                // Rows with an empty text are skipped
                String str = row.editText.getText().toString();
                if (str == null || str.trim().length() <= 0) {
                    add = false;
                } else {
                    entry.value = str;
                }
            }
            if (add) {
                list.add(entry);
            }
        }
        return list;
    }

    @Override
    public final Dialog onCreateDialog(Bundle args) {
        dialogView = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_filteredit, null);
        // Saved rules are restored in order, and a blank row is appended in both branches so there
        // is room for a new rule.
        if (this.savedEntries == null || this.savedEntries.size() == 0) {
            this.rows.add(createRow(0, ""));
        } else {
            for (FilterRule entry : this.savedEntries) {
                this.rows.add(createRow(entry.getTypeCode(), entry.getValue()));
            }
            this.rows.add(createRow(0, ""));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDarkDialog());
        // OK reports the collected rules with filterIndex; rows with blank text are dropped there.
        builder.setTitle(this.title).setView(dialogView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                if (callback != null)
                    callback.onResult(filterIndex, collectEntries());
            }
        }).setNegativeButton(R.string.cancel, new CancelClickListener()).setNeutralButton(R.string.add_filter_line, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // Reopen the dialog with the current rows plus a new empty one
                FilterEditDialog dialog1 = new FilterEditDialog();
                dialog1.filterIndex = filterIndex;
                dialog1.callback = callback;
                dialog1.title = title;
                dialog1.savedEntries = collectEntries();
                dialog1.show(getFragmentManager(), String.valueOf(filterIndex));
            }
        });
        return builder.create();
    }
}
