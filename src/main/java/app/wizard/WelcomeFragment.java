/*
 * First wizard step: it shows the welcome title and lets the user choose the app language.
 * setupView resets to the first profile, selects the spinner entry for the stored language and
 * installs a listener. On a different choice, that listener stores the new language with a
 * matching time format and restarts MainActivity. createBackupFile, an override of the step base
 * class, launches the system document picker and leaves the chosen file to the activity's result
 * handling under request code 3. setupView also sets several preference flags each time the view
 * is built.
 */
package app.wizard;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

public class WelcomeFragment extends WizardStepFragment {
    public static final int initialStep = 0;

    @Override
    public final int getLayoutId() {
        return R.layout.wizard_01_welcome;
    }

    @Override
    public final void createBackupFile() {
        boolean playerLaunchTVFirst = EpgController.getOrCreateInstance(getActivity()).isPlayerLaunchTVFirst();
        String backupFileName;
        if (playerLaunchTVFirst) {
            backupFileName = "dreamPlayerBackup.bkp";
        } else {
            backupFileName = "dreamEPGBackup.bkp";
        }

        // ACTION_OPEN_DOCUMENT lets the user pick an existing openable file of any MIME type;
        // EXTRA_TITLE passes the suggested name along.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, backupFileName);

        // Open the file picker in the Downloads folder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // EXTRA_INITIAL_URI is only available from API 26, which is why the version check
            // guards it.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "");
        }

        // Request code 3 identifies this picker's result in the hosting activity's
        // onActivityResult.
        WizardStepFragment.getCurrentActivity().startActivityForResult(intent, 3);
    }

    @Override
    public final void setupView(View rootView) {
        // Sets EpgController.debugEnabled and makes profile index 0 active each time this view is
        // built.
        EpgController.debugEnabled = true;
        PreferencesManager.init(getCurrentActivity()).setActiveProfileByIndex(0);

        final Spinner languageSelection = (Spinner) rootView.findViewById(R.id.spinner_wizard_lang);

        final String languageId = PreferencesManager.init(getCurrentActivity()).getString2("language_id", "en");

        String title = getCurrentActivity().getString(R.string.welcome_to_dream_epg);
        if (EpgController.getInstance().isPlayerLaunchTVFirst())
            title = getCurrentActivity().getString(R.string.welcome_to_dream_player);

        TextView titleMsg = (TextView) rootView.findViewById(R.id.mi_title);
        // The title is the welcome text, or its player variant when isPlayerLaunchTVFirst is true,
        // directly followed by the app name.
        titleMsg.setText(new StringBuilder(title).append(getCurrentActivity().getString(R.string.app_name)).toString());
        try {
            // With more than two entries, the spinner order is de, en, fr, it, pt, pl, es, nl, ru,
            // sk, and an English or unknown code selects index 1. With two or fewer entries, only
            // German gets index 0 and everything else gets index 1. Any exception while selecting
            // is ignored.
            if (languageSelection.getCount() > 2) {
                if ("de".equals(languageId)) {
                    languageSelection.setSelection(0);
                } else if ("fr".equals(languageId)) {
                    languageSelection.setSelection(2);
                } else if ("it".equals(languageId)) {
                    languageSelection.setSelection(3);
                } else if ("pt".equals(languageId))  {
                    languageSelection.setSelection(4);
                } else if ("pl".equals(languageId)) {
                    languageSelection.setSelection(5);
                } else if ("es".equals(languageId)) {
                    languageSelection.setSelection(6);
                } else if ("nl".equals(languageId)) {
                    languageSelection.setSelection(7);
                } else if ("ru".equals(languageId)) {
                    languageSelection.setSelection(8);
                } else if ("sk".equals(languageId)) {
                    languageSelection.setSelection(9);
                } else {
                    languageSelection.setSelection(1);
                }
            } else {
                if ("de".equals(languageId)) {
                    languageSelection.setSelection(0);
                } else {
                    languageSelection.setSelection(1);
                }
            }
        } catch (Exception e) {
        }

        languageSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the position back to a code in the same order used above; position 0, or
                // any position beyond 9, yields de.
                String newLanguage = "de";
                if (position == 1) {
                    newLanguage = "en";
                } else if (position == 2) {
                    newLanguage = "fr";
                } else if (position == 3) {
                    newLanguage = "it";
                } else if (position == 4) {
                    newLanguage = "pt";
                } else if (position == 5) {
                    newLanguage = "pl";
                } else if (position == 6) {
                    newLanguage = "es";
                } else if (position == 7) {
                    newLanguage = "nl";
                } else if (position == 8) {
                    newLanguage = "ru";
                }
                else if (position == 9) {
                    newLanguage = "sk";
                }

                // Picking the stored language does nothing, so the selection set above does not by
                // itself cause a restart. Example: a stored "xx" selects index 1, which maps to
                // "en"; that differs, so en is stored and the activity restarts.
                if (newLanguage.equals(languageId))
                    return;

                WelcomeFragment.this.getClass();
                PreferencesManager.init(getCurrentActivity()).putString("language_id", newLanguage);
                // English is the only listed code that reaches the final else, so it stores
                // time_format 1; every other language stores 0.
                if ("de".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("it".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("fr".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("pt".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("pl".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("es".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("nl".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("ru".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else if ("sk".equals(newLanguage)) {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "0");
                } else {
                    WelcomeFragment.this.getClass();
                    PreferencesManager.init(getCurrentActivity()).putString("time_format", "1");
                }

                WelcomeFragment.this.getClass();
                // Restarts MainActivity only after both preferences are written, so the restarted
                // activity sees the new language and time format.
                EpgController.restartActivity(getCurrentActivity(), MainActivity.class);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        try {
            // Keeps the soft keyboard hidden when the step opens; any exception here is ignored.
            getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
        }

        // Only a non-free build checks whether the free package is installed and then records
        // demo_installed as true; nothing here sets it back to false.
        if (!EpgController.getOrCreateInstance(getCurrentActivity()).isFreeVersion())
            if (EpgController.getOrCreateInstance(getCurrentActivity()).isPackageInstalled("de.zenrotec.dreamepg.free"))
                PreferencesManager.init(getCurrentActivity()).putBoolean("demo_installed", true);

        // These flags are set to true on every pass through this method.
        PreferencesManager.getInstance().putBoolean("v6", true);
        PreferencesManager.getInstance().putBoolean("v7", true);
        PreferencesManager.getInstance().putBoolean("v74", true);
        PreferencesManager.getInstance().putBoolean("v8e", true);
        PreferencesManager.getInstance().putBoolean("duplicatefix", true);
    }
}
