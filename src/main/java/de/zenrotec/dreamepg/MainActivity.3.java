package de.zenrotec.dreamepg;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.detail.EventDetailFragment;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter;
import app.decor.Listener;
import de.zenrotec.dreamepg.premium.R;

import app.epg.list.EpgSingleFragment;

import app.player.CastManager;
import app.player.CastListener;
import app.core.EpgController;
import app.search.MenuModel;
import app.search.PlayerOverlayFragment;
import app.search.SearchQuery;
import app.search.SearchRequestEditFragment;
import app.search.SearchRequestDetailFragment;
import app.search.SearchPagerAdapter;
import app.autotimer.AutoTimerEditFragment2;
import app.autotimer.SearchCriteria;
import app.list.BouquetDetailFragment;
import app.list.ProvidersFragment;
import app.model.MovieRecyclerViewAdapter;
import app.model2.ServiceBouquet;
import app.model2.ChannelRef;
import app.provider.ProviderDetailFragment;
import app.remote.ui.RemoteMode;
import app.zapper.ZapperTabFragment;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;

import app.prefs.ScreenStateReceiver;
import app.prefs.PreferencesManager;

import app.tasks.TaskManager;
import app.tasks.RemoteButtonAction;
import app.tasks.TvCastTask;
import app.timer.TimerChangeListener;
import app.timer.TimerEventAdapter;

