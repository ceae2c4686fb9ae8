/*
 * Shows the app log in a debug dialog and wires up its send, save-database and save-log buttons.
 * readLogText supplies the text, from the log file when it exists and otherwise from
 * EpgController's in-memory lines. Tapping the log text more than five times stores a preference;
 * together with file logging, that preference reveals the save-database button.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.premium.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import app.autotimer.ContactClickListener;
import app.core.EpgController;
import app.detail.FragmentClickListener;
import app.prefs.PreferencesManager;

public final class DebugLogDialog extends BaseDialogFragment {
    /**
     * Static, so taps add up across every opening of the dialog within the same process.
     */
    public static int clickCount = 0;

    /**
     * Returns the file contents with a "Filename:" header line, each line ending in a newline. A
     * read error is swallowed and whatever was read so far is returned.
     */
    public static String readLogText() {

        String filename = EpgController.getLogFilePath();

        File file = new File(filename);

        if (file.exists()) {
            BufferedReader br;

            StringBuilder text = new StringBuilder();

            try {
                br = new BufferedReader(new FileReader(file));

                String line;

                text.append("Filename: " + filename + "\n");

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            } catch (Exception e) {
            }
            return text.toString();
        } else {
            // Without a file, the list's toString form is reshaped, so [a, b] becomes a and b on
            // separate lines. Any ", ", "[" or "]" inside a log line is rewritten the same way.
            return EpgController.logLines.toString().replace(", ", "\n").replace("[", "").replace("]", "");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // Define dialog view
        final View view = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_debug, null);
        ((TextView) view.findViewById(R.id.textViewLogEntries)).setText(readLogText());
        // isNightModeActive needs API 30 (R), so the theme state is logged only on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (resolveActivity() != null)
                EpgController.log("Theme: Mode Night Active: " + resolveActivity().getResources().getConfiguration().isNightModeActive(), false, false, false);
        }

        // More than five taps on the log reveal the save database button
        view.findViewById(R.id.textViewLogEntries).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                clickCount++;
                // The sixth tap and every later one pass this test, but the button still shows
                // only when logToFileNew is also true.
                if (clickCount > 5) {
                    PreferencesManager.init(resolveActivity()).putBoolean("saveDBVisible", true);
                    view.findViewById(R.id.buttondebug_savedb).setVisibility((PreferencesManager.init(resolveActivity()).getBoolean2("logToFileNew", false) && PreferencesManager.init(resolveActivity()).getBoolean2("saveDBVisible", false)) ? View.VISIBLE : View.GONE);
                }
            }
        });

        ((Button) view.findViewById(R.id.buttondebug_send)).setOnClickListener(new ContactClickListener(this, 1));

        // Save database option
        view.findViewById(R.id.buttondebug_savedb).setVisibility((PreferencesManager.init(resolveActivity()).getBoolean2("logToFileNew", false) && PreferencesManager.init(resolveActivity()).getBoolean2("saveDBVisible", false)) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.buttondebug_savedb).setOnClickListener(new FragmentClickListener(this, 1));

        // Save log option
        view.findViewById(R.id.buttondebug_savelog).setVisibility((PreferencesManager.init(resolveActivity()).getBoolean2("logToFileNew", false)) ? View.VISIBLE : View.GONE);
        // Kind 0 starts the create-document flow that saves the log backup.
        view.findViewById(R.id.buttondebug_savelog).setOnClickListener(new ActionClickListener(this, 0));

        // Build dialog
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme())
                .setTitle("Debug").setView(view).setCancelable(true)
                .setPositiveButton(R.string.close, new DebugCloseListener()).create();
    }
}
