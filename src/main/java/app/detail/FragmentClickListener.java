/*
 * One click handler shared by four screens, with the action chosen by kind. Kind 0 toggles the
 * detail fragment's bottom sheet, and 1 starts a system save-document request for a backup file.
 * Kind 2 opens a bouquet selection sheet for the single-channel EPG list, and any other value runs
 * the timeline bouquet task on the controller. The fragment passed in must match the kind, because
 * each case casts it to its own type.
 */
package app.detail;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import app.ContentFragment;
import app.core.EpgController;
import app.dialogs.BouquetsSheetFragment;
import app.dialogs.DebugLogDialog;
import app.epg.list.EpgSingleFragment;
import app.dialogs.BottomSheetToggleTask;
import epg.timeline.TimelineFragment;

import de.zenrotec.dreamepg.premium.R;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

public final class FragmentClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    public FragmentClickListener(Fragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                final EventDetailFragment detail = (EventDetailFragment) fragment;
                final ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.a(
                        (LinearLayout) detail.rootView.findViewById(R.id.bottom_sheet));
                // The toggle runs as a task posted to the activity's UI thread rather than inline
                // in the click.
                ContentFragment.mainActivity.runOnUiThread(new BottomSheetToggleTask(behavior));
                break;
            case 1:
                final DebugLogDialog dialog = (DebugLogDialog) fragment;
                final int clickCount = DebugLogDialog.clickCount;
                EpgController.getOrCreateInstance(dialog.getActivity());
                // The suggested file name depends on the controller's alarmsSuspended flag, so the
                // controller is fetched or created first.
                String name = EpgController.alarmsSuspended ? "dreamPlayerBackup.db" : "dreamEPGBackup.db";
                Intent createIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                createIntent.addCategory("android.intent.category.OPENABLE");
                createIntent.setType("application/x-backup");
                createIntent.putExtra("android.intent.extra.TITLE", name);
                // The initial folder hint is added only on API 26 and later.
                if (Build.VERSION.SDK_INT >= 26) {
                    createIntent.putExtra("android.provider.extra.INITIAL_URI",
                            "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                }
                // Request code 101 lets the activity recognise this result once a location has
                // been picked.
                dialog.resolveActivity().startActivityForResult(createIntent, 101);
                break;
            case 2:
                final EpgSingleFragment singleFragment = (EpgSingleFragment) fragment;
                boolean pendingFlag = EpgSingleFragment.pendingFlag;
                singleFragment.bouquetSheet = new BouquetsSheetFragment();
                singleFragment.bouquetSheet.setBouquets(singleFragment);
                // Tags this sheet's selection with a key specific to the single-channel EPG
                // screen.
                singleFragment.bouquetSheet.selectionKey = "EPG_SINGLE_BOUQUET_SELECTED";
                // Any exception from show is caught, and the click then ends without a sheet.
                try {
                    singleFragment.bouquetSheet.show(ContentFragment.mainActivity.getSupportFragmentManager(),
                            singleFragment.bouquetSheet.getTag());
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                TimelineFragment timelineFragment = (TimelineFragment) fragment;
                boolean pendingDetailView = TimelineFragment.pendingDetailView;
                // Passes no event, only the task name.
                EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(null, "TIMELINE_BQS_CLICKED");
                break;
        }
    }
}
