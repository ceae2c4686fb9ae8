package screenshot;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.Toast;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.prefs.PreferencesManager;
import app.tasks.ScreenshotTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Shows a screenshot of what the receiver shows (video and/or OSD, as set in the view settings) and saves it. */
public final class ScreenshotMode extends ContentFragment implements PropertyChangeListener {

    public View rootView;
    public Bitmap screenshot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before rootView is set; removed again in onDestroyView.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);
        rootView = inflater.inflate(R.layout.fragment_control_screenshot, container, false);
        setupScrollListeners(rootView, rootView.findViewById(R.id.scrollViewScreenshot), null, null);
        return rootView;
    }

    @Override
    public void reload() {
        // The spinner stays until ACTIVE_SCREENSHOT arrives and hides it.
        rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.VISIBLE);
        // Video and OSD are both taken unless switched off in the view settings.
        TaskManager.getInstance(mainActivity).addTask(new ScreenshotTask(EpgController.getOrCreateInstance(mainActivity).getScreenWidth(),
                PreferencesManager.getInstance().getBoolean2("check_screen_video_screenshot", true),
                PreferencesManager.getInstance().getBoolean2("check_screen_osd_screenshot", true)));

        // Announced as soon as the task is queued, not when the screenshot arrives.
        EpgController.getOrCreateInstance(mainActivity).runTask(ScreenshotMode.class.toString(), "REFRESH_FINISHED");
    }

    public void saveScreenshot() {
        EpgController.getOrCreateInstance(mainActivity).checkStoragePermission(mainActivity);

        try {
            // Before the first screenshot arrives, the save picker is not opened.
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

            // 10004 is the request code onActivityResult matches; the two must stay equal.
            startActivityForResult(intent, 10004);
        } catch (Exception e) {
            EpgController.log(e.getMessage(), false, false, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed pick with a target writes; a cancelled picker, or no screenshot by
        // then, leaves the file alone.
        if (requestCode == 10004 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && screenshot != null) {
            Uri uri = data.getData();
            OutputStream os = null;

            try {
                os = mainActivity.getContentResolver().openOutputStream(uri);
                // PNG is lossless, so the quality value of 100 has no effect.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, os);
                Toast.makeText(mainActivity, getSafeResources().getString(R.string.screenshot_saved), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                EpgController.logException("Exception in ScreenshotMode.onActivityResult", e);
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    EpgController.logException("Exception in ScreenshotMode.onActivityResult", e);
                }
            }
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events can arrive before rootView is set, since the listener is registered before the
        // layout is inflated.
        if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName()) && isTopFragmentCompatible() && rootView != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.GONE);
                    hideRefresh();

                    // A missing screenshot keeps the last one on screen; the empty note shows only
                    // when there never was one.
                    if (event.getNewValue() != null) {
                        screenshot = (Bitmap) event.getNewValue();
                        ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(screenshot);
                        rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.textViewScreenshotEmpty).setVisibility(View.GONE);
                    } else if (screenshot == null) {
                        rootView.findViewById(R.id.textViewScreenshotEmpty).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (("VIEWSETTINGS_CHANGED".equals(event.getPropertyName()) || "POWER_TASK_FINISHED".equals(event.getPropertyName()))
                && isTopFragmentCompatible() && rootView != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A change of the view settings (video, OSD) or a power task takes a new
                    // screenshot.
                    reload();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume takes a new screenshot, so coming back never shows an old one.
        reload();
    }

    @Override
    public void onDestroyView() {
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_screenshot);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        return new ArrayList<>();
    }

    @Override
    public void onActionDone() {
    }
}
