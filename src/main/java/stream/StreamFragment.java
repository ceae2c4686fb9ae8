package stream;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

import picon.PiconFragment;

/**
 * Stream screen: the picon grid of a bouquet; a click on a picon streams that service to
 * this device through the app's stream check (tuner, transcoding and player choice).
 */
public final class StreamFragment extends PiconFragment {

    @Override
    public String getTitle() {
        if (getBouquet() != null && getBouquet().getTitle() != null) {
            return mainActivity.getString(R.string.widget_stream_stream) + ": " + getBouquet().getTitle();
        }
        return mainActivity.getString(R.string.widget_stream_stream);
    }

    @Override
    public void onServiceClicked(ServiceEntry service) {
        EpgEvent event = new EpgEvent();
        event.setReference(service.getReference());
        event.setName(service.getName());
        event.setTitle("");
        EpgController.getOrCreateInstance(mainActivity).startStreamCheck(service, mainActivity, false, null, event);
    }
}
