/*
 * Task of type 7 whose doAfterBackground hook is overridden with an empty body.
 */
package app.tasks;

import android.content.Context;

public final class ReceiverSwitchTask extends AppTask {
    public ReceiverSwitchTask() {
        super("Receiver switch", 7);
    }

    @Override
    public final void doAfterBackground(Context context) {
    }
}
