package app.core;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the app's companion app on an Android TV (http://tv:port): one request per client, whose parameters
 * (action, svcref, setup values, a settings backup, ...) are sent as a form post; the companion answers with a
 * line that starts with "OK" when it took the request.
 */
public final class AndroidTvClient {

    public final String url;
    private HttpURLConnection connection;
    private OutputStream output;
    private final StringBuilder pending = new StringBuilder();
    private boolean firstParameter = true;
    /**
     * Set once the request body is closed. From then on flush does nothing, so parameters added
     * later are never sent.
     */
    private boolean ended = false;

    public AndroidTvClient(String url) {
        this.url = url;
    }

    /** Opens the request to the companion app. */
    public final void connect() throws IOException {
        // The connect timeout is 5 seconds; each read of the answer waits at most 15 seconds.
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.connect();
    }

    /** Adds a parameter to the request; it is sent with the next flush. */
    public final void addParameter(String name, String value) throws IOException {
        // Pairs are joined with '&', and a null value is sent as empty text. For example,
        // action=zap and svcref=1:0 give action=zap&svcref=1%3A0.
        if (!firstParameter)
            pending.append('&');
        // firstParameter stays false after a flush, so a parameter sent in a later part still
        // starts with '&' and the body stays one form.
        firstParameter = false;
        pending.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
    }

    /** Adds a parameter and sends it at once. */
    public final void sendParameter(String name, String value) throws IOException {
        addParameter(name, value);
        flush();
    }

    /** Sends a settings backup (the parameter "backup", Base64). */
    public final void uploadBackup(byte[] backup) throws IOException {
        sendParameter("backup", Base64.encodeToString(backup, Base64.NO_WRAP));
    }

    /** Sends the parameters added so far. */
    public final void flush() throws IOException {
        if (ended)
            return;
        if (connection == null)
            connect();
        if (output == null)
            output = connection.getOutputStream();
        // The buffer is cleared only after a successful write; a failed write leaves the text
        // pending.
        if (pending.length() > 0) {
            output.write(pending.toString().getBytes(StandardCharsets.UTF_8));
            pending.setLength(0);
        }
        output.flush();
    }

    public final void send() throws IOException {
        flush();
    }

    /** Ends the request: what is left is sent and the request body closed. */
    public final void disconnect() throws IOException {
        flush();
        output.close();
        ended = true;
    }

    /** Reads the companion app's answer (the request is ended first if it is not yet). */
    public final String readResponse() throws IOException {
        // Nothing was connected and no parameter was added, so there is no request whose answer
        // could be read.
        if (connection == null && firstParameter)
            return null;
        try {
            flush();
            // For codes of 400 and above the error stream is read, and it can be null. The answer
            // text is returned whatever the code.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
                return null;
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (response.length() > 0)
                        response.append('\n');
                    response.append(line);
                }
            }
            return response.toString();
        } finally {
            // The connection is released even when reading the answer fails.
            connection.disconnect();
        }
    }
}
