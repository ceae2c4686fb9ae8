package picon;

import java.beans.PropertyChangeEvent;

import app.list.ProvidersFragment;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

/**
 * The provider lists (providers, and the services of the chosen provider) without check boxes:
 * a click on a service fires SERVICE_CLICKED and the screen acts on that service.
 */
public abstract class PiconListFragment extends ProvidersFragment {

    public abstract void onServiceClicked(ServiceEntry service);

    @Override
    public boolean isCheckable() {
        return false;
    }

    /** The bouquet sheet's choice switches the lists between TV and radio providers. */
    public final void changeBouquet(ServiceBouquet bouquet, boolean radio) {
        // The bouquet's own radio flag wins; the radio argument only counts when no bouquet is
        // given.
        boolean radioMode = bouquet != null ? bouquet.radio : radio;
        // The selected service is dropped when the mode changes, and also whenever there is no
        // view yet, even in the same mode.
        if (radioMode != servicesMode || rootView == null) {
            servicesMode = radioMode;
            selectedService = null;
        }

        if (rootView != null) {
            loadProviders();
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // Every other event, and a click while this is not the top fragment, goes on to the
        // provider lists.
        if ("SERVICE_CLICKED".equals(evt.getPropertyName()) && isTopFragmentCompatible() && evt.getNewValue() instanceof ServiceEntry) {
            // The listener may be called off the UI thread, and the click handler touches views.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    onServiceClicked((ServiceEntry) evt.getNewValue());
                }
            });
        } else {
            super.propertyChange(evt);
        }
    }
}
