/*
 * Handles a long press on a remote button the same way the tap handler does, with three
 * differences. The action task uses the constructor without the numeric argument. Its label is "RC
 * command LONG" followed directly by the key title. The follow-up ActiveServiceInfoTask gets 2
 * instead of 4.
 */
package app.remote.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import app.core.EpgController;
import app.model2.ChannelRef;
import app.tasks.ActiveServiceInfoTask;
import app.tasks.RemoteButtonAction;
import app.tasks.TaskManager;

public final class RemoteLongClickListener implements View.OnLongClickListener {
    public final ImageButton button;
    public final Activity activity;
    public final ChannelRef key;

    public RemoteLongClickListener(ImageButton button, MainActivity activity, ChannelRef key) {
        this.button = button;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final boolean onLongClick(View v) {
        ImageButton b = null;
        if (button.getId() != R.id.imageButtonRCRed && button.getId() != R.id.imageButtonRCGreen &&
                button.getId() != R.id.imageButtonRCBlue && button.getId() != R.id.imageButtonRCYellow) {
            button.setBackgroundDrawable(EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.remote_button_active));
            b = button;
        }

        RemoteButtonAction task = new RemoteButtonAction("RC command LONG" + key.title, key, b);
        TaskManager.getInstance(activity).addTask(task);
        TaskManager.getInstance(activity).addTask(new ActiveServiceInfoTask(2));

        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same gesture.
        return true;
    }
}
