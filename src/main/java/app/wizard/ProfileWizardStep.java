/*
 * Wizard step that creates a new profile or edits the current one, in two phases. bindView picks
 * the profile id (for a new profile, one above the highest stored key and at least 2), clears
 * per-profile settings left under it, makes it active and fills the form. saveStep validates the
 * name and rewrites the comma-joined profile_list and profile_keys, kept as parallel lists, then
 * stores name, type and autoswitch. The activity's profileId and this class's rootView are static,
 * so both phases share them across instances.
 */
package app.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;

public class ProfileWizardStep extends WizardStepFragment {

    /**
     * Static, so saveStep reads the views of whichever instance was bound last.
     */
    public static View rootView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wizard_00_profile;
    }

    @Override
    public final boolean saveStep() {
        final EditText profileName = (EditText) rootView.findViewById(R.id.editTextWizardProfileName);
        final RadioButton radioButtonExternal = (RadioButton) rootView.findViewById(R.id.radioButtonProfileExternal);

        // When creating, a name already listed, compared after commas are stripped, is rejected;
        // editing skips this check, so the current name can be kept.
        if (getWizardActivity().newProfile && PreferencesManager.init(getHostActivity()).getProfileList(false).contains(profileName.getText().toString().replace(",", ""))) {
            EpgController.getOrCreateInstance(getHostActivity()).showAlert(R.string.profile_exists_title, getHostActivity(), R.string.profile_exists_msg);
            return false;
        }

        // Commas are stripped because the lists are stored comma-joined; a name made only of
        // commas counts as empty.
        if (profileName.getText().toString().replace(",", "").length() <= 0) {
            EpgController.getOrCreateInstance(getHostActivity()).showAlert(R.string.profile_empty_title, getHostActivity(), R.string.profile_empty_msg);
            return false;
        }

        if (getWizardActivity().newProfile) {
            PreferencesManager prefs = PreferencesManager.init(getHostActivity());
            int profileId = getWizardActivity().profileId;
            String newName = profileName.getText().toString();
            ArrayList<String> profileList = prefs.getProfileList(false);
            // Key and name are appended together so the same index in both lists refers to one
            // profile.
            ArrayList<String> profileKeys = prefs.getProfileKeys();
            profileKeys.add("" + profileId);
            profileList.add(newName.replace(",", ""));
            // Joined with commas and no trailing separator, e.g. ["Default","Car"] gives
            // "Default,Car".
            StringBuilder listValue = new StringBuilder();
            StringBuilder keysValue = new StringBuilder();
            for (String entry : profileList) {
                if (listValue.length() == 0) {
                    listValue = new StringBuilder(entry);
                    continue;
                }
                listValue.append(",");
                listValue.append(entry);
            }
            for (String entry : profileKeys) {
                if (keysValue.length() == 0) {
                    keysValue = new StringBuilder(entry);
                    continue;
                }
                keysValue.append(",");
                keysValue.append(entry);
            }
            // commit writes synchronously, so both lists are stored before PROFILE_LIST_CHANGED is
            // started.
            SharedPreferences.Editor editor = PreferencesManager.getInstance().getEditor();
            editor.putString("profile_list", listValue.toString());
            editor.putString("profile_keys", keysValue.toString());
            editor.commit();
            EpgController.log("Profile saved: " + profileId + "/" + newName, false, false, false);
            EpgController.getOrCreateInstance(prefs.context).runTask(null, "PROFILE_LIST_CHANGED");
            // Cleared so that saving this step again takes the edit branch instead of appending
            // the profile twice.
            getWizardActivity().newProfile = false;
        } else {
            PreferencesManager prefs = PreferencesManager.init(getHostActivity());
            int profileId = getWizardActivity().profileId;
            String newName = profileName.getText().toString();
            ArrayList<String> profileList = prefs.getProfileList(false);
            ArrayList<String> profileKeys = prefs.getProfileKeys();
            StringBuilder listValue = new StringBuilder();
            StringBuilder keysValue = new StringBuilder();
            int index = 0;
            // The key's position picks the name to replace, e.g. keys ["0","2"] with id 2 rename
            // entry 1; if the id is absent no name changes, but both lists are still rewritten.
            for (String key : profileKeys) {
                if (key.equals("" + profileId)) {
                    profileList.set(index, newName.replace(",", ""));
                }
                index++;
            }
            for (String entry : profileList) {
                if (listValue.length() == 0) {
                    listValue = new StringBuilder(entry);
                    continue;
                }
                listValue.append(",");
                listValue.append(entry);
            }
            for (String entry : profileKeys) {
                if (keysValue.length() == 0) {
                    keysValue = new StringBuilder(entry);
                    continue;
                }
                keysValue.append(",");
                keysValue.append(entry);
            }
            SharedPreferences.Editor editor = PreferencesManager.getInstance().getEditor();
            editor.putString("profile_list", listValue.toString());
            editor.putString("profile_keys", keysValue.toString());
            editor.commit();
            EpgController.log("Profile saved changed: " + profileId + "/" + newName, false, false, false);
            EpgController.getOrCreateInstance(prefs.context).runTask(null, "PROFILE_LIST_CHANGED");
        }

        // Stored as typed, commas included; bindView reads it back under the same key.
        PreferencesManager.init(getHostActivity()).putString("profile_name", profileName.getText().toString());

        // The radio choice gives External or Other, and profile 0 is always stored as Default
        // whatever was selected.
        String profileType = "External";
        if (radioButtonExternal.isChecked()) {
            profileType = "External";
        } else {
            profileType = "Other";
        }
        if (getWizardActivity().profileId == 0) {
            profileType = "Default";
        }
        PreferencesManager.init(getHostActivity()).putString("profile_type", profileType);

        final CheckBox checkBoxAutoSwitch = (CheckBox) rootView.findViewById(R.id.checkBoxWizardAutoSwitch);

        // Autoswitch is written only for Other; for the other types the stored value stays as it
        // was.
        if ("Other".equals(profileType)) {
            PreferencesManager.init(getHostActivity()).putBoolean("autoswitch", checkBoxAutoSwitch.isChecked());
        }

        return true;
    }

    @Override
    public final void bindView(final View rootView) {
        // The title shows whether a profile is being created or edited.
        if (getWizardActivity().newProfile) {
            final TextView title = ((TextView) rootView.findViewById(R.id.mi_title));
            title.setText(getStepContext().getString(R.string.create_profile));
        } else {
            final TextView title = ((TextView) rootView.findViewById(R.id.mi_title));
            title.setText(getStepContext().getString(R.string.edit_profile));
        }

        // Assigns the static field through this, sharing the view with saveStep.
        this.rootView = rootView;

        // Turns on the controller's static debug flag every time this step is bound.
        EpgController.debugEnabled = true;

        final EditText profileName = (EditText) rootView.findViewById(R.id.editTextWizardProfileName);

        final RadioButton radioButtonExternal = (RadioButton) rootView.findViewById(R.id.radioButtonProfileExternal);
        final RadioButton radioButtonOther = (RadioButton) rootView.findViewById(R.id.radioButtonOtherReceiver);
        final CheckBox checkBoxAutoSwitch = (CheckBox) rootView.findViewById(R.id.checkBoxWizardAutoSwitch);

        if (getWizardActivity().newProfile) {
            // New profile: take the next free id and clear settings left under it
            int newprofileId = 1;
            PreferencesManager settings = PreferencesManager.init(getHostActivity());
            ArrayList<String> profKeys = settings.getProfileKeys();
            for (String profile : profKeys) {
                if (Integer.parseInt(profile) > newprofileId) {
                    newprofileId = Integer.parseInt(profile);
                }
            }
            newprofileId = newprofileId + 1;
            {
                SharedPreferences.Editor settingsEditor = PreferencesManager.getInstance().getEditor();

                // Each profile-aware key k is removed as k_<id>, e.g. k_4, so the new id starts
                // without values stored under it earlier.
                for (Object key : settings.profileAwareKeys) {
                    settingsEditor.remove((String) key + "_" + newprofileId);
                }
                settingsEditor.commit();
                // The static id is set first because setActiveProfileId reads it back through the
                // activity on the next line.
                WizardActivityMaterial.profileId = newprofileId;
                PreferencesManager.init(getHostActivity()).setActiveProfileId(getWizardActivity().profileId);
                checkBoxAutoSwitch.setChecked(false);
            }
        } else {
            // Editing activates the existing id and restores its autoswitch setting, unchecked by
            // default.
            PreferencesManager.init(getHostActivity()).setActiveProfileId(getWizardActivity().profileId);
            checkBoxAutoSwitch.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("autoswitch", false));
        }

        final TextView labelProfile = (TextView) rootView.findViewById(R.id.textViewProfileType);
        // Profile 0 shows its stored name or the default-profile string and hides the type choice
        // and the autoswitch box.
        if (getWizardActivity().profileId == 0) {
            profileName.setText(PreferencesManager.init(getHostActivity()).getString2("profile_name", getHostActivity().getString(R.string.default_profile)));
            profileName.setEnabled(true);

            radioButtonOther.setVisibility(View.GONE);
            radioButtonExternal.setVisibility(View.GONE);
            labelProfile.setVisibility(View.GONE);
            checkBoxAutoSwitch.setVisibility(View.GONE);
        } else {
            // Other profiles start with an empty name when none is stored, and they show the type
            // choice.
            profileName.setText(PreferencesManager.init(getHostActivity()).getString2("profile_name", ""));
            profileName.setEnabled(true);
            radioButtonOther.setVisibility(View.VISIBLE);
            radioButtonExternal.setVisibility(View.VISIBLE);
            labelProfile.setVisibility(View.VISIBLE);
        }

        // Any stored type but Other, including Default or none, selects External; the visibility
        // is set here explicitly because the listeners are only attached below.
        if ("Other".equals(PreferencesManager.init(getHostActivity()).getString2("profile_type", "External"))) {
            radioButtonOther.setChecked(true);
            checkBoxAutoSwitch.setVisibility(View.VISIBLE);
        } else {
            radioButtonExternal.setChecked(true);
            checkBoxAutoSwitch.setVisibility(View.GONE);
        }

        // From here on, switching the radio shows the autoswitch box for Other and hides it for
        // External.
        radioButtonOther.setOnCheckedChangeListener(new ShowWhenChecked(checkBoxAutoSwitch));
        radioButtonExternal.setOnCheckedChangeListener(new HideWhenChecked(checkBoxAutoSwitch));

        getWizardActivity().hideKeyboard();
    }
}
