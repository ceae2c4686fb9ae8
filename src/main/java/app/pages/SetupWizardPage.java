package app.pages;

import app.wizard.WelcomeFragment;
import app.wizard.AndroidTvSetupPage;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * The first page: welcome and import of saved settings (variant 0), or finding the Android TV (variant 1).
 */
public final class SetupWizardPage extends PageItem {

    public SetupWizardPage(PageSetBase pageSet, String name, int variant) {
        super(pageSet, name, variant);
    }

    @Override
    protected WizardStepFragment createStep() {
        // Any variant other than 1 gives the welcome step, not only variant 0.
        return variant == 1 ? new AndroidTvSetupPage() : new WelcomeFragment();
    }
}
