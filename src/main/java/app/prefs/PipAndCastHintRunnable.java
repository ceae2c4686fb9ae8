package app.prefs;

import android.view.View;

import app.core.EpgController;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

import j0.c_2;
import j0.d_2;
import j0.g_2;
import j0.k_2;

import java.util.Collections;
import java.util.NoSuchElementException;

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
                    d_2 hintQueue = new d_2(activity);
                    c_2[] hints = new c_2[2];
                    c_2 pipHint = new k_2(pipView, activity.getString(R.string.pip_hint_video_title), activity.getString(R.string.pip_hint_video_msg));
                    pipHint.g = false;
                    pipHint.b(EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText));
                    hints[0] = pipHint;
                    c_2 castHint = new k_2(castView, activity.getString(R.string.cast_hint_video_title), activity.getString(R.string.cast_hint_video_msg));
                    castHint.g = true;
                    castHint.b(EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText));
                    hints[1] = castHint;
                    Collections.addAll(hintQueue.b, hints);
                    // start the queue by showing its first hint
                    if (!hintQueue.b.isEmpty() && !hintQueue.c) {
                        hintQueue.c = true;
                        try {
                            c_2 firstHint = hintQueue.b.remove();
                            if (activity == null) {
                                g_2.g(firstHint, hintQueue.d);
                                throw null;
                            }
                            g_2.f(activity, firstHint, hintQueue.d);
                        } catch (NoSuchElementException e) {
                        }
                    }
                } catch (Exception e) {
                    EpgController.logException("Exception showPiPAndCastHint", e);
                }
            }
        });
    }
}
