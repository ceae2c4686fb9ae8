package app.pages;

import app.wizard.DataPolicyWizardStep;
import app.wizard.WizardTvWelcomePage;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * The data-policy consent (variant 0), or the welcome of the Android-TV setup (variant 1).
 */
public final class WelcomeWizardPage extends PageItem {

    public WelcomeWizardPage(PageSetBase pageSet, String name, int variant) {
        super(pageSet, name, variant);
    }

    @Override
    protected WizardStepFragment createStep() {
        // Any variant other than 1 gives the data-policy step, not only variant 0.
        return variant == 1 ? new WizardTvWelcomePage() : new DataPolicyWizardStep();
    }
}
