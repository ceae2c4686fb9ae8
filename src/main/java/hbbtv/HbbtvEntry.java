package hbbtv;

/** State of the HbbTV application list that the app resets when it navigates back. */
public final class HbbtvEntry {
    /**
     * One flag shared by the whole process; it starts false.
     */
    public static boolean resetFlag = false;
}
