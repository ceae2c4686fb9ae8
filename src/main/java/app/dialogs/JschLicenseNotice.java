package app.dialogs;

import android.content.Context;

import app.licenses.SoftwareLicense;

import de.zenrotec.dreamepg.premium.R;

public final class JschLicenseNotice extends SoftwareLicense {

    @Override
    public final String getSummaryText(final Context context) {
        return SoftwareLicense.readRawText(context, R.raw.jsch_license);
    }

    @Override
    public final String getFullText(final Context context) {
        return SoftwareLicense.readRawText(context, R.raw.jsch_license);
    }

}
