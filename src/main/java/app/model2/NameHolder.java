/*
 * Mutable holder for a single label string, with no behaviour.
 */
package app.model2;

public final class NameHolder {

    public String label;

}
