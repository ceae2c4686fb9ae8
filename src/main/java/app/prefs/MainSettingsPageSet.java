/*
 * Builds the main settings wizard from four pages in a fixed order (a setup page titled Welcome,
 * web interface, a custom page and Misc), each marked not required so that any of them can be
 * skipped.
 */
package app.prefs;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;
import app.pages.CustomPage;
import app.pages.GenericSettingsPage;
import app.pages.SetupWizardPage;
import app.pages.WebinterfacePage;

public final class MainSettingsPageSet extends PageSetBase {
    @Override
    public final PageSet createPages() {
        PageItem i = new SetupWizardPage(this, "Welcome", 0);
        i.required = false;
        PageItem i2 = new WebinterfacePage(this, "Webinterface", 0);
        i2.required = false;
        CustomPage cpi = new CustomPage(this);
        PageItem i3 = cpi;
        cpi.required = false;
        PageItem i4 = new GenericSettingsPage(this, "Misc", 1);
        i4.required = false;
        return new PageSet(i, i2, i3, i4);
    }
}
