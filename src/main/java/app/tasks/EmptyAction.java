/*
 * Task with a null name and status 0 that only code in its package can create.
 */
package app.tasks;

public final class EmptyAction extends AppTask {

    protected EmptyAction() {
        super(null, 0);
    }

}
