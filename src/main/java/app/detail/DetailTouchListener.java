/*
 * Touch handler that hands every touch event on its view to the owning fragment's gesture detector
 * and reports whether the detector consumed it.
 */
package app.detail;

import android.view.MotionEvent;
import android.view.View;

public final class DetailTouchListener implements View.OnTouchListener {
    public final EventDetailFragment owner;

    public DetailTouchListener(EventDetailFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return this.owner.gestureDetector.onTouchEvent(event);
    }
}
