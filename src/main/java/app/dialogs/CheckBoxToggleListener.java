/*
 * Click handler that ties two dependent check boxes to a master box: each click copies the
 * master's checked state to both dependents and enables them only while the master is checked.
 */
package app.dialogs;

import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxToggleListener implements View.OnClickListener {

    public final CheckBox master;
    public final CheckBox first;
    public final CheckBox second;

    public CheckBoxToggleListener(CheckBox master, CheckBox first, CheckBox second) {
        this.master = master;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View v) {
        // Dependents are either both checked and enabled or both cleared and disabled; no mixed
        // state is set here.
        if (master.isChecked()) {
            first.setChecked(true);
            second.setChecked(true);
            first.setEnabled(true);
            second.setEnabled(true);
        } else {
            first.setChecked(false);
            second.setChecked(false);
            first.setEnabled(false);
            second.setEnabled(false);
        }
    }
}
