/*
 * Edit screen for a timer with its own layout, which adds start and end padding and a recording
 * location on top of the inherited setup. setupViews runs the inherited setup steps and fills
 * default paddings for a new timer from preferences. It then draws the offset labels and attaches
 * the offset dialogs. Those dialogs and the location dialog write to the static current timer,
 * then call refreshOffsetLabels or update the location label. The inherited selection field
 * carries the chosen location index between the list dialog, LocationChoiceListener and
 * LocationConfirmListener.
 */
package app.timer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;
import app.dvr.DvrConfig;

import java.util.ArrayList;

public final class TimerEditFragment2 extends TimerEditFragment {
    public static final int initialValue;

    public TimerEditFragment2() {
        super();
    }


    /**
     * Rebuilds both offset labels from currentTimer. A null padding shows the "no offset" text;
     * otherwise the label shows the offset title, a space and the number, so a padding of 5 ends
     * in " 5". Call it after any change to startPadding or endPadding.
     */
    public final void refreshOffsetLabels() {
        Integer o = TimerEditFragment.currentTimer.startPadding;
        if (o == null) {
            this.findTextView(R.id.textViewOffsetBefore).setText(R.string.autotimer_no_offset_before);
        } else {
            String str = this.getString(R.string.autotimer_offset_before) + " " + TimerEditFragment.currentTimer.startPadding;
            this.findTextView(R.id.textViewOffsetBefore).setText(str);
        }

        TextView textOffsetAfter;
        Integer i = TimerEditFragment.currentTimer.endPadding;
        if (i == null) {
            textOffsetAfter = this.findTextView(R.id.textViewOffsetAfter);
            textOffsetAfter.setText(R.string.autotimer_no_offset_after);
        } else {
            String str2 = this.getString(R.string.autotimer_offset_after) + " " + TimerEditFragment.currentTimer.endPadding;
            textOffsetAfter = this.findTextView(R.id.textViewOffsetAfter);
            textOffsetAfter.setText(str2);

        }
    }

    @Override
    public final void setupLocation() {

        TextView textView = this.findTextView(R.id.textViewLocation);

        // serviceName holds the location id. Removing every "/" lets it be compared with DvrConfig
        // ids; for example, "/abc/" becomes "abc".
        String reference = TimerEditFragment.getCurrentTimer().serviceName;
        String path = null;

        // The default text stays when the reference is null or no config id matches it.
        textView.setText(R.string.location_default_long);

        if (reference != null) {
            path = reference.replace("/", "");
        }

        EpgController controller = EpgController.getOrCreateInstance(ContentFragment.mainActivity);

        for (DvrConfig cfg : (ArrayList<DvrConfig>) controller.database.getDvrConfigs()) {
            if (cfg.id.equals(path)) {
                textView.setText(cfg.name);
                break;
            }
        }

        // Captures the stripped id as it was when setupLocation ran, so the click handler compares
        // against that id rather than any location chosen later.
        String finalPath = path;

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpgController controller = EpgController.getOrCreateInstance(ContentFragment.mainActivity);
                ArrayList dvrConfigs = controller.database.getDvrConfigs();

                String currentLocation = finalPath;
                ArrayList locationNames = new ArrayList();
                ArrayList locationKeys = new ArrayList();
                int index = 0;

                for (DvrConfig cfg : (ArrayList<DvrConfig>) dvrConfigs) {
                    locationNames.add(cfg.name);
                    locationKeys.add(cfg.id);
                    // selection points at the current location. If no config matches, selection
                    // keeps whatever value it already had.
                    if (cfg.id.equals(currentLocation)) {
                        TimerEditFragment2.this.selection = index;
                    }
                    index++;
                }

                String[] locationNamesArray = (String[]) locationNames.toArray(new String[0]);

                AlertDialog.Builder builder = new AlertDialog.Builder(TimerEditFragment2.this.getActivity(), EpgController.getOrCreateInstance(TimerEditFragment2.this.getActivity()).getDialogTheme());
                builder.setTitle(TimerEditFragment2.this.getString(R.string.recording_profile));
                builder.setNegativeButton(R.string.cancel, null);
                // The confirm listener receives the key and name lists built above in the same
                // order as the choice rows, so index i means the same location in all three.
                LocationConfirmListener confirmListener = new LocationConfirmListener(TimerEditFragment2.this, locationKeys, locationNames);
                builder.setPositiveButton(R.string.ok, confirmListener);
                LocationChoiceListener choiceListener = new LocationChoiceListener(TimerEditFragment2.this);
                // Passing selection pre-checks that row. Each tap updates selection through
                // LocationChoiceListener, and OK reads it.
                builder.setSingleChoiceItems(locationNamesArray, TimerEditFragment2.this.selection, choiceListener);
                Dialog dialog = builder.create();

                try {
                    dialog.show();
                } catch (Exception ignored) {
                }

            }
        });
    }

    @Override
    public final void setupViews() {
        TimerEditFragment2.this.setupTitle();
        TimerEditFragment2.this.loadEventDescription();
        ((Switch) this.rootView.findViewById(R.id.switchTimerState)).setChecked(!TimerEditFragment.getCurrentTimer().isEnabled());
        TimerEditFragment2.this.setupTimes();
        TimerEditFragment2.this.setupService();
        TimerEditFragment2.this.setupLocation();

        // Only a new timer takes its paddings from the saved preferences; an existing timer keeps
        // its own.
        if (TimerEditFragment.isNewTimer) {
            TimerEditFragment.currentTimer.startPadding = PreferencesManager.init(ContentFragment.mainActivity).getIntForProfile(2, "timer_before");
            TimerEditFragment.currentTimer.endPadding = PreferencesManager.init(ContentFragment.mainActivity).getIntForProfile(7, "timer_after");
        }

        // Must run after the defaults above so the labels show them.
        this.refreshOffsetLabels();

        findTextView(R.id.textViewOffsetBefore).setOnClickListener(new OffsetBeforeClickListener(this));
        findTextView(R.id.textViewOffsetAfter).setOnClickListener(new OffsetAfterClickListener(this));

        TimerEditFragment2.this.setupBottomSheet();

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates this screen's own layout. The inherited setup methods look up their views in
        // rootView, so it must be assigned before setupViews runs.
        this.rootView = inflater.inflate(R.layout.fragment_timer_edit_tvh, container, false);
        return this.rootView;
    }

    static {
        initialValue = 0;
    }
}
