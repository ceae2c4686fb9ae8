/*
 * Long-click listener that returns false, leaving every long click unconsumed, with no other
 * action.
 */
package app.remote.ui;

import android.view.View;

public final class NoLongClickHandler implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
