/*
 * Holds one static shared Interpolator, null until something assigns it.
 */
package tooltip;

import android.view.animation.Interpolator;

public final class InterpolatorHolder {

    public static Interpolator interpolator;
}
