/*
 * Carries a view with title, text and hint strings; text takes the hint argument and hint takes
 * textFieldDescription.
 */
package app.tasks;

import android.view.View;

public final class ViewTask extends AppTask {
	public final View view;
	public String text;
	public final String title;
	public String hint;

	public ViewTask(String msg, String source, View view, String hint, String textFieldDescription) {
		super(msg, 4);
		this.title = source;
		this.view = view;
		this.text = hint;
		this.hint = textFieldDescription;
	}

}
