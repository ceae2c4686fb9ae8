/*
 * Invisible entry activity that takes shared text or a viewed link, queues a PlayOnDeviceTask for
 * it through TaskManager, and finishes at once without showing any interface.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.EpgController;
import app.tasks.PlayOnDeviceTask;
import app.tasks.TaskManager;

public class PlayOnDeviceActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EpgController.log("PlayOnDreamActivity", false, false, false);

		final Intent intent = this.getIntent();
		final Bundle extras = intent.getExtras();
		String value = null;
		String title = "dream EPG";

		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// For a share, the text is the item to play and the subject replaces the default
			// title, which can leave title null when no subject is sent.
			value = extras.getString(android.content.Intent.EXTRA_TEXT);
			title = extras.getString(android.content.Intent.EXTRA_SUBJECT);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			value = intent.getDataString();
		}

		// Other intent actions leave value null, so nothing is queued and the activity just
		// closes.
		if (value != null) {
			TaskManager.getInstance(this).addTask(new PlayOnDeviceTask(value, title));
			finish();
		} else {
			finish();
		}
	}
}
