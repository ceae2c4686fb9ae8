/*
 * Minimal ExoPlayer Timeline reporting exactly one window and zero periods; period lookups return
 * 0 or null.
 */
package app.player;

import com.google.android.exoplayer2.Timeline;

public final class EmptyTimeline extends Timeline {
    public EmptyTimeline() {
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return 0;
    }

    @Override
    public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
        return null;
    }

    @Override
    public int getPeriodCount() {
        return 0;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        return null;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        if (window == null) {
            window = new Timeline.Window();
        }

        // Reuses the passed Window or creates one, and sets only isSeekable; every other field
        // keeps the value it already had.
        window.isSeekable = true;
        return window;
    }
}
