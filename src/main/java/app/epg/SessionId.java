/*
 * Holds the session id text read by SessionIdHandler.
 */
package app.epg;

public final class SessionId {
    public String sessionId;

    public final String getSessionId() {
        return this.sessionId;
    }
}
