/*
 * Runnable that scrolls the given ScrollView to the bottom of its content when run.
 */
package app.wizard;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollToBottomRunnable implements Runnable {
	public final ScrollView sv;
	
	public ScrollToBottomRunnable(ScrollView sv) {
		this.sv = sv;
	}
	
	@Override
	public void run() {
		sv.fullScroll(View.FOCUS_DOWN);
	}
}
