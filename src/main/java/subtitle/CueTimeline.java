package subtitle;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import text.Cue;
import text.CueSource;

import java.util.Collections;
import java.util.List;

/** Cues with their start times, looked up by time. */
public final class CueTimeline implements CueSource {

  /**
   * The cues, one per start time. {@link Cue#BLANK} marks a blank cue (one that clears the display).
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
   * @param cues The cues, one per start time. {@link Cue#BLANK} marks a blank cue.
   * @param cueTimesUs The start times of the cues, sorted in ascending order.
   */
  public CueTimeline(Cue[] cues, long[] cueTimesUs) {
    this.cues = cues;
    this.cueTimesUs = cueTimesUs;
  }

  @Override
  public int getNextEventIndex(long timeUs) {
    int index = Util.binarySearchCeil(cueTimesUs, timeUs, false, false);
    return index < cueTimesUs.length ? index : -1;
  }

  @Override
  public long getEventTimeUs(int index) {
    Assertions.checkArgument(index >= 0);
    Assertions.checkArgument(index < cueTimesUs.length);
    return cueTimesUs[index];
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    int index = Util.binarySearchFloor(cueTimesUs, timeUs, true, false);
    if (index != -1 && cues[index] != Cue.BLANK) {
      return Collections.singletonList(cues[index]);
    }
    return Collections.emptyList();
  }

  @Override
  public int getEventCount() {
    return cueTimesUs.length;
  }
}
