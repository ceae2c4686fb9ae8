package app;

import android.content.DialogInterface;

/** "Update bouquet" declined: the view is reloaded from the stored data. */
public final class ReloadClickListener implements DialogInterface.OnClickListener {
    private final ContentFragment fragment;

    public ReloadClickListener(ContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Only shows the stored data again; no update is started here.
        fragment.reload();
    }
}
