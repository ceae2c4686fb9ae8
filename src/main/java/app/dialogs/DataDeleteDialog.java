/*
 * Lets the user pick which kinds of stored data to wipe, then runs the deletion off the main
 * thread. The OK handler reads all nine check boxes at that moment, shows a progress dialog and
 * starts a DeleteTask on the controller's thread pool with one flag per box. The task works
 * through the flags in a fixed order on a background thread, emptying tables in the controller's
 * database or calling the controller's own clear methods, and dismisses the progress dialog in
 * onPostExecute.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;

import de.zenrotec.dreamepg.premium.R;

public final class DataDeleteDialog extends BaseDialogFragment {
    /**
     * One check box per kind of data, bound in onCreateDialog and read only when OK is pressed.
     */
    public CheckBox bouquetsBox;
    public CheckBox coverBox;
    public CheckBox epgBox;
    public CheckBox locationsBox;
    public CheckBox moviesBox;
    public CheckBox piconsBox;
    public CheckBox providerBox;
    public CheckBox searchHistoryBox;
    public CheckBox timerBox;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        LayoutInflater from = LayoutInflater.from(resolveActivity());
        final Activity activity = resolveActivity();
        View inflate = from.inflate(R.layout.fragment_dialog_datadelete, null);
        this.epgBox = (CheckBox) inflate.findViewById(R.id.checkBoxEPG);
        this.moviesBox = (CheckBox) inflate.findViewById(R.id.checkBoxMovies);
        this.timerBox = (CheckBox) inflate.findViewById(R.id.checkBoxTimer);
        this.piconsBox = (CheckBox) inflate.findViewById(R.id.checkBoxPicons);
        this.coverBox = (CheckBox) inflate.findViewById(R.id.checkBoxCover);
        this.searchHistoryBox = (CheckBox) inflate.findViewById(R.id.checkBoxSearchHistory);
        this.bouquetsBox = (CheckBox) inflate.findViewById(R.id.checkBoxBouquets);
        this.providerBox = (CheckBox) inflate.findViewById(R.id.checkBoxProvider);
        this.locationsBox = (CheckBox) inflate.findViewById(R.id.checkBoxLocations);
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.delete_data).setView(inflate)
                .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Box states are passed in the constructor's parameter order: timers, movies,
                // picons, EPG, covers, search history, bouquets, providers, locations; swapping
                // two arguments would delete the wrong data. The progress dialog is shown before
                // the task starts and handed to it for dismissal.
                new DeleteTask(activity, DataDeleteDialog.this, ProgressDialog.show(activity, DataDeleteDialog.this.resolveActivity().getString(R.string.please_wait), DataDeleteDialog.this.resolveActivity().getString(R.string.deleting_data)), DataDeleteDialog.this.timerBox.isChecked(), DataDeleteDialog.this.moviesBox.isChecked(), DataDeleteDialog.this.piconsBox.isChecked(), DataDeleteDialog.this.epgBox.isChecked(), DataDeleteDialog.this.coverBox.isChecked(), DataDeleteDialog.this.searchHistoryBox.isChecked(), DataDeleteDialog.this.bouquetsBox.isChecked(), DataDeleteDialog.this.providerBox.isChecked(), DataDeleteDialog.this.locationsBox.isChecked()).executeOnExecutor(EpgController.getOrCreateInstance(DataDeleteDialog.this.resolveActivity()).getThreadPool(), new String[0]);
            }
        }).setNegativeButton(R.string.cancel, new DataDeleteCancelListener()).create();
    }

    public static final class DataDeleteCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }

    /**
     * Background deletion job; each flag is fixed at construction, so changing the check boxes
     * later does not affect a running task.
     */
    public static final class DeleteTask extends AsyncTask {
        public final Activity activity;
        public final boolean deleteBouquets;
        public final boolean deleteCover;
        public final boolean deleteEpg;
        public final boolean deleteLocations;
        public final boolean deleteMovies;
        public final boolean deletePicons;
        public final boolean deleteProvider;
        public final boolean deleteSearchHistory;
        public final boolean deleteTimers;
        /**
         * Progress dialog shown by the OK handler; the task only dismisses it and never updates
         * it.
         */
        public final DialogInterface progressDialog;
        public final DataDeleteDialog owner;

        /**
         * z to z9 map, in order, to timers, movies, picons, EPG, covers, search history, bouquets,
         * providers and locations.
         */
        public DeleteTask(Activity activity2, DataDeleteDialog dataDeleteDialog, ProgressDialog progressDialog2, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9) {
            this.owner = dataDeleteDialog;
            this.activity = activity2;
            this.progressDialog = progressDialog2;
            this.deleteTimers = z;
            this.deleteMovies = z2;
            this.deletePicons = z3;
            this.deleteEpg = z4;
            this.deleteCover = z5;
            this.deleteSearchHistory = z6;
            this.deleteBouquets = z7;
            this.deleteProvider = z8;
            this.deleteLocations = z9;
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            if (this.deletePicons) {
                // Deleting picons is followed by clearing the database caches.
                EpgController.getOrCreateInstance(this.activity).deletePicons();
                EpgController.getOrCreateInstance(this.activity).clearDatabaseCaches();
            }
            if (this.deleteTimers) {
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(this.activity).database;
                EpgController.log("Database delete timer data", false, false, false);
                // beginTransactionNonExclusive opens an IMMEDIATE transaction, so other
                // connections can still read while the timer table is emptied;
                // setTransactionSuccessful before endTransaction is what makes the delete commit.
                database.database.beginTransactionNonExclusive();
                database.database.delete("timer", null, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
                EpgController.log("Database delete timer data finished", false, false, false);
            }
            if (this.deleteMovies) {
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(this.activity).database;
                database.database.beginTransactionNonExclusive();
                database.database.delete("movies", null, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
            }
            if (this.deleteEpg) {
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(this.activity).database;
                EpgController.log("Database delete EPG data", false, false, false);
                database.database.beginTransactionNonExclusive();
                database.database.delete("events", null, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
                EpgController.log("Database delete EPG data finished", false, false, false);
            }
            if (this.deleteCover) {
                EpgController.getOrCreateInstance(this.activity).database.clearMovieCovers();
            }
            if (this.deleteSearchHistory) {
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(this.activity).database;
                database.database.beginTransactionNonExclusive();
                database.database.delete("searchhistory", null, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
            }
            if (this.deleteBouquets) {
                EpgController.getOrCreateInstance(this.activity).database.clearBouquetsAndServices();
            }
            if (this.deleteProvider) {
                EpgDatabaseHelper database = EpgController.getOrCreateInstance(this.activity).database;
                database.database.beginTransactionNonExclusive();
                // Both provider tables are emptied inside one transaction, so the two deletes
                // commit together.
                database.database.delete("provider", null, null);
                database.database.delete("provider_services", null, null);
                database.database.setTransactionSuccessful();
                database.database.endTransaction();
            }
            // Locations come last; when they are not selected the task ends here.
            if (!this.deleteLocations) {
                return null;
            }
            // After the stored locations are cleared, the controller's updateLocations is called
            // with null.
            EpgController.getOrCreateInstance(this.activity).database.clearLocations();
            EpgController.getOrCreateInstance(this.activity).updateLocations(null);
            return null;
        }

        @Override
        public final void onPostExecute(Object obj) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
