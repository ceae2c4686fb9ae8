/*
 * Sets the EditText's input type to 0 (TYPE_NULL) on each touch and returns false, so focus and
 * click handling still run.
 */
package app.dialogs;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public final class DisableKeyboardTouchListener implements View.OnTouchListener {
    public final EditText editText;

    public DisableKeyboardTouchListener(EditText editText) {
        this.editText = editText;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        this.editText.setInputType(0);
        return false;
    }
}
