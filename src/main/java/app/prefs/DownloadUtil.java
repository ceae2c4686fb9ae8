/*
 * Streams an HTTP resource to disk, or to a stream from the caller, for three kinds of job chosen
 * by fromTS and fromRec: time shift, recording and plain file download. download picks how to open
 * the connection and sets up the notification's progress. It then copies data in a read loop that,
 * every 500 reads, updates progress, checks free space and moves on to a new file once the current
 * one passes its split size. Each job kind has a static flag on EpgController that download clears
 * at the start, and setting that flag to true from elsewhere ends the loop so download returns
 * false. lastError and segmentStartTimes are static, so every download shares them.
 */
package app.prefs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;

import androidx.core.app.NotificationCompat;

import app.core.DreamEpgConnection;
import app.core.EpgController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

public final class DownloadUtil {

    /**
     * error message of the last failed download, set by download
     */
    public static String lastError = "";

    /**
     * file object to download directory
     */
    public File downloadDirectory;

    /**
     * start times of the individual time shift files
     */
    public static HashMap segmentStartTimes = null;

    /**
     * gets the amount of available free space in bytes
     *
     * @param fileOrDirectory - the file or directory to get the information
     */
    public static long getAvailableSpace(File fileOrDirectory)
    {
        // StatFs reports in blocks, so available bytes are available blocks times block size. For
        // example, 1,000 blocks of 4,096 bytes give 4,096,000 bytes.
        StatFs stat = new StatFs(fileOrDirectory.getAbsolutePath());

        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * check if enough space is available on the target folder
     *
     * @param targetFolder - where to store the new file
     * @param fileSizeInBytes - how much space is needed to store the file
     * @return true if the file will fit, false otherwise
     */
    public static boolean isFreeSpaceAvailable(String targetFolder, long fileSizeInBytes)
    {
        try {
            // Check for free disk space
            File destinationFilePath = new File(targetFolder);
            // getFreeSpace counts every free byte on the volume, including bytes the app may not
            // be allowed to use. It returns 0 if the path does not name a partition.
            long usableSpaceInBytes = destinationFilePath.getFreeSpace();

            // Both sides are truncated to whole megabytes and the check is strictly greater. So
            // 5.9 MB free against 5.1 MB needed compares 5 > 5 and reports no room.
            long freeMegaBytes = usableSpaceInBytes / 1024 / 1024;
            long neededSpaceInMegaBytes = fileSizeInBytes / 1024 / 1024;
            if (freeMegaBytes > neededSpaceInMegaBytes) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is logged and counted as not enough space.
            EpgController.logException("isFreeSpaceAvailable", e);
        }

        return false;
    }

    /**
     * download a file
     *
     * @param context - app context
     * @param resolvedLink - link to the stream
     * @param targetFolder - target folder for download
     * @param targetFileName - file name
     * @param notificationBuilder - notification for progress update
     * @param notificationManager - notification object
     * @param notificationId - is to identify this notification
     * @param fileSizeInBytes - size or duration
     * @param outStream - outputstream
     * @param fromTS - from time shift
     * @param fromRec - from event recording
     * @return true if the download was ok, false otherwise
     */
    @SuppressWarnings({"unchecked"})
    public final boolean download(Context context, String resolvedLink, String targetFolder, String targetFileName, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, int notificationId, long fileSizeInBytes, OutputStream outStream,
                                      boolean fromTS, boolean fromRec)
    {

        // Clear this job kind's cancel flag before starting. The read loop runs only while the
        // flag stays false, so a flag left true by an earlier cancel would stop the new run at
        // once.
        if (fromTS) {
            EpgController.coversLoading = false;
        } else if (fromRec) {
            EpgController.eventsLoading = false;
        } else {
            EpgController.bouquetsLoading = false;
        }

        HttpURLConnection urlConnection = null;
        // Reset so that a successful run carries no message from an earlier failure.
        lastError = "";
        try {
            int count;

            EpgController.log("DownloadUtil: Start downloading: " + resolvedLink, false, false, false);

            // A folder is needed only when writing to a file; a stream from the caller needs none.
            if (outStream == null) {
                downloadDirectory = new File(targetFolder);
                downloadDirectory.mkdirs();
            }

            String base = "";
            // When autotimerPending is set and the job is not a time shift, the stream URL is
            // built with credentials and the target file name. Otherwise time shift, plain and
            // recording jobs each pick their own route below.
            if (!EpgController.getOrCreateInstance(context).autotimerPending || fromTS) {

                // from time shift
                if (fromTS) {
                    // Time shift goes through the credentialed stream URL only when all three
                    // controller flags are false; if any is set, the link is opened directly.
                    if (!EpgController.getOrCreateInstance(context).dvbPlayer && !EpgController.getOrCreateInstance(context).dvbPlayerAlt && !EpgController.getOrCreateInstance(context).genreLoaded) {
                        base = DreamEpgConnection.buildCredentialsPrefix(context, false, false);

                        String streamUrl = DreamEpgConnection.buildStreamUrl(base, null, null, false, false);

                        // The timeouts are 5,000 ms to connect and 21,600,000 ms (six hours) to
                        // read, so a stream can stall for up to six hours before a read throws.
                        urlConnection = DreamEpgConnection.getInstance().openConnection(streamUrl, resolvedLink, PreferencesManager.getInstance().getString2("session_token", ""),
                                false, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false),
                                PreferencesManager.getInstance().getString2("edittext_user_internal", ""),
                                PreferencesManager.getInstance().getString2("edittext_password_internal", ""), false, 5000, 21600000);
                    } else {
                        URL url = new URL(resolvedLink);

                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(21600000);
                    }
                } else if (!fromRec) {
                    // Plain downloads go through the internal host with the stored session token
                    // and, if enabled, the stored user name and password.
                    urlConnection = DreamEpgConnection.getInstance().openConnection(DreamEpgConnection.getInternalHostUrl(), resolvedLink, PreferencesManager.getInstance().getString2("session_token", ""), false,
                            PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false),
                            PreferencesManager.getInstance().getString2("edittext_user_internal", ""),
                            PreferencesManager.getInstance().getString2("edittext_password_internal", ""), false, 5000, 21600000);
                } else {
                    // Recordings open the resolved link directly, with the same timeouts.
                    URL url = new URL(resolvedLink);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(21600000);
                }
            } else {
                base = DreamEpgConnection.buildCredentialsPrefix(context, false, true);

                String streamUrl = DreamEpgConnection.buildStreamUrl(base, null, targetFileName, false, false);

                urlConnection = DreamEpgConnection.getInstance().openConnection(streamUrl, resolvedLink, PreferencesManager.getInstance().getString2("session_token", ""),
                        false, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false),
                        PreferencesManager.getInstance().getString2("edittext_user_internal", ""),
                        PreferencesManager.getInstance().getString2("edittext_password_internal", ""), false, 5000, 21600000);
            }


