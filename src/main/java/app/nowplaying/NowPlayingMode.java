/*
 * Fragment that lists what is playing now, under a parallax screenshot header, and refreshes when
 * EpgController reports changes. It registers as a property listener in onCreateView and
 * unregisters in onDestroyView, where it also cancels the adapter's pending load. Each reload
 * shows the progress bar, rebuilds the adapter through setupListView and queues an
 * ActiveServiceInfoTask. An ACTIVE_EVENT_INFORMATION event then hides the progress bar and, if
 * previews are enabled, queues a ScreenshotTask. An ACTIVE_SCREENSHOT event fills the header. All
 * view changes from events are posted with runOnUiThread.
 */
package app.nowplaying;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxListView;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.remote.ui.RemoteMode;
import app.tasks.ActiveServiceInfoTask;
import app.tasks.ScreenshotTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public final class NowPlayingMode extends ContentFragment implements PropertyChangeListener {
  public View rootView;

  public ParallaxListView listView;

  public NowPlayingAdapter adapter;

  public TextView emptyView;

  public static final int DEFAULT_INDEX = 0;

  @Override
  public String getTitle() {
    return mainActivity.getString(R.string.actionbar_nowplaying);
  }

  @Override
  public View getContentView() {
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This registration pairs with the removal in onDestroyView, so each created view adds exactly
    // one listener.
    EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);

    rootView = inflater.inflate(R.layout.fragment_control_now, container, false);

    listView = (ParallaxListView) rootView.findViewById(R.id.ListViewNowPlaying);

    // Add header
    ImageView imageHeader = new ImageView(mainActivity);

    imageHeader.setBackgroundColor(Color.BLACK);
    // This id is how the event handlers find the header again through rootView.findViewById.
    imageHeader.setId(R.id.imageViewScreenshot);
    imageHeader.setLayoutParams(
        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

    // The header becomes the list's first row and scrolls with a parallax effect.
    listView.addParallaxedHeaderView(imageHeader);

    // Empty view, shows a loading text
    emptyView = new TextView(mainActivity);

    setupScrollListeners(rootView, listView, null, null);

    return rootView;
  }

  @Override
  public void onDestroyView() {
    EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);

    // The adapter stays null until setupListView has run, for example if the view is destroyed
    // before the first onResume.
    if (adapter != null) {
      try {
        AsyncTask loadTask = adapter.loadTask;
        if (loadTask != null && !loadTask.isCancelled()) {
          NowPlayingAdapter.class.toString();
          // Passing true lets the cancel interrupt a load that is already running. Any exception
          // is swallowed so that super.onDestroyView always runs.
          adapter.loadTask.cancel(true);
        }
      } catch (Exception e) {
        // ignore errors while cancelling
      }
    }

    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Every return to this screen rebuilds the list and requests fresh service info.
    reload();
  }

  @Override
  public void propertyChange(final PropertyChangeEvent event) {
    // Timer events reload even when the screen is not on top. The remaining events are handled
    // only while isViewActive is true.
    if ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName())) {
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reload();
        }
      });
    } else if ("TIMER_REMOVED".equals(event.getPropertyName()) || "TIMER_STATE_CHANGED".equals(event.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(event.getPropertyName())) {
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reload();
        }
      });
    } else if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName()) && isViewActive()) {
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The adapter is rebuilt before the header is updated for the new event.
          setupListView();

          EpgEvent ev = (EpgEvent) event.getNewValue();
          // A null event, a null title or an empty title clears the header bitmap and hides the
          // header.
          if (ev == null || ev.getTitle() == null || ev.getTitle().length() == 0) {
            ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
            rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
          } else {
            // The preview preference defaults to true when unset. The two further preferences,
            // also defaulting to true, are passed to the task along with the controller's screen
            // width.
            if (PreferencesManager.getInstance().getBoolean2("check_showpreview_nowplaying", true))
              TaskManager
                  .getInstance(mainActivity)
                  .addTask(
                      new ScreenshotTask(EpgController.getOrCreateInstance(mainActivity).getScreenWidth(),
                          PreferencesManager.getInstance().getBoolean2("check_screen_video_nowplaying", true),
                          PreferencesManager.getInstance().getBoolean2("check_screen_osd_nowplaying", true)));
          }

          // This hides the progress bar that reload showed, in every branch above.
          rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.GONE);
        }
      });
    } else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName()) && isViewActive()) {
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // If previews are disabled or the new value is null, the header keeps its current bitmap
          // and visibility.
          if (PreferencesManager.getInstance().getBoolean2("check_showpreview_nowplaying", true))
            if (event.getNewValue() != null) {
              ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap((Bitmap) event
                  .getNewValue());
              rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);

              int imageHeight = ((Bitmap) event.getNewValue()).getHeight();
            }
        }
      });
    } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName()) && isViewActive()) {
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Turning previews off clears and hides the header at once. The reload below runs in
          // either case.
          if (!PreferencesManager.getInstance().getBoolean2("check_showpreview_nowplaying", true)) {
            ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
            rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
          }

          reload();
        }
      });
    } else if ("POWER_TASK_FINISHED".equals(event.getPropertyName()) && isViewActive()) {
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reload();
        }
      });
    }
  }

  @Override
  public ServiceBouquet getBouquet() {
    // The cast requires the controller to return an ArrayList.
    List<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) EpgController.getOrCreateInstance(mainActivity).getBouquets();

    // With DEFAULT_INDEX at 0, a list of three bouquets returns the first one and an empty list
    // falls through to null.
    if (bouquets.size() > DEFAULT_INDEX)
      return bouquets.get(DEFAULT_INDEX);

    if (bouquets.size() > 0)
      return bouquets.get(0);

    // Callers must handle null when the controller has no bouquets.
    return null;
  }

  @Override
  public void reload() {
    // rootView must already exist, so reload only works after onCreateView.
    rootView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.VISIBLE);

    setupListView();

    TaskManager.getInstance(mainActivity).addTask(new ActiveServiceInfoTask(4));

    // The request is keyed by RemoteMode's class name and the REFRESH_FINISHED name.
    EpgController.getOrCreateInstance(mainActivity).runTask(RemoteMode.class.toString(), "REFRESH_FINISHED");
  }

  public void setupListView() {
    // emptyView is created in onCreateView. When it exists, the list shows the loading text while
    // the adapter has no rows.
    if (emptyView != null) {
      emptyView.setText(getSafeResources().getString(R.string.loading_data));
      listView.setEmptyView(emptyView);
    }

    // A fresh adapter is built on every call, and onDestroyView reads the latest one's loadTask.
    adapter = new NowPlayingAdapter(mainActivity, mainActivity, this, emptyView);
    listView.setAdapter(adapter);

    // This replaces any earlier scroll listener with one that ignores scrolling.
    listView.setOnScrollListener(new EmptyScrollListener());
  }

  @Override
  public EpgEvent getCurrentEvent() {
    // This screen exposes no single current event.
    return null;
  }

  @Override
  public List<EpgEvent> getEvents() {
    // A new empty list is returned on each call, so callers cannot change shared state through it.
    return new ArrayList<EpgEvent>();
  }

  @Override
  public void onActionDone() {
    // No Op
  }

  /** True while this screen is shown (its view exists and no other screen is on top). */
  public final boolean isViewActive() {
    return rootView != null && isTopFragmentCompatible();
  }
}
