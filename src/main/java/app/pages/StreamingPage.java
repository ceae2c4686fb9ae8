package app.pages;

import app.wizard.StreamingWizardFragment;
import app.wizard.PageItem;
import app.wizard.PageSetBase;
import app.wizard.WizardStepFragment;

/**
 * The streaming ports and transcoding.
 */
public final class StreamingPage extends PageItem {

    public StreamingPage(PageSetBase pageSet) {
        // A fixed name "Streaming" and variant 0; createStep ignores the variant.
        super(pageSet, "Streaming", 0);
    }

    @Override
    protected WizardStepFragment createStep() {
        return new StreamingWizardFragment();
    }
}
