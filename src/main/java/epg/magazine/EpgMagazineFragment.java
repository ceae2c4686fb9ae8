package epg.magazine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ContentFragment;
import app.autotimer.AutoTimerEditFragment2;
import app.core.EpgController;
import app.dialogs.BouquetsSheetFragment;
import app.dialogs.TimeSheetFragment;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.timer.TimerEditFragment;

import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The magazine EPG (drawer item 3): the channels of a bouquet as columns, their events listed hour by hour
 * ({@link DreamMagazineView}). A bouquet and a time are chosen in bottom sheets; taps on events and picons come back
 * as events of the controller.
 */
public final class EpgMagazineFragment extends ContentFragment implements PropertyChangeListener {

    /** The detail view of {@link #pendingEvent} was open when the activity state was saved. */
    public static boolean pendingDetail = false;
    public static EpgEvent pendingEvent = null;

    public View rootView;
    public DreamMagazineView magazineView;
    public TextView bouquetLabel;
    public TextView dateLabel;
    public BouquetsSheetFragment bouquetSheet;
    public TimeSheetFragment timeSheet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);

        ServiceBouquet bouquet = getBouquet();
        if (bouquet != null && !isShown(bouquet)) {
            // The view keeps its rows across screens: they are built anew for another bouquet
            DreamMagazineView.selectedBouquet = bouquet;
            DreamMagazineView.channelColumns.clear();
            DreamMagazineView.shiftX = 0;
        }

        this.rootView = inflater.inflate(R.layout.fragment_epg_magazine, container, false);
        this.magazineView = this.rootView.findViewById(R.id.magazineView);

        this.bouquetLabel = this.rootView.findViewById(R.id.textview_bouquet);
        this.bouquetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBouquetDialog();
            }
        });
        this.dateLabel = this.rootView.findViewById(R.id.textview_now);
        this.dateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
        updateLabels();

        return this.rootView;
    }

    private static boolean isShown(ServiceBouquet bouquet) {
        ServiceBouquet shown = DreamMagazineView.selectedBouquet;
        return shown != null && shown.id != null && shown.id.equals(bouquet.id);
    }

    public final void updateLabels() {
        if (this.bouquetLabel != null) {
            ServiceBouquet bouquet = DreamMagazineView.selectedBouquet;
            this.bouquetLabel.setText(bouquet != null ? bouquet.title4 : "");
        }
        if (this.dateLabel != null && this.magazineView != null && this.magazineView.currentDateText != null) {
            this.dateLabel.setText(this.magazineView.currentDateText);
        }
    }

    /** Shows the rows of another bouquet (null: keep the bouquet, e.g. for "all channels"). */
    public final void showBouquet(ServiceBouquet bouquet) {
        if (bouquet != null) {
            setBouquet(bouquet);
            DreamMagazineView.selectedBouquet = bouquet;
        }
        DreamMagazineView.channelColumns.clear();
        DreamMagazineView.shiftX = 0;
        if (this.magazineView != null) {
            this.magazineView.clearSelection();
            Calendar date = this.magazineView.baseDate != null ? this.magazineView.baseDate : Calendar.getInstance();
            this.magazineView.initView(date.getTime(), DreamMagazineView.selectedBouquet);
            this.magazineView.invalidate();
        }
        updateLabels();
    }

    public final void showBouquetDialog() {
        this.bouquetSheet = new BouquetsSheetFragment();
        this.bouquetSheet.setBouquets(this);
        this.bouquetSheet.selectionKey = "EPG_MAGAZINE_BOUQUET_SELECTED";
        try {
            this.bouquetSheet.show(mainActivity.getSupportFragmentManager(), this.bouquetSheet.getTag());
        } catch (Exception ignored) {
        }
    }

    public final void showTimeDialog() {
        this.timeSheet = new TimeSheetFragment();
        this.timeSheet.selectedTime = "EPG_MAGAZINE_TIME_SELECTED";
        this.timeSheet.title = this.dateLabel != null ? this.dateLabel.getText() : null;
        try {
            this.timeSheet.show(mainActivity.getSupportFragmentManager(), this.timeSheet.getTag());
        } catch (Exception ignored) {
        }
    }

    /** Moves the hours so that the chosen time is at the top of the view. */
    public final void showTime(EpgEvent time) {
        if (this.magazineView == null) {
            return;
        }
        Calendar date = Calendar.getInstance(EpgController.getTimeZone());
        if (time != null && time.start != null) {
            date.setTime(time.start);
        }
        this.magazineView.setCurrentDate(date);
    }

    @Override
    public void reload() {
        if (this.magazineView != null) {
            this.magazineView.resetNow();
            this.magazineView.refreshData2();
        }
        hideRefresh();
    }

    @Override
    public void onActionDone() {
        if (this.magazineView != null) {
            this.magazineView.clearSelection();
            this.magazineView.invalidate();
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.magazine);
    }

    @Override
    public View getContentView() {
        return this.rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return this.magazineView != null ? this.magazineView.getSelectedEvent() : null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        EpgEvent event = getCurrentEvent();
        if (event == null) {
            return null;
        }
        List<EpgEvent> events = new ArrayList<>();
        events.add(event);
        return events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingDetail) {
            pendingDetail = false;
            if (pendingEvent != null) {
                showDetailEpgView(mainActivity, pendingEvent, null, null, false, false);
            }
        } else if (TimerEditFragment.timerConflictChecked) {
            TimerEditFragment.timerConflictChecked = false;
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.currentTimer);
        } else if (AutoTimerEditFragment2.isLocked) {
            AutoTimerEditFragment2.isLocked = false;
            showAutoTimerEditor(mainActivity, AutoTimerEditFragment2.currentTimer, AutoTimerEditFragment2.isReadOnly, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.magazineView != null) {
            this.magazineView.resetNow();
        }
    }

    @Override
    public void onDestroyView() {
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        if (this.magazineView != null && this.magazineView.dataTask != null) {
            this.magazineView.dataTask.cancel(true);
            this.magazineView.loading = false;
        }
        super.onDestroyView();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        final String name = event.getPropertyName();
        if ("EPG_NOW_BOUQUET_SELECTED".equals(name) || "EPG_SINGLE_BOUQUET_SELECTED".equals(name)
                || "EPG_TIMELINE_BOUQUET_SELECTED".equals(name) || "CONTROL_BOUQUET_SELECTED".equals(name)) {
            clearBouquet();
            return;
        }
        if (!isTopFragmentCompatible() || this.magazineView == null) {
            return;
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleEvent(name, event.getNewValue());
            }
        });
    }

    public final void handleEvent(String name, Object value) {
        if (this.magazineView == null) {
            return;
        }
        if ("EPG_MAGAZINE_BOUQUET_SELECTED".equals(name)) {
            if (this.bouquetSheet != null) {
                this.bouquetSheet.dismiss();
                this.bouquetSheet = null;
            }
            showBouquet((ServiceBouquet) value);
        } else if ("EPG_MAGAZINE_TIME_SELECTED".equals(name)) {
            if (this.timeSheet != null) {
                this.timeSheet.dismiss();
                this.timeSheet = null;
            }
            showTime((EpgEvent) value);
        } else if ("MAGAZINE_CURRENTDATE_CHANGED".equals(name)) {
            if (this.dateLabel != null && value != null) {
                this.dateLabel.setText(value.toString());
            }
        } else if ("SHOW_DETAILVIEW".equals(name)) {
            showDetailEpgView(mainActivity, (EpgEvent) value, null, null, false, false);
        } else if ("SHOW_SINGLE_VIEW_SERVICE".equals(name)) {
            showSingleEpgView(mainActivity, getBouquet(), (ServiceEntry) value, null, null);
        } else if ("REFRESH_EPG_ROWS".equals(name) || "DATA_UPDATE_FINISHED".equals(name)
                || "EPG_SINGLE_DATA_AVAILABLE".equals(name) || "TIMER_DATA_AVAILABLE".equals(name)
                || "TIMER_REMOVED".equals(name) || "TIMER_STATE_CHANGED".equals(name)
                || "TIMER_CONTENT_CHANGED".equals(name)) {
            this.magazineView.reloadPending = true;
            this.magazineView.invalidate();
            if ("DATA_UPDATE_FINISHED".equals(name)) {
                hideRefresh();
            }
        } else if ("BOUQUET_DATA_AVAILABLE".equals(name) || "VIEWSETTINGS_CHANGED".equals(name)
                || "THEME_CHANGED".equals(name)) {
            // Sizes, fonts and colours are read again from the preferences
            showBouquet(null);
        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(name)) {
            clearBouquet();
            showBouquet(getBouquet());
        }
    }
}
