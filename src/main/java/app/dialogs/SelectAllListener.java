/*
 * Copies the EPG box's new state onto every bouquet checkbox of its DataUpdateDialog: checking it
 * checks all bouquets and clearing it clears all.
 */
package app.dialogs;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.model2.ServiceBouquet;

import java.util.Iterator;

public final class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
    public final DataUpdateDialog owner;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each setChecked fires that bouquet box's own listener, which rewrites the EPG box with
        // this listener detached, so the change does not call back into this method.
        if (isChecked) {
            Iterator iter = owner.bouquetChecks.keySet().iterator();
            while (iter.hasNext()) {
                Object rawKey = iter.next();
                ServiceBouquet bouquet = (ServiceBouquet) rawKey;
                Object viewValue = owner.bouquetChecks.get(bouquet);
                CheckBox checkBox = (CheckBox) viewValue;
                checkBox.setChecked(true);
            }
        } else {
            Iterator iter = owner.bouquetChecks.keySet().iterator();
            while (iter.hasNext()) {
                Object rawKey = iter.next();
                ServiceBouquet bouquet = (ServiceBouquet) rawKey;
                Object viewValue = owner.bouquetChecks.get(bouquet);
                CheckBox checkBox = (CheckBox) viewValue;
                checkBox.setChecked(false);
            }
        }
    }

    public SelectAllListener(DataUpdateDialog ownerRef) {
        owner = ownerRef;
    }
}
