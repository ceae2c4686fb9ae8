package app.listeners;

import android.widget.LinearLayout;

import com.viewpagerindicator.TitlePageIndicator;

import app.ContentFragment;
import app.detail.EventDetailFragment;
import app.dialogs.BottomSheetToggleTask;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import de.zenrotec.dreamepg.premium.R;

/**
 * Tap on the centred title of a detail sheet's title strip: opens or closes the sheet, like a tap on its handle.
 * Kind 9 is the bottom sheet of the event detail view.
 */
public final class ClickListenerFactory implements TitlePageIndicator.OnCenterItemClickListener {

    public final int kind;
    public final Object owner;

    public ClickListenerFactory(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCenterItemClick(int position) {
        // Only an EventDetailFragment may be passed as owner, since it is cast without a check;
        // kind is not read here.
        EventDetailFragment detail = (EventDetailFragment) this.owner;
        // Before the view exists or after it is gone there is no sheet to toggle.
        if (detail.rootView == null) {
            return;
        }
        ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.from(
                (LinearLayout) detail.rootView.findViewById(R.id.bottom_sheet));
        // The toggle is posted to the UI thread because the sheet's views may only be changed
        // there.
        ContentFragment.mainActivity.runOnUiThread(new BottomSheetToggleTask(behavior));
    }
}
