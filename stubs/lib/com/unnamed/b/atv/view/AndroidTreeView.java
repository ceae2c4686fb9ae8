// Stand-in for AndroidTreeView's AndroidTreeView (com.unnamed.b.atv, not served here): shows a TreeNode tree as nested views that expand, collapse and report clicks.
package com.unnamed.b.atv.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the views of a tree of {@link TreeNode}s: each node's view comes from its view holder (the default holder
 * class unless the node has its own), and its children's views are added below it, indented by the container style,
 * when it is expanded. Clicks go to the node's listener or the default one, and toggle the node if auto-toggle is on.
 */
public class AndroidTreeView {

    private static final long ANIMATION_DURATION = 200;

    protected TreeNode mRoot;
    private final Context mContext;
    private boolean applyForRoot;
    private int containerStyle = 0;
    private Class<? extends TreeNode.BaseNodeViewHolder> defaultViewHolderClass = SimpleViewHolder.class;
    private TreeNode.TreeNodeClickListener nodeClickListener;
    private TreeNode.TreeNodeLongClickListener nodeLongClickListener;
    private boolean mSelectionModeEnabled;
    private boolean mUseDefaultAnimation = false;
    private boolean enableAutoToggle = true;

    public AndroidTreeView(Context context, TreeNode root) {
        mContext = context;
        mRoot = root;
    }

    public void setRoot(TreeNode root) {
        mRoot = root;
    }

    public void setDefaultAnimation(boolean defaultAnimation) {
        mUseDefaultAnimation = defaultAnimation;
    }

    public void setDefaultContainerStyle(int style) {
        setDefaultContainerStyle(style, false);
    }

    public void setDefaultContainerStyle(int style, boolean applyForRoot) {
        containerStyle = style;
        this.applyForRoot = applyForRoot;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        defaultViewHolderClass = viewHolder;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        nodeClickListener = listener;
    }

    public void setDefaultNodeLongClickListener(TreeNode.TreeNodeLongClickListener listener) {
        nodeLongClickListener = listener;
    }

    public void setUseAutoToggle(boolean enableAutoToggle) {
        this.enableAutoToggle = enableAutoToggle;
    }

    public boolean isAutoToggleEnabled() {
        return enableAutoToggle;
    }

    /** Switches the holders' selection mode (check boxes, in the app's holders) on or off. */
    public void setSelectionModeEnabled(boolean selectionModeEnabled) {
        // This stub only switches the holders; the library also deselects every node when
        // selection mode is turned off.
        if (mSelectionModeEnabled == selectionModeEnabled)
            return;
        mSelectionModeEnabled = selectionModeEnabled;
        for (TreeNode node : mRoot.getChildren())
            toggleSelectionMode(node, selectionModeEnabled);
    }

    public boolean isSelectionModeEnabled() {
        return mSelectionModeEnabled;
    }

    private void toggleSelectionMode(TreeNode parent, boolean enabled) {
        TreeNode.BaseNodeViewHolder holder = parent.getViewHolder();
        if (holder != null && holder.isInitialized())
            holder.toggleSelectionMode(enabled);
        for (TreeNode child : parent.getChildren())
            toggleSelectionMode(child, enabled);
    }

    /** The tree's view: a vertical scroll view with the top-level nodes (and the expanded ones' children). */
    public View getView() {
        return getView(-1);
    }

    public View getView(int style) {
        ScrollView view = new ScrollView(mContext);
        view.setFillViewport(false);
        final LinearLayout viewTreeItems = style > 0 || (applyForRoot && containerStyle != 0)
                ? new LinearLayout(mContext, null, 0, style > 0 ? style : containerStyle)
                : new LinearLayout(mContext);
        viewTreeItems.setId(View.generateViewId());
        viewTreeItems.setOrientation(LinearLayout.VERTICAL);
        view.addView(viewTreeItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mRoot.setViewHolder(new TreeNode.BaseNodeViewHolder<Object>(mContext) {
            @Override
            public View createNodeView(TreeNode node, Object value) {
                return null;
            }

            @Override
            public ViewGroup getNodeItemsView() {
                return viewTreeItems;
            }

            @Override
            public boolean isInitialized() {
                return true;
            }
        });
        expandNode(mRoot, false);
        return view;
    }

    public void expandAll() {
        expandNode(mRoot, true);
    }

    public void collapseAll() {
        for (TreeNode n : mRoot.getChildren())
            collapseNode(n, true);
    }

    /** Expands the nodes down to the given level (1 = the top-level nodes). */
    public void expandLevel(int level) {
        for (TreeNode n : mRoot.getChildren())
            expandLevel(n, level);
    }

    private void expandLevel(TreeNode node, int level) {
        if (node.getLevel() <= level)
            expandNode(node, false);
        for (TreeNode n : node.getChildren())
            expandLevel(n, level);
    }

    public void toggleNode(TreeNode node) {
        if (node.isExpanded())
            collapseNode(node, false);
        else
            expandNode(node, false);
    }

    public void expandNode(TreeNode node) {
        expandNode(node, false);
    }

    public void collapseNode(TreeNode node) {
        collapseNode(node, false);
    }

    /** Shows the node's children (built anew from its child list); with includeSubnodes their children too. */
    public void expandNode(TreeNode node, boolean includeSubnodes) {
        TreeNode.BaseNodeViewHolder parentHolder = getViewHolderForNode(node);
        ViewGroup items = parentHolder.getNodeItemsView();
        items.removeAllViews();
        parentHolder.toggle(true);
        node.setExpanded(true);
        for (TreeNode n : node.getChildren()) {
            addNodeView(items, n);
            if (n.isExpanded() || includeSubnodes)
                expandNode(n, includeSubnodes);
        }
        show(items);
    }

    public void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = getViewHolderForNode(node);
        hide(holder.getNodeItemsView());
        holder.toggle(false);
        if (includeSubnodes) {
            for (TreeNode n : node.getChildren())
                collapseNode(n, true);
        }
    }

