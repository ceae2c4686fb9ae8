package de.zenrotec.dreamepg;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import de.zenrotec.dreamepg.premium.R;
import app.player.CastListener;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

import app.search.SearchRequestDetailFragment;
import app.search.PlayerOverlayFragment;
import app.search.SearchQuery;

import app.prefs.ScreenStateReceiver;
import app.prefs.PreferencesManager;
import app.prefs.StopServiceClickListener;
import app.prefs.EmptyClickListener;

import app.tasks.TaskManager;

import app.timer.TimerFragment;
import app.timer.AutoTimer;

import app.ContentFragment;

import app.model2.ServiceEntry;
import app.model2.EpgEvent;

import app.core.EpgController;
import app.core.DreamEpgConnection;

import database.EpgDatabase;

public class MainActivity extends AppCompatActivity implements PropertyChangeListener, CastListener {

    public static ContentFragment currentFragment;

    public static final ArrayList fragmentStack = new ArrayList<>();

    public static boolean detailPaneActive = false;
    public static int lastDrawerPosition = -1;
    public static boolean startupHandled = false;

    public Menu optionsMenu;
    public DrawerLayout drawerLayout;
    public DrawerToggle drawerToggle;
    public ScreenStateReceiver appSettings;
    public boolean hasNavHeader;
    public NavigationView navigationView;
    public boolean flagOne;
    public boolean dataChanged;
    public boolean refreshPending;
    public MenuItem selectedMenuItem = null;
    public boolean dialogShown = false;

