package stream;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.premium.R;

import picon.PiconFragment;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;

/**
 * Stream screen: the picon grid of a bouquet; a click on a picon streams that service to
 * this device, or to the Android TV picked under "Stream with", through the app's stream check (tuner,
 * transcoding and player choice).
 */
public final class StreamFragment extends PiconFragment {

    // The address of the Android TV picked under "Stream with" (MainActivity's action_airplay); null: this device
    public static String androidTv = null;

    @Override
    public String getTitle() {
        // Without a bouquet, or one without a title, the title is only the screen's name.
        if (getBouquet() != null && getBouquet().getTitle() != null) {
            return mainActivity.getString(R.string.widget_stream_stream) + ": " + getBouquet().getTitle();
        }
        return mainActivity.getString(R.string.widget_stream_stream);
    }

    @Override
    public void onServiceClicked(ServiceEntry service) {
        // The stream check takes an event; this one carries only the service's reference and name,
        // with an empty title.
        EpgEvent event = new EpgEvent();
        event.setReference(service.getReference());
        event.setName(service.getName());
        event.setTitle("");
        // With androidTv null the stream plays on this device.
        EpgController.getOrCreateInstance(mainActivity).startStreamCheck(service, mainActivity, false, androidTv, event);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("STREAMING_PLAYER_CHOSEN".equals(event.getPropertyName())) {
            // a TV's name: its address stands at the same index in the paired devices
            int index = event.getNewValue() == null ? -1 : Arrays.asList(PreferencesManager.init(mainActivity)
                    .getString2("DEVICES_INSTALLED_NAMES", "").split(";")).indexOf(event.getNewValue().toString());
            // Both lists are ";"-separated in the same order. A null value, an unknown name or an
            // index beyond the address list gives null, that is, this device.
            String[] devices = PreferencesManager.init(mainActivity).getString2("DEVICES_INSTALLED", "").split(";");
            // Static, so the choice holds for every stream screen and outlives this fragment; the
            // tests clear it in AppUnderTest.reset.
            androidTv = index >= 0 && index < devices.length ? devices[index] : null;
        } else {
            super.propertyChange(event);
        }
    }
}
