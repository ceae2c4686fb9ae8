/*
 * Mutable timer description: title, channel, start and end text, genre, optional numeric settings
 * and enabled flag.
 */
package app.model2;

public final class TimerData {

    public String title;
    public String channel;
    public String startTime;
    public String endTime;
    public String genre;
    public Integer padding;
    public Integer retries;
    public Integer priority;
    public Integer keepDays;
    public boolean enabled;
}
