/*
 * Groups a list of AutoTimer items under an index with an expanded flag; the constructor keeps the
 * passed list itself rather than a copy.
 */
package app.model2;

import app.timer.AutoTimer;

import java.util.ArrayList;
import java.util.List;

public final class ServiceGroup {

    public int index;
    public boolean expanded;
    public List<AutoTimer> items;

    public ServiceGroup(final int index, final boolean isExpanded, final ArrayList items) {
        super();
        this.index = index;
        expanded = isExpanded;
        this.items = items;
    }
}
