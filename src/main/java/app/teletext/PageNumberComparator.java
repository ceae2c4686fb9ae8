package app.teletext;

import java.util.Comparator;

/**
 * Orders TeletextPage objects by ascending page number. Any other type throws ClassCastException.
 */
public final class PageNumberComparator implements Comparator {

  @Override
  public int compare(Object a, Object b) {
    TeletextPage p0 = (TeletextPage) a;
    TeletextPage p1 = (TeletextPage) b;

    return Integer.valueOf(p0.number.intValue()).compareTo(Integer.valueOf(p1.number.intValue()));
  }
}
