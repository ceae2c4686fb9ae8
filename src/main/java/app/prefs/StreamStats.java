package app.prefs;

/**
 * The statistics of the stream a player reports with the event "STATS_UPDATE". The player keeps the last one; none of
 * its values is read (the wifi level it would show is not measured).
 */
public final class StreamStats {
}
