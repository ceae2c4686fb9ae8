/*
 * Holds a setting key with its enabled flag.
 */
package app.model2;

public final class Setting {

    public String key;
    public boolean enabled;
}
