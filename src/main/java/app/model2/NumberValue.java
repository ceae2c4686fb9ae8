/*
 * Holds a rating and two ints; asIntText truncates the rating toward zero.
 */
package app.model2;

public final class NumberValue {

    public double rating;
    public int position;
    public int order;

    public final String asIntText() {
        return "" + ((int) rating);
    }
}
