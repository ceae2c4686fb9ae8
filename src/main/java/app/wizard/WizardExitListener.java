/*
 * Dialog click handler that ends the wizard. In profile mode with isPlayerLaunchTVFirst true, it
 * finishes the wizard activity directly; in every other case it delegates to the streaming
 * fragment's closeWizard.
 */
package app.wizard;

import android.content.DialogInterface;

import app.core.EpgController;

public final class WizardExitListener implements DialogInterface.OnClickListener {
    public final StreamingWizardFragment fragment;
    public WizardExitListener(StreamingWizardFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {

        fragment.getClass();
        if (WizardStepFragment.getWizardActivity().isProfileMode()
                && EpgController.getOrCreateInstance(WizardStepFragment.getCurrentActivity()).isPlayerLaunchTVFirst()) {

            fragment.getClass();
            WizardStepFragment.getWizardActivity().finish();
        } else {
            fragment.getClass();
            fragment.closeWizard();
        }
    }
}
