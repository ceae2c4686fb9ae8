package app.teletext;

import java.util.Comparator;

/**
 * Orders TeletextEntry objects left to right by their starting column.
 */
public final class PositionComparator implements Comparator {

  @Override
  public int compare(Object a, Object b) {
    TeletextEntry p0 = (TeletextEntry) a;
    TeletextEntry p1 = (TeletextEntry) b;

    return Integer.valueOf(p0.column).compareTo(Integer.valueOf(p1.column));
  }
}
