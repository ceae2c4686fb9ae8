/*
 * Carries a remote-control request with an optional channel, button and label. Each constructor
 * sets a different subset and status. execute restores the button's themed background if a button
 * exists, then announces CONTROL_REMOTE_FINISHED whether or not the task succeeded.
 */
package app.tasks;

import android.app.Activity;
import android.widget.ImageButton;

import app.core.EpgController;
import app.model2.ChannelRef;

import de.zenrotec.dreamepg.premium.R;

public final class RemoteButtonAction extends AppTask {

    public ChannelRef remote;
    public boolean active;
    public ImageButton button;
    public String label;

    /**
     * This constructor leaves active false and label null.
     */
    public RemoteButtonAction(String name, int status, ChannelRef remote, ImageButton button) {
        super(name, status);
        this.remote = remote;
        this.button = button;
    }

    /**
     * Label-only form with status 4. remote and button stay null, so execute only posts the
     * finished event.
     */
    public RemoteButtonAction(String name, String label) {
        super(name, 4);
        this.label = label;
    }

    /**
     * This form uses status 2 and sets active to true.
     */
    public RemoteButtonAction(String name, ChannelRef remote, ImageButton button) {
        super(name, 2);
        this.remote = remote;
        this.active = true;
        this.button = button;
    }

    @Override
    public void execute(Activity activity) {
        if (button != null) {
            button.setBackgroundDrawable(EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.remote_button));
        }
        EpgController.getOrCreateInstance(activity).runTask("", "CONTROL_REMOTE_FINISHED");
    }

    public ChannelRef getRemote() {
        return remote;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }
}
