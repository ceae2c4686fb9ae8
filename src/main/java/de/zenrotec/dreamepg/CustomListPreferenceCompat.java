package de.zenrotec.dreamepg;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose entries are filled in from code (audio delays, the autoplay channels of the first
 * bouquet); until they are, its dialog shows an empty list.
 */
public class CustomListPreferenceCompat extends ListPreference {

    public CustomListPreferenceCompat(Context context) {
        super(context);
    }

    public CustomListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            setEntries(new CharSequence[0]);
            setEntryValues(new CharSequence[0]);
        }
        super.onPrepareDialogBuilder(builder);
    }
}
