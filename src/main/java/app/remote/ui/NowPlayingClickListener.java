/*
 * Opens the detail EPG view for one event when the view is clicked. The fragment, activity and
 * event are captured at construction, and onClick passes them to the fragment's showDetailEpgView
 * with null for two further arguments and false for both flags.
 */
package app.remote.ui;

import android.app.Activity;
import android.view.View;

import app.ContentFragment;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.MainActivity;

public final class NowPlayingClickListener implements View.OnClickListener {
    public final ContentFragment fragment;
    public final Activity activity;
    public final EpgEvent event;

    public NowPlayingClickListener(ContentFragment fragment, MainActivity activity, EpgEvent event) {
        this.fragment = fragment;
        this.activity = activity;
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        fragment.showDetailEpgView(activity, event, null, null, false, false);
    }
}
