/*
 * Runnable that shows a single cancelable picture-in-picture hint over a given view of a
 * VideoActivity using TapTargetView. The work is posted to the UI thread, so any thread may run
 * it.
 */
package app.prefs;

import android.view.View;

import app.core.EpgController;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public final class PipHintRunnable implements Runnable {

    public final VideoActivity activity;
    public final View view;

    public PipHintRunnable(VideoActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null view, or one that is invisible or gone, gets no hint, so the bubble never
                // points at something that is not on screen.
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    TapTarget hint = TapTarget.forView(view, activity.getString(R.string.pip_hint_video_title), activity.getString(R.string.pip_hint_video_msg));
                    hint.textColorInt(EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText));
                    hint.cancelable(true);
                    TapTargetView.showFor(activity, hint, null);
                }
            }
        });
    }
}