            EpgController.log("DownloadUtil: Download start: " + urlConnection.getURL().toString(), false, false, false);

            urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            File file = null;
            OutputStream output = outStream;

            // When outStream is given, file stays null, so the media-scanner broadcast at the end
            // is skipped.
            if (outStream == null) {
                downloadDirectory = new File(targetFolder);
                downloadDirectory.mkdirs();

                file = new File(downloadDirectory, targetFileName);
                output = new FileOutputStream(file);
            }

            InputStream input = urlConnection.getInputStream();

            urlConnection.getContentLength();
            long total = 0;
            // size is one hundredth of the expected byte count, so progress is tracked in 100-byte
            // units. For example, a 52,428,800-byte response gives 524,288. When the length is
            // unknown, getContentLength returns -1 and integer division gives 0, so the caller's
            // fileSizeInBytes is used with its sign dropped.
            long size = urlConnection.getContentLength() / 100;

            if (size <= 0) {
                size = Math.abs(fileSizeInBytes) / 100;
            }

            // init notification for background process
            if (notificationBuilder != null) {
                // With a known size the bar is determinate with size as its maximum; otherwise it
                // shows indeterminate progress.
                if (size > 0) {
                    notificationBuilder.setProgress(Long.valueOf(size).intValue(), 0, false);
                } else {
                    notificationBuilder.setProgress(0, 0, true);
                }
            }

            if (fromRec) {
                // check if we have enough space if we know how large the recording will be
                if (size > 0 && !isFreeSpaceAvailable(targetFolder, 3 * (long) 1024 * (long) 1024 * 100 + size * 100)) {
                    throw null;
                }
            }

