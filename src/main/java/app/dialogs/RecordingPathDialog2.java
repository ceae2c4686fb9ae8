/*
 * Folder-picker dialog that shows a tree of folders from LocationTree and hands the tapped folder
 * to selectLocation, which subclasses override. The constructor registers for EpgController
 * property events and onDestroy unregisters. onCreateDialog inflates the layout and sizes the tree
 * container. The tree itself is built from local_TreeHelper.folders only when a
 * LOCATIONS_TREE_DATA_AVAILABLE event arrives. The title and button label come from getTitleLabel
 * and getPositiveButtonLabel so that subclasses can change them.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.adapters.LocationTree;
import app.core.EpgController;
import app.model2.Folder;
import app.timer.ServicePickerBase;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

public class RecordingPathDialog2 extends BaseDialogFragment implements PropertyChangeListener {
    public AlertDialog dialog;
    public ServicePickerBase locationService;
    /**
     * Root of the inflated layout; propertyChange builds the tree only once this is set, that is,
     * after onCreateDialog.
     */
    public View inflate;
    public LocationTree local_TreeHelper;
    /**
     * Path whose folder level decides which tree nodes get the selected icon; set it before the
     * tree data arrives.
     */
    public String local_currentPath;
    /**
     * Last node whose folder level matched; the tree is expanded to it once shown.
     */
    public TreeNode local_nodeSelected;
    public final TreeNode.TreeNodeClickListener local_nodeSelectedListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public final void onClick(TreeNode treeNode, Object obj) {
            // A null value skips the selection but still dismisses the dialog, and any error from
            // dismiss is ignored.
            if (obj != null) {
                RecordingPathDialog2.this.selectLocation((IconTreeItemHolderDialog.IconTreeItemDialog) obj);
            }
            try {
                RecordingPathDialog2.this.dialog.dismiss();
            } catch (Exception unused) {
            }
        }
    };

    public RecordingPathDialog2() {
        EpgController.getOrCreateInstance(resolveActivity()).addPropertyListener(this);
    }

    /**
     * Adds folder and, recursively, its children under treeNode. The label is the default-location
     * text when the path equals str, the full path when z is set (only in top-level calls), and
     * the folder name otherwise. Every folder whose level equals i gets the selected icon and
     * becomes local_nodeSelected. That field is written after the children are added, so the last
     * match visited wins.
     */
    public final void addLocationNode(Folder folder, TreeNode treeNode, View view, String str, String str2, boolean z, int i) {
        String name = folder.getName();
        if (str.equals(folder.path)) {
            name = str2;
        } else if (z) {
            name = folder.path;
        }
        IconTreeItemHolderDialog.IconTreeItemDialog iconTreeItemDialog = new IconTreeItemHolderDialog.IconTreeItemDialog(folder.level == i ? R.string.ic_folder_sel : R.string.ic_folder, folder.path, name);
        TreeNode treeNode2 = new TreeNode(iconTreeItemDialog);
        iconTreeItemDialog.node = treeNode2;
        treeNode.addChildren(treeNode2);
        Iterator<Folder> it = folder.children.iterator();
        while (it.hasNext()) {
            Folder next = it.next();
            if (!next.equals(null)) {
                addLocationNode(next, treeNode2, view, str, str2, false, i);
            }
        }
        if (folder.level == i) {
            this.local_nodeSelected = treeNode2;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        this.inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_recordingpath_select, null);
        this.local_TreeHelper = new LocationTree(resolveActivity(), false);
        this.dialog = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(getTitleLabel()).setView(this.inflate).setCancelable(true).setPositiveButton(getPositiveButtonLabel(), new RecordingPathCloseListener()).create();
        double contentHeight = EpgController.getOrCreateInstance(resolveActivity()).getContentHeight();
        Double.isNaN(contentHeight);
        Double.isNaN(contentHeight);
        Double.isNaN(contentHeight);
        // The tree height is two thirds of the content height, and at least 100 px; for example, a
        // content height of 900 gives 600.
        int i = (int) (contentHeight / 1.5d);
        if (i < 100) {
            i = 100;
        }
        // Round the tree height down to a whole number of 40dp rows
        int rows = i / EpgController.dpToPx(40);
        // For example, 533 px where 40dp is 120 px gives 4 rows, so the container is 480 px high.
        this.inflate.findViewById(R.id.treecontainer).getLayoutParams().height = rows * EpgController.dpToPx(40);
        return this.dialog;
    }

    @Override
    public final void onDestroy() {
        // Pairs with the registration in the constructor.
        EpgController.getOrCreateInstance(resolveActivity()).removePropertyChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName())) {
            // The tree is built on the UI thread because building it adds views.
            resolveActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        View view = RecordingPathDialog2.this.inflate;
                        if (view != null) {
                            View findViewById = view.findViewById(R.id.treecontainer);
                            TreeNode root = TreeNode.root();
                            // Movie directory, passed so that the matching folder shows the
                            // default-location label.
                            String movieDir = EpgController.getOrCreateInstance(RecordingPathDialog2.this.resolveActivity()).getMovieDir(true);
                            String string = RecordingPathDialog2.this.resolveActivity().getString(R.string.location_default);
                            int i = 0;
                            // The current folder's level picks which nodes are selected; with no
                            // match the level stays 0.
                            Folder currentFolder = LocationTree.findFolder(RecordingPathDialog2.this.local_currentPath, RecordingPathDialog2.this.local_TreeHelper.folders);
                            if (currentFolder != null) {
                                i = currentFolder.level;
                            }
                            Iterator<Folder> it = RecordingPathDialog2.this.local_TreeHelper.folders.iterator();
                            while (it.hasNext()) {
                                RecordingPathDialog2.this.addLocationNode(it.next(), root, findViewById, movieDir, string, true, i);
                            }
                            AndroidTreeView androidTreeView = new AndroidTreeView(RecordingPathDialog2.this.resolveActivity(), root);
                            androidTreeView.setDefaultAnimation(false);
                            androidTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                            androidTreeView.setDefaultViewHolder(IconTreeItemHolderDialog.class);
                            androidTreeView.setDefaultNodeClickListener(RecordingPathDialog2.this.local_nodeSelectedListener);
                            androidTreeView.setUseAutoToggle(true);
                            ((RelativeLayout) RecordingPathDialog2.this.inflate.findViewById(R.id.treecontainer)).addView(androidTreeView.getView());
                            TreeNode treeNode = RecordingPathDialog2.this.local_nodeSelected;
                            if (treeNode != null) {
                                LocationTree.expandToNode(androidTreeView, treeNode);
                            }
                        }
                    } catch (Exception unused) {
                    }
                }
            });
        }
    }

    /**
     * The default action applies the chosen path as a filter on locationService, which must be set
     * before a folder is tapped.
     */
    public void selectLocation(IconTreeItemHolderDialog.IconTreeItemDialog iconTreeItemDialog) {
        if (iconTreeItemDialog != null) {
            this.locationService.applyFilter(iconTreeItemDialog.path);
        }
    }

    /**
     * Subclasses override this; CopyFileDialog labels the button cancel instead.
     */
    public int getPositiveButtonLabel() {
        return R.string.close;
    }

    public int getTitleLabel() {
        return R.string.recording_dir_title;
    }
}
