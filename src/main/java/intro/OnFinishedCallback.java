package intro;

/**
 * Told when the intro is finished by going forward from its last page.
 */
public interface OnFinishedCallback {

    /**
     * Does nothing by default; called before RESULT_OK is set and the activity finishes.
     */
    default void onFinished() {
    }
}
