/*
 * Represents a folder path in a tree; paths are normalised to forward slashes with a trailing
 * slash, and flattenFolders turns a folder's children into a list where each expanded child is
 * replaced by its own flattened children.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Iterator;

public final class Folder {

    /**
     * Raw list that flattenFolders casts to Folder, so it must hold only Folder objects.
     */
    public final ArrayList children = new ArrayList();
    public final String path;
    public final int level;
    public boolean expanded;
    public boolean visible;

    /**
     * Drops the trailing slash and keeps the last segment, so "Movies/Action/" gives "Action".
     */
    public final String getName() {
        String name = path.substring(0, path.length() - 1);
        if (name.contains("/")) {
            return name.substring(name.lastIndexOf("/") + 1);
        }
        return name;
    }

    public final String getPath() {
        return path;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public static ArrayList flattenFolders(final Folder folder) {
        ArrayList list = new ArrayList();
        Iterator folderIterator = folder.children.iterator();
        while (folderIterator.hasNext()) {
            Folder child = (Folder)folderIterator.next();
            // An expanded child contributes only its descendants, not itself.
            if (child.expanded) {
                list.addAll(flattenFolders(child));
                continue;
            }
            list.add(child);
        }
        return list;
    }

    public Folder(String path, final int level, final boolean visible) {
        super();
        // Backslashes become slashes and a trailing slash is added, so "a\b" is stored as "a/b/".
        path = path.replace("\\", "/");
        if (!path.endsWith("/")) {
            path += "/";
        }
        this.path = path;
        this.level = level;
        this.visible = visible;
    }
}
