package app.prefs;

import android.view.View;

import app.core.EpgController;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

import j0.c_2;
import j0.g_2;
import j0.k_2;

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
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    c_2 hint = new k_2(view, activity.getString(R.string.pip_hint_video_title), activity.getString(R.string.pip_hint_video_msg));
                    hint.b(EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText));
                    hint.g = true;
                    g_2.f(activity, hint, null);
                }
            }
        });
    }
}
