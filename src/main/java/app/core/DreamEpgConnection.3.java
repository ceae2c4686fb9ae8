package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;

import app.epg.LocationHandler;
import app.epg.ServiceReferenceHandler;
import app.epg.ResultState;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import app.prefs.PreferencesManager;

import app.model2.ServiceEntry;
import app.model2.ServiceBouquet;
import app.model2.TimerName;

import app.epg.TagHandler;
import app.json.CutListParser;
import app.json.MovieListParser;
import app.ftp.FtpClient;
import app.transfer.FtpFile;

@SuppressLint("DefaultLocale")
public class DreamEpgConnection {

    public static int retryCount;

    public boolean available = false;

    public ArrayList items;

    public Resources resources;

    public String model = "Unknown";

    public StringBuilder responseBuffer = new StringBuilder();

    public static DreamEpgConnection instance;

    public final boolean runSshCommand(String command) {

        EpgController.log("Executing SSH command! " + command, false, false, false);

        responseBuffer = new StringBuilder();

        try {
            Channel channel;
            Session session;
            String isEnabled = PreferencesManager.getInstance().getString2("edittext_host_internal", "");
            int port = 22;

            Socket s = new Socket();
            int timeout = (int) TimeUnit.SECONDS.toMillis(5);
            s.connect(new InetSocketAddress(isEnabled, port), timeout);
            s.close();

            JSch jSch = new JSch();
            if (isEnabled == null) {
                throw new JSchException("host must not be null.");
            }
            session = new Session(jSch, isEnabled);
            session.setPassword(PreferencesManager.getInstance().getString2("edittext_password_ftp", ""));
            java.util.Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect(session.getTimeout());
            channel = session.l();
            ((ChannelExec) channel).setCommand(command);
            ((ChannelExec) channel).setErrStream(System.err);
            InputStream in = channel.getInputStream();
            InputStream err = ((ChannelExec) channel).getErrStream();
            channel.connect(0);
            while (!channel.isClosed()) {
                String data = readStreamText(in);
                if (data != null && data.trim().length() > 0)
                    responseBuffer.append(data).append("\n");
            }

            String data = readStreamText(in);
            if (data != null && data.trim().length() > 0)
                responseBuffer.append(data);

            int exitStatus = channel.getExitStatus();
            channel.disconnect();
            session.disconnect();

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

    public final boolean playStreamOnReceiver(Activity activity, String ref, String caption) {
        ref = "4097:0:1:0:0:0:0:0:0:0:" + ref + ":" + caption;

        String url = "/web/mediaplayerplay?file=" + ref;

        List<ResultState> streamplayResult = null;
        PreferencesManager prefs = PreferencesManager.init(activity);
        if (prefs != null) {
            streamplayResult = (List<ResultState>) sendRequest(url, new LocationHandler("e2simplexmlresult",1));
        } else
            return false;

        if (streamplayResult != null && streamplayResult.size() == 1) {
            model = streamplayResult.get(0).text;
            EpgController.log("Played stream on receiver: " + ref + " -> " + model, false, false, false);
        } else
            return false;

        return streamplayResult.get(0).success;
    }

    public final boolean copyMovieFile(String movieRef, String localFolder, Long size) {

        int idx = movieRef.lastIndexOf("/");

        String path = movieRef.substring(0, idx + 1);
        String filename = movieRef.substring(movieRef.lastIndexOf("/") + 1);

        String extension = movieRef.substring(movieRef.lastIndexOf("."));
        filename = filename.replace(extension, ".");

        if (!localFolder.endsWith("/")) {
            localFolder = localFolder + "/";
        }

        if (!path.endsWith("/")) {
            path = path + "/";
        }

        Long freeSpace = (long) -1;

        try {
            runSshCommand("df \"" + localFolder + "\"");
            String output = responseBuffer.toString();
            String lines[] = output.split("\n");
            String numbers[] = null;

            if (lines.length > 1) {
                for (int i = 1; i < lines.length; i++) {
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
                            while (k >= 0 && numbers[k].trim().length() == 0)
                                k--;
                            String freeKB = numbers[k];

                            freeKB = freeKB.trim();
                            try {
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

        if (size == null || size <= freeSpace || freeSpace < 0) {
            String cmd = "cp \"" + path + filename + "\"* \"" + localFolder + "\"";
            return runSshCommand(cmd);
        } else {
            return false;
        }
    }

    public final boolean renameMovieOrSaveTags(String movieRef, String sourceRef, String strName, String newName, String tags, boolean bOverwrite, boolean bKeepOld) {

        List<ResultState> renameResult;
        boolean renameSuccess = false;


        if (tags == null) { // Rename movie using API
            if (!sourceRef.toLowerCase().endsWith(".ts") && newName.indexOf(".") > 0)
                newName = newName.substring(0, newName.lastIndexOf("."));

            // Rename file
            renameResult = (List<ResultState>) sendRequest("web/movierename?sRef=" + urlEncode(sourceRef) +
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
                List<?> controlGetMovietagsResults = sendRequestWithParser("/api/movietags", new MovieListParser());
                if (controlGetMovietagsResults == null)
                    isMovieTags = false;
            } catch (Exception e) {
                isMovieTags = false;
            }

            if (isMovieTags) {
                List<TimerName> tagList = null;
                String url = "/web/movietags?sref=" + sourceRef;
                try {
                    tagList = (List<TimerName>) sendRequest(url, new TagHandler());
                } catch (Exception ignored) {
                }

                ArrayList<TimerName> addList = new ArrayList<>();
                ArrayList<TimerName> removeList = new ArrayList<>();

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

                for (TimerName item : tagList) {
                    if (!containsChannel(newTagsArray, item)) {
                        if (!bOverwrite && !bKeepOld) {
                            removeList.add(item);
                        }
                    }
                }

                for (TimerName addItem : addList) {
                    addTag(addItem, sourceRef);
                }
                for (TimerName removeItem : removeList) {
                    removeTag(removeItem, sourceRef);
                }

                return true;
            }

            EpgController.log("Movie tags using API failed, try with FTP.", false, false, false);

        }

        String metaRef = movieRef + ".meta";

        String path = movieRef.substring(0, movieRef.lastIndexOf("/"));
        String metaFilename = metaRef.substring(metaRef.lastIndexOf("/") + 1);

        FtpClient ftp = openFtpConnection();

        if (ftp != null) {
            // saving movie changes

            FtpFile in = null;

            try {
                // get meta file
                ftp.initialize();
                ftp.setFileTransferMode();
                ftp.setDataConnectionMode();

                in = ftp.retrieveFileStream(metaRef);

                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    StringBuilder newMeta = new StringBuilder();
                    String separator = System.getProperty("line.separator");

                    int line = 0;
                    String readBuffer = null;
                    while ((readBuffer = br.readLine()) != null) {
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
                                newMeta.append(newName);
                            } else {
                                newMeta.append(readBuffer);
                            }
                        }


                        newMeta.append(separator);
                        line++;
                    }

                    ftp.completePendingCommand();
                    in.close();
                    ftp.disconnect();


                    ftp = openFtpConnection();

                    String remoteFile = metaFilename;

                    ftp.setFileTransferMode();
                    ftp.setDataConnectionMode();

                    // save new meta file
                    boolean success = true;
                    InputStream is = new ByteArrayInputStream(newMeta.toString().getBytes());
                    try {
                        String remotepath = path;
                        ftp.changeWorkingDirectory(remotepath);
                        success = ftp.storeFile(is, remoteFile);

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
                    ftp.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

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

    public final boolean renameService(String oldReference, String sourceRef, String newReference, String newReferenceBefore, boolean bInplace) {

        setStatus("");

        boolean addSuccess;

        String requestUrl = getBouqueteditorPath() + "renameservice?";

        if (sourceRef != null) {
            requestUrl = requestUrl + "sBouquetRef=" + urlEncode(sourceRef) +
                    "&sRef=" + urlEncode(newReference) +
                    "&sRefBefore=" + urlEncode(newReferenceBefore);
        } else {
            requestUrl = requestUrl + "&sRef=" + newReference;
        }

        requestUrl = requestUrl +
                "&newName=" + oldReference;

        if (bInplace)
            requestUrl = requestUrl + "&mode=0";
        else
            requestUrl = requestUrl + "&mode=1";

        List<ResultState> addResults = (List<ResultState>) dispatchRequest(requestUrl, createResultParser());

        if (addResults != null && addResults.size() == 1) {
            addSuccess = addResults.get(0).success;
            if (!addSuccess)
                setStatus(addResults.get(0).text);
        } else
            addSuccess = false;

        return addSuccess;
    }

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

    public final void resolveAlternativeServiceRefs(List<ServiceBouquet> bouquets) {
        for(ServiceBouquet b : bouquets) {
            for(ServiceEntry s : (ArrayList<ServiceEntry>) b.getServices()) {
                if (s.getReference().contains("FROM BOUQUET")) {
                    s.sourceRef = s.getReference();

                    // get ServiceEntry for alternative ref

                    String searchEntryCmd = "/web/getservices?sRef=" + s.getReference();

                    EpgController.log("Get alternative service ref", false, false, false);

                    List<ServiceEntry> getservicesResults = (List<ServiceEntry>) sendRequest(searchEntryCmd, new ServiceReferenceHandler());
                    String altRef = s.getReference();
                    if (getservicesResults != null && getservicesResults.size() > 0)
                        altRef = getservicesResults.get(0).getReference();

                    s.setReference(altRef);
                }
            }
        }
    }

    public final void saveMovieProgress(String movieRef, String cuts) {
        boolean isCutListApiAvailable = true;
        try {
            List<?> cutlistGetResult = sendRequestWithParser("/api/movieinfo", new CutListParser());
            if (cutlistGetResult == null || cutlistGetResult.size() != 1)
                isCutListApiAvailable = false;
        } catch (Exception e) {
            isCutListApiAvailable = false;
        }

        if (isCutListApiAvailable) {
            EpgController.log("Saving movie progress for " + movieRef + " Cuts: " + cuts, false, false, false);

            String url = "/api/movieinfo?sref=" + urlEncode(movieRef) + "&cuts=" + cuts;

            try {
                List<?> resultList = sendRequestWithParser(url, new CutListParser());
                EpgController.log("Saving movie progress result: " + (resultList != null), false, false, false);
            } catch (Exception ignored) {
            }
        } else {
            EpgController.log("Ignoring saving movie progress because movieinfo is not available", false, false, false);
        }

    }

    public final boolean saveMovieTags(List<TimerName> tags) {

        boolean isMovieTags = true;
        try {
            List<?> controlGetMovietagsResults = sendRequestWithParser("/api/movietags", new MovieListParser());
            if (controlGetMovietagsResults == null)
                isMovieTags = false;
        } catch (Exception e) {
            isMovieTags = false;
        }

        if (isMovieTags) {
            List<TimerName> tagList = null;
            String url = "/web/gettags";
            try {
                tagList = (List<TimerName>) sendRequest(url, new TagHandler());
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
                addTag(addItem, null);
            }
            for (TimerName removeItem : removeList) {
                removeTag(removeItem, null);
            }

            return true;
        }

        boolean success = false;

        StringBuilder newMeta = new StringBuilder();

        for (TimerName tag : tags) {
            newMeta.append(tag.name).append("\n");
        }

        FtpClient ftp = openFtpConnection();

        if (ftp != null) {
            // saving movietags

            try {
                ftp.initialize();
                ftp.setFileTransferMode();
                ftp.setDataConnectionMode();

                String remoteFile = "movietags";

                InputStream is = new ByteArrayInputStream(newMeta.toString().getBytes());
                try {

                    String path = "/etc/enigma2/";
                    ftp.changeWorkingDirectory(path);
                    success = ftp.storeFile(is, remoteFile);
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

}
