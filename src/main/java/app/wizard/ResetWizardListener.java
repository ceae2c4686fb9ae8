/*
 * Dialog click handler that closes the wizard through the given streaming fragment's closeWizard,
 * whichever button it is attached to.
 */
package app.wizard;

import android.content.DialogInterface;

public final class ResetWizardListener implements DialogInterface.OnClickListener {
    public final StreamingWizardFragment fragment;

    public ResetWizardListener(StreamingWizardFragment fragment) {
        this.fragment = fragment;
    }


    public void onClick(DialogInterface dialog, int which) {
        fragment.getClass();
        fragment.closeWizard();
    }
}
