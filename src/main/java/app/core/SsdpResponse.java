package app.core;

import java.util.HashMap;
import java.util.Locale;

/**
 * One answer to an SSDP M-SEARCH (UDP 1900): the status line ("HTTP/1.1 200 OK") followed by
 * "Name: value" header lines (LOCATION, ST, USN, ...). Header names are matched case-insensitively.
 */
public final class SsdpResponse {

    public final String statusLine;
    private final HashMap<String, String> headers = new HashMap<>();

    public SsdpResponse(String response) {
        String[] lines = response.split("\r?\n");
        statusLine = lines.length > 0 ? lines[0].trim() : null;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
    }

    /** The value of the header, or "" when the answer has none. */
    public final String getHeader(String name) {
        String value = headers.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : "";
    }
}
