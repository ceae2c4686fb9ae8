package app.database;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders the titles of one IPTV channel's versions ("Das Erste HD", "Das Erste FHD", …) so that the version in the
 * preferred quality (setting preferCodec) comes first; the others keep their order.
 */
public final class PreferredVersionComparator implements Comparator<String> {

    public final boolean raw;
    public final boolean hevc;
    public final boolean uhd;
    public final boolean fhd;
    public final boolean hd;
    public final boolean sd;

    public PreferredVersionComparator(boolean raw, boolean hevc, boolean uhd, boolean fhd, boolean hd, boolean sd) {
        this.raw = raw;
        this.hevc = hevc;
        this.uhd = uhd;
        this.fhd = fhd;
        this.hd = hd;
        this.sd = sd;
    }

    public final boolean isPreferred(String title) {
        // Spaces are removed and case is ignored, so "F HD" counts as FHD. Only the first set
        // option is tested, in the order raw, hevc, uhd, fhd, hd, sd.
        String t = title == null ? "" : title.replace(" ", "").toUpperCase(Locale.ROOT);
        if (raw) return t.contains("RAW");
        if (hevc) return t.contains("HEVC");
        if (uhd) return t.contains("4K") || t.contains("UHD");
        if (fhd) return t.contains("FHD");
        if (hd) return t.contains("HD") && !t.contains("FHD") && !t.contains("UHD");
        // Titles without any HD marker also count as SD.
        if (sd) return t.contains("SD") || !t.contains("HD");
        return false;
    }

    @Override
    public final int compare(String one, String two) {
        // Preferred titles sort first. Two titles that are equally preferred compare as 0, so a
        // stable sort keeps their order.
        return Boolean.compare(isPreferred(two), isPreferred(one));
    }
}
