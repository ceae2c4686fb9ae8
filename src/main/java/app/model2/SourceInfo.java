/*
 * Holds a path, url and name with two lists, items and children, created empty and never replaced.
 */
package app.model2;

import java.util.ArrayList;

public final class SourceInfo {

    public final ArrayList items;
    public final ArrayList children;
    public String path;
    public String url;
    public String name;

    public SourceInfo() {
        super();
        items = new ArrayList();
        children = new ArrayList();
    }
}
