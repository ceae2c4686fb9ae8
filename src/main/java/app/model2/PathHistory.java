/*
 * Keeps a list of directory paths with the controller's current movie directory moved to the
 * front. Paths are compared ignoring one trailing slash. recordCurrent adds the current directory
 * if it is missing and moves it first, and removeDuplicates drops repeats. getPaths hands out the
 * live list, so callers share and can change the same state.
 */
package app.model2;

import android.content.Context;

import java.util.ArrayList;

import app.core.EpgController;

public final class PathHistory {

    public final ArrayList<String> paths = new ArrayList<>();

    /**
     * Two nulls count as equal and a single null as unequal; otherwise a slash is added where
     * missing, so "/movie" equals "/movie/".
     */
    public static boolean pathsEqual(String one, String two) {
        if ((one == null) & (two == null)) {
            return true;
        }
        if (one == null) {
            return false;
        }
        if (two == null) {
            return false;
        }
        if (!one.endsWith("/"))
            one += "/";
        if (!two.endsWith("/"))
            two += "/";

        return one.equals(two);
    }

    /**
     * Same comparison as pathsEqual; removeDuplicates uses this one.
     */
    public static boolean isSamePath(String one, String two) {
        if (one == null && two == null) {
            return true;
        }
        if (one == null) {
            return false;
        }
        if (two == null) {
            return false;
        }
        if (!one.endsWith("/"))
            one += "/";
        if (!two.endsWith("/"))
            two += "/";

        return one.equals(two);
    }

    /**
     * Adds or strips a single trailing slash, so "/a//" with false becomes "/a/"; path must not be
     * null.
     */
    public static String normalizeSlash(String path, boolean addTrailingSlash) {
        String result = path;

        if (addTrailingSlash && !result.endsWith("/")) {
            result = result + "/";
        } else if (!addTrailingSlash && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public final void recordCurrent(Context c) {
        String movieDir = EpgController.getOrCreateInstance(c).getMovieDir(false);
        boolean foundSame = false;

        for (String path : paths) {
            if (pathsEqual(movieDir, path)) {
                foundSame = true;
                break;
            }
        }

        // The directory is appended only when it is absent and both controller flags are false;
        // otherwise the list is not extended.
        if (!foundSame && !EpgController.getOrCreateInstance(c).huaweiBuild && !EpgController.getOrCreateInstance(c).autotimerPending) {
            paths.add(movieDir);
        }

        // Index 0 is skipped, so the first match at a later index is moved to the front:
        // ["/a","/b"] with current "/b/" becomes ["/b","/a"].
        int i = 0;
        int old = -1;
        for (String path : paths) {
            if (i != 0 && pathsEqual(path, movieDir)) {
                old = i;
                break;
            }
            i++;
        }

        if (old > 0) {
            String valOld = paths.get(old);
            paths.remove(old);
            paths.add(0, valOld);
        }

    }

    public final void removeDuplicates(Context c) {
        // Remove duplicates
        String movieDir = EpgController.getOrCreateInstance(c).getMovieDir(false);
        // Walking from the end keeps removals from shifting unvisited entries; for
        // ["/a","/a/","/b"] the "/a/" copy goes and "/a" stays, while copies equal to the current
        // directory are never removed.
        for (int i = paths.size() - 1; i >= 0; i--) {
            int countDup = 0;
            String hv = paths.get(i).trim();
            for (String h : paths) {
                hv = hv.trim();
                h = h.trim();
                if (PathHistory.isSamePath(h, hv)) {
                    countDup++;
                }
            }
            if (countDup > 1) {
                if (!pathsEqual(movieDir, hv)) {
                    paths.remove(i);
                }
            }
        }
    }

    public final ArrayList<String> getPaths() {
        return paths;
    }
}
