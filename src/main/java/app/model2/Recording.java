/*
 * Holds a recording's name, start, end and length as boxed values that may be null, plus an active
 * flag.
 */
package app.model2;

import java.util.ArrayList;
import java.util.HashMap;

public final class Recording {

    public String name;
    public Integer start;
    public Integer end;
    public Integer length;
    public boolean active;

    public Recording() {
        new ArrayList();
        new HashMap();
    }

    public final Integer getLength() {
        return length;
    }
}
