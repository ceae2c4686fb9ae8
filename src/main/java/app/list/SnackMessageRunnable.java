package app.list;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.ContentFragment;
import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;

/**
 * Shows the event's new value as a long snackbar on the main layout.
 */
public final class SnackMessageRunnable implements Runnable {
    public final PropertyChangeEvent event;

    public SnackMessageRunnable(PropertyChangeEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        // The new value must be a String; any failure, such as no activity, drops the message
        // silently.
        try {
            View view = ContentFragment.mainActivity.findViewById(R.id.mainLayoutView);
            if (view != null) {
                Snackbar make = Snackbar.make(view, (String) this.event.getNewValue(), Snackbar.LENGTH_LONG);
                make.getView().setBackgroundColor(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeColor(R.attr.colorPrimaryDarkCustom));
                make.show();
            }
        } catch (Exception e) {
        }
    }
}
