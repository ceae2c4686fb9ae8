package app.common;

/** A receiver service: a name and its Enigma2 service reference. */
public interface ServiceRef {

    String getName();

    void setName(String name);

    String getReference();

    void setReference(String reference);

    /**
     * Only declared here; no setter exists, so the flag cannot be changed through this interface.
     */
    boolean isFlagged();
}
