package app.teletext;

public final class SixelChar {

  public char character;
  public boolean graphicsFlag;
  public int sixelBits;

  public SixelChar(boolean graphics, char c) {
    this.character = c;
    this.graphicsFlag = graphics;

    if (c == 246) {
      // special case for ö, as this is ascii backslash in teletext
      sixelBits = '\\';
    } else if (c == 176) {
      // special case for ° (degrees), as this is ascii @ in teletext
      sixelBits = '@';
    } else if (c == 228) {
      // special case for ä, as this is ascii [ in teletext
      sixelBits = '[';
    }
    else if (c >= 192) {
      // Codes 192 and above shift down by 128, so 200 gives 72.
      sixelBits = c - 128;
    } else if (c > 127) {
      // Codes 128 to 191 shift down by 88, so 130 gives 42.
      sixelBits = c - 64 - 24;
    } else {
      // Plain ASCII is offset by 32, so a space gives 0.
      sixelBits = c - 32;
    }
  }

  @Override
  public String toString() {
    return "Sixel{" + "c=" + sixelBits + " / ch=" + character + "[" + hasBit(1) + "/" + hasBit(2) + hasBit(4)
        + "/" + hasBit(8) + hasBit(16) + "/" + hasBit(64) + "]" + '}';
  }

  /**
   * True only when every bit in index is set in sixelBits.
   */
  public boolean hasBit(int index) {
    return ((sixelBits & index) == index);
  }
}
