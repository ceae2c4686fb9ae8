/*
 * Wizard step that shows the data policy in a WebView with a consent checkbox. bindView loads the
 * policy text and restores the checkbox. saveStep stores the checkbox and reports whether consent
 * was given. Both pick the preference key by the controller's alarmsSuspended flag, so they read
 * and write the same entry. requestPurchase only forwards a task name to the controller.
 */
package app.wizard;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

import java.io.IOException;

public class DataPolicyWizardStep extends WizardStepFragment {

    public static final int DEFAULT_RESULT = 0;
    public View rootView;

    @Override
    public final int getLayoutId() {
        return R.layout.wizard_01_datapolicy;
    }

    @Override
    public final boolean saveStep() {
        // rootView is assigned in bindView, so saveStep relies on bindView having run.
        final CheckBox showCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);

        // The box state is stored even when unchecked, so an unchecked box is remembered on the
        // next bind.
        PreferencesManager.init(getHostActivity()).putBoolean(EpgController.getOrCreateInstance(getHostActivity()).alarmsSuspended ? "data_policy_consent" : "data_policy_checked", showCheckBox.isChecked());

        if (!showCheckBox.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(R.string.need_datapolicy_title);
            builder.setMessage(R.string.need_datapolicy_msg);

            builder.setPositiveButton(R.string.ok, new NoOpClickListener());
            // Errors from showing the alert are swallowed so the checkbox result is still
            // returned.
            try {
                AlertDialog about = builder.create();
                about.show();
            } catch (Exception e) {
            }
        }

        return showCheckBox.isChecked();
    }

    @Override
    public final void bindView(final View rootView) {
        this.rootView = rootView;

        final WebView webView = (WebView) rootView.findViewById(R.id.webviewpolicy);

        webView.setBackgroundColor(EpgController.getOrCreateInstance(getHostActivity()).getThemeColor(getWizardActivity(), R.color.colorWizardBackground));

        // load text
        try {
            // only the controller lookups of this check remain, its result is not used
            if (!EpgController.getOrCreateInstance(getHostActivity()).dvbPlayer) {
                EpgController.getOrCreateInstance(getHostActivity());
            }

            // True when any of these four stored flags is set; the result is passed to
            // loadDataPolicy along with an inline style string.
            boolean anyFlagSet = PreferencesManager.init(null).getBoolean2("134E6916225CB52D17A88B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9", false)
                    || PreferencesManager.init(null).getBoolean2("774E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BBC", false)
                    || PreferencesManager.init(null).getBoolean2("564E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BB9", false)
                    || PreferencesManager.init(null).getBoolean2("777E6916225CB52D17A77B9D2C58AF65CC773271B44BB895A3F286FADD8A40611F60EB6278802A19880BBD421E440BBC", false);

            String content = EpgController.getOrCreateInstance(getHostActivity()).loadDataPolicy(getHostActivity(), "background-color:#2d5b81;color:#ffffff", anyFlagSet);

            // A null base URL with the text/html MIME type and UTF-8 renders the returned string
            // as a page.
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        } catch (IllegalStateException e) { // the controller wraps the IOException of reading the text
        }

        final CheckBox showCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);

        // Same key choice as saveStep; the box starts unchecked when nothing is stored.
        showCheckBox.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2(EpgController.getOrCreateInstance(getHostActivity()).alarmsSuspended ? "data_policy_consent" : "data_policy_checked", false));
    }

    @Override
    public final void requestPurchase() {
        // No payload is passed, only the PURCHASE_REQUESTED task name.
        EpgController.getOrCreateInstance(getHostActivity()).runTask(null, "PURCHASE_REQUESTED");
    }
}
