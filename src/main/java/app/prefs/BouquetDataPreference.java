/*
 * A multi-select list preference that, whenever its dialog closes, first lets the base class
 * handle the result, then clears the controller's service listeners and posts a
 * BOUQUET_DATA_CHANGED task, whether the dialog was confirmed or cancelled.
 */
package app.prefs;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import app.core.EpgController;

public final class BouquetDataPreference extends MultiSelectListPreference {

    @Override
    public final void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        EpgController.getOrCreateInstance(this.getContext()).clearServiceListeners();
        EpgController.getOrCreateInstance(this.getContext()).runTask(null, "BOUQUET_DATA_CHANGED");
    }

    protected BouquetDataPreference()
    {
        super(null);
    }

    public BouquetDataPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

}
