package app.wizard;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A wizard's page set: makes its pages once and gives the enabled ones, in order.
 */
public abstract class PageSetBase {

    private PageSet pageSet;
    /**
     * These are the enabled pages, built once. Null means rebuild on the next getPages.
     */
    private List<PageItem> pages;

    public abstract PageSet createPages();

    private PageSet getPageSet() {
        if (pageSet == null)
            pageSet = createPages();
        return pageSet;
    }

    public final List<PageItem> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
            for (PageItem item : getPageSet().items) {
                // enabled is read only when the list is built. A later change takes effect only
                // after restoreState resets pages.
                if (item.enabled)
                    pages.add(item);
            }
        }
        return pages;
    }

    /** Takes over the pages' flags from a saved state (keys "page name.enabled" and "page name.required"). */
    public final void restoreState(Bundle state) {
        if (state == null)
            return;
        for (PageItem item : getPageSet().items) {
            // A missing key keeps the page's current flag.
            item.enabled = state.getBoolean(item.name + ".enabled", item.enabled);
            item.required = state.getBoolean(item.name + ".required", item.required);
        }
        // The list is dropped so the next getPages applies the restored enabled flags.
        pages = null;
    }
}
