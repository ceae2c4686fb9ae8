/*
 * Dialog for adding a device by hand from an entered IP and name. On OK, with deviceManager set,
 * it stores the IP under DEVICES and makes the name unique against the shared found-device list.
 * It then drops entries with the same label, puts the new host first, rebuilds the static adapter
 * and advances the wizard slide. Cancel just cancels the dialog.
 */
package app.wizard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.adapters.DeviceListAdapter;
import app.dialogs.BaseDialogFragment;
import app.model2.Host;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ManualSetupDialog extends BaseDialogFragment {

    public AndroidTvSetupPage deviceManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(resolveActivity());
        View dialogView = inflater.inflate(R.layout.fragment_manualsetup, null);
        final EditText ipText = (EditText) dialogView.findViewById(R.id.editTextIP);
        final EditText nameText = (EditText) dialogView.findViewById(R.id.editTextDeviceName);

        // Prefilled default name, which the user may edit before confirming.
        nameText.setText("Android/Fire TV");

        AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity());
        builder.setTitle(R.string.enterip).setView(dialogView).setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String ip = ipText.getText().toString();

                        String name = nameText.getText().toString();
                        // Without a deviceManager set by whoever creates this dialog, OK does
                        // nothing beyond closing it.
                        if (ManualSetupDialog.this.deviceManager != null) {

                            // The bare IP replaces any stored DEVICES value before the name check
                            // runs.
                            PreferencesManager.init(WizardStepFragment.getHostActivity()).putString("DEVICES", ip);

                            boolean foundSameName = true;
                            int index = 2;
                            // Each pass compares the name case-insensitively with every host name
                            // and appends the counter on a match: "TV" with "TV" and "TV2" present
                            // becomes "TV2", then "TV23".
                            while (foundSameName) {
                                foundSameName = false;

                                CopyOnWriteArrayList<Host> foundList = AndroidTvSetupPage.foundDevices;
                                for (Host h : foundList) {
                                    if (name.equalsIgnoreCase(h.getHostname())) {
                                        foundSameName = true;
                                        break;
                                    }
                                }
                                if (!foundSameName) {
                                    Host currentHost = new Host(ip, name);

                                    // Removing inside this loop is allowed because a
                                    // CopyOnWriteArrayList iterator walks a snapshot, so every
                                    // entry with the new host's label is removed.
                                    for (Host h : foundList) {
                                        if (h.label.equals(currentHost.label)) {
                                            foundList.remove(h);
                                        }
                                    }

                                    // Index 0 puts the manually added host at the top of the list.
                                    foundList.add(0, currentHost);
                                    AndroidTvSetupPage.deviceAdapter = new DeviceListAdapter(WizardStepFragment.getHostActivity(), foundList);
                                    // Only a WizardActivityMaterial host is moved to its next
                                    // slide.
                                    if (WizardStepFragment.getHostActivity() instanceof WizardActivityMaterial) {
                                        ((WizardActivityMaterial) WizardStepFragment.getHostActivity()).advanceSlide();
                                    }

                                } else {
                                    name = name + index;
                                    index++;
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new CancelListener());

        return builder.create();
    }
}
