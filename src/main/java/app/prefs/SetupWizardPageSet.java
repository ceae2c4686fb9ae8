/*
 * Builds the first-run wizard with welcome, setup and connection pages; the welcome page can be
 * skipped, while setup and connection are required through setRequired with the enterip and
 * refresh strings.
 */
package app.prefs;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;
import app.pages.SetupWizardPage;
import app.pages.WebinterfacePage;
import app.pages.WelcomeWizardPage;
import de.zenrotec.dreamepg.premium.R;

public final class SetupWizardPageSet extends PageSetBase {
    @Override
    public final PageSet createPages() {
        PageItem i = new WelcomeWizardPage(this, "Welcome", 1);
        i.required = false;

        PageItem i5 = new SetupWizardPage(this, "Setup", 1);
        i5.setRequired(R.string.enterip, true);

        PageItem i2 = new WebinterfacePage(this, "Connection", 1);
        i2.setRequired(R.string.refresh, true);

        return new PageSet(i, i5, i2);
    }
}
