package de.zenrotec.dreamplayer.vlc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The video surface of libVLC, scaled around its centre when the video is zoomed to fill the screen. */
public class ScaledVideoView extends SurfaceView {

    public ScaledVideoView(Context context) {
        super(context);
    }

    public ScaledVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScaleFactor(double scaleFactor) {
        setScaleX((float) scaleFactor);
        setScaleY((float) scaleFactor);
    }
}