            // default file size limits, used unless computed below
            long fileSplitSize = 2147483647L;
            long fileSplitSizeTS;

            if (fromTS) {
                long maxFileSize;
                // The time-shift split size is the smaller of a per-file cap and half the free
                // space, minus 2*1024*1024*100 = 209,715,200 bytes (200 MiB). With the FAT32
                // option on, which is the default, the cap is 4 GiB. For example, 10 GiB free
                // gives min(5 GiB, 4 GiB) - 200 MiB, about 3.8 GiB per segment.
                if (PreferencesManager.init(context).getBoolean2("fat32_timeshift", true)) {
                    // 4 GB limit of FAT32
                    maxFileSize = 4294967296L;
                } else {
                    maxFileSize = getAvailableSpace(new File(targetFolder)) / 2;
                }
                EpgController.getInstance();
                // get the half to make sure 2 files are at least possible
                long freeSpace = getAvailableSpace(new File(targetFolder)) / 2;

                // now try to keep some free space, so let's reserve 200mb
                fileSplitSizeTS = Math.min(freeSpace, maxFileSize) - 2 * (long) 1024 * (long) 1024 * 100;

                // With about 400 MiB or less free, the result is negative, so time shift is
                // cancelled and false is returned before any data is read.
                if (fileSplitSizeTS < 0) {
                    // reserved disk size is bigger than half of the hard disk
                    EpgController.coversLoading = true;
                    EpgController.getOrCreateInstance(context).runTask(null, "TIMESHIFT_FILE_CANCELLED");
                    return false;
                }
            } else {
                fileSplitSizeTS = 2147483647L;
            }

            // leave some free space, 200mb
            if (fromRec) {
                // Recordings split at 4 GiB minus 200 MiB when the FAT32 option is on (default
                // true), and otherwise at half the free space minus 200 MiB.
                fileSplitSize = (!PreferencesManager.init(context).getBoolean2("fat32_recording", true) ? getAvailableSpace(new File(targetFolder)) / 2 : 4294967296L) - 2 * (long) 1024 * (long) 1024 * 100;
            }

            // countFiles numbers the segments after the first. countBuffer counts status checks,
            // each one a block of 500 reads.
            int countFiles = 0;
            int countBuffer = 0;

            boolean indicatedStart = false;

            // download the file
            byte data[] = null;

            if (fromTS) {
                // The time-shift buffer size comes from download_buffer_size, 128 bytes by
                // default. A non-numeric value throws NumberFormatException into the catch. Other
                // jobs read 1,024 bytes at a time.
                int downloadBufferSize = Integer.parseInt(PreferencesManager.getInstance().getString2("download_buffer_size", "128"));
                data = new byte[downloadBufferSize];
            } else {
                data = new byte[1024];
            }

            if (fromTS) {
                // A new map for each time-shift run, keyed by segment index, starting with segment
                // 0 stamped at connect time.
                segmentStartTimes = new HashMap<>();
                segmentStartTimes.put(countFiles, new Date());
            }

            // number of reads since the last status check
            int space = 0;
            // bytes written to the current file
            long spaceCount = 0;

