package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;

import app.core.EpgController;

/**
 * The folder rows of the recordings' location tree. A click on a row's arrow is announced as TREE_ARROW_CLICK
 * with the row's item.
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

    private NodeRow row;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, final IconTreeItem value) {
        row = new NodeRow(context, !node.isLeaf(), value.icon, value.text);
        row.setExpanded(node.isExpanded());
        row.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpgController.getOrCreateInstance(context).runTask(value, "TREE_ARROW_CLICK");
            }
        });
        return row.row;
    }

    @Override
    public void toggle(boolean active) {
        if (row != null)
            row.setExpanded(active);
    }

    /** A folder: its icon (an icon-font string), its label, its level (page) and whether it only groups others. */
    public static class IconTreeItem {
        public final int icon;
        public final String text;
        public final int level;
        public final boolean isGroup;
        public TreeNode node;

        public IconTreeItem(int icon, String text, int level, boolean isGroup) {
            this.icon = icon;
            this.text = text;
            this.level = level;
            this.isGroup = isGroup;
        }
    }
}
