/*
 * Runnable that shows two TapTargetView hints in sequence on a VideoActivity: first one for the
 * picture-in-picture view, then one for the cast view. The work is posted to the UI thread, so the
 * runnable may be started from any thread. Unlike the single-hint runnables, it does not check
 * either view for null or visibility.
 */
package app.prefs;

import android.view.View;

import app.core.EpgController;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

public final class PipAndCastHintRunnable implements Runnable {

    public final VideoActivity activity;
    public final View pipView;
    public final View castView;

    public PipAndCastHintRunnable(VideoActivity activity, View pipView, View castView) {
        this.activity = activity;
        this.pipView = pipView;
        this.castView = castView;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TapTargetSequence hintQueue = new TapTargetSequence(activity);
                    // Array order sets the order in which the hints are shown: index 0 is the PiP
                    // hint and index 1 is the cast hint.
                    TapTarget[] hints = new TapTarget[2];
                    TapTarget pipHint = TapTarget.forView(pipView, activity.getString(R.string.pip_hint_video_title), activity.getString(R.string.pip_hint_video_msg));
                    // The PiP hint cannot be dismissed by tapping outside it, so the user must go
                    // through it; only the second hint, the cast hint, is cancelable.
                    pipHint.cancelable(false);
                    pipHint.textColorInt(EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText));
                    hints[0] = pipHint;
                    TapTarget castHint = TapTarget.forView(castView, activity.getString(R.string.cast_hint_video_title), activity.getString(R.string.cast_hint_video_msg));
                    castHint.cancelable(true);
                    castHint.textColorInt(EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText));
                    hints[1] = castHint;
                    hintQueue.targets(hints);
                    // start the queue by showing its first hint
                    hintQueue.start();
                } catch (Exception e) {
                    // Any exception while building or starting the sequence is logged instead of
                    // propagating out of the UI-thread task.
                    EpgController.logException("Exception showPiPAndCastHint", e);
                }
            }
        });
    }
}
