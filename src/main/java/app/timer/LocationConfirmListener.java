/*
 * Applies the chosen location when OK is pressed. It looks up the fragment's selection in two
 * parallel lists, shows the name in the location label and stores the id in the current timer's
 * serviceName.
 */
package app.timer;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class LocationConfirmListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment2 fragment;
    public final List profileIds;
    public final List profileNames;

    public LocationConfirmListener(TimerEditFragment2 fragment, ArrayList profileIds, ArrayList profileNames) {
        super();
        this.fragment = fragment;
        this.profileIds = profileIds;
        this.profileNames = profileNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The lists are parallel, so index i in profileIds and profileNames describes the same
        // location. If the index is past the end of either list, the label and the timer are left
        // unchanged.
        if (this.profileIds.size() > this.fragment.selection) {
            int size = this.profileNames.size();
            int selected = this.fragment.selection;
            if (size > selected) {
                String key = (String) this.profileIds.get(selected);
                String val = (String) this.profileNames.get(this.fragment.selection);
                this.fragment.findTextView(R.id.textViewLocation).setText(val);
                TimerEditFragment.getCurrentTimer().serviceName = key;
            }
        }
    }
}
