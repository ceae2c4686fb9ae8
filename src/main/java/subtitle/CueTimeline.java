package subtitle;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.Collections;
import java.util.List;

/** Cues with their start times, looked up by time. */
public final class CueTimeline implements Subtitle {

  /**
   * The cues, one per start time. {@link Cue#EMPTY} marks a blank cue (one that clears the display).
   */
  public final Cue[] cues;
  /**
   * The start times of the cues, sorted in ascending order. The ith cue applies from
   * cueTimesUs[i] up to cueTimesUs[i + 1].
   */
  public final long[] cueTimesUs;

  /**
   * Constructs a new cue timeline.
   *
   * @param cues The cues, one per start time. {@link Cue#EMPTY} marks a blank cue.
   * @param cueTimesUs The start times of the cues, sorted in ascending order.
   */
  public CueTimeline(Cue[] cues, long[] cueTimesUs) {
    // Stored as given, not copied. Both arrays must be the same length, with times sorted.
    this.cues = cues;
    this.cueTimesUs = cueTimesUs;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // First start time strictly after timeUs, or -1 once none remain. E.g. times {0, 5, 9} with
    // timeUs 5 give index 2.
    int index = Util.binarySearchCeil(cueTimesUs, timeUs, false, false);
    return index < cueTimesUs.length ? index : -1;
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index >= 0);
    Assertions.checkArgument(index < cueTimesUs.length);
    return cueTimesUs[index];
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    // Last start time at or before timeUs. E.g. timeUs 7 picks index 1. Before the first time, or
    // on a blank cue, no cue is returned.
    int index = Util.binarySearchFloor(cueTimesUs, timeUs, true, false);
    if (index != -1 && cues[index] != Cue.EMPTY) {
      return Collections.singletonList(cues[index]);
    }
    return Collections.emptyList();
  }

  @Override
  public int getEventTimeCount() {
    return cueTimesUs.length;
  }
}
