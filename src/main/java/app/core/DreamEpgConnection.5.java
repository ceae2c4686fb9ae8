package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.s_2;

import app.epg.AboutXmlHandler;
import app.epg.BouquetXmlHandler;
import app.epg.DeviceInfoXmlHandler;
import app.epg.EpgEventHandler;
import app.epg.LocationHandler;
import app.epg.ResultState;
import app.epg.ServiceHandler;
import app.epg.ServiceXmlHandler;
import app.json.ArrayResultParser;
import app.model2.EpgEvent;
import app.model2.NetworkConfig;
import app.model2.Parser;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.ServiceInfo;
import app.model2.SourceInfo;
import app.prefs.PreferencesManager;
import ftp.FtpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import javax.xml.parsers.SAXParser;

/**
 * HTTP and FTP client for communicating with an Enigma2 receiver.
 */
@SuppressLint("DefaultLocale")
public class DreamEpgConnection {
    /** Device information fetched from the last successful connection. */
    public NetworkConfig deviceInfo;

    private static final String STATUS_OK = " ";
    private static final int TIMER_WAIT_MS = 3000;
    private static final int DEFAULT_PORT = 8001;

    public static int retryCount = 0;

    public String model = "Unknown";
    public String boxVersion = "Unknown";
    public StringBuilder responseBuffer = new StringBuilder();
    public ArrayList items;
    public SAXParser saxParser = null;
    public static String currentDir = "";

    // --- Connection status helpers ---

    public final void setStatus(String status) {
        this.model = status;
        if (status != null && status.length() > 0) {
            EpgController.log("ERROR: DreamEPGConnection " + status, true, false, false);
        }
    }

    /** Sends a power state command; the command number is mapped to the device's newstate value. */
    public final List setPowerState(int state) {
        if (state == 0) {
            throw new NullPointerException();
        }
        switch (state) {
            case 1:
                state = 0;
                break;
            case 2:
                state = 1;
                break;
            case 3:
                state = 2;
                break;
            case 4:
                state = 3;
                break;
            case 5:
                state = 4;
                break;
            case 6:
                state = 5;
                break;
            default:
                state = -1;
                break;
        }

        return sendRequest("/web/powerstate?newstate=" + state, new EpgEventHandler("e2powerstate", false));
    }

    public final Parser createResultParser() {
        if (isOpenWebif()) {
            return new ArrayResultParser();
        }
        return new LocationHandler("e2simplexmlresult", 1);
    }

    /** Launches the built-in or an external stream player. */
    public final boolean openStreamPlayer(Activity activity, EpgEvent event, String realUrlName, String realUrl, String decodedUrl, boolean frozenMode) {
        Intent intent = new Intent("android.intent.action.VIEW");
        final boolean subtitles = event != null && event.hasSubtitle();

        String credentials = buildCredentialsPrefix(activity, frozenMode, subtitles);

        boolean internalVLC = false;

        String urlMainPart = buildStreamUrl(credentials, realUrlName, realUrl, frozenMode, EpgController.getOrCreateInstance(activity).isVersionB());

        // Apply transcoding parameters if enabled
        if (frozenMode && PreferencesManager.getInstance().getBoolean2("transcoding_enabled", false) && PreferencesManager.getInstance().getBoolean2("transcoding_params_enabled", false)) {
            String framerate = PreferencesManager.getInstance().getString2("transcoding_framerate", "29970");
            String bitrate = PreferencesManager.getInstance().getString2("transcoding_bitrate", "500000");
            int transcodingType = PreferencesManager.getInstance().getIntForProfile(0, "transcoding_type");
            if (transcodingType == 0) {
                String resolution = PreferencesManager.getInstance().getString2("transcoding_resolution", "1280x720");
                if ("1280x720".equals(resolution)) {
                    resolution = "720p";
                } else if ("768x576".equals(resolution)) {
                    resolution = "576p";
                } else if ("640x480".equals(resolution)) {
                    resolution = "480p";
                }

                String urlTranscode = "transcoding" + "?resolution=" + resolution;
                String urlTranscodeBitrate = "transcoding";
                if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
                    urlTranscode += "&bitrate=" + bitrate;
                    urlTranscodeBitrate += "?bitrate=" + bitrate;
                }
                if (!"Auto".equals(framerate) && !"-1".equals(framerate)) {
                    urlTranscode += "&transcoding" + "?framerate=" + framerate;
                    urlTranscodeBitrate += (!"Auto".equals(bitrate) && !"-1".equals(bitrate) ? "&framerate=" : "?framerate=") + framerate;
                }

                EpgController.log("Transcoding Params: " + urlTranscode, false, false, false);
                sendCommand(urlTranscode);
                sendCommand(urlTranscodeBitrate);
            }
        }

