/*
 * Task that only passes a caller-chosen name and status to the superclass.
 */
package app.tasks;

public final class PlainAction extends AppTask {

    public PlainAction(String name, int status) {
        super(name, status);
    }

}
