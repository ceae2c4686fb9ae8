/*
 * Runs a wizard step that finds TV devices on the local network and stores the user's choice.
 * Opening the page starts a background scan. The scan first reports the hosts saved in
 * preferences, then sends an SSDP search and examines each responder's device description. Hosts
 * are handed to the controller under the name DEVICE_DISCOVERED, which is also the name
 * propertyChange listens for; that handler merges them into the shared foundDevices list and
 * rebuilds the list adapter on the UI thread. The static scanning flag and scanTask are shared by
 * the scan, the page, the manual-entry dialog and the task's completion.
 */
package app.wizard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.adapters.DeviceListAdapter;
import app.core.EpgController;
import app.model2.Host;
import app.prefs.PreferencesManager;

public class AndroidTvSetupPage extends WizardStepFragment implements PropertyChangeListener {

    /**
     * Static so that DeviceScanTask and the UI-thread runnables can reach the current page view;
     * it is set on each onShowPage2.
     */
    public static View pageView;

    /**
     * Copy-on-write, so propertyChange can remove entries while iterating it, and the adapter can
     * read it on the UI thread while the scan thread adds to it.
     */
    public static final CopyOnWriteArrayList<Host> foundDevices = new CopyOnWriteArrayList<>();

    /**
     * Guards against starting a second scan and is polled by the receive loop; clearing it makes
     * the loop stop after the next packet it handles.
     */
    public static boolean scanning = false;

    public static AsyncTask<String, Void, Boolean> scanTask;

    public static DeviceListAdapter deviceAdapter;

    public ListView deviceList;

