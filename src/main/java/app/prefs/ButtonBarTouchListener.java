/*
 * Touch handler for a VideoWindow that flips the window's services bar between visible and gone on
 * every touch. Whenever the bar has just become visible, it also schedules the bar to hide again.
 */
package app.prefs;

import android.view.MotionEvent;
import android.view.View;

import de.zenrotec.dreamepg.VideoWindow;
import de.zenrotec.dreamepg.premium.R;

public final class ButtonBarTouchListener implements View.OnTouchListener {

    public final VideoWindow videoWindow;

    public ButtonBarTouchListener(VideoWindow videoWindow) {
        this.videoWindow = videoWindow;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        VideoWindow videoWindow = this.videoWindow;
        videoWindow.servicesVisible = !videoWindow.servicesVisible;
        videoWindow.layout.findViewById(R.id.buttonBarLayoutServices).setVisibility(
                videoWindow.servicesVisible ? View.VISIBLE : View.GONE);
        if (videoWindow.servicesVisible) {
            videoWindow.scheduleHideServices();
        }
        // Returning false leaves the touch unconsumed, so the view's other touch handling still
        // receives the event.
        return false;
    }
}
