/*
 * Click listener whose handler does nothing, so clicks on the view have no effect.
 */
package app.remote.ui;

import android.view.View;

public final class NoClickAction implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }
}
