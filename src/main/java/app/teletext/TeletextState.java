package app.teletext;

import app.player.PlayerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static state shared by extractor threads and the UI. Maps are keyed by page number as a string.
 */
public final class TeletextState {

    public static CopyOnWriteArrayList<Long> activeThreads = new CopyOnWriteArrayList<Long>();
    public static CopyOnWriteArrayList<Long> cancelledThreads = new CopyOnWriteArrayList<Long>();
    public static ConcurrentHashMap pages = new ConcurrentHashMap();
    public static ConcurrentHashMap pendingPages = new ConcurrentHashMap();
    public static String lastLine = null;
    public static String lastTimestamp = null;

    /**
     * Marks every active thread for cancellation. Each thread stops at its next loop check and
     * then removes itself from cancelledThreads.
     */
    public static void cancelThreads(PlayerListener logger) {
        if (TeletextState.activeThreads.size() > 0) {
            for (Long threadId : TeletextState.activeThreads) {
                logger.onSubtitle("Teletext: Thread Cancelling thread id " + threadId);
                TeletextState.cancelledThreads.add(threadId);
            }
        }
        TeletextState.activeThreads.clear();
    }

    public static TeletextPage findPreviousPage(int number) {

        List<TeletextPage> tmpPages = new ArrayList<TeletextPage>();
        for (Map.Entry entry : (Set<Map.Entry>) TeletextState.pages.entrySet()) {
            tmpPages.add((TeletextPage) entry.getValue());
        }
        // After sorting by number, the entry before a match is the nearest lower page.
        Collections.sort(tmpPages, new Comparator<TeletextPage>() {

            @Override
            public int compare(TeletextPage p0, TeletextPage p1) {
                return p0.number.compareTo(p1.number);
            }
        });

        TeletextPage previous = null;
        for (int i = 0; i < tmpPages.size(); i++) {
            if (tmpPages.get(i).number.equals(number)) {
                // Returns null when number is the lowest page or is not stored at all.
                return previous;
            }
            previous = tmpPages.get(i);
        }
        return null;
    }

    /**
     * Turns "magazine|code" into magazine times 100 plus the decimal value of the BCD code. For
     * example, "1|35" gives 123 because 35 is 0x23. Input without | or an unmatched code gives
     * 100.
     */
    public static int parsePageNumber(String s) {

        int fixedPage = 100;

        if (s.contains("|")) {
            // A non-numeric part throws NumberFormatException.
            int pageNumber = Integer.parseInt(s.substring(0, s.indexOf("|")));
            pageNumber = pageNumber * 100;
            int subPage = Integer.parseInt(s.substring(s.indexOf("|") + 1));

            for (int i = 0; i < 100; i++) {
                int n = i % 100;
                // shift to upper nibble
                int hi = (n / 10) << 4;
                // add lower nibble
                int lo = n % 10;
                if ((hi | lo) == subPage) {
                    fixedPage = pageNumber + i;
                    break;
                }
            }
        }
        return fixedPage;
    }
}