import app.ContentFragment;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener
{
  public static int tabIndex;
  public static int lastNavItem = -1;
  public static String activeProfileName = "";
  public DrawerLayout drawerLayout;
  public Menu optionsMenu;
  public static final ArrayList fragmentStack = new ArrayList();
  public static ContentFragment currentFragment; // Current displayed fragment
  public static boolean detailPaneActive = false;
  public static ProgressDialog progressDialog = null;
  public boolean flagFour;
  public ScreenStateReceiver appSettings;
  public DrawerToggle drawerToggle;
  public boolean dataChanged;
  public boolean hasNavHeader;

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    try
    {
      initialize(savedInstanceState);
      toString();
      int currentCount = PreferencesManager.init(this).getInteger(0, "count");
      currentCount++;
      PreferencesManager.init(this).putInt(currentCount, "count");

      // Debug: turn on the screen
      if (EpgController.getInstance(this).busy == true && !EpgController.getInstance(this).alarmsSuspended)
      {
        EpgController controller = EpgController.getInstance(this);
        EpgController.log("DEBUG: Turn on screen", false, false, false);
        ((PowerManager) controller.getContext(false).getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "debug_tag").acquire();
      }

      // Restore last crash
      if (PreferencesManager.init(this.getApplicationContext()).getString2("LAST_CRASH", "").length() > 0)
      {
        checkLastCrash();
      }

      if (!EpgController.getInstance(this).alarmsSuspended && !EpgController.getInstance(this).startupSuppressed)
      {
        AlarmManagerReceiver.checkLastUpdate(this);

        // Show http error
        if (PreferencesManager.init(this).getString2("HTTP_ERROR", null) != null && PreferencesManager.init(this).getBoolean2("ignore_http_error", false) == false && EpgController.isPremiumOrTrial())
        {
          String errorMessage = PreferencesManager.init(this).getString2("HTTP_ERROR", null);
          PreferencesManager.init(this).putString("HTTP_ERROR", null);

          AlertDialog.Builder httpErrorDialog = new AlertDialog.Builder(MainActivity.this, EpgController.getInstance(MainActivity.this).darkDialog());
          httpErrorDialog.setTitle(R.string.http_error_title);
          httpErrorDialog.setMessage(getString(R.string.http_error_msg) + "\n" + errorMessage);
          httpErrorDialog.setPositiveButton(R.string.ok, null);
          httpErrorDialog.setNeutralButton(R.string.dont_show_again, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              PreferencesManager.init(MainActivity.this).putBoolean("ignore_http_error", true);
            }
          });

          try
          {
            httpErrorDialog.create().show();
          }
          catch (Exception e)
          {
          }


        }
      }

      // Initialize Chromecast if wanted
      if (runSetupMigration() && PreferencesManager.init(this).getBoolean2("use_chromecast", true) && !EpgController.getInstance(this).startupSuppressed)
      {
        CastManager.getInstance(this, this);
      }

      // Request notification permission
      if (Build.VERSION.SDK_INT >= 23 && android.support.v4.media.e_2.a(this) == -1)
      {
        androidx.appcompat.widget.d_2.f(this, new String[]{"android.permission.POST_NOTIFICATIONS"});
      }

      // Restart after theme change
      if (PreferencesManager.init(this).getBoolean2("RESTART_AFTER_THEME_CHANGE", false))
      {
        EpgController.log("Restarting after theme change", false, false, false);
        PreferencesManager.init(this).putBoolean("RESTART_AFTER_THEME_CHANGE", false);
        EpgController.getInstance(this).runTask(null, "VIEWSETTINGS_CHANGED");
      }
    }
    catch (Exception e)
    {
      EpgController.logError("App crashed on startup", e);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();
      EpgController.logError(sStackTrace, e);

      int versionCode = 0;
      try
      {
        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      }
      catch (Exception ignored)
      {

      }
      PreferencesManager.init(this.getApplicationContext()).putString("LAST_CRASH", "Crashed on startup in build " + versionCode + " " + sStackTrace);
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {

    if (currentFragment instanceof AutoTimerEditFragment2)
    {
      getMenuInflater().inflate(R.menu.menu_actionbar_autotimer_edit, menu);

      MenuItem item = menu.findItem(R.id.menu_autotimer_delete);
      if (item != null)
      {
        boolean visible = false;
        SearchCriteria savedTimer = AutoTimerEditFragment2.savedTimer;
        if (savedTimer != null && savedTimer.name != null && savedTimer.name.length() > 0)
        {
          visible = true;
        }
        item.setVisible(visible);
      }
    }

    else if (currentFragment instanceof SearchRequestEditFragment)
    {
      getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest_edit, menu);
    }
    else if (currentFragment instanceof TimerChangeListener)
    {
      getMenuInflater().inflate(R.menu.menu_actionbar_timer_edit, menu);
    }
    else if (currentFragment instanceof ProvidersFragment && !(currentFragment instanceof ProviderDetailFragment) && !(currentFragment instanceof ZapperTabFragment))
    {
      getMenuInflater().inflate(R.menu.menu_provider_edit, menu);
    }
    else if (!(currentFragment instanceof MenuModel) && (getTopSearchFragment() == null || currentFragment instanceof EpgSingleFragment))
    {
      if (currentFragment instanceof EventDetailFragment && currentFragment.getEvent() != null)
      {
        if (currentFragment.getEvent().isMovie())
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);
        }
        else if (currentFragment.getEvent().isTimer)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
        }
        else if (currentFragment.getEvent() instanceof SearchQuery)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);
        }
        else if (currentFragment.getEvent() instanceof ServiceBouquet)
        {
          getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);

          MenuItem item = menu.findItem(R.id.menu_add_services);
          if (item != null)
          {
            item.setVisible(detailPaneActive);
          }
        }
        else
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
        }

        BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
      }
      else
      {
        if (tabIndex == 5)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_timer, menu);
          }
        }
        else if (tabIndex == 14)
        {
          getMenuInflater().inflate(R.menu.menu_signal, menu);
        }
        else if (tabIndex == 8)
        {
          getMenuInflater().inflate(R.menu.menu_zap, menu);
        }
        else if (tabIndex == 9)
        {
          getMenuInflater().inflate(R.menu.menu_stream, menu);
        }
        else if (tabIndex == 7)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_nowplaying, menu);
          }
        }
        else if (tabIndex == 15)
        {
          getMenuInflater().inflate(R.menu.menu_info, menu);
        }
        else if (tabIndex == 12)
        {
          getMenuInflater().inflate(R.menu.menu_screenshot, menu);
        }
        else if (tabIndex == 13)
        {
          getMenuInflater().inflate(R.menu.menu_message, menu);
        }
        else if (tabIndex == 0)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg, menu);
          }
        }
        else if (tabIndex == 1)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg_single, menu);

            if (menu != null)
            {
              MenuItem item = menu.findItem(R.id.menu_sort);
              if (item != null)
              {
                item.setVisible(true);
              }
            }
          }
        }
        else if (tabIndex == 2)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg_timeline, menu);
          }
        }
        else if (tabIndex == 3)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_epg_magazine, menu);
          }
        }
        else if (tabIndex == 4)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);

            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_movie, menu);

            if (menu != null)
            {
              MenuItem item = menu.findItem(R.id.menu_sort_movie);
              if (item != null)
              {
                item.setVisible(true);
              }
            }
          }
        }
        else if (tabIndex == 6)
        {
          if (currentFragment instanceof EventDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_control, menu);
          }
        }
        else if (tabIndex == 10)
        {
          if (currentFragment instanceof SearchRequestDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_actionbar_searchrequest, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_search_requests, menu);

            ContentFragment f = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
            if (f instanceof PlayerOverlayFragment)
            {
              MenuItem item = menu.findItem(R.id.menu_sort_sr);
              if (item != null && f.listener != null)
              {
                item.setVisible(f.listener.getCount() > 0);
              }
            }
          }
        }
        else if (tabIndex == 11)
        {
          if (currentFragment instanceof BouquetDetailFragment)
          {
            getMenuInflater().inflate(R.menu.menu_bouquet_detail, menu);
            BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
          }
          else
          {
            getMenuInflater().inflate(R.menu.menu_bouquet, menu);
          }
        }

        if (menu.findItem(R.id.menu_cast) != null)
        {
          if (menu.findItem(R.id.menu_cast) != null)
          {
            boolean chromeCastDiscovered = false;
            if (PreferencesManager.init(this).getBoolean2("use_chromecast", true))
            {
              CastManager castManager = CastManager.getInstance(this, this);
              if (castManager.ready)
              {
                chromeCastDiscovered = true;
              }
              else
              {
                CastContext castContext = castManager.castContext;
                chromeCastDiscovered = castContext != null && castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
              }
            }

            if (runSetupMigration() && chromeCastDiscovered || CastManager.getInstance(this, this).ready)
            {
              if (CastManager.getInstance(this, this).isCasting())
              {
                menu.findItem(R.id.menu_cast).setIcon(R.drawable.baseline_cast_connected_white_24dp);
              }
              else
              {
                menu.findItem(R.id.menu_cast).setIcon(R.drawable.ic_cast_white_24dp);
              }
            }
            else
            {
              menu.findItem(R.id.menu_cast).setVisible(false);

              if ((PreferencesManager.init(this).getBoolean2("use_tvcast", true) && PreferencesManager.init(this).getString2("DEVICES", "").length() > 0))
              {
                TaskManager.getInstance(this).addTask(new TvCastTask());
              }
            }
          }
        }
      }
    }
    else if (getTopSearchFragment() != null && currentFragment instanceof EventDetailFragment)
    {
      Listener listener = getTopSearchFragment().listener;
      if (listener != null && listener instanceof BaseAdapterCallback)
      {
        BaseAdapterCallback callback = (SearchPagerAdapter) listener;
        if (callback.getAdapter() != null && callback.getAdapter() instanceof MovieRecyclerViewAdapter)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_movie, menu);
          BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
        }

        else if (callback.getAdapter() != null && callback.getAdapter() instanceof TimerEventAdapter)
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_timer, menu);
          BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
        }
        else
        {
          getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
          BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
        }
      }
      else
      {
        getMenuInflater().inflate(R.menu.menu_actionbar_baseepg, menu);
        BaseEventAdapter.updateMenuVisibility(currentFragment, currentFragment.getEvent(), menu, this, null);
      }
    }

    else
    {
      getMenuInflater().inflate(R.menu.menu_search, menu);
    }

    MenuItem buyMenuItem = menu.findItem(R.id.menu_buy);
    if (buyMenuItem != null)
    {
      buyMenuItem.setVisible(EpgController.getInstance(this).isFreeVersion());
    }

    MenuItem loadMenuItem = menu.findItem(R.id.menu_load);
    if (loadMenuItem != null)
    {
      if (tabIndex == 8 && PreferencesManager.getInstance().getBoolean2("check_showpreview_zap", true) == false)
      {
        loadMenuItem.setVisible(false);
      }
      else
      {
        loadMenuItem.setVisible(tabIndex != 6 || PreferencesManager.getInstance().getBoolean2("check_showpreview_remote", true));
      }
    }

    MenuItem debugtem = menu.findItem(R.id.menu_debug);
    if (debugtem != null)
    {
      if (!EpgController.isPremiumOrTrial())
      {
        debugtem.setVisible(false);
      }
      else
      {
        debugtem.setVisible(true);
      }
    }

    MenuItem mi = menu.findItem(R.id.menu_timeline_bqs);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_timeline", true));
    }

    mi = menu.findItem(R.id.menu_timeline_time);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_timeline", true));
    }

    mi = menu.findItem(R.id.menu_magazine_bqs);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_magazine", true));
    }

    mi = menu.findItem(R.id.menu_magazine_time);
    if (mi != null)
    {
      mi.setVisible(!PreferencesManager.getInstance().getBoolean2("check_show_dayselection_magazine", true));
    }

    mi = menu.findItem(R.id.menu_newautotimer);
    if (mi != null)
    {
      mi.setVisible(PreferencesManager.init(this).getBoolean2("check_autotimer", true));
    }

    mi = menu.findItem(R.id.menu_parse_autotimer);
    if (mi != null)
    {
      mi.setVisible(PreferencesManager.init(this).getBoolean2("check_autotimer", true));
    }

    if (menu.findItem(R.id.menu_search) != null)
    {
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
      setupSearchView(searchView);
    }

    if (menu.findItem(R.id.menu_search_result) != null)
    {
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_result).getActionView();
      setupSearchView(searchView);
    }

    optionsMenu = menu;

    return true;
  }

  @Override
  public final void onDestroy()
  {
    try
    {
      toString();
      unregisterReceiver(appSettings);
    }
    catch (Exception e)
    {
    }

    if (CastManager.instance != null)
    {
      CastManager castManager = CastManager.getInstance(this, this);
      castManager.log("Chromecast: release()");
      CastManager.instance = null;
      castManager.releaseResources();
      CastManager.getInstance(this, this).removeListener(this);
    }

    super.onDestroy();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    event.getAction();

    ContentFragment f = currentFragment;
    if (f == null)
    {
      f = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
    }

    if (f instanceof RemoteMode)
    {
      if (event.getAction() == KeyEvent.ACTION_DOWN)
      {
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
          EpgController.log("Keydown ENTER", false, false, false);
          return true;
        }
      }
    }

    // Handle volume key events
    if (PreferencesManager.getInstance().getInteger(0, "use_volumekeys") > 0)
    {
      ChannelRef tKeyUp = null;
      ChannelRef tKeyDown = null;

      int keyPreference = PreferencesManager.getInstance().getInteger(0, "use_volumekeys");
      if (keyPreference == 1)
      {
        tKeyUp = new ChannelRef("Vol+", "115");
        tKeyDown = new ChannelRef("Vol-", "114");
      }

      else if (keyPreference == 2)
      {
        tKeyUp = new ChannelRef("Up", "103");
        tKeyDown = new ChannelRef("Down", "108");
      }
      else if (keyPreference == 3)
      {
        tKeyUp = new ChannelRef("Up", "402");
        tKeyDown = new ChannelRef("Down", "403");
      }

      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
      {
        TaskManager.getInstance(this).addTask(new RemoteButtonAction("RC key up " + UUID.randomUUID().toString(), 4, tKeyUp, null));
        return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
      {
        TaskManager.getInstance(this).addTask(new RemoteButtonAction("RC key down " + UUID.randomUUID().toString(), 4, tKeyDown, null));
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event)
  {
    try
    {
      if (hasNavHeader)
      {
        ContentFragment f = currentFragment;
        if (f == null)
        {
          f = (ContentFragment) getFragmentManager().findFragmentByTag(getDrawerItemName());
        }

        if (f instanceof RemoteMode && KeyEvent.ACTION_UP == event.getAction())
        {
          event.toString();

          if (keyCode == KeyEvent.KEYCODE_DEL)
          {
            ChannelRef tKeyUp = new ChannelRef("Back", "412");
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey Back" + UUID.randomUUID().toString(), 4, tKeyUp, null));
          }
          else if (keyCode == KeyEvent.KEYCODE_ENTER)
          {
            ChannelRef tKeyUp = new ChannelRef("Down", "108");
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey Down" + UUID.randomUUID().toString(), 4, tKeyUp, null));
            return true;
          }
          else if (keyCode == KeyEvent.KEYCODE_SPACE)
          {
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey Space_" + UUID.randomUUID().toString(), " "));
          }
          else
          {
            char c = (char) event.getUnicodeChar();
            TaskManager.getInstance(this).addTask(new RemoteButtonAction("Remotekey " + c + "_" + UUID.randomUUID().toString(), String.valueOf(c)));
          }
        }
      }
    }
    catch (Exception ex)
    {
      EpgController.logError("Exception in onKeyUp", ex);
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public final void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    EpgController.log("MainActivity.onNewIntent", false, false, false);

    if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      String query = intent.getStringExtra(SearchManager.QUERY);
      dataChanged = true;

      showSearchFragment(-1, query);
    }
    else if (Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      Uri intentUri = intent.getData();
      if (intentUri != null)
      {
        final String title = intentUri.getLastPathSegment();
        showSearchFragment(-1, title);
      }
    }
    else
    {
      handleWidgetIntent(intent);
    }
  }
}
