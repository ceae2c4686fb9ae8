package app.wizard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.core.EpgController;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import slides.IntroSlide;

/**
 * The base of the setup wizard's pages (steps). The wizard asks a step for its layout ({@link #getLayoutRes()}),
 * hands it its view when it is shown ({@link #onShow(View)}), asks it to save its settings before going forward
 * ({@link #canAdvance()}), tells it when it is left backwards ({@link #onLeave()}) and passes it the clicks of its
 * action button ({@link PageItem#onAction()}). The pages override these under the names below, each one of a kind.
 */
public class WizardStepFragment extends IntroSlide.SlideFragment {

    /** The slide that shows this step. */
    public IntroSlide slide;

    /** The page of the page set this step belongs to. */
    public PageItem pageItem;

    public WizardStepFragment() {
        // Class.toString adds a prefix, so the tag reads like "class
        // app.wizard.WizardStepFragment".
        tag = getClass().toString();
    }

    // The running wizard

    public static AppCompatActivity getActivityInstance() {
        // All activity, context and resource getters below return the running wizard's instance,
        // not this fragment's getActivity().
        return WizardActivityMaterial.getInstance();
    }

    public static AppCompatActivity getCurrentActivity() {
        return getActivityInstance();
    }

    public static AppCompatActivity getHostActivity() {
        return getActivityInstance();
    }

    public static AppCompatActivity getAppActivity() {
        return getActivityInstance();
    }

    public static WizardActivityMaterial getWizardActivity() {
        return WizardActivityMaterial.getInstance();
    }

    public static WizardActivityMaterial getWizard() {
        return getWizardActivity();
    }

    public final Context getStepContext() {
        return getActivityInstance();
    }

    public final Context getHostContext() {
        return getActivityInstance();
    }

    public final Resources getStepResources() {
        return getActivityInstance().getResources();
    }

    public final Resources getWizardResources() {
        return getStepResources();
    }

    /** The width of the window, in pixels. */
    public final int getScreenWidth() {
        return getStepResources().getDisplayMetrics().widthPixels;
    }

    public final int getWindowWidth() {
        return getScreenWidth();
    }

    public final int getAvailableWidth() {
        return getScreenWidth();
    }

    // The step's layout

    @Override
    public int getLayoutRes() {
        // The chain ends at layoutRes. The first link a subclass overrides decides what
        // getLayoutRes returns, and any later override in the chain is no longer reached.
        return getLayoutId();
    }

    public int getLayoutId() {
        return getLayoutResId();
    }

    public int getLayoutResId() {
        return getLayoutResource();
    }

    public int getLayoutResource() {
        return layoutRes;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the controller the step's view exists, passing this step with
        // WIZARD_FRAGMENT_CREATED.
        EpgController.getOrCreateInstance(getActivity()).runTask(this, "WIZARD_FRAGMENT_CREATED");
    }

    // Showing the step

    /** The step is shown with the given view: the view is bound, and the action button set as the page has it. */
    public void onShow(View view) {
        bindView(view);
        // A step not made through PageItem.getStep has no pageItem, and then the button is left as
        // it is.
        if (pageItem != null) {
            EpgController controller = EpgController.getOrCreateInstance(getHostActivity());
            // The button is shown only when the page is required and has a label; actionRes 0
            // hides it.
            boolean actionShown = pageItem.required && pageItem.actionRes != 0;
            // The title is sent only when the button is shown, so a hidden button keeps its last
            // title.
            if (actionShown)
                controller.runTask(getHostActivity().getString(pageItem.actionRes), "WIZARD_CHANGE_BUTTON_TITLE");
            controller.runTask(actionShown, "WIZARD_CHANGE_BUTTON_VISIBILITY");
        }
    }

    public void bindView(View view) {
        // This chain ends in onShowPage2, which does nothing, so a step that overrides none of its
        // links only sets the button.
        initView(view);
    }

    public void initView(View view) {
        initViews(view);
    }

    public void initViews(View view) {
        setupView(view);
    }

    public void setupView(View view) {
        onViewAttached(view);
    }

    public void onViewAttached(View view) {
        onShowPage2(view);
    }

    public void onShowPage2(View view) {
    }

    // Going forward: the step saves its settings; false keeps the wizard on the step (or the step moves on itself)

    public boolean canAdvance() {
        // This chain ends in validateSelection, true by default, so a step that overrides none of
        // its links always lets the wizard go forward.
        return saveStep();
    }

    public boolean saveStep() {
        return saveSettings();
    }

    public boolean saveSettings() {
        return onSaveSettings();
    }

    public boolean onSaveSettings() {
        return saveFtpSettings();
    }

    public boolean saveFtpSettings() {
        return onNextPressed();
    }

    public boolean onNextPressed() {
        return onNext();
    }

    public boolean onNext() {
        return validateSelection();
    }

    public boolean validateSelection() {
        return true;
    }

    // Going back: the step stops what it runs

    public boolean onLeave() {
        // The chain returns true unless a step overrides one of its links.
        return cancelWizard();
    }

    public boolean cancelWizard() {
        return onAllowLeave();
    }

    public boolean onAllowLeave() {
        return true;
    }

    // The page's action button

    public void startSearch() {
        // This chain ends in requestPurchase, which is empty, so a page whose step overrides none
        // of its links does nothing on a click.
        createBackupFile();
    }

    public void createBackupFile() {
        onSecondaryAction();
    }

    public void onSecondaryAction() {
        requestPurchase();
    }

    public void requestPurchase() {
    }
}
