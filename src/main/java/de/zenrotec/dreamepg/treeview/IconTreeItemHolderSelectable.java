package de.zenrotec.dreamepg.treeview;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.unnamed.b.atv.model.TreeNode;

/**
 * The folder rows of the recording-locations dialog: in the tree's selection mode each location has a check box
 * that sets whether the location is used; folders that only group others have none.
 */
public class IconTreeItemHolderSelectable extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderSelectable.IconTreeItemSelectable> {

    public IconTreeItemSelectable treeItem;
    private NodeRow row;
    private CheckBox checkBox;

    public IconTreeItemHolderSelectable(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItemSelectable value) {
        treeItem = value;
        row = new NodeRow(context, !node.isLeaf(), value.icon, value.name);
        row.setExpanded(node.isExpanded());

        checkBox = new CheckBox(context);
        checkBox.setChecked(node.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                node.setSelected(isChecked);
            }
        });
        checkBox.setVisibility(View.GONE);
        row.row.addView(checkBox);
        return row.row;
    }

    @Override
    public void toggle(boolean active) {
        if (row != null)
            row.setExpanded(active);
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        if (checkBox != null) {
            checkBox.setVisibility(editModeEnabled && !treeItem.excluded ? View.VISIBLE : View.GONE);
            checkBox.setChecked(mNode.isSelected());
        }
    }

    /** A location: its icon (an icon-font string), its path, the name shown, and whether it only groups others. */
    public static class IconTreeItemSelectable {
        public final int icon;
        public final String path;
        public final String name;
        public final boolean excluded;

        public IconTreeItemSelectable(int icon, String path, String name, boolean excluded) {
            this.icon = icon;
            this.path = path;
            this.name = name;
            this.excluded = excluded;
        }
    }
}
