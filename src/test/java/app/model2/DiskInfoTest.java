package app.model2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiskInfoTest {

    private static int sizeGb(String size) {
        DiskInfo disk = new DiskInfo();
        disk.size = size;
        return disk.getSizeGb();
    }

    @Test
    public void sizeIsGivenInGigabytes() {
        // Fractions are dropped and TB counts as 1000 GB; MB and unreadable sizes give 0, and null
        // gives -1.
        assertEquals(931, sizeGb("931.5 GB"));
        assertEquals(2000, sizeGb("2 TB"));
        assertEquals(0, sizeGb("512 MB"));
        assertEquals(0, sizeGb("unknown"));
        assertEquals(-1, sizeGb(null));
    }
}
