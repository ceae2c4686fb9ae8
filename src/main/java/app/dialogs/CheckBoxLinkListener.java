/*
 * Click handler that keeps at least one of two check boxes ticked: whenever a click finds both
 * unchecked, it checks the linked box.
 */
package app.dialogs;

import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxLinkListener implements View.OnClickListener {

    public final CheckBox master;
    public final CheckBox linked;

    public CheckBoxLinkListener(CheckBox master, CheckBox linked) {
        this.master = master;
        this.linked = linked;
    }

    @Override
    public void onClick(View v) {
        if (!master.isChecked() && !linked.isChecked()) {
            linked.setChecked(true);
        }
    }
}
