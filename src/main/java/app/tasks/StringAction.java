/*
 * Task with a caller-given name, status 5 and a single string value.
 */
package app.tasks;

public final class StringAction extends AppTask {

    public final String value;

    public StringAction(String s, String value) {
        super(s, 5);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