    /**
     * Each call opens its own socket and builds a fresh result list, so duplicate suppression
     * applies only within one pass. When activity is true the method recurses with runs - 1 while
     * runs >= 0, so a start of 10 gives twelve passes (10 down to -1). Results reach the page
     * through the DEVICE_DISCOVERED hand-off rather than through the returned list.
     */
    public static ArrayList discoverDevices(int runs, boolean activity) {
        EpgController.log("Starting device discovery...", false, false, false);
        // Source addresses already handled in this pass, so repeated SSDP replies from the same
        // host trigger only one description fetch.
        ArrayList processedAddr = new ArrayList();
        ArrayList devices = new ArrayList();

        String packageName = PreferencesManager.init(getCurrentActivity()).getString2("DEVICES_INSTALLED", "");
        String deviceNames = PreferencesManager.init(getCurrentActivity()).getString2("DEVICES_INSTALLED_NAMES", "");

        // build the device list
        for (int i = 0; i < packageName.split(";").length; i++) {
            // Entries are semicolon-separated and names are matched by index. With installed
            // "a;;b" and names "X": entry 0 is named "X", the blank entry 1 is skipped, and entry
            // 2 gets the default name because the name list has only one element. An empty
            // preference yields no hosts.
            if (packageName.split(";")[i].trim().length() > 0) {
                String deviceName = "Android/Fire TV";
                if (deviceNames.split(";").length > i) {
                    deviceName = deviceNames.split(";")[i];
                }
                Host host = new Host("", packageName.split(";")[i], deviceName, true);
                // Saved hosts are marked reachable, which lets propertyChange replace them when
                // the network scan reports a matching host.
                host.reachable = true;
                devices.add(host);
                EpgController.getOrCreateInstance(getCurrentActivity()).runTask(host, "DEVICE_DISCOVERED");
            }
        }

        MulticastSocket s = null;
        try {

            // send an SSDP search request to the UPnP multicast group
            EpgController.log("My IP: " + EpgController.getLocalIpAddress(), false, false, false);
            InetAddress group = InetAddress.getByName("239.255.255.250");
            s = new MulticastSocket(1900);
            s.setReuseAddress(true);
            // The timeout applies to each receive; when no reply arrives within it, the loop ends
            // through the SocketTimeoutException branch.
            if (activity) {
                s.setSoTimeout(5000);
            } else
                s.setSoTimeout(30000);

            // The group must be joined before sending so that replies on port 1900 are picked up
            // by this socket.
            s.joinGroup(group);

            String searchString = "M-SEARCH * HTTP/1.1\r\n"
                    + "ST: upnp:rootdevice\r\n"
                    + "MX: 3\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "HOST: 239.255.255.250:1900\r\n\r\n";
            byte[] data = searchString.getBytes(StandardCharsets.UTF_8);
            DatagramPacket hi = new DatagramPacket(data, data.length, group, 1900);
            s.send(hi);

            // receive UPnP Announce Responses
            while (true) {
                try {
                    byte[] buf = new byte[8192];
                    DatagramPacket recv = new DatagramPacket(buf, buf.length);
                    // Blocks until a reply arrives or the timeout fires.
                    s.receive(recv);
                    String entry = recv.getAddress().getHostAddress();
                    if (!processedAddr.contains(entry)) {
                        processedAddr.add(entry);
                        try {
                            // Any failure in parsing, fetching or reading the description skips
                            // only this responder; its address stays in processedAddr, so a second
                            // reply from it is ignored for this pass.
                            String location = EpgController.getOrCreateInstance(getCurrentActivity()).parseLocation(recv);

                            // get device information from device xml
                            String xml = EpgController.getOrCreateInstance(getCurrentActivity()).httpGet(5000, location);
                            String model = EpgController.getOrCreateInstance(getCurrentActivity()).extractTagContent(xml, "modelName");
                            String name = EpgController.getOrCreateInstance(getCurrentActivity()).extractTagContent(xml, "friendlyName");

                            String mac_address = EpgController.getMacFromArpCache(entry);
                            // The second argument is the responder's address; label is later
                            // compared with fixed addresses and used as the host for the
                            // reachability probe.
                            Host device = new Host(mac_address, entry, name, false);
                            EpgController.log("Device found: " + device.label + "/" + device.id, false, false, false);
                            // add device to the list
                            if (!containsDevice(devices, device)) {
                                // These two literal addresses are never added as new devices.
                                if (!device.label.equals("192.168.1.49") && !device.label.equals("192.168.49.1")) {
                                    // The name and model test runs first; the network probe in
                                    // isReachableTv runs only when that test fails.
                                    if (isTvDevice(name, model) || isReachableTv(device.label)) {
                                        device.enabled = true;
                                        devices.add(0, device);
                                        EpgController.getOrCreateInstance(getCurrentActivity()).runTask(device, "DEVICE_DISCOVERED");
                                    } else {
                                        // Rejected devices are not added to the list and are not
                                        // reported.
                                        device.enabled = false;
                                    }
                                }
                            } else {
                                // A host already in the list, for example one from preferences,
                                // gets its id, hostname and enabled flag refreshed and is reported
                                // again.
                                if (isTvDevice(name, model) || isReachableTv(device.label))
                                    device.enabled = true;
                                updateDevice(devices, device);
                                EpgController.getOrCreateInstance(getCurrentActivity()).runTask(device, "DEVICE_DISCOVERED");
                            }
                        } catch (Exception e) {
                            EpgController.logException("Exception while scanning devices 1 " + entry, e);
                        }
                    }

                    // Checked after every packet, so clearing scanning from the UI ends the pass
                    // once the next reply has been handled.
                    if (!scanning)
                        break;
                } catch (Exception e) {
                    // A timeout is the normal end of a pass and is not logged; any other failure
                    // is logged and also ends the loop.
                    if (!(e instanceof SocketTimeoutException))
                        EpgController.log("Exception while scanning devices " + e.toString(), false, false, false);
                    break;
                }
            }

        } catch (final Exception e) {
            if (!(e instanceof SocketTimeoutException))
                EpgController.log("Exception while scanning devices " + e.toString(), false, false, false);
        } finally {
            // Closing in finally releases port 1900 before the recursive pass opens it again.
            if (s != null) s.close();
        }

        if (activity && runs >= 0)
            discoverDevices(runs - 1, activity);

        return devices;
    }

    /**
     * Two hosts count as the same if their hostname and id both match with a non-null hostname, or
     * if their labels match; any single match returns true.
     */
    public static boolean containsDevice(List c, Host d) {
        for (Object aC : c) {
            Host c2 = (Host) aC;
            if (c2.getHostname() != null && c2.getHostname().equals(d.getHostname())) {
                if (c2.id != null && c2.id.equals(d.id))
                    return true;
            }
            if (c2.label != null && c2.label.equals(d.label))
                return true;
        }
        return false;
    }

