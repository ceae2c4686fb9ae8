package app.dvr;

/** A recording (DVR) profile of the receiver: its id and its display name (keyvalue rows of type DVRCONFIG). */
public final class DvrConfig {

    /**
     * Plain mutable holder; id and name stay null until assigned.
     */
    public String id;
    public String name;
}
