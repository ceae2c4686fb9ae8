/*
 * Ties a checkbox's visibility to another button: checking that button hides the box with GONE, so
 * it takes no layout space, and unchecking shows it; ShowWhenChecked does the reverse.
 */
package app.wizard;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class HideWhenChecked implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox checkBoxAutoSwitch;

    public HideWhenChecked(CheckBox checkBoxAutoSwitch) {
        super();
        this.checkBoxAutoSwitch = checkBoxAutoSwitch;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkBoxAutoSwitch.setVisibility(View.GONE);
        } else {
            checkBoxAutoSwitch.setVisibility(View.VISIBLE);
        }
    }
}
