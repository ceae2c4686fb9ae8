package app.wizard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pages of a wizard, in order.
 */
public final class PageSet {

    public final List<PageItem> items;

    public PageSet(PageItem... items) {
        // The list is read-only but backed by the array passed in.
        this.items = Collections.unmodifiableList(Arrays.asList(items));
    }
}
