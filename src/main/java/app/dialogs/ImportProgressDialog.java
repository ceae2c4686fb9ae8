/*
 * A ProgressDialog that subscribes itself to the EpgController singleton's property events when
 * constructed. It tracks picon, cover, movie, group and IPTV channel imports. START-type events
 * (and IPTV_CHANNELS_SAVED) set the maximum, and COUNT/PROGRESS-type events set the current value.
 * Message text is changed on the owning activity's UI thread and is skipped when the context was
 * not an Activity. Picon messages read the current directory and the found count from static
 * fields of DreamEpgConnection.
 */
package app.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import app.core.DreamEpgConnection;
import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class ImportProgressDialog extends ProgressDialog implements PropertyChangeListener {

    /**
     * Set only when the constructor receives an Activity; while it is null, every message update
     * is skipped but the max and progress still change.
     */
    public Activity activity;

    @SuppressWarnings("unused")
    public ImportProgressDialog(final Context context, final int style) {
        super(context, style);

        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        // Subscribes at construction, so every controller event fired from then on reaches
        // propertyChange.
        EpgController.getOrCreateInstance(context).addPropertyListener(this);

    }

    /**
     * For every handled name, the event's new value must be an Integer. setMax and setProgress run
     * on the calling thread; only setMessage is posted to the UI thread.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if ("PROGRESS_PICON_START".equals(evt.getPropertyName())) {
            setMax((Integer) evt.getNewValue());

            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_picons) + "\n" + DreamEpgConnection.currentDir + "\n" + getContext().getResources().getString(R.string.picons_found) + " " + DreamEpgConnection.piconsFound);
                    }
                });
        } else if ("PROGRESS_COVER_START".equals(evt.getPropertyName())) {
            setMax((Integer) evt.getNewValue());

            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_cover));
                    }
                });
        } else if ("PROGRESS_PICON_COUNT".equals(evt.getPropertyName())) {
            // Only the picon count branch is wrapped, so a bad value or failure here is ignored,
            // whereas the same failure in other branches propagates.
            try {
                setProgress((Integer) evt.getNewValue());

                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMessage(getContext().getResources().getString(R.string.updating_picons) + "\n" + DreamEpgConnection.currentDir + "\n" + getContext().getResources().getString(R.string.picons_found) + " " + DreamEpgConnection.piconsFound);
                        }
                    });

            } catch (final Exception eq) {
                // Nothing
            }
        } else if ("PROGRESS_COVER_COUNT".equals(evt.getPropertyName())) {
            // The cover count updates only the number; the message set at cover start stays.
            setProgress((Integer) evt.getNewValue());
        } else if ("PROGRESS_MOVIE_START".equals(evt.getPropertyName())) {
            // Movie start sets only the maximum; the "updating locations" message first appears
            // with the first movie count.
            setMax((Integer) evt.getNewValue());
        } else if ("PROGRESS_GROUPS_START".equals(evt.getPropertyName()) || "IPTV_CHANNELS_SAVED".equals(evt.getPropertyName())) {
            setMax((Integer) evt.getNewValue());
        } else if ("PROGRESS_GROUPS_COUNT".equals(evt.getPropertyName()) || "IPTV_CHANNEL_PROGRESS".equals(evt.getPropertyName())) {
            setProgress((Integer) evt.getNewValue());

            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_groups));
                    }
                });
        } else if ("PROGRESS_MOVIE_COUNT".equals(evt.getPropertyName())) {
            setProgress((Integer) evt.getNewValue());

            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(getContext().getResources().getString(R.string.updating_locations));
                    }
                });
        }
    }

}
