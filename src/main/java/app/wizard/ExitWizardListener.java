/*
 * Dialog click handler that advances the wizard activity to its next slide, whichever button it is
 * attached to.
 */
package app.wizard;

import android.content.DialogInterface;


public final class ExitWizardListener implements DialogInterface.OnClickListener {
	public final WebInterfaceWizardPage page;

	public ExitWizardListener(WebInterfaceWizardPage page) {
		this.page = page;
	}


	public void onClick(DialogInterface dialog, int which) {
		page.getClass();
        WizardStepFragment.getWizardActivity().advanceSlide();
	} 
  

}
