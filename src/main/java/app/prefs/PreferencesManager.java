/*
 * Wraps the default SharedPreferences so that keys listed in profileAwareKeys are kept per
 * connection profile: with an active profile ID n other than 0, such a key k is read and written
 * as k_n, while profile 0 and every other key use k itself. init creates the single static
 * instance and loads the active ID from "active_profile"; getters and putters send keys through
 * getProfileKey, and every put commits at once. Profile IDs and names are two comma-separated
 * strings, "profile_keys" and "profile_list", matched by position.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ContentFragment;
import app.core.EpgController;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public final class PreferencesManager {
    public static PreferencesManager instance;
    public static SharedPreferences prefs;
    public static SharedPreferences noBackupPrefs;

    /**
     * Used to open the default preferences and to read string resources in getProfileList, so it
     * must be set before profile names are read.
     */
    public Context context;
    public int activeProfileId;
    /**
     * While true, getProfileList(true) leaves out the active marker; resetProfileFlag clears it,
     * and nothing in this class sets it.
     */
    public boolean profileFlag;

    /**
     * Names matched exactly by getProfileKey, getBooleanForProfile and getStringForProfile.
     */
    public final ArrayList<String> profileAwareKeys = new ArrayList<>();

    public PreferencesManager() {
        profileAwareKeys.add("edittext_host_internal");
        profileAwareKeys.add("check_https_internal");
        profileAwareKeys.add("edittext_port_internal");
        profileAwareKeys.add("check_useauthentication_internal");
        profileAwareKeys.add("edittext_user_internal");
        profileAwareKeys.add("edittext_password_internal");
        profileAwareKeys.add("edittext_host_ftp");
        profileAwareKeys.add("edittext_portftp");
        profileAwareKeys.add("edittext_user_ftp");
        profileAwareKeys.add("edittext_password_ftp");
        profileAwareKeys.add("edittext_host_streaming");
        profileAwareKeys.add("edittext_port_streaming_service");
        profileAwareKeys.add("edittext_port_streaming_movie");
        profileAwareKeys.add("profile_name");
        profileAwareKeys.add("streaming_disabled");
        profileAwareKeys.add("ftp_disabled");
        profileAwareKeys.add("profile_type");
        profileAwareKeys.add("transcoding_enabled");
        profileAwareKeys.add("transcoding_params_enabled");
        profileAwareKeys.add("port_transcoding");
        profileAwareKeys.add("transcoding_behaviour");
        profileAwareKeys.add("transcoding_framerate");
        profileAwareKeys.add("transcoding_bitrate");
        profileAwareKeys.add("transcoding_resolution");
        profileAwareKeys.add("transcoding_codec");
        profileAwareKeys.add("webif");
        profileAwareKeys.add("autoswitch");
        profileAwareKeys.add("check_https_stream");
        profileAwareKeys.add("check_https_transcoding");
        profileAwareKeys.add("transcoding_type");
        profileAwareKeys.add("MAC");
        profileAwareKeys.add("MAC_MANUAL");
        profileAwareKeys.add("IP");
        profileAwareKeys.add("tuner_count");
        profileAwareKeys.add("check_useauthentication_stream");
        profileAwareKeys.add("edittext_user_stream");
        profileAwareKeys.add("edittext_password_stream");
        profileAwareKeys.add("check_useauthentication_transcode");
        profileAwareKeys.add("edittext_user_transcode");
        profileAwareKeys.add("edittext_password_transcode");
        profileAwareKeys.add("session_token");
        profileAwareKeys.add("excluded_bouquets");
        profileAwareKeys.add("devicemodel");
        profileAwareKeys.add("tvhprofile");
        profileAwareKeys.add("edittext_movie_dir");
        profileAwareKeys.add("edittext_trash_dir");
        profileAwareKeys.add("active_bq");
        profileAwareKeys.add("timezone");
        profileAwareKeys.add("check_always_zap_profile");

        this.activeProfileId = 0;
        this.profileFlag = false;
    }

    /**
     * Before init has run, this logs and returns null, so a chained call such as
     * getInstance().getString2 throws.
     */
    public static PreferencesManager getInstance() {
        if (instance == null) {
            EpgController.log("ERROR: Accessing null instance of Preferences. Init first", false, false, false);
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * The instance is rebuilt whenever it or prefs is missing, which resets activeProfileId and
     * reloads it from "active_profile". After a successful init, a later call only fills in a
     * missing context.
     */
    public static PreferencesManager init(Context context) {
        if (instance == null || prefs == null) {
            instance = new PreferencesManager();
            if (context != null) {
                instance.context = context;
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                noBackupPrefs = context.getSharedPreferences("nobackup", Context.MODE_PRIVATE);
            }
            // Only reached when context is null. Other contexts are tried in turn, and in this
            // branch the active profile stays 0.
            if (prefs == null) {
                EpgController.log("ERROR: sharedPrefs ist null", false, false, false);
                if (context != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                } else if (instance.context != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(instance.context);
                } else if (ContentFragment.mainActivity != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(ContentFragment.mainActivity);
                } else if (WizardActivityMaterial.getInstance() != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(WizardActivityMaterial.getInstance());
                }
            } else {
                EpgController.log("setActiveProfileByID" + prefs.getInt("active_profile", 0), false, false, false);
                instance.setActiveProfileId(prefs.getInt("active_profile", 0));
            }
        }

        if (instance.context == null) {
            instance.context = context;
        }

        return instance;
    }

    public void putString(String key, String value) {
        getInstance().getEditor().putString(getProfileKey(key), value).commit();
    }

    /**
     * Stores a string preference once per profile, under the base key with the profile ID
     * appended after an underscore.
     * @param key the base preference key
     * @param value the string value to store
     */
    public void putStringForAllProfiles(String key, String value) {
        // Writes the base key with each ID from profile_keys appended, "0" included: for IDs 0,3
        // and key webif it writes webif_0 and webif_3.
        ArrayList<String> profiles = this.getProfileKeys();
        for (String profileId : profiles) {
            String profileKey = key + "_" + profileId;
            getInstance().getEditor().putString(profileKey, value).commit();
        }
    }

    public void putStringSet(String key, LinkedHashSet<String> values) {
        getInstance().getEditor().putStringSet(getProfileKey(key), values).commit();
    }

    /**
     * Gives the active ID only when the active profile's type is Other, and 0 otherwise.
     */
    public int getOtherProfileId() {
        if (getString2("profile_type", "").equals("Other")) {
            return this.activeProfileId;
        }
        return 0;
    }

    public String getActiveProfileName() {
        String activeProfileIdString = this.activeProfileId + "";
        ArrayList<String> profileKeys = this.getProfileKeys();
        // An active ID missing from profile_keys falls back to the first name. With keys 0,4,7,
        // names Home,Office,Cabin and active ID 7, the index is 2, giving Cabin.
        int idx = profileKeys.indexOf(activeProfileIdString);
        if (idx < 0) {
            idx = 0;
        }
        ArrayList<String> profiles = this.getProfileList(false);
        return profiles.get(idx);
    }

    /**
     * Reads a chosen profile without changing the active one; the default is false.
     */
    public boolean getBooleanForProfile(int profileId, String key) {
        String actualKey;
        if (profileId != 0 && this.profileAwareKeys.contains(key)) {
            actualKey = key + "_" + profileId;
        } else {
            actualKey = key;
        }
        return this.getPrefs().getBoolean(actualKey, false);
    }

    public boolean getBoolean2(String key, boolean defaultValue) {
        return getPrefs().getBoolean(getProfileKey(key), defaultValue);
    }

    public Integer getInteger(int defValue, String key) {
        String actualKey = getProfileKey(key);
        Integer result = defValue;
        try {
            // A value may be stored as text or as an int. Text 8001 parses to 8001; for a stored
            // int 5, getString throws ClassCastException and getInt returns 5. If both fail,
            // defValue is returned.
            result = Integer.valueOf(getPrefs().getString(actualKey, "" + defValue));
        } catch (Exception e) {
            try {
                result = Integer.valueOf(getPrefs().getInt(actualKey, defValue));
            } catch (Exception e2) {
            }
        }
        return result;
    }

    /**
     * Same lookup as getInteger, returning a primitive int.
     */
    public int getIntForProfile(int defValue, String key) {
        String actualKey = getProfileKey(key);
        int result = defValue;
        try {
            result = Integer.parseInt(getPrefs().getString(actualKey, "" + defValue));
        } catch (Exception e) {
            try {
                result = getPrefs().getInt(actualKey, defValue);
            } catch (Exception e2) {
            }
        }
        return result;
    }

    public String getProfileKey(String key) {
        String actualKey = key;
        // With active ID 2, IP becomes IP_2, while language_id is left unchanged.
        if (activeProfileId != 0 && profileAwareKeys.contains(key)) {
            actualKey = key + "_" + activeProfileId;
        }
        return actualKey;
    }

    public long getLong2(String key, long defaultValue) {
        return getPrefs().getLong(getProfileKey(key), defaultValue);
    }

    public ArrayList<String> getProfileKeys() {
        String profileKeys = getPrefs().getString("profile_keys", "0");
        ArrayList<String> keys = new ArrayList<>();
        String[] keyStrings = profileKeys.split(",");
        // split drops trailing empty strings, so a value made only of commas yields no elements
        // and is replaced by the single ID 0.
        if (keyStrings.length == 0) {
            keyStrings = new String[]{"0"};
        }
        Collections.addAll(keys, keyStrings);
        return keys;
    }

    public String getProfileNameAt(int profileId) {
        String profileIdString = profileId + "";
        ArrayList<String> profileKeys = this.getProfileKeys();
        int idx = profileKeys.indexOf(profileIdString);
        if (idx < 0) {
            idx = 0;
        }
        ArrayList<String> profiles = this.getProfileList(false);
        String profileName = profiles.get(idx);
        return profileName;
    }

    /**
     * Returns null when no preferences are available. With setFlag, every name equal to the active
     * profile's name gets the active marker appended; getActiveProfileName calls this method with
     * false, so the lookup does not recurse.
     */
    public ArrayList<String> getProfileList(boolean setFlag) {
        ArrayList<String> profiles = new ArrayList<>();
        if (getPrefs() == null) {
            EpgController.log("SharedPrefs is null", false, false, false);
            return null;
        } else {
            String profileList = getPrefs().getString("profile_list", context.getString(R.string.profile_default));
            String[] propiles = profileList.split(",");
            if (propiles.length == 0) {
                propiles = new String[]{context.getString(R.string.profile_default)};
            }
            if (setFlag) {
                for (int i = 0; i < propiles.length; ++i) {
                    if (propiles[i].equals(this.getActiveProfileName()) && !this.profileFlag) {
                        propiles[i] = propiles[i] + " " + this.context.getString(R.string.profile_active);
                    }
                }
            }
            Collections.addAll(profiles, propiles);
            return profiles;
        }
    }

    public SharedPreferences getPrefs() {
        // Recreated lazily from context if the static field was cleared.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs;
    }

    public String getStringForProfile(int profileId, String key) {
        String actualKey;
        if (profileId != 0 && this.profileAwareKeys.contains(key)) {
            actualKey = key + "_" + profileId;
        } else {
            actualKey = key;
        }
        String result;
        try {
            result = this.getPrefs().getString(actualKey, "");
        } catch (ClassCastException e) {
            // Integer.MAX_VALUE serves as the missing marker, so a stored int equal to it also
            // reads as "". A stored int 80 reads as "80".
            int integerValue = getPrefs().getInt(actualKey, Integer.MAX_VALUE);
            if (integerValue == Integer.MAX_VALUE) {
                result = "";
            } else {
                result = integerValue + "";
            }
        }
        return result;
    }

    public String getString2(String key, String defaultValue) {
        String actualKey = getProfileKey(key);
        String result;
        try {
            result = getPrefs().getString(actualKey, defaultValue);
        } catch (ClassCastException e) {
            // Same conversion as getStringForProfile, for the active profile and with the caller's
            // default.
            int integerValue = getPrefs().getInt(actualKey, Integer.MAX_VALUE);
            if (integerValue == Integer.MAX_VALUE) {
                result = defaultValue;
            } else {
                result = integerValue + "";
            }
        }
        return result;
    }

    public void remove(String key) {
        // Removes only the mapped key for the active profile: with active ID 3, IP removes IP_3
        // and leaves IP.
        getInstance().getEditor().remove(getProfileKey(key)).commit();
    }

    public void setActiveProfileByIndex(int profileId) {
        // Takes a list position, not an ID: with keys 0,4,7, position 1 selects ID 4. A bad
        // position throws.
        this.activeProfileId = Integer.parseInt(getProfileKeys().get(profileId));
        getInstance().getEditor().putInt("active_profile", this.activeProfileId).commit();
        EpgController.log("Profile active: " + profileId, false, false, false);
    }

    public void setActiveProfileId(int profileId) {
        activeProfileId = profileId;
        getInstance().getEditor().putInt("active_profile", activeProfileId).commit();
        EpgController.log("Profile active ID: " + profileId, false, false, false);
    }

    public void putBoolean(String key, boolean value) {
        getInstance().getEditor().putBoolean(getProfileKey(key), value).commit();
    }

    public void putInt(int value, String key) {
        getInstance().getEditor().putInt(getProfileKey(key), value).commit();
    }

    public void putLong(String key, long value) {
        getInstance().getEditor().putLong(getProfileKey(key), value).commit();
    }

    public void resetProfileFlag() {
        this.profileFlag = false;
    }

    public SharedPreferences.Editor getEditor() {
        // Each call makes a new editor, so every put commits on its own.
        return getPrefs().edit();
    }

    public int getActiveProfileId() {
        return this.activeProfileId;
    }

    public int getProfileIdAt(int position) {
        int result;
        try {
            // An out-of-range position or a non-numeric entry gives 0.
            result = Integer.parseInt(this.getProfileKeys().get(position));
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    public boolean isProfileFlagged() {
        return this.profileFlag;
    }
}
