/*
 * Resolves the playlist entry at index into a playable MediaTitles, downloading and parsing nested
 * M3U playlists as needed. getCurrentEntry calls downloadFile for each playlist URL and hands the
 * stream to M3uParser.parse. It then either follows the first parsed entry or, when the parser saw
 * a media-sequence tag, returns the playlist entry itself as the stream. downloadFile records URLs
 * that failed in failedUrls and skips them on later calls. Both methods report through logger,
 * which must be set before either runs. trustAllHosts replaces the process-wide HttpsURLConnection
 * defaults for connections opened after it.
 */
package app.player;

import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class PlaylistManager {
    /**
     * Entries to choose from; index selects one, and getCurrentEntry returns null when index is
     * not below the size.
     */
    public ArrayList entries = new ArrayList<MediaTitles>();
    public AbstractMediaPlayer logger;
    public int index = 0;
    public int errorCount;
    public boolean done = false;
    /**
     * Grows for this instance's lifetime and is never cleared here, so a URL that failed once is
     * not requested again.
     */
    public ArrayList failedUrls = new ArrayList<String>();
    /**
     * Context protocol tried first by trustAllHosts; it is switched to "TLS" for good if "SSL"
     * cannot be set up.
     */
    public String protocol = "SSL";

    /**
     * Installs TrustAllManager and AllowAllHostnameVerifier as the defaults for HttpsURLConnection
     * instances created afterwards. If getting or initialising the SSL context throws, the same
     * steps are retried with TLS. A second failure is swallowed, and the defaults stay as they
     * were.
     */
    public final void trustAllHosts() {
        TrustManager[] trustAllCerts = {new TrustAllManager()};
        AllowAllHostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
        
        SSLContext context;
        try {
            context = SSLContext.getInstance(protocol);
            context.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
            protocol = "TLS";

            try {
                context = SSLContext.getInstance(protocol);
                context.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            } catch (Exception ex2) {

            }

        }
    }

    /**
     * Returns an open stream that the caller must close, or null after a failure or for a URL
     * already in failedUrls.
     */
    public final BufferedInputStream downloadFile(String url) {
        if (failedUrls.contains(url)) {
            logger.onLog("Skipping failed download: " + url);
            return null;
        }

        // Permits every operation, network access included, under the calling thread's policy, and
        // the policy stays in effect after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {

            URLConnection connection = null;
            HttpURLConnection connectionHttp = null;

            // The scheme test is case-insensitive; both branches use a 10 second connect timeout
            // and a 600 second read timeout.
            if (url.toLowerCase().startsWith("https")) {

                // HTTPS downloads use the platform's default certificate and host name checks

                URL uri = new URL(url);
                connection = (HttpsURLConnection) uri.openConnection();
                ((HttpsURLConnection) connection).setConnectTimeout(10000);
                ((HttpsURLConnection) connection).setReadTimeout(600000);
                ((HttpsURLConnection) connection).setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            } else {
                URL uri = new URL(url);
                connectionHttp = (HttpURLConnection) uri.openConnection();
                connectionHttp.setConnectTimeout(10000);
                connectionHttp.setReadTimeout(600000);
                connectionHttp.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            }

            BufferedInputStream in = null;
            try {
                // The request is first made here, so connection and response failures surface in
                // this catch and mark the URL as failed.
                if (url.toLowerCase().startsWith("https")) {
                    in = new BufferedInputStream(connection.getInputStream());
                } else {
                    in = new BufferedInputStream(connectionHttp.getInputStream());
                }
            } catch (Exception e) {
                // failed reading, let's add it to the failed list
                failedUrls.add(url);
                logger.logError("Exception downloadFile 1 " + url + " " + e.getMessage());
                return null;
            }
            return in;
        } catch (Exception e) {
            // failed reading, let's add it to the failed list
            failedUrls.add(url);
            // Reached for errors before the request, such as a malformed URL; the URL is likewise
            // marked as failed.
            logger.logError("Exception downloadFile 2 " + e.getMessage());
        }

        return null;
    }

    /**
     * The entry's url must be non-null. done is set only on the paths that return a resolved
     * entry; the null returns and the exception path leave it unchanged.
     */
    public final MediaTitles getCurrentEntry() {

        if (entries.size() > index) {

            String url = ((MediaTitles) entries.get(index)).url;
            logger.logDebug("M3U: Getting entry from " + url);

            // Matches .m3u anywhere in the lowercased URL, so .m3u8 addresses and query strings
            // containing it are followed too.
            if (url.toLowerCase().contains(".m3u")) {
                MediaTitles result = ((MediaTitles) entries.get(index));

                // Follow nested playlists until a stream URL is reached
                while (url.toLowerCase().contains(".m3u")) {
                    BufferedInputStream inputStream = null;

                    try {
                        inputStream = downloadFile(url);
                        if (inputStream != null) {
                            M3uParser parser = new M3uParser();
                            // Nested entries always inherit title and logo from the top-level
                            // entry at index, not from the level being resolved.
                            MediaTitles oldEntry = (MediaTitles) entries.get(index);
                            String streamType = result.streamType;
                            if (streamType == null)
                                streamType = "";
                            ArrayList newEntries = parser.parse(inputStream, url, oldEntry, streamType);
                            // A media playlist (HLS segments) is played as the stream itself
                            if (parser.mediaSequenceSeen) {
                                // The copy keeps the resolved entry's playlist URL, so the segment
                                // playlist is opened directly. Its epgUrl falls back to tvgUrl
                                // when blank, and a null group is set to "" on result as well.
                                MediaTitles streamResult = new MediaTitles();
                                streamResult.streamType = "";
                                if (result.streamType != null)
                                    streamResult.streamType = result.streamType;
                                streamResult.setTitle(result.getDisplayTitle());
                                streamResult.url = result.url;
                                streamResult.logo = result.logo;
                                if (result.epgUrl == null || result.epgUrl.trim().length() == 0)
                                    streamResult.epgUrl = result.tvgUrl;
                                else
                                    streamResult.epgUrl = result.epgUrl;
                                if (result.group == null)
                                    result.group = "";
                                streamResult.group = result.group;
                                done = true;
                                return streamResult;
                            }
                            // Only the first parsed entry is followed, and the loop repeats while
                            // its URL still contains .m3u; an entry pointing at a.m3u whose first
                            // line is b.m3u8 therefore leads to a second download, of b.m3u8.
                            if (newEntries.size() > 0) {
                                result = (MediaTitles) newEntries.get(0);
                                url = ((MediaTitles) newEntries.get(0)).url;
                                logger.logDebug("M3U: Entry found:  " + url);
                            } else {
                                logger.logError("Exception getCurrentEntry empty playlist " + url);
                                return null;
                            }
                        } else {
                            logger.logError("Exception getCurrentEntry empty result");
                            return null;
                        }

                    } catch (Exception e) {
                        logger.logError("Exception getCurrentEntry " + e.getMessage());
                        // On an exception, the last resolved level is returned, and its URL may
                        // still be a playlist URL.
                        return result;
                    } finally {
                        // Closes each downloaded stream after parsing, whatever the outcome.
                        if (inputStream != null)
                            try {
                                inputStream.close();
                            } catch (Exception ex) {
                            }
                    }
                }
                done = true;
                return result;
            }

            // A URL without .m3u is returned as it is, with no download.
            done = true;
            logger.logDebug("M3U: Entry found:  " + ((MediaTitles) entries.get(index)).url);
            return ((MediaTitles) entries.get(index));
        } else
            return null;
    }

}
