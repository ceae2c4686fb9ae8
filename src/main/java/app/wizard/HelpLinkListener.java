/*
 * Dialog click handler that opens the setup help page in a browser through an ACTION_VIEW intent,
 * choosing the player help link instead when isPlayerLaunchTVFirst is true. The activity used to
 * resolve strings and start the intent is fetched from WizardStepFragment at click time.
 */
package app.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class HelpLinkListener implements DialogInterface.OnClickListener {
	public final WebInterfaceWizardPage page;
	public HelpLinkListener(WebInterfaceWizardPage page) {
		this.page = page;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String href = WizardStepFragment.getCurrentActivity().getString(R.string.help_link_setup);
		if (EpgController.getInstance().isPlayerLaunchTVFirst())
			href = WizardStepFragment.getCurrentActivity().getString(R.string.help_link_setup_player);

		Uri uri = Uri.parse(href);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		page.getClass();
		WizardStepFragment.getCurrentActivity()
				.startActivity(intent);
	}
}
