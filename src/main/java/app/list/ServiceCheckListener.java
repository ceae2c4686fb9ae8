/*
 * Records a check box click in ProviderServiceAdapter.checkedRefs, keyed by the service reference.
 */
package app.list;

import android.view.View;
import android.widget.CheckBox;

import app.model2.ServiceEntry;

public final class ServiceCheckListener implements View.OnClickListener {

	private final ServiceEntry entry;

	public ServiceCheckListener(ServiceEntry entry) {
		this.entry = entry;
	}

	@Override
	public void onClick(View v) {
		// The listener must be attached to a CheckBox; by the time of the click, the box already
		// shows its new state, and that state is copied into the map.
		CheckBox checkBox = (CheckBox) v;
		
		if (checkBox.isChecked()) {
			ProviderServiceAdapter.checkedRefs.put(entry.getReference(), true);
		} else {
			ProviderServiceAdapter.checkedRefs.remove(entry.getReference());
		}
	}
}
