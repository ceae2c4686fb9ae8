/*
 * Runs a remote-control screen: a keypad built by RemoteKeypadAdapter over the inflated layout,
 * plus a now-playing row with the current event, service logo, progress and a receiver screenshot.
 * onResume calls reload, which hides the row, queues an ActiveServiceInfoTask when remote previews
 * are enabled, and runs a refresh task. Updates arrive as property events from the EpgController,
 * with which the fragment registers in onCreateView and unregisters in onDestroyView.
 * propertyChange posts each event to the UI thread and calls the static showNowPlaying and
 * showScreenshot helpers or updates the keypad. The latest screenshot is kept for saveScreenshot,
 * whose picker result onActivityResult writes as PNG.
 */
package app.remote.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.tasks.ActiveServiceInfoTask;
import app.tasks.ScreenshotTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

public final class RemoteMode extends ContentFragment implements PropertyChangeListener {

    // UI
    public View rootView;
    /**
     * Rebuilt over the same root view when VIEWSETTINGS_CHANGED arrives; CONTROL_REMOTE_FINISHED
     * calls updateButtons on it.
     */
    public RemoteKeypadAdapter helper;

    // Data
    public Bitmap screenshot;

    /**
     * Shows the picon image when the use-picons preference (default true) is on and the controller
     * has a picon for the reference; otherwise shows the text button labelled with the service
     * name. Exactly one of the two views is visible afterwards.
     */
    public static void updateLogo(String ref, String name, ImageButton imageButtonLogo, Button buttonLogo, MainActivity activity) {
        if (PreferencesManager.getInstance().getBoolean2("check_usepicons", true) && EpgController.getOrCreateInstance(activity).hasPicon(ref)) {
            imageButtonLogo.setImageBitmap(EpgController.getOrCreateInstance(activity).getPicon(ref, false));
            buttonLogo.setVisibility(View.GONE);
            imageButtonLogo.setVisibility(View.VISIBLE);
        } else {
            imageButtonLogo.setVisibility(View.GONE);
            buttonLogo.setVisibility(View.VISIBLE);

            buttonLogo.setText(name);
        }
    }

