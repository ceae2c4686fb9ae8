/*
 * Describes a tuner; count defaults to 1 and the enabled and active flags default to true.
 */
package app.model2;

public final class Tuner {

    public String name;
    public String type;
    public String model;
    public String serial;
    public Integer index;
    public int count = 1;
    public boolean enabled = true;
    public boolean active = true;

    public final Integer getIndex() {
        return index;
    }
}
