package app.model;

import com.unnamed.b.atv.model.TreeNode;

// Consumes long clicks on tree nodes
public final class ConsumingNodeLongClickListener implements TreeNode.TreeNodeLongClickListener {
  @Override
  public boolean onLongClick(TreeNode node, Object value) {
    // Returning true marks the long click as handled, so nothing else reacts to it.
    return true;
  }
}
