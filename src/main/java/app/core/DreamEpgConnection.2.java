package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.database.EpgDatabaseHelper;
import app.json.JsonValueParser;
import app.model2.NetworkConfig;
import app.prefs.PreferencesManager;
import lombok.SneakyThrows;

@SuppressLint({"DefaultLocale"})
public class DreamEpgConnection {
    public String model = "Unknown";
    public boolean available = false;
    public ArrayList items;
    public NetworkConfig deviceInfo;
    public boolean running;
    //
    // Auth Prefix
    //
    public static String authPrefix;

    public static String buildStreamUrl(String credentialsPrefix, String serviceReference, String file, boolean transcode, boolean alt_remote_mode) {
        String host = PreferencesManager.getInstance().getString2("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
        if (host == null || host.length() == 0) {
            host = PreferencesManager.getInstance().getString2("edittext_host_internal", "").replace("http://", "").replace("https://", "");
            EpgController.log("Fallback host: " + host, false, false, false);
        }

        // Standard Stream URL

        // Determine internal port for service or file
        String port;
        if (file != null) {
            port = PreferencesManager.getInstance().getString2("edittext_port_streaming_movie", "80");
        } else {
            port = PreferencesManager.getInstance().getString2("edittext_port_streaming_service", "8001");
        }

        // Internal port for alt remote mode
        if (alt_remote_mode) {
            port = PreferencesManager.getInstance().getString2("edittext_port_internal", "80");
        }

        // Parameters for transcoding URL
        // tPrefix separates them in file URLs, tParameterSign in service URLs
        String tParameterSign = "";
        String tParameters = "";
        String tPrefix = "";

        // Transcoding URL
        if (transcode && PreferencesManager.getInstance().getBoolean2("transcoding_enabled", false) == true) {
            // transcoding port
            port = PreferencesManager.getInstance().getString2("port_transcoding", "8002");
            int transcodingType = PreferencesManager.getInstance().getIntForProfile(0, "transcoding_type");
            String bitrate = PreferencesManager.getInstance().getString2("transcoding_bitrate", "500000");
            String framerate = PreferencesManager.getInstance().getString2("transcoding_framerate", "25000");
            String resolution = PreferencesManager.getInstance().getString2("transcoding_resolution", "1280x720");
            String codec = PreferencesManager.getInstance().getString2("transcoding_codec", "Auto");

            if (transcodingType == 1 && file == null) {

                String streamURL;
                streamURL = "rtsp://" + credentialsPrefix + host + ":" + port + "/stream?ref=";
                streamURL = streamURL + serviceReference;

                if (PreferencesManager.getInstance().getBoolean2("transcoding_params_enabled", false) == true) {
                    if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
                        streamURL = streamURL + "&video_bitrate=" + (Integer.parseInt(bitrate) / 1000);
                    }
                    streamURL = streamURL + "&audio_bitrate=90";
                }
                return streamURL;

            } else if (transcodingType == 1 && file != null) {
                port = PreferencesManager.getInstance().getString2("edittext_port_streaming_movie", "80");
            } else if (transcodingType == 2) {
                String width = "";

                if (!"Auto".equals(resolution) && resolution != null && resolution.contains("x")) {
                    String width2 = resolution.substring(0, resolution.indexOf("x"));
                    String height = resolution.substring(resolution.indexOf("x") + 1);
                    width = "?width=" + width2;
                    width = width + "?height=" + height;
                }
                if (!"Auto".equals(framerate) && !"-1".equals(framerate)) {
                    width = width + "?framerate=" + framerate;
                }
                if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
                    width = width + "?bitrate=" + bitrate;
                }
                if (!"Auto".equals(codec)) {
                    width = width + "?vcodec=" + codec;
                }
                width = width + "?aspectratio=0";
                if (width.length() > 0) {
                    width = width.substring(1);
                }
                tPrefix = "?";
                tParameterSign = "?";
                tParameters = width;

            } else if (transcodingType == 3) {
                String width = "";

                if (resolution != null && resolution.contains("x")) {
                    String width2 = resolution.substring(0, resolution.indexOf("x"));
                    String height = resolution.substring(resolution.indexOf("x") + 1);
                    width = "&width=" + width2;
                    width += "&height=" + height;
                }
                if (!"Auto".equals(bitrate) && !"-1".equals(bitrate)) {
                    width += "&bitrate=" + bitrate;
                }
                if (width.length() > 0) {
                    width = width.substring(1);
                }
                tPrefix = "&";
                tParameterSign = "?";
                tParameters = width;
            }

        }

