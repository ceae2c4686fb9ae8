/*
 * Shows an Android multi-choice dialog built from two parallel lists, one of item keys (allNames)
 * and one of the labels shown for them (displayNames), and tracks checked items in two matching
 * lists, selected and selectedValues. The caller fills the public fields or setters before the
 * dialog is shown. onCreateDialog then builds the checkbox state and wires the buttons. On OK the
 * dialog either queues MovieTagsAction tasks through TaskManager (tag change mode) or hands both
 * selection lists to a ContentFragment callback and/or a VpsDialog listener.
 */
package app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.dialogs.TagEditorDialog;
import app.dialogs.VpsDialog;

import app.tasks.MovieTagsAction;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings are read when onCreateDialog runs, so they must be set before the dialog is shown.
 */
public final class TagEditDialog extends DialogFragment {

    /**
     * Item keys; an index into this list addresses the same item in displayNames and in the
     * checkbox array.
     */
    public List<String> allNames;
    /**
     * Checked keys; kept index-aligned with selectedValues, so removals take the same index from
     * both.
     */
    public List<String> selected;
    /**
     * Labels of checked items; built from selected on first dialog creation if still null.
     */
    public ArrayList selectedValues = null;
    public List<String> displayNames;
    public ContentFragment callback;
    public VpsDialog selectionListener;
    /**
     * Echoed back to callback unchanged so it can tell which selection changed.
     */
    public int position = 0;
    public boolean showSelectNone = false;
    public boolean showTagEditor = false;
    public boolean showDefaultButton;
    public boolean tagChangeMode = false;
    public String serviceRef;
    public String serviceName;
    public List<String> changeNames;
    public List<String> changeValues;
    public boolean addMode;
    public boolean deleteMode;
    public int titleRes = R.string.selection;

    public TagEditDialog() {
        selected = new ArrayList<String>();
    }

    /**
     * Keeps the given list itself as the selection and appends any non-blank entry missing from
     * allNames to allNames and displayNames, so it appears as a checkable item; has no such effect
     * unless allNames is already set.
     */
    public final void setSelection(List selsec) {
        selected = selsec;

        for (String s : (List<String>) selsec) {
            if (allNames != null && !allNames.contains(s) && s.trim().length() > 0) {
                allNames.add(s);
                if (displayNames != null)
                    displayNames.add(s);
            }

        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), EpgController.getOrCreateInstance(getActivity()).darkDialog());

        // With no keys the dialog shows an empty list rather than failing.
        if (allNames == null)
            allNames = new ArrayList<String>();

        String[] nameArray = new String[allNames.size()];
        boolean[] checkedArray = new boolean[allNames.size()];

        // Without separate labels each key is shown as its own label.
        if (displayNames == null)
            displayNames = new ArrayList<String>(allNames);

        // Maps each selected key to the label at the same index; a key not in allNames keeps
        // itself as its label. Example: allNames [a,b], displayNames [A,B], selected [b, z] gives
        // selectedValues [B, z].
        if (selectedValues == null) {
            selectedValues = new ArrayList<String>();
            for (String sr : this.selected) {
                if (allNames.contains(sr)) {
                    sr = displayNames.get(allNames.indexOf(sr));
                }
                selectedValues.add(sr);
            }
        }

        // nameArray is sized from allNames but filled from displayNames, so both lists need the
        // same length.
        int i = 0;
        for (final String name : displayNames) {
            nameArray[i++] = name;
        }
        // Example: allNames [a,b,c] with selected [b] gives checked [false,true,false].
        int j = 0;
        for (final String s : allNames)
            checkedArray[j++] = selected.contains(s);

