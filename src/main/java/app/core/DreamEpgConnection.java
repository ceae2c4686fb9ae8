package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;

import app.prefs.PreferencesManager;

import ftp.FtpClient;
import ftp.FtpFile;

import stream.FtpInputStream;

import app.model2.EpgEvent;
import app.model2.NetworkConfig;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.TimerName;

@SuppressLint("DefaultLocale")
public class DreamEpgConnection {

    public static DreamEpgConnection instance;
    public static int retryCount = 0;
    public static String currentDir = "";
    public boolean running;
    public String model = "Unknown";
    public String boxVersion = "Unknown";
    public NetworkConfig deviceInfo;

    public Resources resources;
    public boolean available = false;
    public String hostAddress;
    public StringBuilder responseBuffer = new StringBuilder();
    public SAXParser saxParser = null;
    public ArrayList items;

    public static String authPrefix;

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

    public static boolean startStreamPlayer(Intent startIntent, Activity context,
                                            String title, String sref, String type, String action,
                                            EpgEvent detailEvent, boolean z, String bq,
                                            String premiumHashCode, String url, boolean chooseOther) {
        boolean useSystemPlayer = false;
        Intent chooserIntent = startIntent;
        try {
            String player = PreferencesManager.init(context).getString2("global_player", "Internal");

            if (MainActivity.dialogCount == 1 || EpgController.getOrCreateInstance(context).isPackageInstalled(player))
                useSystemPlayer = false;
            else
                useSystemPlayer = true;

            // Play with the internal player
            if ("Internal".equals(player) || "EXO".equals(player) || "SOFTWARE".equals(player) || useSystemPlayer)
                if (!"Ask".equals(player) && !"System".equals(player)) {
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
                            search:
                            for (ServiceBouquet bouq : c.getBouquets()) {
                                for (ServiceEntry s : bouq.getServices()) {
                                    if (bq
                                            .equals(s.getReference())) {
                                        b = bouq;
                                        break search;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            b = null;
                        }

                        if (b != null)
                            bouquetName = b.title4;
                    }

                    if (detailEvent != null)
                        star_rating = "" + detailEvent.starRating;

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
                    return true;
                }

            // use an external player
            DreamEpgConnection.putStreamExtras(startIntent, title, type, action, detailEvent, sref, chooseOther, !EpgController.getOrCreateInstance(context).isFreeVersion());

            if (MainActivity.dialogCount == 1)
                player = "Ask";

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

            DreamEpgConnection.putStreamExtras(chooserIntent, title, type, action, detailEvent, sref, chooseOther, !EpgController.getOrCreateInstance(context).isFreeVersion());

            if (context != null && chooserIntent != null)
                context.startActivity(chooserIntent);

        } catch (Exception e) {
            try {
                Intent fallbackIntent = Intent.createChooser(chooserIntent, context.getString(R.string.stream_with));
                DreamEpgConnection.putStreamExtras(fallbackIntent, title, type, action, detailEvent, sref, chooseOther, !EpgController.getOrCreateInstance(context).isFreeVersion());
                context.startActivity(fallbackIntent);
            } catch (Exception e2) {
                return false;
            }
        }

        return true;
    }

    public static String readStreamText(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        while (inputStream.available() > 0) {
            stringBuilder.append((char) inputStream.read());
        }
        return stringBuilder.toString();
    }

    public static String[] parseMacAddress(String mac) {
        mac = mac.replace(";", ":");

        StringBuilder outStr = new StringBuilder();
        if (mac.matches("([a-zA-Z0-9]){12}")) {
            for (int i = 0; i < mac.length(); i++) {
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
        if (!macAddressMatcher.find()) throw new IllegalArgumentException("Invalid MAC address");

        return macAddressMatcher.group().split("(\\:|\\-)");
    }

    public static boolean sendWakeOnLan(String inetAddress, String macAddressStr) {
        EpgController.log("Sending wake on LAN to IP " + inetAddress + " MAC " + macAddressStr, false, false, false);

        // For an IPv4 address, send to the broadcast address of its network
        if (inetAddress != null && inetAddress.contains(".")) {
            inetAddress = inetAddress.substring(0, inetAddress.lastIndexOf(".")) + ".255";
        }

        try {
            // Normalize the MAC address
            macAddressStr = formatMacAddress(macAddressStr);

            // Parse MAC address to bytes
            String[] macArray = parseMacAddress(macAddressStr);
            byte[] macBytes = new byte[6];
            for (int i = 0; i < 6; i++) {
                macBytes[i] = (byte) Integer.parseInt(macArray[i], 16);
            }

            // Construct wakeup message
            byte[] bytes = new byte[102];
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }

            for (int i = 6; i < bytes.length; i += 6) {
                System.arraycopy(macBytes, 0, bytes, i, 6);
            }

            // Send wake on lan
            InetAddress address = InetAddress.getByName(inetAddress);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9);
            DatagramSocket socket = new DatagramSocket();
            socket.send(packet);
            socket.close();

            EpgController.log("Sent WOL to IP " + inetAddress + " MAC: " + macAddressStr, false, false, false);

        } catch (Exception e) {
            EpgController.log("Exception sending WOL " + e.getMessage(), false, false, false);
            return false;
        }

        return true;
    }

    public static DreamEpgConnection getInstance() {
        if (instance == null) {
            instance = new DreamEpgConnection();
        }
        return instance;
    }

    public static ArrayList listDirsRecursive(String dir, FtpClient ftp) {
        ArrayList<String> retList = new ArrayList<String>();

        if (!dir.endsWith("/") && !dir.endsWith("\\"))
            dir = dir + "/";

        retList.add(dir);

        try {
            // Get complete hdd list through ftp
            FtpFile[] files = ftp.listFiles(dir);

            for (FtpFile f : files) {
                // Type 1 marks a directory
                if (f.type == 1 && !f.name.equalsIgnoreCase(".") && !f.name.equalsIgnoreCase("..")) {
                    retList.addAll(listDirsRecursive(dir + f.name, ftp));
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

            if (detailEvent != null && detailEvent.parent != null)
                intent.putExtra("progress", "" + detailEvent.starRating);

            if (z)
                intent.putExtra("iptv", "1");

            if (track && detailEvent != null)
                intent.putExtra("premium", detailEvent.computeHash());

            if (detailEvent != null) {
                if (detailEvent.bouquetRef != null) {
                    intent.putExtra("bq", detailEvent.bouquetRef);
                    EpgController.log("Stream intent bouquet " + detailEvent.bouquetRef, false, false, false);
                } else {
                    ServiceBouquet b = EpgController.getOrCreateInstance(null).findBouquetById(detailEvent.shortText);
                    if (b != null) {
                        intent.putExtra("bq", b.title4);
                        EpgController.log("Stream intent 2 " + b.title4, false, false, false);
                    }
                }
            }
        }
    }

    public static String buildLogoFileName(String sref, boolean absolutePath, boolean cleanMode) {
        String[] splitPic = sref.split(":");
        StringBuilder nicerPic = new StringBuilder();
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
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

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

        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }

            if (centerSize && halfWidth / inSampleSize != reqWidth)
                inSampleSize *= 2;
        }


        // Halve once more if the result is still wider than the maximum
        int resWidth = rawWidth / inSampleSize;

        if (resWidth > maximumSize)
            inSampleSize *= 2;

        return inSampleSize;
    }

    public static Bitmap decodeSafeBitmap(FtpInputStream iconStream, FtpClient ftp, String picFileName, int maximumWidth, boolean centerSize, int maximumSize) {
        try {

            Bitmap bmpPixmap = null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decode only bounds and determine proper sample size
            BitmapFactory.decodeStream(iconStream, null, options);

            final int rawHeight = options.outHeight;
            final int rawWidth = options.outWidth;

            if (rawWidth > maximumWidth) {
                options.inSampleSize = calculateSampleSize(options, maximumWidth, rawHeight / (rawWidth / maximumWidth), centerSize, maximumSize);
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                ftp.completePendingCommand();
                iconStream.close();
                iconStream = ftp.retrieveFileStream(picFileName);
                bmpPixmap = BitmapFactory.decodeStream(iconStream, null, options);
            } else {
                // Decode the bitmap directly
                options.inJustDecodeBounds = false;
                ftp.completePendingCommand();
                iconStream.close();
                iconStream = ftp.retrieveFileStream(picFileName);
                bmpPixmap = BitmapFactory.decodeStream(iconStream, null, options);
            }

            // Fallback if the result is null
            if (bmpPixmap == null) {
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

    public static String fixUmlautEncoding(String name) {
        String fixedName = "";
        if (name == null)
            name = fixedName;
        fixedName = name.replace("\u00e4", "\u00c3\u00a4").replace("\u00fc", "\u00c3\u00bc").replace("\u00f6", "\u00c3\u00b6").replace("\u00df", "\u00c3\u0178").replace("\u00c4", "\u00c3\u201e").replace("\u00dc", "\u00c3\u0153").replace("\u00d6", "\u00c3\u2013");
        return fixedName;
    }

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
}
