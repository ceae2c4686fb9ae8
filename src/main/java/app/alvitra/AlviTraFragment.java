package app.alvitra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ContentFragment;
import app.autotimer.AutoTimerEditFragment2;
import app.core.EpgController;
import app.dialogs.BouquetsSheetFragment;
import app.dialogs.DialogButtonListener;
import app.dialogs.TimeSheetFragment;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.timer.TimerEditFragment;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

/**
 * The overview, the app's start screen (drawer item 0): for each bouquet (one page each) every channel with the event
 * running now, or at a time chosen in the time sheet, and the event after it. The lists are read from the
 * database; a refresh loads the bouquet's now/next events from the receiver.
 */
public final class AlviTraFragment extends ContentFragment implements PropertyChangeListener {

    /** List position to go back to when the overview is built again; -1 for none. */
    public static int lastVisiblePosition = -1;
    /** New event data arrived while another screen was shown: the lists load again when the overview returns. */
    public static boolean pendingPlainRefresh = false;
    /** The bouquets changed while another screen was shown: the pages are built again when the overview returns. */
    public static boolean pendingServiceRefresh = false;
    /** The single channel EPG was open when the activity state was saved: it is opened again. */
    public static boolean singleEpgOpen = false;
    /** The detail view of {@link #pendingEvent} was open when the activity state was saved. */
    public static boolean pendingDetail = false;
    public static EpgEvent pendingEvent = null;
    /** Time whose running events are shown; null for now. */
    public static Date selectedTime = null;
    public static CharSequence selectedTimeText = null;

