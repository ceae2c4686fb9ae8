/*
 * Task whose doAfterBackground hook only signals "PROVIDER_RELOAD" to the controller, with no
 * payload and no check of the outcome.
 */
package app.tasks;

import android.content.Context;

import app.core.EpgController;

public final class ProviderReloadTask extends AppTask {
    public ProviderReloadTask(String name, int taskType) {
        super(name, taskType);
    }

    @Override
    public final void doAfterBackground(Context context) {
        EpgController.getOrCreateInstance(context).runTask(null, "PROVIDER_RELOAD");
    }
}