    /**
     * Copies id, hostname and enabled into every entry that matches under the same rules as
     * containsDevice, not only the first. Entries are changed in place, so views built from the
     * same list see the update.
     */
    public static void updateDevice(ArrayList c, Host d) {
        for (Object aC : c) {
            Host c2 = (Host) aC;
            if (c2.getHostname() != null && c2.getHostname().equals(d.getHostname())) {
                if (c2.id != null && c2.id.equals(d.id)) {
                    c2.id = d.id;
                    c2.hostname = d.getHostname();
                    c2.enabled = d.enabled;
                }
            }
            if (c2.label != null && c2.label.equals(d.label)) {
                c2.id = d.id;
                c2.hostname = d.getHostname();
                c2.enabled = d.enabled;
            }
        }
    }

    /**
     * Case-insensitive matching on the UPnP friendly name and model name; either argument may be
     * null. The prefix rule accepts names starting with two ASCII digits followed by "P", or by
     * "OL", unless the name contains "hue". So "65Pabc" and "55OLx" match, "12P hue" does not, and
     * "5P" is too short.
     */
    public static boolean isTvDevice(String name, String model) {
        // known IDs TVs
        if ("Nexus Player".equalsIgnoreCase(name)
                || "Nexus Player".equalsIgnoreCase(model)
                || (model != null && model.toLowerCase().contains("androidtv"))
                || (name != null && name.toLowerCase().contains("androidtv"))
                || (model != null && model.toLowerCase().contains("android tv"))
                || (name != null && name.toLowerCase().contains("android tv"))
                || "FireTV".equalsIgnoreCase(model)
                || (name != null && name.toLowerCase().contains("amazon"))
                || (model != null && model.toLowerCase().contains("amazon"))
                || (model != null && model.toLowerCase().contains("fire"))
                || (name != null && name.toLowerCase().contains("fire"))
                || (name != null && name.toLowerCase().contains("55pu"))
                || (name != null && name.toLowerCase().contains("65pu"))
                // names starting with two digits followed by P or OL, excluding names containing hue
                || (name != null && name.length() >= 3
                && ((isDigit(name.charAt(0)) && isDigit(name.charAt(1)) && ('P' == name.charAt(2) || 'p' == name.charAt(2)))
                || (name.length() >= 4 && isDigit(name.charAt(0)) && isDigit(name.charAt(1))
                && ('O' == name.charAt(2) || 'o' == name.charAt(2)) && ('L' == name.charAt(3) || 'l' == name.charAt(3))))
                && !name.toLowerCase().contains("hue"))
                || (name != null && name.toLowerCase().contains("mibox"))
                || (name != null && name.toLowerCase().contains("mitv"))
                || (name != null && name.toLowerCase().contains("shield"))
        ) {
            // TV discovered
            return true;
        }
        return false;
    }

    /**
     * Accepts only the ASCII digits 0 to 9, unlike Character.isDigit, which also accepts other
     * Unicode digits.
     */
    public static boolean isDigit(char c) {
        return ('0' == c) || ('1' == c) || ('2' == c) || ('3' == c) || ('4' == c) || ('5' == c) || ('6' == c) || ('7' == c) || ('8' == c) || ('9' == c);
    }

    /**
     * Requires both an ICMP/echo reachability check within 50 ms and an HTTP GET of /available on
     * the controller's remote port that returns exactly "OK". Any exception, including a failed
     * lookup or HTTP error, yields false.
     */
    public static boolean isReachableTv(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address != null && address.isReachable(50)) {
                boolean isInstalled = false;
                final String urlString = "http://" + host + ":" + EpgController.getOrCreateInstance(getCurrentActivity()).getRemotePort(getCurrentActivity()) + "/available";
                String response = EpgController.getOrCreateInstance(getCurrentActivity()).httpGet(5000, urlString);
                if ("OK".equals(response)) {
                    isInstalled = true;
                }
                return isInstalled;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wizard_tv_01_setup;
    }

