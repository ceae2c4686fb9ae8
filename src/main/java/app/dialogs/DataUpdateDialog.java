/*
 * Lets the user choose which data categories to refresh (EPG, timers, movies, movie locations,
 * tags, provider, cover, bouquets) and which bouquets' EPG to include, and persists the choice to
 * preferences. The fromLast flag picks the mode: true edits the stored default selection under
 * unsuffixed keys and records the chosen bouquets, while false edits the "_LAST" selection and on
 * OK restarts BackgroundService with every choice as an intent extra. One checkbox per bouquet is
 * built at runtime into bouquetChecks, and the EPG box and the bouquet boxes are kept in step by
 * SelectAllListener and each bouquet box's own listener. The neutral button resets the boxes,
 * saves and reopens a fresh dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class DataUpdateDialog extends BaseDialogFragment {
    /**
     * Maps each ServiceBouquet from the controller to its generated checkbox. onCreateDialog fills
     * it; saveSettings, the OK button and SelectAllListener read it, and it is iterated in HashMap
     * order, not bouquet list order.
     */
    public final HashMap bouquetChecks = new HashMap();
    public CheckBox bouquetsCheck;
    public CheckBox coverCheck;
    public CheckBox epgCheck;
    /**
     * Set by the caller before showing; it picks both the preference keys used and whether OK
     * starts an update.
     */
    public boolean fromLast = false;
    public CheckBox moviesCheck;
    public CheckBox movieLocationsCheck;
    public CheckBox providerCheck;
    public CheckBox tagsCheck;
    public CheckBox timerCheck;

    /**
     * Requires onCreateDialog to have run first, since it reads every checkbox field. With
     * fromLast it writes the unsuffixed keys plus the per-bouquet EPG details; otherwise it writes
     * only the "_LAST" category keys.
     */
    public final void saveSettings() {
        if (fromLast) {
            PreferencesManager prefs = PreferencesManager.init(resolveActivity());
            prefs.putBoolean("DATAUPDATE_CONTENT_TIMER", timerCheck.isChecked());
            PreferencesManager prefs2 = PreferencesManager.init(resolveActivity());
            prefs2.putBoolean("DATAUPDATE_CONTENT_BOUQUETS", true);
            PreferencesManager prefs3 = PreferencesManager.init(resolveActivity());
            prefs3.putBoolean("DATAUPDATE_CONTENT_MOVIES", moviesCheck.isChecked());
            PreferencesManager prefs4 = PreferencesManager.init(resolveActivity());
            prefs4.putBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS", movieLocationsCheck.isChecked());
            PreferencesManager prefs5 = PreferencesManager.init(resolveActivity());
            prefs5.putBoolean("DATAUPDATE_CONTENT_TAGS", tagsCheck.isChecked());
            PreferencesManager prefs6 = PreferencesManager.init(resolveActivity());
            prefs6.putBoolean("DATAUPDATE_CONTENT_PROVIDER", providerCheck.isChecked());
            PreferencesManager prefs7 = PreferencesManager.init(resolveActivity());
            prefs7.putBoolean("DATAUPDATE_CONTENT_COVER", coverCheck.isChecked());
            PreferencesManager prefs8 = PreferencesManager.init(resolveActivity());
            prefs8.putBoolean("DATAUPDATE_CONTENT_EPG", epgCheck.isChecked());
            // Example: with bouquets "Main" and "Sports, HD" checked, the stored value becomes
            // "Main,Sports#31# HD", or the reverse order, depending on map iteration.
            if (epgCheck.isChecked()) {
                // comma-separated list of titles; commas inside a title are stored as #31#
                StringBuilder details = new StringBuilder();
                for (Object key : bouquetChecks.keySet()) {
                    ServiceBouquet bouquet = (ServiceBouquet) key;
                    Object checkObj = bouquetChecks.get(bouquet);
                    CheckBox check = (CheckBox) checkObj;
                    boolean checked = check.isChecked();
                    if (checked) {
                        if (details.length() == 0) {
                            String cleaned = bouquet.title4;
                            cleaned = cleaned.replace(",", "#31#");
                            details = new StringBuilder(cleaned);
                        } else {
                            details.append(",");
                            String cleaned = bouquet.title4;
                            cleaned = cleaned.replace(",", "#31#");
                            details.append(cleaned);
                        }
                    }
                }
                PreferencesManager prefs9 = PreferencesManager.init(resolveActivity());
                String detailsStr = details.toString();
                prefs9.putString("DATAUPDATE_CONTENT_EPG_DETAILS", detailsStr);
            } else {
                PreferencesManager prefs10 = PreferencesManager.init(resolveActivity());
                // An empty string, once split on reopen, yields one empty entry that matches no
                // bouquet title, so no bouquet starts checked.
                prefs10.putString("DATAUPDATE_CONTENT_EPG_DETAILS", "");
            }
        } else {
            // No EPG details are written in this mode, so both modes preselect bouquets from the
            // details saved by the fromLast mode.
            PreferencesManager prefs11 = PreferencesManager.init(resolveActivity());
            prefs11.putBoolean("DATAUPDATE_CONTENT_TIMER_LAST", timerCheck.isChecked());
            PreferencesManager prefs12 = PreferencesManager.init(resolveActivity());
            prefs12.putBoolean("DATAUPDATE_CONTENT_BOUQUETS_LAST", bouquetsCheck.isChecked());
            PreferencesManager prefs13 = PreferencesManager.init(resolveActivity());
            prefs13.putBoolean("DATAUPDATE_CONTENT_MOVIES_LAST", moviesCheck.isChecked());
            PreferencesManager prefs14 = PreferencesManager.init(resolveActivity());
            prefs14.putBoolean("DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST", movieLocationsCheck.isChecked());
            PreferencesManager prefs15 = PreferencesManager.init(resolveActivity());
            prefs15.putBoolean("DATAUPDATE_CONTENT_TAGS_LAST", tagsCheck.isChecked());
            PreferencesManager prefs16 = PreferencesManager.init(resolveActivity());
            prefs16.putBoolean("DATAUPDATE_CONTENT_PROVIDER_LAST", providerCheck.isChecked());
            PreferencesManager prefs17 = PreferencesManager.init(resolveActivity());
            prefs17.putBoolean("DATAUPDATE_CONTENT_COVER_LAST", coverCheck.isChecked());
            PreferencesManager prefs18 = PreferencesManager.init(resolveActivity());
            prefs18.putBoolean("DATAUPDATE_CONTENT_EPG_LAST", epgCheck.isChecked());
        }
    }

    /**
     * Checkbox states are set before any listener is attached, so the initial setChecked calls
     * here trigger no cascading changes between the EPG box and the bouquet boxes.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        android.content.Context context = resolveActivity();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
        android.view.View dialogView = inflater.inflate(R.layout.fragment_dialog_dataupdate, null);
        epgCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxEPG);
        moviesCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxMovies);
        movieLocationsCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxMovieLocations);
        tagsCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxTags);
        timerCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxTimer);
        coverCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxCover);
        providerCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxProvider);
        bouquetsCheck = (CheckBox) dialogView.findViewById(R.id.checkBoxBouquets);
        TableRow tableRow = (TableRow) dialogView.findViewById(R.id.tableRowTitleBqs);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.linearLayoutServices);
        // Titles of the bouquets whose boxes start checked; it stays empty when EPG starts
        // unchecked.
        ArrayList selectedList = new ArrayList();
        if (fromLast) {
            String keyPrefix = "DATAUPDATE_CONTENT_TIMER";
            boolean defaultValue = true;
            // In both modes the defaults are: timer, movies, tags, EPG and bouquets on; movie
            // locations, provider and cover off.
            timerCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix, defaultValue));
            String keyPrefix2 = "DATAUPDATE_CONTENT_MOVIES";
            boolean defaultValue2 = true;
            moviesCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix2, defaultValue2));
            String keyPrefix3 = "DATAUPDATE_CONTENT_MOVIELOCATIONS";
            boolean defaultValue3 = false;
            movieLocationsCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix3, defaultValue3));
            String keyPrefix4 = "DATAUPDATE_CONTENT_TAGS";
            boolean defaultValue4 = true;
            tagsCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix4, defaultValue4));
            String keyPrefix5 = "DATAUPDATE_CONTENT_PROVIDER";
            boolean defaultValue5 = false;
            providerCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix5, defaultValue5));
            String keyPrefix6 = "DATAUPDATE_CONTENT_COVER";
            boolean defaultValue6 = false;
            coverCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix6, defaultValue6));
            String keyPrefix7 = "DATAUPDATE_CONTENT_EPG";
            boolean defaultValue7 = true;
            epgCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix7, defaultValue7));
            String keyPrefix8 = "DATAUPDATE_CONTENT_BOUQUETS";
            boolean defaultValue8 = true;
            bouquetsCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix8, defaultValue8));
        } else {
            String keyPrefix = "DATAUPDATE_CONTENT_TIMER_LAST";
            boolean defaultValue = true;
            timerCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix, defaultValue));
            String keyPrefix2 = "DATAUPDATE_CONTENT_MOVIES_LAST";
            boolean defaultValue2 = true;
            moviesCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix2, defaultValue2));
            String keyPrefix3 = "DATAUPDATE_CONTENT_MOVIELOCATIONS_LAST";
            boolean defaultValue3 = false;
            movieLocationsCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix3, defaultValue3));
            String keyPrefix4 = "DATAUPDATE_CONTENT_TAGS_LAST";
            boolean defaultValue4 = true;
            tagsCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix4, defaultValue4));
            String keyPrefix5 = "DATAUPDATE_CONTENT_PROVIDER_LAST";
            boolean defaultValue5 = false;
            providerCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix5, defaultValue5));
            String keyPrefix6 = "DATAUPDATE_CONTENT_COVER_LAST";
            boolean defaultValue6 = false;
            coverCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix6, defaultValue6));
            String keyPrefix7 = "DATAUPDATE_CONTENT_EPG_LAST";
            boolean defaultValue7 = true;
            epgCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix7, defaultValue7));
            String keyPrefix8 = "DATAUPDATE_CONTENT_BOUQUETS_LAST";
            boolean defaultValue8 = true;
            bouquetsCheck.setChecked(PreferencesManager.init(this.resolveActivity()).getBoolean2(keyPrefix8, defaultValue8));
        }
        if (fromLast) {
            // 8 is View.GONE. In fromLast mode the bouquets box and its title row are hidden, not
            // just blanked, so they take no space.
            bouquetsCheck.setVisibility(8);
            tableRow.setVisibility(8);
        }
        if (epgCheck.isChecked()) {
            PreferencesManager prefs = PreferencesManager.init(resolveActivity());
            // "ALL" is used when the key was never saved, and it preselects every bouquet.
            // Otherwise entries are decoded, for example "Main,Sports#31# HD" becomes "Main" and
            // "Sports, HD".
            String details = prefs.getString2("DATAUPDATE_CONTENT_EPG_DETAILS", "ALL");
            boolean isAll = details.equals("ALL");
            // Split here for both cases but only used when the value is not "ALL".
            String[] detailArray = details.split(",");
            if (isAll) {
                EpgController epgController = EpgController.getOrCreateInstance(resolveActivity());
                ArrayList bouquets = (ArrayList) epgController.getBouquets();
                int i = 0;
                while (i < bouquets.size()) {
                    Object bObj = bouquets.get(i);
                    ServiceBouquet bouquet = (ServiceBouquet) bObj;
                    String title = bouquet.title4;
                    selectedList.add(title);
                    i++;
                }
            } else {
                String[] parts = detailArray;
                int count = detailArray.length;
                for (int index = 0; index < count; ++index) {
                    String entry = parts[index].replace("#31#", ",");
                    selectedList.add(entry);
                }
            }
        }
        // Builds one checkbox per bouquet in the controller's list order and appends it to the
        // services layout.
        final EpgController epgController = EpgController.getOrCreateInstance(resolveActivity());
        final ArrayList bouquets = (ArrayList) epgController.getBouquets();
        int i = 0;
        while (i < bouquets.size()) {
            Object bObj = bouquets.get(i);
            final ServiceBouquet bouquet = (ServiceBouquet) bObj;
            // The theme wrapper gives each generated checkbox the WizardFormLabelCheckbox style.
            android.content.Context wrapContext = new ContextThemeWrapper(resolveActivity(), R.style.WizardFormLabelCheckbox);
            android.widget.CheckBox checkBox = new CheckBox(wrapContext);
            String title = bouquet.title4;
            checkBox.setText(title);
            EpgController epgController2 = EpgController.getOrCreateInstance(resolveActivity());
            int color = epgController2.getAttrColor(R.attr.color_text_title);
            checkBox.setTextColor(color);
            String title2 = bouquet.title4;
            // Matching is by title string, so any bouquets sharing a title start with the same
            // state.
            boolean isChecked = selectedList.contains(title2);
            checkBox.setChecked(isChecked);
            final EpgController epgController3 = EpgController.getOrCreateInstance(resolveActivity());
            resolveActivity();
            epgController3.updateCheckBoxDrawable(checkBox);
            // Attached after the initial setChecked, so only later changes, whether by the user or
            // by SelectAllListener, reach it.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a bouquet while EPG is off turns EPG on with SelectAllListener
                    // detached; left attached, it would check every other bouquet too.
                    if (isChecked) {
                        boolean epgChecked = epgCheck.isChecked();
                        if (!epgChecked) {
                            epgCheck.setOnCheckedChangeListener(null);
                            epgCheck.setChecked(true);
                            CheckBox barCheck = epgCheck;
                            CompoundButton.OnCheckedChangeListener selectAllCallback = new app.dialogs.SelectAllListener(DataUpdateDialog.this);
                            barCheck.setOnCheckedChangeListener(selectAllCallback);
                        }
                    } else {
                        // Unchecking a bouquet keeps EPG checked while any bouquet remains
                        // checked. Example: with two checked, clearing one leaves EPG on, and
                        // clearing the second turns it off. The detach again stops
                        // SelectAllListener from clearing the remaining boxes.
                        boolean anyChecked = false;
                        for (Object key : bouquetChecks.keySet()) {
                            Object checkObj = bouquetChecks.get(key);
                            CheckBox cb = (CheckBox) checkObj;
                            boolean isBoxChecked = cb.isChecked();
                            if (isBoxChecked) {
                                anyChecked = true;
                            }
                        }
                        epgCheck.setOnCheckedChangeListener(null);
                        epgCheck.setChecked(anyChecked);
                        CheckBox barCheck2 = epgCheck;
                        SelectAllListener selectAllCallback2 = new SelectAllListener(DataUpdateDialog.this);
                        barCheck2.setOnCheckedChangeListener(selectAllCallback2);
                    }
                    EpgController epgController4 = EpgController.getOrCreateInstance(DataUpdateDialog.this.resolveActivity());
                    CheckBox self = checkBox;
                    DataUpdateDialog.this.resolveActivity();
                    // Refreshes the box's drawable to match its new checked state.
                    epgController4.updateCheckBoxDrawable(self);
                }
            });
            linearLayout.addView(checkBox);
            bouquetChecks.put(bouquet, checkBox);
            i++;
        }
        // Attached only after all bouquet boxes exist and hold their initial states, so the EPG
        // box now drives all of them.
        epgCheck.setOnCheckedChangeListener(new app.dialogs.SelectAllListener(this));
        app.core.EpgController controller = app.core.EpgController.getOrCreateInstance(resolveActivity());
        int theme = controller.getDialogTheme();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, theme);
        dialogBuilder.setTitle(R.string.update_data_title)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int which) {
                        // Settings are saved in both modes; in fromLast mode nothing else happens
                        // and no update starts.
                        saveSettings();
                        if (!fromLast) {
                            Intent intent = new Intent(resolveActivity(), BackgroundService.class);
                            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000).
                            intent.addFlags(268435456);
                            boolean epgUpdate = epgCheck.isChecked();
                            intent.putExtra("UPDATE_EPG", epgUpdate);
                            boolean timerUpdate = timerCheck.isChecked();
                            intent.putExtra("UPDATE_TIMER", timerUpdate);
                            boolean moviesUpdate = moviesCheck.isChecked();
                            intent.putExtra("UPDATE_MOVIES", moviesUpdate);
                            boolean movieLocUpdate = movieLocationsCheck.isChecked();
                            intent.putExtra("UPDATE_MOVIELOCATIONS", movieLocUpdate);
                            boolean noMovies = !movieLocationsCheck.isChecked();
                            noMovies = noMovies && !moviesCheck.isChecked();
                            // True only when both movie boxes are unchecked. Example: movies off
                            // and locations on gives false.
                            intent.putExtra("NO_MOVIES_UPDATE", noMovies);
                            boolean tagsUpdate = tagsCheck.isChecked();
                            intent.putExtra("UPDATE_TAGS", tagsUpdate);
                            boolean providerUpdate = providerCheck.isChecked();
                            intent.putExtra("UPDATE_PROVIDER", providerUpdate);
                            boolean piconsUpdate = false;
                            // Picons are never requested from this dialog.
                            intent.putExtra("UPDATE_PICONS", piconsUpdate);
                            boolean bouquetsUpdate = bouquetsCheck.isChecked();
                            intent.putExtra("UPDATE_BOUQUETS", bouquetsUpdate);
                            boolean coverUpdate = coverCheck.isChecked();
                            intent.putExtra("UPDATE_COVER", coverUpdate);
                            // Each bouquet title becomes its own boolean extra key, for example
                            // "Main" mapped to true.
                            Iterator iter = bouquetChecks.keySet().iterator();
                            while (iter.hasNext()) {
                                Object nextKey = iter.next();
                                Object checkObj = bouquetChecks.get(nextKey);
                                CheckBox cb = (CheckBox) checkObj;
                                ServiceBouquet bq = (ServiceBouquet) nextKey;
                                String bqTitle = bq.title4;
                                boolean isBoxChecked = cb.isChecked();
                                intent.putExtra(bqTitle, isBoxChecked);
                            }
                            TaskManager manager = TaskManager.getInstance(resolveActivity());
                            // Pending tasks are cancelled and the running service is stopped
                            // before the start, so the new start carries only these extras after
                            // the earlier work has been dropped.
                            manager.cancelAll();
                            Intent stopIntent = new Intent(resolveActivity(), BackgroundService.class);
                            resolveActivity().stopService(stopIntent);
                            EpgController epgController2b = EpgController.getOrCreateInstance(resolveActivity());
                            EpgController.startServiceSafe(resolveActivity(), intent);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new app.dialogs.CancelDialogListener())
                .setNeutralButton(R.string.default_dataupdate, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int which) {
                        // In fromLast mode the fixed defaults turn on only timer, EPG and
                        // bouquets. Otherwise the boxes copy the stored default selection from the
                        // unsuffixed keys. Setting the EPG box fires SelectAllListener, so every
                        // bouquet box follows it before the save.
                        boolean isFromLast = fromLast;
                        if (isFromLast) {
                            timerCheck.setChecked(true);
                            moviesCheck.setChecked(false);
                            movieLocationsCheck.setChecked(false);
                            tagsCheck.setChecked(false);
                            providerCheck.setChecked(false);
                            coverCheck.setChecked(false);
                            epgCheck.setChecked(true);
                            bouquetsCheck.setChecked(true);
                        } else {
                            timerCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_TIMER", true));
                            moviesCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_MOVIES", true));
                            movieLocationsCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_MOVIELOCATIONS", false));
                            tagsCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_TAGS", true));
                            providerCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_PROVIDER", false));
                            coverCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_COVER", false));
                            epgCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_EPG", true));
                            bouquetsCheck.setChecked(PreferencesManager.init(DataUpdateDialog.this.resolveActivity()).getBoolean2("DATAUPDATE_CONTENT_BOUQUETS", true));
                        }
                        // The clicked dialog closes after the button, so a new instance with the
                        // same activity and mode is shown; it rebuilds its bouquet boxes from what
                        // was just saved.
                        saveSettings();
                        FragmentManager fm = getFragmentManager();
                        DataUpdateDialog newDialog = new DataUpdateDialog();
                        newDialog.activity = getActivity();
                        boolean lastState = fromLast;
                        newDialog.fromLast = lastState;
                        newDialog.show(fm, "fragment_dataupdate_dialog");
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }
}
