/*
 * Base class for the app's dialog fragments. It gives a context lookup that prefers an explicitly
 * set activity over the attached one, a resources lookup that tolerates failure, and an onStart
 * that swallows exceptions.
 */
package app.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;

public class BaseDialogFragment extends DialogFragment {

    public Activity activity;

    /**
     * An activity set through setActivity wins; otherwise getActivity() is used; the result is
     * null if neither exists.
     */
    public final Activity resolveActivity() {
        if (activity == null && getActivity() != null) {
            return getActivity();
        }
        return activity;
    }

    /**
     * Falls back to the fragment's own getResources when there is no activity or when the lookup
     * throws.
     */
    public final Resources getSafeResources() {
        try {
            Activity tmpActivity = resolveActivity();
            if (tmpActivity != null) {
                return tmpActivity.getResources();
            }
        } catch (final Exception e) {
            // Ignore
        }
        return super.getResources();
    }

    public final void setActivity(final Activity act) {
        activity = act;
    }

    /**
     * Any exception from DialogFragment.onStart is caught and dropped instead of propagating.
     */
    @Override
    public final void onStart() {
        try {
            super.onStart();
        } catch (final Exception e) {
            // Ignore
        }
    }

}
