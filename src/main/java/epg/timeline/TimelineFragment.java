package epg.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ContentFragment;
import app.autotimer.AutoTimerEditFragment2;
import app.core.EpgController;
import app.detail.FragmentClickListener;
import app.dialogs.ActionClickListener;
import app.dialogs.BouquetsSheetFragment;
import app.dialogs.TimeSheetFragment;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.timer.TimerEditFragment;

import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The timeline EPG (drawer item 2): the channels of a bouquet as rows, their events as bars along the time axis
 * ({@link DreamTimelineView}). A bouquet and a time are chosen in bottom sheets; taps on events and picons come back
 * as events of the controller.
 */
public final class TimelineFragment extends ContentFragment implements PropertyChangeListener {

    /** The detail view of {@link #pendingDetailEvent} was open when the activity state was saved. */
    public static boolean pendingDetailView = false;
    public static EpgEvent pendingDetailEvent = null;

    public View rootView;
    public DreamTimelineView timelineView;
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
            DreamTimelineView.selectedBouquet = bouquet;
            DreamTimelineView.channels.clear();
            DreamTimelineView.scrollY = 0;
        }

        this.rootView = inflater.inflate(R.layout.fragment_epg_timeline, container, false);
        this.timelineView = this.rootView.findViewById(R.id.timelineView);

        this.bouquetLabel = this.rootView.findViewById(R.id.textview_bouquet);
        this.bouquetLabel.setOnClickListener(new FragmentClickListener(this, 3));
        this.dateLabel = this.rootView.findViewById(R.id.textview_now);
        this.dateLabel.setOnClickListener(new ActionClickListener(this, 2));
        updateLabels();

        return this.rootView;
    }

    private static boolean isShown(ServiceBouquet bouquet) {
        ServiceBouquet shown = DreamTimelineView.selectedBouquet;
        return shown != null && shown.id != null && shown.id.equals(bouquet.id);
    }

    public final void updateLabels() {
        if (this.bouquetLabel != null) {
            ServiceBouquet bouquet = DreamTimelineView.selectedBouquet;
            this.bouquetLabel.setText(bouquet != null ? bouquet.title4 : "");
        }
        if (this.dateLabel != null && this.timelineView != null && this.timelineView.lastDateText != null) {
            this.dateLabel.setText(this.timelineView.lastDateText);
        }
    }

    /** Shows the rows of another bouquet (null: keep the bouquet, e.g. for "all channels"). */
    public final void showBouquet(ServiceBouquet bouquet) {
        if (bouquet != null) {
            setBouquet(bouquet);
            DreamTimelineView.selectedBouquet = bouquet;
        }
        DreamTimelineView.channels.clear();
        DreamTimelineView.scrollY = 0;
        if (this.timelineView != null) {
            this.timelineView.clearSelection();
            Calendar date = DreamTimelineView.currentDate != null ? DreamTimelineView.currentDate : Calendar.getInstance();
            this.timelineView.initializeView(date.getTime(), DreamTimelineView.selectedBouquet);
            this.timelineView.invalidate();
        }
        updateLabels();
    }

    public final void openBouquetSelector() {
        this.bouquetSheet = new BouquetsSheetFragment();
        this.bouquetSheet.setBouquets(this);
        this.bouquetSheet.selectionKey = "EPG_TIMELINE_BOUQUET_SELECTED";
        try {
            this.bouquetSheet.show(mainActivity.getSupportFragmentManager(), this.bouquetSheet.getTag());
        } catch (Exception ignored) {
        }
    }

    public final void openTimeSelector() {
        this.timeSheet = new TimeSheetFragment();
        this.timeSheet.selectedTime = "EPG_TIMELINE_TIME_SELECTED";
        this.timeSheet.title = this.dateLabel != null ? this.dateLabel.getText() : null;
        try {
            this.timeSheet.show(mainActivity.getSupportFragmentManager(), this.timeSheet.getTag());
        } catch (Exception ignored) {
        }
    }

    /** Moves the time axis so that the chosen time is in the middle of the view. */
    public final void showTime(EpgEvent time) {
        if (this.timelineView == null) {
            return;
        }
        if (time == null || time.start == null) {
            this.timelineView.goToNow();
            return;
        }
        Calendar date = Calendar.getInstance(EpgController.getTimeZone());
        date.setTime(time.start);
        date.add(Calendar.MINUTE, -this.timelineView.getVisibleMinutes() / 2);
        this.timelineView.setCurrentDate(date);
    }

    @Override
    public void reload() {
        if (this.timelineView != null) {
            this.timelineView.resetNow();
            this.timelineView.refreshData();
        }
        hideRefresh();
    }

    @Override
    public void onActionDone() {
        if (this.timelineView != null) {
            this.timelineView.clearSelection();
            this.timelineView.invalidate();
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.timeline);
    }

    @Override
    public View getContentView() {
        return this.rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return this.timelineView != null ? this.timelineView.getSelectedEvent() : null;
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
        if (pendingDetailView) {
            pendingDetailView = false;
            if (pendingDetailEvent != null) {
                showDetailEpgView(mainActivity, pendingDetailEvent, null, null, false, false);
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
        if (this.timelineView != null) {
            this.timelineView.resetNow();
        }
    }

    @Override
    public void onDestroyView() {
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        if (this.timelineView != null && this.timelineView.loadTask != null) {
            this.timelineView.loadTask.cancel(true);
            this.timelineView.loading = false;
        }
        super.onDestroyView();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        final String name = event.getPropertyName();
        if ("EPG_NOW_BOUQUET_SELECTED".equals(name) || "EPG_SINGLE_BOUQUET_SELECTED".equals(name)
                || "EPG_MAGAZINE_BOUQUET_SELECTED".equals(name) || "CONTROL_BOUQUET_SELECTED".equals(name)) {
            clearBouquet();
            return;
        }
        if (!isTopFragmentCompatible() || this.timelineView == null) {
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
        if (this.timelineView == null) {
            return;
        }
        if ("TIMELINE_BQS_CLICKED".equals(name)) {
            openBouquetSelector();
        } else if ("TIMELINE_CAL_CLICKED".equals(name)) {
            openTimeSelector();
        } else if ("EPG_TIMELINE_BOUQUET_SELECTED".equals(name)) {
            if (this.bouquetSheet != null) {
                this.bouquetSheet.dismiss();
                this.bouquetSheet = null;
            }
            showBouquet((ServiceBouquet) value);
        } else if ("EPG_TIMELINE_TIME_SELECTED".equals(name)) {
            if (this.timeSheet != null) {
                this.timeSheet.dismiss();
                this.timeSheet = null;
            }
            showTime((EpgEvent) value);
        } else if ("TIMELINE_CURRENTDATE_CHANGED".equals(name)) {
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
            this.timelineView.resyncPending = true;
            this.timelineView.invalidate();
            if ("DATA_UPDATE_FINISHED".equals(name)) {
                hideRefresh();
            }
        } else if ("BOUQUET_DATA_AVAILABLE".equals(name) || "TIMELINE_FONT_CHANGED".equals(name)
                || "TIMELINE_HEIGHT_CHANGED".equals(name) || "TIMELINE_SETTINGS_CHANGED".equals(name)
                || "VIEWSETTINGS_CHANGED".equals(name) || "THEME_CHANGED".equals(name)) {
            // Sizes, fonts and colours are read again from the preferences
            showBouquet(null);
        } else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(name)) {
            clearBouquet();
            showBouquet(getBouquet());
        }
    }
}
