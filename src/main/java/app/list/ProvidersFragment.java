/*
 * Screen with two lists: providers, and the services of the provider chosen in that list, each
 * with its own quick-search box. Checked service references build up in the static
 * ProviderServiceAdapter.checkedRefs map, and addSelectedServices queues one bouquet update per
 * reference into the current bouquet. Which spinner, list or header is visible is driven by
 * property-change events from EpgController. The fragment registers for them in onCreateView and
 * unregisters in onDestroyView, and every onResume asks the controller to refresh.
 */
package app.list;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.tasks.BouquetUpdateAction;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProvidersFragment extends ContentFragment implements PropertyChangeListener {

    /**
     * Inflated in onCreateView; every view lookup goes through it, so it must be set before
     * loadProviders or propertyChange run.
     */
    public View rootView;
    /**
     * Replaced each time showServices runs, or when providers arrive with nothing selected; it
     * stays null until then.
     */
    public ProviderServiceAdapter servicesAdapter;
    public ProviderListAdapter providersAdapter;
    /**
     * Passed to both adapters; showServices also uses it to decide which of its two fixed
     * references counts as an unfiltered list.
     */
    public boolean servicesMode = false;
    public ListView providerList;
    /**
     * Static, so the last provider picked outlives this fragment; an empty PROVIDER_INFO_AVAILABLE
     * event reopens it.
     */
    public static ServiceEntry selectedService = null;

    /**
     * Clears the shared checked map so a new screen starts with no services checked from an
     * earlier one.
     */
    public ProvidersFragment() {
        ProviderServiceAdapter.checkedRefs.clear();
    }

    @Override
    public void reload() {
        // Class.toString() gives "class " plus the full class name, and that string is the first
        // argument of the task.
        EpgController.getOrCreateInstance(mainActivity).runTask(this.getClass().toString(),
                "REFRESH_FINISHED");
    }

    /**
     * Hides the provider list and shows its spinner before attaching a new adapter; the list
     * reappears on PROVIDER_INFO_AVAILABLE.
     */
    public void loadProviders() {
        providerList = rootView.findViewById(R.id.listViewProviders);
        providerList.setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.VISIBLE);
        providersAdapter = new ProviderListAdapter(mainActivity, mainActivity, this,
                providerList, servicesMode, pageHolder);
        providerList.setAdapter(providersAdapter);
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.prov_addservices);
    }

    public final void addSelectedServices() {
        // Keys are service references; the Boolean values are not read here, so each key queues
        // one task.
        HashMap<String, Boolean> checkedRefs = ProviderServiceAdapter.checkedRefs;
        EpgController.log("Selected services to add: " + checkedRefs.size(), false, false, false);
        // An empty map queues nothing. The bouquet is read again on every pass, so all tasks
        // target whatever getBouquet() returns during the loop.
        for (String serviceRef : checkedRefs.keySet()) {
            TaskManager taskManager = TaskManager.getInstance(mainActivity);
            String bouquetRef = getBouquet().getReference();
            String bouquetName = getBouquet().getTitle();
            String bouquetDescription = getBouquet().description;
            ProviderServiceAdapter.checkedRefs.size();
            // The task is labelled "Add service " plus the reference, and it carries the bouquet
            // reference and name.
            taskManager.addTask(new BouquetUpdateAction("Add service " + serviceRef, bouquetRef,
                    serviceRef, bouquetName));
        }
    }

    @Override
    public final void onActionDone() {
    }

    public ContentFragment getParentContent() {
        throw null;
    }

    public String getSubtitle() {
        throw null;
    }

    @Override
    public final EpgEvent getCurrentEvent() {
        // No current event
        return null;
    }

    @Override
    public final List<EpgEvent> getEvents() {
        // Always an empty list
        return new ArrayList<>();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registers before the views exist; events that arrive before inflation finishes would
        // find rootView null.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);

        rootView = inflater.inflate(R.layout.fragment_provider_all, container, false);

        EditText quickSearch = (EditText) rootView.findViewById(R.id.editTextQuickSearch);
        // Each keystroke passes the full box text to the provider adapter's filter; any exception
        // while filtering is caught and ignored.
        quickSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    if (quickSearch != null && quickSearch.getText() != null)
                        providersAdapter.setFilter(quickSearch.getText().toString());
                } catch (Exception e) {
                }
            }
        });

        // Filters the services list; servicesAdapter is null until a provider is chosen or
        // providers arrive, and the catch also absorbs the exception in that case.
        EditText quickSearch2 = (EditText) rootView.findViewById(R.id.editTextQuickSearch2);
        quickSearch2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    if (quickSearch2 != null && quickSearch2.getText() != null)
                        servicesAdapter.setFilter(quickSearch2.getText().toString());
                } catch (Exception e) {
                }
            }
        });

        // Runs after the search listeners are attached and before the click listeners, using the
        // rootView inflated above.
        loadProviders();

        final ListView serviceListView = rootView.findViewById(R.id.listViewServices);
        serviceListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                            long arg3) {

                        // Clicks on services have no action
                        if (serviceListView.getItemAtPosition(position) instanceof ServiceEntry &&
                                (ServiceEntry) serviceListView.getItemAtPosition(position) != null) {
                        }
                    }
                }
        );

        // Same view as providerList, looked up again from rootView.
        final ListView providerListView = rootView.findViewById(R.id.listViewProviders);
        providerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                            long arg3) {
                        // Show loading
                        rootView.findViewById(R.id.progressBarLoadingServices).setVisibility(View.VISIBLE);
                        serviceListView.setVisibility(View.GONE);

                        // The provider adapter's items are Cursor rows; createEvent turns the
                        // current row into a ServiceEntry.
                        Cursor cursor = (Cursor) providerListView.getItemAtPosition(position);

                        final ServiceEntry service = (ServiceEntry) providersAdapter.createEvent(cursor, null);
                        // Remembered statically so a later empty PROVIDER_INFO_AVAILABLE can
                        // reopen the same provider.
                        selectedService = service;
                        showServices(service);
                    }
                }
        );

        return rootView;
    }

    /**
     * Builds a new services adapter on every call. A null service is passed when the reference
     * equals the fixed string for the current mode. For example, with servicesMode false and a
     * reference equal to the first string, tv is true and the adapter gets null; any other
     * reference is passed through.
     */
    public final void showServices(ServiceEntry service) {
        final ListView serviceList = rootView.findViewById(R.id.listViewServices);
        boolean tv = !this.servicesMode && "1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name".equals(service.getReference());
        boolean radio = this.servicesMode && "1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name".equals(service.getReference());
        servicesAdapter = new ProviderServiceAdapter(mainActivity,
                getLayoutId(),
                mainActivity, this, serviceList, (tv || radio) ? null : service,
                servicesMode, isCheckable(), pageHolder);
        serviceList.setAdapter(servicesAdapter);
    }

    /**
     * Public and non-final, so subclasses can supply another row layout; both adapter creation
     * sites call it.
     */
    public int getLayoutId() {
        return R.layout.listitem_service_check;
    }

    /**
     * Subclasses can return false to build the services adapter without checkboxes.
     */
    public boolean isCheckable() {
        return true;
    }

    @Override
    public final void onDestroyView() {
        // Pairs with the registration in onCreateView; without it the controller would keep
        // calling into this fragment after its views are gone.
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Every resume requests a fresh REFRESH_FINISHED run, including the first one after
        // creation.
        reload();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        // Hides both lists, both spinners and the header, and leaves only the empty-state row
        // showing.
        if ("PROVIDER_WAIT".equals(evt.getPropertyName())) {
            rootView.findViewById(R.id.tableRowEmptyView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.progressBarLoadingServices).setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewServices).setVisibility(View.GONE);

            rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewProviders).setVisibility(View.GONE);
            rootView.findViewById(R.id.tableRowTop).setVisibility(View.GONE);
        } else if ("PROVIDER_INFO_AVAILABLE".equals(evt.getPropertyName())) {
            // Providers are ready: swap the provider spinner for the list, hide the empty row and
            // show the header.
            rootView.findViewById(R.id.progressBarLoadingProvider).setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewProviders).setVisibility(View.VISIBLE);

            ((TableRow) rootView.findViewById(R.id.tableRowEmptyView)).setVisibility(View.GONE);

            ((TableRow) rootView.findViewById(R.id.tableRowTop)).setVisibility(View.VISIBLE);

            // The new value must be non-null. Only an empty string selects the first provider row
            // and fills the services list; any other value just leaves the lists visible.
            if (evt.getNewValue().equals("")) {
                // Marks row 0 as checked without a click, so the provider click listener does not
                // fire.
                providerList.setItemChecked(0, true);

                final ListView serviceListView = rootView.findViewById(R.id.listViewServices);
                if (selectedService != null) {
                    showServices(selectedService);
                } else {
                    // No provider remembered yet, so the adapter is built with a null service.
                    servicesAdapter = new ProviderServiceAdapter(mainActivity,
                            getLayoutId(), mainActivity, this, serviceListView,
                            null, servicesMode, isCheckable(), pageHolder);
                    serviceListView.setAdapter(servicesAdapter);
                }
            }
        } else if ("PROVIDER_SERVICES_AVAILABLE".equals(evt.getPropertyName())) {
            // Services are loaded: hide their spinner and show the list.
            rootView.findViewById(R.id.progressBarLoadingServices).setVisibility(View.GONE);
            rootView.findViewById(R.id.listViewServices).setVisibility(View.VISIBLE);
        } else if ("PROVIDER_RELOAD".equals(evt.getPropertyName())) {
            // Shows the header, hides the empty row, then rebuilds the provider adapter;
            // loadProviders shows the spinner again.
            rootView.findViewById(R.id.tableRowTop).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tableRowEmptyView).setVisibility(View.GONE);
            loadProviders();
        }
    }
}
