/*
 * Asks a remote service whether this install is licensed, blocked or revoked, and mirrors the
 * answer into PreferencesManager flags (TRUSTED, BLKD, INVALID_VERSION, PURCHASE_TOKEN, REASON)
 * that the rest of the app reads. checkLicense builds a JSON body by hand from stored purchase
 * data, an optional encrypted crash report and an ID from getDeviceId, posts it, then tests the
 * reply for fixed substrings in a set order. checkLicenseQuick calls it with fixed arguments, and
 * openStore opens a store listing. PreferencesManager.init must have run first, because every
 * preference access here goes through PreferencesManager.getInstance.
 */
package app.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.config.ConfigExporter;
import app.core.EpgController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

public final class LicenseChecker {
    public static LicenseChecker instance;

    // Returns -3 when blocked, -1 when revoked, 1 when licensed, -2 when not licensed, null otherwise
    public static Integer checkLicense(Activity activity, String appId, boolean licensed, boolean restartActivity, String versionSuffix, String installer, boolean premium, boolean premiumKey, String crashReport) {
        // With the controller busy and a crash report pending, this returns 0 at once and sends
        // nothing.
        if (EpgController.getOrCreateInstance(activity).busy && crashReport != null) {
            return Integer.valueOf(0);
        }
        // An explicit installer argument wins; otherwise the controller's installer package name
        // is sent.
        String installerName = installer != null ? installer : EpgController.getOrCreateInstance(activity).getInstallerPackage();
        try {
            // The endpoint URL is kept encrypted and is decrypted through ConfigExporter on every
            // call; nothing goes out until getOutputStream and getInputStream below.
            final HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(ConfigExporter.decrypt("COFcBh9y77L4HMnqTodUIptQhDH0vqKjYogkbyfC+ifeRGs3Ei6+SGww" + "+4hKrjgaxec1LUn+Rq+lUeSMX62KVDdvC2MRUbcqy1ddvWE2Luc=")).openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setDoOutput(true);
            String language = PreferencesManager.getInstance().getString2("language_id", "de");
            String purchaseToken = PreferencesManager.getInstance().getString2("PURCHASE_TOKEN", "");
            String orderId = PreferencesManager.getInstance().getString2("gpa_override", "");
            // A non-empty "gpa_override" is used as is. Otherwise the ID is cut from the stored
            // token, from "GPA." up to the next double quote: a token
            // {"orderId":"GPA.12-34","x":1} gives GPA.12-34. A token that mentions orderId but
            // holds no "GPA." sends "OK".
            if (orderId.length() <= 0) {
                if (purchaseToken.contains("GPA.")) {
                    orderId = purchaseToken.substring(purchaseToken.indexOf("GPA."));
                    if (orderId.contains("\"")) {
                        orderId = orderId.substring(0, orderId.indexOf("\""));
                    }
                } else if (purchaseToken.contains("orderId") && purchaseToken.trim().length() > 0) {
                    orderId = "OK";
                } else {
                    orderId = "";
                }
            }
            // If the result is still blank, ORDER_ID is used. Its default is null, and
            // concatenation then puts the text null into the body.
            if (orderId == null || orderId.trim().length() == 0) {
                orderId = PreferencesManager.getInstance().getString2("ORDER_ID", null);
            }
            String crashStr = "";
            if (crashReport != null) {
                crashStr = Build.MODEL + " SDK: " + Build.VERSION.SDK_INT + " Premium: " + premium + "\n";
                // Quotes, braces and apostrophes are dropped, backslashes are doubled and newlines
                // become \n, so the report cannot end the JSON string early. The whole text,
                // device line included, is then encrypted and any line breaks are stripped from
                // the result.
                crashStr = crashStr
                        + crashReport.replace("\"", "").replace("{", "").replace("}", "").replace("'", "").replace("\\", "\\\\").replace("\n", "\\n");

                try {
                    crashStr = ConfigExporter.encrypt(crashStr).replace("\n", "");
                } catch (Exception e) {
                    // If encryption throws, the literal EXCEPTION is sent in place of the report.
                    crashStr = "EXCEPTION";
                }
            }
            // The flag is true exactly when a crash string exists, so crash reports carry the
            // random anonymous ID and not the hardware-derived one.
            Boolean value = true;
            if (crashStr == null || crashStr.length() <= 0) {
                value = false;
            }
            String deviceId = getDeviceId(activity, value).replace(":", "");
            // Only the crash text gets the escaping above. "licensevalid" is always "true", and
            // the version is always prefixed with V12_X_.
            String requestBody = "{ \"deviceid\" : \"" + deviceId + "\", \"secret\" : \"" + ConfigExporter.decrypt("aTNi0nnElu0asNBa+nOC4L==") + "\", \"app\" : \"" + appId + "\", \"version\" : \"V12_X_" + versionSuffix + "\", \"licensed\" : \"" + licensed + "\", \"licensevalid\" : \"" + true + "\", \"amazon\" : \"" + EpgController.getOrCreateInstance(activity).isVersionC() + "\", \"premium\" : \"" + premium + "\", \"premiumKey\" : \"" + premiumKey + "\", \"installer\" : \"" + installerName + "\", \"lang\" : \"" + language + "\", \"crash\" : \"" + crashStr + "\", \"gpa\" : \"" + orderId + "\" }";
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
                outputStream.write(bytes, 0, bytes.length);
                // Opening the input stream sends the request and waits for the reply. Lines are
                // trimmed and joined, so each match below needs the exact spacing "key": "value",
                // with one space after the colon.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder stringBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputLine.trim());
                }
                // The checks run in order blocked, revoked, licensed, and the first match returns.
                // A reply holding both "blocked": "1" and "licensed": "1" therefore gives -3.
                boolean contains = stringBuilder.toString().contains("\"blocked\": \"1\"");
                if (contains) {
                    PreferencesManager.getInstance().putBoolean("BLKD", true);
                    if (stringBuilder.toString().contains("\"reason\":")) {
                        // The text kept starts 8 characters after the r of reason and runs to the
                        // end of the reply. For a reply ending "reason": "spam"} it is ` "spam"}`.
                        PreferencesManager.getInstance().putString("REASON", stringBuilder.substring(stringBuilder.toString().indexOf("reason") + 8));
                    }
                    PreferencesManager.getInstance().putBoolean("TRUSTED", false);
                    return -3;
                }
                // "blocked": "0" clears the flag but does not return, so the revoked and licensed
                // checks still run.
                if (stringBuilder.toString().contains("\"blocked\": \"0\"")) {
                    PreferencesManager.getInstance().putBoolean("BLKD", false);
                }
                if (stringBuilder.toString().contains("\"revoked\": \"1\"")) {
                    PreferencesManager.getInstance().putBoolean("TRUSTED", false);
                    // getInstance is used here, not getOrCreateInstance, so the controller must
                    // already exist when a revocation arrives.
                    EpgController.getInstance().runTask(null, "REMOVE_PR");
                    if (restartActivity) {
                        EpgController.getInstance().runTask(null, "RESTART_ACTIVITY");
                    }
                    return -1;
                }
                if (stringBuilder.toString().contains("\"licensed\": \"1\"")) {
                    PreferencesManager.getInstance().putBoolean("TRUSTED", true);
                    PreferencesManager.getInstance().putBoolean("INVALID_VERSION", false);
                    // The whole reply replaces PURCHASE_TOKEN, so the next call looks for GPA. and
                    // orderId in this reply.
                    PreferencesManager.getInstance().putString("PURCHASE_TOKEN", stringBuilder.toString());
                    return 1;
                }
                if (stringBuilder.toString().contains("\"licensed\": \"0\"")) {
                    // "licensed": "0" still returns 1 while any purchase token is stored; only an
                    // empty token gives -2 with TRUSTED false.
                    if (PreferencesManager.getInstance().getString2("PURCHASE_TOKEN", "").length() > 0) {
                        PreferencesManager.getInstance().putBoolean("TRUSTED", true);
                        PreferencesManager.getInstance().putBoolean("INVALID_VERSION", false);
                        return 1;
                    }
                    PreferencesManager.getInstance().putBoolean("TRUSTED", false);
                    return -2;
                }
            } finally {
                // This runs on every exit from the try block, the early returns included.
                outputStream.close();
            }
        } catch (Exception e) {
            // Network, I/O and parsing exceptions all give null, the same result as a reply that
            // matches none of the patterns.
            return null;
        }
        return null;
    }

    /**
     * Restarts the activity if the license is revoked, sends version suffix 1200 and takes the
     * installer from the controller. It sends no premium flags and no crash report, so the
     * hardware-derived device ID is used.
     */
    public static void checkLicenseQuick(Activity activity, String appId, boolean licensed) {
        checkLicense(activity, appId, licensed, true, String.valueOf(1200), null, false, false, null);
    }

    /**
     * The anonymous ID is cached under USED_ANON_ID. Otherwise the first cached USED_MAC_ID is
     * used, else the first MAC address (getMacAddresses(true), then false), else ANDROID_ID in
     * upper case, else a random number. The result is stored, so later calls return the same ID.
     */
    public static String getDeviceId(Activity context, boolean anonymous) {
        String str1;
        String prefKey;
        if (anonymous) {
            prefKey = "USED_ANON_ID";
            str1 = PreferencesManager.getInstance().getString2(prefKey, "");
            if (str1.length() == 0) {
                // nextInt(99999999) yields 0 to 99999998; adding 10000000 gives 10000000 to
                // 109999998, so the ID has eight or nine digits.
                str1 = String.valueOf(new Random().nextInt(99999999) + 10000000);
                PreferencesManager.getInstance().putString(prefKey, str1);
            }
            return str1;
        }
        String str2 = PreferencesManager.getInstance().getString2(prefKey = "USED_MAC_ID", "");
        if (str2.length() > 0) {
            return str2;
        }
        ArrayList<String> macAddresses = EpgController.getMacAddresses(true);
        if (macAddresses.size() == 0) {
            macAddresses = EpgController.getMacAddresses(false);
        }
        if (macAddresses.size() == 0 && context != null) {
            try {
                // Any exception here, such as a null ANDROID_ID reaching toUpperCase, is swallowed
                // and leaves the list empty, so the random branch is taken.
                str2 = Settings.Secure.getString(context.getContentResolver(), "android_id");
                macAddresses.add(str2.toUpperCase());
            } catch (Exception e) {
            }
        }
        if (macAddresses.size() > 0) {
            // Colons are removed before storing: AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
            str2 = macAddresses.get(0).replace(":", "");
            PreferencesManager.getInstance().putString(prefKey, str2);
            return str2;
        } else {
            str1 = String.valueOf(new Random().nextInt(99999999) + 10000000);
            PreferencesManager.getInstance().putString(prefKey, str1);
            return str1;
        }
    }

    /**
     * Opens the store page of packageName (Huawei AppGallery, Amazon Appstore or Google Play, by the package's
     * suffix) so that the user can rate the app; without the store's in-app review library a review also opens the page.
     */
    public void openStore(Activity activity, String packageName, boolean review) {
        String uri = "market://details?id=" + packageName;
        if (packageName.endsWith(".huawei")) {
            uri = "appmarket://details?id=" + packageName;
        } else if (packageName.endsWith(".amazon")) {
            uri = "amzn://apps/android?p=" + packageName;
        }
        // The review flag changes only this log text.
        EpgController.log("Open store " + uri + (review ? " (review)" : ""), false, false, false);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Used when no installed app handles the store scheme; an exception from this second
            // start is not caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
