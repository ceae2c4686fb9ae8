/*
 * Shows the list of events an autotimer would match and lets the user save it. onCreateDialog
 * registers the fragment as an EpgController property listener and hands the criteria, source
 * fragment, list and empty-text view to AutoTimerPreviewAdapter. An AUTOTIMER_PREVIEW_COUNT event
 * then adds the match count to the title. The save button either queues an add or change task,
 * chosen by isNew, or runs a nag-screen task instead. Callers set the autotimer, the source, isNew
 * and, for edits, existingAutotimer before the dialog is created or saved.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.autotimer.AutoTimerEditFragment2;
import app.autotimer.AutoTimerPreviewAdapter;
import app.autotimer.SearchCriteria;
import app.core.EpgController;
import app.core.DreamEpgConnection;
import app.model2.NetworkConfig;
import app.prefs.PreferencesManager;
import app.tasks.AddAutoTimerTask;
import app.tasks.ChangeAutoTimerTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class AutotimerPreviewDialog extends BaseDialogFragment implements PropertyChangeListener {
    /**
     * Kept so that propertyChange can retitle the dialog after it has been built.
     */
    public AlertDialog dialog;
    public SearchCriteria autotimer;
    public AutoTimerEditFragment2 autotimerSource;
    public SearchCriteria existingAutotimer;
    public boolean isNew = false;

    /**
     * The cast throws ClassCastException unless the source is an AutoTimerEditFragment2.
     */
    public final void setAutotimerSource(ContentFragment source) {
        this.autotimerSource = (AutoTimerEditFragment2) source;
    }

    public final void setAutotimer(app.autotimer.SearchCriteria searchCriteria) {
        this.autotimer = searchCriteria;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // The listener stays registered until onDestroyView removes it.
        EpgController.getOrCreateInstance(resolveActivity()).addPropertyListener(this);
        final View inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_preview, null);
        final ListView listView = (ListView) inflate.findViewById(R.id.ListViewSearch);
        TextView textView = (TextView) inflate.findViewById(R.id.textViewSearchEmpty);
        AutoTimerPreviewAdapter autoTimerPreviewAdapter = new AutoTimerPreviewAdapter(resolveActivity(), new String[0], new int[0], resolveActivity(), this.autotimerSource, listView, this.autotimer, textView);
        listView.setAdapter(autoTimerPreviewAdapter);
        // Until the adapter has rows, the list shows this view with a loading message.
        if (textView != null) {
            textView.setText(resolveActivity().getString(R.string.loading_data));
            listView.setEmptyView(textView);
        }
        listView.setOnScrollListener(new NoOpScrollListener());
        this.dialog = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(getString(R.string.autotimer_preview_title)).setView(inflate).setCancelable(true).setPositiveButton(R.string.autotimer_preview_save, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Saving goes ahead only outside the free version, and only when no autotimer is
                // pending or the stored boolean preference is set. Every other case closes the
                // editor and runs the SHOW_NAG_SCREEN_AUTOTIMER task.
                if (!EpgController.getOrCreateInstance(AutotimerPreviewDialog.this.resolveActivity()).isFreeVersion()) {
                    EpgController.getOrCreateInstance(AutotimerPreviewDialog.this.resolveActivity());
                    if (!EpgController.autotimerPending || PreferencesManager.init(AutotimerPreviewDialog.this.resolveActivity()).getBoolean2("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9", false)) {
                        // When device info is known, an OpenWebif version reported in mask is
                        // checked first. For example, mask "OWIF 0.2.5" gives version "0.2.5", so
                        // z is true and nothing is saved.
                        if (DreamEpgConnection.getInstance().deviceInfo != null) {
                            NetworkConfig networkConfig = DreamEpgConnection.getInstance().deviceInfo;
                            boolean z = false;
                            if (!(networkConfig.mask == null || !networkConfig.mask.toUpperCase().contains("OWIF"))) {
                                // OpenWebif 0.1.x and 0.2.x are too old, except 0.2.9
                                String version = networkConfig.mask.replace("OWIF", "").trim();
                                z = (version.equals("0.2.9") || !version.startsWith("0.2.")) ? version.startsWith("0.1.") : true;
                            }
                            if (z) {
                                // Returns before any task is queued or handleBack runs, so the
                                // editor fragment stays open.
                                EpgController.getOrCreateInstance(AutotimerPreviewDialog.this.resolveActivity()).runTask(null, "SHOW_NAG_SCREEN_AUTOTIMER_OPENWEBIF");
                                return;
                            }
                        }
                        // New criteria are added. For an edit, the change task gets both the
                        // edited and the existing autotimer, so existingAutotimer must be set.
                        if (AutotimerPreviewDialog.this.isNew) {
                            TaskManager.getInstance(AutotimerPreviewDialog.this.resolveActivity()).addTask(new AddAutoTimerTask(AutotimerPreviewDialog.this.autotimer));
                        } else {
                            TaskManager instance = TaskManager.getInstance(AutotimerPreviewDialog.this.resolveActivity());
                            AutotimerPreviewDialog autotimerPreviewDialog = AutotimerPreviewDialog.this;
                            instance.addTask(new ChangeAutoTimerTask(autotimerPreviewDialog.autotimer, autotimerPreviewDialog.existingAutotimer));
                        }
                        ((MainActivity) AutotimerPreviewDialog.this.resolveActivity()).handleBack();
                        dialogInterface.cancel();
                        return;
                    }
                }
                ((MainActivity) AutotimerPreviewDialog.this.resolveActivity()).handleBack();
                dialogInterface.cancel();
                EpgController.getOrCreateInstance(AutotimerPreviewDialog.this.resolveActivity()).runTask(null, "SHOW_NAG_SCREEN_AUTOTIMER");
            }
        }).setNegativeButton(R.string.autotimer_preview_back, new AutotimerPreviewCancelListener()).create();
        return this.dialog;
    }

    @Override
    public final void onDestroyView() {
        // Matches the registration in onCreateDialog, so the controller stops calling back into
        // the destroyed view.
        EpgController.getOrCreateInstance(resolveActivity()).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if ("AUTOTIMER_PREVIEW_COUNT".equals(propertyChangeEvent.getPropertyName())) {
            // The title change is posted to the UI thread whatever thread fired the event. For
            // example, a new value of 12 shows as the preview title followed by " (12)".
            resolveActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    AutotimerPreviewDialog.this.dialog.setTitle(AutotimerPreviewDialog.this.resolveActivity().getString(R.string.autotimer_preview_title) + " (" + propertyChangeEvent.getNewValue() + ")");
                }
            });
        }
    }

    public final void setNew(boolean bl) {
        this.isNew = bl;
    }

    /**
     * Needed only when isNew is false; ChangeAutoTimerTask receives it alongside the edited
     * criteria.
     */
    public final void setExistingAutotimer(app.autotimer.SearchCriteria searchCriteria) {
        this.existingAutotimer = searchCriteria;
    }
}
