/*
 * Shows the single-channel EPG: a ViewPager with one page per visible service of the current
 * bouquet, plus a title indicator, a picon and two text views that open bouquet and service
 * pickers. setupViews binds the pager to a new EpgSinglePagerAdapter. It keeps three positions in
 * step: the adapter's selectedIndex, the static EpgSinglePagerAdapter.pageId and the pager's
 * current item. The fragment registers with EpgController as a property listener in onCreateView
 * and unregisters in onDestroyView. In between, propertyChange reacts to bouquet, service, theme,
 * data and profile events. Most public queries delegate to the adapter and fall back to null or no
 * action when setupViews has not built one.
 */
package app.epg.list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.ActionClickListener;
import app.dialogs.BottomServicesSheet;
import app.dialogs.BouquetsSheetFragment;

import app.detail.FragmentClickListener;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import app.prefs.PreferencesManager;

import app.autotimer.AutoTimerEditFragment2;

import app.timer.TimerEditFragment;

import app.ContentFragment;

import app.core.EpgController;

import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

public final class EpgSingleFragment extends ContentFragment implements PropertyChangeListener {

    /**
     * Set outside this class before the view is recreated; onViewCreated clears the flag and, when
     * pendingEvent is non-null, reopens that event's detail view.
     */
    public static boolean pendingFlag = false;
    public static EpgEvent pendingEvent = null;
    public TextView bouquetTextView = null;
    public TextView servicesTextView = null;
    /**
     * Static, so shared by all instances; written by onPageSelected2 and returned by getPageType.
     */
    public static int selectedIndex;
    public View rootView;
    public ViewPager pager = null;
    public EpgSinglePagerAdapter singlePagerAdapter = null;
    public boolean refreshPending = false;
    /**
     * Dismissed by the EPG_SINGLE_BOUQUET_SELECTED branch of propertyChange, as serviceSheet is by
     * the service branch.
     */
    public BouquetsSheetFragment bouquetSheet = null;
    public BottomServicesSheet serviceSheet = null;

    @Override
    public void reload()
    {
        // The flag is set first; without an adapter nothing else happens.
        this.refreshPending = true;

        if (singlePagerAdapter != null)
            singlePagerAdapter.onUpdateRequested(true);
    }

    @Override
    public void onActionDone()
    {
        if (singlePagerAdapter != null)
            singlePagerAdapter.notifyActionDone();
    }