        if (event != null && event.starRating != 0 && !EpgController.getOrCreateInstance(activity).autotimerPending && !EpgController.getOrCreateInstance(activity).huaweiBuild) {
            urlMainPart += "&progress=" + event.starRating;
        }

        EpgController.log("Stream URL: " + urlMainPart, false, false, false);

        Uri videoPath = Uri.parse(urlMainPart);
        intent.setDataAndType(videoPath, "video/*");

        // VLC external startup
        if (EpgController.getOrCreateInstance(activity).isVersionC()) {
            try {
                intent.setPackage("org.videolan.vlc");
                if (activity != null) {
                    if (decodedUrl != null) {
                        intent.putExtra("title", decodedUrl);
                    }
                    activity.startActivity(intent);
                }
                return true;
            } catch (Exception ex) {
            }
            return false;
        } else if (EpgController.getOrCreateInstance(activity).isVersionB()) {
            Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(urlMainPart));
            activity.startActivity(mIntent);
            return true;
        }

        String extra = "";
        if (event != null) {
            extra = event.getName();
        }

        return startStreamPlayer(intent, activity, decodedUrl, urlMainPart, realUrlName, realUrl, event, frozenMode, null, extra, null, internalVLC);
    }

    /** Fetches all bouquets from the device, including services for each bouquet. */
    public final List<ServiceBouquet> getBouquets(final Context context, boolean showEmpty) {
        EpgController.log("Get bouquets", false, false, false);
        List<ServiceBouquet> bouquetList = (List<ServiceBouquet>) sendRequest("/web/getservices", new ServiceXmlHandler(EpgController.getOrCreateInstance(context).getMaxServices()));

        if (bouquetList == null) {
            bouquetList = new ArrayList<>();
        }

        for (ServiceBouquet bouquet : bouquetList) {
            String request = "/web/getservices?sRef=" + bouquet.reference;
            if (EpgController.getOrCreateInstance(context).isDemoMode()) {
                request = "/web/getservices_standard";
            } else {
                PreferencesManager.getInstance().getBoolean2("DEMO", false);
            }
            List serviceList = sendRequest(request, new ServiceHandler());
            if (serviceList != null) {
                bouquet.setServices(serviceList);
            }
        }

        int serviceCount = 0;
        for (ServiceBouquet bouquet : bouquetList) {
            serviceCount += bouquet.getServices().size();
        }

        if (bouquetList.size() == 0 || serviceCount == 0) {
            EpgController.log("Workaround: Using alternative bouquet listing", false, false, false);
            bouquetList = (List<ServiceBouquet>) sendRequest("/web/getallservices", new BouquetXmlHandler(EpgController.getOrCreateInstance(context).getMaxServices()));
        }

        if (bouquetList == null) bouquetList = new ArrayList<>();

        try {
            if (bouquetList.size() > 0 && !EpgController.getOrCreateInstance(context).isDemoMode()) {
                if (PreferencesManager.getInstance().getBoolean2("check_radio_bq", true)) {
                    List<ServiceBouquet> bouquetRadioList = (List<ServiceBouquet>) sendRequest("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet", new ServiceXmlHandler(EpgController.getOrCreateInstance(context).getMaxServices()));
                    if (bouquetRadioList == null) bouquetRadioList = new ArrayList<>();
                    for (ServiceBouquet bouquet : bouquetRadioList) {
                        String request = "/web/getservices?sRef=" + urlEncode(bouquet.reference);
                        List serviceList = sendRequest(request, new ServiceHandler());
                        if (serviceList != null) {
                            bouquet.setServices(serviceList);
                            bouquet.setTitle("Radio: " + bouquet.title4);
                            bouquet.radio = true;
                            bouquetList.add(bouquet);
                        }
                    }
                }
            }

            // Remove empty bouquets
            if (!showEmpty) {
                for (int i = bouquetList.size() - 1; i >= 0; i--) {
                    ServiceBouquet bouquet = bouquetList.get(i);
                    if (bouquet.getServices().size() == 0) {
                        bouquetList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            s_2.c(e, new StringBuilder("Error getting bqs: "), false, false, false);
        }

        try {
            resolveAlternativeServiceRefs(bouquetList);
        } catch (Exception e) {
            s_2.c(e, new StringBuilder("Error replacing bqs: "), false, false, false);
        }

        return bouquetList;
    }

    /** Checks FTP access and verifies which recording directories exist. */
    public final boolean checkRecordingDirs() {
        FtpClient client = openFtpConnection();
        if (client == null) {
            return false;
        }
        try {
            if (isHttpSuccess(client.changeWorkingDirectory("/hdd/movie/"))) {
                PreferencesManager.getInstance().putBoolean("hddMovieExists", true);
            }
            if (isHttpSuccess(client.changeWorkingDirectory("/media/hdd/movie/"))) {
                PreferencesManager.getInstance().putBoolean("mediaHddMovieExists", true);
            }

            if (isHttpSuccess(client.changeWorkingDirectory("/hdd/movie/" + ".Trash/"))) {
                PreferencesManager.getInstance().putBoolean("hddTrashDirExists", true);
            }
            if (isHttpSuccess(client.changeWorkingDirectory("/media/hdd/movie/" + ".Trash/"))) {
                PreferencesManager.getInstance().putBoolean("mediaHddTrashDirExists", true);
            }

            if (isHttpSuccess(client.changeWorkingDirectory("/hdd/movie/" + "trashcan/"))) {
                PreferencesManager.getInstance().putBoolean("hddTrashcanDirExists", true);
            }
            if (isHttpSuccess(client.changeWorkingDirectory("/media/hdd/movie/" + "trashcan/"))) {
                PreferencesManager.getInstance().putBoolean("mediaHddTrashcanDirExists", true);
            }
            client.logout();
            return true;
        } catch (IOException e) {
            setStatus(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the device description if available; otherwise {@link #STATUS_OK} when the host
     * is reachable, or {@code null}.
     */
    public final String checkHostReachable() {
        SourceInfo info = getDeviceAbout();
        if (info != null) {
            return info.path;
        }

        String result = null;
        final int currentProfile = PreferencesManager.getInstance().activeProfileId;
        boolean success = false;

        final DreamEpgConnection connection = DreamEpgConnection.getInstance();

        if (!EpgController.getOrCreateInstance(null).dvbPlayer && !EpgController.getOrCreateInstance(null).dvbPlayerAlt) {
            int state = connection.getPowerState(currentProfile);
            if (state != -1 && state != 2) {
                success = true;
                EpgController.log("isReachableFAST TRUE State: " + state, false, false, false);
            } else {
                EpgController.log("isReachableFAST FALSE " + PreferencesManager.getInstance().getStringForProfile(currentProfile, "edittext_host_internal"), false, false, false);
            }
        } else {
            success = connection.checkConnection(PreferencesManager.getInstance().getStringForProfile(currentProfile, "edittext_host_internal"));
        }

        if (success) {
            result = STATUS_OK;
        }
        return result;
    }

    /** Loads full device info, or returns {@code null} on error. */
    public final NetworkConfig getDeviceInfoOrNull() {
        NetworkConfig info = null;
        try {
            boxVersion = "";
            info = loadDeviceInfo();
        } catch (Exception e) {
            setStatus(e.getMessage());
            String message = e.getMessage();
            boxVersion = message;
            if (message != null && message.length() > 0) {
                EpgController.log("ERROR: DreamEPGConnection " + message, true, false, false);
            }
        }
        return info;
    }

    /** Fetches the device's {@code /web/about} response. */
    public final SourceInfo getDeviceAbout() {
        try {
            List infoList = sendRequest("/web/about", new AboutXmlHandler());
            if (infoList != null && infoList.size() == 1) {
                SourceInfo info = (SourceInfo) infoList.get(0);
                EpgController.log("DeviceAbout: " + info.path, false, false, false);
                PreferencesManager.getInstance().putInt(info.items.size(), "tuner_count");
                PreferencesManager.getInstance().putString("devicemodel", info.url);
                return info;
            }
        } catch (Exception e) {
            s_2.c(e, new StringBuilder("Exception in getDeviceAbout "), false, false, false);
        }
        EpgController.log("DeviceAbout EMPTY", false, false, false);
        return null;
    }

    /** Tells the device to remove stale timer events. */
    public final void cleanupTimers() {
        setStatus("");
        sendRequest("/web/timercleanup?cleanup=true", new LocationHandler("e2simplexmlresult", 1));
    }

    public final NetworkConfig loadDeviceInfo() {
        String user = "";
        String password = "";
        String host = "";
        String port = "";
        boolean useHttps = false;
        useHttps = PreferencesManager.getInstance().getBoolean2("check_https_internal", false);
        user = PreferencesManager.getInstance().getString2("edittext_user_internal", "");
        password = PreferencesManager.getInstance().getString2("edittext_password_internal", "");
        host = PreferencesManager.getInstance().getString2("edittext_host_internal", "");
        port = PreferencesManager.getInstance().getString2("edittext_port_internal", "");
        return requestDeviceInfo(user, password, host, port, useHttps);
    }

    public final NetworkConfig requestDeviceInfo(String user, String password, String host, String port, boolean useHttps) {
        s_2.d(new StringBuilder("Getting device info: ").append(host).append(":").append(port).append(" Username: "), user, false, false, false);
        try {
            boolean useAuth = false;
            useAuth = PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false);
            List deviceInfoList = fetchAll("/web/deviceinfo", new DeviceInfoXmlHandler(), useHttps, user, password, host, port, null, useAuth, PreferencesManager.getInstance().getString2("session_token", ""), 90000);
            if (deviceInfoList != null && deviceInfoList.size() == 1) {
                NetworkConfig deviceInfo = (NetworkConfig) deviceInfoList.get(0);
                this.deviceInfo = deviceInfo;

                if (deviceInfo != null) {
                    if ("DEMO".equals(deviceInfo.dns)) {
                        PreferencesManager.getInstance().putBoolean("DEMO", true);
                        EpgController.getInstance().demoMode = Boolean.TRUE;
                    }
                }

                if (this.deviceInfo != null) {
                    this.deviceInfo.getValidAddresses();
                    List<ServiceInfo> addresses = this.deviceInfo.getValidAddresses();
                    if (addresses.size() > 0) {
                        String rawMacAddress = ((ServiceInfo) addresses.get(0)).reference;
                        if (rawMacAddress != null && rawMacAddress.trim().length() > 0) {
                            String macAddress = rawMacAddress;
                            if (PreferencesManager.getInstance().getString2("MAC", "").length() == 0)
                                PreferencesManager.getInstance().putString("MAC", macAddress);
                            InetAddress inetAddr = InetAddress.getByName(host);
                            String ip = inetAddr.getHostAddress();
                            PreferencesManager.getInstance().putString("IP", ip);
                        }
                    }
                }

                if (this.deviceInfo != null && this.deviceInfo.interfaces != null)
                    PreferencesManager.getInstance().putInt(this.deviceInfo.interfaces.size(), "tuner_count");

                return this.deviceInfo;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public final boolean zapToService(ServiceEntry serviceEntry) {
        if (serviceEntry != null) {
            String reference = "web/zap?sRef=" + DreamEpgConnection.urlEncode(serviceEntry.getReference());
            if (serviceEntry.sourceRef != null && serviceEntry.sourceRef.length() > 0) {
                reference = "web/zap?sRef=" + serviceEntry.sourceRef;
            }

            List list = sendRequest(reference, new LocationHandler("e2simplexmlresult", 1));

            if (list != null && list.size() == 1) {
                model = ((ResultState) list.get(0)).text;
                EpgController.log("Zapped to: " + serviceEntry.serviceName2 + " -> " + model, false, false, false);
                return ((ResultState) list.get(0)).success;
            }
        }

        return false;
    }

    /**
     * Returns EPG events for the given service. Optionally tunes to the service first, either by
     * opening its stream briefly or by zapping, and wakes the box from standby for that if needed.
     */
    public final List<EpgEvent> getEventsForService(ServiceEntry serviceEntry, boolean checkStandby, boolean videoStream) {
        if (videoStream) {
            try {
                final boolean useHttps = PreferencesManager.getInstance().getBoolean2("check_https_internal", false);

                String url = buildUrl(PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_streaming_service", DEFAULT_PORT + ""), useHttps);
                url = url + "/" + DreamEpgConnection.urlEncode(serviceEntry.getReference());
                URL urlAdr = new URL(url);

                EpgController.log("Zap stream before " + serviceEntry.getReference(), false, false, false);
                HttpURLConnection urlConnection = (HttpURLConnection) urlAdr.openConnection();

                try {
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);

                    urlConnection.connect();

                    InputStream inStream = urlConnection.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(inStream);
                    try {
                        Thread.sleep(TIMER_WAIT_MS * 2 / 3);
                    } finally {
                        in.close();
                    }
                } finally {
                    urlConnection.disconnect();
                }
                Thread.sleep(TIMER_WAIT_MS);
            } catch (Exception e) {
                EpgController.logException("Exception in getEventList", e);
            }
        } else if (checkStandby) {
            boolean wasInStandby = false;
            boolean success = zapToService(serviceEntry);
            if (!success || isInStandby()) {
                // Box was in standby: Wake up
                EpgController.log("Box is in standby. Waking up...", false, false, false);
                setPowerState(5);
                // Zap a second time...
                success = zapToService(serviceEntry);
                wasInStandby = true;
            }

            try {
                Thread.sleep(TIMER_WAIT_MS * 5 / 3);
            } catch (InterruptedException e) {

            }

            if (wasInStandby) {
                // Now, go to standby again
                EpgController.log("Box was in standby. Going to sleep...", false, false, false);
                setPowerState(6);
            }
        }

        String ref = serviceEntry.getReference();

        ref = "/web/epgservice?sRef=" + DreamEpgConnection.urlEncode(ref);
        if (serviceEntry.sourceRef != null && serviceEntry.sourceRef.length() > 0)
            ref = "/web/epgservice?sRef=" + serviceEntry.sourceRef;

        List<EpgEvent> eventList = callUrlAndGetObjects(ref, new EpgEventHandler("e2event", false), PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), null, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);

        if (EpgController.getInstance().isDemoMode()) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            for (EpgEvent event : eventList) {
                event.setStart(cal.getTime());
                cal.add(Calendar.MINUTE, 120);
                event.setEnd(cal.getTime());
            }
        }

        return eventList;
    }

    /** Returns now/next EPG events for the given bouquet. */
    public final List<EpgEvent> getNowAndNextEvents(ServiceBouquet bq) {
        String ref = bq.reference;
        ref = "/web/epgnownext?bRef=" + ref;

        List<EpgEvent> eventList = (List<EpgEvent>) sendRequest(ref, new EpgEventHandler("e2event", true));

        if (EpgController.getInstance().isDemoMode() && eventList.size() == 1) {
            EpgEvent event = eventList.get(0);

            ArrayList<EpgEvent> list = new ArrayList<EpgEvent>();

            bq.getServices();
            for (ServiceEntry entry : (ArrayList<ServiceEntry>) bq.services) {
                EpgEvent newEvent = new EpgEvent(event);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                newEvent.setStart(cal.getTime());
                cal.add(Calendar.MINUTE, 120);
                newEvent.setEnd(cal.getTime());
                newEvent.setName(entry.serviceName2);
                newEvent.setReference(entry.getReference());

                list.add(newEvent);
            }

            return list;
        }

        if (eventList == null || eventList.size() == 0) {
            ref = "/web/alvitra?bRef=" + bq.reference;
            eventList = (List<EpgEvent>) sendRequest(ref, new EpgEventHandler("e2event", true));
        }

        return eventList;
    }
}
