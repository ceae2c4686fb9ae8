package app;

import android.content.DialogInterface;
import android.content.Intent;

import app.core.EpgController;
import app.model2.ServiceBouquet;

import de.zenrotec.dreamepg.BackgroundService;

/** "Update bouquet" confirmed: the background service loads the EPG of this bouquet only. */
public final class BouquetEpgUpdateListener implements DialogInterface.OnClickListener {
    private final ContentFragment fragment;
    private final ServiceBouquet bouquet;

    public BouquetEpgUpdateListener(ContentFragment fragment, ServiceBouquet bouquet) {
        this.fragment = fragment;
        this.bouquet = bouquet;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Intent intent = new Intent(ContentFragment.mainActivity, BackgroundService.class);
        // The extras tell the background service to update the EPG and to leave the movies alone.
        intent.putExtra("UPDATE_EPG", true);
        intent.putExtra("NO_MOVIES_UPDATE", true);
        // The bouquet is passed as an extra keyed by its title4 value, set to true.
        intent.putExtra(bouquet.title4, true);
        EpgController.startServiceSafe(ContentFragment.mainActivity, intent);
        // Called right after the service start has been requested, without waiting for the update.
        fragment.onActionDone();
    }
}
