package app.wizard;

/**
 * A page of a wizard page set: the step it shows, whether it is part of the wizard, and its action button.
 */
public abstract class PageItem {

    public final PageSetBase pageSet;
    public final String name;
    /** Which of the page's two steps it shows: 0 the phone wizard's, 1 the Android-TV setup's. */
    public final int variant;

    /** A page that is not enabled is left out of the wizard. */
    public boolean enabled = true;
    /** The page shows its action button, labelled actionRes. */
    public boolean required = false;
    public int actionRes = 0;
    public int titleRes = 0;
    public int subtitleRes = 0;

    /**
     * The step is made on the first getStep and kept. A null from createStep is tried again on the
     * next call.
     */
    private WizardStepFragment step;

    public PageItem(PageSetBase pageSet, String name, int variant) {
        this.pageSet = pageSet;
        this.name = name;
        this.variant = variant;
    }

    /** Makes the page's step. */
    protected abstract WizardStepFragment createStep();

    public final WizardStepFragment getStep() {
        if (step == null) {
            step = createStep();
            // The step is linked back to its page before any caller gets it.
            if (step != null)
                step.pageItem = this;
        }
        return step;
    }

    /**
     * A required page with actionRes 0 still shows no button; WizardStepFragment.onShow checks
     * both.
     */
    public final void setRequired(int actionRes, boolean required) {
        this.actionRes = actionRes;
        this.required = required;
    }

    /**
     * Same as setRequired: the required flag is what shows the button.
     */
    public final void setActionButton(int actionRes, boolean shown) {
        setRequired(actionRes, shown);
    }

    /** The action button was clicked. */
    public void onAction() {
        // By default the click runs the step's startSearch chain.
        if (getStep() != null)
            getStep().startSearch();
    }
}
