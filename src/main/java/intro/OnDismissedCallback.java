package intro;

/**
 * Told when the intro is left by going back from its first page, without finishing it.
 */
public interface OnDismissedCallback {

    /**
     * Called before the result is set to RESULT_CANCELED and the activity finishes.
     */
    void onDismissed();
}
