/*
 * Runs a VPS check in the background and lets the user choose which bouquet services take part in
 * it. Building the dialog queues a VpsCheckTask and fills the services field with stored service
 * references, shown by their bouquet names where known. A "VPS_CHECK" property change from the
 * controller later reports the result on the UI thread and reveals the service rows. The OK button
 * stores that result as "check_timer_vps" and, when opened from a timer editor, mirrors it on that
 * editor's VPS switch.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import app.ContentFragment;
import app.TagEditDialog;
import app.core.EpgController;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import app.tasks.VpsCheckTask;
import app.timer.TimerEditFragment;

public final class VpsDialog extends BaseDialogFragment implements PropertyChangeListener {
    public View rootView;
    public TimerEditFragment timerView;
    /**
     * Stays false until a true "VPS_CHECK" event arrives, so pressing OK before the check finishes
     * stores false.
     */
    public boolean vpsEnabled = false;

    public VpsDialog() {
        // Registered here, before any view exists, so events can arrive early; propertyChange
        // ignores them while rootView is still null.
        EpgController.getOrCreateInstance(resolveActivity()).addPropertyListener(this);
    }

    /**
     * Joins the ids with commas, first escaping commas inside each id as "#31#" so the stored list
     * can be split again. For example, ids ["a,b", "c"] become "a#31#b,c". The names are used only
     * for the field's text.
     */
    public final void saveVpsServices(ArrayList serviceNames, List serviceIds) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < serviceIds.size(); i++) {
            if (i > 0 && builder.toString().length() > 0)
                builder.append(",");

            builder.append(((String) serviceIds.get(i)).replace(",", "#31#"));
        }

        PreferencesManager.init(resolveActivity()).putString("VPS_SERVICES", builder.toString());
        ((EditText) rootView.findViewById(R.id.editTextServices)).setText(EpgController.joinWithSlash(serviceNames));
    }

    /**
     * Does nothing when ids is null, and any exception from building or showing the picker is
     * swallowed. The picker shows names, keeps ids as its full list and starts with the given
     * selection.
     */
    public final void showServicePicker(List names, List ids, ArrayList selected) {
        if (ids != null) {
            try {
                TagEditDialog dialog = new TagEditDialog();

                dialog.selectionListener = this;

                dialog.position = 1;

                dialog.displayNames = new ArrayList<>(names);
                dialog.allNames = new ArrayList(ids);

                dialog.setSelection(new ArrayList<Object>(selected));

                dialog.showSelectNone = false;
                dialog.showTagEditor = false;
                dialog.showDefaultButton = true;

                // The picker's fragment tag is the services field's resource id as a string.
                dialog.show(getFragmentManager(), Integer.valueOf(R.id.editTextServices).toString());
            } catch (Exception ignored) {
            }
        }
    }
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {

        rootView = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_vps, null);

        // The check starts as soon as the dialog is built; its result comes back through
        // propertyChange.
        TaskManager.getInstance(resolveActivity()).addTask(new VpsCheckTask());

        final EditText editTextServices = (EditText) rootView.findViewById(R.id.editTextServices);

        ArrayList bouquetEntries = EpgController.getOrCreateInstance(resolveActivity()).collectBouquetServices();

        // Parallel lists: the name at index i belongs to the reference at index i.
        ArrayList bouquetServiceNames = new ArrayList();
        ArrayList bouquetServicePaths = new ArrayList();

        for (ServiceEntry e : (ArrayList<ServiceEntry>) bouquetEntries) {
            bouquetServiceNames.add(e.serviceName2);
            bouquetServicePaths.add(e.getReference());
        }

        // A tap that gives the field focus opens the picker through this listener. The click
        // listener below acts only when the field already has focus, so a single tap does not open
        // it twice.
        editTextServices.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextServices.getText().toString();
                    VpsDialog.this.showServicePicker(bouquetServiceNames, bouquetServicePaths, EpgController.getOrCreateInstance(resolveActivity()).getVpsServices());
                }
            }
        });

        editTextServices.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                if (v.hasFocus()) {
                    editTextServices.getText().toString();
                    VpsDialog.this.showServicePicker(bouquetServiceNames, bouquetServicePaths, EpgController.getOrCreateInstance(resolveActivity()).getVpsServices());
                }
            }
        });
        editTextServices.setOnTouchListener(new DisableKeyboardTouchListener(editTextServices));

        ArrayList entries = EpgController.getOrCreateInstance(resolveActivity()).getVpsServices();

        ArrayList nameList = new ArrayList();
        // Each stored reference is replaced by its bouquet name. A reference not found in any
        // bouquet is shown as the raw reference string.
        for (String vps_entry : (ArrayList<String>) entries) {
            if (bouquetServicePaths.contains(vps_entry))
                vps_entry = (String) bouquetServiceNames.get(bouquetServicePaths.indexOf(vps_entry));

            nameList.add(vps_entry);
        }

        editTextServices.setText(EpgController.joinWithSlash(nameList));

        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme())
                .setTitle(R.string.vps_check).setView(rootView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // timerView is set only when the dialog was opened from a timer editor,
                        // whose switch then shows the new value.
                        if (timerView != null) {
                            PreferencesManager.init(ContentFragment.mainActivity).putBoolean("check_timer_vps", vpsEnabled);

                            ((Switch) timerView.rootView.findViewById(R.id.switchVPS)).setChecked(vpsEnabled);
                        } else {
                            PreferencesManager.init(resolveActivity()).putBoolean("check_timer_vps", vpsEnabled);
                        }
                    }
                }).create();
    }

    @Override
    public final void onDestroy() {
        // Stops the controller from calling this dialog after it is destroyed.
        EpgController.getOrCreateInstance(resolveActivity()).removePropertyChangeListener(this);
        super.onDestroy();
    }

    public final void propertyChange(PropertyChangeEvent event) {
        // Other property names are ignored. The view updates run on the UI thread because they
        // change widgets.
        if ("VPS_CHECK".equals(event.getPropertyName())) {
            resolveActivity().runOnUiThread(new Runnable() {
                public final void run() {
                    TextView vpsByText;
                    // Without a view, the event is dropped and vpsEnabled keeps its old value.
                    if (rootView != null) {
                        vpsByText = ((TextView) rootView.findViewById(R.id.textViewDesc));
                        TableRow waitWait = ((TableRow) rootView.findViewById(R.id.tableRowWait));

                        TableRow progress = ((TableRow) rootView.findViewById(R.id.tableRowProgessbar));

                        TableRow tableRowServices = (TableRow) rootView.findViewById(R.id.tableRowServices);
                        TableRow tableRowServicesEdit = (TableRow) rootView.findViewById(R.id.tableRowServicesEdit);
                        // The new value must be a Boolean. True shows the service rows, and false
                        // leaves them as the layout set them.
                        if (((Boolean) event.getNewValue())) {
                            vpsByText.setText(R.string.vps_setup_desc);

                            vpsEnabled = true;
                            tableRowServices.setVisibility(View.VISIBLE);
                            tableRowServicesEdit.setVisibility(View.VISIBLE);
                        } else {
                            vpsByText.setText(R.string.vps_setup_error);

                            vpsEnabled = false;
                        }

                        // The wait and progress rows are hidden whatever the result.
                        waitWait.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
