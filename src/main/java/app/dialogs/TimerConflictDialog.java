/*
 * Shows the timers held in `timers` in a RecyclerView, with a retry button that re-adds them, a
 * cancel button and, with withHint, an extra hint text and a neutral button. While open it is
 * registered as a property listener on the EpgController, and it rebuilds its adapter whenever a
 * TIMER_STATE_CHANGED event arrives. Registration happens in onCreateDialog and removal in
 * onDismiss, so the two must stay paired.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.EpgEvent;
import app.prefs.MultiActionClickListener;
import app.timer.AdapterFactory;
import app.timer.TimerEventAdapter;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class TimerConflictDialog extends BaseDialogFragment implements PropertyChangeListener {
    public static final int MODE_NONE = 0;
    public TimerEventAdapter adapter;
    public RecyclerView recyclerView;
    public View rootView;
    /**
     * Set by the caller before showing; it feeds both the list adapter and the AddTimerListener
     * behind the retry button.
     */
    public EpgEvent timers;
    /**
     * Controls both the hint text and whether the neutral button is added.
     */
    public boolean withHint = false;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = resolveActivity();
        app.core.EpgController controller = app.core.EpgController.getOrCreateInstance(context);
        // Paired with the removal in onDismiss; without that, the controller would keep calling
        // propertyChange after the dialog is gone.
        controller.addPropertyListener(this);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.fragment_timerconflict_view, null);
        rootView = layout;
        boolean hint = withHint;
        if (hint) {
            int hintId = R.id.textViewTimerConflict;
            View hintView = layout.findViewById(hintId);
            TextView textView = (TextView) hintView;
            int confHint = R.string.timer_conflict_hint;
            textView.setText(confHint);
        }
        int listViewId = R.id.ListViewTimerConflict;
        View listView = layout.findViewById(listViewId);
        recyclerView = (RecyclerView) listView;

        RecyclerView rv = recyclerView;
        android.app.Activity activity = getActivity();
        // Built with the same arguments as in propertyChange, so a later rebuild gives an
        // equivalent adapter over the current timers.
        app.timer.TimerEventAdapter adapterA = app.timer.AdapterFactory.createAdapter(
                rv, 0, R.layout.listitem_timerconflict, false, activity, null, null, 0,
                "TimerConflict", true, null, timers, null
        );
        adapter = adapterA;

        RecyclerView rv2 = recyclerView;
        // If the layout lacks the list view, no adapter or layout manager is attached and the
        // dialog shows only its hint and buttons.
        if (rv2 != null) {
            rv2.setAdapter(adapter);
            Activity activity2 = getActivity();
            StatefulLayoutManager stateMgr = new StatefulLayoutManager(activity2);
            recyclerView.setLayoutManager(stateMgr);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(false);
            // No item animator, so a swapped adapter redraws without change animations.
            recyclerView.setItemAnimator(null);
            int itemDecCount = recyclerView.getItemDecorationCount();
            boolean noDecor = itemDecCount == 0;
            // The divider is added only when none exists, so the same RecyclerView never gets a
            // second divider.
            if (noDecor) {
                RecyclerView rv3 = recyclerView;
                android.content.Context ctx = rv3.getContext();
                app.detail.ItemDivider decor = new app.detail.ItemDivider(ctx);
                rv3.addItemDecoration(decor);
            }
        }

        app.core.EpgController ctrl = app.core.EpgController.getOrCreateInstance(context);
        int theme = ctrl.getDialogTheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        int titleRes = R.string.timer_conflict_detected;
        builder.setTitle(titleRes);
        View viewRef = rootView;
        builder.setView(viewRef);
        builder.setCancelable(true);
        int posRes = R.string.try_again;
        builder.setPositiveButton(posRes, new AddTimerListener(this));
        int negRes = R.string.cancel;
        builder.setNegativeButton(negRes, new CancelButtonListener());

        if (withHint) {
            int neutralRes = R.string.conflict_ignore;
            builder.setNeutralButton(neutralRes, new MultiActionClickListener(2, this));
        }

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Activity context = resolveActivity();
        app.core.EpgController controller = app.core.EpgController.getOrCreateInstance(context);
        // Removal happens before super.onDismiss so that no event arrives once the dialog is torn
        // down.
        controller.removePropertyChangeListener(this);
        super.onDismiss(dialog);
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        String expected = "TIMER_STATE_CHANGED";
        boolean nameMatch = expected.equals(name);
        // Other property names are ignored.
        if (nameMatch) {
            TimerEventAdapter currentAdapter = adapter;
            // A null adapter means onCreateDialog has not yet run, so there is no list to refresh.
            if (currentAdapter != null) {
                Activity activity = getActivity();
                EpgEvent timerEvents = timers;
                TimerEventAdapter newAdapter = AdapterFactory.createAdapter(
                        recyclerView, 0, R.layout.listitem_timerconflict, false, activity,
                        null, null, 0, "TimerConflict", true, null, timerEvents, null
                );
                adapter = newAdapter;

                View rv = rootView;
                // The list view is looked up again from the stored root view; without a root view
                // the reference is cleared and no adapter is set.
                if (rv != null) {
                    int rvId = R.id.ListViewTimerConflict;
                    View found = rv.findViewById(rvId);
                    recyclerView = (RecyclerView) found;
                } else {
                    recyclerView = null;
                }
                RecyclerView r = recyclerView;
                if (r != null) {
                    r.setAdapter(adapter);
                }
            }
        }
    }
}
