/*
 * Holds a mutable boxed counter that starts at zero.
 */
package app.model2;

public final class CounterHolder {

    public Integer count = 0;

    public final Integer getCount() {
        return null;
    }
}
