/*
 * Holds the success flag and message text of a reply, filled by the location and remote-control
 * handlers.
 */
package app.epg;

public final class ResultState {
    public boolean success;
    public String text;
}
