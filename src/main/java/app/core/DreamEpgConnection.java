/*
 * Talks to a set-top receiver's web interface over HTTP or HTTPS and, for file work, over FTP and
 * SSH; it also builds stream URLs, launches players and sends Wake-on-LAN packets. Most instance
 * calls go through queryXml, queryJson or sendCommand. These read the internal host, port,
 * credentials and session token from PreferencesManager and pass them to callUrlAndGetObjects,
 * which builds the URL, gets a connection from openConnection (Basic auth, or one Digest retry
 * after a 401), reads the whole body and parses it into a list of records. Failures come back as
 * null or false, with a message left in the public model field through setStatus; getStatusMessage
 * returns that message. The single SAXParser built by the constructor is shared and locked during
 * each parse. FTP work opens a fresh logged-in client through connectFtp for each operation and
 * disconnects it in the same method.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.JsonReader;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import com.albroco.barebonesdigest.DigestAuthentication;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.util.Base64;

import app.autotimer.FilterRule;
import app.autotimer.SearchCriteria;
import app.database.EpgDatabaseHelper;
import app.epg.AboutXmlHandler;
import app.epg.BaseXmlHandler;
import app.epg.BouquetXmlHandler;
import app.epg.DeviceInfoXmlHandler;
import app.epg.EpgEventHandler;
import app.epg.FrontendStatusHandler;
import app.epg.LocationHandler;
import app.epg.MovieHandler;
import app.epg.ResultState;
import app.epg.ServiceHandler;
import app.epg.ServiceReferenceHandler;
import app.epg.ServiceXmlHandler;
import app.epg.TagHandler;
import app.epg.TimerHandler;
import app.json.ArrayResultParser;
import app.json.CutListParser;
import app.json.JsonValueParser;
import app.json.MessageResultParser;
import app.json.MovieListParser;
import app.json.TimerListParser;
import app.model2.EpgEvent;
import app.model2.LongListMap;
import app.model2.NameHolder;
import app.model2.NetworkConfig;
import app.model2.Parser;
import app.model2.PathHistory;
import app.model2.Progress;
import app.model2.RecordingInfo;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.ServiceInfo;
import app.model2.SourceInfo;
import app.model2.TimerName;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;

import model.ReceiverDevice;

/**
 * HTTP and FTP client for communicating with an Enigma2 receiver.
 */
@SuppressLint("DefaultLocale")
public class DreamEpgConnection {

    /**
     * Shared instance, created on the first getInstance call and returned by every later one;
     * checkHostReachable also goes through getInstance.
     */
    public static DreamEpgConnection instance;
    /**
     * Reset to 0 at the start of updatePicons and raised by one for every service whose picon gets
     * decoded and saved, so it counts per run.
     */
    public static int piconsFound = 0;
    /**
     * Directory that updatePicons is scanning at the moment; emptied at the start of each run.
     */
    public static String currentDir = "";
    /** Address of the XMLTV file the EPG download (TaskManager) reads; nothing in the tree sets it. */
    public static String epgSourceUrl;
    public boolean running;
    /**
     * Last status or result text: setStatus writes it, most receiver calls overwrite it with the
     * answer's text, and getStatusMessage returns it; saveTimer and getTimerList also read it when
     * judging errors.
     */
    public String model = "Unknown";
    /**
     * Emptied by getDeviceInfoOrNull before each device-info load, and set to the exception
     * message if that load throws.
     */
    public String boxVersion = "Unknown";
    /** Device information fetched from the last successful connection. */
    public NetworkConfig deviceInfo;

    /**
     * Must be set before getProviders runs and before connectFtp meets a refused login, since both
     * read strings from it.
     */
    public Resources resources;
    /**
     * Set by callUrlAndGetObjects on a 401 that carries a Digest challenge: true when the request
     * had authentication off, false when it had it on.
     */
    public boolean available = false;
    public String hostAddress;
    /**
     * Replaced by each runSshCommand with the command's standard output; copyMovieFile reads it
     * straight after its df call.
     */
    public StringBuilder responseBuffer = new StringBuilder();
    /**
     * Stays null when the factory cannot build a parser; callUrlAndGetObjects locks on it so that
     * parses through the shared reader never overlap.
     */
    public SAXParser saxParser = null;
    public ArrayList items;

    //
    // Auth Prefix
    //
    public static String authPrefix;

