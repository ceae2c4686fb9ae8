// Stand-in for AndroidTreeView's TreeNodeWrapperView (com.unnamed.b.atv, not served here): a node's own view above the container of its children.
package com.unnamed.b.atv.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** A node's view stacked over the (styled, at first hidden) container of its children's views. */
public class TreeNodeWrapperView extends LinearLayout {
    private final LinearLayout nodeItemsContainer;
    private final LinearLayout nodeContainer;

    public TreeNodeWrapperView(Context context, int containerStyle) {
        super(context);
        setOrientation(VERTICAL);
        nodeContainer = new LinearLayout(context);
        nodeContainer.setOrientation(VERTICAL);
        addView(nodeContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nodeItemsContainer = containerStyle != 0
                ? new LinearLayout(context, null, 0, containerStyle)
                : new LinearLayout(context);
        nodeItemsContainer.setOrientation(VERTICAL);
        nodeItemsContainer.setVisibility(View.GONE);
        addView(nodeItemsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void insertNodeView(View nodeView) {
        nodeContainer.addView(nodeView);
    }

    public ViewGroup getNodeContainer() {
        return nodeContainer;
    }

    public ViewGroup getNodeItemsView() {
        return nodeItemsContainer;
    }
}
