/*
 * Immutable pair of int bounds, start and end, fixed at construction.
 */
package app.model2;

public final class Range {

    public final int start;
    public final int end;

    public Range(final int start, final int end) {
        this.start = start;
        this.end = end;
    }
}
