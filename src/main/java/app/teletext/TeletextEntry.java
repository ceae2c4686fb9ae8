package app.teletext;

/**
 * A run of size characters in row rowIndex, starting at column.
 */
public final class TeletextEntry {

  public int column;
  public int rowIndex;
  public int size;

  public TeletextEntry(int rowIndex, int start, int size) {
    this.rowIndex = rowIndex;
    this.column = start;
    this.size = size;
  }
}
