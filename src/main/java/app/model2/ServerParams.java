/*
 * Groups a server entry's settings, all final except tags, which is set only when a tags array is
 * given.
 */
package app.model2;

import java.util.Arrays;
import java.util.List;

public final class ServerParams {

    public final Integer id;
    public final String title;
    public final String url;
    public final Integer count;
    public final String hint;
    public List<String> tags;
    public final Boolean secure;
    public final boolean visible;
    public final boolean enabled;

    public ServerParams(final Integer id, final String title, final String url, final Integer count, final String hint,
                        final String[] tags, final boolean secure, final boolean visible, final boolean enabled) {
        super();
        this.id = id;
        this.title = title;
        this.url = url;
        this.count = count;
        this.hint = hint;
        // Arrays.asList gives a fixed-size list backed by the array, so adding or removing throws
        // and later changes to the array show through; a null array leaves tags null.
        if (tags != null) this.tags = Arrays.asList(tags);
        // The boolean argument is boxed, so secure is never null here.
        this.secure = secure;
        this.visible = visible;
        this.enabled = enabled;
    }
}
