package app.provider;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

import picon.PiconListFragment;

/** Streaming from the provider lists: a click on a service streams it to this device through the stream check. */
public final class ProviderDetailFragment extends PiconListFragment {

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.widget_stream_stream);
    }

    @Override
    public void onServiceClicked(ServiceEntry service) {
        // The stream check takes an event, so one is built with only the service's reference and
        // name and an empty title.
        EpgEvent event = new EpgEvent();
        event.setReference(service.getReference());
        event.setName(service.getName());
        event.setTitle("");
        EpgController.getOrCreateInstance(mainActivity).startStreamCheck(service, mainActivity, false, null, event);
    }
}
