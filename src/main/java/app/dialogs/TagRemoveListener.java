/*
 * Click handler for a tag row's remove button: it takes the row out of its container and drops the
 * matching entry from the editor's tagRows.
 */
package app.dialogs;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;

import app.autotimer.FilterRow;

public final class TagRemoveListener implements View.OnClickListener {
    public final LinearLayout container;
    public final TagEditorDialog tagEditor;
    public final String tagName;
    public final LinearLayout row;

    @Override
    public final void onClick(View view) {
        this.container.removeView(this.row);
        Iterator<FilterRow> it = this.tagEditor.tagRows.iterator();
        while (true) {
            if (it.hasNext()) {
                FilterRow next = it.next();
                // Matches on the original text given at creation, not the edited text; with
                // duplicate names only the first match is removed. The loop breaks right after
                // remove, so the iterator is not used again on the changed list.
                if (next.value != null && next.value.equals(this.tagName)) {
                    this.tagEditor.tagRows.remove(next);
                    break;
                }
            } else {
                break;
            }
        }
    }

    public TagRemoveListener(TagEditorDialog tagEditorDialog, LinearLayout linearLayout, LinearLayout linearLayout2, String str) {
        this.tagEditor = tagEditorDialog;
        this.container = linearLayout;
        this.row = linearLayout2;
        this.tagName = str;
    }
}