    /** Adds the node under the parent, and its view if the parent's children are shown. */
    public void addNode(TreeNode parent, TreeNode nodeToAdd) {
        parent.addChild(nodeToAdd);
        TreeNode.BaseNodeViewHolder parentHolder = parent.getViewHolder();
        if (parent.isExpanded() && parentHolder != null && parentHolder.isInitialized())
            addNodeView(parentHolder.getNodeItemsView(), nodeToAdd);
    }

    /** Takes the node and its view out of the tree. The root has no parent and stays. */
    public void removeNode(TreeNode node) {
        TreeNode parent = node.getParent();
        if (parent == null)
            return;
        parent.deleteChild(node);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        TreeNode.BaseNodeViewHolder parentHolder = parent.getViewHolder();
        if (holder != null && holder.isInitialized() && parentHolder != null && parentHolder.isInitialized())
            parentHolder.getNodeItemsView().removeView(holder.getView());
    }

    /** The selected nodes, in selection mode. */
    public List<TreeNode> getSelected() {
        List<TreeNode> selected = new ArrayList<>();
        if (mSelectionModeEnabled)
            collectSelected(mRoot, selected);
        return selected;
    }

    private void collectSelected(TreeNode parent, List<TreeNode> result) {
        for (TreeNode n : parent.getChildren()) {
            if (n.isSelected())
                result.add(n);
            collectSelected(n, result);
        }
    }

    private void addNodeView(ViewGroup container, final TreeNode n) {
        final TreeNode.BaseNodeViewHolder viewHolder = getViewHolderForNode(n);
        final View nodeView = viewHolder.getView();
        if (nodeView.getParent() instanceof ViewGroup)
            ((ViewGroup) nodeView.getParent()).removeView(nodeView);
        container.addView(nodeView);
        if (mSelectionModeEnabled)
            viewHolder.toggleSelectionMode(true);

        // the node's own view, not its children's container, takes the clicks
        View clickView = nodeView instanceof TreeNodeWrapperView ? ((TreeNodeWrapperView) nodeView).getNodeContainer() : nodeView;
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (n.getClickListener() != null)
                    n.getClickListener().onClick(n, n.getValue());
                else if (nodeClickListener != null)
                    nodeClickListener.onClick(n, n.getValue());
                if (enableAutoToggle)
                    toggleNode(n);
            }
        });
        clickView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (n.getLongClickListener() != null)
                    return n.getLongClickListener().onLongClick(n, n.getValue());
                if (nodeLongClickListener != null)
                    return nodeLongClickListener.onLongClick(n, n.getValue());
                if (enableAutoToggle)
                    toggleNode(n);
                return false;
            }
        });
    }

    private TreeNode.BaseNodeViewHolder getViewHolderForNode(TreeNode node) {
        TreeNode.BaseNodeViewHolder viewHolder = node.getViewHolder();
        if (viewHolder == null) {
            try {
                viewHolder = defaultViewHolderClass.getConstructor(Context.class).newInstance(mContext);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not instantiate class " + defaultViewHolderClass, e);
            }
            node.setViewHolder(viewHolder);
        }
        if (viewHolder.getContainerStyle() <= 0)
            viewHolder.setContainerStyle(containerStyle);
        if (viewHolder.getTreeView() == null)
            viewHolder.setTreeView(this);
        return viewHolder;
    }

    private void show(final View v) {
        v.animate().cancel();
        if (!mUseDefaultAnimation) {
            v.setAlpha(1f);
            v.setVisibility(View.VISIBLE);
            return;
        }
        // This stub fades the children in and out; the library's default animation grows and
        // shrinks the container's height.
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    private void hide(final View v) {
        v.animate().cancel();
        if (!mUseDefaultAnimation) {
            v.setVisibility(View.GONE);
            return;
        }
        v.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
                v.setAlpha(1f);
            }
        }).start();
    }

    /** The holder used when no other is set: the node's value as text. */
    public static class SimpleViewHolder extends TreeNode.BaseNodeViewHolder<Object> {
        public SimpleViewHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, Object value) {
            TextView tv = new TextView(context);
            tv.setText(String.valueOf(value));
            return tv;
        }
    }
}
