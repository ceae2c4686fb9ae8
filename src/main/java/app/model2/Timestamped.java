/*
 * Pairs a piece of text with a date.
 */
package app.model2;

import java.util.Date;

public final class Timestamped {

    public Date date;
    public String text;

    public Timestamped(final Date d, final String str) {
        text = str;
        date = d;
    }
}
