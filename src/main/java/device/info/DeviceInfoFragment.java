package device.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ContentFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.model2.Credentials;
import app.model2.DiskInfo;
import app.model2.EpgEvent;
import app.model2.NetworkConfig;
import app.model2.ServiceBouquet;
import app.model2.ServiceInfo;
import app.tasks.DeviceInfoTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows device network details and redraws them whenever the controller reports
 * DEVICE_INFO_AVAILABLE.
 */
public final class DeviceInfoFragment extends ContentFragment implements PropertyChangeListener {

    public View infoView;

    /**
     * Static so that the UI-thread callback can pass the current view. A null view, or a layout
     * lacking the offline and scroll views, is left unchanged.
     */
    public static void populateDeviceInfo(View info) {
        if (info != null) {
            DreamEpgConnection con = DreamEpgConnection.getInstance();
            NetworkConfig dinfo = con.deviceInfo;

            TextView offlineText = info.findViewById(R.id.textViewOffline);
            ScrollView contentScroll = info.findViewById(R.id.scrollViewDeviceInfo);

            if (offlineText != null && contentScroll != null) {
                // Without device info, only the offline text is visible.
                if (dinfo == null) {
                    offlineText.setVisibility(View.VISIBLE);
                    contentScroll.setVisibility(View.GONE);
                } else {
                    offlineText.setVisibility(View.GONE);
                    contentScroll.setVisibility(View.VISIBLE);
                    TextView val = info.findViewById(R.id.textViewE2Version);
                    val.setText(dinfo.hostname);
                    val = info.findViewById(R.id.textViewImageVersion);
                    val.setText(dinfo.gateway);
                    val = info.findViewById(R.id.textViewModel);
                    val.setText(dinfo.dns);
                    val = info.findViewById(R.id.textViewWebIfVersion);
                    val.setText(dinfo.mask);
                    val = info.findViewById(R.id.textViewTuner);
                    StringBuilder builder = new StringBuilder();
                    // Each section starts with a count line, followed by one line per item.
                    builder.append(mainActivity.getString(R.string.count)).append(dinfo.interfaces.size()).append("\n");
                    for (Credentials t : dinfo.interfaces) {
                        builder.append(t.user).append(" ").append(t.password).append("\n");
                    }

                    val.setText(builder.toString());
                    val = info.findViewById(R.id.textViewHDD);
                    builder = new StringBuilder();
                    builder.append(mainActivity.getString(R.string.count_hdd)).append(dinfo.routes.size()).append("\n");
                    for (DiskInfo hd : dinfo.routes) {
                        builder.append(hd.path).append(" ").append(hd.name).append(" ").append(mainActivity.getString(R.string.free_space))
                            .append(hd.size).append("\n");
                    }
                    val.setText(builder.toString());
                    val = info.findViewById(R.id.textViewNetwork);
                    builder = new StringBuilder();
                    builder.append(mainActivity.getString(R.string.count_net)).append(dinfo.getValidAddresses().size()).append("\n");

                    for (ServiceInfo it : dinfo.getValidAddresses()) {
                        builder.append(it.name).append(" IP: ").append(it.url).append(" (").append(it.type).append(") MAC: ")
                            .append(it.reference).append("\n");
                    }
                    val.setText(builder.toString());
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EpgController c = EpgController.getOrCreateInstance(mainActivity);
        // The listener is removed again in onDestroyView, so updates stop once the view is gone.
        c.addPropertyListener(this);
        infoView = inflater.inflate(R.layout.fragment_control_info, container, false);

        // Fills the view with whatever the connection already holds before the task delivers new
        // data.
        populateDeviceInfo(infoView);

        TaskManager.getInstance(mainActivity).addTask(new DeviceInfoTask());
        return infoView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        EpgController c = EpgController.getOrCreateInstance(mainActivity);
        c.removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queues another fetch on every resume, in addition to the one queued in onCreateView.
        reload();
    }

    @Override
    public void propertyChange(PropertyChangeEvent arg0) {
        if ("DEVICE_INFO_AVAILABLE".equals(arg0.getPropertyName())) {
            // Views must be changed on the UI thread, and the property event may arrive on another
            // thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateDeviceInfo(infoView);
                    EpgController c = EpgController.getOrCreateInstance(mainActivity);
                    // Reports completion under this class's name.
                    c.runTask(DeviceInfoFragment.this.getClass().toString(), "REFRESH_FINISHED");
                }
            });
        }
    }

    @Override
    public ServiceBouquet getBouquet() {
        EpgController c = EpgController.getOrCreateInstance(mainActivity);
        List<ServiceBouquet> bouquets = c.getBouquets();
        // Uses the first bouquet, or null when there are none.
        if (bouquets.size() > 0)
            return bouquets.get(0);
        else if (bouquets.size() > 0)
            return bouquets.get(0);
        return null;
    }

    @Override
    public void reload() {
        TaskManager.getInstance(mainActivity).addTask(new DeviceInfoTask());
    }

    @Override
    public void onActionDone() {
    }

    @Override
    public List<EpgEvent> getEvents() {
        // This fragment has no events, so it returns an empty list rather than null.
        return new ArrayList<EpgEvent>();
    }

    @Override
    public EpgEvent getCurrentEvent() {
        // There is never a current event here.
        return null;
    }

    @Override
    public View getContentView() {
        return infoView;
    }
}
