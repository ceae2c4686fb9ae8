/*
 * Task of type 5 with a fixed name and no behaviour of its own.
 */
package app.tasks;

public final class WidgetRefreshTask extends AppTask {
    public WidgetRefreshTask() {
        super("Widget Refresh Trigger", 5);
    }
}