    @Override
    public final void onShowPage2(View pageView) {
        this.pageView = pageView;
        EpgController.log("DEBUG: onShowPage()", false, false, false);

        // Registers this page for DEVICE_DISCOVERED events before the scan starts, so hosts
        // reported early are not missed.
        EpgController.getOrCreateInstance(getCurrentActivity()).addPropertyListener(this);

        deviceList = (ListView) pageView.findViewById(R.id.ListViewDevices);

        int height = EpgController.getOrCreateInstance(getCurrentActivity()).getScreenHeight();
        ScrollView s = (ScrollView) pageView.findViewById(R.id.scrollViewTV);
        if (deviceList != null) {
            ViewGroup.LayoutParams params = deviceList.getLayoutParams();
            // The list takes a third of the screen height and the scroll view two thirds; for a
            // height of 1920 that is 640 and 1280 pixels.
            params.height = (int) (height / 3.0);
        }

        if (s != null) {
            ViewGroup.LayoutParams paramsS = s.getLayoutParams();
            paramsS.height = (int) (height / 1.5);
        }

        // A scan that is still running from an earlier showing is left alone, and the list and
        // adapter are kept as they are.
        if (!scanning) {
            foundDevices.clear();
            EpgController.log("DEBUG: startSearch() " + foundDevices.size() , false, false, false);

            if (deviceAdapter != null)
                deviceAdapter.clear();

            ProgressBar bar = (ProgressBar) pageView.findViewById(R.id.progressSearchDevices);
            if (bar != null)
                bar.setVisibility(View.VISIBLE);

            if (!scanning) {
                scanning = true;
                foundDevices.clear();
                getCurrentActivity();
                scanTask = new DeviceScanTask(this);
                // Runs on the thread pool so the scan does not wait behind other AsyncTasks on the
                // default serial executor.
                scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
            }
        }
    }

