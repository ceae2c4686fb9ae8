/*
 * Consumes every key on the match field except when the edited request's search type is 3.
 */
package app.search;

import android.view.KeyEvent;
import android.view.View;

public final class SearchRequestKeyListener implements View.OnKeyListener {


    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
    	if (SearchRequestEditFragment.currentRequest.count2 == 3)
    		return false;
    					
    	return true;
    }

}
