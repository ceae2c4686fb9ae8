package app.pages;

import app.wizard.WebInterfaceWizardPage;
import app.wizard.TvConnectionWizardPage;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * The receiver's web interface (variant 0), or the connection to the Android TV (variant 1).
 */
public final class WebinterfacePage extends PageItem {

    public WebinterfacePage(PageSetBase pageSet, String name, int variant) {
        super(pageSet, name, variant);
    }

    @Override
    protected WizardStepFragment createStep() {
        // Any variant other than 1 gives the web-interface step, not only variant 0.
        return variant == 1 ? new TvConnectionWizardPage() : new WebInterfaceWizardPage();
    }
}
