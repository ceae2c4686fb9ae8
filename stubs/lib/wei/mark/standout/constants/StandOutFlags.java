// Stand-in for StandOut's StandOutFlags (wei.mark.standout, not served here): the bits a floating window's flags are made of.
package wei.mark.standout.constants;

/** Flags a StandOutWindow returns for its windows (see StandOutWindow.r()). */
public final class StandOutFlags {
    /** The window gets a title bar with icon, title and (if enabled) hide and close buttons; the bar moves it. */
    public static final int FLAG_SYSTEM_DECORATION = 1;
    /** Dragging the window's body moves the window. */
    public static final int FLAG_BODY_MOVE = 1 << 1;
    /** The window never takes the key focus. */
    public static final int FLAG_NOT_FOCUSABLE = 1 << 2;
    /** The title bar has a hide button; a hidden window is shown again from its notification. */
    public static final int FLAG_HIDE_ENABLE = 1 << 3;
    /** The title bar has a close button. */
    public static final int FLAG_CLOSE_ENABLE = 1 << 4;
    /** The window is kept inside the screen; without this flag it may be placed off it. */
    public static final int FLAG_EDGE_LIMITS = 1 << 5;
    /** Pinching the window's body resizes it, keeping its aspect ratio. */
    public static final int FLAG_PINCH_RESIZE = 1 << 6;
    /** Touching the window brings it in front of the service's other windows. */
    public static final int FLAG_BRING_TO_FRONT = 1 << 7;

    private StandOutFlags() {
    }
}
