package picon;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.ContentFragment;
import app.adapters.PiconAdapter;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the picons of one bouquet (or of all TV / radio services). A click on a picon
 * fires SERVICE_CLICKED; the screens built on this grid decide what a click does.
 */
public abstract class PiconFragment extends ContentFragment implements PropertyChangeListener {

    public View rootView;
    public GridView gridView;
    public PiconAdapter adapter;
    // Set while all TV or all radio services are shown instead of a bouquet
    public Boolean allRadio = null;

    public abstract void onServiceClicked(ServiceEntry service);

    public int getLayoutId() {
        return R.layout.fragment_picons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Added on each view creation and removed in onDestroyView, so events only reach a
        // fragment with a view.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);
        rootView = inflater.inflate(getLayoutId(), container, false);
        gridView = rootView.findViewById(R.id.gridViewPicons);

        if (allRadio != null) {
            showBouquet(null, allRadio);
        } else {
            showBouquet(getBouquet(), false);
        }

        return rootView;
    }

    /** Shows the picons of the bouquet; no bouquet shows all radio (radio true) or all TV services. */
    public final void showBouquet(ServiceBouquet bouquet, boolean radio) {
        ServiceBouquet shown = bouquet;
        if (bouquet == null) {
            // Recorded before the view check, so onCreateView and reload show the same list later.
            allRadio = radio;
            // The all-services list is put into a new bouquet so the adapter can take it like any
            // other.
            shown = new ServiceBouquet(Integer.MAX_VALUE);
            shown.radio = radio;
            shown.setServices(loadAllServices(radio));
        } else {
            allRadio = null;
        }

        // Before onCreateView there is no grid. Only the choice is kept, and onCreateView shows
        // it.
        if (gridView == null) {
            return;
        }

        // The spinner stays until PICON_ADAPTER_LOADED arrives, or is hidden at once if the list
        // is empty.
        rootView.findViewById(R.id.progressBarLoadingPicons).setVisibility(View.VISIBLE);
        adapter = new PiconAdapter(mainActivity, shown, true, gridView);
        updateEmptyView();

        if (mainActivity.getSupportActionBar() != null) {
            mainActivity.getSupportActionBar().setTitle(getTitle());
        }
    }

    public final List<ServiceEntry> loadAllServices(boolean radio) {
        ArrayList<ServiceEntry> services = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = EpgController.getOrCreateInstance(mainActivity).database.getProviderServicesCursor(true, radio,
                    PreferencesManager.init(mainActivity).getOtherProfileId(), "", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ServiceEntry entry = new ServiceEntry();
                    // getColumnIndexOrThrow throws on a missing column; the catch then returns the
                    // services read so far.
                    entry.setName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    entry.setReference(cursor.getString(cursor.getColumnIndexOrThrow("ref")));
                    entry.serviceName = entry.getName();
                    services.add(entry);
                }
            }
        } catch (Exception e) {
            EpgController.logException("Exception in PiconFragment.loadAllServices", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return services;
    }

    public final void updateEmptyView() {
        // No adapter counts as empty.
        boolean empty = adapter == null || adapter.items.size() == 0;
        TextView emptyView = rootView.findViewById(R.id.textViewPiconsEmpty);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            rootView.findViewById(R.id.progressBarLoadingPicons).setVisibility(View.GONE);
        }
    }

    @Override
    public void reload() {
        if (allRadio != null) {
            showBouquet(null, allRadio);
        } else {
            showBouquet(getBouquet(), false);
        }

        EpgController.getOrCreateInstance(mainActivity).runTask(this.getClass().toString(), "REFRESH_FINISHED");
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Clicks are acted on only while isTopFragmentCompatible holds. Every event's view work is
        // posted to the UI thread.
        if ("SERVICE_CLICKED".equals(event.getPropertyName()) && isTopFragmentCompatible() && event.getNewValue() instanceof ServiceEntry) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    onServiceClicked((ServiceEntry) event.getNewValue());
                }
            });
        } else if ("PICON_ADAPTER_LOADED".equals(event.getPropertyName()) && rootView != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    rootView.findViewById(R.id.progressBarLoadingPicons).setVisibility(View.GONE);
                    updateEmptyView();
                }
            });
        } else if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName()) && isTopFragmentCompatible()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    reload();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        return new ArrayList<>();
    }

    @Override
    public void onActionDone() {
    }
}
