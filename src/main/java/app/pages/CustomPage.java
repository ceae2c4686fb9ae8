package app.pages;

import app.wizard.FtpWizardFragment;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * The receiver's FTP access.
 */
public final class CustomPage extends PageItem {

    public CustomPage(PageSetBase pageSet) {
        // A fixed name "FTP" and variant 0; createStep ignores the variant.
        super(pageSet, "FTP", 0);
    }

    @Override
    protected WizardStepFragment createStep() {
        return new FtpWizardFragment();
    }
}
