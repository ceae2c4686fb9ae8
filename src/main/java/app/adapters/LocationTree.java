package app.adapters;

import android.content.Context;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

import app.core.EpgController;
import app.model2.Folder;
import app.model2.PathHistory;

/**
 * The recording locations as a tree of folders, built in the background from the controller's locations
 * (all known ones, or only the used ones); LOCATIONS_TREE_DATA_AVAILABLE is announced when it is ready. Also the
 * helpers the location trees use to find folders and to open nodes.
 */
public final class LocationTree {

    /** The top-level folders of the tree (null until it is built). */
    public volatile List<Folder> rootFolders;
    /**
     * After the build, this is the same list as rootFolders; it is null before.
     */
    public volatile List<Folder> folders;
    /** All location paths, in the order of the folders' levels. */
    public volatile List<String> allPaths = new ArrayList<>();

    public LocationTree(final Context context, final boolean all) {
        final EpgController controller = EpgController.getOrCreateInstance(context);
        // Built on the controller's thread pool; the volatile fields make the finished lists
        // visible to other threads.
        controller.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Object[] tree = controller.buildLocationTree(all);
                    // tree[0] holds the folders and tree[1] the paths; allPaths is written first,
                    // so a reader that sees rootFolders also sees the paths.
                    allPaths = new ArrayList<>((List<String>) tree[1]);
                    rootFolders = new ArrayList<>((List<Folder>) tree[0]);
                    folders = rootFolders;
                } catch (Exception e) {
                    EpgController.log("Location tree could not be built: " + e, false, false, false);
                    // On failure the tree is empty, not null, and allPaths keeps what it had.
                    rootFolders = new ArrayList<>();
                    folders = rootFolders;
                }
                // Announced after success and after failure alike.
                controller.runTask(LocationTree.this, "LOCATIONS_TREE_DATA_AVAILABLE");
            }
        });
    }

    /** The path of the location of the given level (page), or null. */
    public final String getPath(int level) {
        List<String> paths = allPaths;
        // A level outside the list gives null.
        return level >= 0 && level < paths.size() ? paths.get(level) : null;
    }

    /**
     * The bread crumbs of the location of the given level: the names of its folders from the top of the tree, or
     * from the movie folder (named defaultLabel), joined by '>' (the path itself while the tree is not built).
     */
    public final String getDisplayPath(int level, String defaultLabel, String movieDir) {
        String path = getPath(level);
        StringBuilder names = new StringBuilder();
        // Walks upward one folder at a time; each findParent searches the whole tree from the top.
        for (Folder folder = findFolder(path, folders); folder != null; folder = findParent(folder.path, null, folders)) {
            boolean movieFolder = PathHistory.pathsEqual(folder.path, movieDir);
            // Names are put in front, with '>' only after the first; e.g. movieDir > Series > A
            // with label "Movies" gives "Movies>Series>A".
            names.insert(0, (movieFolder ? defaultLabel : folder.getName()) + (names.length() > 0 ? ">" : ""));
            // Folders above the movie folder are not shown.
            if (movieFolder)
                break;
        }
        // Without any folder found, the path is shown, or defaultLabel when there is no path.
        return names.length() > 0 ? names.toString() : path != null ? path : defaultLabel;
    }

    /** The folder with the given path anywhere in the tree, or null. */
    public static Folder findFolder(String path, List<Folder> folders) {
        // A depth-first search; the first match in tree order wins.
        if (path == null || folders == null)
            return null;
        for (Folder folder : folders) {
            if (PathHistory.pathsEqual(folder.path, path))
                return folder;
            Folder found = findFolder(path, (List<Folder>) folder.children);
            if (found != null)
                return found;
        }
        return null;
    }

    public static Folder findFolderByPath(String path, List<Folder> folders) {
        return findFolder(path, folders);
    }

    /** The folder that holds the folder with the given path (parent is the folder the search is in), or null. */
    public static Folder findParent(String path, Folder parent, List<Folder> folders) {
        if (path == null || folders == null)
            return null;
        for (Folder folder : folders) {
            // A match on the top level returns the parent given; at the first call that is null,
            // so top-level folders have no parent.
            if (PathHistory.pathsEqual(folder.path, path))
                return parent;
            Folder found = findParent(path, folder, (List<Folder>) folder.children);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the nodes above the node, so that it shows. */
    public static void expandToNode(AndroidTreeView treeView, TreeNode node) {
        List<TreeNode> above = new ArrayList<>();
        // The ancestors are collected top-down, leaving out the tree's hidden root, so each one
        // opens after the one above it.
        for (TreeNode parent = node.getParent(); parent != null && !parent.isRoot(); parent = parent.getParent())
            above.add(0, parent);
        for (TreeNode parent : above)
            treeView.expandNode(parent);
    }

    /** Opens the node (and the nodes above it); with includeSubnodes also all nodes below it. */
    public static void expandNode(AndroidTreeView treeView, TreeNode node, boolean includeSubnodes) {
        expandToNode(treeView, node);
        treeView.expandNode(node, includeSubnodes);
    }

    public static void expandNode(AndroidTreeView treeView, TreeNode node) {
        expandNode(treeView, node, false);
    }

    /** Shows the node with its parents opened (expanded), or closes it. */
    public final void setNodeExpanded(AndroidTreeView treeView, TreeNode node, boolean expanded) {
        // Opening shows the node but leaves the node itself as it was; closing affects only the
        // node.
        if (expanded)
            expandToNode(treeView, node);
        else
            treeView.collapseNode(node);
    }
}
