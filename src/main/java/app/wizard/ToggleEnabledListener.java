/*
 * Disables the streaming inputs while the watched checkbox is checked and re-enables them when it
 * is unchecked. Those inputs are three stream edit fields, a spinner and four option checkboxes.
 * This is the reverse of FtpCheckedListener's logic.
 */
package app.wizard;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public final class ToggleEnabledListener implements CompoundButton.OnCheckedChangeListener {
	public final CheckBox chDeleteBeforeSeconds;
	public final CheckBox chKeepLocalCopy;
	public final CheckBox chRemuxTs;
	public final CheckBox chRemoveZapTimes;
	public final EditText editStreamHD;
	public final EditText editStreamHigh;
	public final EditText editStreamLow;
	public final Spinner spinner;

	public ToggleEnabledListener(EditText editStreamHD,
			EditText editStreamHigh, EditText editStreamLow,
			Spinner spinner, CheckBox checkBoxKeepLocalCopy,
			CheckBox checkBoxDeleteBeforeSeconds, CheckBox checkBoxRemuxTs,
			CheckBox checkBoxRemoveZapTimes) {
		this.editStreamHD = editStreamHD;
		this.editStreamHigh = editStreamHigh;
		this.editStreamLow = editStreamLow;
		this.spinner = spinner;
		this.chKeepLocalCopy = checkBoxKeepLocalCopy;
		this.chDeleteBeforeSeconds = checkBoxDeleteBeforeSeconds;
		this.chRemuxTs = checkBoxRemuxTs;
		this.chRemoveZapTimes = checkBoxRemoveZapTimes;
	}

	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Every control takes the negated checkbox state, so all eight always switch together.
		// They follow only changes of the checkbox; their state before the first change is
		// whatever the caller set.
		editStreamHD.setEnabled(!isChecked);
		editStreamHigh.setEnabled(!isChecked);
		editStreamLow.setEnabled(!isChecked);
		spinner.setEnabled(!isChecked);
		chKeepLocalCopy.setEnabled(!isChecked);
		chDeleteBeforeSeconds.setEnabled(!isChecked);
		chRemuxTs.setEnabled(!isChecked);
		chRemoveZapTimes.setEnabled(!isChecked);
	}
}
