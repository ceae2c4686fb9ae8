package app.remote;

import java.io.File;

/** A stream named by its id, the URL or file path that is played (see EpgController.findStream). */
public final class StreamSession {
    public final String id;

    public StreamSession(String id) {
        this.id = id;
    }

    /** Whether the stream plays from this device's own storage, so that no receiver serves it. */
    public boolean isLocal() {
        // A plain path counts only if it names an existing file; anything else is not local.
        return this.id.startsWith("file:") || this.id.startsWith("content:") || new File(this.id).isFile();
    }
}
