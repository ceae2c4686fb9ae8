package app.changelog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

/**
 * The app's changelog. It is read from the raw resource "changelog" (a text whose releases each start with a line
 * "## versionCode versionName"); the dialog shows either the whole changelog or only the releases the user has
 * not seen yet. Without that resource it shows the installed version.
 */
public final class ChangelogDialog {

    private static final String PREF_LAST_SEEN = "changelog_last_version";

    public final Context context;

    public ChangelogDialog(Context context) {
        this.context = context;
    }

    /** The changelog dialog: onlyNew shows the releases newer than the last one shown (at least the current one). */
    public final AlertDialog createDialog(Context ctx, boolean onlyNew) {
        // If the package info cannot be read, the code stays 0 and the name empty.
        int currentCode = 0;
        String currentName = "";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            currentCode = info.versionCode;
            currentName = info.versionName;
        } catch (Exception e) {
            // the installed version stays unknown
        }

        // A first run reads 0, so with onlyNew every release with a higher code is shown.
        int lastSeen = PreferencesManager.init(ctx).getInteger(0, PREF_LAST_SEEN);
        List<String> sections = new ArrayList<>();
        for (String[] release : readReleases(ctx)) {
            int code;
            try {
                code = Integer.parseInt(release[0]);
            } catch (NumberFormatException e) {
                // A header whose code is not a number counts as 0. With onlyNew it is then left
                // out unless the installed code is 0 too.
                code = 0;
            }
            // The installed release is always included. With lastSeen 42 and current 42, release
            // 42 shows again while 41 does not.
            if (!onlyNew || code > lastSeen || code == currentCode)
                sections.add(release[1]);
        }
        if (sections.isEmpty())
            sections.add(currentName + " (Build " + currentCode + ")");

        // Stored whenever the dialog is created, in either mode, before it is shown.
        PreferencesManager.init(ctx).putInt(currentCode, PREF_LAST_SEEN);

        return new AlertDialog.Builder(ctx, EpgController.getOrCreateInstance(ctx).getDialogTheme())
                .setTitle(R.string.changelog_button)
                .setMessage(TextUtils.join("\n\n", sections))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /** The releases of the changelog, newest first as written: {versionCode, text}. */
    private static List<String[]> readReleases(Context ctx) {
        List<String[]> releases = new ArrayList<>();
        // getIdentifier returns 0 when the resource does not exist.
        int id = ctx.getResources().getIdentifier("changelog", "raw", ctx.getPackageName());
        if (id == 0)
            return releases;
        try (InputStream in = ctx.getResources().openRawResource(id);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String code = null;
            StringBuilder text = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines before the first header are dropped. "## 42 2.1.0" gives code "42" and
                // text starting "2.1.0"; a header without a space is used as both.
                if (line.startsWith("## ")) {
                    // A release is closed when the next header starts; the last one after the
                    // loop.
                    if (code != null)
                        releases.add(new String[]{code, text.toString().trim()});
                    String header = line.substring(3).trim();
                    int space = header.indexOf(' ');
                    code = space > 0 ? header.substring(0, space) : header;
                    text = new StringBuilder(space > 0 ? header.substring(space + 1) : header).append('\n');
                } else if (text != null) {
                    text.append(line).append('\n');
                }
            }
            if (code != null)
                releases.add(new String[]{code, text.toString().trim()});
        } catch (Exception e) {
            EpgController.log("Changelog could not be read: " + e, false, false, false);
        }
        return releases;
    }
}
