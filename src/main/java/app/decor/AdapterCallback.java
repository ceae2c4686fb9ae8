package app.decor;

import android.widget.TextView;

/** What a list adapter asks of the pager that holds its list: the text view of its page that shows "no entries". */
public interface AdapterCallback extends Listener {

    /** The empty-list text view of a page, or null. */
    TextView getTitleTextView(int page);
}
