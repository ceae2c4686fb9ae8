package app.teletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TeletextStateTest {

    @Test
    public void pageNumberReadsTheSubpageAsBcd() {
        // A subpage of 17 gives 111 and 9 gives 309; "777", which has no '|', yields 100.
        assertEquals(111, TeletextState.parsePageNumber("1|17"));
        assertEquals(309, TeletextState.parsePageNumber("3|9"));
        assertEquals(100, TeletextState.parsePageNumber("777"));
    }

    @Test
    public void previousPageIsTheNextLowerNumberStored() {
        // The pages map is static and outlives a test, so it is emptied first.
        TeletextState.pages.clear();
        // The numbers go in out of order, so the result cannot come from insertion order.
        for (int n : new int[] {300, 100, 200}) {
            TeletextState.pages.put(n, new TeletextPage(n));
        }
        assertEquals(Integer.valueOf(200), TeletextState.findPreviousPage(300).number);
        assertNull(TeletextState.findPreviousPage(100));
        // 150 is not stored, so no previous page is found even though 100 is lower.
        assertNull(TeletextState.findPreviousPage(150));
    }
}
