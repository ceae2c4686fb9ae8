/*
 * Enables the four FTP input fields (server, port, user, password) when the checkbox it listens to
 * becomes checked, and disables all of them when it is unchecked. FtpWizardFragment attaches it to
 * its use-FTP checkbox.
 */
package app.wizard;

import android.widget.CompoundButton;
import android.widget.EditText;

public final class FtpCheckedListener implements CompoundButton.OnCheckedChangeListener {
	public final EditText server;
	public final EditText port;
	public final EditText user;
	public final EditText password;

	public FtpCheckedListener(EditText server, EditText port,
			EditText user, EditText password) {
		this.server = server;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		if (!isChecked) {
			server.setEnabled(false);
			port.setEnabled(false);
			user.setEnabled(false);
			password.setEnabled(false);
		} else {
			server.setEnabled(true);
			port.setEnabled(true);
			user.setEnabled(true);
			password.setEnabled(true);
		}
	}
}
