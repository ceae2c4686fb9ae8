/*
 * Stores the index tapped in the location list into the fragment's selection field, which
 * LocationConfirmListener reads when OK is pressed.
 */
package app.timer;

import android.content.DialogInterface;

public final class LocationChoiceListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment2 fragment;

    public LocationChoiceListener(TimerEditFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.fragment.selection = which;
    }
}
