/*
 * Parses M3U playlist text into a list of MediaTitles entries, one per stream URL line. parse
 * feeds each line to parseLine, which keeps the entry being built in currentEntry between calls.
 * An #EXTINF line starts an entry and fills its attributes and title, an #EXTGRP line sets its
 * group, and the next non-comment line supplies the URL and appends the entry to entries. The
 * #EXTM3U header's guide URL is held in epgUrl and the #EXT-X-MEDIA-SEQUENCE tag sets
 * mediaSequenceSeen. After reading, parse drops entries without a usable URL, numbers untitled
 * ones and hands the header guide URL to an entry.
 */
package app.player;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class M3uParser {
    /**
     * Guide URL from the #EXTM3U header, or null if the header had none; parse gives it to the
     * first entry lacking any guide URL and then clears it.
     */
    public String epgUrl;
    /**
     * Set once any #EXT-X-MEDIA-SEQUENCE line is seen and never cleared here, so callers read it
     * after parse to tell a segment playlist from a channel list.
     */
    public boolean mediaSequenceSeen;
    /**
     * Entry started by the last #EXTINF or URL line and not yet completed; null between entries,
     * after a blank line, or after a line that threw.
     */
    public MediaTitles currentEntry;
    public ArrayList<MediaTitles> entries;

    /**
     * Returns the same list object stored in entries. url is the playlist's own address, used to
     * resolve relative lines, and entry, when not null, supplies the default title and logo for
     * every new entry. Fields other than entries are not reset, so a reused parser carries over
     * currentEntry, epgUrl and mediaSequenceSeen.
     */
    public final ArrayList parse(BufferedInputStream stream, String url, MediaTitles entry, String streamType) throws IOException {

        InputStreamReader isReader = null;
        BufferedReader m3uReader = null;
        this.entries = new ArrayList<MediaTitles>();
        try {
            // Decodes with the platform default charset, which the next line logs; no encoding is
            // taken from the playlist itself.
            isReader = new InputStreamReader(stream);
            Log.i("dreamPlayer", "Charset: " + isReader.getEncoding());
            m3uReader = new BufferedReader(isReader);
            String strLine;

            while ((strLine = m3uReader.readLine()) != null) {
                try{
                    parseLine(strLine, url, entry, streamType);
                } catch(Exception ex){
                    Log.e("dreamPlayer", "parse exception", ex);
                    this.currentEntry = null;
                    continue;
                }
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and stream; an IOException
            // from that close is ignored.
            if (m3uReader != null) {
                try {
                    m3uReader.close();
                } catch (IOException e) {
                }
            }
            if (isReader != null) {
                isReader.close();
            }
        }

        // Remove entries without a supported URL
        int i = this.entries.size();
        // Walks backwards so removing an element does not shift the indices still to be visited.
        for (int i2 = i - 1; i2 >= 0; i2--) {
            // The prefix tests are case-sensitive; "rt" admits rtsp, rtmp and rtp URLs, and "http"
            // also covers https.
            if (((MediaTitles) this.entries.get(i2)).url == null || ((MediaTitles) this.entries.get(i2)).url.trim().length() == 0
                    || (!((MediaTitles) this.entries.get(i2)).url.startsWith("http") && !((MediaTitles) this.entries.get(i2)).url.startsWith("udp") && !((MediaTitles) this.entries.get(i2)).url.startsWith("rt")))
                this.entries.remove(i2);
        }
        // Untitled entries are numbered in list order, counting only untitled ones: for a titled
        // entry followed by two untitled ones, the untitled entries get "1" and "2".
        i = 1;
        for (MediaTitles mediaTitle : this.entries) {
            if (mediaTitle.getDisplayTitle() == null || mediaTitle.getDisplayTitle().trim().length() == 0) {
                mediaTitle.setTitle(String.valueOf(i));
                i++;
            }
            if (this.epgUrl != null) {
                String str;
                // The entry's own guide URL is its non-blank epgUrl, otherwise its tvgUrl; the
                // header URL is used only when that choice is null.
                if (mediaTitle.epgUrl == null || mediaTitle.epgUrl.trim().length() == 0)
                     str = mediaTitle.tvgUrl;
                else
                     str = mediaTitle.epgUrl;
                if (str == null) {
                    mediaTitle.epgUrl = this.epgUrl;
                    // Clearing the field means only the first entry without a guide URL receives
                    // the header URL; later such entries keep none.
                    epgUrl = null;
                }
            }
        }
        return this.entries;
    }

    /**
     * Handles one raw line, updating currentEntry and entries; url and entry play the same roles
     * as in parse. Tags are matched after trimming and are case-sensitive, while #EXTINF attribute
     * names are matched case-insensitively.
     */
    public final void parseLine(String strLine, String url, MediaTitles entry, String streamType) {
        String str = strLine.trim();
        // Only records the tag; no branch below matches a line like this, so nothing else changes.
        if (str.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
            this.mediaSequenceSeen = true;
        }
        if (str.startsWith("#EXTINF:")) {
            // A new #EXTINF replaces any entry still pending, which is then dropped because it
            // never got a URL.
            this.currentEntry = new MediaTitles();
            this.currentEntry.streamType = streamType;
            if (entry != null) {
                this.currentEntry.setTitle(entry.getDisplayTitle());
                this.currentEntry.logo = entry.logo;
            }
            StringBuilder stringBuilder = new StringBuilder(20);
            // Strips the 8-character "#EXTINF:" prefix; a bare "#EXTINF:" leaves the entry with
            // only its inherited title and logo.
            if (str.length() >= 9) {
                str = str.substring(8);
                // Reads the duration characters first; they only gate attribute parsing and are
                // never stored. When the first other character appears the loop always breaks, so
                // at most one attribute pass runs.
                while (str.length() > 0) {
                    char charAt = str.charAt(0);
                    if (Character.isDigit(charAt) || charAt == '-' || charAt == '+') {
                        stringBuilder.append(charAt);
                        str = str.substring(1);
                    } else {
                        // Attributes and title are read only when at least one duration character
                        // came first, so "#EXTINF:,Name" keeps the inherited title. For "-1
                        // tvg-id="a" group-title="News",Channel One" the duration is -1, tvg-id is
                        // skipped, group becomes News, and the loop stops at the comma.
                        if (stringBuilder.length() != 0 && !str.isEmpty()) {
                            String str2;
                            String[] strArr;
                            String str3;
                            // Each pass trims, consumes one key="value" pair and leaves the rest,
                            // until the text starts with the comma before the title or runs out. A
                            // value without its closing quote makes indexOf return -1 and
                            // substring throw, which parse catches.
                            while (!str.isEmpty() && !str.startsWith(",")) {
                                str = str.trim();
                                // The length check needs text after the opening quote; a line
                                // ending right at tvg-name=" goes to the generic branch instead.
                                if (str.toLowerCase().startsWith("tvg-name=\"") && str.length() > "tvg-name=\"".length()) {
                                    str2 = str.substring("tvg-name=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    this.currentEntry.tvgName = str3;
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("tvg-logo=\"") && str.length() > "tvg-logo=\"".length()) {
                                    str2 = str.substring("tvg-logo=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    this.currentEntry.logo = str3;
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("tvg-epgurl=\"") && str.length() > "tvg-epgurl=\"".length()) {
                                    str2 = str.substring("tvg-epgurl=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    this.currentEntry.epgUrl = str3;
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("url-tvg=\"") && str.length() > "url-tvg=\"".length()) {
                                    str2 = str.substring("url-tvg=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    this.currentEntry.epgUrl = str3;
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("radio=\"") && str.length() > "radio=\"".length()) {
                                    str2 = str.substring("radio=\"".length());
                                    str = str2.substring(str2.indexOf("\"") + 1);
                                } else if (str.toLowerCase().startsWith("group-title=\"") && str.length() > "group-title=\"".length()) {
                                    str2 = str.substring("group-title=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    this.currentEntry.group = str3;
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("tvg-language=\"") && str.length() > "tvg-language=\"".length()) {
                                    str2 = str.substring("tvg-language=\"".length());
                                    str = str2.substring(str2.indexOf("\"") + 1);
                                } else if (str.toLowerCase().startsWith("tvg-country=\"") && str.length() > "tvg-country=\"".length()) {
                                    str2 = str.substring("tvg-country=\"".length());
                                    str = str2.substring(str2.indexOf("\"") + 1);
                                } else if (str.toLowerCase().startsWith("tvg-url=\"") && str.length() > "tvg-url=\"".length()) {
                                    str2 = str.substring("tvg-url=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    this.currentEntry.tvgUrl = str3;
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("tvg-id=\"") && str.length() > "tvg-id=\"".length()) {
                                    str2 = str.substring("tvg-id=\"".length());
                                    str3 = str2.substring(0, str2.indexOf("\""));
                                    str = str2.substring(str3.length() + 1);
                                } else if (str.toLowerCase().startsWith("channel-id=\"") && str.length() > "channel-id=\"".length()) {
                                    str2 = str.substring("channel-id=\"".length());
                                    str = str2.substring(str2.indexOf("\"") + 1);
                                } else if (str.toLowerCase().startsWith("tvg-chno=\"") && str.length() > "tvg-chno=\"".length()) {
                                    str2 = str.substring("tvg-chno=\"".length());
                                    str = str2.substring(str2.indexOf("\"") + 1);
                                } else if (str.toLowerCase().startsWith("tags=\"") && str.length() > "tags=\"".length()) {
                                    str2 = str.substring("tags=\"".length());
                                    str = str2.substring(str2.indexOf("\"") + 1);
                                } else {
                                    // For an unknown attribute, the text before the last comma is
                                    // split on spaces followed by an even number of quotes, which
                                    // are spaces outside quoted values, and the first token is
                                    // dropped. For foo="x y" tvg-name="A",T the tokens are foo="x
                                    // y" and tvg-name="A", so parsing resumes at tvg-name.
                                    str2 = str.contains(",") ? str.substring(0, str.lastIndexOf(",")) : str;
                                    strArr = str2.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                                    if (strArr.length > 1) {
                                        str = str.substring(str.indexOf(strArr[0]) + strArr[0].length());
                                    } else {
                                        // A single token means no further attribute can be
                                        // separated, so attribute parsing stops while the title
                                        // step below still runs.
                                        break;
                                    }
                                }
                            }
                            str = str.trim();
                            // The title is everything after the first remaining comma, trimmed; an
                            // empty result keeps the inherited title.
                            if (str.length() > 1 && str.contains(",")) {
                                str = str.substring(str.indexOf(",") + 1).trim();
                                if (!str.isEmpty()) {
                                    this.currentEntry.setTitle(str);

                                }
                            }
                        }
                        break;
                    }
                }
            }
        } else if (str.startsWith("#EXTM3U")) {
            // Check for EPG URL attributes in the #EXTM3U line
            String urlTvg = null;
            if (str.length() >= "#EXTM3U".length()) {
                String substr = str.substring("#EXTM3U".length());
                if (!substr.isEmpty() && substr.startsWith(",") == false) {
                    // Simple regex-like parsing for url-tvg or tvg-epgurl
                    String lowerSubstr = substr.trim();
                    // tvg-epgurl is preferred over url-tvg, and only the first occurrence is read;
                    // matching here is case-sensitive, and the value runs to the next quote.
                    if (lowerSubstr.contains("tvg-epgurl=\"")) {
                        lowerSubstr = lowerSubstr.substring(lowerSubstr.indexOf("tvg-epgurl=\""));
                    } else if (lowerSubstr.contains("url-tvg=\"")) {
                        lowerSubstr = lowerSubstr.substring(lowerSubstr.indexOf("url-tvg=\""));
                    }
                    if (lowerSubstr.startsWith("tvg-epgurl=\"") && lowerSubstr.length() > "tvg-epgurl=\"".length()) {
                        lowerSubstr = lowerSubstr.substring("tvg-epgurl=\"".length());
                        String value = lowerSubstr.substring(0, lowerSubstr.indexOf("\""));
                        urlTvg = value;
                    } else if (lowerSubstr.startsWith("url-tvg=\"") && lowerSubstr.length() > "url-tvg=\"".length()) {
                        lowerSubstr = lowerSubstr.substring("url-tvg=\"".length());
                        String value = lowerSubstr.substring(0, lowerSubstr.indexOf("\""));
                        urlTvg = value;
                    }
                }
            }
            // Always overwritten, so a later #EXTM3U line without a guide URL sets it back to
            // null.
            this.epgUrl = urlTvg;
        } else if (str.startsWith("#EXTGRP:")) {
            if (this.currentEntry != null) {
                // Applies only to a pending entry; an #EXTGRP with no preceding #EXTINF is
                // ignored.
                this.currentEntry.group = str.substring(str.indexOf(":") + 1);
            }
        } else if (!str.isEmpty() && !str.startsWith("#")) {
            // A URL with no preceding #EXTINF still becomes an entry, carrying the inherited title
            // and logo or none.
            if (this.currentEntry == null) {
                this.currentEntry = new MediaTitles();
                this.currentEntry.streamType = streamType;
                if (entry != null) {
                    this.currentEntry.setTitle(entry.getDisplayTitle());
                    this.currentEntry.logo = entry.logo;
                }
            }
            // The line counts as relative when no scheme marker appears anywhere in it; "http:" is
            // tested case-sensitively and the others on the lowercased line.
            boolean relativeUrl =
                    !str.contains("http:") && !str.toLowerCase().contains("https:")
                    && !str.toLowerCase().contains("rtsp:") && !str.toLowerCase().contains("rtmp:") && !str.toLowerCase().contains("udp:")
                    && !str.toLowerCase().contains("rtp:");
            if (url != null && url.contains("/") && relativeUrl) {
                // The base is the playlist URL up to, but excluding, its last slash.
                String urlPrefix = url.substring(0, url.lastIndexOf("/"));
                if (str.contains("../")) {
                    while (str.contains("../")) {
                        str = str.substring(str.indexOf("../") + 3);
                        urlPrefix = urlPrefix.substring(0, urlPrefix.lastIndexOf("/"));
                    }
                    this.currentEntry.url = urlPrefix + "/" + str;
                } else if (str.startsWith("/") && url.indexOf("://") >= 0) {
                    int hostEnd = url.indexOf("/", url.indexOf("://") + 3);
                    this.currentEntry.url = (hostEnd >= 0 ? url.substring(0, hostEnd) : url) + str;
                } else {
                    this.currentEntry.url = urlPrefix + "/" + str;
                }
            } else {
                    // An absolute URL preceded by other text is cut to start at its scheme, tried
                    // in the order http, https, rtsp, rtp, rtmp, udp; a line already starting with
                    // a scheme is kept as is.
                    if ((str.contains("http:") || str.toLowerCase().contains("https:")
                            || str.toLowerCase().contains("rtsp:") || str.toLowerCase().contains("rtmp:")
                            || str.toLowerCase().contains("rtp:") || str.toLowerCase().contains("udp:")
                    ) && !str.startsWith("http:")
                            && !str.startsWith("https:")
                            && !str.startsWith("rtsp:")
                            && !str.startsWith("rtmp:")
                            && !str.startsWith("rtp:")
                            && !str.startsWith("udp:"))
                       {
                        if (str.contains("http:")) {
                            str = str.substring(str.indexOf("http:"));
                        } else if (str.contains("https:")) {
                            str = str.substring(str.indexOf("https:"));
                        } else if (str.contains("rtsp:")) {
                            str = str.substring(str.indexOf("rtsp:"));
                        } else if (str.contains("rtp:")) {
                            str = str.substring(str.indexOf("rtp:"));
                        } else if (str.contains("rtmp:")) {
                            str = str.substring(str.indexOf("rtmp:"));
                        } else if (str.contains("udp:")) {
                            str = str.substring(str.indexOf("udp:"));
                        }
                    }
                    this.currentEntry.url = str;
            }
            // Appending completes the entry; clearing currentEntry makes the next URL line start a
            // fresh one.
            this.entries.add(this.currentEntry);
            this.currentEntry = null;
        } else if (!str.startsWith("#")) {
            // Only an empty line reaches here, and it discards a pending entry, so a blank line
            // between #EXTINF and its URL loses that metadata.
            this.currentEntry = null;
        }
    }
}
