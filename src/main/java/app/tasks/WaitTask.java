/*
 * Task of type 3 named "Wait" with no behaviour of its own.
 */
package app.tasks;

public final class WaitTask extends AppTask {
    public WaitTask() {
        super("Wait", 3);
    }
}