        builder.setMultiChoiceItems(nameArray, checkedArray, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // Guards against a duplicate when a key is already selected, e.g. one added
                    // through setSelection.
                    if (!selected.contains(allNames.get(which))) {
                        selected.add(allNames.get(which));
                        selectedValues.add(displayNames.get(which));
                    }
                } else {
                    // Walks backwards so removing index j does not shift entries still to be
                    // visited; an entry is removed if either its key or its label matches the
                    // unchecked item.
                    int j = selected.size();
                    while (--j >= 0) {
                        if (selected.get(j).equals(allNames.get(which))) {
                            selected.remove(j);
                            selectedValues.remove(j);
                        } else if (selectedValues.get(j).equals(displayNames.get(which))){
                            selected.remove(j);
                            selectedValues.remove(j);
                        }
                    }
                }
            }
        });

        // addMode wins over deleteMode. The chosen title is stored in titleRes and so persists if
        // the dialog is recreated.
        if (addMode)
            titleRes = R.string.menu_movie_tags_add;
        else if (deleteMode)
            titleRes = R.string.menu_movie_tags_delete;

        builder.setTitle(titleRes);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (tagChangeMode) {
                    // update entry
                    StringBuilder all = new StringBuilder();
                    // Joins the selected keys with single spaces, e.g. [news, sport] becomes "news
                    // sport".
                    int i = 0;
                    for (String s : selected) {
                        if (i > 0)
                            all.append(" ");
                        i++;
                        all.append(s);
                    }

                    // Queues one task per entry, pairing changeNames and changeValues by index, so
                    // changeValues must be at least as long. Only the last task gets true as the
                    // fifth argument.
                    if (changeNames != null && changeNames.size() > 0) {
                        int counter = 0;
                        for (String name : changeNames) {
                            TaskManager.getInstance(getActivity()).addTask(new MovieTagsAction("Change tags " + counter, name, changeValues.get(counter), all.toString(), counter == (changeNames.size() - 1), true, addMode, deleteMode));
                            ++counter;
                        }
                    } else
                        TaskManager.getInstance(getActivity()).addTask(new MovieTagsAction("Change tags", serviceRef, serviceName, all.toString(), true, false, false, false));
                } else {
                    // Both receivers may be set; each gets the same list instances, not copies.
                    if (callback != null) {
                        callback.onSelectionChanged(selectedValues, selected, position);
                    }
                    if (selectionListener != null) {
                        selectionListener.saveVpsServices(selectedValues, selected);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new TagCancelListener());
        // Only one neutral button is possible: select none takes priority over the tag editor
        // button, which takes priority over the default button.
        if (showSelectNone)
            builder.setNeutralButton(R.string.select_none, new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports empty lists but leaves this dialog's own selection lists unchanged.
                    if (callback != null) {
                        callback.onSelectionChanged(new ArrayList(), new ArrayList(), position);
                    }
                    if (selectionListener != null) {
                        selectionListener.saveVpsServices(new ArrayList(), new ArrayList());
                    }
                }

            });
        else if (showTagEditor && !addMode && !deleteMode)
            builder.setNeutralButton(R.string.tag_editor_btn, new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TagEditorDialog tagEditor = new TagEditorDialog();
                    tagEditor.activity = getActivity();
                    // Gives the editor a reference to this dialog and shows it through this
                    // fragment's manager.
                    tagEditor.show((tagEditor.tagDialog = TagEditDialog.this).getFragmentManager(), "fragment_tag_editor");
                }

            });
        else if (showDefaultButton)
            builder.setNeutralButton(R.string.vps_default, new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Does nothing without a listener. Otherwise it replaces the selection with
                    // every item whose upper-cased label starts with one of the fixed prefixes
                    // below.
                    if (selectionListener != null) {
                        selectedValues.clear();
                        selected.clear();

                        for (int i = 0; i < displayNames.size(); i++) {
                            String s = displayNames.get(i);
                            boolean useIt = false;

                            if (s.toUpperCase().startsWith("DAS ERSTE")) useIt = true;
                            if (s.toUpperCase().startsWith("ZDF")) useIt = true;
                            if (s.toUpperCase().startsWith("ARTE")) useIt = true;
                            if (s.toUpperCase().startsWith("BR")) useIt = true;
                            if (s.toUpperCase().startsWith("ARD")) useIt = true;
                            if (s.toUpperCase().startsWith("3SAT")) useIt = true;

                            if (s.toUpperCase().startsWith("HR")) useIt = true;
                            if (s.toUpperCase().startsWith("KIKA")) useIt = true;
                            if (s.toUpperCase().startsWith("ORF")) useIt = true;
                            if (s.toUpperCase().startsWith("SERVUS")) useIt = true;
                            if (s.toUpperCase().startsWith("PHOENIX")) useIt = true;
                            if (s.toUpperCase().startsWith("RBB")) useIt = true;
                            if (s.toUpperCase().startsWith("SRF")) useIt = true;
                            if (s.toUpperCase().startsWith("SR")) useIt = true;
                            if (s.toUpperCase().startsWith("SWR")) useIt = true;
                            if (s.toUpperCase().startsWith("TELE")) useIt = true;
                            if (s.toUpperCase().startsWith("WDR")) useIt = true;
                            if (s.toUpperCase().startsWith("NDR")) useIt = true;

                            // Takes the key at the same index as the label to keep both selection
                            // lists aligned.
                            if (useIt) {
                                selectedValues.add(displayNames.get(i));
                                selected.add(allNames.get(i));
                            }
                        }
                        selectionListener.saveVpsServices(selectedValues, selected);
                    }
                }

            });
        // The dialog is returned unshown; DialogFragment displays it.
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Once set there is no method here to clear it, so OK keeps queuing tasks.
     */
    public final void setTagChangeMode() {
        tagChangeMode = true;
    }

    public final void resetPosition() {
        position = 0;
    }

    public final void setServiceRef(String serviceRef) {
        this.serviceRef = serviceRef;
    }

    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Used only in tag change mode; a null or empty list falls back to the single serviceRef task.
     */
    public final void setChangeNames(ArrayList changeNames) {
        this.changeNames = changeNames;
    }

    public final void setChangeValues(ArrayList changeValues) {
        this.changeValues = changeValues;
    }

    public final void setCallback(final ContentFragment callback) {
        this.callback = callback;
    }

    public final void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    public final void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    /**
     * Stored as is, so setSelection and checkbox clicks modify the caller's list.
     */
    public final void setAllNames(ArrayList allNames) {
        this.allNames = allNames;
    }

}
