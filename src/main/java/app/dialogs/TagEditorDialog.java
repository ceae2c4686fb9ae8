/*
 * Edits the list of tags as a column of editable rows and saves the whole list on OK.
 * onCreateDialog registers for controller events and queues a TagsUpdateTask; the first
 * TAGS_DATA_AVAILABLE event then fills rows from loadTags. Rows are built by createTagRow and
 * tracked in tagRows, which the add button, TagRemoveListener and the OK handler all share. On OK
 * the rows' current texts go to a SaveTagsAction and, when tagDialog is set, that dialog is shown
 * again with the new names.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import app.TagEditDialog;
import app.autotimer.FilterRow;
import app.core.EpgController;
import app.model2.TimerName;
import app.tasks.SaveTagsAction;
import app.tasks.TagsUpdateTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

public final class TagEditorDialog extends BaseDialogFragment implements PropertyChangeListener {
    public View dialogView;
    /**
     * Optional dialog shown after saving with the new tag names; null skips that step.
     */
    public TagEditDialog tagDialog;
    /**
     * Guards against loading the stored tags twice.
     */
    public boolean tagsLoaded = false;
    /**
     * One FilterRow per visible row, in display order; rows leave it through TagRemoveListener.
     */
    public final ArrayList tagRows = new ArrayList();

    /**
     * Adds one row to linearLayoutInner and returns its FilterRow, which the caller must add to
     * tagRows. Within the row's weight sum of 5, the text field has weight 4 and the remove button
     * 1, so they take four fifths and one fifth of the width. The FilterRow keeps the original
     * text in value, which TagRemoveListener matches on, and the EditText, whose current text is
     * what gets saved.
     */
    public static FilterRow createTagRow(TagEditorDialog tagEditorDialog, String str) {
        LinearLayout linearLayout = (LinearLayout) tagEditorDialog.dialogView.findViewById(R.id.linearLayoutInner);
        LinearLayout linearLayout2 = new LinearLayout(tagEditorDialog.resolveActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 7.0f);
        linearLayout2.setWeightSum(5.0f);
        linearLayout2.setLayoutParams(layoutParams);
        EditText editText2 = new EditText(tagEditorDialog.resolveActivity());
        editText2.setText(str);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2);
        layoutParams2.weight = 4.0f;
        editText2.setLayoutParams(layoutParams2);
        linearLayout2.addView(editText2);
        ImageButton imageButton = new ImageButton(tagEditorDialog.resolveActivity());
        imageButton.setImageDrawable(EpgController.getOrCreateInstance(EpgController.getOrCreateInstance(tagEditorDialog.resolveActivity()).getActivity()).getThemeDrawable(R.attr.icon_autotimer_remove));
        // Color 0 is fully transparent, so only the icon shows.
        imageButton.setBackgroundColor(0);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -2);
        layoutParams3.weight = 1.0f;
        imageButton.setLayoutParams(layoutParams3);
        imageButton.setOnClickListener(new TagRemoveListener(tagEditorDialog, linearLayout, linearLayout2, str));
        linearLayout2.addView(imageButton);
        linearLayout.addView(linearLayout2);
        FilterRow filterRow = new FilterRow();
        filterRow.value = str;
        filterRow.editText = editText2;
        return filterRow;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        EpgController.getOrCreateInstance(resolveActivity()).addPropertyListener(this);
        LayoutInflater from = LayoutInflater.from(resolveActivity());
        this.dialogView = from.inflate(R.layout.fragment_tag_editor, null);
        TaskManager.getInstance(resolveActivity()).addTask(new TagsUpdateTask("Update tags", 4));
        final ImageButton imageButton = (ImageButton) this.dialogView.findViewById(R.id.imageButtonAdd);
        final EditText editText = (EditText) this.dialogView.findViewById(R.id.editTextAdd);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // All spaces are removed, so "my tag" becomes "mytag"; input that is empty after
                // that is ignored and the field keeps its text.
                String replace = editText.getText().toString().replace(" ", "");
                if (replace.length() > 0) {
                    TagEditorDialog.this.tagRows.add(TagEditorDialog.createTagRow(TagEditorDialog.this, replace));
                    editText.setText("");
                }
            }
        });
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.tag_editor_title).setView(this.dialogView)
                .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ArrayList arrayList = new ArrayList();
                // Text still in the add field is saved too, as the first entry, even if the add
                // button was never pressed.
                String replace = editText.getText().toString().replace(" ", "");
                if (replace != null && replace.length() > 0) {
                    TimerName timerName = new TimerName();
                    timerName.name = replace;
                    arrayList.add(timerName);
                }
                Iterator it = TagEditorDialog.this.tagRows.iterator();
                while (it.hasNext()) {
                    TimerName timerName2 = new TimerName();
                    // The current text of each row is saved, not its original value: edited rows
                    // save the new text and emptied rows save an empty name.
                    timerName2.name = ((FilterRow) it.next()).editText.getText().toString();
                    arrayList.add(timerName2);
                }
                TaskManager.getInstance(TagEditorDialog.this.resolveActivity()).addTask(new SaveTagsAction(arrayList));
                if (TagEditorDialog.this.tagDialog != null) {
                    ArrayList<String> arrayList2 = new ArrayList<>();
                    Iterator it2 = arrayList.iterator();
                    while (it2.hasNext()) {
                        arrayList2.add(((TimerName) it2.next()).name);
                    }
                    // Both name lists are set to the same new list.
                    TagEditorDialog.this.tagDialog.allNames = arrayList2;
                    TagEditorDialog.this.tagDialog.displayNames = arrayList2;
                    try {
                        // Any exception from showing the dialog is ignored, so the save already
                        // queued stands.
                        TagEditorDialog.this.tagDialog.show(TagEditorDialog.this.getFragmentManager(), "fragment_edit_tags2");
                    } catch (Exception e) {
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, new TagEditorCancelListener()).create();
    }

    @Override
    public final void onDestroy() {
        EpgController.getOrCreateInstance(resolveActivity()).removePropertyChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // The flag is set before the work is posted, so a second event arriving before the
        // runnable runs is ignored as well.
        if ("TAGS_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName()) && !this.tagsLoaded) {
            this.tagsLoaded = true;
            resolveActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Iterator<TimerName> it = EpgController.getOrCreateInstance(TagEditorDialog.this.resolveActivity()).loadTags().iterator();
                    while (it.hasNext()) {
                        TagEditorDialog.this.tagRows.add(TagEditorDialog.createTagRow(TagEditorDialog.this, it.next().name));
                    }
                }
            });
        }
    }

    public static final class TagEditorCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }
}
