package app.pages;

import app.wizard.UpdateTimeWizardPage;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * When the EPG data is updated.
 */
public final class EpgSourcePage extends PageItem {

    public EpgSourcePage(PageSetBase pageSet) {
        // A fixed name "DataUpdate" and variant 0; createStep ignores the variant.
        super(pageSet, "DataUpdate", 0);
    }

    @Override
    protected WizardStepFragment createStep() {
        return new UpdateTimeWizardPage();
    }
}
