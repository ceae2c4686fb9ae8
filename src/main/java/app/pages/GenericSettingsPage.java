package app.pages;

import app.wizard.ProfileWizardStep;
import app.wizard.WizardPiconsPage;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * The profile's name and kind (variant 0), or the picons and their FTP access (variant 1).
 */
public final class GenericSettingsPage extends PageItem {

    public GenericSettingsPage(PageSetBase pageSet, String name, int variant) {
        super(pageSet, name, variant);
    }

    @Override
    protected WizardStepFragment createStep() {
        // Any variant other than 1 gives the profile step, not only variant 0.
        return variant == 1 ? new WizardPiconsPage() : new ProfileWizardStep();
    }
}
