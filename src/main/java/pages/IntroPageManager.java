package pages;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the intro's pages and hands their fragments to the pager.
 */
public class IntroPageManager extends FragmentPagerAdapter {

    public final List<IntroPage> pages = new ArrayList<>();

    public IntroPageManager(FragmentManager fragmentManager) {
        // Only the current page's fragment is resumed; the others are held no further than
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public final void addPage(IntroPage page) {
        pages.add(page);
        // Without this the pager keeps its old page count and does not show the new page.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
