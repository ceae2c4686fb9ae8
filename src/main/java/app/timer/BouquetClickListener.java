/*
 * Handles the choice of a bouquet in the bouquet dialog by reopening the service picker for that
 * bouquet.
 */
package app.timer;

import android.content.DialogInterface;

import app.adapters.BouquetAdapter;
import app.model2.ServiceBouquet;

public final class BouquetClickListener implements DialogInterface.OnClickListener
{
    public final ServicePickerBase owner;
    public final BouquetAdapter bouquets;

    public BouquetClickListener(ServicePickerBase picker, BouquetAdapter bouquetAdapter)
    {
        owner = picker;
        bouquets = bouquetAdapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int pos)
    {
        // The tapped position indexes straight into the adapter's items, which are assumed to be
        // ServiceBouquet objects.
        ServiceBouquet selectedPath = (ServiceBouquet) bouquets.items.get(pos);
        try
        {
            // Any exception is swallowed. Since dismiss comes after showServicePicker, a failure
            // leaves the bouquet dialog open.
            owner.showServicePicker(selectedPath);
            dialog.dismiss();
        } catch (Exception ignore)
        {
            // Ignore
        }
    }
}
