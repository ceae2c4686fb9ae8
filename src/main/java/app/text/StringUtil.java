package app.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class StringUtil {
    private StringUtil() {
    }

    /** Decodes a URL-encoded (UTF-8) line of a list the app downloads, such as hbbtv.txt; a line with no valid escapes stays as it is. */
    public static String decode(String line) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(line, "UTF-8");
        } catch (IllegalArgumentException e) {
            return line;
        }
    }
}
