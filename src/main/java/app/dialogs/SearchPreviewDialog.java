/*
 * Shows a preview list of matches for a search request and lets the user save that request. The
 * caller sets the request, the source fragment and whether the request already exists before the
 * dialog is created, because onCreateDialog hands the first two to an EventSearchAdapter2 that
 * fills the list. While the dialog lives it listens for SEARCHREQUEST_PREVIEW_COUNT and appends
 * the count to the title; saving writes the request to the database, signals SEARCHREQUEST_CHANGED
 * through the controller, navigates back and closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.ContentFragment;
import app.prefs.PreferencesManager;
import app.search.EventSearchAdapter2;
import app.search.SearchQuery;
import app.search.SearchRequestEditFragment;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

public final class SearchPreviewDialog extends BaseDialogFragment implements PropertyChangeListener {
    /**
     * Kept so propertyChange can retitle the dialog after it has been created.
     */
    public AlertDialog dialog;
    /**
     * True when the request is already stored; false makes saving delete the template request
     * first.
     */
    public boolean existing = false;
    public SearchQuery searchRequest;
    public SearchRequestEditFragment searchSource;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // Registered here and removed in onDestroyView.
        EpgController.getOrCreateInstance(resolveActivity()).addPropertyListener(this);
        LayoutInflater from = LayoutInflater.from(resolveActivity());
        View inflate = from.inflate(R.layout.fragment_preview, null);
        ListView listView = (ListView) inflate.findViewById(R.id.ListViewSearch);
        TextView textView = (TextView) inflate.findViewById(R.id.textViewSearchEmpty);
        // The adapter receives the request, the source fragment, the list and the empty-state text
        // view, and fills the list by itself.
        listView.setAdapter(new EventSearchAdapter2(resolveActivity(), new String[0], new int[0], resolveActivity(), searchSource, listView, this.searchRequest, textView));
        listView.setOnScrollListener(new SearchPreviewScrollListener());
        this.dialog = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(getString(R.string.sr_preview)).setView(inflate)
                .setCancelable(true).setPositiveButton(R.string.autotimer_preview_save, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                if (SearchPreviewDialog.this.existing) {
                    // Replaces stored search requests for the profile from getOtherProfileId with
                    // a one-element list holding this request.
                    EpgController.getOrCreateInstance(SearchPreviewDialog.this.resolveActivity()).database.replaceSearchRequests(PreferencesManager.init(SearchPreviewDialog.this.resolveActivity()).getOtherProfileId(), Collections.singletonList(SearchPreviewDialog.this.searchRequest), true);
                    EpgController.getOrCreateInstance(SearchPreviewDialog.this.resolveActivity()).runTask(SearchPreviewDialog.this.searchRequest, "SEARCHREQUEST_CHANGED");
                } else {
                    // A new request first removes the stored entry named by the template request's
                    // title3, then is written the same way as an existing one.
                    EpgController.getOrCreateInstance(SearchPreviewDialog.this.resolveActivity()).database.deleteSearchRequest(SearchRequestEditFragment.templateRequest.title3);
                    EpgController.getOrCreateInstance(SearchPreviewDialog.this.resolveActivity()).database.replaceSearchRequests(PreferencesManager.init(SearchPreviewDialog.this.resolveActivity()).getOtherProfileId(), Collections.singletonList(SearchPreviewDialog.this.searchRequest), true);
                    EpgController.getOrCreateInstance(SearchPreviewDialog.this.resolveActivity()).runTask(SearchPreviewDialog.this.searchRequest, "SEARCHREQUEST_CHANGED");
                }
                ((MainActivity) SearchPreviewDialog.this.resolveActivity()).handleBack();
                dialogInterface.cancel();
            }
        }).setNegativeButton(R.string.autotimer_preview_back, new SearchPreviewCancelListener()).create();
        return this.dialog;
    }

    @Override
    public final void onDestroyView() {
        EpgController.getOrCreateInstance(resolveActivity()).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if ("SEARCHREQUEST_PREVIEW_COUNT".equals(propertyChangeEvent.getPropertyName())) {
            resolveActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Example: a count of 12 gives the preview title followed by " (12)".
                    SearchPreviewDialog.this.dialog.setTitle(SearchPreviewDialog.this.getString(R.string.sr_preview) + " (" + propertyChangeEvent.getNewValue() + ")");
                }
            });
        }
    }

    public final void setSearchSource(ContentFragment contentFragment) {
        // The fragment must really be a SearchRequestEditFragment, or this cast throws
        // ClassCastException.
        this.searchSource = (SearchRequestEditFragment) contentFragment;
    }

    public final void setExisting(boolean z) {
        this.existing = z;
    }

    public final void setSearchRequest(SearchQuery searchQuery) {
        this.searchRequest = searchQuery;
    }

    /**
     * Scroll listener whose callbacks do nothing.
     */
    public static final class SearchPreviewScrollListener implements AbsListView.OnScrollListener {
        @Override
        public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
        }

        @Override
        public final void onScrollStateChanged(AbsListView absListView, int i) {
        }
    }

    public static final class SearchPreviewCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }
}