    /**
     * Handles adding new devices
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Events with any other property name are ignored.
        if ("DEVICE_DISCOVERED".equals(evt.getPropertyName())) {
            Host d = (Host) evt.getNewValue();

            // remove elements with same name or ID
            for (Host c : foundDevices) {
                if (c.reachable) {
                    if (c.getHostname() != null && c.getHostname().equals(d.getHostname()))
                        if (c.id != null && c.id.equals(d.id)) {
                            foundDevices.remove(c);
                            break;
                        }
                    if (c.label != null && c.label.equals(d.label)) {
                        foundDevices.remove(c);
                        break;
                    }
                }
            }

            // add new elements
            if (!containsDevice(foundDevices, d)) {
                foundDevices.add(d);
                if (foundDevices.size() > 0) {
                    // Called from the scan thread, so view changes are posted to the UI thread. A
                    // new adapter wraps the shared list each time, so the view shows the list's
                    // current state.
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Hide progress and display the device list
                            ProgressBar bar = (ProgressBar) pageView.findViewById(R.id.progressSearchDevices);
                            if (bar != null)
                                bar.setVisibility(View.GONE);

                            deviceAdapter = new DeviceListAdapter(getCurrentActivity(), foundDevices);
                            deviceList.setAdapter(deviceAdapter);
                        }
                    });
                }
            } else {
                if (foundDevices.size() > 0) {
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Hide progress and display the device list
                            ProgressBar bar = (ProgressBar) pageView.findViewById(R.id.progressSearchDevices);
                            if (bar != null)
                                bar.setVisibility(View.GONE);

                            deviceAdapter = new DeviceListAdapter(getCurrentActivity(), foundDevices);
                            deviceList.setAdapter(deviceAdapter);
                        }
                    });
                }
            }

        }
    }

    @Override
    public final void onSecondaryAction() {
        showManualEntryDialog();
    }

    @Override
    public final boolean validateSelection() {
        // Succeeds only when at least one listed device is enabled. The enabled labels are joined
        // with ";" in list order; with A and C enabled and B not, "A;C" is saved under DEVICES.
        if (deviceAdapter != null && deviceAdapter.getCount() > 0) {
            int countSelected = 0;
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                Host j = deviceAdapter.getItem(i);
                if (j.enabled)
                    countSelected++;
            }

            if (countSelected > 0) {
                StringBuilder idString = new StringBuilder();
                for (int i = 0; i < deviceAdapter.getCount(); i++) {
                    Host j = deviceAdapter.getItem(i);
                    if (j.enabled) {
                        if (idString.length() > 0)
                            idString.append(";").append(j.label);
                        else
                            idString = new StringBuilder(j.label);
                    }
                }

                // Save settings
                PreferencesManager.init(getCurrentActivity()).putString("DEVICES", idString.toString());
                // Stops any running scan so that no more devices are reported after the choice is
                // saved.
                scanning = false;
                if (scanTask != null)
                    scanTask.cancel(true);
                return true;
            }
        }

        // Reached only when there is no enabled device, so a non-empty adapter here means every
        // listed device is disabled.
        if (deviceAdapter != null && deviceAdapter.getCount() > 0) {
            int countSelected = 0;
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                Host j = deviceAdapter.getItem(i);
                if (j.enabled)
                    countSelected++;
            }
            if (countSelected == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                alertDialogBuilder.setTitle(R.string.nodevice_selected_title);
                alertDialogBuilder.setMessage(R.string.androidtv_nodevice_selected_msg);
                alertDialogBuilder.setNegativeButton(R.string.close, null);
                alertDialogBuilder.setPositiveButton(R.string.enterip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showManualEntryDialog();
                    }
                });

                Dialog alertDialog = alertDialogBuilder.create();
                // Failures while showing the dialog are swallowed; the step still returns false
                // and the wizard stays on this page.
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    //
                }
                return false;
            }
        }

        // Reached when the adapter is null or empty, meaning nothing has been found yet.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
        alertDialogBuilder.setTitle(R.string.nodevices_found_title);
        alertDialogBuilder.setMessage(R.string.androidtv_nodevices_found_msg);
        alertDialogBuilder.setNegativeButton(R.string.close, null);
        alertDialogBuilder.setPositiveButton(R.string.enterip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showManualEntryDialog();
            }
        });

        Dialog alertDialog = alertDialogBuilder.create();
        try {
            alertDialog.show();
        } catch (Exception e) {
            //
        }
        return false;
    }

    /**
     * Stops the scan before the manual entry dialog opens and gives the dialog this page as its
     * deviceManager.
     */
    public final void showManualEntryDialog() {
        final ManualSetupDialog pDialog = new ManualSetupDialog();
        try {
            pDialog.deviceManager = this;
            // Clearing the flag also allows onShowPage2 to start a fresh scan the next time the
            // page is shown.
            scanning = false;
            if (scanTask != null)
                scanTask.cancel(true);
            pDialog.show(getCurrentActivity().getFragmentManager(), "fragment_manual_dialog");
        } catch (Exception e) {
            //
        }
    }

    /**
     * Runs twelve scan passes in the background, then restores the wizard buttons and hides the
     * progress bar.
     */
    public final class DeviceScanTask extends AsyncTask<String, Void, Boolean> {

        public final AndroidTvSetupPage page;
        public final boolean autoDetect;

        public DeviceScanTask(AndroidTvSetupPage page) {
            this.page = page;
            this.autoDetect = true;
        }

        @Override
        public final Boolean doInBackground(String... strings) {
            // The returned list is discarded, and the method returns null; found devices reach the
            // page through DEVICE_DISCOVERED events.
            discoverDevices(10, autoDetect);
            return null;
        }

        @Override
        public final void onPostExecute(Boolean results) {
            Button b2 = (Button) getCurrentActivity().findViewById(R.id.neutral_button_left);
            if (b2 != null) {
                b2.setText(page.getContext().getString(R.string.autodetect_androidtv));
                b2.setEnabled(true);
            }

            ProgressBar bar = (ProgressBar) pageView.findViewById(R.id.progressSearchDevices);
            bar.setVisibility(View.GONE);
            // Clearing both lets the next onShowPage2 start a new scan.
            scanTask = null;
            scanning = false;

            Button b = (Button) getCurrentActivity().findViewById(R.id.neutral_button_right);
            if (b != null) {
                b.setText(page.getContext().getString(R.string.enterip));
                b.setEnabled(true);
            }
        }
    }

}