    /**
     * Non-empty marker that checkHostReachable returns when the host answers but /web/about gave
     * no description, so callers can tell it apart from null.
     */
    private static final String STATUS_OK = " ";
    /**
     * Base wait for tuning in getEventsForService: 2000 ms (3000*2/3) with the stream held open
     * and 3000 ms after it, or 5000 ms (3000*5/3) after a zap.
     */
    private static final int TIMER_WAIT_MS = 3000;
    /**
     * Default for the service streaming port when getEventsForService finds no stored value.
     */
    private static final int DEFAULT_PORT = 8001;
    /**
     * Connect timeout for every request made by callUrlAndGetObjects; the read timeout comes from
     * the caller.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    // Allows the default authenticator to answer a single challenge only
    public boolean basicAuthPending;

    /**
     * Namespace-aware factory; if creating the parser throws, saxParser stays null.
     */
    public DreamEpgConnection() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            saxParser = parser;
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        }
    }

    /**
     * Linear scan that matches by name with case-sensitive String.equals; a null list, or an item
     * whose name is null, throws. Example: a list holding "news" and "sport" gives true for
     * "sport" and false for "Sport".
     */
    public static boolean containsChannel(List list, TimerName timerName) {
        Iterator iterator;
        iterator = list.iterator();
        boolean flag = false;
        do {
            if (!iterator.hasNext()) {
                break;
            }

            if (((TimerName) iterator.next()).name.equals(timerName.name)) {
                flag = true;
                break;
            }
        } while (true);

        return flag;
    }

    public static String getInternalHostUrl() {
        boolean https = PreferencesManager.getInstance().getBoolean2("check_https_internal", false);
        return buildUrl(PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), https);
    }

    public static String buildUrl(String host, String port, boolean https) {
        if (https) {
            if (host.toLowerCase().startsWith("http://"))
                host = host.replace("http://", "https://");
            else if (!host.toLowerCase().startsWith("https://"))
                host = "https://" + host;
        } else {
            if (!host.toLowerCase().startsWith("http://"))
                host = "http://" + host;
        }

        return host + ':' + (https ? port.length() == 0 ? "443" : port : port);
    }

    /**
     * Plays a stream in one of two ways. Either the app's own player gets it, by queuing a
     * STREAM_PLAYER task with a fixed 14-element argument list, or an external app gets it through
     * startIntent. The global_player setting picks the path; the method returns false only when
     * even the fallback chooser cannot be started.
     */
    public static boolean startStreamPlayer(Intent startIntent, Activity context,
                                            String title, String sref, String type, String action,
                                            EpgEvent detailEvent, boolean z, String bq,
                                            String premiumHashCode, String url, boolean chooseOther) {
        boolean useSystemPlayer = false;
        Intent chooserIntent = startIntent;
        try {
            String player = PreferencesManager.init(context).getString2("global_player", "Internal");

            // useSystemPlayer becomes true when dialogCount is not 1 and the chosen player package
            // is not installed, which sends playback to the internal task path below unless the
            // player is "Ask" or "System".
            if (MainActivity.dialogCount == 1 || EpgController.getOrCreateInstance(context).isPackageInstalled(player))
                useSystemPlayer = false;
            else
                useSystemPlayer = true;

            // Play with the internal player
            if ("Internal".equals(player) || "EXO".equals(player) || "SOFTWARE".equals(player) || useSystemPlayer)
                if (!"Ask".equals(player) && !"System".equals(player)) {
                    // Duration is sent in whole minutes, so durationSeconds 5400 becomes "90";
                    // start and end are the event's millisecond values as text.
                    String duration = "";
                    String start = "";
                    String end = "";
                    String title_next = "";
                    if (detailEvent != null) {
                        duration = "" + detailEvent.durationSeconds / 60;
                        start = "" + detailEvent.getStartMillis();
                        end = "" + detailEvent.getEndMillis();

                        if (detailEvent.parent != null)
                            title_next = detailEvent.parent.getTitle();
                    }

                    // Bouquet name: the event's bouquetRef when set, else the bouquet found by the
                    // event's shortText; with no event, the first bouquet whose services hold the
                    // reference bq.
                    String bouquetName = "";
                    String star_rating = "0";
                    if (detailEvent != null) {
                        if (detailEvent.bouquetRef != null) {
                            bouquetName = detailEvent.bouquetRef;
                        } else {
                            ServiceBouquet b = EpgController.getOrCreateInstance(context).findBouquetById(detailEvent.shortText);
                            if (b != null)
                                bouquetName = b.title4;
                        }
                    } else if (bq != null) {
                        EpgController c = EpgController.getOrCreateInstance(context);
                        ServiceBouquet b = null;

                        // Find the first bouquet that holds the given service
                        try {
                            // The labelled break leaves both loops at the first match, so the
                            // earliest bouquet in getBouquets order wins when a service sits in
                            // several.
                            search:
                            for (ServiceBouquet bouq : c.getBouquets()) {
                                for (ServiceEntry s : (ArrayList<ServiceEntry>) bouq.getServices()) {
                                    if (bq
                                            .equals(s.getReference())) {
                                        b = bouq;
                                        break search;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure during the search, such as a bad cast of the service
                            // list, leaves no bouquet, and the name stays empty.
                            b = null;
                        }

                        if (b != null)
                            bouquetName = b.title4;
                    }

                    if (detailEvent != null)
                        star_rating = "" + detailEvent.starRating;

                    // The third element picks the content kind. It is "movie" with action as the
                    // fourth when action is non-empty, else "svc" with type when type is set, else
                    // "iptv" with null; the task receives the list in this fixed order.
                    if (action != null && action.length() > 0)
                        EpgController.getOrCreateInstance(context).runTask(Arrays.asList(
                                        title,
                                        sref,
                                        "movie",
                                        action,
                                        premiumHashCode,
                                        duration,
                                        start,
                                        end,
                                        title_next,
                                        bouquetName,
                                        Boolean.valueOf(z).toString(),
                                        bq,
                                        star_rating,
                                        url
                                ),
                                "STREAM_PLAYER");
                    else if (type != null)
                        EpgController.getOrCreateInstance(context).runTask(Arrays.asList(
                                        title,
                                        sref,
                                        "svc",
                                        type,
                                        premiumHashCode,
                                        duration,
                                        start,
                                        end,
                                        title_next,
                                        bouquetName,
                                        Boolean.valueOf(z).toString(),
                                        bq,
                                        star_rating,
                                        url
                                ),
                                "STREAM_PLAYER");
                    else
                        EpgController.getOrCreateInstance(context).runTask(Arrays.asList(
                                        title,
                                        sref,
                                        "iptv",
                                        null,
                                        premiumHashCode,
                                        duration,
                                        start,
                                        end,
                                        title_next,
                                        bouquetName,
                                        Boolean.valueOf(z).toString(),
                                        bq,
                                        star_rating,
                                        url
                                ),
                                "STREAM_PLAYER");
                    // The internal path ends here; the queued task does the playing, so
                    // startIntent is not started.
                    return true;
                }

            // use an external player
            DreamEpgConnection.putStreamExtras(startIntent, title, type, action, detailEvent, sref, chooseOther, !EpgController.getOrCreateInstance(context).isFreeVersion());

            // A dialogCount of 1 forces the chooser even when a package is configured.
            if (MainActivity.dialogCount == 1)
                player = "Ask";

            // "System" keeps startIntent as it is and lets Android resolve it. "Ask", or a package
            // that is not installed, wraps it in a chooser. An installed package is set on the
            // intent so no chooser appears.
            if (!"System".equals(player)) {
                if ("Ask".equals(player)) {
                    chooserIntent = Intent.createChooser(startIntent, context.getString(R.string.stream_with));
                } else {
                    if (player != null && player.length() > 0 && EpgController.getOrCreateInstance(context).isPackageInstalled(player)) {
                        // Set the package so it won't pop up the chooser
                        startIntent.setPackage(player);

                    } else
                        chooserIntent = Intent.createChooser(startIntent, context.getString(R.string.stream_with));
                }
            }

            // Extras go onto chooserIntent as well, because a chooser wrapper is a new intent that
            // does not carry the target's extras at its top level.
            DreamEpgConnection.putStreamExtras(chooserIntent, title, type, action, detailEvent, sref, chooseOther, !EpgController.getOrCreateInstance(context).isFreeVersion());

            if (context != null && chooserIntent != null)
                context.startActivity(chooserIntent);

        } catch (Exception e) {
            try {
                // One retry with a chooser wrapped around whatever intent was last built.
                Intent fallbackIntent = Intent.createChooser(chooserIntent, context.getString(R.string.stream_with));
                DreamEpgConnection.putStreamExtras(fallbackIntent, title, type, action, detailEvent, sref, chooseOther, !EpgController.getOrCreateInstance(context).isFreeVersion());
                context.startActivity(fallbackIntent);
            } catch (Exception e2) {
                // Only reached when even the fallback chooser fails, for example when context is
                // null.
                return false;
            }
        }

        return true;
    }

    /**
     * Copies only the bytes available without blocking, one byte per char with no charset
     * decoding, so multi-byte UTF-8 text arrives as separate chars; returns "" when nothing is
     * waiting. runSshCommand calls it in a loop while the channel is open.
     */
    public static String readStreamText(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        while (inputStream.available() > 0) {
            stringBuilder.append((char) inputStream.read());
        }
        return stringBuilder.toString();
    }

    /**
     * Turns a MAC string into its six two-digit groups. ';' is treated as ':', and a bare
     * 12-character form gets ':' inserted, so "001DEC1A2B3C" becomes "00:1D:EC:1A:2B:3C". Throws
     * IllegalArgumentException when no run of six hex pairs separated by ':' or '-' is found.
     */
    public static String[] parseMacAddress(String mac) {
        mac = mac.replace(";", ":");

        StringBuilder outStr = new StringBuilder();
        if (mac.matches("([a-zA-Z0-9]){12}")) {
            for (int i = 0; i < mac.length(); i++) {
                // A ':' goes before indexes 2, 4, 6, 8 and 10, giving five separators for twelve
                // characters.
                if (i > 1 && (i % 2 == 0)) {
                    outStr.append(":");
                }
                outStr.append(mac.charAt(i));
            }
        } else
            outStr = new StringBuilder(mac);

        mac = outStr.toString();

        //Generate regular expression for MAC address
        String macAddressRegex = "((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})";
        // Compile regular expression
        Pattern pattern = Pattern.compile(macAddressRegex);

        //create matcher object
        Matcher macAddressMatcher = pattern.matcher(mac);
        // find() takes the first valid run anywhere in the string, so text around it is ignored.
        if (!macAddressMatcher.find()) throw new IllegalArgumentException("Invalid MAC address");

        // Splits the matched run on ':' or '-', which always gives six strings of two hex digits.
        return macAddressMatcher.group().split("(\\:|\\-)");
    }

    /**
     * Sends a Wake-on-LAN magic packet by UDP and returns whether sending worked; the MAC can come
     * in any form that parseMacAddress accepts.
     */
    public static boolean sendWakeOnLan(String inetAddress, String macAddressStr) {
        EpgController.log("Sending wake on LAN to IP " + inetAddress + " MAC " + macAddressStr, false, false, false);

        // For an IPv4 address, send to the broadcast address of its network
        if (inetAddress != null && inetAddress.contains(".")) {
            inetAddress = inetAddress.substring(0, inetAddress.lastIndexOf(".")) + ".255";
        }

        // The MAC is normalised first, so every accepted format ends up as six ':'-separated pairs
        // before its bytes are parsed.
        try {
            // Normalize the MAC address
            macAddressStr = formatMacAddress(macAddressStr);

            // Parse MAC address to bytes
            String[] macArray = parseMacAddress(macAddressStr);
            byte[] macBytes = new byte[6];
            for (int i = 0; i < 6; i++) {
                // Each pair is parsed as base 16; values above 127, such as "EC" = 236, wrap to
                // negative bytes but keep the same bit pattern on the wire.
                macBytes[i] = (byte) Integer.parseInt(macArray[i], 16);
            }

            // Construct wakeup message
            byte[] bytes = new byte[102];
            // The packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 * 6 = 102 bytes.
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }

            // Copies the MAC to offsets 6, 12, ..., 96, which makes 16 copies and fills the buffer
            // exactly.
            for (int i = 6; i < bytes.length; i += 6) {
                System.arraycopy(macBytes, 0, bytes, i, 6);
            }

            // Send wake on lan
            InetAddress address = InetAddress.getByName(inetAddress);
            // Sent to UDP port 9 on the computed address.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9);
            DatagramSocket socket = new DatagramSocket();
            socket.send(packet);
            socket.close();

            EpgController.log("Sent WOL to IP " + inetAddress + " MAC: " + macAddressStr, false, false, false);

        } catch (Exception e) {
            EpgController.log("Exception sending WOL " + e.getMessage(), false, false, false);
            // An unresolvable address, a malformed MAC or a socket error all end here as false
            // after logging.
            return false;
        }

        return true;
    }

    /**
     * Lazy creation without locking; the first call builds the shared parser through the
     * constructor.
     */
    public static DreamEpgConnection getInstance() {
        if (instance == null) {
            instance = new DreamEpgConnection();
        }
        return instance;
    }

    /**
     * Lists a directory and all its subdirectories over FTP, depth first, with the starting
     * directory first and each path ending in '/'. For example, "/picon" holding "hd", which holds
     * "x", gives ["/picon/", "/picon/hd/", "/picon/hd/x/"]. A listing error is logged and what was
     * gathered so far is returned.
     */
    public static ArrayList listDirsRecursive(String dir, FTPClient ftp) {
        ArrayList<String> retList = new ArrayList<String>();

        // The trailing separator keeps the later dir + name joins from running names together.
        if (!dir.endsWith("/") && !dir.endsWith("\\"))
            dir = dir + "/";

        retList.add(dir);

        try {
            // Get complete hdd list through ftp
            FTPFile[] files = ftp.listFiles(dir);

            for (FTPFile f : files) {
                // Type 1 marks a directory
                if (f.getType() == 1 && !f.getName().equalsIgnoreCase(".") && !f.getName().equalsIgnoreCase("..")) {
                    // "." and ".." are skipped so the recursion does not revisit the same
                    // directory.
                    retList.addAll(listDirsRecursive(dir + f.getName(), ftp));
                }
            }
        } catch (Exception e) {
            EpgController.logException("Exception in getDirsRecursive " + dir, e);
        }

        return retList;
    }

    public static String cleanIptvUrl(String iptvUrl, String epgServicereference) {
        try {
            if (iptvUrl != null) {
                if (iptvUrl.startsWith("4097"))
                    iptvUrl = URLDecoder.decode(iptvUrl.substring(23), "UTF-8");
                else
                    iptvUrl = URLDecoder.decode(iptvUrl, "UTF-8");

                // The +1 skips only the colon, so the kept part starts at "http" or "rts".
                if (iptvUrl.contains(":http"))
                    iptvUrl = iptvUrl.substring(iptvUrl.indexOf(":http") + 1);
                else if (iptvUrl.contains(":rts"))
                    iptvUrl = iptvUrl.substring(iptvUrl.indexOf(":rts") + 1);

                // Cut everything after the .ts file name
                if (iptvUrl.contains(".ts:"))
                    iptvUrl = iptvUrl.substring(0, iptvUrl.lastIndexOf(".ts:") + 3);

                // Strip service reference
                if (epgServicereference != null && iptvUrl.endsWith(":" + epgServicereference))
                    iptvUrl = iptvUrl.substring(0, iptvUrl.lastIndexOf(":" + epgServicereference));
            }
        } catch (Exception e1) {
            EpgController.log("getIPTVURL Error" + e1.getMessage(), false, false, false);
        }

        return iptvUrl;
    }

    /**
     * Copies stream details as string extras onto the intent for an external player. A null intent
     * is left alone, and each extra is only added when its value exists. The third parameter
     * becomes "svcRef", falling back to the event's reference, and the fourth becomes "file".
     */
    public static void putStreamExtras(Intent intent, String title,
                                       String action, String type,
                                       EpgEvent detailEvent, String sref, boolean z, boolean track) {
        if (intent != null) {
            if (title != null)
                intent.putExtra("title", title);

            if (sref != null)
                intent.putExtra("url", sref);

            if (action != null) {
                intent.putExtra("svcRef", action);
                EpgController.log("Stream intent sRef " + action, false, false, false);
            } else if (detailEvent != null) {
                if (detailEvent.getReference() != null) {
                    intent.putExtra("svcRef", detailEvent.getReference());
                    EpgController.log("Stream intent sRef2 " + detailEvent.getReference(), false, false, false);
                }
            }

            if (type != null)
                intent.putExtra("file", type);

            // Duration in whole minutes, added only when at least one minute, so 45 seconds gives
            // no extra.
            if (detailEvent != null && detailEvent.durationSeconds / 60 > 0)
                intent.putExtra("duration", detailEvent.durationSeconds / 60 + "");

            if (detailEvent != null && detailEvent.getStartMillis() > 0)
                intent.putExtra("start", detailEvent.getStartMillis() + "");

            if (detailEvent != null && detailEvent.getEndMillis() > 0)
                intent.putExtra("end", detailEvent.getEndMillis() + "");

            if (detailEvent != null && detailEvent.getName() != null)
                intent.putExtra("svcName", detailEvent.getName());

            if (detailEvent != null && detailEvent.parent != null)
                intent.putExtra("title_next", detailEvent.parent.getTitle());

            // The event's starRating goes in as "progress", and only when the event has a parent.
            if (detailEvent != null && detailEvent.parent != null)
                intent.putExtra("progress", "" + detailEvent.starRating);

            if (z)
                intent.putExtra("iptv", "1");

            // The callers pass track as true for non-free versions, which adds the event's hash as
            // "premium".
            if (track && detailEvent != null)
                intent.putExtra("premium", detailEvent.computeHash());

            if (detailEvent != null) {
                if (detailEvent.bouquetRef != null) {
                    intent.putExtra("bq", detailEvent.bouquetRef);
                    EpgController.log("Stream intent bouquet " + detailEvent.bouquetRef, false, false, false);
                } else {
                    // Same bouquet lookup as in startStreamPlayer: bouquetRef first, else the
                    // bouquet found by the event's shortText; the controller is obtained with a
                    // null context here.
                    ServiceBouquet b = EpgController.getOrCreateInstance(null).findBouquetById(detailEvent.shortText);
                    if (b != null) {
                        intent.putExtra("bq", b.title4);
                        EpgController.log("Stream intent 2 " + b.title4, false, false, false);
                    }
                }
            }
        }
    }

    /**
     * Builds a picon file name from a service reference. The third field becomes "2"
     * (absolutePath) or "1", cleanMode cuts at the first "::", then ':' turns into '_' and ".png"
     * is added. Example: "1:0:19:2B66:3F3:1:C00000:0:0:0" with both flags false gives
     * "1_0_1_2B66_3F3_1_C00000_0_0_0.png". With two fields or fewer the result is just ".png".
     */
    public static String buildLogoFileName(String sref, boolean absolutePath, boolean cleanMode) {
        String[] splitPic = sref.split(":");
        StringBuilder nicerPic = new StringBuilder();
        // String.split drops trailing empty fields, so a reference ending in ':' is rebuilt
        // without its last colon.
        if (splitPic != null && splitPic.length > 2) {
            int count = 0;
            for (String s : splitPic) {
                // The third field of the reference is replaced
                if (count == 2) {
                    if (absolutePath)
                        nicerPic.append("2");
                    else
                        nicerPic.append("1");
                } else
                    nicerPic.append(s);

                if (count < splitPic.length - 1)
                    nicerPic.append(":");

                count++;
            }
        }

        String n = nicerPic.toString();

        // cleanMode example: "1:0:1:A:B::name" is cut to "1:0:1:A:B", which gives "1_0_1_A_B.png".
        if (cleanMode && n.contains("::"))
            n = n.substring(0, n.indexOf("::"));

        n = n.replace(":", "_") + ".png";

        return n;
    }

    /**
     * Calculates an image safe size
     */
    public static int calculateSampleSize(BitmapFactory.Options options,
                                          int reqWidth, int reqHeight, boolean centerSize, int maximumSize) {
        // Raw dimension of current bitmap
        final int rawHeight = options.outHeight;
        // The power-of-two sample size is worked out from the bounds in options, so a bounds-only
        // decode must already have filled outWidth and outHeight.
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        // For the two picon widths that updatePicons uses, known source widths get fixed answers;
        // reqWidth 100 with a 400-pixel source gives 4. Other widths fall through to the general
        // rule.
        if (reqWidth == 220) {
            if (options.outWidth <= 220)
                return 1;
            else if (options.outWidth == 300)
                return 1;
            else if (options.outWidth == 400)
                return 1;
            else if (options.outWidth == 800)
                return 2;
        }
        if (reqWidth == 100) {
            if (options.outWidth <= 100)
                return 1;
            else if (options.outWidth == 220)
                return 2;
            else if (options.outWidth == 400)
                return 4;
            else if (options.outWidth == 800)
                return 8;
        }

        // General rule example: a 600x600 source, a 150x150 request, centerSize off and
        // maximumSize 200. The halves are 300, and the loop doubles 1 to 2 to 4, stopping at 300/4
        // = 75 < 150. Since 600/4 = 150 is within 200, 4 is returned.
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }

            // With centerSize, a result whose halved width does not land exactly on reqWidth is
            // halved once more, giving a smaller bitmap.
            if (centerSize && halfWidth / inSampleSize != reqWidth)
                inSampleSize *= 2;
        }


        // Halve once more if the result is still wider than the maximum
        int resWidth = rawWidth / inSampleSize;

        // One more halving when the decoded width would still exceed maximumSize; for example 800
        // / 2 = 400 against 200 gives 4.
        if (resWidth > maximumSize)
            inSampleSize *= 2;

        return inSampleSize;
    }

    /**
     * Decodes a picon from an open FTP download in two passes: bounds first, then pixels from a
     * fresh download of the same file, because the first stream has been read and cannot be
     * rewound. Returns null on failure. The stream in use is closed in finally, and the caller
     * still has to call completePendingCommand for the last download.
     */
    public static Bitmap decodeSafeBitmap(InputStream iconStream, FTPClient ftp, String picFileName, int maximumWidth, boolean centerSize, int maximumSize) throws IOException {
        try {

            Bitmap bmpPixmap = null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decode only bounds and determine proper sample size
            BitmapFactory.decodeStream(iconStream, null, options);

            final int rawHeight = options.outHeight;
            final int rawWidth = options.outWidth;

            if (rawWidth > maximumWidth) {
                // The target height keeps the aspect ratio with integer maths, so 400x240 with
                // maximumWidth 100 gives 240 / (400 / 100) = 60; the rawWidth > maximumWidth check
                // keeps the divisor at least 1.
                options.inSampleSize = calculateSampleSize(options, maximumWidth, rawHeight / (rawWidth / maximumWidth), centerSize, maximumSize);
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The previous transfer must be completed on the control connection before the
                // next retrieveFileStream can start.
                ftp.completePendingCommand();
                iconStream.close();
                iconStream = ftp.retrieveFileStream(picFileName);
                bmpPixmap = BitmapFactory.decodeStream(iconStream, null, options);
            } else {
                // Decode the bitmap directly
                options.inJustDecodeBounds = false;
                // Same reopen as above; a failed bounds pass leaves outWidth at -1 and lands here
                // with no sampling.
                ftp.completePendingCommand();
                iconStream.close();
                iconStream = ftp.retrieveFileStream(picFileName);
                bmpPixmap = BitmapFactory.decodeStream(iconStream, null, options);
            }

            // Fallback if the result is null
            if (bmpPixmap == null) {
                // A third download with the same options; whatever that decode gives, possibly
                // still null, is returned.
                EpgController.log("Error in getSafeBitmap, result was null, using fallback " + picFileName, false, false, false);
                ftp.completePendingCommand();
                iconStream.close();
                iconStream = ftp.retrieveFileStream(picFileName);

                bmpPixmap = BitmapFactory.decodeStream(iconStream, null, options);
            }

            return bmpPixmap;
        } catch (Exception e) {
            EpgController.logException("Error getSafeBitmap", e);
            return null;
        } finally {
            iconStream.close();
        }
    }

    /**
     * Replaces each of seven specific characters with a fixed two-character sequence and leaves
     * everything else alone; null gives "".
     */
    public static String fixUmlautEncoding(String name) {
        String fixedName = "";
        if (name == null)
            name = fixedName;
        fixedName = name.replace("\u00e4", "\u00c3\u00a4").replace("\u00fc", "\u00c3\u00bc").replace("\u00f6", "\u00c3\u00b6").replace("\u00df", "\u00c3\u0178").replace("\u00c4", "\u00c3\u201e").replace("\u00dc", "\u00c3\u0153").replace("\u00d6", "\u00c3\u2013");
        return fixedName;
    }

    /**
     * Reads the stream as UTF-8 line by line and ends each line with '\n', so "\r\n" endings
     * become "\n" and a final newline is always added. Running out of memory returns "" instead of
     * throwing. The stream is not closed here.
     */
    public static String readStreamContent(BufferedInputStream bufferedInputStream) throws IOException {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String readLine = "";
            while ((readLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(readLine);
                stringBuilder.append('\n');
            }
            return stringBuilder.toString();
        } catch (OutOfMemoryError e) {
            EpgController.log("Exception getStreamContent: Out of memory", false, false, false);
            return "";
        }
    }

    /**
     * Builds the URL a player opens, either for a live service (file null) or for a recording. The
     * steps, from the streaming settings, are host, port by kind, optional transcoding, scheme by
     * kind, then path and query. With transcoding type 1, a service gets an rtsp URL and the
     * method returns early.
     */
    public static String buildStreamUrl(String credentialsPrefix, String serviceReference, String file, boolean transcode, boolean alt_remote_mode) {
        // Any scheme in the stored host is dropped, since one is added below; an empty streaming
        // host falls back to the internal host.
        String host = PreferencesManager.getInstance().getString2("edittext_host_streaming", "").replace("http://", "").replace("https://", "");
        if (host == null || host.length() == 0) {
            host = PreferencesManager.getInstance().getString2("edittext_host_internal", "").replace("http://", "").replace("https://", "");
            EpgController.log("Fallback host: " + host, false, false, false);
        }

        // Standard Stream URL

        // Determine internal port for service or file
        String port;
        // Ports: a file uses the movie port (default 80) and a service the service port (default
        // 8001). alt_remote_mode uses the internal port for both, and enabled transcoding
        // overrides either.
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
                // Type 1 only has the rtsp form for services, so a file goes back to the plain
                // movie port.
                port = PreferencesManager.getInstance().getString2("edittext_port_streaming_movie", "80");
            } else if (transcodingType == 2) {
                // Type 2 joins parameters with '?' and drops the leading one. For example
                // 1280x720, framerate 25000, bitrate 500000 and codec Auto give
                // "width=1280?height=720?framerate=25000?bitrate=500000?aspectratio=0".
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
                // aspectratio is always appended, so type 2 never ends with an empty parameter
                // string.
                width = width + "?aspectratio=0";
                if (width.length() > 0) {
                    width = width.substring(1);
                }
                tPrefix = "?";
                tParameterSign = "?";
                tParameters = width;

            } else if (transcodingType == 3) {
                // Type 3 joins with '&', as in "width=1280&height=720&bitrate=500000"; a
                // resolution without 'x' together with bitrate Auto leaves it empty, and nothing
                // is added to the URL.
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
            // Three separate switches pick https: one for file streams, one for service streams
            // and one for transcoded streams; only one of them applies per call.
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

        // Alt mode asks the web interface for an m3u playlist instead; the file or reference goes
        // in unencoded.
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
                // The file path is percent-encoded by urlEncode, which keeps ':' but encodes '/',
                // so "/hdd/movie/a b.ts" becomes "%2Fhdd%2Fmovie%2Fa%20b.ts". Type 2 params follow
                // with '?', type 3 params with '&'.
                url += "/file?file=";
                url += DreamEpgConnection.urlEncode(file);
                if (tParameters.length() > 0) {
                    url += tPrefix;
                    url += tParameters;
                }
            } else {
                // Service form: "/" plus the encoded reference, whose colons survive urlEncode,
                // then '?' and any transcoding params.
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

    /**
     * Returns "user:password@" with both parts percent-encoded, for embedding in a stream URL. It
     * returns "" when authentication is off for the chosen kind or isPremiumOrTrial is true. A
     * non-empty result is also stored in authPrefix. Example: user "root" and password "a b" give
     * "root:a%20b@".
     */
    public static String buildCredentialsPrefix(Context context, boolean transcode, boolean alt_remote_mode) {
        // Auth string: support auth + premium based
        String user = "";
        String password = "";
        String credentialsPrefix = ""; // the final string

        // The transcoding credentials and switch fall back to the internal ones when their own
        // settings are absent.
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
            // Alt remote mode uses the stream credentials when stream auth is on, else the
            // internal ones.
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
            // Default case: the stream auth switch defaults to the internal switch, and the stream
            // user and password default to the internal values ("root" and "").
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

    /**
     * Returns the MAC as six ':'-separated pairs. Input with both upper- and lower-case letters is
     * lowered, and single-case input keeps its case. For example "00-1d-EC-1a-2b-3c" gives
     * "00:1d:ec:1a:2b:3c", and "001DEC1A2B3C" gives "00:1D:EC:1A:2B:3C". Invalid input throws from
     * parseMacAddress.
     */
    public static String formatMacAddress(String mac) {
        String[] macAddressBits = parseMacAddress(mac);
        StringBuffer macAddressBuffer = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            macAddressBuffer.append(macAddressBits[i]);
        }


        String formatted = macAddressBuffer.toString();
        // Digits have no case, so an all-digit MAC counts as single-case and is left unchanged.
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

    /**
     * True when an HTTP(S) connection to the built base URL opens within 5 s; no response code is
     * checked, so any server listening there counts.
     */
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

    /**
     * Guesses whether a LAN address belongs to a receiver, checking in this order. First the MAC
     * from the ARP table is compared with a list of prefixes, then the host name is checked, then,
     * with checkWeb, a GET of /web/about is searched for "e2about". Addresses starting "100."
     * return false at once.
     */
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
                    // Lines of /proc/net/arp are split on runs of spaces; field 0 is the IP and
                    // field 3 the hardware address, and the header row never matches an IP.
                    String[] splitted = line.split(" +");
                    if ((splitted != null) && (splitted.length >= 4)) {
                        if (ipAddress.equals(splitted[0])) {
                            if (splitted[3].matches("..:..:..:..:..:..")) {
                                mac = splitted[3];
                            }
                            // Stops at the first line for the IP, whether or not its address
                            // looked valid.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // reader stays null when ipAddress is null or opening fails; the close failure is
            // swallowed here.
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
                // The prefix match ignores case only because the ARP address is uppercased; the
                // list itself is in upper case.
                if (mac.toUpperCase().startsWith(mac2)) {
                    isSetTopBox = true;
                    break;
                }
            }
        }

        // Dreambox Hostnames
        if (isSetTopBox != true) {
            String hostName = inetAddress.getHostName();
            // Lower-cased host names starting "dm", "vu" or "giga" count; getHostName may do a
            // reverse lookup.
            if (hostName != null && (hostName.toLowerCase().startsWith("dm") || hostName.toLowerCase().startsWith("vu")
                    || hostName.toLowerCase().startsWith("giga"))) {
                isSetTopBox = true;
            }
        }

        // The web probe uses plain HTTP on the default port with 5 s timeouts; any failure just
        // leaves the answer false.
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
        // A plain connection without credentials or session token, with 10 s to connect and 20 s
        // to read.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);

            int responseCode = connection.getResponseCode();
            // Any status other than 200 is logged and gives null.
            if (responseCode == 200) {
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                JsonReader jsonReader = new JsonReader(inputStreamReader);
                // Lenient mode lets the reader accept loosely formed JSON.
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

    /**
     * Downloads picons for every channel in channelList2 on a pool of 10 threads, one
     * PiconDownloadTask per entry, and waits on a latch sized to the channel count. The piconMap
     * index of available internet files is built once and shared by all tasks. piconCount and
     * piconDownloadCount are one-element arrays so the tasks can update them.
     */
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

            // Blocks until the latch has been counted down once per channel; an interrupt ends the
            // wait through the catch.
            latch.await();
        } catch (Exception e) {
            EpgController.logException("Error downloading picon", e);
        }
        // The stored maxPiconWidth is only ever raised by this value, never lowered.
        if (piconCount[0] > PreferencesManager.init(context).getLong2("maxPiconWidth", 0L)) {
            PreferencesManager.init(context).putLong("maxPiconWidth", piconCount[0]);
        }
    }

    /**
     * Percent-encodes everything except letters, digits, '-', '.', '_', '~' and ':', writing one
     * %XX per UTF-8 byte in upper-case hex; null gives "". Example: "a b/ü" gives
     * "a%20b%2F%C3%BC". Keeping ':' lets service references such as "1:0:19:..." pass unchanged.
     */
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
                // A non-ASCII character expands to two or more bytes; 'ü' gives two.
                byte[] bytes = ("" + c).getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    sb.append('%');
                    // Masking with 0xF after the shift turns negative bytes into the right two hex
                    // digits, so (byte)0xC3 gives "C3".
                    char ch = Character.forDigit((b >> 4) & 0xF, 16);
                    sb.append(Character.toUpperCase(ch));
                    ch = Character.forDigit(b & 0xF, 16);
                    sb.append(Character.toUpperCase(ch));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Runs one shell command on the receiver over SSH with the FTP user and password and collects
     * its output in responseBuffer. Returns false on exit status 1 or any exception, and true
     * otherwise.
     */
    public final boolean runSshCommand(String command) {

        EpgController.log("Executing SSH command! " + command, false, false, false);

        responseBuffer = new StringBuilder();

        try {
            Channel channel;
            Session session;
            String isEnabled = PreferencesManager.getInstance().getString2("edittext_host_internal", "");
            int port = 22;

            // A plain TCP connect to port 22 with a 5 s timeout fails fast when the box is down,
            // before JSch starts a session.
            Socket s = new Socket();
            int timeout = (int) TimeUnit.SECONDS.toMillis(5);
            s.connect(new InetSocketAddress(isEnabled, port), timeout);
            s.close();

            JSch jSch = new JSch();
            if (isEnabled == null) {
                throw new JSchException("host must not be null.");
            }
            session = jSch.getSession(PreferencesManager.getInstance().getString2("edittext_user_ftp", ""), isEnabled, port);
            session.setPassword(PreferencesManager.getInstance().getString2("edittext_password_ftp", ""));
            java.util.Properties config = new java.util.Properties();
            // Host key checking is off, so the session connects without a known_hosts entry.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect(session.getTimeout());
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            ((ChannelExec) channel).setErrStream(System.err);
            InputStream in = channel.getInputStream();
            InputStream err = ((ChannelExec) channel).getErrStream();
            channel.connect(0);
            // Polls the output while the channel runs; each non-blank chunk gets a newline, so
            // chunk borders can split lines.
            while (!channel.isClosed()) {
                String data = readStreamText(in);
                if (data != null && data.trim().length() > 0)
                    responseBuffer.append(data).append("\n");
            }

            // One last read after the channel closed catches output that arrived at the end.
            String data = readStreamText(in);
            if (data != null && data.trim().length() > 0)
                responseBuffer.append(data);

            int exitStatus = channel.getExitStatus();
            channel.disconnect();
            session.disconnect();

            // Only exit status 1 is treated as failure; other non-zero statuses return true.
            if (exitStatus == 1) {
                EpgController.log("ERROR: Executing SSH command finished with exit status 1! " + command + " Response: " + responseBuffer.toString().trim() + readStreamText(err), false, false, false);
                return false;
            }
            EpgController.log("Executing SSH command finished successfully! " + command + " Response: " + responseBuffer.toString(), false, false, false);
            return true;
        } catch (Exception e) {
            EpgController.log("Exception SSH: " + e.getMessage(), false, false, false);
            return false;
        }
    }

    /**
     * Asks the receiver's media player to play a stream. The reference becomes
     * "4097:0:1:0:0:0:0:0:0:0:<ref>:<caption>" and is sent unencoded in the file parameter.
     * Returns true when the single result reports success; its text goes into model.
     */
    public final boolean playStreamOnReceiver(Activity activity, String ref, String caption) {
        ref = "4097:0:1:0:0:0:0:0:0:0:" + ref + ":" + caption;

        String url = "/web/mediaplayerplay?file=" + ref;

        List<ResultState> streamplayResult = null;
        PreferencesManager prefs = PreferencesManager.init(activity);
        if (prefs != null) {
            streamplayResult = (List<ResultState>) queryXml(url, new LocationHandler("e2simplexmlresult",1));
        } else
            return false;

        if (streamplayResult != null && streamplayResult.size() == 1) {
            model = streamplayResult.get(0).text;
            EpgController.log("Played stream on receiver: " + ref + " -> " + model, false, false, false);
        } else
            return false;

        return streamplayResult.get(0).success;
    }

    /**
     * Copies a recording, with all files sharing its base name, into localFolder on the receiver
     * using cp over SSH, after checking free space there with df. Example: "/hdd/movie/show.ts"
     * gives path "/hdd/movie/" and name "show.", so the command is cp "/hdd/movie/show."*
     * "/media/usb/", which also picks up show.ts.meta and the like.
     */
    public final boolean copyMovieFile(String movieRef, String localFolder, Long size) {

        int idx = movieRef.lastIndexOf("/");

        String path = movieRef.substring(0, idx + 1);
        String filename = movieRef.substring(movieRef.lastIndexOf("/") + 1);

        String extension = movieRef.substring(movieRef.lastIndexOf("."));
        // Replacing the extension with "." keeps the dot, so the glob only matches files with this
        // base name.
        filename = filename.replace(extension, ".");

        if (!localFolder.endsWith("/")) {
            localFolder = localFolder + "/";
        }

        if (!path.endsWith("/")) {
            path = path + "/";
        }

        Long freeSpace = (long) -1;

        try {
            // runSshCommand fills responseBuffer; the first line of df output is the header and is
            // skipped.
            runSshCommand("df \"" + localFolder + "\"");
            String output = responseBuffer.toString();
            String lines[] = output.split("\n");
            String numbers[] = null;

            if (lines.length > 1) {
                for (int i = 1; i < lines.length; i++) {
                    // Splitting on single spaces leaves empty strings between aligned columns,
                    // which the backwards search below skips.
                    numbers = lines[i].split(" ");
                    boolean foundPct = false;
                    for (int j = 0; j < numbers.length; j++) {
                        if (numbers[j].contains("%")) {
                            /*
                             Linux:
                             Filesystem     1K-blocks    Used Available Use% Mounted on
                             /dev/root         15253288 7012016   7552312  38% /
                             /dev/sda1       1937976228 1559666788 378309440  81% /media/Internacional
                             /dev/sdc1       976564540 952178600  24385940 98% /media/dm-sdc1

                             Solaris:
                             Filesystem           1K-blocks     Used Available Use% Mounted on
                             /exchange/u90R1            -  3543734  99573918   4% /exchange/u90R1
                             */
                            int k = j - 1;
                            // The field before the "Use%" column is the available size in 1K
                            // blocks; "/dev/sda1 1937976228 1559666788 378309440 81% /media/x"
                            // gives 378309440.
                            while (k >= 0 && numbers[k].trim().length() == 0)
                                k--;
                            String freeKB = numbers[k];

                            freeKB = freeKB.trim();
                            try {
                                // Multiplied by 1000, so 378309440 becomes 378309440000 and is
                                // compared with the size in bytes; a non-numeric field lets the
                                // search go on.
                                freeSpace = Long.parseLong(freeKB) * 1000;
                                foundPct = true;
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (foundPct)
                        break;
                }
            } else
                freeSpace = (long) -1;
        } catch (Exception e) {
            EpgController.log("getFreeSpace Exception " + e.getMessage(), false, false, false);
            freeSpace = (long) -1;
        }

        EpgController.log("Free space in destination is " + freeSpace + " " + localFolder, false, false, false);

        if (size != null)
            EpgController.log("Moviesize is " + size + " " + movieRef, false, false, false);

        // Copies when the size is unknown, when it fits, or when free space could not be found
        // (-1); otherwise returns false without trying.
        if (size == null || size <= freeSpace || freeSpace < 0) {
            String cmd = "cp \"" + path + filename + "\"* \"" + localFolder + "\"";
            return runSshCommand(cmd);
        } else {
            return false;
        }
    }

    /**
     * With tags null, renames a recording through movierename; otherwise updates its tags through
     * the movietags API. If the API route is not available or fails, it edits the recording's
     * .meta file over FTP instead, where line index 1 holds the title and line index 4 the tags.
     */
    public final boolean renameMovieOrSaveTags(String movieRef, String sourceRef, String strName, String newName, String tags, boolean bOverwrite, boolean bKeepOld) {

        List<ResultState> renameResult;
        boolean renameSuccess = false;


        if (tags == null) { // Rename movie using API
            // The extension is dropped from the new name unless the source is a .ts file, so
            // source "a.mkv" with newName "b.mkv" sends "b".
            if (!sourceRef.toLowerCase().endsWith(".ts") && newName.indexOf(".") > 0)
                newName = newName.substring(0, newName.lastIndexOf("."));

            // Rename file
            renameResult = (List<ResultState>) queryXml("web/movierename?sRef=" + urlEncode(sourceRef) +
                    "&newname=" + urlEncode(newName),new LocationHandler("e2simplexmlresult",1));
            if (renameResult != null && renameResult.size() == 1) {
                model = renameResult.get(0).text;
                renameSuccess = renameResult.get(0).success;
            } else
                renameSuccess = false;

            if (renameSuccess) {
                return true;
            }

            EpgController.log("Movie renaming using API failed, try with FTP.", false, false, false);
        } else {  // save tags using API
            boolean isMovieTags = true;
            try {
                // A null answer from /api/movietags is taken to mean the API is not available,
                // which sends the tags to the FTP route.
                List<?> controlGetMovietagsResults = queryJson("/api/movietags", new MovieListParser());
                if (controlGetMovietagsResults == null)
                    isMovieTags = false;
            } catch (Exception e) {
                isMovieTags = false;
            }

            if (isMovieTags) {
                List<TimerName> tagList = null;
                String url = "/web/movietags?sref=" + sourceRef;
                try {
                    tagList = (List<TimerName>) queryXml(url, new TagHandler());
                } catch (Exception ignored) {
                }

                ArrayList<TimerName> addList = new ArrayList<>();
                ArrayList<TimerName> removeList = new ArrayList<>();

                // The new tags are space-separated; each becomes a TimerName compared by name with
                // the movie's current tags.
                String newTagsSplit[] = tags.split(" ");
                ArrayList<TimerName> newTagsArray = new ArrayList<>();
                for (String s : newTagsSplit) {
                    TimerName item = new TimerName();
                    item.name = s;
                    newTagsArray.add(item);
                }

                for (String s : newTagsSplit) {
                    TimerName item = new TimerName();
                    item.name = s;

                    if (!containsChannel(tagList, item)) {
                        if (bKeepOld) {
                            removeList.add(item);
                        } else {
                            addList.add(item);
                        }
                    }
                }

                // Current tags that are absent from the new set are removed only when neither
                // bOverwrite nor bKeepOld is set; the adds run before the removes.
                for (TimerName item : tagList) {
                    if (!containsChannel(newTagsArray, item)) {
                        if (!bOverwrite && !bKeepOld) {
                            removeList.add(item);
                        }
                    }
                }

                for (TimerName addItem : addList) {
                    addMovieTag(addItem, sourceRef);
                }
                for (TimerName removeItem : removeList) {
                    deleteMovieTags(removeItem, sourceRef);
                }

                return true;
            }

            EpgController.log("Movie tags using API failed, try with FTP.", false, false, false);

        }

        // FTP route: the .meta file sits next to the recording, and the upload goes to its
        // directory under the bare file name.
        String metaRef = movieRef + ".meta";

        String path = movieRef.substring(0, movieRef.lastIndexOf("/"));
        String metaFilename = metaRef.substring(metaRef.lastIndexOf("/") + 1);

        FTPClient ftp = connectFtp();

        if (ftp != null) {
            // saving movie changes

            InputStream in = null;

            try {
                // get meta file
                ftp.enterLocalPassiveMode();
                ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

                in = ftp.retrieveFileStream(metaRef);

                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    StringBuilder newMeta = new StringBuilder();
                    String separator = System.getProperty("line.separator");

                    int line = 0;
                    String readBuffer = null;
                    while ((readBuffer = br.readLine()) != null) {
                        // On the tag line, bOverwrite appends the given tags after the existing
                        // ones, and bKeepOld keeps only the existing tags that are not in the
                        // given set; otherwise the given tags replace the line.
                        if (tags != null && line == 4) {
                            // change tags
                            if (bOverwrite) {
                                newMeta.append(readBuffer).append(" ").append(tags);
                            } else if (bKeepOld) {
                                StringBuilder addTags = new StringBuilder();
                                String addStringsSplit[] = tags.split(" ");
                                String existingStringsSplit[] = readBuffer.split(" ");

                                ArrayList<String> checkTags = new ArrayList<>();

                                checkTags.addAll(Arrays.asList(addStringsSplit));

                                for (String it : existingStringsSplit) {
                                    if (!checkTags.contains(it)) {
                                        if (addTags.toString().length() > 0)
                                            addTags.append(" ");
                                        addTags.append(it);
                                    }
                                }

                                newMeta.append(addTags.toString());
                            }
                            else {
                                newMeta.append(tags);
                            }
                        } else {
                            // change title
                            if (strName != null && newName != null && line == 1 && readBuffer.equals(strName)) {
                                // The title line is only changed when it equals strName exactly.
                                newMeta.append(newName);
                            } else {
                                newMeta.append(readBuffer);
                            }
                        }


                        // Each rewritten line ends with the platform line separator.
                        newMeta.append(separator);
                        line++;
                    }

                    // The download has to be completed and the connection dropped before a new one
                    // is opened for the upload.
                    ftp.completePendingCommand();
                    in.close();
                    ftp.disconnect();


                    ftp = connectFtp();

                    String remoteFile = metaFilename;

                    ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);

                    // save new meta file
                    boolean success = true;
                    // getBytes uses the platform default charset for the upload.
                    InputStream is = new ByteArrayInputStream(newMeta.toString().getBytes());
                    try {
                        String remotepath = path;
                        ftp.changeWorkingDirectory(remotepath);
                        success = ftp.storeFile(remoteFile, is);

                        EpgController.log("FTP result: " + success, false, false, false);
                    } finally {
                        is.close();
                    }

                    return success;
                } else {
                    return false;
                }
            } catch (Exception e) {
                EpgController.log("Exception saving movie tags", false, false, false);
                EpgController.log(e.getClass().toString(), false, false, false);
                EpgController.log(e.getMessage(), false, false, false);
                return false;
            } finally {
                try {
                    if (in != null)
                        in.close();
                    // Disconnects whichever client ftp refers to last, which is the upload client
                    // once that step was reached.
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Up to four attempts of copyMovieFile, each re-running the df check; the first success stops
     * further tries.
     */
    public final boolean copyMovieWithRetries(String movieRef, String localFolder, Long size) {

        boolean copySuccess = copyMovieFile(movieRef, localFolder, size);

        if (!copySuccess) {
            EpgController.log("COPY FAILED: RETRY 1", false, false, false);

            copySuccess = copyMovieFile(movieRef, localFolder, size);
        }

        if (!copySuccess) {
            EpgController.log("COPY FAILED: RETRY 2", false, false, false);

            copySuccess = copyMovieFile(movieRef, localFolder, size);
        }

        if (!copySuccess) {
            EpgController.log("COPY FAILED: RETRY 3", false, false, false);

            copySuccess = copyMovieFile(movieRef, localFolder, size);
        }

        return copySuccess;
    }

    /**
     * Renames a service in a bouquet through the bouquet editor and returns the single result's
     * success; a failure's text goes to setStatus. oldReference is sent as newName and
     * newReference as sRef, with mode 0 for bInplace, else 1.
     */
    public final boolean renameService(String oldReference, String sourceRef, String newReference, String newReferenceBefore, boolean bInplace) {

        setStatus("");

        boolean addSuccess;

        String requestUrl = getBouqueteditorPath() + "renameservice?";

        if (sourceRef != null) {
            requestUrl = requestUrl + "sBouquetRef=" + urlEncode(sourceRef) +
                    "&sRef=" + urlEncode(newReference) +
                    "&sRefBefore=" + urlEncode(newReferenceBefore);
        } else {
            // Without sourceRef the URL reads "renameservice?&sRef=...", with the reference left
            // unencoded.
            requestUrl = requestUrl + "&sRef=" + newReference;
        }

        requestUrl = requestUrl +
                "&newName=" + oldReference;

        if (bInplace)
            requestUrl = requestUrl + "&mode=0";
        else
            requestUrl = requestUrl + "&mode=1";

        // createResultParser gives the JSON or XML parser that matches the web interface, and
        // query dispatches on its type.
        List<ResultState> addResults = (List<ResultState>) query(requestUrl, createResultParser());

        if (addResults != null && addResults.size() == 1) {
            addSuccess = addResults.get(0).success;
            if (!addSuccess)
                setStatus(addResults.get(0).text);
        } else
            addSuccess = false;

        return addSuccess;
    }

    /**
     * Moves a recording by copying it with retries, then removing every file with its base name
     * from the source folder over SSH. Returns false if the copy failed. The rm is skipped when
     * source and destination folders are equal (ignoring case), since it would then delete the
     * only copy.
     */
    public final boolean moveMovieFile(String movieRef, String localFolder, Long size) {

        boolean copySuccess = copyMovieWithRetries(movieRef, localFolder, size);

        if (copySuccess) {
            String path = movieRef.substring(0, movieRef.lastIndexOf("/") + 1);
            String filename = movieRef.substring(movieRef.lastIndexOf("/") + 1);

            String extension = movieRef.substring(movieRef.lastIndexOf("."));
            filename = filename.replace(extension, ".");

            if (!localFolder.endsWith("/")) {
                localFolder = localFolder + "/";
            }

            if (!path.endsWith("/")) {
                path = path + "/";
            }

            if (!path.equalsIgnoreCase(localFolder)) {
                String cmd = "rm \"" + path + filename + "\"*";
                copySuccess = runSshCommand(cmd);
            }
        }

        return copySuccess;
    }

    /**
     * For every service whose reference contains "FROM BOUQUET", keeps the original in sourceRef
     * and replaces the reference with the first entry /web/getservices returns for it. If none
     * comes back, the reference stays. zapToService and getEventsForService later send sourceRef
     * when it is set. One request is made per such service.
     */
    public final void resolveAlternativeServiceRefs(List<ServiceBouquet> bouquets) {
        for(ServiceBouquet b : bouquets) {
            for(ServiceEntry s : (ArrayList<ServiceEntry>) b.getServices()) {
                if (s.getReference().contains("FROM BOUQUET")) {
                    s.sourceRef = s.getReference();

                    // get ServiceEntry for alternative ref

                    String searchEntryCmd = "/web/getservices?sRef=" + s.getReference();

                    EpgController.log("Get alternative service ref", false, false, false);

                    List<ServiceEntry> getservicesResults = (List<ServiceEntry>) queryXml(searchEntryCmd, new ServiceReferenceHandler());
                    String altRef = s.getReference();
                    if (getservicesResults != null && getservicesResults.size() > 0)
                        altRef = getservicesResults.get(0).getReference();

                    s.setReference(altRef);
                }
            }
        }
    }

    /**
     * Sends a recording's cut list to /api/movieinfo, but only after a bare call to the same
     * endpoint has returned exactly one record; otherwise it just logs. cuts goes in unencoded,
     * and the outcome is only logged.
     */
    public final void saveMovieProgress(String movieRef, String cuts) {
        boolean isCutListApiAvailable = true;
        try {
            List<?> cutlistGetResult = queryJson("/api/movieinfo", new CutListParser());
            if (cutlistGetResult == null || cutlistGetResult.size() != 1)
                isCutListApiAvailable = false;
        } catch (Exception e) {
            isCutListApiAvailable = false;
        }

        if (isCutListApiAvailable) {
            EpgController.log("Saving movie progress for " + movieRef + " Cuts: " + cuts, false, false, false);

            String url = "/api/movieinfo?sref=" + urlEncode(movieRef) + "&cuts=" + cuts;

            try {
                List<?> resultList = queryJson(url, new CutListParser());
                EpgController.log("Saving movie progress result: " + (resultList != null), false, false, false);
            } catch (Exception ignored) {
            }
        } else {
            EpgController.log("Ignoring saving movie progress because movieinfo is not available", false, false, false);
        }

    }

    /**
     * Makes the receiver's global tag list equal to tags. With the movietags API, each tag missing
     * on the box is added and each extra one is deleted by name. Without it, the names are written
     * one per line to /etc/enigma2/movietags over FTP. Returns true after the API route, else the
     * FTP upload result.
     */
    public final boolean saveMovieTags(List<TimerName> tags) {

        boolean isMovieTags = true;
        try {
            List<?> controlGetMovietagsResults = queryJson("/api/movietags", new MovieListParser());
            if (controlGetMovietagsResults == null)
                isMovieTags = false;
        } catch (Exception e) {
            isMovieTags = false;
        }

        if (isMovieTags) {
            List<TimerName> tagList = null;
            String url = "/web/gettags";
            try {
                tagList = (List<TimerName>) queryXml(url, new TagHandler());
            } catch (Exception ignored) {
            }

            ArrayList<TimerName> addList = new ArrayList<>();
            ArrayList<TimerName> removeList = new ArrayList<>();
            for (TimerName item : tags) {
                if (!containsChannel(tagList, item)) {
                    addList.add(item);
                }
            }
            for (TimerName item : tagList) {
                if (!containsChannel(tags, item)) {
                    removeList.add(item);
                }
            }

            for (TimerName addItem : addList) {
                addMovieTag(addItem, null);
            }
            for (TimerName removeItem : removeList) {
                deleteMovieTags(removeItem, null);
            }

            return true;
        }

        boolean success = false;

        StringBuilder newMeta = new StringBuilder();

        // FTP route example: tags "news" and "sport" give the file "news\nsport\n".
        for (TimerName tag : tags) {
            newMeta.append(tag.name).append("\n");
        }

        FTPClient ftp = connectFtp();

        if (ftp != null) {
            // saving movietags

            try {
                ftp.enterLocalPassiveMode();
                ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                ftp.setFileType(FTP.BINARY_FILE_TYPE);

                String remoteFile = "movietags";

                InputStream is = new ByteArrayInputStream(newMeta.toString().getBytes());
                try {

                    String path = "/etc/enigma2/";
                    ftp.changeWorkingDirectory(path);
                    success = ftp.storeFile(remoteFile, is);
                } finally {
                    is.close();
                }

            } catch (Exception e) {
                EpgController.log("Exception saving movietags", false, false, false);
                EpgController.log(e.getClass().toString(), false, false, false);
                EpgController.log(e.getMessage(), false, false, false);
            } finally {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }

        return success;
    }

	// Picon update routine of DreamEpgConnection: reads picon files from the box over FTP and
	// saves them through the database helper.
	public final void updatePicons(final HashMap services, final Context context, final int reference, final EpgDatabaseHelper databaseHelper) {
		int found = 0;
		EpgController.logInfo("Updating picons from receiver... ");
		// The picon root directory; a trailing '/' is added so file names can be appended
		// directly.
		String piconDir = PreferencesManager.getInstance().getString2("edittext_picon_dir", "");
		if (!piconDir.endsWith("/")) piconDir = piconDir + "/";
		currentDir = "";
		DreamEpgConnection.piconsFound = 0;

		// Nothing happens unless the FTP host passes checkConnection.
		if (checkConnection(PreferencesManager.getInstance().getString2("edittext_host_ftp", ""))) {

			final FTPClient ftp = connectFtp();
			if (ftp != null) {
				try {
					ftp.enterLocalPassiveMode();
					ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
					ftp.setFileType(FTP.BINARY_FILE_TYPE);

					// maximumWidth for decodeSafeBitmap is 100, or 220 with HD icons; these match
					// the fixed tables in calculateSampleSize.
					int maxIconWidth = 100;
					if (EpgController.getOrCreateInstance(context).isHdIconEnabled()) {
						EpgController.logInfo("Using XXHDPI picons if available");
						maxIconWidth = 220;
					}

					EpgController.getOrCreateInstance(context).runTask(reference, "PROGRESS_PICON_START");

					final ArrayList dirs = listDirsRecursive(piconDir, ftp);
					// listDirsRecursive already includes the root, so this only matters when it
					// returned nothing.
					if (dirs.size() == 0) dirs.add(piconDir);

					boolean missingOnly;

					// files is never cleared, so the name index built below covers PNGs from this
					// directory and all earlier ones.
					final ArrayList files = new ArrayList();
					// With only_missingpicons off (it defaults to on), the whole picons table is
					// emptied first so that every picon is reloaded.
					missingOnly = PreferencesManager.getInstance().getBoolean2("only_missingpicons", true);
					if (!missingOnly) {
						try {
							databaseHelper.database.delete("picons", null, null);
						} catch (final Exception e1) {
						}
					}

					int maxPiconWidth = 0;
					for (final Iterator it = dirs.iterator(); it.hasNext(); ) {
						Bitmap bitmap;
						String dirName = (String) it.next();
						currentDir = dirName;
						if (!dirName.endsWith("/")) {
							dirName = dirName + "/";
						}

						EpgController.logInfo("Scanning dir: " + dirName);
						// Only plain .png files are collected; directories (type 1) are skipped.
						FTPFile[] list = ftp.listFiles(dirName);
						for (FTPFile element : list) {
							final FTPFile ftpfile = element;
							// type 1 marks a directory
							if ((ftpfile.getType() == 1) == false) {
								if (ftpfile.getName().toLowerCase().endsWith(".png")) {
									files.add(ftpfile.getName());
								}
							}
						}

						// picons is created per directory, so the already-found check only applies
						// within one directory pass.
						final ArrayList picons = new ArrayList();
						// The stored maxPiconWidth is dropped at each directory and written back
						// after the pass if the width measured so far is larger.
						PreferencesManager.init(context).remove("maxPiconWidth");
						int counter = 0;
						// services maps each service reference to its service name; counter feeds
						// the progress task.
						for (final Iterator i = services.keySet().iterator(); i.hasNext(); ) {
							final String servicereference = (String) i.next();
							EpgController.getOrCreateInstance(context).runTask(counter, "PROGRESS_PICON_COUNT");
							++counter;

							String iconName = null, piconname = null;
							if (servicereference != null && picons.contains(servicereference) == false) {
								// Example: "1:0:19:2B66:3F3:1:C00000:0:0:0:" gives the name
								// "1_0_19_2B66_3F3_1_C00000_0_0_0.png".
								iconName = servicereference.substring(0, servicereference.length() - 1);	// remove last colon
								piconname = iconName.replace(":", "_") + ".png";
								String altName = null;
								// The alternative name is the part before "::" or, for a reference
								// holding "http", the part before that with a trailing '_'
								// removed, so "4097:0:1:A:0:http..." gives "4097_0_1_A_0.png".
								if (iconName.contains("::")) altName = iconName.substring(0, iconName.indexOf("::")).replace(":", "_") + ".png";
								if (iconName.contains("http")) {
									altName = iconName.substring(0, iconName.indexOf("http")).replace(":", "_") + ".png";
									if (altName.contains("_.png")) altName = altName.replace("_.png", ".png");
								}

								String filename = dirName + piconname;
								// retrieveFileStream returns null when the server refuses the
								// file, which drives the chain of fallbacks below.
								InputStream ttt = ftp.retrieveFileStream(filename);
								try {
									// Lookup order: exact name, then the alternative name, then
									// name-index matches (by service name, by the "::" cut, by
									// four buildLogoFileName variants), then direct tries of the
									// "::" cut and the four variants.
									if (ttt == null && altName != null) {
										filename = dirName + "/" + altName;
										ttt = ftp.retrieveFileStream(filename);
									}
									// Index of all PNG filenames listed so far
									final HashMap picIdx = EpgController.buildPiconMap(files);
									if (ttt == null) {
										// Name-based matching using the service name
										final String tvhName = (String) services.get(servicereference);

										// findPicon looks the service name up in the index of
										// listed PNG names.
										String found2 = EpgController.findPicon(tvhName, picIdx);
										if (found2 == null && servicereference.contains("::")) {
											found2 = EpgController.findPicon(
												servicereference.substring(0, servicereference.indexOf("::")).replace(":", "_") + ".png",
												picIdx);
										}
										if (found2 == null) found2 = EpgController.findPicon(buildLogoFileName(iconName, false, false), picIdx);
										if (found2 == null) found2 = EpgController.findPicon(buildLogoFileName(iconName, true, false), picIdx);
										if (found2 == null) found2 = EpgController.findPicon(buildLogoFileName(iconName, false, true), picIdx);
										if (found2 == null) found2 = EpgController.findPicon(buildLogoFileName(iconName, true, true), picIdx);

										if (found2 != null) {
											piconname = found2;
											filename = dirName + "/" + piconname;
											ttt = ftp.retrieveFileStream(filename);
										}
									}
									if (ttt == null) {
										if (servicereference.contains("::")) {
											piconname = servicereference.substring(0, servicereference.indexOf("::")).replace(":", "_") + ".png";
											if (piconname != null) {
												filename = dirName + "/" + piconname;
												ttt = ftp.retrieveFileStream(filename);
											}
										}
									}
									if (ttt == null) {
										piconname = buildLogoFileName(iconName, false, false);
										filename = dirName + "/" + piconname;
										ttt = ftp.retrieveFileStream(filename);
										if (ttt == null) {
											piconname = buildLogoFileName(iconName, true, false);
											filename = dirName + "/" + piconname;
											ttt = ftp.retrieveFileStream(filename);
										}
										if (ttt == null) {
											piconname = buildLogoFileName(iconName, false, true);
											filename = dirName + "/" + piconname;
											ttt = ftp.retrieveFileStream(filename);
										}
										if (ttt == null) {
											piconname = buildLogoFileName(iconName, true, true);
											filename = dirName + "/" + piconname;
											ttt = ftp.retrieveFileStream(filename);
										}
									}
								} catch (final Exception e) {
									EpgController.logException("Exception retrieving file", e);
								}

								// A stream was found: it is decoded, stored against the service
								// reference, and the largest value savePiconBitmap returns is
								// kept.
								if (ttt != null) {
									++found;
									// centerSize is on unless alwaysHDIcon is set; maximumSize is
									// 400 with HD icons, else 200.
									bitmap = decodeSafeBitmap(ttt, ftp, filename, maxIconWidth, !PreferencesManager.init(context).getBoolean2("alwaysHDIcon", false), EpgController.getOrCreateInstance(context).isHdIconEnabled() ? 400 : 200);
									final int saved = databaseHelper.savePiconBitmap(servicereference, bitmap);
									if (saved > maxPiconWidth) maxPiconWidth = saved;
									// Ends the last download on the control connection;
									// decodeSafeBitmap has already closed its stream.
									ftp.completePendingCommand();

									picons.add(servicereference);
									++DreamEpgConnection.piconsFound;
								} else {
									EpgController.logInfo("No picon found for: " + ((String) services.get(servicereference)) + " / " + servicereference + " Folder: " + dirName);
								}
							}
						}

						long maxWidth = maxPiconWidth;
						if (maxWidth > PreferencesManager.init(context).getLong2("maxPiconWidth", 0L)) PreferencesManager.init(context).putLong("maxPiconWidth", maxWidth);
					}
				} catch (final OutOfMemoryError e) {
					// Running out of memory, or an IO error, stops the whole run; the finally
					// block still disconnects.
					EpgController.logInfo("Exception loading picons: Out of memory");
				} catch (final IOException e) {
					EpgController.logException("IOException loading picons", e);
				} finally {
					try {
						EpgController.logInfo("DEBUG: Before disconnect");
						ftp.disconnect();
						EpgController.logInfo("DEBUG: After disconnect");
						EpgController.logInfo("Picons found: " + found + " / " + services.size());
					} catch (final IOException e) {
					}
				}
			}
		}
	}

    // --- Connection status helpers ---

    public final void setStatus(String status) {
        this.model = status;
        // Only non-empty text is logged as an error, so setStatus("") just clears model before a
        // new request.
        if (status != null && status.length() > 0) {
            EpgController.log("ERROR: DreamEPGConnection " + status, true, false, false);
        }
    }

    /** Sends a power state command; the command number is mapped to the device's newstate value. */
    public final List setPowerState(int state) {
        if (state == 0) {
            throw new NullPointerException();
        }
        // Command numbers 1 to 6 map to newstate 0 to 5, so 5 sends newstate=4; any other number
        // sends -1.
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

        return queryXml("/web/powerstate?newstate=" + state, new EpgEventHandler("e2powerstate", false));
    }

    /**
     * isOpenWebif may itself query the receiver on first use, since its answer is cached in
     * preferences.
     */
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

        // frozenMode acts as the transcode flag for both credential and URL building.
        String credentials = buildCredentialsPrefix(activity, frozenMode, subtitles);

        boolean internalVLC = false;

        // isVersionB selects the alt remote (m3u playlist) URL form.
        String urlMainPart = buildStreamUrl(credentials, realUrlName, realUrl, frozenMode, EpgController.getOrCreateInstance(activity).isVersionB());

        // Apply transcoding parameters if enabled
        if (frozenMode && PreferencesManager.getInstance().getBoolean2("transcoding_enabled", false) && PreferencesManager.getInstance().getBoolean2("transcoding_params_enabled", false)) {
            String framerate = PreferencesManager.getInstance().getString2("transcoding_framerate", "29970");
            String bitrate = PreferencesManager.getInstance().getString2("transcoding_bitrate", "500000");
            int transcodingType = PreferencesManager.getInstance().getIntForProfile(0, "transcoding_type");
            // For transcoding type 0, the settings are pushed to the receiver by two commands
            // before the stream starts; the stream URL itself stays unchanged.
            if (transcodingType == 0) {
                String resolution = PreferencesManager.getInstance().getString2("transcoding_resolution", "1280x720");
                // Known resolutions become short names, so "1280x720" becomes "720p"; others are
                // sent as they are.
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
                    // With bitrate 500000 and framerate 29970, the second command is
                    // "transcoding?bitrate=500000&framerate=29970"; without a bitrate, the
                    // framerate gets '?' instead.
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

        // The star rating is appended as a progress parameter unless either of the two controller
        // flags checked here is set.
        if (event != null && event.starRating != 0 && !EpgController.getOrCreateInstance(activity).autotimerPending && !EpgController.getOrCreateInstance(activity).huaweiBuild) {
            urlMainPart += "&progress=" + event.starRating;
        }

        EpgController.log("Stream URL: " + urlMainPart, false, false, false);

        Uri videoPath = Uri.parse(urlMainPart);
        intent.setDataAndType(videoPath, "video/*");

        // VLC external startup
        if (EpgController.getOrCreateInstance(activity).isVersionC()) {
            // Version C hands the URL to one fixed external player package with decodedUrl as
            // title. It returns true even when activity is null, and false only if the launch
            // throws.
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
            // Version B uses a bare VIEW intent with no MIME type, leaving the choice of app to
            // Android.
            Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(urlMainPart));
            activity.startActivity(mIntent);
            return true;
        }

        String extra = "";
        if (event != null) {
            extra = event.getName();
        }

        // Otherwise startStreamPlayer decides: decodedUrl is the title, the built URL the
        // reference, realUrlName the type and realUrl the action, and the event name fills its
        // premium code argument.
        return startStreamPlayer(intent, activity, decodedUrl, urlMainPart, realUrlName, realUrl, event, frozenMode, null, extra, null, internalVLC);
    }

    /** Fetches all bouquets from the device, including services for each bouquet. */
    public final List<ServiceBouquet> getBouquets(final Context context, boolean showEmpty) {
        EpgController.log("Get bouquets", false, false, false);
        // Top-level bouquets come first, limited by getMaxServices; a failed request is treated as
        // none.
        List<ServiceBouquet> bouquetList = (List<ServiceBouquet>) queryXml("/web/getservices", new ServiceXmlHandler(EpgController.getOrCreateInstance(context).getMaxServices()));

        if (bouquetList == null) {
            bouquetList = new ArrayList<>();
        }

        for (ServiceBouquet bouquet : bouquetList) {
            // One /web/getservices request per bouquet fills its services; in demo mode every
            // bouquet gets the fixed standard listing.
            String request = "/web/getservices?sRef=" + bouquet.reference;
            if (EpgController.getOrCreateInstance(context).isDemoMode()) {
                request = "/web/getservices_standard";
            } else {
                PreferencesManager.getInstance().getBoolean2("DEMO", false);
            }
            List serviceList = queryXml(request, new ServiceHandler());
            if (serviceList != null) {
                bouquet.setServices(serviceList);
            }
        }

        int serviceCount = 0;
        for (ServiceBouquet bouquet : bouquetList) {
            serviceCount += bouquet.getServices().size();
        }

        // If no bouquets or no services came back at all, /web/getallservices is tried instead.
        if (bouquetList.size() == 0 || serviceCount == 0) {
            EpgController.log("Workaround: Using alternative bouquet listing", false, false, false);
            bouquetList = (List<ServiceBouquet>) queryXml("/web/getallservices", new BouquetXmlHandler(EpgController.getOrCreateInstance(context).getMaxServices()));
        }

        if (bouquetList == null) bouquetList = new ArrayList<>();

        try {
            if (bouquetList.size() > 0 && !EpgController.getOrCreateInstance(context).isDemoMode()) {
                // Radio bouquets (on by default) are appended after the TV ones, each titled
                // "Radio: " plus its name and flagged radio; any whose services cannot be fetched
                // is left out.
                if (PreferencesManager.getInstance().getBoolean2("check_radio_bq", true)) {
                    List<ServiceBouquet> bouquetRadioList = (List<ServiceBouquet>) queryXml("/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet", new ServiceXmlHandler(EpgController.getOrCreateInstance(context).getMaxServices()));
                    if (bouquetRadioList == null) bouquetRadioList = new ArrayList<>();
                    for (ServiceBouquet bouquet : bouquetRadioList) {
                        String request = "/web/getservices?sRef=" + urlEncode(bouquet.reference);
                        List serviceList = queryXml(request, new ServiceHandler());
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
                // Walking backwards keeps the indexes valid while removing.
                for (int i = bouquetList.size() - 1; i >= 0; i--) {
                    ServiceBouquet bouquet = bouquetList.get(i);
                    if (bouquet.getServices().size() == 0) {
                        bouquetList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            EpgController.log("Error getting bqs: " + e.getMessage(), false, false, false);
        }

        try {
            // Runs last, so the alternative lookup covers the radio bouquets too; its errors are
            // logged and the list is still returned.
            resolveAlternativeServiceRefs(bouquetList);
        } catch (Exception e) {
            EpgController.log("Error replacing bqs: " + e.getMessage(), false, false, false);
        }

        return bouquetList;
    }

    /** Checks FTP access and verifies which recording directories exist. */
    public final boolean checkRecordingDirs() {
        FTPClient client = connectFtp();
        if (client == null) {
            return false;
        }
        try {
            // cwd returns the FTP reply code; isHttpSuccess accepts any 2xx, which includes the
            // 250 an FTP server sends for a successful directory change.
            if (isHttpSuccess(client.cwd("/hdd/movie/"))) {
                // A found directory sets its flag to true; a directory that is not there leaves
                // the stored value untouched.
                PreferencesManager.getInstance().putBoolean("hddMovieExists", true);
            }
            if (isHttpSuccess(client.cwd("/media/hdd/movie/"))) {
                PreferencesManager.getInstance().putBoolean("mediaHddMovieExists", true);
            }

            if (isHttpSuccess(client.cwd("/hdd/movie/" + ".Trash/"))) {
                PreferencesManager.getInstance().putBoolean("hddTrashDirExists", true);
            }
            if (isHttpSuccess(client.cwd("/media/hdd/movie/" + ".Trash/"))) {
                PreferencesManager.getInstance().putBoolean("mediaHddTrashDirExists", true);
            }

            if (isHttpSuccess(client.cwd("/hdd/movie/" + "trashcan/"))) {
                PreferencesManager.getInstance().putBoolean("hddTrashcanDirExists", true);
            }
            if (isHttpSuccess(client.cwd("/media/hdd/movie/" + "trashcan/"))) {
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
        // A /web/about answer is enough; its service name is returned.
        SourceInfo info = getDeviceAbout();
        if (info != null) {
            return info.path;
        }

        String result = null;
        final int currentProfile = PreferencesManager.getInstance().activeProfileId;
        boolean success = false;

        final DreamEpgConnection connection = DreamEpgConnection.getInstance();

        // Outside the two DVB player modes, the power state decides: 0 (awake) or 1 (standby)
        // count as reachable, and 2 (unexpected answer) or -1 (error) do not. The DVB player modes
        // use checkConnection on the profile's internal host.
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
            // boxVersion is emptied so that a stale error does not survive a successful load.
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
            List infoList = queryXml("/web/about", new AboutXmlHandler());
            // Only an answer with exactly one record counts; its item count is stored as the tuner
            // count and its url field as devicemodel.
            if (infoList != null && infoList.size() == 1) {
                SourceInfo info = (SourceInfo) infoList.get(0);
                EpgController.log("DeviceAbout: " + info.path, false, false, false);
                PreferencesManager.getInstance().putInt(info.items.size(), "tuner_count");
                PreferencesManager.getInstance().putString("devicemodel", info.url);
                return info;
            }
        } catch (Exception e) {
            EpgController.log("Exception in getDeviceAbout " + e.getMessage(), false, false, false);
        }
        EpgController.log("DeviceAbout EMPTY", false, false, false);
        return null;
    }

    /** Tells the device to remove stale timer events. */
    public final void cleanupTimers() {
        // Clears the status first; the answer itself is not checked.
        setStatus("");
        queryXml("/web/timercleanup?cleanup=true", new LocationHandler("e2simplexmlresult", 1));
    }

    /**
     * Reads the active profile's internal connection settings and asks for /web/deviceinfo.
     */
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

    /**
     * Requests /web/deviceinfo with the given settings and a 90 s read timeout, and keeps the
     * single result in deviceInfo. On the way it may switch demo mode on, and it stores the first
     * address's value as MAC if none is stored yet. It also stores the resolved IP of host and the
     * interface count as tuner_count. Any exception, including an unresolvable host, returns null.
     */
    public final NetworkConfig requestDeviceInfo(String user, String password, String host, String port, boolean useHttps) {
        EpgController.log("Getting device info: " + host + ":" + port + " Username: " + user, false, false, false);
        try {
            boolean useAuth = false;
            useAuth = PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false);
            // fetchAll is synchronized on this object, so device-info requests never overlap each
            // other.
            List deviceInfoList = fetchAll("/web/deviceinfo", new DeviceInfoXmlHandler(), useHttps, user, password, host, port, null, useAuth, PreferencesManager.getInstance().getString2("session_token", ""), 90000);
            if (deviceInfoList != null && deviceInfoList.size() == 1) {
                NetworkConfig deviceInfo = (NetworkConfig) deviceInfoList.get(0);
                this.deviceInfo = deviceInfo;

                if (deviceInfo != null) {
                    // A device whose dns field reads "DEMO" switches the app into demo mode.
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
                            // An existing MAC is kept, while the IP is refreshed on every call.
                            if (PreferencesManager.getInstance().getString2("MAC", "").length() == 0)
                                PreferencesManager.getInstance().putString("MAC", macAddress);
                            InetAddress inetAddr = InetAddress.getByName(host);
                            String ip = inetAddr.getHostAddress();
                            PreferencesManager.getInstance().putString("IP", ip);
                        }
                    }
                }

                // Overwrites the tuner count that getDeviceAbout stores from its own list.
                if (this.deviceInfo != null && this.deviceInfo.interfaces != null)
                    PreferencesManager.getInstance().putInt(this.deviceInfo.interfaces.size(), "tuner_count");

                return this.deviceInfo;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Zaps the receiver to a service. An alternative group's original reference (sourceRef) is
     * sent as it is; otherwise the reference is percent-encoded. Returns true when the single
     * result reports success, with its text in model.
     */
    public final boolean zapToService(ServiceEntry serviceEntry) {
        if (serviceEntry != null) {
            String reference = "web/zap?sRef=" + DreamEpgConnection.urlEncode(serviceEntry.getReference());
            if (serviceEntry.sourceRef != null && serviceEntry.sourceRef.length() > 0) {
                reference = "web/zap?sRef=" + serviceEntry.sourceRef;
            }

            List list = queryXml(reference, new LocationHandler("e2simplexmlresult", 1));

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
        // Holding the service stream open for 2 s makes the receiver tune to it, and a further 3 s
        // wait lets its EPG arrive; errors are only logged, and the EPG is still fetched.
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
            // Zaps first; if that fails or isInStandby reports true, power command 5 is sent and
            // the zap repeated, and the box is put back later with command 6.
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

            // A 5 s wait after the zap lets the receiver collect EPG data for the service.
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

        // The EPG request follows the same reference rule as zapToService.
        ref = "/web/epgservice?sRef=" + DreamEpgConnection.urlEncode(ref);
        if (serviceEntry.sourceRef != null && serviceEntry.sourceRef.length() > 0)
            ref = "/web/epgservice?sRef=" + serviceEntry.sourceRef;

        // Uses the same settings as queryXml, called directly.
        List<EpgEvent> eventList = callUrlAndGetObjects(ref, new EpgEventHandler("e2event", false), PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), null, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);

        // Demo mode replaces the times with back-to-back two-hour slots from the start of the
        // current hour, so at 14:37 the events get 14:00-16:00, 16:00-18:00 and so on.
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
        // The bouquet reference is sent unencoded.
        ref = "/web/epgnownext?bRef=" + ref;

        List<EpgEvent> eventList = (List<EpgEvent>) queryXml(ref, new EpgEventHandler("e2event", true));

        // In demo mode a single returned event is copied once per service, each copy with that
        // service's name and reference and the same two-hour slot from the current hour.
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

        // An empty or failed answer gets one more try at /web/alvitra with the same parameter.
        if (eventList == null || eventList.size() == 0) {
            ref = "/web/alvitra?bRef=" + bq.reference;
            eventList = (List<EpgEvent>) queryXml(ref, new EpgEventHandler("e2event", true));
        }

        return eventList;
    }

	/**
	 * Opens and logs in an FTP client in passive mode using the FTP settings. It returns null when
	 * FTP is disabled, the login is refused or connecting fails. The caller owns the client and
	 * must disconnect it.
	 */
	public final FTPClient connectFtp() {
		boolean ftpDisabled = PreferencesManager.getInstance().getBoolean2("ftp_disabled", false);

		if (ftpDisabled) {
			return null;
		}

		String hostname = PreferencesManager.getInstance().getString2("edittext_host_ftp", "");
		EpgController.log("FTP Connection reachable: " + true, false, false, false);

		if (hostname.toLowerCase().startsWith("http://")) {
			hostname = hostname.replace("http://", "");
		} else if (hostname.toLowerCase().startsWith("https://")) {
			hostname = hostname.replace("https://", "");
		}

		int port = 21;

		try {
			// A port setting that is not a number keeps the default 21.
			port = Integer.parseInt(PreferencesManager.getInstance().getString2("edittext_portftp", "21"));
		} catch (Exception ignored) {
		}

		try {
			FTPClient ftpClient = new FTPClient();
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setDefaultPort(port);
			ftpClient.setConnectTimeout(10000);
			ftpClient.connect(hostname);
			boolean result = ftpClient.login(PreferencesManager.getInstance().getString2("edittext_user_ftp", ""), PreferencesManager.getInstance().getString2("edittext_password_ftp", ""));

			// After a refused login, checkConnection tells a wrong password apart from an
			// unreachable server; the second status overwrites the first.
			if (!result){
				setStatus(resources.getString(R.string.WrongPasswordFTP));
				if (!checkConnection(hostname)){
					setStatus("Connection to server failed");
				}
				return null;
			}

			ftpClient.enterLocalPassiveMode();

			return ftpClient;
		} 
		catch (IOException ex){
			EpgController.log(ex.getMessage(), false, false, false);
			setStatus(ex.getMessage());
		}catch (Exception e)
		{
			EpgController.log(e.getMessage(), false, false, false);
			if (resources != null)
				setStatus(resources.getString(R.string.ErrorFTP));
		}

		return null;
	}

	@SneakyThrows
	public final HttpURLConnection openConnection(String host, String url, String sessionId, boolean getEvent, boolean useAuthentication, String username, String password, boolean usePostForEvent, int connectTimeoutInMs, int readTimeoutInMs, boolean refreshConnection, HttpURLConnection con) {
		if (sessionId != null && sessionId.length() > 0 && !usePostForEvent) {
			if (!url.contains("?"))
				url += "?sessionid=" + sessionId;
			else
				url += "&sessionid=" + sessionId;
		}

		URL u = new URL(host + url);
		DigestAuthentication digest = null;
		// For the Digest retry, the challenge is read from con, the 401 connection; if that parse
		// fails, no Authorization header is set.
		if (refreshConnection) {
			// Digest credentials are taken from the challenge of the given connection
			try {
				digest = DigestAuthentication.fromResponse(con);
				digest.username(username).password(password);
			} catch (Exception exDigest) {
			}
		}

		HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
		urlConnection.setConnectTimeout(connectTimeoutInMs);
		urlConnection.setReadTimeout(readTimeoutInMs);

		if (refreshConnection) {
			EpgController.log("Using digest authentication", false, false, false);
			if (digest != null) {
				// The digest covers only the path, without the query, for a GET with an empty
				// body.
				String uri = urlConnection.getURL().getPath();
				String digestAuth = null;
				synchronized (digest) {
					digestAuth = digest.getAuthorizationForRequest("GET", uri, new byte[0]);
				}
				urlConnection.setRequestProperty("Authorization", digestAuth);
			}

		} else if (useAuthentication) {
			// Basic credentials are sent up front, so "root:pw" becomes "Basic cm9vdDpwdw==".
			String auth = username + ":" + password;
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
			String authHeaderValue = new String(encodedAuth);
			// The default Authenticator is process-wide; this flag lets it answer just one
			// challenge per opened connection, so a rejected password is not offered again and
			// again.
			this.basicAuthPending = true;

			if (useAuthentication) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					public final PasswordAuthentication getPasswordAuthentication() {
						if (basicAuthPending) {
							basicAuthPending = false;
							return new PasswordAuthentication(username, password.toCharArray());
						}

						return null;
					}
				});
			}

			urlConnection.setRequestProperty("Authorization", "Basic " + authHeaderValue);
		}

		// getEvent switches the method to POST.
		if (getEvent) {
			urlConnection.setRequestMethod("POST");
		}

		return urlConnection;
	}

	/**
	 * Lists a directory and all its subdirectories over FTP into a PathHistory. Returns null when
	 * the FTP host fails checkConnection, the login fails, or listing throws an IO error or runs
	 * out of memory.
	 */
	public final PathHistory getFtpLocations(String path) {
		PathHistory result = new PathHistory();

		if (!path.endsWith("/"))
			path += "/";

		if (checkConnection(PreferencesManager.getInstance().getString2("edittext_host_ftp", ""))) {
			FTPClient f = connectFtp();

			if (f != null) {
				try {
					f.enterLocalPassiveMode();
					f.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
					f.setFileType(FTP.BINARY_FILE_TYPE);
					ArrayList<String> listDir = listDirsRecursive(path, f);
					for (String element : listDir) {
						result.paths.add(element);
					}

					return result;
				} catch (IOException ioe) {
					EpgController.logException("IOException loading FTP locations", ioe);
				} catch (OutOfMemoryError exOOM) {
					EpgController.log("Exception loading FTP locations: Out of memory", false, false, false);
				} finally {
					try {
						EpgController.log("DEBUG: Before disconnect", false, false, false);
						f.disconnect();
						EpgController.log("DEBUG: After disconnect", false, false, false);
					} catch (IOException ignored) {}
				}
			}
		}

		return null;
	}

	/**
	 * Adds a bouquet through the bouquet editor, with mode 0 for onTop, else 1; a failure's text
	 * goes to setStatus.
	 */
	public final boolean addBouquet(String bouquetName, boolean onTop) {
		setStatus("");

		String url = getBouqueteditorPath() + "addbouquet?name=" + urlEncode(bouquetName);

		List<?> result = query(onTop ? url + "&mode=0" : url + "&mode=1", createResultParser());
		if ((result != null) && (result.size() == 1)) {
			if (!((ResultState) result.get(0)).success) {
				setStatus(((ResultState) result.get(0)).text);
			}
			return ((ResultState) result.get(0)).success;
		}

		return false;
	}

	/**
	 * Reads a recording's cut list from /api/movieinfo; returns null unless exactly one record
	 * comes back. The reference is sent unencoded.
	 */
	public final LongListMap getMovieInfo(String serviceRef) {
		String url = "/api/movieinfo?sref=" + serviceRef;
		try {
			List<?> result = queryJson(url, new CutListParser());
			EpgController.log("Getting movie info result: " + (result != null && result.size() == 1 ? ((LongListMap) result.get(0)).serialize() : ""), false, false, false);
			if (result != null && result.size() == 1) {
				return (LongListMap) result.get(0);
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Lists the recordings in a directory, using the JSON API when isOpenWebif is true and
	 * recordings is false, and the XML /web/movielist otherwise; path gets a trailing '/'.
	 */
	public final List<RecordingInfo> getMovieList(String path, boolean recordings) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		String url = "/web/movielist?dirname=" + path;

		if ((isOpenWebif()) && !recordings) {
			url = "/api/movielist?dirname=" + path;
		}

		List<RecordingInfo> result;
		if ((isOpenWebif()) && (!recordings)) {
			MovieListParser movielistParser = new MovieListParser();
			result = (List<RecordingInfo>) queryJson(url, movielistParser);
			// Fall back to the web interface when the API gave no usable answer
			if ((!recordings) && ((result == null) || (result.size() == 0)) && (!movielistParser.hasDirectory)) {
				EpgController.log("ERROR getting movies from API, using fallback", false, false, false);
				// The recursive call passes recordings=true, so it takes the XML route and cannot
				// recurse again; an empty answer that did report a directory is kept as empty.
				result = getMovieList(path, true);
			}
			return result;
		}

		return (List<RecordingInfo>) queryXml(url, new MovieHandler(path));
	}

	/**
	 * Adds a marker to a bouquet; previousMarker, when given, goes in unencoded as sRefBefore.
	 */
	public final boolean addMarkerToBouquet(ServiceBouquet bouquet, String marker, String previousMarker) {
		setStatus("");

		String url = getBouqueteditorPath() + "addmarkertobouquet?sBouquetRef=" + urlEncode(bouquet.reference) + "&Name=" + urlEncode(marker);

		List<?> result = query(previousMarker != null ? url + "&sRefBefore=" + previousMarker : url, createResultParser());
		if ((result != null) && (result.size() == 1)) {
			if (!((ResultState) result.get(0)).success) {
				setStatus(((ResultState) result.get(0)).text);
			}
			return ((ResultState) result.get(0)).success;
		}

		return false;
	}

	/**
	 * Adds one tag, either globally or, with serviceRef, to one recording. Spaces are removed from
	 * the name first, so "My Tag" becomes "MyTag". Errors are ignored.
	 */
	public final void addMovieTag(TimerName tag, String serviceRef) {
		String url = "/web/movietags?add=" + urlEncode(tag.name.replace(" ", ""));
		String requestUrl = serviceRef != null ? url + "&sref=" + serviceRef : url;
		try {
			queryXml(requestUrl, new TagHandler());
		} catch (Exception ignored) {
		}
	}

	// Returns 0 when the receiver is awake, 1 in standby, 2 for an unexpected answer and -1 on error
	public final int getPowerState(int profileIndex) {
		int res = -1;

		try {
			// All settings come from the given profile rather than the active one, so other
			// profiles can be probed.
			boolean https = PreferencesManager.getInstance().getBooleanForProfile(profileIndex, "check_https_internal");
			boolean authentication = PreferencesManager.getInstance().getBooleanForProfile(profileIndex, "check_useauthentication_internal");

			String username = PreferencesManager.getInstance().getStringForProfile(profileIndex, "edittext_user_internal");
			String password = PreferencesManager.getInstance().getStringForProfile(profileIndex, "edittext_password_internal");
			String host = PreferencesManager.getInstance().getStringForProfile(profileIndex, "edittext_host_internal");
			String port = PreferencesManager.getInstance().getStringForProfile(profileIndex, "edittext_port_internal");

			String sessionToken = PreferencesManager.getInstance().getStringForProfile(profileIndex, "session_token");

			// Uses a 10 s read timeout instead of the usual 90 s.
			List<NameHolder> result = callUrlAndGetObjects("/web/powerstate", new TimerHandler("e2powerstate", 0), https, username, password, host, port, null, authentication, sessionToken, 10000);
			if (result != null && result.size() == 1) {
				String suspendResponse = result.get(0).label;
				boolean isAwake = true;
				// A missing label counts as awake; otherwise only "true", in any case, does.
				if (suspendResponse != null) {
					isAwake = "true".equalsIgnoreCase(suspendResponse.trim());
				}
				res = (isAwake ? 0 : 1);
			} else {
				res = 2;
			}
		} catch (Exception e) {
			res = -1;
		}

		return res;

	}

	/**
	 * Adds a service to a bouquet, with mode 0 for addAfterCurrent; a failure whose text contains
	 * "already exists" is reported as success.
	 */
	public final boolean addServiceToBouquet(String bouquetServiceReference, String serviceReference, boolean addAfterCurrent) {
		setStatus("");

		String url = getBouqueteditorPath() + "addservicetobouquet?sBouquetRef=" + urlEncode(bouquetServiceReference) + "&sRef=" + urlEncode(serviceReference);
		if (addAfterCurrent) {
			url += "&mode=0";
		} else {
			url += "&mode=1";
		}

		List<?> result = query(url, createResultParser());
		if ((result != null) && (result.size() == 1)) {
			if (!((ResultState) result.get(0)).success) {
				String message = ((ResultState) result.get(0)).text;
				if ((message != null) && (message.contains("already exists"))) {
					return true;
				}
				setStatus(message);
			}
			return ((ResultState) result.get(0)).success;
		}

		return false;
	}

	/**
	 * Lists TV providers (types 1, 17, 195, 25) or radio providers (type 2) and puts an "all
	 * services" entry with the same type filter in front, named from resources. A failed request
	 * returns null, without the extra entry.
	 */
	public final List<ServiceEntry> getProviders(boolean radio) {
		EpgController.log("Get providers", false, false, false);
		String url = "/web/getservices?sRef=1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20FROM%20PROVIDERS%20ORDER%20BY%20name";

		if (radio) {
			url = "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		}

		List<ServiceEntry> services = (List<ServiceEntry>) queryXml(url, new ServiceHandler());

		ServiceEntry allServices = new ServiceEntry();
		if (radio) {
			allServices.setName(resources.getString(R.string.all_services_radio));
			allServices.setReference("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");
		} else {
			allServices.setName(resources.getString(R.string.all_services_tv));
			allServices.setReference("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");
		}
		if (services != null) {
			services.add(0, allServices);
		}
		return services;
	}

    /**
     * Dispatches on the parser kind; any other parser gives null without a request.
     */
    public final List<?> query(String path, Parser parser) {
        if (parser instanceof BaseXmlHandler) {
            return queryXml(path, (BaseXmlHandler) parser);
        }
        if (parser instanceof JsonValueParser) {
            return queryJson(path, (JsonValueParser) parser);
        }
        return null;
    }

    /**
     * Uses the active profile's internal settings and a 90 s read timeout; returns records or
     * null.
     */
    public final List<?> queryXml(String path, BaseXmlHandler handler) {
        return callUrlAndGetObjects(path, handler, PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), null, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);
    }

    /**
     * Same settings as queryXml, with the answer parsed as JSON.
     */
    public final List<?> queryJson(String path, JsonValueParser jsonValueParser) {
        return callUrlAndGetObjects(path, null, PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), jsonValueParser, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);
    }

    /**
     * Fire-and-forget: the body is read and discarded, and errors only reach setStatus.
     */
    public final void sendCommand(String path) {
        callUrlAndGetObjects(path, null, PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), null, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);
    }

    /**
     * Services under a reference; serviceRef goes in unencoded, so callers pass it already
     * encoded, as getAllServices does.
     */
    public final List<ServiceEntry> getServices(String serviceRef) {
        EpgController.log("Get services", false, false, false);
        String path = "/web/getservices?sRef=" + serviceRef;
        return (List<ServiceEntry>) queryXml(path, new ServiceHandler());
    }

    /**
     * Adds a timer, or changes the one described by oldEvent, through /web/timeradd or
     * /web/timerchange; with VPS on it may create the timer by event id instead. Returns success,
     * with the receiver's text or a short reason in model. A first failure is retried once with
     * workaround=true, which also shortens long descriptions.
     */
    public final boolean saveTimer(EpgEvent event, Context context, EpgEvent oldEvent, boolean vpsUpdate, boolean workaround) {
        if (event == null) {
            this.model = "Selected event is null";
            return false;
        }
        // resolveTimes runs before any start or end seconds are read.
        event.resolveTimes();
        String disabled = event.isEnabled() ? "1" : "0";
        String description = event.description;
        if (description == null || description.length() == 0) {
            description = event.longDesc;
        }
        // Workaround example: a 400-character description is cut to 250 characters plus "...".
        if (workaround && description != null && description.length() > 250) {
            description = description.substring(0, 250) + "...";
        }
        String movieDir = PreferencesManager.getInstance().getString2("edittext_movie_dir", "/hdd/movie").trim();
        if (!movieDir.endsWith("/")) {
            movieDir = movieDir + "/";
        }
        String directory = event.path;
        String dirParam = "";
        if (directory != null) {
            if (!directory.endsWith("/")) {
                directory = directory + "/";
            }
            // dirname is only sent when the event's folder differs from the default movie folder;
            // "/hdd/movie" equals "/hdd/movie/" once the slash is added, so it is left out.
            if (!(movieDir.equals(directory) || directory.length() == 0)) {
                dirParam = "&dirname=" + event.path;
            }
        }
        String serviceRef = event.getReference();
        if (serviceRef == null || serviceRef.length() == 0) {
            // A timer without a reference looks its service up by name; if none is found, the
            // method stops here.
            serviceRef = EpgController.getOrCreateInstance(context).findServiceId(event.getServiceName());
            if (serviceRef == null || serviceRef.length() == 0) {
                this.model = "Selected service is empty";
                return false;
            }
        }
        String url = "/web/timeradd?sRef=" + serviceRef;
        if (oldEvent != null) {
            url = "/web/timerchange?sRef=" + serviceRef;
        }
        boolean vpsEnabled = PreferencesManager.getInstance().getBoolean2("check_timer_vps", false);
        EpgDatabaseHelper.getFullDateTimeFormat().format(event.start);
        EpgDatabaseHelper.getFullDateTimeFormat().format(event.end);
        // begin and end are sent in seconds.
        StringBuilder builder = new StringBuilder(url + "&begin=" + event.getStartSeconds() + "&end=" + event.getEndSeconds()).append("&name=");
        builder.append(urlEncode(event.getTitle()));
        builder.append("&description=");
        builder.append(urlEncode(description));
        StringBuilder builder2 = new StringBuilder(builder.toString()).append(dirParam).append("&tags=");
        builder2.append(urlEncode(event.getDescription()));
        builder2.append("&disabled=");
        builder2.append(disabled);
        builder2.append("&justplay=");
        builder2.append(event.getFlags());
        builder2.append("&afterevent=");
        builder2.append(event.getType());
        builder2.append("&repeated=");
        int repeated;
        // repeated comes from audioMode as a number; null or a non-numeric value gives 0.
        if (event.audioMode != null) {
            try {
                repeated = Integer.parseInt(event.audioMode);
            } catch (Exception e) {
                repeated = 0;
            }
        } else {
            repeated = 0;
        }
        builder2.append(repeated);
        builder2.append("&always_zap=");
        builder2.append(event.extra);
        String timerUrl = builder2.toString();
        if (oldEvent != null) {
            // A change identifies the old timer by its channel, begin and end, and asks the
            // receiver to delete it on save.
            StringBuilder changeBuilder = new StringBuilder(timerUrl).append("&eit=");
            changeBuilder.append(oldEvent.recordStatus);
            changeBuilder.append("&channelOld=");
            changeBuilder.append(urlEncode(oldEvent.getReference()));
            changeBuilder.append("&beginOld=");
            changeBuilder.append(oldEvent.getStartSeconds());
            changeBuilder.append("&endOld=");
            changeBuilder.append(oldEvent.getEndSeconds());
            changeBuilder.append("&deleteOldOnSave=1");
            timerUrl = changeBuilder.toString();
        } else {
            timerUrl = timerUrl + "&eit=0";
        }
        if (vpsEnabled) {
            // -1: continue with the regular timer request, 0: failed, 1: done
            int vpsState;
            if (oldEvent != null) {
                // Changing the VPS flag or the archived flag on an existing timer returns false
                // here, since such a timer has to be deleted and recreated.
                if (!vpsUpdate && (oldEvent.isExtended() != event.isExtended() || oldEvent.archived != event.archived)) {
                    EpgController.log("VPS Timer needs to be deleted and recreated", false, false, false);
                    vpsState = 0;
                } else {
                    vpsState = -1;
                }
            } else if (event.isExtended()) {
                // New VPS timer: the service EPG is searched for the event id. The first match is
                // by start time against event.modified at the local timestamp format's resolution;
                // failing that, any EPG event lying fully inside the timer's window is taken.
                List<EpgEvent> events = getEventsForService(event.toServiceEntry(), false, false);
                String eventId = null;
                if (events != null && events.size() > 0) {
                    boolean found = false;
                    for (EpgEvent candidate : events) {
                        if (candidate.start != null && event.modified != null && EpgDatabaseHelper.getTimestampFormatLocal().format(event.modified.getTime()).equals(EpgDatabaseHelper.getTimestampFormatLocal().format(candidate.start.getTime()))) {
                            EpgController.log("EIT found: " + candidate.id + " EIT name: " + candidate.getTitle(), false, false, false);
                            eventId = candidate.id;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (EpgEvent candidate : events) {
                            if (candidate.start != null && candidate.end != null && event.start != null && event.end != null && event.start.getTime() <= candidate.start.getTime() && event.end.getTime() >= candidate.end.getTime()) {
                                EpgController.log("EIT found (fallback): " + candidate.id + " EIT name: " + candidate.getTitle(), false, false, false);
                                eventId = candidate.id;
                                break;
                            }
                        }
                    }
                }
                if (eventId != null) {
                    event.id = eventId;
                    event.recordStatus = eventId;
                    // Uses the VPS plugin's XML endpoint, or the JSON API when vps_openwebif is
                    // set and isOpenWebif is true.
                    List result = (!PreferencesManager.getInstance().getBoolean2("vps_openwebif", false) || !isOpenWebif()) ? queryXml("/vpsplugin/web/timeraddbyeventid?sRef=" + urlEncode(serviceRef) + "&eventid=" + eventId + "&eit=" + eventId + "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=" + (event.archived ? "1" : "0"), new LocationHandler("e2simplexmlresult", 1)) : queryJson("/api/timeraddbyeventid?sRef=" + urlEncode(serviceRef) + "&eventid=" + eventId + "&eit=" + eventId + "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=" + (event.archived ? "1" : "0"), new MessageResultParser());
                    if (result == null || result.size() != 1) {
                        this.model = "VPS";
                        vpsState = 0;
                    } else if (((ResultState) result.get(0)).success) {
                        this.model = ((ResultState) result.get(0)).text;
                        EpgController.log("Add Timer By Event ID for VPS: " + event.getTitle() + " -> " + this.model, false, false, false);
                        // The new timer is found by its uniqueId and saved again with the event's
                        // title and description. That call has vpsUpdate true and a non-null
                        // oldEvent, so it takes the plain timerchange route and cannot loop.
                        List<AutoTimer> timers = getTimerList(false, false);
                        AutoTimer timer = null;
                        if (timers != null) {
                            for (AutoTimer candidate : timers) {
                                if (eventId.equals(candidate.uniqueId)) {
                                    timer = candidate;
                                    break;
                                }
                            }
                        }
                        if (timer == null) {
                            EpgController.log("EIT " + eventId + " not found", false, false, false);
                        }
                        if (timer != null) {
                            event.setTitle(timer.title);
                            event.setShortDescription(timer.name);
                            if (!saveTimer(event, context, timer.toTimer(), true, false)) {
                                EpgController.log("VPS Timer change failed. Ignoring it", false, false, false);
                            }
                        } else {
                            EpgController.log("VPS Timer EIT not found. Ignoring it", false, false, false);
                        }
                        vpsState = 1;
                    } else {
                        this.model = "VPS " + ((ResultState) result.get(0)).text;
                        EpgController.log(((ResultState) result.get(0)).text, false, false, false);
                        vpsState = 0;
                    }
                } else {
                    this.model = "VPS";
                    vpsState = 0;
                }
            } else {
                vpsState = -1;
            }
            if (vpsState == 0) {
                return false;
            }
            if (vpsState == 1) {
                return true;
            }
        }
        List result;
        // With VPS on the JSON API, the path is switched, so "/web/timeradd?..." becomes
        // "/api/timeradd?...", and the VPS fields are added.
        if (vpsEnabled && PreferencesManager.getInstance().getBoolean2("vps_openwebif", false) && isOpenWebif()) {
            String apiUrl = timerUrl.replace("/web/timer", "/api/timer");
            result = queryJson(apiUrl + "&vpsplugin_enabled=" + (event.isExtended() ? "1" : "0") + "&vpsplugin_time=-1&vpsplugin_overwrite=" + (event.archived ? "1" : "0"), new MessageResultParser());
        } else {
            result = queryXml(timerUrl, new LocationHandler("e2simplexmlresult", 1));
        }
        boolean success;
        // No usable answer is reported as "OFFLINE".
        if (result == null || result.size() != 1) {
            this.model = "OFFLINE";
            success = false;
        } else {
            this.model = ((ResultState) result.get(0)).text;
            if (oldEvent != null) {
                EpgController.log("Change Timer: " + event.getTitle() + " -> " + this.model, false, false, false);
            } else {
                EpgController.log("Add Timer: " + event.getTitle() + " -> " + this.model, false, false, false);
            }
            success = ((ResultState) result.get(0)).success;
        }
        // The retry passes workaround true, so it cannot retry again.
        if (!success && !workaround) {
            EpgController.log("Timer failed, trying workaround", false, false, false);
            success = saveTimer(event, context, oldEvent, vpsUpdate, true);
            if (success) {
                EpgController.log("Workaround successful", false, false, false);
            }
        }
        return success;
    }

    /**
     * Grabs a screenshot from the receiver's /grab endpoint as a Bitmap, or returns null on
     * failure. format 1 asks for JPEG and anything else for PNG; a width above 1920 is capped, so
     * 3840 sends r=1920.
     */
    public final Bitmap getScreenshot(int width, int format, boolean video, boolean osd) {
        try {
            String path = "/grab?" + (format == 1 ? "format=jpg" : "format=png");
            // With both video and OSD requested no mode parameter is sent
            if (!video || !osd) {
                // video alone adds the video mode and osd alone the OSD mode; with neither,
                // nothing is added.
                if (video) {
                    path = path + "&v=&mode=video";
                } else if (osd) {
                    path = path + "&o=&mode=osd";
                }
            }
            path = path + "&r=" + (width <= 1920 ? width : 1920);
            HttpURLConnection connection = null;
            Bitmap bitmap;
            try {
                // The trailing true fills the usePostForEvent slot of the 10-argument overload, so
                // the session token is not added to the URL; 15 s to connect, 60 s to read.
                connection = openConnection(getInternalHostUrl(), path, PreferencesManager.getInstance().getString2("session_token", ""), false,
                        PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false),
                        PreferencesManager.getInstance().getString2("edittext_user_internal", ""),
                        PreferencesManager.getInstance().getString2("edittext_password_internal", ""), true, 15000, 60000);
                connection.setInstanceFollowRedirects(true);
                EpgController.log("Calling Screenshot URL: " + getInternalHostUrl() + path, false, false, false);
                connection.connect();
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (Exception e) {
                setStatus(String.valueOf(e.getClass()) + " " + e.getMessage());
                EpgController.log("Exception getScreenshot: " + e.getMessage(), false, false, false);
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            } catch (Throwable t) {
                // Any other throwable, such as an error while decoding, still disconnects before
                // it propagates.
                if (connection != null) {
                    connection.disconnect();
                }
                throw t;
            }
            connection.disconnect();
            return bitmap;
        } catch (OutOfMemoryError e) {
            EpgController.log("Exception loading screenshot: Out of memory", false, false, false);
            return null;
        }
    }

    /**
     * Reads the tuner signal as one Progress record, or returns null. When current is non-zero or
     * isInStandby returns false, the /web/about service name is put into message; otherwise the
     * record is only marked done.
     */
    public final List getSignal() {
        setStatus("");
        List<?> list = queryXml("/web/signal", new FrontendStatusHandler());
        if (list == null || list.size() != 1) {
            return null;
        }
        if (((Progress) list.get(0)).current != 0 || !isInStandby()) {
            SourceInfo info = getDeviceAbout();
            if (info != null) {
                ((Progress) list.get(0)).message = info.path;
            }
            return list;
        }
        ((Progress) list.get(0)).done = true;
        return list;
    }

    /**
     * Collects, in order, TV providers (hidden), radio providers (hidden and locked), all TV
     * services, and all radio services (locked) into one list.
     */
    public final ArrayList getAllServices() {
        ArrayList arrayList = new ArrayList();
        Iterator it = getProviders(false).iterator();
        while (it.hasNext()) {
            ServiceEntry serviceEntry = (ServiceEntry) it.next();
            serviceEntry.hidden = true;
            arrayList.add(serviceEntry);
        }
        Iterator it2 = getProviders(true).iterator();
        while (it2.hasNext()) {
            ServiceEntry serviceEntry2 = (ServiceEntry) it2.next();
            serviceEntry2.hidden = true;
            serviceEntry2.locked = true;
            arrayList.add(serviceEntry2);
        }
        arrayList.addAll(getServices("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name"));
        Iterator it3 = getServices("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name").iterator();
        while (it3.hasNext()) {
            ServiceEntry serviceEntry3 = (ServiceEntry) it3.next();
            serviceEntry3.locked = true;
            arrayList.add(serviceEntry3);
        }
        return arrayList;
    }

	public final String getStatusMessage() {
		return model;
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}
	
	/**
	 * Bouquet editor API base, chosen by isOpenWebif.
	 */
	public final String getBouqueteditorPath() {
		return isOpenWebif() ? "/bouqueteditor/api/" : "/bouqueteditor/web/" ;
	}
	
	/**
	 * Forwards its ten arguments in order to the 12-argument openConnection, with no Digest retry
	 * and no previous connection.
	 */
	public final HttpURLConnection openConnection(String requestUrl, String authentication, String sslSupport, boolean proxy, boolean deviceInfo, String proxyHost, String proxyPort, boolean timerModification, int connectTimeout, int readTimeout) {
		return openConnection(requestUrl, authentication, sslSupport, proxy, deviceInfo, proxyHost, proxyPort, timerModification, connectTimeout, readTimeout, false, null);
	}

	/**
	 * Same as callUrlAndGetObjects but synchronized on this object, so calls made through here
	 * never run at the same time.
	 */
	public final synchronized List fetchAll(String detailBase, BaseXmlHandler xmlInst, boolean useAuth, String user, String pass, String proxyHost, String proxyPort, JsonValueParser jsonInst, boolean checkPower, String requestUrl, int readTimeout) {
		return callUrlAndGetObjects(detailBase, xmlInst, useAuth, user, pass, proxyHost, proxyPort, jsonInst, checkPower, requestUrl, readTimeout);
	}

	/**
	 * The request executor every web call goes through: the URL is the base built from host, port and https plus the
	 * path (a missing leading '/' is added); the connection is opened by openConnection (Basic auth with useAuth, one
	 * Digest retry when a 401 carries a Digest challenge; without useAuth the challenge sets available, which the wizard
	 * reports); the body is run through the SAX handler or the JSON parser.
	 * Returns the parsed records, or null on error: the error is kept in model ("<code>/<message>" for an HTTP error,
	 * which is also stored as HTTP_ERROR), else the exception class and message.
	 */
	public final List callUrlAndGetObjects(String path, BaseXmlHandler xmlHandler, boolean https, String user, String password, String host, String port, JsonValueParser jsonParser, boolean useAuth, String sessionToken, int readTimeout) {
		// A relative path is made absolute, so "web/zap?sRef=X" becomes "/web/zap?sRef=X".
		if (!path.startsWith("/"))
			path = "/" + path;

		String baseUrl = buildUrl(host, port, https);
		String httpError = null;
		HttpURLConnection connection = null;

		try {
			EpgController.log("Calling URL: " + baseUrl + path, false, false, false);
			// The first attempt never uses Digest; a 401 decides whether a second attempt follows.
			connection = openConnection(baseUrl, path, sessionToken, false, useAuth, user, password, false, CONNECT_TIMEOUT_MS, readTimeout, false, null);
			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				boolean digestChallenge = false;
				// Header names are compared ignoring case; the status line, stored under a null
				// key, never matches.
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if ("WWW-Authenticate".equalsIgnoreCase(header.getKey())) {
						for (String value : header.getValue()) {
							if (value != null && value.trim().toLowerCase().startsWith("digest"))
								digestChallenge = true;
						}
					}
				}

				// a Digest challenge with authentication switched off: the wizard asks for it (digest_auth_msg)
				if (digestChallenge)
					available = !useAuth;

				// The 401 connection is passed in so its challenge can be read, then it is closed,
				// and the retry's status replaces the first one.
				if (digestChallenge && useAuth) {
					HttpURLConnection digestConnection = openConnection(baseUrl, path, sessionToken, false, useAuth, user, password, false, CONNECT_TIMEOUT_MS, readTimeout, true, connection);
					connection.disconnect();
					connection = digestConnection;
					responseCode = connection.getResponseCode();
				}
			}

			// For any 4xx or 5xx status, the code and message, such as "404/Not Found", are kept
			// for model and stored with the URL in the HTTP_ERROR preference.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				httpError = responseCode + "/" + connection.getResponseMessage();
				PreferencesManager.getInstance().putString("HTTP_ERROR", httpError + " " + baseUrl + path);
				// getInputStream() throws for an error status (FileNotFoundException for a missing page or plugin), recorded below
				connection.getInputStream().close();
				setStatus(httpError);
				return null;
			}

			// The whole body is read as text first, so the parsers never see the network stream.
			String content = readStreamContent(new BufferedInputStream(connection.getInputStream()));

			// A JSON parser takes precedence when both kinds are given.
			if (jsonParser != null) {
				JsonReader jsonReader = new JsonReader(new StringReader(content));
				jsonReader.setLenient(true);
				try {
					return jsonParser.parse(jsonReader);
				} finally {
					jsonReader.close();
				}
			}

			if (xmlHandler != null) {
				// The shared reader gets this call's handler, so parses run one at a time; each
				// call needs its own handler, whose items are returned.
				synchronized (saxParser) {
					XMLReader xmlReader = saxParser.getXMLReader();
					xmlReader.setContentHandler(xmlHandler);
					xmlReader.parse(new InputSource(new StringReader(content)));
				}
				return xmlHandler.getItems();
			}

			// With neither parser, an empty list signals success; sendCommand relies on this.
			return new ArrayList();
		} catch (Exception e) {
			setStatus((httpError != null ? httpError + " " : "") + e.getClass() + " " + e.getMessage());
			return null;
		} finally {
			// Disconnects whichever connection is current, which is the Digest retry's when one
			// was made.
			if (connection != null)
				connection.disconnect();
		}
	}
    
	/**
	 * Checks whether a server can be reached. It first tries InetAddress.isReachable with a 2 s
	 * timeout. If that fails and neither DVB player mode is on, it sends a /web/deviceinfo request
	 * to the server with the internal port and credentials, which also replaces deviceInfo.
	 */
	public final boolean checkConnection(String lServer) {

		boolean checkSSL = PreferencesManager.getInstance().getBoolean2("check_https_internal", false);
		String lUser = PreferencesManager.getInstance().getString2("edittext_user_internal", "");
		String lPass = PreferencesManager.getInstance().getString2("edittext_password_internal", "");
		// lProxyServer holds the internal port setting, which is passed as the port.
		String lProxyServer = PreferencesManager.getInstance().getString2("edittext_port_internal", "");

		boolean result = false;

		try {
			result = InetAddress.getByName(lServer).isReachable(2000);
		} catch (Exception e) {
		}

		if (!result) {
			boolean isDVBPlayer = EpgController.getOrCreateInstance(null).dvbPlayer;

			if (!isDVBPlayer) {
				isDVBPlayer = EpgController.getOrCreateInstance(null).dvbPlayerAlt;
			}
			
			if (!isDVBPlayer) {
				deviceInfo = requestDeviceInfo(lUser, lPass, lServer, lProxyServer, checkSSL);
				
				if (null != deviceInfo) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Sends the whole autotimer as one autotimer/edit query, naming every field even when it is
	 * empty so the receiver clears old values. Returns the single result's success, with its text
	 * in model. An id is only added when autoTimer.name is non-empty.
	 */
	public final boolean saveAutoTimer(SearchCriteria autoTimer, SearchCriteria oldAutoTimer) {
		StringBuilder builder = new StringBuilder("autotimer/edit?name=" + urlEncode(autoTimer.getName()));

		String id = autoTimer.name;
		if (id != null && id.length() > 0) {
			builder.append("&id=");
			builder.append(urlEncode(autoTimer.name));
		}

		builder.append("&match=");
		builder.append(urlEncode(autoTimer.getMatch()));
		builder.append("&enabled=");
		builder.append(urlEncode(autoTimer.getEnabled()));
		builder.append("&timespanFrom=");
		builder.append(urlEncode(autoTimer.getTimespanFrom()));
		builder.append("&timespanTo=");
		builder.append(urlEncode(autoTimer.getTimespanTo()));

		long after = autoTimer.getAfter();
		// An after value of 0 is sent empty, while a before value of 0 is sent as a fixed value.
		if (after == 0L) {
			builder.append("&after=");
		} else {
			builder.append("&after=");
			builder.append(after);
		}

		long before = autoTimer.getBefore();
		if (before == 0L) {
			builder.append("&before=2145913200");
		} else {
			builder.append("&before=");
			builder.append(before);
		}

		builder.append("&searchType=");
		builder.append(urlEncode(autoTimer.getSearchType()));
		builder.append("&searchCase=");
		builder.append(urlEncode(autoTimer.getSearchCase()));
		builder.append("&encoding=");
		builder.append(urlEncode(autoTimer.getEncoding()));
		builder.append("&justplay=");
		builder.append(urlEncode(autoTimer.inverted ? "1" : "0"));
		builder.append("&overrideAlternatives=");
		builder.append(autoTimer.joinMode);
		builder.append("&maxduration=");
		builder.append(autoTimer.getMaxDuration());
		builder.append("&counter=");
		builder.append(autoTimer.flags2);
		builder.append("&offset=");
		builder.append(urlEncode(autoTimer.range));
		builder.append("&afterevent=");
		// "shutdown" in the after-event value is sent as "deepstandby".
		builder.append(urlEncode(autoTimer.getAfterEvent().replace("shutdown", "deepstandby")));

		String location = autoTimer.getLocation();
		// Location example: " /media/usb " becomes "/media/usb/", and null or "/" becomes empty.
		if (location != null && location.length() > 0 && !location.trim().endsWith("/")) {
			location = location.trim() + "/";
		}
		if (location == null || location.trim().equals("/")) {
			location = "";
		}

		builder.append("&location=");
		builder.append(urlEncode(location));
		builder.append("&avoidDuplicateDescription=");
		builder.append(autoTimer.offset);
		builder.append("&vps_enabled=");
		builder.append(autoTimer.dirty ? "1" : "0");
		builder.append("&series_labeling=");
		builder.append(autoTimer.frozen ? "1" : "0");
		builder.append("&tag=");
		builder.append(urlEncode(autoTimer.getTags()));
		builder.append("&services=");
		builder.append(urlEncode(autoTimer.getServices()));
		builder.append("&bouquets=");
		builder.append(urlEncode(autoTimer.getBouquets()));

		boolean hasTitle = false;
		boolean hasDescription = false;
		boolean hasShortDescription = false;
		boolean hasDayOfWeek = false;

		// Include rules go in as "&<type>=<value>"; rule types 0 to 3 mark title, description,
		// shortdescription and dayofweek as present.
		for (FilterRule rule : autoTimer.getIncludes()) {
			builder.append("&");
			builder.append(rule.type);
			builder.append("=");
			builder.append(urlEncode(rule.getValue()));

			if (rule.getType() == 0) {
				hasTitle = true;
			} else if (rule.getType() == 1) {
				hasDescription = true;
			} else if (rule.getType() == 2) {
				hasShortDescription = true;
			} else if (rule.getType() == 3) {
				hasDayOfWeek = true;
			}
		}

		// filter types without a rule are sent empty so that old values get cleared
		if (!hasTitle) {
			builder.append("&title=");
		}
		if (!hasDescription) {
			builder.append("&description=");
		}
		if (!hasShortDescription) {
			builder.append("&shortdescription=");
		}
		if (!hasDayOfWeek) {
			builder.append("&dayofweek=");
		}

		boolean hasExcludedTitle = false;
		boolean hasExcludedDescription = false;
		boolean hasExcludedShortDescription = false;
		boolean hasExcludedDayOfWeek = false;

		// Exclude rules use the same form with '!' before the type, and kinds without a rule are
		// sent empty below as well.
		for (FilterRule rule : autoTimer.getExcludes()) {
			builder.append("&!");
			builder.append(rule.type);
			builder.append("=");
			builder.append(urlEncode(rule.getValue()));

			if (rule.getType() == 0) {
				hasExcludedTitle = true;
			} else if (rule.getType() == 1) {
				hasExcludedDescription = true;
			} else if (rule.getType() == 2) {
				hasExcludedShortDescription = true;
			} else if (rule.getType() == 3) {
				hasExcludedDayOfWeek = true;
			}
		}

		if (!hasExcludedTitle) {
			builder.append("&!title=");
		}
		if (!hasExcludedDescription) {
			builder.append("&!description=");
		}
		if (!hasExcludedShortDescription) {
			builder.append("&!shortdescription=");
		}
		if (!hasExcludedDayOfWeek) {
			builder.append("&!dayofweek=");
		}

		var values = queryXml(builder.toString(), new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;

			if (oldAutoTimer != null) {
				EpgController.log("Change Autotimer: " + autoTimer.getName() + " -> " + model, false, false, false);
			} else {
				EpgController.log("Add Autotimer: " + autoTimer.getName() + " -> " + model, false, false, false);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/**
	 * Removes an autotimer by id; the id goes in unencoded.
	 */
	public final boolean removeAutoTimer(SearchCriteria autoTimer) {
		var values = queryXml("autotimer/remove?id=" + autoTimer.name, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Remove Autotimer: " + autoTimer.getName() + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/**
	 * Removes a bouquet, with mode 0 for zapMode, else 1. A failure answer is double-checked by
	 * listing all TV and radio bouquets; if lBqRef is no longer among them, the removal is
	 * reported as done.
	 */
	public final boolean removeBouquet(String lBqRef, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "removebouquet?sBouquetRef=" + urlEncode(lBqRef);

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}

		var values = query(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {

			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			if (!((ResultState)values.get(0)).success) {
				// the removal counts as done when the bouquet is no longer listed
				EpgController.log("Get bouquets without services", false, false, false);

				List bouquetList = queryXml("/web/getservices", new ServiceXmlHandler(EpgController.getOrCreateInstance(null).getMaxServices()));

				try {
					if (PreferencesManager.getInstance().getBoolean2("check_radio_bq", true)) {
						String radioUrl = "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet";

						List radioBq = queryXml(radioUrl, new ServiceXmlHandler(EpgController.getOrCreateInstance(null).getMaxServices()));

						// A failed radio listing throws here and is logged; the TV list is still
						// checked.
						Iterator<?> ir = radioBq.iterator();

						while (ir.hasNext()) {
							ServiceBouquet bq = (ServiceBouquet)ir.next();

							bq.setTitle("Radio: " + bq.title4);
							bq.radio = true;

							bouquetList.add(bq);
						}
					}
				} catch (Exception ex) {
					EpgController.log("Error getting bqs: " + ex.getMessage(), false, false, false);
				}

				try {
					resolveAlternativeServiceRefs(bouquetList);
				} catch (Exception e) {
					EpgController.log("Error replacing bqs: " + e.getMessage(), false, false, false);
				}

				boolean found = false;
				Iterator<?> iBouquet = bouquetList.iterator();

				while (iBouquet.hasNext()) {
					if (lBqRef.equals(((ServiceBouquet)iBouquet.next()).reference)) {
						found = true;
						break;
					}
				}

				if (!found) {
					return true;
				}
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/**
	 * Removes a service from a bouquet, with mode 0 for zapMode, else 1; a failure's text goes to
	 * setStatus.
	 */
	public final boolean removeService(String lRef, String lServiceRef, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "removeservice?sBouquetRef=" + urlEncode(lRef) + "&sRef=" + urlEncode(lServiceRef);

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}

		var values = query(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {

			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/**
	 * Zaps to a reference sent unencoded; with no usable answer, the status becomes "ENETUNREACH".
	 */
	public final boolean playService(String lRef) {
		String requestUrl = "web/zap?sRef=" + lRef;

		var values = queryXml(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Play started " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		setStatus("ENETUNREACH");

		return false;
	}

	/**
	 * Deletes a recording by its unencoded reference; returns true when the single result reports
	 * success.
	 */
	public final boolean deleteMovie(String lRef) {
		String requestUrl = "web/moviedelete?sRef=" + lRef;

		var values = queryXml(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Aufnahme geloescht: " + lRef + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}
	
	/**
	 * Deletes one tag, globally or from the recording dirRef; spaces are removed from the name,
	 * and errors are ignored.
	 */
	public final void deleteMovieTags(TimerName name, String dirRef) {
		String requestUrl = "/web/movietags?del=" + urlEncode(name.name.replace(" ", ""));
		
		if (null != dirRef) requestUrl += "&sref=" + dirRef;

		try {
		queryXml(requestUrl, new TagHandler());
		} catch(Exception e) {
		}
	}
	
	/**
	 * Asks the autotimer plugin to run; on success it returns the answer text, and on failure it
	 * stores that text in model and returns null.
	 */
	public final String parseAutotimers() {
		String requestUrl = "autotimer/parse";

		var values = queryXml(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			// The logged model is still the value from before this call.
			EpgController.log("Autotimer parse result: " + model, false, false, false);
			
			if (((ResultState)values.get(0)).success) {
				return((ResultState)values.get(0)).text;
			} else {
				model = ((ResultState)values.get(0)).text;
			}
		}

		return null;
	}

	/**
	 * Gets the timers, preferring the JSON API when isOpenWebif is true, else the VPS plugin list
	 * when vpsSupport is set, else /web/timerlist; disableNewApi forces /web/timerlist. Entries
	 * titled "EPGRefresh" in any case are dropped.
	 */
	public final List<AutoTimer> getTimerList(boolean vpsSupport, boolean disableNewApi) {
		setStatus("");

		String action = "/web/timerlist";
		
		if (isOpenWebif() && !disableNewApi) {
			action = "/api/timerlist";
		} else if (vpsSupport && !disableNewApi) {
			action = "/vpsplugin/web/timerlist";
		}

		List timerList;
		if (isOpenWebif() && !disableNewApi) {
			timerList = queryJson(action, new TimerListParser());
		} else {
			timerList = queryXml(action, new TimerHandler("e2timer", 1));
		}

		if (null != timerList) {
			// Removing from the end keeps the indexes valid.
			for (int i = timerList.size()-1; i >= 0; i--) {
				if (null != ((AutoTimer)timerList.get(i)).title) {
					if ("EPGRefresh".equalsIgnoreCase(((AutoTimer)timerList.get(i)).title)) {
						timerList.remove(i);
					}
				}
			}
		}

		// Demo mode gives the timers consecutive two-hour slots from the current hour, the same
		// scheme as the EPG demo data.
		if (EpgController.getInstance().isDemoMode()) {
			Calendar rightCal = Calendar.getInstance();
			rightCal.set(Calendar.MINUTE, 0);
			rightCal.set(Calendar.SECOND, 0);

			Iterator<?> iTimer = timerList.iterator();

			while(iTimer.hasNext()) {
				AutoTimer aTimer = (AutoTimer)iTimer.next();
				aTimer.startTime = rightCal.getTime();
				aTimer.eventId = AutoTimer.truncateSeconds(aTimer.startTime);
				
				rightCal.add(Calendar.MINUTE, 120);
				aTimer.endTime = rightCal.getTime();
				aTimer.serviceId = AutoTimer.truncateSeconds(aTimer.endTime);
			}
		}
		
		// An empty result from a newer endpoint is retried once with /web/timerlist; disableNewApi
		// is then true, so there is no further recursion.
		if ((timerList == null || timerList.size() == 0) && !disableNewApi) {
			// something went wrong. try with the other
			EpgController.log("Could not get timer from API, using fallback", false, false, false);
			timerList = getTimerList(false, true);

		} else if ((timerList != null && timerList.size() == 0)) 
		{
			// An empty list on the plain route, with error text in model, becomes null, so callers
			// can tell "no timers" from a failed call; model was cleared at the start, so that
			// text comes from this call.
			if (null != model) {
				if (model.length() > 0) {
					timerList = null;
				}
			}
		}
		
		return timerList;	
	}

	// statics
	public static boolean isStreamUrl(String url) {

		if (url == null) return false;

		return (
				url.startsWith("4097")
				|| url.startsWith("http")
				|| url.startsWith("rts")
				|| url.startsWith("rtm")
				|| url.startsWith("rtp")
				|| url.contains(":http")
				|| url.contains(":rts")
		);
	}

	/**
	 * Moves a bouquet to lPosition, with mode 0 for zapMode, else 1; a failure's text goes to
	 * setStatus.
	 */
	public final boolean moveBouquet(int lPosition, String lBqRef, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "movebouquet?sBouquetRef=" + urlEncode(lBqRef) + "&position=" + lPosition;

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}

		var values = query(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {
			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}
	
	/**
	 * Moves service lBqRef to newPosition inside bouquet lRef: lRef goes in sBouquetRef and lBqRef
	 * in sRef.
	 */
	public final boolean moveService(String lRef, String lBqRef, int newPosition, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "moveservice?sBouquetRef=" + urlEncode(lRef) + "&sRef=" + urlEncode(lBqRef) + "&position=" + newPosition;

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}
		
		var values = query(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {
			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;

	}
	
	/**
	 * Deletes the timer matched by reference, begin and end; an answer starting "No matching" also
	 * counts as success.
	 */
	public final boolean deleteTimer(EpgEvent lEvent) {
		if (null == lEvent) return false;
		
		lEvent.resolveTimes();
		
		var values = queryXml("/web/timerdelete?sRef=" + urlEncode(lEvent.getReference()) + "&begin=" + lEvent.getStartSeconds() + "&end=" + lEvent.getEndSeconds(),
		new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Delete Timer: " + lEvent.getTitle() + " -> " + model, false, false, false);
			
			boolean fakeSuccess = false;
			if (null != model) {
				if (model.startsWith("No matching")) fakeSuccess = true;
			}

			return ((ResultState)values.get(0)).success || fakeSuccess;
		}

		return false;
	}

	/**
	 * Keeps a timer in step with an edited event: oldEvent supplies the values to save, and
	 * newEvent names the timer to replace. Unless newEvent is running now, it is deleted and
	 * oldEvent is added fresh. A running timer is changed in place, falling back to delete and add
	 * if that fails.
	 */
	public final boolean updateTimer(EpgEvent oldEvent, EpgEvent newEvent, Context context) {
		Date now = new Date();
		
		if (null != oldEvent) {oldEvent.resolveTimes();}
		if (null != newEvent) {newEvent.resolveTimes();}
		
		// The strict checks mean a timer starting exactly now counts as not running.
		if (null == newEvent || null == newEvent.start || null == newEvent.end || !now.after(newEvent.start) || !now.before(newEvent.end)) {
			deleteTimer(newEvent);
			return saveTimer(oldEvent, context, null, false, false);
		} else {
			boolean newResult = saveTimer(oldEvent, context, newEvent, false, false);
			
			if (!newResult) {
				deleteTimer(newEvent);
				return saveTimer(oldEvent, context, null, false, false);
			}
			return newResult;
		}
	}
	
	/**
	 * Tells whether the receiver's web interface version string contains "owif", in any case. The
	 * version is cached in the "webif" preference. On first use it comes from /web/deviceinfo,
	 * else from /web/about; if both fail, nothing is cached and the next call asks again.
	 */
	public final boolean isOpenWebif() {
		String openWebifNumber = PreferencesManager.getInstance().getString2("webif", "");
		
		// when we start the version will be unknown, we need to check
		if (openWebifNumber == null || openWebifNumber.length() == 0) {
			EpgController.log("Retrieving webif version", false, false, false);

			NetworkConfig cfg = loadDeviceInfo();
			
			if (null != cfg && cfg.mask != null && cfg.mask.trim().length() > 0) {
				PreferencesManager.getInstance().putString("webif", cfg.mask);
				openWebifNumber = cfg.mask;
			} else {
				SourceInfo iCfg = getDeviceAbout();
				
				if (null != iCfg && iCfg.name != null && iCfg.name.trim().length() > 0) {
					PreferencesManager.getInstance().putString("webif", iCfg.name);
					openWebifNumber = iCfg.name;
				}				
			}
			
			EpgController.log("Webif version: " + openWebifNumber, false, false, false);
		}
		
        if (openWebifNumber != null && openWebifNumber.length() > 0) {

        	if (openWebifNumber.toLowerCase().contains("owif")) {
        		return true;
        	} else {
        		return false;
        	}
        }
        
        return false;
	}
	
	/**
	 * Tells whether VPS timers can be used. A non-empty timer list from the VPS plugin's XML
	 * endpoint settles it and sets vps_openwebif off. Otherwise the JSON timer list must be
	 * non-empty and report the plugin, which sets vps_openwebif on.
	 */
	public final boolean checkVpsTimers(Activity activity) {

		List vpsTimer = queryXml("/vpsplugin/web/timerlist", new TimerHandler("e2timer", 1));

		boolean canUseVps = false;
		
		if (vpsTimer != null && vpsTimer.size() > 0) {
			canUseVps = true;
			PreferencesManager.init(activity).putBoolean("vps_openwebif", false);
		} else {
			TimerListParser parser = new TimerListParser();
			
			List vpsOpenWebif = queryJson("/api/timerlist", parser);

			if (vpsOpenWebif != null && vpsOpenWebif.size() > 0) {
				canUseVps = true;
			}
			
			if (canUseVps) {
				// A non-empty JSON list without the plugin flag still means no VPS.
				if (parser.hasVpsPlugin) {
					PreferencesManager.init(activity).putBoolean("vps_openwebif", true);
				} else {
					canUseVps = false;
				}
			}
		}
		
		return canUseVps;
	}
	
	/**
	 * Returns false only when /web/powerstate gives one record whose trimmed label is something
	 * other than "true" (in any case); no answer, an error or a missing label all give true.
	 */
	public final boolean isInStandby() {
		List<?> configuration = null;
		boolean result = true;

		try {
			configuration = queryXml("/web/powerstate", new TimerHandler("e2powerstate", 0));

			if (configuration != null && configuration.size() == 1) {

				String power = ((NameHolder)configuration.get(0)).label;

				if (null != power) {
					result = "true".equalsIgnoreCase(power.trim());
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/** What the receiver is showing, as its callers look it up: the e2servicename of /web/about (a service's name, a recording's title), or null. */
	public final String getActiveServiceRef() {
		SourceInfo info = getDeviceAbout();
		return info != null ? info.path : null;
	}

	/**
	 * The receiver of the active profile from its /web/deviceinfo answer: the profile's name for it (else the box's
	 * e2devicename), the image it runs (the web interface names no maker) and its e2devicename; null when it doesn't answer.
	 */
	public final ReceiverDevice getActiveDevice() {
		NetworkConfig info = getDeviceInfoOrNull();

		if (info == null) {
			return null;
		}

		ReceiverDevice device = new ReceiverDevice();
		String profileName = PreferencesManager.getInstance().getString2("profile_name", "");
		device.name = profileName.length() > 0 ? profileName : info.dns;
		device.manufacturer = info.gateway;
		device.model = info.dns;
		return device;
	}

	/** Waits the given seconds before the next request goes out (a delayed zap). */
	public final void setDelay(int seconds) {
		try {
			// Multiplying by 1000L keeps large second counts from overflowing int; an interrupt
			// ends the wait early.
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException ignored) {
		}
	}

	/** Stops the stream the receiver's media player plays (started by playStreamOnReceiver). */
	public final boolean stopStream(String streamId) {
		setStatus("");

		// streamId is only used in the log line.
		var values = queryXml("/web/mediaplayercmd?command=stop", new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Stream stopped: " + streamId + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/** Switches a timer on or off on the receiver (/web/timertogglestatus toggles the timer's disabled state). */
	public final boolean toggleTimer(EpgEvent timer, boolean enabled, Context context) {
		if (null == timer) return false;

		setStatus("");
		timer.resolveTimes();

		// enabled only appears in the log; the receiver flips whatever state the timer has.
		var values = queryXml("/web/timertogglestatus?sRef=" + urlEncode(timer.getReference()) + "&begin=" + timer.getStartSeconds() + "&end=" + timer.getEndSeconds(),
		new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Toggle Timer: " + timer.getTitle() + " enabled " + enabled + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/** Runs the web-interface action /web/&lt;action&gt;, with the argument as its query when given. */
	public final boolean executeAction(String action, String argument) {
		setStatus("");

		// argument goes in unencoded, so it must already be a valid query string;
		// executeAction("about", "x=1") requests "/web/about?x=1".
		String requestUrl = "/web/" + action;

		if (argument != null && argument.length() > 0) {
			requestUrl = requestUrl + "?" + argument;
		}

		var values = queryXml(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Action " + action + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	/** Whether an FTP name listing has any entry (null when the directory is missing). */
	public static boolean containsFiles(String[] names) {
		return names != null && names.length > 0;
	}

	/**
	 * Also used for FTP reply codes from cwd, where 250 means success.
	 */
	public static boolean isHttpSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}
}
