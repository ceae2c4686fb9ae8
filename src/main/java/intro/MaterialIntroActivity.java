package intro;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;
import com.heinrichreimersoftware.materialintro.view.InkPageIndicator;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

import pages.IntroPage;
import pages.IntroPageManager;
import slides.IntroSlide;

/**
 * The app's intro activity (its fork of material-intro's IntroActivity): a pager of slides with a back button,
 * a page indicator, a call-to-action button and a next button.
 */
public class MaterialIntroActivity extends AppCompatActivity {

    /**
     * Past the last slide the next button does nothing in this mode, and it is hidden there.
     */
    public static final int NAV_MODE_NEXT = 1;
    /** The next button goes forward and, on the last slide, finishes the intro. */
    public static final int NAV_MODE_NEXT_FINISH = 2;
    /**
     * The back button dismisses the intro with RESULT_CANCELED instead of going back a slide.
     */
    public static final int BACK_MODE_SKIP = 0;
    public static final int BACK_MODE_BACK = 1;

    public FadeableViewPager pager;
    public IntroPageManager pageManager;
    public ImageButton backButton;
    public ImageButton nextButton;
    public TextSwitcher ctaButton;

    public int titleRes = 0;
    public int subtitleRes = 0;
    public int navMode = NAV_MODE_NEXT_FINISH;
    public int backMode = BACK_MODE_BACK;

    /** Set once the first slide's buttons have been set up. */
    public boolean started = false;

    /**
     * Called before setResult(RESULT_OK) and finish(); null means nothing is told.
     */
    public OnFinishedCallback finishCallback = null;
    public final List<OnDismissedCallback> dismissCallbacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slides' fragments are made anew from the page model on every start: fragments restored from a
        // saved state would not be the ones the pages hold.
        super.onCreate(null);
        setContentView(R.layout.mi_activity_intro);

        pager = findViewById(R.id.mi_pager);
        pageManager = new IntroPageManager(getSupportFragmentManager());
        pager.setAdapter(pageManager);

        InkPageIndicator indicator = findViewById(R.id.mi_pager_indicator);
        if (indicator != null)
            indicator.setViewPager(pager);

        backButton = findViewById(R.id.mi_button_back);
        nextButton = findViewById(R.id.mi_button_next);
        ctaButton = findViewById(R.id.mi_button_cta);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });
        if (ctaButton != null) {
            View.OnClickListener ctaListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntroSlide slide = currentSlide();
                    if (slide != null && slide.clickListener != null)
                        slide.clickListener.onClick(v);
                }
            };
            // A TextSwitcher shows one child at a time, so every child needs the listener. The
            // slide is looked up on each click, so the listener follows page changes.
            for (int i = 0; i < ctaButton.getChildCount(); i++)
                ctaButton.getChildAt(i).setOnClickListener(ctaListener);
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNavigation();
                updateStepUi();
            }
        });
        // Swiping stays off until updateStepUi applies the current slide's allowBack and
        // allowForward.
        disableSwipe();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first set-up runs once, and only when there is at least one page. Later onStart
        // calls skip it.
        if (!started && pageManager.getCount() > 0) {
            started = true;
            updateToolbar();
            updateNavigation();
            updateStepUi();
        }
    }

    public IntroPage getPage(int position) {
        return pageManager.pages.get(position);
    }

    private IntroSlide currentSlide() {
        if (pager == null || pageManager.getCount() == 0)
            return null;
        // Clamped to the last page, so a pager position past the end of the list still finds a
        // page.
        IntroPage page = pageManager.pages.get(Math.min(pager.getCurrentItem(), pageManager.getCount() - 1));
        // Pages that are not IntroSlides have no colours or call-to-action, so they give null.
        return page instanceof IntroSlide ? (IntroSlide) page : null;
    }

    public void nextSlide() {
        // Past the last slide, NAV_MODE_NEXT_FINISH finishes with RESULT_OK and NAV_MODE_NEXT does
        // nothing.
        int next = pager.getCurrentItem() + 1;
        if (next < pageManager.getCount()) {
            pager.setCurrentItem(next, true);
        } else if (navMode == NAV_MODE_NEXT_FINISH) {
            if (finishCallback != null)
                finishCallback.onFinished();
            setResult(RESULT_OK);
            finish();
        }
    }

    public void previousSlide() {
        int previous = pager.getCurrentItem() - 1;
        if (previous >= 0)
            pager.setCurrentItem(previous, true);
    }

    /** The back button: the slide may handle it itself, else the intro goes back a slide (or is skipped). */
    private void goBack() {
        IntroSlide slide = currentSlide();
        // onPrevious returning false means the slide's fragment took the back press itself.
        if (slide != null && !slide.slideFragment.onPrevious())
            return;
        if (backMode == BACK_MODE_SKIP) {
            dismiss();
        } else {
            previousSlide();
        }
    }

    private void dismiss() {
        // Walks a copy of the list, so a callback may add or remove callbacks while they are told.
        for (OnDismissedCallback callback : new ArrayList<>(dismissCallbacks))
            callback.onDismissed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key goes back a slide after the first page. On the first page it
        // dismisses, even in BACK_MODE_BACK.
        if (pager != null && pager.getCurrentItem() > 0)
            goBack();
        else
            dismiss();
    }

    public void disableSwipe() {
        pager.setSwipeLeftEnabled(false);
        pager.setSwipeRightEnabled(false);
    }

    /** Shows titleRes and subtitleRes as the activity's title. */
    public void updateToolbar() {
        if (titleRes != 0)
            setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setSubtitle(subtitleRes != 0 ? getString(subtitleRes) : null);
    }

    /** Shows the back and next buttons as backMode and navMode say for the current slide. */
    public void updateNavigation() {
        int position = pager.getCurrentItem();
        // With no pages (count 0), position 0 counts as the last slide.
        boolean last = position >= pageManager.getCount() - 1;
        if (backMode == BACK_MODE_BACK) {
            // INVISIBLE rather than GONE keeps the button's space, so the other buttons don't
            // shift on the first slide.
            backButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        // On the last slide the next button stays only if it finishes the intro.
        nextButton.setVisibility(!last || navMode == NAV_MODE_NEXT_FINISH ? View.VISIBLE : View.INVISIBLE);
    }

    /** Applies the current slide's colours, swipe permissions and call-to-action button. */
    public void updateStepUi() {
        IntroSlide slide = currentSlide();
        if (slide == null)
            return;
        View frame = findViewById(R.id.mi_frame);
        // A colour resource of 0 means the slide keeps the current colour.
        if (frame != null && slide.background != 0)
            frame.setBackgroundColor(ContextCompat.getColor(this, slide.background));
        if (slide.backgroundDark != 0)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.backgroundDark));
        if (!slide.allowBack && !slide.allowForward) {
            disableSwipe();
        } else {
            // A left swipe moves forward and a right swipe moves back.
            pager.setSwipeLeftEnabled(slide.allowForward);
            pager.setSwipeRightEnabled(slide.allowBack);
        }
        if (ctaButton != null)
            ctaButton.setVisibility(slide.clickListener != null ? View.VISIBLE : View.GONE);
    }
}
