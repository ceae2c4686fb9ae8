package app;

import android.content.DialogInterface;

/** Ends the pull-to-refresh animation when the "Update bouquet" question is closed. */
public final class RefreshDismissListener implements DialogInterface.OnDismissListener {
    private final ContentFragment fragment;

    public RefreshDismissListener(ContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // Runs on every close of the question, whichever button or cancel closed it.
        fragment.hideRefresh();
    }
}