    /**
     * Each call creates a new adapter and re-attaches every listener, which is why view-setting
     * and theme events re-run it. With no bouquet it logs and returns before touching any view, so
     * pager, adapter and text views keep their old values, which are null on the first run.
     */
    private void setupViews() {
        if (this.getBouquet() == null) {
            EpgController.log("ERROR: FragmentEPGSingle bouquet is null", false, false, false);
            return;
        }

        pager = rootView.findViewById(R.id.viewpager_single_epg);
        // The starting page is the current service's index in the bouquet. The same value goes
        // into the adapter, the static pageId, the pager and the indicator so all agree on which
        // service is shown.
        int pageId = this.getBouquet().indexOfService(this.getService());
        EpgSinglePagerAdapter.pageId = pageId;

        singlePagerAdapter = new EpgSinglePagerAdapter(mainActivity, this);
        singlePagerAdapter.selectedIndex = pageId;
        EpgSinglePagerAdapter.pageId = pageId;
        pager.setAdapter(singlePagerAdapter);
        pager.setCurrentItem(pageId);
        // The page listener is attached further down, so the first selection is applied here
        // directly.
        singlePagerAdapter.selectPage(pageId, false);

        updatePicon();

        // SETUP BOUQUET DROPDOWN
        bouquetTextView = rootView.findViewById(R.id.textview_bouquet);
        bouquetTextView.setText(getBouquet().title4);
        bouquetTextView.setOnClickListener(new FragmentClickListener(this, 2));

        // SETUP SERVICE DROPDOWN
        servicesTextView = rootView.findViewById(R.id.textview_services);
        servicesTextView.setText((this.getService() != null) ? this.getService().serviceName2 : "");
        servicesTextView.setOnClickListener(new ActionClickListener(this, 1));

        // PAGER
        setPageIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles));
        pageIndicator.setViewPager(pager);
        pageIndicator.setCurrentItem(pageId);

        // The listener is set on the indicator, not the pager. On each selection it derives the
        // service from the position and re-syncs the adapter, static pageId, picon, indicator and
        // services label.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ServiceBouquet bouquet = EpgSingleFragment.this.getBouquet();
                bouquet.getVisibleServices();
                // getVisibleServices is called first and its return value ignored; the list is
                // then read from the visibleServices field. A position at or past the list size
                // yields a null service, and the label below then shows an empty string.
                EpgSingleFragment.this.setService(bouquet.visibleServices.size() > position ? (ServiceEntry) bouquet.visibleServices.get(position) : null);
                EpgSingleFragment.this.singlePagerAdapter.selectedIndex = position;
                EpgSinglePagerAdapter.pageId = position;
                EpgSingleFragment.this.singlePagerAdapter.selectPage(position, false);

                EpgSingleFragment.this.updatePicon();

                EpgSingleFragment.this.pageIndicator.setCurrentItem(position);

                // Stops any refresh spinner still running from the previous page.
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);

                ViewPager viewPager = EpgSingleFragment.this.pager;
                // Looks up the view whose id equals the current item index and casts it to
                // RecyclerView; when no such view is attached, nothing more is done.
                View view = (RecyclerView) viewPager.findViewById(viewPager.getCurrentItem());
                if (view != null) {
                    // Drop the stored state of the now visible list
                    ContentFragment.positions.remove(view.getId() + "_EPGSingle");
                    EpgSingleFragment.this.updateRefreshForView(view);
                }

                EpgSingleFragment.this.servicesTextView.setText(EpgSingleFragment.this.getService() != null ? EpgSingleFragment.this.getService().serviceName2 : "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Shows the current service's picon, passed through EpgController.filterBitmap, in the picon
     * button. The button is hidden when the check_usepicons preference (default true) is off or no
     * picon comes back.
     */
    private void updatePicon() {
        // Update picon
        ImageButton ib = rootView.findViewById(R.id.imageButtonPicon);
        boolean usePicons = PreferencesManager.getInstance().getBoolean2("check_usepicons", true);
        Bitmap picon = null;

        if (usePicons) {
            EpgController epgController = EpgController.getOrCreateInstance(mainActivity);
            picon = epgController.getPicon(this.getService() != null ? this.getService().getReference() : "", true);

            if (picon != null) {
                ib.setVisibility(View.VISIBLE);
                ib.setImageBitmap(EpgController.getOrCreateInstance(mainActivity).filterBitmap(picon));
            } else
                ib.setVisibility(View.GONE);
        } else
            ib.setVisibility(View.GONE);
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.channelepg);
    }

    @Override
    public View getContentView() {
        return this.rootView;
    }

    /**
     * Returns the static selectedIndex, so every instance reports the same value.
     */
    @Override
    public int getPageType() {
        return selectedIndex;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        if (this.singlePagerAdapter != null)
            return this.singlePagerAdapter.getCurrentEvent();

        return null;
    }

    /**
     * Returns null, not an empty list, when no adapter exists.
     */
    @Override
    public List<EpgEvent> getEvents() {
        if (this.singlePagerAdapter == null)
            return null;

        return this.singlePagerAdapter.getVisibleEvents();
    }

    @Override
    public void onPageSelected2(int position) {
        selectedIndex = position;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);

        // The property listener is registered before this inflation and setupViews run.
        rootView = inflater.inflate(R.layout.fragment_epg_single, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, so a fragment whose view is gone stops
        // receiving EpgController events.
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because setupViews builds no adapter when the bouquet is null.
        if (this.singlePagerAdapter != null)
            this.singlePagerAdapter.setResumed(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onViewStateRestored both clear ignoreLayout on the indicator, so whichever
        // runs re-enables its layout handling.
        if (this.pageIndicator != null)
            this.pageIndicator.ignoreLayout = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only one pending action is handled per view creation, checked in this order: pending EPG
        // detail, then a checked timer edit, then a locked auto-timer edit. Each flag is cleared
        // before its view is shown so it acts once. pendingFlag is cleared even when pendingEvent
        // is null.
        if (pendingFlag) {
            pendingFlag = false;
            if (pendingEvent != null)
                this.showDetailEpgView(mainActivity, pendingEvent, null, null, false, false);
        } else if (TimerEditFragment.timerConflictChecked) {
            TimerEditFragment.timerConflictChecked = false;
            this.showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.currentTimer);
        } else if (AutoTimerEditFragment2.isLocked) {
            AutoTimerEditFragment2.isLocked = false;
            this.showAutoTimerEditor(mainActivity, AutoTimerEditFragment2.currentTimer, AutoTimerEditFragment2.isReadOnly, false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (this.pageIndicator != null)
            this.pageIndicator.ignoreLayout = false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Data is applied only when it belongs to the service now shown. This refresh and the
        // profile-switch refresh are posted with runOnUiThread; the other branches change views
        // directly on the calling thread.
        if ("EPG_SINGLE_DATA_AVAILABLE".equals(event.getPropertyName()) && this.getService() != null && this.getService().equals(event.getNewValue())) {
            mainActivity.runOnUiThread(new EpgSingleRefreshTask(this, 0));
        }
        else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
                setupViews();
        }
        else if ("THEME_CHANGED".equals(event.getPropertyName())) {
            // Rebuilds the views, empties the adapter cache held in pageHolder and clears the
            // bouquet. Then, only if a pageHolder exists, it resets both labels and refreshes the
            // pages. Bouquet and service are null-checked here because clearBouquet has just run.
            setupViews();

            if (this.pageHolder != null) {
                ((EpgSinglePagerAdapter) this.pageHolder).clearCache(null);
            }

            this.clearBouquet();
            if (this.pageHolder == null)
                return;
            this.bouquetTextView.setText(this.getBouquet() != null ? this.getBouquet().title4 : "");
            this.servicesTextView.setText(this.getService() != null ? this.getService().serviceName2 : "");

            ((EpgSinglePagerAdapter) this.pageHolder).refreshPages(true, true);

            return;
        } else if ("SPINNER_SERVICE_DATA_AVAILABLE".equals(event.getPropertyName())) {
            servicesTextView.setText((this.getService() != null) ? this.getService().serviceName2 : "");
        }
        else if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName()) || "BOUQUET_DATA_CHANGED".equals(event.getPropertyName())) {
        // Nothing to do here
        } else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {
            bouquetTextView.setText(this.getBouquet().title4);
        } else if ("EPG_NOW_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            // A bouquet chosen in any other view (now, timeline, magazine, streamzap or control)
            // only clears this fragment's bouquet.
            this.clearBouquet();
        } else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            this.clearBouquet();
        } else if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            this.clearBouquet();
        } else if ("EPG_STREAMZAP_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            this.clearBouquet();
        } else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            this.clearBouquet();
        } else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(event.getPropertyName())) {
            // A newly chosen bouquet always restarts at page 0. The service is set to null, and 0
            // is pushed to the adapter, the static pageId, the pager and the adapter's selection,
            // with a page refresh both before and after the selection.
            if (bouquetSheet != null)
                bouquetSheet.dismiss();

            bouquetTextView.setText(this.getBouquet().title4);
            ServiceBouquet newBq = this.getBouquet();

            this.setBouquet(newBq);
            // With the service null, the services label below is set to an empty string.
            this.setService(null);

            singlePagerAdapter.selectedIndex = 0;
            EpgSinglePagerAdapter.pageId = 0;

            singlePagerAdapter.refreshPages(false, true);
            pager.setCurrentItem(0);
            singlePagerAdapter.selectPage(0, false);
            singlePagerAdapter.refreshPages(true, true);

            updatePicon();

            servicesTextView.setText((this.getService() != null) ? this.getService().serviceName2 : "");

            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            View view = (RecyclerView) pager.findViewById(pager.getCurrentItem());
            if (view != null) {
                ContentFragment.positions.remove(view.getId() + "_EPGSingle");
                this.updateRefreshForView(view);
            }
        } else if ("EPG_SINGLE_SERVICE_SELECTED".equals(event.getPropertyName())) {
            Objects.toString(event.getNewValue());

            if (serviceSheet != null)
                serviceSheet.dismiss();

            servicesTextView.setText((this.getService() != null) ? this.getService().serviceName2 : "");

            this.updatePicon();

            // The page index is recomputed from the bouquet so the pager follows the service
            // picked in the sheet. Unlike a bouquet change, pages are refreshed only once, after
            // the selection.
            int currentPos = this.getBouquet().indexOfService(this.getService());

            singlePagerAdapter.selectedIndex = currentPos;
            EpgSinglePagerAdapter.pageId = currentPos;
            pager.setCurrentItem(currentPos);
            singlePagerAdapter.selectPage(currentPos, false);

            singlePagerAdapter.refreshPages(false, true);

            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            // Same view lookup and stored-state removal as in onPageSelected.
            View view = (RecyclerView) pager.findViewById(pager.getCurrentItem());
            if (view != null) {
                ContentFragment.positions.remove(view.getId() + "_EPGSingle");
                this.updateRefreshForView(view);
            }
        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())) {
            getActivity().runOnUiThread(new EpgSingleRefreshTask(this, 1));
        }
    }
}