    public View rootView;
    public ViewPager pager;
    public AlviTraPagerAdapter pagerAdapter;
    public TextView bouquetLabel;
    public TextView timeLabel;
    public TimeSheetFragment timeSheet;
    public BouquetsSheetFragment bouquetSheet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment for the controller's events; onDestroyView removes it again, so
        // each built view is registered once.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);
        this.rootView = inflater.inflate(R.layout.fragment_epg_now, container, false);
        setupViews();
        return this.rootView;
    }

    /**
     * Builds the pager, the indicator and the labels. Runs again when view settings, theme or
     * receiver profile change, so any earlier adapter is released first.
     */
    private void setupViews() {
        if (this.pagerAdapter != null) {
            this.pagerAdapter.release();
        }
        this.pager = this.rootView.findViewById(R.id.viewpager_now);
        this.pagerAdapter = new AlviTraPagerAdapter(mainActivity, this);

        // indexOfBouquet gives 0 for a bouquet not in the list, so an unknown or missing bouquet
        // opens the first page.
        int page = this.pagerAdapter.indexOfBouquet(getBouquet());
        // The adapter, the pager and the indicator all start on the same page. selectPage gets
        // true only when the user turns the page (see onPageSelected below).
        this.pagerAdapter.selectedIndex = page;
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setCurrentItem(page);
        this.pagerAdapter.selectPage(page, false);

        setPageIndicator((CustomTitlePageIndicator) this.rootView.findViewById(R.id.titles));
        this.pageIndicator.setViewPager(this.pager);
        this.pageIndicator.setCurrentItem(page);
        // Page changes are heard through the indicator, which was handed the pager just above.
        this.pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AlviTraFragment.this.pagerAdapter.selectPage(position, true);
                AlviTraFragment.this.updateLabels();
                // Any running refresh animation stops when another bouquet is turned to.
                if (AlviTraFragment.this.swipeRefresh != null) {
                    AlviTraFragment.this.swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        this.bouquetLabel = this.rootView.findViewById(R.id.textview_bouquet);
        this.bouquetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBouquetSheet();
            }
        });

        this.timeLabel = this.rootView.findViewById(R.id.textview_now);
        this.timeLabel.setOnClickListener(new DialogButtonListener(this, 1));

        updateLabels();
    }

    /**
     * Either label may still be null here. With no bouquet the bouquet label is empty, and with no
     * chosen time the time label reads "now".
     */
    public final void updateLabels() {
        ServiceBouquet bouquet = getBouquet();
        if (this.bouquetLabel != null) {
            this.bouquetLabel.setText(bouquet != null ? bouquet.title4 : "");
        }
        if (this.timeLabel != null) {
            this.timeLabel.setText(selectedTimeText != null ? selectedTimeText : mainActivity.getString(R.string.now));
        }
    }

    public final void showBouquetSheet() {
        this.bouquetSheet = new BouquetsSheetFragment();
        this.bouquetSheet.setBouquets(this);
        // This key is the property name that propertyChange handles to move to the chosen bouquet.
        this.bouquetSheet.selectionKey = "EPG_NOW_BOUQUET_SELECTED";
        try {
            // Any exception from show is ignored, and no sheet appears then.
            this.bouquetSheet.show(mainActivity.getSupportFragmentManager(), this.bouquetSheet.getTag());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void reload() {
        // Forces a load of the shown bouquet's events from the receiver.
        if (this.pagerAdapter != null) {
            this.pagerAdapter.onUpdateRequested(true);
        }
    }

    @Override
    public void onActionDone() {
        if (this.pagerAdapter != null) {
            this.pagerAdapter.notifyActionDone();
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.overview);
    }

    @Override
    public View getContentView() {
        return this.rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return this.pagerAdapter != null ? this.pagerAdapter.getCurrentEvent() : null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        return this.pagerAdapter != null ? this.pagerAdapter.getEvents() : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingDetail) {
            pendingDetail = false;
            if (pendingEvent != null) {
                showDetailEpgView(mainActivity, pendingEvent, null, null, false, false);
            }
        } else if (singleEpgOpen) {
            singleEpgOpen = false;
            showSingleEpgView(mainActivity, getBouquet(), getService(), null, null);
        } else if (TimerEditFragment.timerConflictChecked) {
            TimerEditFragment.timerConflictChecked = false;
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.currentTimer);
        } else if (AutoTimerEditFragment2.isLocked) {
            AutoTimerEditFragment2.isLocked = false;
            showAutoTimerEditor(mainActivity, AutoTimerEditFragment2.currentTimer, AutoTimerEditFragment2.isReadOnly, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.pageIndicator != null) {
            this.pageIndicator.ignoreLayout = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an adapter the view was never built, and the pending flags stay set.
        if (this.pagerAdapter == null) {
            return;
        }
        this.pagerAdapter.setResumed(true);
        // A bouquet change includes a plain refresh, so both flags are cleared. The page count is
        // updated before the pages refresh so they match the new bouquet list.
        if (pendingServiceRefresh) {
            pendingServiceRefresh = false;
            pendingPlainRefresh = false;
            this.pagerAdapter.updatePageCount();
            this.pagerAdapter.refreshPages(true, true);
        } else if (pendingPlainRefresh) {
            pendingPlainRefresh = false;
            this.pagerAdapter.refreshPages(false, true);
        }
    }

    @Override
    public void onPause() {
        if (this.pagerAdapter != null) {
            this.pagerAdapter.setResumed(false);
            View list = this.pagerAdapter.getCurrentPageView();
            if (list instanceof RecyclerView && ((RecyclerView) list).getLayoutManager() instanceof LinearLayoutManager) {
                lastVisiblePosition = ((LinearLayoutManager) ((RecyclerView) list).getLayoutManager()).findFirstVisibleItemPosition();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView.
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        if ("EPG_NOW_TIME_SELECTED".equals(name)) {
            // The chosen time comes as an EpgEvent: its start is the time and its title the label.
            // A null value returns to "now".
            final EpgEvent time = (EpgEvent) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AlviTraFragment.this.timeSheet != null) {
                        AlviTraFragment.this.timeSheet.dismiss();
                    }
                    selectedTime = time != null ? time.start : null;
                    selectedTimeText = time != null ? time.getTitle() : null;
                    updateLabels();
                    if (AlviTraFragment.this.pagerAdapter != null) {
                        // Every page reloads for the new time.
                        AlviTraFragment.this.pagerAdapter.setTime();
                    }
                }
            });
        } else if ("EPG_NOW_BOUQUET_SELECTED".equals(name)) {
            final ServiceBouquet bouquet = (ServiceBouquet) event.getNewValue();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AlviTraFragment.this.bouquetSheet != null) {
                        AlviTraFragment.this.bouquetSheet.dismiss();
                        AlviTraFragment.this.bouquetSheet = null;
                    }
                    if (AlviTraFragment.this.pagerAdapter == null || bouquet == null) {
                        return;
                    }
                    int page = AlviTraFragment.this.pagerAdapter.indexOfBouquet(bouquet);
                    // Only a different page is set. Turning it selects the bouquet through the
                    // adapter's onPageSelected, and that does not publish again for a bouquet with
                    // the same id.
                    if (AlviTraFragment.this.pager != null && AlviTraFragment.this.pager.getCurrentItem() != page) {
                        AlviTraFragment.this.pager.setCurrentItem(page);
                    }
                    updateLabels();
                }
            });
        } else if ("EVENTLIST_NOW_NEXT".equals(name) || "DATA_UPDATE_FINISHED".equals(name)) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideRefresh();
                }
            });
        } else if ("BOUQUET_DATA_AVAILABLE".equals(name) || "SPINNER_BQ_AVAILABLE".equals(name)) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLabels();
                }
            });
        } else if ("VIEWSETTINGS_CHANGED".equals(name) || "THEME_CHANGED".equals(name)
                || "PROFILE_CHANGED_RECEIVERSWITCH".equals(name)) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The events can arrive before the view is built; there is nothing to rebuild
                    // then.
                    if (AlviTraFragment.this.rootView == null) {
                        return;
                    }
                    clearBouquet();
                    // Cached list adapters are dropped so every page is built anew with the new
                    // settings.
                    AlviTraPagerAdapter.pageCache.clear();
                    setupViews();
                }
            });
        } else if ("EPG_SINGLE_BOUQUET_SELECTED".equals(name) || "EPG_TIMELINE_BOUQUET_SELECTED".equals(name)
                || "EPG_MAGAZINE_BOUQUET_SELECTED".equals(name) || "EPG_STREAMZAP_BOUQUET_SELECTED".equals(name)
                || "CONTROL_BOUQUET_SELECTED".equals(name)) {
            // A bouquet chosen on another screen.
            clearBouquet();
        }
    }
}