    /**
     * Fills the now-playing row from an event. An event counts as complete only with a non-empty
     * title plus start and end dates. Incomplete events fall into message states, while complete
     * ones get times, description and progress. Whenever the title is non-empty, a screenshot task
     * may be queued under the zap or remote preference keys, chosen by fromZapper. The row opens
     * the detail view only for complete events.
     */
    public static void showNowPlaying(EpgEvent event, View rootView, MainActivity activity, ContentFragment fragment, boolean isMainMode, boolean fromZapper) {
        TextView eventNameLabel = rootView.findViewById(R.id.eventNameLabel);
        TextView eventTimeLabel = rootView.findViewById(R.id.eventTimeLabel);
        TextView eventAfterlabel = rootView.findViewById(R.id.eventAfterlabel);
        ((TextView) rootView.findViewById(R.id.eventAfterlabel2)).setVisibility(View.GONE);
        ProgressBar progressBar = rootView.findViewById(R.id.progressBarEvent);
        ImageButton imageButtonLogo = rootView.findViewById(R.id.imageButtonLogo);
        ImageButton imageButtonTimer = rootView.findViewById(R.id.imageButtonTimer);
        Button buttonLogo = rootView.findViewById(R.id.buttonLogo);

        // An event with a serviceName is handled as a recording: it shows its start date and a
        // size in GB instead of a time span, and its progress bar stays hidden.
        boolean recording = event != null && event.serviceName != null;
        imageButtonTimer.setVisibility(View.GONE);

        boolean hasEvent = false;
        if (event != null && event.getTitle() != null && event.getTitle().length() > 0 && event.start != null && event.end != null) {
            hasEvent = true;
        }

        boolean noEpgData = false;

        // No complete event information
        if (!hasEvent) {
            showScreenshot(null, false, rootView, false);

            // A title without complete dates: with no reference, only the title is shown; with a
            // reference, the no-EPG text, the waiting hint and the service logo are shown.
            if (event != null && event.getTitle() != null && event.getTitle().length() != 0) {
                if (event.getReference() == null || event.getReference().length() == 0) {
                    // Title only
                    eventNameLabel.setText(event.getTitle());
                    eventTimeLabel.setVisibility(View.GONE);
                    eventAfterlabel.setVisibility(View.GONE);
                    imageButtonLogo.setVisibility(View.GONE);
                    buttonLogo.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else if (event.getReference() != null && event.getReference().length() != 0) {
                    // Now playing
                    eventNameLabel.setText(R.string.no_epg_data);
                    eventTimeLabel.setText(R.string.waiting_on_update);
                    eventTimeLabel.setVisibility(View.VISIBLE);
                    eventAfterlabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    updateLogo(event.getReference(), event.getName(), imageButtonLogo, buttonLogo, activity);
                } else {
                    // No service found
                    eventNameLabel.setText(R.string.no_service_active);
                    eventTimeLabel.setVisibility(View.GONE);
                    eventAfterlabel.setVisibility(View.GONE);
                    imageButtonLogo.setVisibility(View.GONE);
                    buttonLogo.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

                // The preview preference keys come in a zap set and a remote set. fromZapper picks
                // which set decides whether a ScreenshotTask is queued and which two boolean flags
                // it receives.
                if (fromZapper) {
                    if (PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true)) {
                        // Create screenshot task
                        TaskManager.getInstance(activity).addTask(new ScreenshotTask(EpgController.getOrCreateInstance(activity).getActivityFlagsWithView(), PreferencesManager.getInstance().getBoolean2("check_screen_video_zap", true), PreferencesManager.getInstance().getBoolean2("check_screen_osd_zap", true)));
                    }
                } else {
                    if (PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true)) {
                        // Create screenshot task
                        TaskManager.getInstance(activity).addTask(new ScreenshotTask(EpgController.getOrCreateInstance(activity).getActivityFlagsWithView(), PreferencesManager.getInstance().getBoolean2("check_screen_video_remote", true), PreferencesManager.getInstance().getBoolean2("check_screen_osd_remote", true)));
                    }
                }
            } else if (PreferencesManager.getInstance().profileFlag) {
                // Reached with a null event or an empty title: a set profileFlag selects the
                // no-connection text, otherwise the standby text below is used.
                eventNameLabel.setText(R.string.no_connection);
                eventTimeLabel.setVisibility(View.GONE);
                eventAfterlabel.setVisibility(View.GONE);
                imageButtonLogo.setVisibility(View.GONE);
                buttonLogo.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                eventNameLabel.setText(R.string.receiver_instandby);
                eventTimeLabel.setVisibility(View.GONE);
                eventAfterlabel.setVisibility(View.GONE);
                imageButtonLogo.setVisibility(View.GONE);
                buttonLogo.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // For a complete event, the time, description and progress start out visible; the
            // placeholder-title branch and the recording branch hide parts of them again.
            eventTimeLabel.setVisibility(View.VISIBLE);
            eventAfterlabel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // The title "*****" marks missing EPG data. noEpgData then keeps the non-recording
            // branch below from overwriting the waiting text or re-showing progress.
            if (event.getTitle() == null || event.getTitle().equals("*****")) {
                eventNameLabel.setText(activity.getResources().getString(R.string.no_epg_data2));
                eventTimeLabel.setText(R.string.waiting_on_update);
                eventAfterlabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noEpgData = true;
            } else {
                eventNameLabel.setText(event.getTitle());
            }

            updateLogo(event.getReference(), event.getName(), imageButtonLogo, buttonLogo, activity);

            if (fromZapper) {
                if (PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true)) {
                    // Create screenshot task
                    TaskManager.getInstance(activity).addTask(new ScreenshotTask(EpgController.getOrCreateInstance(activity).getActivityFlagsWithView(), PreferencesManager.getInstance().getBoolean2("check_screen_video_zap", true), PreferencesManager.getInstance().getBoolean2("check_screen_osd_zap", true)));
                }
            } else {
                if (PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true)) {
                    // Create screenshot task
                    TaskManager.getInstance(activity).addTask(new ScreenshotTask(EpgController.getOrCreateInstance(activity).getActivityFlagsWithView(), PreferencesManager.getInstance().getBoolean2("check_screen_video_remote", true), PreferencesManager.getInstance().getBoolean2("check_screen_osd_remote", true)));
                }
            }

            if (recording) {
                // Recording preview
                Date beginDate = event.start;
                // Recordings show the date plus the start time rather than a start-to-end span.
                String epgEventTime = EpgController.getOrCreateInstance(activity).formatDate(beginDate, false) + " " + EpgDatabaseHelper.getTimeFormat().format(beginDate);

                progressBar.setVisibility(View.GONE);

                // eventId is turned into a double and divided by 1024^3 for the GB figure. For
                // example, 3221225472 gives 3.0 with the #0.0 pattern, and a durationSeconds of
                // 5400 shows as 90 minutes through integer division.
                double sizeBytes = (double) Double.valueOf(event.eventId) / (1024 * 1024 * 1024);
                DecimalFormat df = new DecimalFormat("#0.0");
                eventTimeLabel.setText(epgEventTime + " (" + (event.durationSeconds / 60) + " " + activity.getString(R.string.minutes_short) + " / " + df.format(sizeBytes) + " GB)");

                eventAfterlabel.setText(EpgController.joinAndTruncate(event.shortDesc, event.longDesc, 200));
            } else if (!noEpgData) {
                FastDateFormat timeFormat = EpgDatabaseHelper.getTimeFormat();

                // With a null time format, the time label keeps whatever text it held before.
                if (timeFormat != null) {
                    // For example, with an HH:mm format and 5400 seconds, this reads "20:15 -
                    // 21:45 <oclock> (90 <min>)".
                    eventTimeLabel.setText(timeFormat.format(event.start) + " - " + timeFormat.format(event.end) + " " + activity.getString(R.string.oclock) + " (" + (event.durationSeconds / 60) + " " + activity.getString(R.string.minutes_short) + ")");
                }

                eventAfterlabel.setText(EpgController.joinAndTruncate(event.shortDesc, event.longDesc, 200));

                // Progress is counted in whole minutes: the maximum is the duration divided by 60,
                // and the value is the minutes elapsed since start. A 90-minute event started 30
                // minutes ago shows 30 of 90, and ProgressBar clamps values before the start or
                // past the end into its range.
                progressBar.setMax(event.durationSeconds / 60);
                progressBar.setProgress((int) ((new Date().getTime() - event.start.getTime()) / 1000 / 60));
            }
        }

