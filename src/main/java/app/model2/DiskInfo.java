/*
 * Holds a disk's name, size and path as text, and converts size strings to whole gigabytes for
 * size and free-space figures.
 */
package app.model2;

public final class DiskInfo {

    public String name;
    public String size;
    public String path;

    public final String getName() {
        return name;
    }

    public final String getSize() {
        return size;
    }

    public final String getPath() {
        return path;
    }

    public final int getSizeGb() {
        return toGb(size);
    }

    /** Free space (size) in percent of the capacity (name), -1 if either is unknown. */
    public final int getFreePercent() {
        // Long arithmetic keeps free * 100 from overflowing; name "1 TB" and size "250 GB" give
        // 1000 and 250, so the result is 25.
        int total = toGb(name);
        int free = toGb(size);
        if (total <= 0 || free < 0) return -1;
        return (int) (free * 100L / total);
    }

    /**
     * Parses strings such as "500 GB" (500) or "1.5 TB" (1500, a decimal factor of 1000),
     * truncating any fraction; null gives -1, while "512 MB", text without the spaced unit, or
     * unparsable text gives 0.
     */
    public static int toGb(String size) {
        if (size == null) return -1;
        String strVal = size.replace(" GB", "")
                            .replace(" TB", "")
                            .replace(" MB","");
        try {
            float numVal = Float.parseFloat(strVal);
            if (size.contains(" GB"))
                return (int)numVal;
            else if (size.contains(" TB"))
                return (int)(numVal*1000f);
        } catch (Exception dummy) {}
        return 0;
    }
}
