/*
 * Holds a recording's text fields and derives its duration in minutes and its start date, falling
 * back to a date read from the file name.
 */
package app.model2;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class RecordingInfo {

    public String name;
    public String extraInfo;
    public String channel;
    public String status;
    public String filePath;
    public String folder;
    public String description;
    public String details;
    public String durationText;
    public String startTimestamp;
    /**
     * -1 means no cached value; any other value is returned directly by getDurationMinutes.
     */
    public int cachedDuration = -1;
    public String eventId;
    public String serviceRef;

    @SuppressLint("SimpleDateFormat")
    public final Date parseFileDate() {
        try {
            if (filePath != null && filePath.contains("/")) {
                // The part after the last slash must read "yyyyMMdd HHmm" before its first dash,
                // with the one character just before that dash cut off; otherwise, or on any
                // error, the current time is returned.
                String tmp = filePath.substring(filePath.lastIndexOf("/") + 1);
                if (tmp.contains("-")) {
                    tmp = tmp.substring(0, tmp.indexOf("-") - 1);
                    tmp = tmp.trim();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmm");
                    Date pDate = sdf.parse(tmp);
                    return pDate;
                }
            }
        } catch (Exception e) {
            // Be quiet
        }
        return new Date();
    }

    public final int getDurationMinutes() {
        int durationMinutes = 0;
        try {
            if (cachedDuration != -1) {
                return cachedDuration;
            }
            // "1:30" gives 1 * 60 + 30 = 90; text without a colon, a null text or non-numeric
            // parts give 0.
            if (durationText.contains(":")) {
                String hours = durationText.substring(0, durationText.indexOf(":"));
                String mins = durationText.substring(durationText.indexOf(":") + 1);
                durationMinutes = Integer.parseInt(hours) * 60 + Integer.parseInt(mins);
            }
        } catch (Exception e) {
            // be quiet
        }
        return durationMinutes;
    }

    public final Date getStartDate() {
        try {
            if ("-1".equals(startTimestamp)) {
                return parseFileDate();
            }
            else {
                // startTimestamp holds seconds, scaled to milliseconds, so "1000" gives 1,000,000
                // ms; "-1" or unparsable text uses the file-name date instead.
                long startLong = Long.parseLong(startTimestamp);
                startLong = startLong * 1000;
                return new Date(startLong);
            }

        } catch (Exception e) {
            return parseFileDate();
        }

    }



}
