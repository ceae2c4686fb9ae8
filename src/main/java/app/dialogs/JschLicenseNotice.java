/*
 * A JSch license entry for the licenses dialog. The summary and full text both come from the same
 * raw resource, the version is empty, and getUrl returns a fixed address string.
 */
package app.dialogs;

import android.content.Context;

import de.psdev.licensesdialog.licenses.License;

import de.zenrotec.dreamepg.premium.R;

public final class JschLicenseNotice extends License {

    @Override
    public final String getName() {
        return "JSch License";
    }

    @Override
    public final String readSummaryTextFromResources(final Context context) {
        return getContent(context, R.raw.jsch_license);
    }

    @Override
    public final String readFullTextFromResources(final Context context) {
        return getContent(context, R.raw.jsch_license);
    }

    @Override
    public final String getVersion() {
        return "";
    }

    @Override
    public final String getUrl() {
        return "http://www.jcraft.com/jsch/LICENSE.txt";
    }

}
