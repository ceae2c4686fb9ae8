/*
 * Mutable holder for a channel's title, path, flags and rank; the two-argument constructor leaves
 * rank at -1 and flags at 0.
 */
package app.model2;

public final class ChannelRef {

    public String title;
    public String path;
    public int flags;
    public int rank = -1;

    public ChannelRef(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public ChannelRef(String title, String path, int rank, int flags) {
        this.title = title;
        this.path = path;
        this.flags = flags;
        this.rank = rank;
    }


}
