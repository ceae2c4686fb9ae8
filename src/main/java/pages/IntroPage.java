package pages;

import androidx.fragment.app.Fragment;

/**
 * A page of the intro (setup wizard): the fragment the pager shows for it.
 */
public interface IntroPage {

    /**
     * The pager adapter asks for this each time it needs the page's fragment.
     */
    Fragment getFragment();
}
