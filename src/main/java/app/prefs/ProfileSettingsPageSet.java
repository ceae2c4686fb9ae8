/*
 * Builds the per-profile settings wizard with the pages profile, web interface, custom, streaming
 * and FTP, passed in that order, so the custom page is third even though its variable is i5. Only
 * the web interface page is marked required, through setRequired with the autodetect string.
 */
package app.prefs;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;
import app.pages.CustomPage;
import app.pages.GenericSettingsPage;
import app.pages.StreamingPage;
import app.pages.WebinterfacePage;
import de.zenrotec.dreamepg.premium.R;

public final class ProfileSettingsPageSet extends PageSetBase {
    @Override
    public final PageSet createPages() {
        PageItem i = new GenericSettingsPage(this, "Profile", 0);
        i.required = false;
        PageItem i2 = new WebinterfacePage(this, "Webinterface", 0);
        i2.setRequired(R.string.autodetect, true);

        CustomPage cpi = new CustomPage(this);
        PageItem i5 = cpi;
        cpi.required = false;

        StreamingPage sp = new StreamingPage(this);
        PageItem i3 = sp;
        sp.required = false;

        PageItem i4 = new GenericSettingsPage(this, "FTP", 1);
        i4.required = false;

        return new PageSet(i, i2, i5, i3, i4);
    }
}