        // Raw url with port
        String url = "http://" + credentialsPrefix + host + ":" + port;

        // HTTPS support (internal and stream)
        if (!transcode && file != null) {
            if (PreferencesManager.getInstance().getBoolean2("check_https_stream", false) == true) {
                url = "https://" + credentialsPrefix + host + ":" + port;
            }
        }
        if (!transcode && file == null) {
            if (PreferencesManager.getInstance().getBoolean2("check_https_stream_svc", false) == true) {
                url = "https://" + credentialsPrefix + host + ":" + port;
            }
        }
        if (transcode) {
            if (PreferencesManager.getInstance().getBoolean2("check_https_transcoding", false) == true) {
                url = "https://" + credentialsPrefix + host + ":" + port;
            }
        }

        if (alt_remote_mode) {
            if (file != null) {
                url += "/web/ts.m3u?file=";
                url += file;
            } else {
                url += "/web/stream.m3u?ref=";
                url += serviceReference;
            }
        } else {
            // Url service/movie

            if (file != null) {
                url += "/file?file=";
                url += DreamEpgConnection.urlEncode(file);
                if (tParameters.length() > 0) {
                    url += tPrefix;
                    url += tParameters;
                }
            } else {
                url += "/";
                url += DreamEpgConnection.urlEncode(serviceReference);
                if (tParameters.length() > 0) {
                    url += tParameterSign;
                    url += tParameters;
                }
            }
        }
        return url;
    }

    public static String buildCredentialsPrefix(Context context, boolean transcode, boolean alt_remote_mode) {
        // Auth string: support auth + premium based
        String user = "";
        String password = "";
        String credentialsPrefix = ""; // the final string

        if (transcode && PreferencesManager.getInstance().getBoolean2("transcoding_enabled", false) == true) {
            if (PreferencesManager.init(context).getBoolean2("check_useauthentication_transcode", PreferencesManager.init(context).getBoolean2("check_useauthentication_internal", false)) == true) {
                if (!EpgController.getOrCreateInstance(context).isPremiumOrTrial()) {
                    user = PreferencesManager.init(context).getString2("edittext_user_transcode", PreferencesManager.init(context).getString2("edittext_user_internal", "root"));
                    password = PreferencesManager.init(context).getString2("edittext_password_transcode", PreferencesManager.init(context).getString2("edittext_password_internal", ""));
                    credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
                    authPrefix = credentialsPrefix;
                }
            }
        }
        else if (alt_remote_mode) {
            if (PreferencesManager.init(context).getBoolean2("check_useauthentication_internal", false) == true ||
                    PreferencesManager.init(context).getBoolean2("check_useauthentication_stream", false) == true) {
                if (!EpgController.getOrCreateInstance(context).isPremiumOrTrial()) {
                    if (PreferencesManager.init(context).getBoolean2("check_useauthentication_stream", false) == true) {
                        user = PreferencesManager.init(context).getString2("edittext_user_stream", PreferencesManager.init(context).getString2("edittext_user_internal", "root"));
                        password = PreferencesManager.init(context).getString2("edittext_password_stream", PreferencesManager.init(context).getString2("edittext_password_internal", ""));
                    } else {
                        user = PreferencesManager.init(context).getString2("edittext_user_internal", "root");
                        password = PreferencesManager.init(context).getString2("edittext_password_internal", "");
                    }
                    credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
                    authPrefix = credentialsPrefix;
                }
            }
        } else {
            if (PreferencesManager.init(context).getBoolean2("check_useauthentication_stream", PreferencesManager.init(context).getBoolean2("check_useauthentication_internal", false)) == true) {
                if (!EpgController.getOrCreateInstance(context).isPremiumOrTrial()) {
                    user = PreferencesManager.init(context).getString2("edittext_user_stream", PreferencesManager.init(context).getString2("edittext_user_internal", "root"));
                    password = PreferencesManager.init(context).getString2("edittext_password_stream", PreferencesManager.init(context).getString2("edittext_password_internal", ""));
                    credentialsPrefix = urlEncode(user) + ":" + urlEncode(password) + "@";
                    authPrefix = credentialsPrefix;
                }
            }
        }

        return credentialsPrefix;
    }

    public static String formatMacAddress(String mac) {
        String[] macAddressBits = parseMacAddress(mac);
        StringBuffer macAddressBuffer = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            macAddressBuffer.append(macAddressBits[i]);
        }


        String formatted = macAddressBuffer.toString();
        boolean mixedCase = !formatted.toLowerCase().equals(formatted) && !formatted.toUpperCase().equals(formatted);

        // Mixed-case addresses are normalized to lower case
        StringBuffer macAddress = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            if (mixedCase == true) macAddress.append(macAddressBits[i].toLowerCase());
            else macAddress.append(macAddressBits[i]);
            if (i < 5) macAddress.append(':');
        }
        return macAddress.toString();
    }

    @SneakyThrows
    public static void copyStream(BufferedInputStream in, FileOutputStream out) {
        byte[] buffer = new byte[4096];
        int len;

        while((len = in.read(buffer)) != -1){
            out.write(buffer, 0, len);
        }

    }

    public static boolean isReachable2(String host, String port, boolean https) {
        try {
        final URL url = new URL(buildUrl(host, port, https));
        final HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

        try {
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            urlc.connect();
        } finally {
            urlc.disconnect();
        }
        EpgController.log("isReachableFast TRUE " + host, false, false, false);
    } catch (Exception e) {
        EpgController.log("ERROR: isReachableFast " + e.getMessage(), false, false, false);
        EpgController.log("isReachableFast FALSE " + host + ":" + port, false, false, false);
        return false;
    }
    return true;
}

    public static boolean isSetTopBox(String ipAddress, InetAddress inetAddress, boolean checkWeb) {
        boolean isSetTopBox = false;
        String mac = null;
        if (inetAddress.getHostAddress() != null && inetAddress.getHostAddress().startsWith("100.")) {
            return false;
        }
        BufferedReader reader = null;

        try {
            if (ipAddress != null) {
                // Look up the MAC address in the ARP table
                reader = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] splitted = line.split(" +");
                    if ((splitted != null) && (splitted.length >= 4)) {
                        if (ipAddress.equals(splitted[0])) {
                            if (splitted[3].matches("..:..:..:..:..:..")) {
                                mac = splitted[3];
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }

        EpgController.log("Mac: " + mac + " Host: " + inetAddress.getHostName(), false, false, false);

        // VU+ OEM
        if (mac != null) {
            // VU+ Mac Addresses
            ArrayList<String> vuplusMacs = new ArrayList<String>();
            vuplusMacs.add("00:1D:EC");
            vuplusMacs.add("00:16:B4");
            vuplusMacs.add("00:09:34");
            vuplusMacs.add("AC:DB:EF");
            vuplusMacs.add("00:15:C0");
            vuplusMacs.add("00:1E:A0");
            vuplusMacs.add("44:70:0B");
            vuplusMacs.add("90:98:64");
            vuplusMacs.add("EC:F0:0E");
            vuplusMacs.add("98:2F:3C");
            vuplusMacs.add("98:2F:3C");
            vuplusMacs.add("00:0A:E3");
            vuplusMacs.add("00:09:34");
            vuplusMacs.add("00:16:B4");
            vuplusMacs.add("28:F3:67");
            vuplusMacs.add("00:1E:B8");
            vuplusMacs.add("00:1A:B0");
            vuplusMacs.add("7C:C7:09");
            vuplusMacs.add("30:00:0A");
            vuplusMacs.add("00:16:C0");
            vuplusMacs.add("0C:8C:8F");
            vuplusMacs.add("00:0D:81");
            vuplusMacs.add("E0:B9:4E");
            vuplusMacs.add("78:44:76");
            vuplusMacs.add("00:0B:81");
            vuplusMacs.add("BC:14:EF");
            vuplusMacs.add("F4:28:53");

            for (String mac2 : vuplusMacs) {
                if (mac.toUpperCase().startsWith(mac2)) {
                    isSetTopBox = true;
                    break;
                }
            }
        }

        // Dreambox Hostnames
        if (isSetTopBox != true) {
            String hostName = inetAddress.getHostName();
            if (hostName != null && (hostName.toLowerCase().startsWith("dm") || hostName.toLowerCase().startsWith("vu")
                    || hostName.toLowerCase().startsWith("giga"))) {
                isSetTopBox = true;
            }
        }

        if (isSetTopBox == false && checkWeb) {
            try {
                URL oracle = new URL("http://" + ipAddress + "/web/about");
                HttpURLConnection urlc = (HttpURLConnection) oracle.openConnection();

                BufferedReader in = null;
                String inputLine;
                StringBuilder response = null;

                InputStream is = null;
                InputStreamReader isr = null;

                try {
                    urlc.setConnectTimeout(5000);
                    urlc.setReadTimeout(5000);
                    urlc.connect();

                    is = urlc.getInputStream();
                    isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                    in = new BufferedReader(isr);
                    response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    urlc.disconnect();
                }

                if (response != null) {
                    String resultString = response.toString();

                    if (resultString.contains("e2about")) {
                        isSetTopBox = true;
                    }

                }

            } catch (Exception e) {
                e.getMessage();
            }

        }
        return isSetTopBox;
    }

    /**
     * Fetch JSON data from a URL and parse it using the provided parser.
     *
     * @return parsed object, or null on failure
     */
    public static List fetchJsonObjects(String urlStr, JsonValueParser parser) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                JsonReader jsonReader = new JsonReader(inputStreamReader);
                jsonReader.setLenient(true);
                try {
                    return parser.parse(jsonReader);
                } finally {
                    inputStreamReader.close();
                    jsonReader.close();
                }
            } else {
                EpgController.log("Unexpected response code: " + responseCode + " for " + urlStr, false, false, false);
            }
        } catch (Exception e) {
            EpgController.logException("Exception in downloadJSONAndGetObjects", e);
        }
        return null;
    }

    public static void downloadPicons(HashMap channelList2, Context context, int sortType, EpgDatabaseHelper dbHelper) {
        EpgController.log("Downloading picons...", false, false, false);
        EpgController.getOrCreateInstance(context).runTask(sortType, "PROGRESS_PICON_START");
        final int[] piconCount = {0};
        int[] piconDownloadCount = {0};
        EpgController.getOrCreateInstance(context).getClass();
        HashMap piconMap = EpgController.buildPiconMap(EpgController.loadInternetFileList());

        try {
            ExecutorService executor = Executors.newFixedThreadPool(10);
            CountDownLatch latch = new CountDownLatch(channelList2.size());

            for (Map.Entry entry2 : (Set<Map.Entry>) channelList2.entrySet()) {
                executor.submit(new PiconDownloadTask(piconMap, entry2, context, dbHelper, piconCount, piconDownloadCount, latch));
            }

            latch.await();
        } catch (Exception e) {
            EpgController.logException("Error downloading picon", e);
        }
        if (piconCount[0] > PreferencesManager.init(context).getLong2("maxPiconWidth", 0L)) {
            PreferencesManager.init(context).putLong("maxPiconWidth", piconCount[0]);
        }
    }

    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~' || c == ':') {
                sb.append(c);
            } else {
                byte[] bytes = ("" + c).getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    sb.append('%');
                    char ch = Character.forDigit((b >> 4) & 0xF, 16);
                    sb.append(Character.toUpperCase(ch));
                    ch = Character.forDigit(b & 0xF, 16);
                    sb.append(Character.toUpperCase(ch));
                }
            }
        }
        return sb.toString();
    }

}
