package app.decor;

/**
 * The page holder of a {@link app.ContentFragment}: the pager adapter whose pages show the fragment's event lists.
 * Kept in {@code ContentFragment.pageHolder}; the fragment asks it which page is shown and whether it is active.
 */
public interface Listener {

    /** True while the holder's pages are shown (the fragment is resumed and its pager bound). */
    boolean isActive();

    /** Index of the page shown. */
    int getPageIndex();

    /** Number of pages. */
    int getCount();
}
