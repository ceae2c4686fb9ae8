/*
 * Edits a free-text search query kept in the customsearch preference. When an event has been
 * supplied, OK also hands the query and that event to EpgController.openExternalPlayer. The text
 * field is prefilled from the same preference, so the last query reappears the next time the
 * dialog opens.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.premium.R;

public final class CustomSearchDialog extends BaseDialogFragment {
    /**
     * Set through setSearchParams before OK is pressed; when it stays null, OK only saves the
     * query.
     */
    public EpgEvent searchParams;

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
                // The query is saved before the null check, so it is kept even when no event is
                // set.
                PreferencesManager.init(CustomSearchDialog.this.resolveActivity()).putString("customsearch", obj);
                if (CustomSearchDialog.this.searchParams != null) {
                    EpgController.getOrCreateInstance(CustomSearchDialog.this.resolveActivity());
                    CustomSearchDialog customSearchDialog = CustomSearchDialog.this;
                    EpgEvent epgEvent = customSearchDialog.searchParams;
                    Activity activity = CustomSearchDialog.this.resolveActivity();
                    EpgController.openExternalPlayer(obj, epgEvent, activity);
                }
            }
        }).setNegativeButton(R.string.cancel, new CustomSearchCancelListener()).create();
        // Prefill happens after create() but before the dialog is shown; an empty stored value
        // leaves the field blank.
        String string2 = PreferencesManager.init(resolveActivity()).getString2("customsearch", "");
        if (string2 != null && string2.length() > 0) {
            editText.setText(string2);
        }
        return create;
    }

    public final void setSearchParams(EpgEvent epgEvent) {
        this.searchParams = epgEvent;
    }

    /**
     * Cancel button handler that closes the dialog without saving anything.
     */
    public static final class CustomSearchCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }
}
