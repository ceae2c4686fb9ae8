/*
 * TV wizard that always runs in profile mode and uses SetupWizardPageSet from both slide-source
 * factories, so onCreate's profile branch picks it.
 */
package de.zenrotec.dreamepg;

import app.prefs.SetupWizardPageSet;

import app.wizard.PageSetBase;

public class WizardActivityTV extends WizardActivityMaterial {

    @Override
    public final PageSetBase createSlideSource() {
        return new SetupWizardPageSet();
    }

    @Override
    public final PageSetBase createDefaultSlideSource() {
        return new SetupWizardPageSet();
    }

    @Override
    public final boolean isProfileMode() {
        return true;
    }

}
