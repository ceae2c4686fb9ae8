/*
 * Implements ExoPlayer's Subtitle with a single fixed event time, so its cue list, either empty or
 * one cue, applies from time zero onward and nothing applies before it.
 */
package subtitle;

import com.google.android.exoplayer2.util.Assertions;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.Collections;
import java.util.List;

/**
 * A {@link CueTimeline} with a single event time at zero, holding at most one cue.
 */
public final class StaticCues implements Subtitle {
    private static final long CUE_START_OFFSET = 0L;
    public static final StaticCues EMPTY = new StaticCues();

    public final List<Cue> cues;

    public StaticCues() {
        this.cues = Collections.emptyList();
    }

    public StaticCues(Cue cue) {
        this.cues = Collections.singletonList(cue);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Index 0 is returned only for times before zero; at or after zero no later event exists,
        // so -1 is returned.
        return timeUs < CUE_START_OFFSET ? 0 : -1;
    }

    @Override
    public long getEventTime(int index) {
        // Only index 0 exists, matching the event count of one; any other index fails the argument
        // check.
        Assertions.checkArgument(index == 0);
        return CUE_START_OFFSET;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        return timeUs >= CUE_START_OFFSET ? cues : Collections.emptyList();
    }

}
