/*
 * Ties a checkbox's visibility to another button: checking that button shows the box, and
 * unchecking hides it with GONE so it takes no layout space; HideWhenChecked does the reverse.
 */
package app.wizard;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class ShowWhenChecked implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox checkBoxAutoSwitch;

    public ShowWhenChecked(CheckBox checkBoxAutoSwitch) {
        super();
        this.checkBoxAutoSwitch = checkBoxAutoSwitch;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            checkBoxAutoSwitch.setVisibility(View.VISIBLE);
        } else {
            checkBoxAutoSwitch.setVisibility(View.GONE);
        }
    }
}
