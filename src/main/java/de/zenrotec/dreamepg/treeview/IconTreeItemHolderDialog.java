package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;

/**
 * The folder rows of the location pickers (recording path, new folder, move and copy).
 */
public class IconTreeItemHolderDialog extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderDialog.IconTreeItemDialog> {

    private NodeRow row;

    public IconTreeItemHolderDialog(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItemDialog value) {
        row = new NodeRow(context, !node.isLeaf(), value.icon, value.name);
        row.setExpanded(node.isExpanded());
        return row.row;
    }

    @Override
    public void toggle(boolean active) {
        if (row != null)
            row.setExpanded(active);
    }

    /** A folder: its icon (an icon-font string), its path and the name shown. */
    public static class IconTreeItemDialog {
        public final int icon;
        public final String path;
        public final String name;
        public TreeNode node;

        public IconTreeItemDialog(int icon, String path, String name) {
            this.icon = icon;
            this.path = path;
            this.name = name;
        }
    }
}