    public final void handleWidgetIntent(final Intent intent) {
        EpgController.log("handleWidgetIntent " + (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("Handled")), false, false, false);

        if (intent == null || (intent.getExtras() != null && intent.getExtras().getBoolean("Handled")))
            return;

        if ("INTENT_SALE".equals(intent.getAction())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.zenrotec.dreamepg.premium")));
            } catch (Exception e) {
            }
        } else if ("de.zenrotec.dreamepg.widget.EVENT_ID".equals(intent.getAction())) {

            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                String ref = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
                String date = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.EVENT_START");

                if (ref != null) {
                    ContentFragment cf = currentFragment;
                    if (cf == null)
                        cf = (ContentFragment) getFragmentManager().findFragmentByTag(MainActivity.getDrawerItemName());
                    // Try to get Event from given ref and date
                    EpgDatabase database = EpgController.getOrCreateInstance(this).database;
                    String selection = "serviceref = \"" + EpgDatabase.escapeValue(ref) + "\" AND start = ?";
                    Cursor cursor = database.db.query("events", null, selection, new String[]{String.valueOf(date)}, null, null, null);
                    EpgEvent event = null;
                    try {
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            event = new EpgEvent();
                            event.currentTime = cursor.getString(cursor.getColumnIndex("currenttime"));
                            event.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                            event.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                            event.setDescriptionExtended(cursor.getString(cursor.getColumnIndex("description_extended")));
                            event.id = cursor.getString(cursor.getColumnIndex("_id"));
                            event.extraInfo = null;
                            event.setServiceName(cursor.getString(cursor.getColumnIndex("servicename")));
                            event.setServiceRef(cursor.getString(cursor.getColumnIndex("serviceref")));
                            try {
                                event.setStart(EpgDatabase.parseDate(cursor.getString(cursor.getColumnIndex("start"))));
                            } catch (ParseException e) {
                            }
                            event.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (event != null) {
                        EpgController.log("MainActivity.handleWidgetIntent Show event: " + event.getTitle() + " for date: " + date, false, false, false);
                        cf.showDetailEpgView(this, event, null, null, false, false);
                    } else {
                        EpgController.log("MainActivity.handleWidgetIntent No Event found for " + date, false, false, false);
                    }

                }
            }


        } else if ("de.zenrotec.dreamepg.widget.STREAM_SERVICE".equals(intent.getAction())) {

            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                EpgController.log("MainActivity.handleWidgetIntent Stream", false, false, false);
                String ref = (String) intent.getExtras().get("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF");

                if (ref != null) {

                    if ("CURRENT".equals(ref)) {
                        EpgController.getOrCreateInstance(this).startStream(null, this);
                        if (!(PreferencesManager.init(this).getBoolean("transcoding_enabled", false)) ||
                                (PreferencesManager.init(this).getInt(0, "transcoding_behaviour") != 1)) {
                            finish();
                        }
                    } else {
                        ServiceEntry selectedChannel = null;
                        selectedChannel = EpgController.getOrCreateInstance(this).findService(null, ref);

                        EpgController.getOrCreateInstance(this).startStream(selectedChannel, this);

                        if (!(PreferencesManager.init(this).getBoolean("transcoding_enabled", false)) ||
                                (PreferencesManager.init(this).getInt(0, "transcoding_behaviour") != 1)) {
                            finish();
                        }

                    }
                }
            }


        } else if ("DOWNLOAD".equals(intent.getAction())) {

            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
                alert.setTitle(R.string.cancel_download_title);
                alert.setMessage(R.string.cancel_download_msg);

                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TaskManager.cancelNotification(intent.getExtras().getInt("ID"));

                        TaskManager taskManager = TaskManager.getInstance(MainActivity.this);
                        EpgController.log("Taskmanager: Cancelling downloads", false, false, false);
                        try {
                            EpgController.downloadsCancelled = true;
                            AsyncTask currentTask = taskManager.currentTask;
                            if (currentTask != null) {
                                taskManager.running = false;
                                currentTask.cancel(true);
                            }
                        } catch (Exception e) {
                        }
                        taskManager.pendingTasks.clear();
                        try {
                            stopService(new Intent(Objects.requireNonNull(MainActivity.this), DownloadService.class));
                        } catch (Exception e) {
                        }

                    }
                });

                alert.setNegativeButton(R.string.no, null);
                Dialog d = alert.create();
                try {
                    d.show();
                } catch (Exception e) {
                }
            }

        } else if ("DOWNLOAD_OPEN".equals(intent.getAction())) {
            if (intent.getExtras() != null) {
                intent.putExtra("Handled", true);
                try {

                    Intent newintent = new Intent(Intent.ACTION_VIEW);
                    Uri intentUri = null;
                    intentUri = Uri.parse(intent.getExtras().getString("FILENAME"));

                    newintent.setDataAndType(intentUri, "video/*");

                    String movie = intent.getStringExtra("title");
                    String event = intent.getStringExtra("file");

                    EpgEvent current2 = EpgController.getOrCreateInstance(this).database.findMovie(movie, null);
                    String serviceref2 = "", servicename2 = "";
                    if (current2.getReference() != null) {
                        serviceref2 = current2.getReference();
                        servicename2 = current2.name;
                    }

                    DreamEpgConnection.getInstance().startStreamPlayer(newintent, this, movie, event, serviceref2, event, current2, false, null, servicename2, null, false);


                } catch (Exception e) {
                    EpgController.log(e.getMessage(), false, false, false);
                }
            }
        } else if ("DATAUPDATE".equals(intent.getAction())) {
            try {

                if (BackgroundService.updating) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this, EpgController.getOrCreateInstance(this).getDialogTheme());
                    alert.setTitle(R.string.cancel_update);
                    alert.setMessage(R.string.cancel_update2);
                    alert.setPositiveButton(R.string.yes, new StopServiceClickListener(MainActivity.this));
                    alert.setNegativeButton(R.string.no, new EmptyClickListener());
                    alert.create().show();
                }
                intent.putExtra("Handled", true);
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }

        } else if ("INTENT_SEARCHREQUEST".equals(intent.getAction())) {
            try {

                ContentFragment cf = selectDrawerItem(10, false, false);
                if (cf instanceof SearchRequestDetailFragment) {
                    SearchQuery current = EpgController.getOrCreateInstance(this).database.findAutoTimerByName(intent.getStringExtra("title"));
                    ((SearchRequestDetailFragment) cf).setSearchQuery(current);
                    ((SearchRequestDetailFragment) cf).refreshView();
                } else if (cf instanceof PlayerOverlayFragment) {
                    EpgController.log("Search request intent title: " + intent.getStringExtra("title"), false, false, false);
                    EpgController.log("Search request intent title2: " + intent.getStringExtra("title2"), false, false, false);
                    SearchQuery current = EpgController.getOrCreateInstance(this).database.findAutoTimerByName(intent.getStringExtra("title"));
                    if (current != null)
                        EpgController.log("Search request found " + current.title3, false, false, false);
                    cf.showDetailEpgView(this, current, null, null, true, false);
                }
                intent.putExtra("Handled", true);
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }
        } else if ("INTENT_TIMER".equals(intent.getAction())) {
            EpgController.log("Timer intent", false, false, false);
            if (intent.getExtras() != null) {
                try {
                    ContentFragment cf = selectDrawerItem(5, false, false);
                    if (cf instanceof TimerFragment) {
                        String id;
                        id = "" + intent.getExtras().getInt("timerid");
                        EpgController.log("Timer intent ID: " + id, false, false, false);

                        AutoTimer current = (AutoTimer) EpgController.activeTimersById.get(Integer.valueOf(id));
                        if (current == null) {
                            for (Object item : EpgController.getOrCreateInstance(this).getTimerList()) {
                                AutoTimer timer = (AutoTimer) item;
                                String tKey = String.valueOf(timer.computeKey());
                                if (tKey.equals(id)) {
                                    EpgController.log("Timer fallback found", false, false, false);
                                    current = timer;
                                    break;
                                }
                            }
                        }

                        if (current != null) {
                            EpgEvent current2 = current.toTimer();
                            EpgController.log("Timer event: " + current2, false, false, false);
                            cf.showTimerEditor(this, false, current2);
                        }


                    }
                    intent.putExtra("Handled", true);
                } catch (Exception e) {
                    EpgController.log(e.getMessage(), false, false, false);
                }
            }
        } else if ("INTENT_TIMER_HIDE".equals(intent.getAction())) {
            EpgController.log("Timer hide intent", false, false, false);

            try {
                String id;
                id = "" + intent.getExtras().getInt("timerid");
                EpgController.log("Timer hide id " + id, false, false, false);

                AutoTimer current = (AutoTimer) EpgController.activeTimersById.get(Integer.valueOf(id));
                if (current == null) {
                    EpgController.log("Timer null, searching fallback: " + EpgController.getOrCreateInstance(this).getTimerList().size() + "/" + id, false, false, false);
                    for (Object item : EpgController.getOrCreateInstance(this).getTimerList()) {
                        AutoTimer timer = (AutoTimer) item;
                        String tKey = String.valueOf(timer.computeKey());
                        if (tKey.equals(id)) {
                            EpgController.log("Timer fallback found", false, false, false);
                            current = timer;
                            break;
                        }
                    }

                }
                if (current != null) {
                    EpgController.getOrCreateInstance(this).excludedTimerIds.add(Integer.valueOf(current.computeKey()));
                }


                if (id != null) {
                    EpgController.log("Timer hide intent ID: " + id, false, false, false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(Integer.parseInt(id));
                }

                EpgController.getOrCreateInstance(this).updateTimerAlarms(Integer.parseInt(id));

                handleBack();


                intent.putExtra("Handled", true);
                finish();
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }


        }
    }

}
