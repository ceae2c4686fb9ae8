package app.decor;

import app.ContentFragment;

import de.zenrotec.dreamepg.MainActivity;

/**
 * Pager adapter whose pages are RecyclerView event lists ({@link BaseEventAdapter2}): the EPG, recording, timer and
 * search pagers. All the page handling is in {@link BaseAdapterCallback}.
 */
public abstract class BasePagerAdapter extends BaseAdapterCallback {

    /**
     * Everything goes straight to BaseAdapterCallback; this class adds no state of its own.
     */
    public BasePagerAdapter(MainActivity activity, ContentFragment fragment, int selectedIndex) {
        super(activity, fragment, selectedIndex);
    }
}
