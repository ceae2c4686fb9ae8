/*
 * Runs a setup wizard on top of MaterialIntroActivity. onCreate picks a page set from the
 * launching intent's extras, builds one IntroSlide per PageItem and registers for EpgController
 * property events. The static currentPage index is shared by the pager listener, the navigation
 * overrides, showPage and propertyChange, and it indexes both slideSource's page list and the
 * pager's pages, so both lists must keep the same order. Moving forward asks the current step's
 * canAdvance, moving back calls its onLeave, and showing a page calls its onShow and refreshes the
 * toolbar. showDataUpdateDialog runs DataUpdateTask behind a modal dialog, and startUpdate then
 * starts BackgroundService, opens MainActivity and finishes the wizard.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextSwitcher;

import androidx.viewpager.widget.ViewPager;

import app.core.EpgController;
import app.dialogs.ImportProgressDialog;
import app.prefs.FtpSettingsPageSet;
import app.prefs.MainSettingsPageSet;
import app.prefs.PiconSettingsPageSet;
import app.prefs.PreferencesManager;
import app.prefs.ProfileSettingsPageSet;
import app.prefs.SetupWizardPages;
import app.prefs.StreamingSettingsPageSet;

import slides.IntroSlide;
import slides.IntroSlide.SlideBuilder;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Objects;

import intro.MaterialIntroActivity;
import intro.OnDismissedCallback;
import intro.OnFinishedCallback;

import pages.IntroPage;
import pages.IntroPageManager;

import tooltip.StringResTooltip;

import app.wizard.PageItem;
import app.wizard.PageSetBase;

public class WizardActivityMaterial
        extends MaterialIntroActivity
        implements PropertyChangeListener {

    /**
     * Set from the "ProfileID" extra, defaulting to -1 when extras exist without it; with no
     * extras at all the static keeps its previous value.
     */
    public static int profileId = -1;

    /**
     * Assigned together with newProfileMode from the "NewProfile" extra, and both reset to false
     * when the intent has no extras.
     */
    public static boolean newProfile = false;

    /**
     * Page set chosen in onCreate; showPage, onResume, nextSlide and previousSlide index its page
     * list with currentPage.
     */
    public static PageSetBase slideSource = null;

    public static boolean newProfileMode = false;

    /**
     * Static, so it outlives one activity instance; onCreate resets it to 0, and getPage and the
     * pager listener clamp negative values to 0.
     */
    public static int currentPage = 0;

    /**
     * Weak reference so static access through getInstance does not keep a destroyed activity
     * alive.
     */
    public static WeakReference<WizardActivityMaterial> instance = null;


    /**
     * Data Updater that runs in background and updates all needed data files
     */
    public final static class DataUpdateTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Receives startUpdate once the background work is done.
         */
        public final WizardActivityMaterial wizard;
        public final Activity activity;
        /**
         * Dismissed in onPostExecute; held as DialogInterface since only dismiss is needed.
         */
        public final DialogInterface dialog;

        public DataUpdateTask(Activity activ, WizardActivityMaterial wizard, ImportProgressDialog dialog) {
            this.wizard = wizard;
            this.activity = activ;
            this.dialog = dialog;
        }

        /**
         * Marks setup complete in the main preferences and, when present, in noBackupPrefs, sets
         * the "v350" flag, rebuilds picons, fills a default movie directory and optionally
         * refreshes movie locations.
         */
        @Override
        public final Boolean doInBackground(String... params) {


            PreferencesManager.init(this.activity).putBoolean("setup_complete", true);
            if (PreferencesManager.init(this.activity).noBackupPrefs != null) {
                SharedPreferences.Editor editor = PreferencesManager.init(this.activity).noBackupPrefs.edit();
                editor.putBoolean("setup_complete", true);
                // commit writes synchronously, which is acceptable here because this runs off the
                // UI thread.
                editor.commit();
            }

            // Fire one time events
            PreferencesManager.init(this.activity).putBoolean("v350", true);

            // Clear picons
            EpgController.getOrCreateInstance(activity).deletePicons();
            // Picons are deleted first, then database caches cleared, then picons loaded again, so
            // the reload starts from an empty set.
            EpgController.getOrCreateInstance(activity).clearDatabaseCaches();
            EpgController.getOrCreateInstance(activity).loadPicons();


            String recordingDir;

            // Only an empty stored movie directory is filled; getMovieLocation is given
            // "/media/hdd/movie" and its return value is stored.
            if (PreferencesManager.getInstance().getString2("edittext_movie_dir", "").length() == 0) {
                recordingDir = EpgController.getOrCreateInstance(activity).getMovieLocation("/media/hdd/movie");
                PreferencesManager.getInstance().putString("edittext_movie_dir", recordingDir);
            }

            // Defaults to true, so movie locations refresh unless the flag was stored false, as
            // PiconMode does in onCreate.
            if (PreferencesManager.init(activity).getBoolean2("DATAUPDATE_CONTENT_MOVIES", true))
                EpgController.getOrCreateInstance(activity).updateAllMovieLocations(false);

            // The result is null and onPostExecute never reads it.
            return null;
        }

        @Override
        public final void onPostExecute(Boolean value) {
            // The dialog may already be gone, so a failing dismiss is ignored and startUpdate
            // still runs.
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                // Dialog could be already closed
            }

            this.wizard.startUpdate();
        }
    }

    /**
     * Starts BackgroundService with update extras, then replaces the wizard with MainActivity;
     * finish removes the wizard from the back stack.
     */
    void startUpdate() {
        EpgController.log("Start data update", false, false, false);

        final Intent backgroundIntent = new Intent(this.getApplicationContext(), BackgroundService.class);
        // Stored as the string "true", not a boolean, so the reader must use getString.
        backgroundIntent.putExtra("AUTO_UPDATE", "true");
        backgroundIntent.putExtra("NO_MOVIES_UPDATE", true);
        backgroundIntent.putExtra("UPDATE_PICONS_FIRSTBQ", false);

        EpgController.getOrCreateInstance(this).startServiceSafe(this, backgroundIntent);

        final Intent intent = new Intent(WizardActivityMaterial.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Shows a non-cancelable dialog so the user cannot leave or touch outside while DataUpdateTask
     * runs; any exception during setup is swallowed, and debug logging is switched off either way.
     */
    public final void showDataUpdateDialog() {
        try {
            final ImportProgressDialog pd = new ImportProgressDialog(this, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            pd.setTitle(this.getString(R.string.please_wait));
            pd.setMessage(this.getString(R.string.starting_dataupdate));
            pd.setIndeterminate(false);

            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();

            // Runs on EpgController's thread pool rather than AsyncTask's default serial executor.
            new DataUpdateTask(this, this, pd).executeOnExecutor(EpgController.getOrCreateInstance(this).getThreadPool());

            // Called right after the task starts, so the permission check and the background work
            // run at the same time.
            EpgController.getOrCreateInstance(this).checkStoragePermission(this);

        } catch (Exception ice) {
        }

        EpgController.debugEnabled = false;
    }

    /**
     * Default page set when no mode extra is given; not final, so subclasses can supply another
     * set, as createDefaultSlideSource allows for profile mode.
     */
    public PageSetBase createSlideSource() {
        if (EpgController.getOrCreateInstance(this).isVersionB())
            return new MainSettingsPageSet();
        else
            return new SetupWizardPages();
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view nothing
     * happens, and failures are ignored.
     */
    public final void hideKeyboard() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }


    /**
     * False when the intent or its extras are missing, or the "ProfileMode" extra is absent.
     */
    public boolean isProfileMode() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            return getIntent().getExtras().getBoolean("ProfileMode", false);
        }
        return false;
    }


    /**
     * Checked first in onCreate, so stream mode wins over every other mode extra.
     */
    public final boolean isStreamMode() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            return getIntent().getExtras().getBoolean("StreamMode", false);
        }
        return false;
    }

    /**
     * Unlike nextSlide, skips canAdvance and does not move currentPage itself; the second flag
     * write uses whatever currentPage holds after super.nextSlide returns.
     */
    public final void advanceSlide() {
        ((IntroSlide) this.getPage(currentPage)).movingForward = true;
        super.nextSlide();
        ((IntroSlide) this.getPage(currentPage)).movingBackward = false;
    }

    /**
     * Unlike previousSlide, does not call the step's onLeave or change currentPage itself.
     */
    public final void retreatSlide() {
        ((IntroSlide) this.getPage(currentPage)).movingBackward = true;
        super.previousSlide();
        ((IntroSlide) this.getPage(currentPage)).movingForward = false;
    }


    /**
     * With no view given, falls back to the view cached under the step's class name, and onShow
     * runs only when some view was found; it then sets the toolbar title and subtitle, navigation
     * modes and a visible back button with tooltip, and installs no-op finish and dismiss
     * callbacks.
     */
    public final void showPage(View fragmentView) {
        PageItem currentPageItem = slideSource.getPages().get(currentPage);
        if (fragmentView == null) {
            // The cache key is the step class's toString, the same string onCreate uses as slide
            // tag, so pages sharing a step class share one cache entry.
            if (IntroSlide.SlideFragment.viewCache.get(slideSource.getPages().get(currentPage).getStep().getClass().toString()) != null)
                fragmentView = IntroSlide.SlideFragment.viewCache.get(slideSource.getPages().get(currentPage).getStep().getClass().toString());
        }
        if (fragmentView != null && currentPageItem.getStep() != null)
            currentPageItem.getStep().onShow(fragmentView);

        // updateToolbar runs after the title and again after the subtitle, so each value is
        // applied as soon as it is set.
        this.titleRes = currentPageItem.titleRes;
        this.updateToolbar();
        this.navMode = 2;

        this.subtitleRes = currentPageItem.subtitleRes;
        this.updateToolbar();

        this.backButton.setVisibility(View.VISIBLE);
        this.backMode = 1;

        backButton.setOnLongClickListener(new StringResTooltip(R.string.mi_content_description_back));

        updateNavigation();
        updateStepUi();

        this.finishCallback = new OnFinishedCallback() {
        };

        this.dismissCallbacks.add(new OnDismissedCallback() {
            @Override
            public void onDismissed() {
            }
        });
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Objects.toString(data);

        // Request code 3 with RESULT_OK and a data Uri opens EpgController's import/export dialog,
        // passing MainActivity as the target class; any other result is ignored.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    EpgController.getOrCreateInstance(this.getInstance()).showImportExportDialog(this.getInstance(), false, uri, MainActivity.class);
                }
            }
        }
    }


    /**
     * @see android.app.Activity#onCreate (android.os.Bundle)
     */
    @Override
    public final void onCreate(Bundle b) {
        // Static state is reset before super.onCreate so a new wizard starts on the first page and
        // getInstance points to this activity.
        currentPage = 0;
        instance = new WeakReference<>(this);

        started = false;

        super.onCreate(b);
        EpgController manager = EpgController.getOrCreateInstance(this);
        manager.applyStatusBarColor(this, manager.getThemeColor(R.attr.color_background_main));

        // Routes the WIZARD_* events into propertyChange; onDestroy removes the listener again.
        EpgController.getOrCreateInstance(this).addPropertyListener(this);


        // Notification channels exist only from API 26, so older devices skip this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            EpgController.getOrCreateInstance(this).initNotificationChannels(this);
        }

        boolean profileMode = this.isProfileMode();
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            newProfile = this.newProfileMode = this.getIntent().getExtras().getBoolean("NewProfile", false);
            profileId = this.getIntent().getExtras().getInt("ProfileID", -1);
        } else {
            newProfile = false;
            newProfileMode = false;
        }

        // Mode precedence is StreamMode, FTPMode, PiconMode, ProfileMode, then the default; an
        // intent with both FTPMode and PiconMode true gets FtpSettingsPageSet.
        if (this.isStreamMode()) {
            slideSource = new StreamingSettingsPageSet();
        } else if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("FTPMode", false)) {
            slideSource = new FtpSettingsPageSet();
        } else if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("PiconMode", false)) {
            slideSource = new PiconSettingsPageSet();
            // Disable movie update for picon reload
            PreferencesManager.init(this).putBoolean("DATAUPDATE_CONTENT_MOVIES", false);
        } else if (profileMode) {
            slideSource = this.createDefaultSlideSource();
        } else {
            slideSource = this.createSlideSource();
        }

        // On recreation the page set restores its model from the "model" bundle; a failure leaves
        // the freshly built set.
        if (b != null) {
            try {
                slideSource.restoreState(b.getBundle("model"));
            } catch (Exception e) {
            }
        }

        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // nothing to do
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // nothing to do               
            }

            // Clamps the selected index to at least 0 and shows it; the fragment view may be null,
            // in which case showPage uses its cache.
            @Override
            public void onPageSelected(int page) {
                currentPage = page;
                if (currentPage < 0)
                    currentPage = 0;
                showPage(getPage(page).getFragment().getView());
            }
        };
        pager.addOnPageChangeListener(pageListener);


        // Existing pages are cleared first so recreation does not add every slide twice.
        IntroPageManager pageManager = this.pageManager;
        if (!pageManager.pages.isEmpty()) {
            pageManager.pages.clear();
        }

        for (PageItem item : slideSource.getPages()) {
            SlideBuilder builder = new SlideBuilder();

            builder = builder.background(R.color.colorPrimaryCustomGrey);
            builder = builder.backgroundDark(R.color.colorPrimaryDarkCustomGrey);
            builder.titleRes = item.titleRes;

            builder.allowBack = false;
            builder.allowForward = false;
            // Each slide's action button delegates to its own PageItem, captured per loop
            // iteration.
            builder.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    item.onAction();
                }
            };
            // Tag and fragment tag are both the step class name, the key showPage's cache lookup
            // and propertyChange's tag comparison rely on.
            builder = builder.tag(item.getStep().getClass().toString());


            SlideBuilder slideBuilder = builder.fragment(item.getStep().getLayoutRes(), item.getStep(), item.getStep().getClass().toString());
            IntroSlide currentSlide = slideBuilder.build();

            pageManager.addPage(currentSlide);

            // Gives the step a reference back to the slide built for it.
            item.getStep().slide = currentSlide;
        }
    }


    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public final void onDestroy() {
        // Mirrors the registration in onCreate so EpgController stops calling this activity after
        // it is destroyed.
        EpgController.getOrCreateInstance(this).removePropertyChangeListener(this);
        EpgController.debugEnabled = false;
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public final void onResume() {
        // Re-runs onShow for the current step when its fragment has a view, without going through
        // showPage, so the toolbar is not refreshed here.
        super.onResume();
        PageItem currentPageItem = slideSource.getPages().get(currentPage);
        View fragmentView = this.getPage(currentPage).getFragment().getView();
        if (fragmentView != null && currentPageItem.getStep() != null)
            currentPageItem.getStep().onShow(fragmentView);
    }


    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // The new value is the created SlideFragment; up to three showPage calls can run for one
        // event: on page 0 unconditionally, when it is the current page's fragment, and when the
        // current slide's fragment matches its tag.
        if ("WIZARD_FRAGMENT_CREATED".equals(propertyChangeEvent.getPropertyName())) {
            if (currentPage == 0)
                showPage(this.getPage(0).getFragment().getView());

            if (propertyChangeEvent.getNewValue().equals(this.getPage(currentPage).getFragment())) {

                showPage(this.getPage(currentPage).getFragment().getView());
            }
            int i = 0;
            // The loop variable shadows the static currentPage, so the static is named through the
            // class; only the slide at the current index is compared.
            for (IntroPage currentPage : this.pageManager.pages) {
                if (i == WizardActivityMaterial.currentPage) {
                    if (((IntroSlide) currentPage).fragment.equals(((IntroSlide.SlideFragment) propertyChangeEvent.getNewValue()).tag)) {
                        showPage(currentPage.getFragment().getView());
                    }
                }
                i++;
            }
        } else if ("WIZARD_CHANGE_BUTTON_TITLE".equals(propertyChangeEvent.getPropertyName())) {
            // Events may come from any thread, so the button is changed on the UI thread; every
            // Button child of the TextSwitcher gets the new text.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextSwitcher btn = findViewById(R.id.mi_button_cta);
                    for (int i = 0; i < btn.getChildCount(); i++) {
                        View child = btn.getChildAt(i);
                        if (child instanceof Button) {
                            ((Button) child).setText((String) propertyChangeEvent.getNewValue());
                        }
                    }
                }
            });
        } else if ("WIZARD_CHANGE_BUTTON_STATE".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextSwitcher btn = findViewById(R.id.mi_button_cta);
                    for (int i = 0; i < btn.getChildCount(); i++) {
                        View child = btn.getChildAt(i);
                        if (child instanceof Button) {
                            // The new value is unboxed to boolean; a value of another type throws
                            // ClassCastException, which is not caught here.
                            child.setEnabled((boolean) propertyChangeEvent.getNewValue());
                        }
                    }
                }
            });
        } else if ("WIZARD_CHANGE_BUTTON_VISIBILITY".equals(propertyChangeEvent.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only this handler catches exceptions, since the view may be gone; true shows
                    // the buttons, false removes them from layout.
                    try {
                        TextSwitcher btn = findViewById(R.id.mi_button_cta);
                        for (int i = 0; i < btn.getChildCount(); i++) {
                            View child = btn.getChildAt(i);
                            if (child instanceof Button) {
                                if ((boolean) propertyChangeEvent.getNewValue()) {
                                    child.setVisibility(View.VISIBLE);
                                } else {
                                    child.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Fragment maybe already closed
                    }
                }
            });
        }
    }

    /**
     * The language is applied to the base context before super, so this activity's resources use
     * the chosen locale.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        Context ctx = EpgController.applyLanguage(newBase);
        super.attachBaseContext(ctx);
    }


    public PageSetBase createDefaultSlideSource() {
        return new ProfileSettingsPageSet();
    }

    /**
     * Negative indices fall back to page 0; the upper bound is not checked.
     */
    @Override
    public final IntroPage getPage(int currentPage) {
        if (currentPage >= 0)
            return super.getPage(currentPage);
        else
            return super.getPage(0);
    }

    /**
     * Both swipe directions are turned off so pages change only through the navigation calls;
     * nothing happens if the pager view is missing.
     */
    @Override
    public final void disableSwipe() {
        FadeableViewPager pager = findViewById(R.id.mi_pager);
        if (pager != null) {
            pager.setSwipeLeftEnabled(false);
            pager.setSwipeRightEnabled(false);
        }

    }


    /**
     * Exceptions are logged rather than thrown, and the keyboard is hidden before the step decides
     * whether to advance.
     */
    @Override
    public final void nextSlide() {
        try {
            hideKeyboard();
            PageItem currentPageItem = slideSource.getPages().get(currentPage);
            ImageButton nextBtn = findViewById(R.id.mi_button_next);

            boolean canAdvance = true;
            // A page without a step can always advance.
            if (currentPageItem.getStep() != null) {
                canAdvance = currentPageItem.getStep().canAdvance();
            }
            if (canAdvance) {

                ((IntroSlide) this.getPage(currentPage++)).movingForward = true;

                // currentPage was post-incremented above: on page 2 the flag goes to slide 2 and
                // currentPage becomes 3 before super.nextSlide; the pager listener then sets it
                // again from the selected page.
                super.nextSlide();
            }
            ((IntroSlide) this.getPage(currentPage)).movingBackward = false;
        } catch (Exception e) {
            EpgController.logException("Exception in nextSlide", e);
        }
    }

    /**
     * The keyboard is hidden and the step's onLeave runs before currentPage is decremented; on the
     * first page it stays 0.
     */
    @Override
    public final void previousSlide() {


        try {
            ((IntroSlide) this.getPage(currentPage)).movingBackward = true;

            hideKeyboard();
            PageItem currentPageItem = slideSource.getPages().get(currentPage);
            if (currentPageItem.getStep() != null)
                currentPageItem.getStep().onLeave();
            currentPage--;
            if (currentPage < 0)
                currentPage = 0;

            super.previousSlide();

            ((IntroSlide) this.getPage(currentPage)).movingForward = false;


        } catch (Exception e) {
            EpgController.logException("Exception in previousSlide", e);
        }
    }


    /**
     * Returns null when no wizard has been created yet or its instance has been garbage-collected.
     */
    static public WizardActivityMaterial getInstance() {
        if (instance != null)
            return instance.get();
        else
            return null;
    }

}
