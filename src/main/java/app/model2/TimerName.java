/*
 * Holds a timer name; setDefaultName fills in the fixed "AutoTimer".
 */
package app.model2;

public final class TimerName {

    public String name;

    public final String getName() {
        return name;
    }

    public final void setDefaultName() {
        name = "AutoTimer";
    }
}
