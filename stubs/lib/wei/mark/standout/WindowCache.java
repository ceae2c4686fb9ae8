// Stand-in for StandOut's WindowCache (wei.mark.standout, not served here): the open windows of each StandOutWindow class, by id.
package wei.mark.standout;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import wei.mark.standout.ui.Window;

/** The windows that are open (shown or hidden), per service class and window id. */
public class WindowCache {
    public final Map<Class<? extends StandOutWindow>, SparseArray<Window>> windowsByClass = new HashMap<>();

    public synchronized Window getCache(int id, Class<? extends StandOutWindow> cls) {
        SparseArray<Window> windows = windowsByClass.get(cls);
        return windows == null ? null : windows.get(id);
    }

    public synchronized void putCache(int id, Class<? extends StandOutWindow> cls, Window window) {
        SparseArray<Window> windows = windowsByClass.get(cls);
        if (windows == null) {
            windows = new SparseArray<>();
            windowsByClass.put(cls, windows);
        }
        windows.put(id, window);
    }

    public synchronized void removeCache(int id, Class<? extends StandOutWindow> cls) {
        SparseArray<Window> windows = windowsByClass.get(cls);
        if (windows != null) {
            windows.remove(id);
            if (windows.size() == 0)
                windowsByClass.remove(cls);
        }
    }

    public synchronized int getCacheSize(Class<? extends StandOutWindow> cls) {
        SparseArray<Window> windows = windowsByClass.get(cls);
        return windows == null ? 0 : windows.size();
    }

    public synchronized Set<Integer> getCacheIds(Class<? extends StandOutWindow> cls) {
        Set<Integer> ids = new LinkedHashSet<>();
        SparseArray<Window> windows = windowsByClass.get(cls);
        if (windows != null) {
            for (int i = 0; i < windows.size(); i++)
                ids.add(windows.keyAt(i));
        }
        return ids;
    }
}