            // The loop ends at end of stream (-1). It also ends once the flag for this job kind
            // turns true, after the current chunk has been written.
            while ((count = input.read(data)) > 0 &&
                    (fromTS && !EpgController.coversLoading || (!fromTS && fromRec && !EpgController.eventsLoading) || (!fromTS && !fromRec && !EpgController.bouquetsLoading))) {
                output.write(data, 0, count);

                spaceCount += count;

                total = total + count;

                space++;

                // Status work runs once every 500 reads; with 1,024-byte buffers that is at most
                // 512,000 bytes between checks.
                if (space >= 500) {
                    countBuffer++;

                    if (notificationBuilder != null && !fromTS) {
                        // Progress is spaceCount in 100-byte units, matching size. After a
                        // recording moves to a new part, spaceCount restarts at 0, and so does the
                        // bar.
                        notificationBuilder.setProgress(Long.valueOf(size).intValue(), (int) (spaceCount / 100), false);

                        if (notificationManager != null) {
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                    }

                    if (fromTS) {

                        // A new segment starts only at a status check, so a segment can pass
                        // fileSplitSizeTS by up to one block of 500 reads.
                        if (spaceCount > fileSplitSizeTS) {
                            // switch to another file or finalize the download
                            long freeSpace = getAvailableSpace(new File(targetFolder));
                            // If the free space can no longer hold another segment, time shift is
                            // cancelled through its flag. The loop then ends at its next condition
                            // check and download returns false.
                            if (freeSpace < fileSplitSizeTS) {
                                EpgController.coversLoading = true;
                                EpgController.getOrCreateInstance(context).runTask(null, "TIMESHIFT_FILE_CANCELLED");
                            } else {
                                countFiles++;

                                if (fromTS) {
                                    segmentStartTimes.put(countFiles, new Date());
                                }

                                // Listeners are told the new segment index before the new file is
                                // opened.
                                EpgController.getOrCreateInstance(context).runTask(countFiles, "TIMESHIFT_FILE_SWITCHED");

                                output.close();
                                // Later segments put the index before .ts; for a target of
                                // live.ts, segment 1 is live1.ts.
                                file = new File(downloadDirectory, targetFileName.replace(".ts", countFiles + ".ts"));
                                output = new FileOutputStream(file);
                                spaceCount = 0;
                            }
                        }
                    } else if (fromRec) {
                        // After the first 100 checks, a recording fails once 300 whole megabytes
                        // or less are free.
                        if (countBuffer > 100 && !isFreeSpaceAvailable(targetFolder, 1024 * 1024 * 300)) {
                            throw null;
                        }

                        if (spaceCount > fileSplitSize) {
                            output.close();
                            // Recording parts after the first get -[n] appended, with n starting
                            // at 2: show.ts is followed by show.ts-[2], then show.ts-[3].
                            file = new File(downloadDirectory, targetFileName + "-[" + (countFiles + 2) + "]");
                            output = new FileOutputStream(file);
                            countFiles++;
                            spaceCount = 0;
                        }

                        // The remaining need is size*100 minus total written. For example, size
                        // 524,288 after 20,000,000 bytes leaves 32,428,800 bytes, which is 30
                        // whole megabytes, so more than 30 MB must be free.
                        if ((size > 0) && countBuffer > 100 && !isFreeSpaceAvailable(targetFolder, size * 100 - total)) {
                            throw null;
                        }
                    }

                    // The first status check of a time-shift run re-stamps the current segment and
                    // announces TIMESHIFT_DOWNLOAD_STARTED once, after about 500 reads have
                    // arrived.
                    if (!indicatedStart && fromTS) {
                        segmentStartTimes.put(countFiles, new Date());

                        EpgController.getOrCreateInstance(context).runTask(null, "TIMESHIFT_DOWNLOAD_STARTED");
                        indicatedStart = true;
                    }

                    space = 0;
                }
            }

            // Closes the last segment's stream, which may be the caller's own; earlier segments
            // were closed when the next one began.
            output.close();

            // A flag found true after the loop means the run was stopped rather than finished, so
            // the flag is reset and false is returned.
            if (fromTS && EpgController.coversLoading) {
                EpgController.coversLoading = false;
                return false;
            } else {
                if (!fromTS && fromRec && EpgController.eventsLoading) {
                    EpgController.eventsLoading = false;
                    return false;
                } else {
                    if (!fromTS && !fromRec && EpgController.bouquetsLoading) {
                        EpgController.bouquetsLoading = false;
                        return false;
                    } else {
                        // Only plain file downloads are announced to the media scanner, so the
                        // file shows up in file browsers.
                        if (file != null && !fromTS && !fromRec) {
                            // finally update file list in explorer
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        }

                        if (fromRec) {
                            return true;
                        }

                        return true;
                    }
                }
            }

        } catch (Exception e) {
            // Download failed
            EpgController.logException("DownloadUtil: Error in DownloadUtil", e);
            // Only time-shift failures are reported onward with the message; recordings and plain
            // downloads just return false.
            lastError = e.getMessage();

            if (fromTS) {
                EpgController.getOrCreateInstance(context).runTask(lastError, "TIMESHIFT_FAILED");
            }

            if (fromRec) {
                return false;
            }

            return false;
        }
    }

}
