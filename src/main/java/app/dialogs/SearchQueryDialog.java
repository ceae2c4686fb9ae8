/*
 * Edits the free-text query stored under the customsearch preference and saves it on OK, without
 * starting any search. It uses the same layout, title and key as CustomSearchDialog, so both
 * dialogs show and change one shared value.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.premium.R;

public final class SearchQueryDialog extends BaseDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        LayoutInflater from = LayoutInflater.from(resolveActivity());
        View inflate = from.inflate(R.layout.fragment_dialog_customsearch, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.editTextSearchQuery);
        AlertDialog create = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.custom_search).setView(inflate)
                .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String obj = editText.getText().toString();
                // Saves the text as typed, an empty string included, which leaves an empty stored
                // value.
                PreferencesManager.init(SearchQueryDialog.this.resolveActivity()).putString("customsearch", obj);
            }
        }).setNegativeButton(R.string.cancel, new SearchQueryCancelListener()).create();
        // Prefills the field only when a non-empty query was stored earlier.
        String string2 = PreferencesManager.init(resolveActivity()).getString2("customsearch", "");
        if (string2 != null && string2.length() > 0) {
            editText.setText(string2);
        }
        return create;
    }

    /**
     * Cancel handler that closes the dialog and leaves the stored query unchanged.
     */
    public static final class SearchQueryCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }
}
