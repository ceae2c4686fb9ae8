/*
 * Holds current, required and notification strings and formats all three in toString.
 */
package app.epg;

public final class VersionState {
    public String current;
    public String notification;
    public String required;

    @Override
    public final String toString() {
        // Fields print in the order current, required, notification, and a null field shows as
        // null, for example VersionState{current='a', required='b', notification='null'}.
        return new StringBuilder("VersionState{current='").append(this.current).append('\'').append(", required='").append(this.required).append('\'').append(", notification='").append(this.notification).append('\'').append('}').toString();
    }

    public final String getCurrent() {
        return this.current;
    }

    public final String getNotification() {
        return this.notification;
    }

    public final String getRequired() {
        return this.required;
    }
}
