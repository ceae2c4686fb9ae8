package app.teletext;

import java.util.Objects;

public final class TeletextPage {

  public final Integer number;
  public String[] lines;

  public TeletextPage(Integer n) {

    // There are 25 rows, 0 to 24, and all start empty so getText never appends null.
    this.lines = new String[25];
    this.number = n;

    for (int i = 0; i < 25; i++) {
      lines[i] = "";
    }
  }

  public String getText() {
    StringBuilder text = new StringBuilder();
    // Rows 0 and 24 are left out of the text.
    for (int i = 1; i < lines.length - 1; i++) {
      text.append(lines[i]);
    }
    return text.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    } else {

      TeletextPage that = (TeletextPage) obj;
      // Equality uses the number and the text of rows 1 to 23, matching hashCode.
      return Objects.equals(number, that.number) && this.getText().equals(that.getText());
    }
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(number);
    result = 31 * result + this.getText().hashCode();
    return result;
  }
}
