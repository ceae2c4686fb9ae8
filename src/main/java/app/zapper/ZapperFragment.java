package app.zapper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.remote.ui.RemoteMode;
import app.tasks.ActiveServiceInfoTask;
import app.tasks.TaskManager;
import app.tasks.ZapTask;

import de.zenrotec.dreamepg.premium.R;

import picon.PiconFragment;

import java.beans.PropertyChangeEvent;

/**
 * Zap screen: what the receiver plays (with a screenshot preview) above the picon grid
 * of a bouquet; a click on a picon zaps the receiver to that service.
 */
public final class ZapperFragment extends PiconFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_zap;
    }

    @Override
    public String getTitle() {
        if (getBouquet() != null && getBouquet().getTitle() != null) {
            return mainActivity.getString(R.string.zap) + ": " + getBouquet().getTitle();
        }
        return mainActivity.getString(R.string.zap);
    }

    @Override
    public void onServiceClicked(ServiceEntry service) {
        // Priority 2 is HIGH in Priorities. The task name carries the service name.
        TaskManager.getInstance(mainActivity).addTask(new ZapTask("Zap to " + service.getName(), 2, service, true));
    }

    @Override
    public void reload() {
        // Now-playing is asked for again before the picon grid reloads.
        refreshNowPlaying();
        super.reload();
    }

    /** Asks the receiver what it plays; the answer comes back as ACTIVE_EVENT_INFORMATION. */
    public void refreshNowPlaying() {
        // The row stays hidden until ACTIVE_EVENT_INFORMATION brings an answer.
        rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);

        // The preview is on by default. With it off, nothing is asked, and the old screenshot is
        // cleared and hidden so it does not stay on screen.
        if (PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true)) {
            rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.VISIBLE);
            TaskManager.getInstance(mainActivity).addTask(new ActiveServiceInfoTask(4));
        } else {
            ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
            rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is asked again at every resume, since it may have zapped meanwhile.
        refreshNowPlaying();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // The base class handles the event first, even when this screen has no view or is not on
        // top.
        super.propertyChange(event);

        if (rootView == null || !isTopFragmentCompatible()) {
            return;
        }

        if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName())) {
            // The views are changed on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.GONE);

                    // The preference is checked again when the answer arrives. If it was turned
                    // off, or the value is null, the spinner goes but the row stays hidden.
                    if (PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true) && event.getNewValue() != null) {
                        rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);
                        RemoteMode.showNowPlaying((EpgEvent) event.getNewValue(), rootView, mainActivity, ZapperFragment.this, false, true);
                    }
                }
            });
        } else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A null screenshot leaves the image view as it is.
                    if (PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true) && event.getNewValue() != null) {
                        ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap((Bitmap) event.getNewValue());
                        rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if ("ACTIVE_SERVICE_INFORMATION".equals(event.getPropertyName())
                || "VIEWSETTINGS_CHANGED".equals(event.getPropertyName())
                || "POWER_TASK_FINISHED".equals(event.getPropertyName())) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The selection moves only when the event carries a ServiceEntry. The other
                    // events just refresh the now-playing row.
                    if (event.getNewValue() instanceof ServiceEntry && adapter != null) {
                        adapter.setSelected((ServiceEntry) event.getNewValue());
                    }
                    refreshNowPlaying();
                }
            });
        }
    }
}
