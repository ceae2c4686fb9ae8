/*
 * One click listener shared by several screens: kind picks the action, and fragment is cast to the
 * type that action needs. Kind 0 asks the system to create a log document for the debug dialog,
 * kind 1 shows a service bottom sheet over the single-channel EPG, kind 2 passes a calendar click
 * to EpgController as a task, and any other kind acts on the timer editor's bottom sheet. If a
 * kind is paired with the wrong fragment type, the click fails with ClassCastException.
 */
package app.dialogs;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;

import de.zenrotec.dreamepg.premium.R;

import app.ContentFragment;
import app.core.EpgController;
import app.epg.list.EpgSingleFragment;
import app.timer.TimerEditFragment;
import epg.timeline.TimelineFragment;
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                DebugLogDialog debugDialog = (DebugLogDialog) fragment;
                EpgController controller = EpgController.getOrCreateInstance(debugDialog.getActivity());
                controller.getClass();
                // The suggested file name depends on EpgController.alarmsSuspended.
                String filename = EpgController.alarmsSuspended ? "dreamPlayerBackup.log" : "dreamEPGBackup.log";
                Intent intentCreateFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intentCreateFile.addCategory(Intent.CATEGORY_OPENABLE);
                intentCreateFile.setType("application/text");
                intentCreateFile.putExtra(Intent.EXTRA_TITLE, filename);
                // EXTRA_INITIAL_URI exists from API 26 (O) onward; on older devices the picker
                // opens at its own default location.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intentCreateFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                }
                // The chosen document comes back to the activity's onActivityResult under request
                // code 100.
                debugDialog.resolveActivity().startActivityForResult(intentCreateFile, 100);
                return;
            }
            case 1: {
                EpgSingleFragment epgFragment = (EpgSingleFragment) fragment;
                boolean flag = EpgSingleFragment.pendingFlag;
                epgFragment.getClass();
                epgFragment.serviceSheet = new BottomServicesSheet();
                // Before it is shown, the sheet is linked back to the fragment and tagged with the
                // EPG_SINGLE_SERVICE_SELECTED key.
                epgFragment.serviceSheet.services = epgFragment;
                epgFragment.serviceSheet.selectedServiceId = "EPG_SINGLE_SERVICE_SELECTED";
                try {
                    // Any exception from show() is swallowed, so a failed show leaves the click
                    // without effect.
                    epgFragment.serviceSheet.show(ContentFragment.mainActivity.getSupportFragmentManager(), epgFragment.serviceSheet.getTag());
                    return;
                } catch (Exception unused) {
                    return;
                }
            }
            case 2: {
                TimelineFragment timelineFragment = (TimelineFragment) fragment;
                boolean pending = TimelineFragment.pendingDetailView;
                timelineFragment.getClass();
                EpgController controller = EpgController.getOrCreateInstance(ContentFragment.mainActivity);
                // No payload is passed; only the task key TIMELINE_CAL_CLICKED tells the
                // controller what happened.
                controller.runTask(null, "TIMELINE_CAL_CLICKED");
                return;
            }
            default: {
                TimerEditFragment timerEditFragment = (TimerEditFragment) fragment;
                final ViewPagerBottomSheetBehavior viewPagerBottomSheetBehavior = ViewPagerBottomSheetBehavior.a((LinearLayout) timerEditFragment.rootView.findViewById(R.id.bottom_sheet_timer));
                // The behaviour found on bottom_sheet_timer is handed to BottomSheetToggleTask,
                // which runs on the main activity's UI thread. The fragment's rootView must
                // already be inflated.
                ContentFragment.mainActivity.runOnUiThread(new BottomSheetToggleTask(viewPagerBottomSheetBehavior));
                return;
            }
        }
    }

    public ActionClickListener(Fragment baseFragment, int i) {
        this.kind = i;
        this.fragment = baseFragment;
    }
}
