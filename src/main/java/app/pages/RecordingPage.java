package app.pages;

import app.wizard.BouquetWizardPage;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * Which bouquets and content the data update loads.
 */
public final class RecordingPage extends PageItem {

    public RecordingPage(PageSetBase pageSet) {
        // A fixed name "DataUpdateDetail" and variant 0; createStep ignores the variant.
        super(pageSet, "DataUpdateDetail", 0);
    }

    @Override
    protected WizardStepFragment createStep() {
        return new BouquetWizardPage();
    }
}
