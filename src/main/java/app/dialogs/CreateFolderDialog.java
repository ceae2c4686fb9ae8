/*
 * Asks for a new folder name and a parent path, then queues a CreateFolderTask that receives both.
 * The parent field starts from the saved movie directory preference and is overwritten whenever a
 * folder in the tree is tapped. The tree is built only after the controller reports
 * LOCATIONS_TREE_DATA_AVAILABLE: the listener registered in onCreate receives that event, and a
 * UI-thread runnable walks the rootFolders of the LocationTree created in onCreateDialog through
 * addTreeNode. The listener is removed again in onDestroy.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.adapters.LocationTree;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.tasks.CreateFolderTask;
import app.tasks.TaskManager;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import app.model2.Folder;

public final class CreateFolderDialog extends BaseDialogFragment implements PropertyChangeListener {
    /**
     * Inflated layout shared by the OK handler, the node click listener and the tree builder; it
     * is null until onCreateDialog runs.
     */
    public View dialogView;
    public LocationTree locations;
    /**
     * Copies the path stored in the tapped node's item into the parent field, so the OK handler
     * later creates the folder under that path.
     */
    public final TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public final void onClick(TreeNode treeNode, Object obj) {
            ((TextView) CreateFolderDialog.this.dialogView.findViewById(R.id.editTextParent)).setText(((IconTreeItemHolderDialog.IconTreeItemDialog) obj).path);
        }
    };

    /**
     * Appends one node for folder under treeNode, then recurses into each child with z set to
     * false, so only the first level can show full paths. Label rules: a folder whose path equals
     * str is labelled str2; otherwise a top-level call (z true) shows the full path, and deeper
     * levels show just the folder name. For example, with str "/hdd/movie", a root folder at that
     * path gets str2, a root at "/media/usb" shows "/media/usb", and its child "films" shows
     * "films".
     */
    public final void addTreeNode(Folder folder, TreeNode treeNode, View view, String str, String str2, boolean z, int i) {
        String name = folder.getName();
        if (str.equals(folder.path)) {
            name = str2;
        } else if (z) {
            name = folder.path;
        }
        // Level-0 folders get the ic_folder_sel icon and all others get ic_folder; the node is
        // linked back into its item so the view holder can reach it.
        IconTreeItemHolderDialog.IconTreeItemDialog iconTreeItemDialog = new IconTreeItemHolderDialog.IconTreeItemDialog(folder.level == 0 ? R.string.ic_folder_sel : R.string.ic_folder, folder.path, name);
        TreeNode treeNode2 = new TreeNode(iconTreeItemDialog);
        iconTreeItemDialog.node = treeNode2;
        treeNode.addChildren(treeNode2);
        Iterator<Folder> it = folder.children.iterator();
        while (it.hasNext()) {
            Folder next = it.next();
            if (!next.equals(null)) {
                addTreeNode(next, treeNode2, view, str, str2, false, 0);
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registration here pairs with removal in onDestroy; without it the data-available event
        // would never reach this dialog and the tree would stay empty.
        EpgController.getOrCreateInstance(resolveActivity()).addPropertyListener(this);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        LayoutInflater from = LayoutInflater.from(resolveActivity());
        this.dialogView = from.inflate(R.layout.fragment_dialog_createfolder, null);
        final EditText editText = (EditText) this.dialogView.findViewById(R.id.editTextNewFolder);
        ((TextView) this.dialogView.findViewById(R.id.editTextParent)).setText(PreferencesManager.init(resolveActivity()).getString2("edittext_movie_dir", "/hdd/movie"));
        // The rootFolders of this LocationTree are read only when the data-available event
        // arrives, so the tree container stays empty until then.
        this.locations = new LocationTree(resolveActivity(), false);
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.create_folder).setView(this.dialogView)
                .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String charSequence = ((TextView) CreateFolderDialog.this.dialogView.findViewById(R.id.editTextParent)).getText().toString();
                // Makes sure the parent ends in a slash before it is combined with the new name:
                // "/hdd/movie" becomes "/hdd/movie/", while "/hdd/movie/" is kept as is.
                if (charSequence != null && !charSequence.endsWith("/")) {
                    charSequence = charSequence + "/";
                }
                // The new folder name goes to the task exactly as typed, with no check in this
                // dialog.
                TaskManager.getInstance(CreateFolderDialog.this.resolveActivity()).addTask(new CreateFolderTask(charSequence, editText.getText().toString()));
            }
        }).setNegativeButton(R.string.cancel, new CreateFolderCancelListener()).create();
    }

    @Override
    public final void onDestroy() {
        EpgController.getOrCreateInstance(resolveActivity()).removePropertyChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Other property names are ignored; view changes must run on the main thread, so all tree
        // building is posted there.
        if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName())) {
            resolveActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    View findViewById = CreateFolderDialog.this.dialogView.findViewById(R.id.treecontainer);
                    TreeNode root = TreeNode.root();
                    // The current movie directory is compared with each folder path to decide
                    // which node gets the default-location label.
                    String movieDir = EpgController.getOrCreateInstance(CreateFolderDialog.this.resolveActivity()).getMovieDir(true);
                    String string = CreateFolderDialog.this.resolveActivity().getString(R.string.location_default);
                    Iterator<Folder> it = CreateFolderDialog.this.locations.rootFolders.iterator();
                    while (it.hasNext()) {
                        CreateFolderDialog.this.addTreeNode(it.next(), root, findViewById, movieDir, string, true, 0);
                    }
                    // Each matching event builds a new root and adds its view to the tree
                    // container.
                    AndroidTreeView androidTreeView = new AndroidTreeView(CreateFolderDialog.this.getActivity(), root);
                    androidTreeView.setDefaultAnimation(false);
                    androidTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    androidTreeView.setDefaultViewHolder(IconTreeItemHolderDialog.class);
                    androidTreeView.setDefaultNodeClickListener(CreateFolderDialog.this.nodeClickListener);
                    ((RelativeLayout) CreateFolderDialog.this.dialogView.findViewById(R.id.treecontainer)).addView(androidTreeView.getView());
                }
            });
        }
    }

    /**
     * Cancel button handler that only cancels the dialog.
     */
    public static final class CreateFolderCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }
}
