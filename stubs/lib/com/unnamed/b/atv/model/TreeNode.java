// Stand-in for AndroidTreeView's TreeNode (com.unnamed.b.atv, not served here): a node of the tree, its value, children, state and view holder.
package com.unnamed.b.atv.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.unnamed.b.atv.view.AndroidTreeView;
import com.unnamed.b.atv.view.TreeNodeWrapperView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A node of an {@link AndroidTreeView}: holds a value, its child nodes and whether it is expanded or selected. */
public class TreeNode {

    /** Told when a node's view is clicked. */
    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /** Told when a node's view is long-clicked; returns whether it consumed the click. */
    public interface TreeNodeLongClickListener {
        boolean onLongClick(TreeNode node, Object value);
    }

    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private final Object value;
    private boolean expanded;
    private boolean selected;
    private boolean selectable = true;
    private BaseNodeViewHolder viewHolder;
    private TreeNodeClickListener clickListener;
    private TreeNodeLongClickListener longClickListener;

    public TreeNode(Object value) {
        this.value = value;
    }

    /** The invisible root of a tree: its children are the top-level nodes. */
    public static TreeNode root() {
        TreeNode root = new TreeNode(null);
        root.setSelectable(false);
        return root;
    }

    public TreeNode addChild(TreeNode child) {
        // The library also gives each added child an id here; this stub keeps no ids.
        child.parent = this;
        children.add(child);
        return this;
    }

    public TreeNode addChildren(TreeNode... nodes) {
        for (TreeNode n : nodes)
            addChild(n);
        return this;
    }

    public TreeNode addChildren(Collection<TreeNode> nodes) {
        for (TreeNode n : nodes)
            addChild(n);
        return this;
    }

    /** Removes the child; returns the index it had, or -1. */
    public int deleteChild(TreeNode child) {
        int index = children.indexOf(child);
        if (index >= 0) {
            children.remove(index);
            child.parent = null;
        }
        return index;
    }

    public List<TreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public int size() {
        return children.size();
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    /** 0 for the root, 1 for the top-level nodes, and so on. */
    public int getLevel() {
        int level = 0;
        for (TreeNode p = parent; p != null; p = p.parent)
            level++;
        return level;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }

    public boolean isSelected() {
        return selectable && selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (viewHolder != null)
            viewHolder.mNode = this;
        return this;
    }

    public TreeNodeClickListener getClickListener() {
        return clickListener;
    }

    public TreeNode setClickListener(TreeNodeClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public TreeNodeLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public TreeNode setLongClickListener(TreeNodeLongClickListener listener) {
        this.longClickListener = listener;
        return this;
    }

    /**
     * Makes the view of one node. The tree wraps it together with a container for the node's children, which is
     * shown when the node is expanded; {@link #toggle(boolean)} tells the holder about that, and
     * {@link #toggleSelectionMode(boolean)} about the tree's selection mode.
     */
    public static abstract class BaseNodeViewHolder<E> {
        protected AndroidTreeView tView;
        protected TreeNode mNode;
        protected int containerStyle;
        protected Context context;
        private View mView;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        /** The node's view and its children's container, made on first use. */
        public View getView() {
            if (mView != null)
                return mView;
            View nodeView = getNodeView();
            TreeNodeWrapperView wrapper = new TreeNodeWrapperView(nodeView.getContext(), getContainerStyle());
            wrapper.insertNodeView(nodeView);
            mView = wrapper;
            return mView;
        }

        @SuppressWarnings("unchecked")
        public View getNodeView() {
            return createNodeView(mNode, (E) mNode.getValue());
        }

        /** The container the children's views go into. */
        public ViewGroup getNodeItemsView() {
            return ((TreeNodeWrapperView) getView()).getNodeItemsView();
        }

        public boolean isInitialized() {
            return mView != null;
        }

        public void setTreeView(AndroidTreeView treeView) {
            this.tView = treeView;
        }

        public AndroidTreeView getTreeView() {
            return tView;
        }

        public void setContainerStyle(int style) {
            containerStyle = style;
        }

        public int getContainerStyle() {
            return containerStyle;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /** Called when the node is expanded (true) or collapsed (false). */
        public void toggle(boolean active) {
        }

        /** Called when the tree's selection mode is switched on or off. */
        public void toggleSelectionMode(boolean editModeEnabled) {
        }
    }
}
