/*
 * Pairs a string key with a string value; both fields stay public and can be changed after
 * construction.
 */
package app.model2;

public final class KeyValue {

    public String key;
    public String value;

    public KeyValue(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }
}
