package slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import pages.IntroPage;

/**
 * A slide of the intro: the fragment it shows, its colours, title, whether it may be swiped back or forward,
 * and what its call-to-action button does.
 */
public class IntroSlide implements IntroPage {

    /** The tag the slide's fragment is known under. */
    public final String fragment;
    public final String tag;
    public final SlideFragment slideFragment;
    public final int background;
    public final int backgroundDark;
    public final int titleRes;
    public final boolean allowBack;
    public final boolean allowForward;
    public final View.OnClickListener clickListener;

    /** Set while the wizard moves from this slide to the next or the previous one. */
    public boolean movingForward = false;
    public boolean movingBackward = false;

    public IntroSlide(SlideBuilder builder) {
        // The builder's fragment object becomes slideFragment, and its fragmentTag becomes the
        // field fragment.
        this.slideFragment = builder.fragment;
        this.fragment = builder.fragmentTag;
        this.tag = builder.tag;
        this.background = builder.background;
        this.backgroundDark = builder.backgroundDark;
        this.titleRes = builder.titleRes;
        this.allowBack = builder.allowBack;
        this.allowForward = builder.allowForward;
        this.clickListener = builder.clickListener;
    }

    @Override
    public Fragment getFragment() {
        return slideFragment;
    }

    /**
     * The fragment of a slide: inflates the slide's layout and keeps the view under the slide's tag.
     */
    public static class SlideFragment extends Fragment {

        /** The views of the slides, by tag, for a slide whose fragment is not attached at the moment. */
        public static final Map<String, View> viewCache = new HashMap<>();

        /**
         * Set by SlideBuilder.fragment; while it is null the view is kept out of viewCache.
         */
        public String tag;
        public int layoutRes;
        private View cachedView;

        public int getLayoutRes() {
            return layoutRes;
        }

        /** Asked when the back button is pressed on this slide: false when the slide has handled it itself. */
        public boolean onPrevious() {
            return true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(getLayoutRes(), container, false);
            if (tag != null) {
                // A later fragment under the same tag replaces the entry, and cachedView remembers
                // which view this fragment put in.
                viewCache.put(tag, view);
                cachedView = view;
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The entry goes only if it still holds this fragment's view, so a newer fragment
            // under the same tag keeps its view cached. It is removed in onDestroy, not
            // onDestroyView, so the view stays findable while the fragment is detached.
            if (tag != null && viewCache.get(tag) == cachedView)
                viewCache.remove(tag);
            cachedView = null;
        }
    }

    public static class SlideBuilder {
        public int background;
        public int backgroundDark;
        public int titleRes;
        /**
         * A slide may be swiped both ways unless the builder says otherwise.
         */
        public boolean allowBack = true;
        public boolean allowForward = true;
        public View.OnClickListener clickListener;
        public String tag;
        public SlideFragment fragment;
        public String fragmentTag;

        public final SlideBuilder background(int colorRes) {
            this.background = colorRes;
            return this;
        }

        public final SlideBuilder backgroundDark(int colorRes) {
            this.backgroundDark = colorRes;
            return this;
        }

        public final SlideBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The slide shows the given fragment with the given layout; the fragment is known under fragmentTag. */
        public final SlideBuilder fragment(int layoutRes, SlideFragment fragment, String fragmentTag) {
            // The fragment itself takes the layout and tag, so one fragment object given to two
            // builders ends with the last call's values.
            fragment.layoutRes = layoutRes;
            fragment.tag = fragmentTag;
            this.fragment = fragment;
            this.fragmentTag = fragmentTag;
            return this;
        }

        public final IntroSlide build() {
            // The fragment is the only required part; colours and title are left at 0 when not
            // set.
            if (fragment == null)
                throw new IllegalStateException("A slide needs a fragment");
            return new IntroSlide(this);
        }
    }
}
