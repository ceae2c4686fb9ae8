/*
 * Toggles a row's check box on tap and mirrors the new state into
 * ProviderServiceAdapter.checkedRefs, adding the service reference when checking and removing it
 * when unchecking.
 */
package app.list;

import android.view.View;

import app.model2.ServiceEntry;

public final class RowToggleListener implements View.OnClickListener {

	private final ServiceEntry entry;
	private final CheckListItemHolder holder;

	public RowToggleListener(CheckListItemHolder holder, ServiceEntry entry) {
		this.holder = holder;
		this.entry = entry;
	}

	@Override
	public void onClick(View v) {
		// The choice follows the check box's current state, not the map.
		if (!holder.checkBox.isChecked()) {
			holder.checkBox.setChecked(true);
			ProviderServiceAdapter.checkedRefs.put(entry.getReference(), true);
		} else {
			holder.checkBox.setChecked(false);
			ProviderServiceAdapter.checkedRefs.remove(entry.getReference());
		}
	}
}
