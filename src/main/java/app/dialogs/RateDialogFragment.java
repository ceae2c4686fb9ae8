/*
 * Asks the user for a star rating and branches on the result. Four stars or more leads to a prompt
 * that opens a store page. Anything lower leads to a prompt that can queue a contact task tagged
 * as an app rating. In both branches the rating dialog is cancelled after the follow-up prompt is
 * shown.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.tasks.ImportTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

public final class RateDialogFragment extends BaseDialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(this.resolveActivity()).inflate(R.layout.fragment_dialog_rate, null);
        RatingBar ratingBar = (RatingBar) inflate.findViewById(R.id.ratingBar);
        return new AlertDialog.Builder(this.resolveActivity(), EpgController.getOrCreateInstance(this.resolveActivity()).getDialogTheme()).setTitle(R.string.rate_title).setView(inflate).setCancelable(true).setNegativeButton(this.resolveActivity().getString(R.string.rating_no), null).setPositiveButton(R.string.rating_save, (dialogInterface, i) -> {
            // The threshold is inclusive: a rating of 4.0 goes to the store prompt, and 3.5 goes
            // to the feedback prompt.
            if (ratingBar.getRating() >= 4.0f) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.resolveActivity(), EpgController.getOrCreateInstance(this.resolveActivity()).getDialogTheme());
                builder.setTitle(R.string.rate_title);
                builder.setMessage(R.string.rate_store);
                // setPositiveButton returns the same builder, so builder2 still receives the
                // negative button added below.
                AlertDialog.Builder builder2 = builder.setPositiveButton(R.string.yes, (dialogInterface1, i1) -> {
                    String updateUrl = this.resolveActivity().getResources().getString(R.string.premium_link);
                    // The free link replaces the premium link only when the demo_installed
                    // preference is true and neither isAmazonType nor isHuaweiType holds.
                    if (PreferencesManager.init(this.resolveActivity()).getBoolean2("demo_installed", false) && !EpgController.getOrCreateInstance(this.resolveActivity()).isAmazonType() && !EpgController.getOrCreateInstance(this.resolveActivity()).isHuaweiType()) {
                        updateUrl = this.resolveActivity().getResources().getString(R.string.free_link);
                    }
                    // Launch failures, such as no activity handling the intent, are ignored.
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
                        this.resolveActivity().startActivity(intent);
                    } catch (Exception ex) {
                        // Ignore
                    }
                });
                builder.setNegativeButton(R.string.no, new NoOpClickListener());
                builder2.create().show();
            } else {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this.resolveActivity(), EpgController.getOrCreateInstance(this.resolveActivity()).getDialogTheme());
                builder3.setTitle(R.string.rate_title);
                builder3.setMessage(R.string.rate_optimize);
                builder3.setPositiveButton(R.string.yes, (dialogInterface1, i1) -> {
                    TaskManager.getInstance(this.resolveActivity()).addTask(new ImportTask("Contact", "App rating", null, this.resolveActivity()));
                });
                builder3.setNegativeButton(R.string.no, null);
                Dialog alertDialog = builder3.create();
                try {
                    alertDialog.show();
                } catch (Exception ex) {
                    // Ignore
                }
            }
            // Runs after either follow-up dialog is shown, so the rating dialog closes while the
            // prompt stays open.
            dialogInterface.cancel();
        }).create();
    }
}