        // Complete events make the row open the detail view. Otherwise fresh no-op listeners
        // replace any earlier ones, so a click can't open an event shown before.
        if (hasEvent) {
            View tableRowEvent = rootView.findViewById(R.id.tableRowNowPlaying);
            tableRowEvent.setOnClickListener(new NowPlayingClickListener(fragment, activity, event));
            tableRowEvent.setOnLongClickListener(new NoLongClickAction());
        } else {
            View tableRowEvent = rootView.findViewById(R.id.tableRowNowPlaying);
            tableRowEvent.setOnClickListener(new NoClickAction());
            tableRowEvent.setOnLongClickListener(new NoLongClickHandler());
        }
    }

    /**
     * Shows the screenshot area when previews are enabled and either init is set or a bitmap is
     * given; the image is replaced only for a non-null bitmap, so init alone keeps the current
     * one. Otherwise the area is cleared and hidden only when alwaysHideScreenshot is set, and
     * visibility stays unchanged if it is not.
     */
    public static void showScreenshot(Bitmap bmp, boolean init, View rootView, boolean alwaysHideScreenshot) {
        if (PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true) && (init || bmp != null)) {
            rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);

            if (bmp != null) {
                ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(bmp);
            }
        } else {
            if (alwaysHideScreenshot) {
                ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
                rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
                rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void reload() {
        // The row stays hidden until an ACTIVE_EVENT_INFORMATION event fills it, and that event
        // also hides the loading spinner shown here.
        rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);

        if (PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true)) {
            rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.VISIBLE);
            TaskManager.getInstance(mainActivity).addTask(new ActiveServiceInfoTask(4));
        }

        // This runs whether or not previews are enabled.
        EpgController.getOrCreateInstance(mainActivity).runTask(RemoteMode.class.toString(), "REFRESH_FINISHED");
    }

    /**
     * Dismisses the soft keyboard using the search menu view's window token. It does nothing when
     * the activity or that view is absent, and any exception is swallowed so the pause and destroy
     * callbacks still go on.
     */
    public void hideKeyboard() {
        try {
            if (mainActivity != null) {
                View view = mainActivity.findViewById(R.id.menu_search);

                if (view != null) {
                    EpgController.log("Hide keyboard", false, false, false);
                    InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the system create-document picker for a PNG named screenshot.png; the bitmap itself is
     * written in onActivityResult after the user picks a target. The storage permission check runs
     * first, but no picker opens until a screenshot has arrived.
     */
    public void saveScreenshot() {
        EpgController.getOrCreateInstance(mainActivity).checkStoragePermission(mainActivity);

        try {
            if (screenshot == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TITLE, "screenshot.png");

            if (Build.VERSION.SDK_INT >= 29) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "");
            }

            // Request code 10004 must match the check in onActivityResult.
            startActivityForResult(intent, 10004);
        } catch (Exception e) {
            EpgController.log(e.getMessage(), false, false, false);
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_remote_control);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Objects.toString(data);

        // Only a result for the 10004 request, with RESULT_OK and a returned URI, writes anything;
        // a cancelled picker leaves the bitmap unsaved.
        if (requestCode == 10004 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            if (uri != null) {
                OutputStream os = null;

                try {
                    os = mainActivity.getContentResolver().openOutputStream(uri);
                    // Writes the current screenshot field as a PNG; PNG is lossless, so the
                    // quality value of 100 is ignored.
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, os);
                    Toast.makeText(mainActivity, getSafeResources().getString(R.string.screenshot_saved), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    EpgController.logException("Exception in saveScreenshot 1", e);
                } finally {
                    // The stream is closed in finally so it is released even when compression or
                    // the toast throws; close errors are logged separately.
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                        EpgController.logException("Exception in saveScreenshot 2", e);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here pairs with the removal in onDestroyView, so property events reach this
        // fragment only from view creation to view destruction.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);
        rootView = inflater.inflate(R.layout.fragment_control_remote, container, false);

        // Keypad layout
        helper = new RemoteKeypadAdapter(mainActivity, rootView);

        // Now playing
        rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The keyboard is dismissed both on pause and on destroy.
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // This unregisters in onDestroyView rather than onDestroy, matching where onCreateView
        // registered, so no callback reaches a view that has been torn down.
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onActionDone() {

    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests fresh service info and a refresh through reload.
        reload();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {

        // Each handled event is ignored unless isTopFragmentCompatible() holds. Its view work is
        // posted with runOnUiThread, so it runs on the UI thread whichever thread fires the event.
        if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName()) && isTopFragmentCompatible()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.GONE);

                    // The spinner is hidden either way, but the row is shown and filled only with
                    // remote previews enabled.
                    if (PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true)) {
                        rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);
                        EpgEvent event1 = (EpgEvent) event.getNewValue();

                        // fromZapper is false here, so the remote preview keys decide the
                        // screenshot task.
                        showNowPlaying(event1, rootView, mainActivity, RemoteMode.this, false, false);
                    }
                }
            });
        } else if ("CONTROL_REMOTE_FINISHED".equals(event.getPropertyName()) && isTopFragmentCompatible()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    helper.updateButtons();
                }
            });
        } else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName()) && isTopFragmentCompatible()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A null value is ignored, keeping the last bitmap available to
                    // saveScreenshot.
                    if (event.getNewValue() != null) {
                        screenshot = (Bitmap) event.getNewValue();

                        showScreenshot(screenshot, false, rootView, false);
                        int newHeight = screenshot.getHeight();
                    }
                }
            });
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName()) && isTopFragmentCompatible()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The keypad is rebuilt on the same root view, then the screenshot area is
                    // shown with init true; with previews off it is hidden and its image cleared.
                    // reload then fetches fresh state.
                    helper = new RemoteKeypadAdapter(mainActivity, rootView);
                    showScreenshot(null, true, rootView, true);
                    reload();
                }
            });
        } else if ("POWER_TASK_FINISHED".equals(event.getPropertyName()) && isTopFragmentCompatible()) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // After a power task the whole screen state is requested again.
                    reload();
                }
            });
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public ServiceBouquet getBouquet() {
        // Returns the controller's first bouquet, or null when the list is empty; the list
        // returned is cast to ArrayList.
        ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) EpgController.getOrCreateInstance(mainActivity).getBouquets();

        if (bouquets.size() > 0) {
            return bouquets.get(0);
        } else {
            if (bouquets.size() > 0) {
                return bouquets.get(0);
            }
        }

        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public List<EpgEvent> getEvents() {
        // This screen has no event list, so each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return null;
    }
}
