package app.decor;

/** An event adapter of a RecyclerView page ({@link BaseEventAdapter2}), as the pagers re-use it for a page. */
public interface BaseListAdapter extends EventAdapterBase {
}
