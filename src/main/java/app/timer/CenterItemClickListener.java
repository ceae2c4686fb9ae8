package app.timer;

import android.widget.LinearLayout;

import com.viewpagerindicator.TitlePageIndicator;

import app.ContentFragment;
import app.dialogs.BottomSheetToggleTask;
import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;
import de.zenrotec.dreamepg.premium.R;

/**
 * Opens or closes the timer sheet when the centered title of the strip is clicked.
 */
public final class CenterItemClickListener implements TitlePageIndicator.OnCenterItemClickListener {
    public final TimerEditFragment fragment;

    public CenterItemClickListener(TimerEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCenterItemClick(int position) {
        // click on the centered title: same as a click on the handle of the timer sheet
        final ViewPagerBottomSheetBehavior behavior = ViewPagerBottomSheetBehavior.from((LinearLayout) this.fragment.rootView.findViewById(R.id.bottom_sheet_timer));
        // The toggle is posted to the main activity's UI thread.
        ContentFragment.mainActivity.runOnUiThread(new BottomSheetToggleTask(behavior));
    }
}
