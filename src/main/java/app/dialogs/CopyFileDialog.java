/*
 * Reuses the folder-picker dialog to choose a copy destination. Tapping a folder queues one
 * CopyMovieTask per selected recording, or one task for the single file set through setFile,
 * setFileName and setFileSize, and shows a toast for each. The only button is labelled cancel and
 * just closes the picker.
 */
package app.dialogs;

import android.widget.Toast;

import app.model2.EpgEvent;
import app.tasks.CopyMovieTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;

import java.util.ArrayList;
import java.util.List;

public final class CopyFileDialog extends RecordingPathDialog2 {
    public EpgEvent file;
    public String fileName;
    public Long fileSize;
    /**
     * When non-null, this list takes precedence over the single-file fields.
     */
    public List<EpgEvent> files;

    @Override
    public final int getPositiveButtonLabel() {
        return R.string.cancel;
    }

    @Override
    public final int getTitleLabel() {
        return R.string.copy_movie;
    }

    /**
     * Empty body, so calls have no effect.
     */
    public final void ignoreName(String str) {
    }

    public final void setFile(EpgEvent epgEvent) {
        this.file = epgEvent;
    }

    public final void setFileName(String str) {
        this.fileName = str;
    }

    public final void setFileSize(Long l) {
        this.fileSize = l;
    }

    public final void setFiles(ArrayList arrayList) {
        this.files = arrayList;
    }

    @Override
    public final void selectLocation(IconTreeItemHolderDialog.IconTreeItemDialog iconTreeItemDialog) {
        String str = iconTreeItemDialog.path;
        List<EpgEvent> list = this.files;
        if (list != null) {
            // Each event's serviceName serves as the file name, and its eventId is passed in the
            // slot that the single-file path fills with fileSize.
            for (EpgEvent epgEvent : list) {
                TaskManager instance = TaskManager.getInstance(resolveActivity());
                StringBuilder sb = new StringBuilder("Copy file ");
                sb.append(epgEvent.serviceName);
                instance.addTask(new CopyMovieTask(sb.toString(), epgEvent.serviceName, str, epgEvent.eventId, epgEvent));
                String string = resolveActivity().getString(R.string.copy_file_background);
                String str2 = string + " " + epgEvent.getTitle();
                // Any exception from showing the toast is swallowed, so the loop goes on queueing
                // the remaining copies.
                try {
                    Toast.makeText(resolveActivity(), str2, Toast.LENGTH_LONG).show();
                } catch (Exception unused) {
                }
            }
            return;
        }
        TaskManager instance2 = TaskManager.getInstance(resolveActivity());
        StringBuilder sb2 = new StringBuilder("Copy file ");
        sb2.append(this.fileName);
        instance2.addTask(new CopyMovieTask(sb2.toString(), this.fileName, str, this.fileSize, this.file));
        String string2 = resolveActivity().getString(R.string.copy_file_background);
        // The single-file path needs file to be set, because its title is read here.
        String str3 = string2 + " " + this.file.getTitle();
        try {
            Toast.makeText(resolveActivity(), str3, Toast.LENGTH_LONG).show();
        } catch (Exception unused2) {
        }
    }
}
