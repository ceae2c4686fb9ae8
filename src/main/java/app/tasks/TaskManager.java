package app.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.actions.UiAction;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.epg.AppMessage;
import app.epg.AppVersionInfo;
import app.epg.EpgXmlHandler;
import app.image.PiconTransformation;
import app.json.MessageParser;
import app.json.VersionParser;
import app.model2.DeviceInfo;
import app.model2.DiskInfo;
import app.model2.EpgEvent;
import app.model2.Folder;
import app.model2.FolderListing;
import app.model2.HbbTvEntry;
import app.model2.ServerParams;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.epg.VersionState;
import app.player.CastRoute;
import app.prefs.DownloadUtil;
import app.prefs.LicenseChecker;
import app.prefs.PreferencesManager;
import app.remote.StreamSession;
import app.result.EpgDownloadResult;
import org.apache.commons.lang3.time.FastDateFormat;
import app.text.StringUtil;
import app.ui.ProfileState;
import app.util.Priorities;

import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.DownloadService;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class TaskManager implements PropertyChangeListener
{
    public static TaskManager instance;
    public Activity           activity;
    public Context            context;
    public final CopyOnWriteArrayList<AppTask> queuedTasks           = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<AppTask> backgroundMoveTasks   = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<AppTask> backgroundCustomTasks = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<AppTask> snackbarTasks         = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<AppTask> parallelTasks         = new CopyOnWriteArrayList<>();
    public boolean               tasksRunning          = false;
    public MoveTaskRunner        moveTaskRunner;
    public boolean               moveTasksRunning      = false;
    public boolean               parallelTasksRunning  = false;
    public boolean               customTasksRunning    = false;
    public boolean               snackbarTasksRunning  = false;
    public static boolean        taskBusy;
    public static NotificationManager notificationManager;
    public static int lastNotificationId;
    public static int statusNotificationId;

    public static TaskManager getInstance(Activity a)
    {
        if(instance == null)
        {
            instance = new TaskManager(a);
        }

        if(a != null)
        {
            instance.activity = a;
        }

        return instance;
    }

    public static TaskManager getInstance(Context c)
    {
        if(instance == null)
        {
            instance = new TaskManager(c);
        }

        if(c != null)
        {
            instance.context = c;
        }

        if(c instanceof Activity)
        {
            instance.activity = (Activity)c;
        }

        return instance;
    }

    public TaskManager(Activity activity)
    {
        this.activity = activity;
        context = activity;
        taskBusy = false;
        EpgController.getInstance(activity).addListener(this);
    }

    public TaskManager(Context context)
    {
        this.context = context;
        taskBusy = false;
        EpgController.getInstance(context).addListener(this);
    }

    public final void processTasks()
    {
        if(tasksRunning == false && queuedTasks.size() > 0)
        {
            tasksRunning = true;
            EpgController.log("Taskmanager: Start processing tasks", false, false, false);
            TaskRunner runner = new TaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getExecutor());
        }
    }

    public static final class TaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();

        public TaskRunner(TaskManager manager)
        {
            this.manager = manager;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            try
            {
                while(manager.queuedTasks.size() > 0)
                {
                    AppTask task = manager.queuedTasks.get(0);

                    executeTask(task, manager.context, manager.activity, manager);
                    completedTasks.add(task);

                    for (int i = 0; i < manager.queuedTasks.size(); i++)
                    {
                        if(manager.queuedTasks.get(i).name.equals(task.name))
                        {
                            manager.queuedTasks.remove(i);
                            break;
                        }
                    }

                    if(manager.activity != null)
                    {
                        EpgController.getInstance(manager.activity).runTask(task, "TASK_COMPLETED_DO_AFTER");
                    }
                    else
                    {
                        EpgController.getInstance(manager.context).runTask(task, "TASK_COMPLETED_DO_AFTER");
                    }
                }
            }
            catch(Exception ex)
            {
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing tasks", false, false, false);
            manager.tasksRunning = false;
            manager.processTasks();
        }
    }

    public final void processParallelTasks()
    {
        if(parallelTasksRunning == false && parallelTasks.size() > 0)
        {
            parallelTasksRunning = true;
            EpgController.log("Taskmanager: Start processing background parallel tasks", false, false, false);
            ParallelTaskRunner runner = new ParallelTaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getExecutor());
        }
    }

    public static final class ParallelTaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();
        public final CopyOnWriteArrayList<AsyncTask> parallelWorkers = new CopyOnWriteArrayList<>();

        public ParallelTaskRunner(TaskManager manager)
        {
            this.manager = manager;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            while(manager.parallelTasks.size() > 0)
            {
                AppTask task = manager.parallelTasks.get(0);

                ParallelTaskWorker worker = new ParallelTaskWorker(this, task, manager.activity);
                parallelWorkers.add(worker);
                worker.executeOnExecutor(EpgController.getInstance(manager.activity).getExecutor());

                // At most two parallel tasks run at the same time
                while(parallelWorkers.size() >= 2)
                {
                    EpgController.log("Waiting for parallel task queue size " + parallelWorkers.size(), false, false, false);

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException ex)
                    {
                    }
                }

                for (int i = 0; i < manager.parallelTasks.size(); i++)
                {
                    if(manager.parallelTasks.get(i).name.equals(task.name))
                    {
                        manager.parallelTasks.remove(i);
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing background parallel tasks", false, false, false);
            manager.parallelTasksRunning = false;
            manager.processParallelTasks();
        }
    }

    public static final class ParallelTaskWorker extends AsyncTask<Void, Void, Void>
    {
        public final AppTask task;
        public final Activity activity;
        public final ParallelTaskRunner parent;

        public ParallelTaskWorker(ParallelTaskRunner parent, AppTask task, Activity activity)
        {
            this.task = task;
            this.activity = activity;
            this.parent = parent;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            EpgController.log("Taskmanager: UpdateAsyncParallelInnerTask: Execute 1", false, false, false);
            executeTask(task, activity, activity, null);
            EpgController.log("Taskmanager: UpdateAsyncParallelInnerTask: Execute 2", false, false, false);

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: onParallelTaskCompleted", false, false, false);
            parent.parallelWorkers.remove(this);
            parent.completedTasks.add(task);

            TaskManager manager = parent.manager;

            if(manager.activity != null)
            {
                EpgController.getInstance(manager.activity).runTask(task, "TASK_COMPLETED_DO_AFTER");
            }
            else
            {
                EpgController.getInstance(manager.context).runTask(task, "TASK_COMPLETED_DO_AFTER");
            }
        }
    }

    public final void processCustomTasks()
    {
        if(customTasksRunning == false && backgroundCustomTasks.size() > 0)
        {
            customTasksRunning = true;
            EpgController.log("Taskmanager: Start processing background custom tasks", false, false, false);
            CustomTaskRunner runner = new CustomTaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getExecutor());
        }
    }

    public static final class CustomTaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();

        public CustomTaskRunner(TaskManager manager)
        {
            this.manager = manager;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            while(manager.backgroundCustomTasks.size() > 0)
            {
                AppTask task = manager.backgroundCustomTasks.get(0);

                executeTask(task, manager.context, manager.activity, manager);
                completedTasks.add(task);

                for(int i = 0; i < manager.backgroundCustomTasks.size(); i++)
                {
                    if(manager.backgroundCustomTasks.get(i).name.equals(task.name))
                    {
                        manager.backgroundCustomTasks.remove(i);
                        break;
                    }
                }

                if(manager.activity != null)
                {
                    EpgController.getInstance(manager.activity).runTask(task, "TASK_COMPLETED_DO_AFTER");
                }
                else
                {
                    EpgController.getInstance(manager.context).runTask(task, "TASK_COMPLETED_DO_AFTER");
                }
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing background custom tasks", false, false, false);
            manager.customTasksRunning = false;
            manager.processCustomTasks();
        }
    }

    public final void processMoveTasks()
    {
        if(moveTasksRunning == false && backgroundMoveTasks.size() > 0)
        {
            moveTasksRunning = true;
            EpgController.log("Taskmanager: Start processing background move tasks", false, false, false);
            moveTaskRunner = new MoveTaskRunner(this);
            moveTaskRunner.executeOnExecutor(EpgController.getInstance(activity).getExecutor());
        }
    }

    public static final class MoveTaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();

        public MoveTaskRunner(TaskManager manager)
        {
            this.manager = manager;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            while(manager.backgroundMoveTasks.size() > 0)
            {
                AppTask task = manager.backgroundMoveTasks.get(0);

                executeTask(task, manager.context, manager.activity, manager);
                completedTasks.add(task);

                for(int i = 0; i < manager.backgroundMoveTasks.size(); i++)
                {
                    if(manager.backgroundMoveTasks.get(i).name.equals(task.name))
                    {
                        manager.backgroundMoveTasks.remove(i);
                        break;
                    }
                }

                if(manager.activity != null)
                {
                    EpgController.getInstance(manager.activity).runTask(task, "TASK_COMPLETED_DO_AFTER");
                }
                else
                {
                    EpgController.getInstance(manager.context).runTask(task, "TASK_COMPLETED_DO_AFTER");
                }
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing background move tasks", false, false, false);
            manager.moveTasksRunning = false;
            manager.processMoveTasks();
        }
    }

    public final void processSnackbarTasks()
    {
        if(snackbarTasksRunning == false && snackbarTasks.size() > 0)
        {
            snackbarTasksRunning = true;
            EpgController.log("Taskmanager: Start processing snackbar tasks", false, false, false);
            SnackbarTaskRunner runner = new SnackbarTaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getExecutor());
        }
    }

    public static final class SnackbarTaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();

        public SnackbarTaskRunner(TaskManager manager)
        {
            this.manager = manager;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            while(manager.snackbarTasks.size() > 0)
            {
                // Only one snackbar is shown at a time
                while(taskBusy)
                {
                    try 
                    {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException ie)
                    {
                    }
                }

                taskBusy = true;

                AppTask task = manager.snackbarTasks.get(0);

                executeTask(task, manager.context, manager.activity, manager);

                completedTasks.add(task);

                for(int i = 0; i < manager.snackbarTasks.size(); i++)
                {
                    if(manager.snackbarTasks.get(i).name.equals(task.name))
                    {
                        manager.snackbarTasks.remove(i);
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing snackbar tasks", false, false, false);
            manager.snackbarTasksRunning = false;
            manager.processSnackbarTasks();
        }
    }

    public static final class HighPriorityTaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final AppTask task;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();

        public HighPriorityTaskRunner(TaskManager manager, AppTask task)
        {
            this.manager = manager;
            this.task = task;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            executeTask(task, manager.context, manager.activity, manager);
            completedTasks.add(task);

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped high prio task " + task.name, false, false, false);
            for(AppTask t : completedTasks)
            {
                if(manager.activity != null)
                {
                    t.execute(manager.activity);
                }
                else
                {
                    EpgController.log("ERROR: doAfterTask. activity is empty", false, false, false);
                }

                if(manager.context != null)
                {
                    t.doAfterBackground(manager.context);
                }
                else
                {
                    EpgController.log("ERROR: doAfterTask. context is empty", false, false, false);
                }
            }
        }
    }

    public static void executeTask(AppTask atask, Context context, Activity activity, TaskManager manager)
    {
        long startTime = (new Date()).getTime();

        try
        {
            if(atask instanceof ServiceEpgTask)
            {
                if(((ServiceEpgTask)atask).isSingle())
                {
                    EpgController.getInstance(context).runTask(((ServiceEpgTask)atask).getService(), "DATA_UPDATE_START_SERVICE_SINGLE");
                }
                else
                {
                    BackgroundService.updateCount++;
                    EpgController.getInstance(context).runTask(((ServiceEpgTask)atask).getService(), "DATA_UPDATE_START_SERVICE");
                }

                atask.setSuccess(EpgController.getInstance(context).updateServiceEpg(atask.getDescription(), ((ServiceEpgTask)atask).getService(), ((ServiceEpgTask)atask).isFull(), ((ServiceEpgTask)atask).isQuiet(), ((ServiceEpgTask)atask).isSingle()));
            }
            else if(atask instanceof BouquetRefreshTask)
            {
                int currentBouquetSelGlob = PreferencesManager.getInstance(activity).getProfileId();
                EpgController.getInstance(context).refreshBouquets(currentBouquetSelGlob, ((BouquetRefreshTask) atask).getBouquetRef(), ((BouquetRefreshTask) atask).isReloadServices());
                EpgController.getInstance(context).refreshViews();
            }
            else if(atask instanceof BouquetUpdateTask)
            {
                int currentBouquetSelGlob = PreferencesManager.getInstance(activity).getProfileId();
                EpgController.getInstance(context).updateBouquet(currentBouquetSelGlob, ((BouquetUpdateTask) atask).getBouquetRef());
            }
            else if(atask instanceof DataUpdateFinishedTask)
            {
                PreferencesManager.getInstance(activity).putString("updateStatusEnd", EpgDatabaseHelper.getDisplayFormat().format(new Date()));
                PreferencesManager.getInstance(activity).putString("updateStatus", "OK");
            }
            else if(atask instanceof EventDialogFragment)
            {
                EpgController.getInstance(context).loadEpgDetails();
                throw null;
            }
            else if(atask instanceof SearchRequestAction)
            {
                EpgController.getInstance(context).completeUpdate(context);
            }
            else if(atask instanceof StubTask)
            {
                EpgController.getInstance(activity).getDatabase().refreshCache();
            }
            else if(atask instanceof AlviTraAndNextTask)
            {
                if(!EpgController.getInstance(context).isStreamingDisabled() && !EpgController.getInstance(context).isZapEnabled())
                {
                    EpgController.logWarning("AlviTraAndNextTask should only be used in players");
                }

                ServiceBouquet currentBouquet = ((AlviTraAndNextTask) atask).getBouquet();

                EpgController.logInfo("AlviTraNext for " + currentBouquet.getName());

                String noDetails = "";

                if(activity != null)
                {
                    noDetails = activity.getString(R.string.no_details);
                }
                else if(context != null)
                {
                    noDetails = context.getString(R.string.no_details);
                }

                List<EpgEvent> resultList = DreamEpgConnection.getInstance().getNowNext(currentBouquet);

                if(resultList != null)
                {
                    EpgController.logInfo("AlviTraNext size " + resultList.size() + " for " + currentBouquet.getName());

                    // Resolve alternative service references
                    for(EpgEvent event : resultList)
                    {
                        String id = event.getServiceRef();

                        if(id != null && id.contains("alternatives"))
                        {
                            ServiceEntry altEntry = EpgController.getInstance(context).resolveAlternative(id);

                            if(altEntry != null)
                            {
                                event.setServiceRef(altEntry.getRef());
                            }
                        }
                    }

                    EpgController.logInfo("AlviTraNext save for " + currentBouquet.getName());
                    EpgController.getInstance(context).getDatabase().saveNowNext(resultList, currentBouquet, noDetails, EpgController.getInstance(context).isZapEnabled() || EpgController.getInstance(context).isAutotimerPending());

                    EpgController.logInfo("AlviTraNext propertychange for " + currentBouquet.getName());

                    EpgController.getInstance(context).runTask(currentBouquet, "EVENTLIST_NOW_NEXT");
                }
                else if(!EpgController.getInstance(context).isStreamApi29Hint())
                {
                    EpgController.logInfo("Empty resultlist for " + currentBouquet.getName());
                }
                else
                {
                    EpgController.getInstance(context).runTask(currentBouquet, "EVENTLIST_NOW_NEXT");
                }
            }
            else if(atask instanceof MovieDirTask)
            {
                EpgController.getInstance(context).getDatabase().setMovieDirs(EpgController.getInstance(context).getMovieDir(false));
            }
            else if(atask instanceof SearchCompletedTask)
            {
                Thread.sleep(200);
                EpgController.getInstance(activity).runTask(0, "SEARCH_COMPLETED");
            }
            else if(atask instanceof MovieLocationScanTask)
            {
                try
                {
                    EpgController.getInstance(context).runTask(context.getString(R.string.movielocations), "DATA_UPDATE_START_OTHER");

                    boolean added = false;

                    for(Object entry : (List) EpgController.getInstance(context).getLocations(false)[0])
                    {
                        Folder folder = (Folder) entry;

                        if(folder.hasSubfolders())
                        {
                            for(Folder subfolder : (ArrayList<Folder>) Folder.getSubfolders(folder))
                            {
                                if(subfolder.isActive())
                                {
                                    added = EpgController.getInstance(context).scanLocation(subfolder.getPath()) > 0;
                                }
                            }
                        }
                        else if(folder.isActive())
                        {
                            added = EpgController.getInstance(context).scanLocation(folder.getPath()) > 0;
                        }
                    }

                    if(added)
                    {
                        EpgController.getInstance(context).runTask(null, "LOCATIONS_ADDED");
                        EpgController.getInstance(context).runTask(null, "MOVIE_LOCATION_CURSOR_REFRESH");
                    }
                }
                catch(Exception ex)
                {
                    EpgController.logException("Exception", ex);
                }
            }
            else if(atask instanceof CastDeviceCheckTask)
            {
                boolean hasDevicesSet = false;

                String[] deviceNames = PreferencesManager.getInstance(context).getString("DEVICES_INSTALLED_NAMES", "").split(";");
                String[] deviceIps = PreferencesManager.getInstance(context).getString("DEVICES_INSTALLED", "").split(";");

                if(deviceNames == null || deviceNames.length == 0 || (deviceNames.length == 1 && deviceNames[0].trim().length() == 0))
                {
                    hasDevicesSet = false;
                }
                else
                {
                    hasDevicesSet = true;
                }

                boolean deviceServiceFound = false;

                if(hasDevicesSet)
                {
                    ArrayList<CastRoute> deviceRoutes = new ArrayList<>();

                    for(int i = 0; i < deviceNames.length; i++)
                    {
                        String currentDevice = deviceNames[i];
                        String currentDeviceIp = null;

                        if(deviceIps.length > i)
                        {
                            currentDeviceIp = deviceIps[i];
                        }

                        deviceRoutes.add(new CastRoute(currentDevice, currentDeviceIp, false));

                        int port = EpgController.getInstance(context).getCastPort(context);

                        for(CastRoute route : deviceRoutes)
                        {
                            String usedUrl = "http://" + route.getAddress() + ":" + port + "/available";
                            String available = EpgController.getInstance(context).fetchUrl(1000, usedUrl);

                            if("OK".equals(available))
                            {
                                deviceServiceFound = true;
                                break;
                            }
                        }
                    }
                }

                atask.setSuccess(deviceServiceFound);

                EpgController.getInstance(context).runTask(deviceServiceFound, "TV_CAST_DEVICE_STATE");
            }
            else if(atask instanceof MovieInfoTask)
            {
                VersionState m = DreamEpgConnection.getInstance().getMovieInfo(((MovieInfoTask) atask).getMovieRef());

                if(m != null)
                {
                    EpgController.getInstance(context).runTask(m, "MOVIE_INFO_AVAILABLE");
                }
            }
            else if(atask instanceof RemoteCommandTask)
            {
                DreamEpgConnection.getInstance().sendCommand(((RemoteCommandTask)atask).getCommand(), ((RemoteCommandTask)atask).getParameter());
            }
            else if(atask instanceof MovieUpdateTask)
            {
                EpgController.getInstance(context).runTask(context.getString(R.string.upd_movies), "DATA_UPDATE_START_OTHER");
                Thread.sleep(300);
                if(((MovieUpdateTask) atask).isSingleFolder())
                {
                    EpgController.getInstance(context).updateMovieFolder(((MovieUpdateTask)atask).getFolder());
                }
                else
                {
                    EpgController.getInstance(context).updateMovies(((MovieUpdateTask)atask).getLocation(), true);
                }
            }
            else if(atask instanceof TunerInfoTask)
            {
                ServerParams serverParams = EpgController.getInstance(context).getTunerInfo(activity);
                EpgController.getInstance(context).runTask(serverParams, "TUNER_INFO");
            }
            else if(atask instanceof EpgDownloadTask)
            {
                EpgController.getInstance(context).runTask(atask.getDescription(), "EPG_DOWNLOAD_START");

                Context c = activity != null ? activity : context;

                EpgDownloadResult result = downloadEpg(c);

                EpgController.getInstance(context).runTask(result, "EPG_DOWNLOAD_STOP");

                EpgController.getInstance(activity).getDatabase().refreshCache();
            }
            else if(atask instanceof PiconDownloadTask)
            {
                PiconDownloadTask piconTask = (PiconDownloadTask) atask;
                boolean background = ! (EpgController.getInstance(context).isZapOrExtra() || EpgController.getInstance(context).isStreamApi29Hint());

                if(!background && (piconTask.getServices() == null || ((ArrayList) piconTask.getServices()).size() > 1))
                {
                    atask.setSuccess(false);
                }
                else
                {
                    PiconDownloadTask.running = true;

                    HashMap map = null;

                    if(background)
                    {
                        map = EpgController.getInstance(activity).getPiconMap(EpgController.getPiconSource());
                    }

                    int downloaded = 0;
                    int maxSize = 0;

                    for(Object entry : (ArrayList) piconTask.getServices())
                    {
                        ServiceEntry service = (ServiceEntry) entry;
                        String fallbackUrl = null;
                        String piconName;

                        if(map != null && (piconName = EpgController.findPiconName(service.getName(), map)) != null)
                        {
                            String style = "phone";

                            if(piconTask.isDark())
                            {
                                style = "phone_light";
                            }

                            if(EpgController.current != null)
                            {
                                EpgController.getCurrent();

                                if(EpgController.isZapEnabled())
                                {
                                    style = "tv";
                                }
                            }

                            fallbackUrl = "http://apps.example/images/picons/2.0/" + style + "/" + piconName;
                        }

                        String piconUrl = service.getPiconUrl();
                        EpgController.getInstance(context);

                        Bitmap bitmap = null;

                        // Load the service's own picon first
                        if(piconUrl != null)
                        {
                            try
                            {
                                if(piconUrl.trim().length() > 0)
                                {
                                    if(activity == null)
                                    {
                                        throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                                    }

                                    com.bumptech.glide.request.BaseRequestOptions options = com.bumptech.glide.Glide.with(activity).asBitmap();
                                    com.bumptech.glide.RequestBuilder request = ((com.bumptech.glide.RequestBuilder) options.transform(new PiconTransformation())).load(piconUrl);
                                    com.bumptech.glide.request.FutureTarget target = request.submit();
                                    bitmap = (Bitmap) target.get();
                                }
                            }
                            catch(Exception ex)
                            {
                            }
                        }

                        // Fall back to the picon from the picon map
                        if(bitmap == null && fallbackUrl != null)
                        {
                            try
                            {
                                if(fallbackUrl.trim().length() > 0)
                                {
                                    if(activity == null)
                                    {
                                        throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                                    }

                                    com.bumptech.glide.RequestBuilder request = ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(activity).asBitmap().transform(new PiconTransformation())).load(fallbackUrl);
                                    com.bumptech.glide.request.FutureTarget target = request.submit();
                                    bitmap = (Bitmap) target.get();
                                }
                            }
                            catch(Exception ex)
                            {
                            }
                        }

                        if(bitmap != null)
                        {
                            downloaded++;

                            try
                            {
                                String ref = service.getRef();

                                if(piconTask.isDark())
                                {
                                    ref = ref + "_DARK";
                                }

                                int size = EpgController.getInstance(activity).getDatabase().savePicon(ref, bitmap, false);

                                if(size > maxSize)
                                {
                                    maxSize = size;
                                }
                            }
                            catch(Exception ex)
                            {
                                EpgController.logException("Glide: Exception download " + piconUrl, ex);
                            }
                        }
                    }

                    atask.setSuccess(downloaded > 0);
                    EpgController.getInstance(activity).runTask(null, "VIEWSETTINGS_CHANGED");
                }
            }
            else if(atask instanceof SignalInfoTask)
            {
                List signals = DreamEpgConnection.getInstance().getSignalInfo();

                if(signals != null && signals.size() == 1)
                {
                    EpgController.getInstance(activity).runTask(signals.get(0), "SIGNAL_INFO_AVAILABLE");
                }
            }
            else if(atask instanceof TimerCleanupTask)
            {
                DreamEpgConnection.getInstance().deleteFinishedTimers();
                EpgController.getInstance(activity).getDatabase().removeFinishedTimers();
                EpgController.getInstance(activity).runTask(null, "TIMER_FINISHED_DELETED");
            }
            else if(atask instanceof BouquetUpdateAction)
            {
                if(DreamEpgConnection.getInstance().addServiceToBouquet(((BouquetUpdateAction) atask).getBouquetRef(), ((BouquetUpdateAction) atask).getServiceRef()))
                {
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update svc", 5, true));
                    atask.setSuccess(true);
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof ServiceRefsTask)
            {
                EpgDatabaseHelper db = EpgController.getInstance(context).getDatabase();
                ArrayList refs = DreamEpgConnection.getInstance().getServiceRefs();
                db.saveServiceRefs(PreferencesManager.getInstance(activity).getProfileId(), refs);
            }
            else if(atask instanceof DeleteBouquetAction)
            {
                if(DreamEpgConnection.getInstance().removeServiceFromBouquet(((DeleteBouquetAction) atask).getBouquetRef(), ((DeleteBouquetAction) atask).getServiceRef()))
                {
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update svc", 5, true));
                    atask.setSuccess(true);
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof ServiceMoveTask)
            {
                ServiceMoveTask moveTask = (ServiceMoveTask)atask;
                if(DreamEpgConnection.getInstance().moveService(moveTask.getBouquetRef(), moveTask.getServiceRef(), moveTask.getTargetRef()))
                {
                    atask.setSuccess(true);
                    EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                    int position = moveTask.getPosition();
                    String serviceRef = moveTask.getServiceRef();
                    db.moveService(position, PreferencesManager.getInstance(activity).getProfileId(), serviceRef);
                    EpgController.getInstance(activity).runTask(null, "BOUQUET_SERVICE_LIST_CHANGED");
                    EpgController.getInstance(activity).reloadChannelList();
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof ImportTask)
            {
                ImportTask i = (ImportTask) atask;

                Activity a = activity;

                if(i.getActivity() != null)
                {
                    a = i.getActivity();
                }

                if(i.isDirectSend())
                {
                    sendSupportEmail(i, a, null);
                }
                else
                {
                    a.runOnUiThread(new UiAction(a, i, 8));
                }
            }
            else if(atask instanceof ServiceRenameTask)
            {
                ServiceRenameTask u = (ServiceRenameTask)atask;
                if(DreamEpgConnection.getInstance().renameService(u.getBouquetRef(), u.getServiceRef(), u.getNewName()))
                {
                    atask.setSuccess(true);
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof RenameTask)
            {
                RenameTask u = (RenameTask)atask;
                if(DreamEpgConnection.getInstance().renameEntry(u.getBouquetRef(), u.getServiceRef(), u.getNewName(), u.getOldName(), u.isMarker()))
                {
                    atask.setSuccess(true);
                    if(u.getServiceRef() == null)
                    {
                        // Bouquet was renamed
                        EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                        String newName = u.getNewName();
                        String bouquetRef = u.getBouquetRef();
                        db.renameBouquet(PreferencesManager.getInstance(activity).getProfileId(), newName, bouquetRef);
                        EpgController.getInstance(activity).runTask(null, "BOUQUET_DATA_AVAILABLE");
                        TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                    }
                    else
                    {
                        // Service within bouquet was renamed
                        EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                        String newName = u.getNewName();
                        db.renameService(u.getPosition(), newName, u.getBouquetRef(), PreferencesManager.getInstance(activity).getProfileId());
                        EpgController.getInstance(activity).runTask(null, "BOUQUET_SERVICE_LIST_CHANGED");
                    }
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof ServiceMarkerAction)
            {
                ServiceMarkerAction u = (ServiceMarkerAction)atask;
                DreamEpgConnection connection = DreamEpgConnection.getInstance();
                String markerText = u.getMarkerText();
                if(connection.insertMarker(u.getBouquetRef(), markerText, u.getBeforeRef()))
                {
                    atask.setSuccess(true);
                    EpgController.getInstance(activity).getDatabase().insertMarker(u.getPosition(), u.getBouquetRef(), PreferencesManager.getInstance(activity).getProfileId());
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof BouquetEditTask)
            {
                BouquetEditTask be = (BouquetEditTask)atask;
                if(DreamEpgConnection.getInstance().editBouquetService(be.getBouquet().getRef(), be.getService().getRef(), be.getPosition(), be.isRemove()))
                {
                    atask.setSuccess(true);
                    EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                    ServiceEntry service = be.getService();
                    ServiceBouquet bouquet = be.getBouquet();
                    db.editBouquetService(be.getPosition(), PreferencesManager.getInstance(activity).getProfileId(), bouquet, service);
                    EpgController.getInstance(activity).runTask(null, "BOUQUET_SERVICE_LIST_CHANGED");
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof AddServiceTask)
            {
                AddServiceTask addTask = (AddServiceTask)atask;
                if(DreamEpgConnection.getInstance().addService(addTask.getBouquetRef(), addTask.getServiceRef(), addTask.getServiceName()))
                {
                    atask.setSuccess(true);
                    EpgController.getInstance(activity).runTask(10, "BOUQUET_SERVICE_LIST_SCROLL_DOWN");
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof BouquetEpgUpdateTask)
            {
                BouquetEpgUpdateTask updateTask = (BouquetEpgUpdateTask) atask;
                ArrayList services = EpgController.getInstance(context).getServicesOfBouquet(updateTask.getBouquet().getRef());

                if(services != null)
                {
                    int count = 0;

                    for(Object entry : services)
                    {
                        ServiceEntry service = (ServiceEntry) entry;
                        TaskManager statusManager = TaskManager.getInstance(context);
                        String statusName = "Status Update EPG_" + service.getName();
                        String serviceName = service.getName();
                        NotificationCompat.Builder builder = updateTask.getNotificationBuilder();
                        int statusId = statusNotificationId;
                        statusManager.addTask(new StatusUpdateTask(statusName, 4, serviceName, builder, statusId));

                        TaskManager epgManager = TaskManager.getInstance(context);
                        String epgName = "EPG_" + service.getName();
                        epgManager.addTask(new ServiceEpgTask(epgName, 4, service, updateTask.isFull(), updateTask.isForced(), updateTask.isQuiet(), false, false));

                        count++;
                        statusNotificationId++;

                        // A limit of 0 or less means all services
                        if(updateTask.getLimit() > 0 && count > updateTask.getLimit())
                        {
                            break;
                        }
                    }

                    TaskManager.getInstance(context).addTask(new SearchRequestAction());

                    if(updateTask.isFull())
                    {
                        TaskManager.getInstance(context).addTask(new ServiceSelectTask((ServiceEntry) services.get(0)));
                    }
                }
            }
            else if(atask instanceof SnackbarTask)
            {
                activity.runOnUiThread(new ShowSnackbarRunnable((SnackbarTask) atask, activity));
            }
            else if(atask instanceof ProfileSwitchTask)
            {
                manager.cancelAll();
                EpgController.getInstance(activity).refreshViews();
                EpgController.getInstance(activity).loadBouquets(PreferencesManager.getInstance(activity).getProfileId(), true, false);
                EpgController.getInstance(activity).runTask(null, "BOUQUET_DATA_CHANGED");
                EpgController.getInstance(activity).loadMovieLocations(null, false, false);
                EpgController.getInstance(activity).runTask(null, "LOCATIONS_CHANGED");
                EpgController.getInstance(activity).runTask(null, "MOVIE_DATA_AVAILABLE");
                EpgController.getInstance(activity).runTask(null, "TIMER_DATA_AVAILABLE");
                EpgController.getInstance(activity).runTask(null, "AUTOTIMER_DATA_AVAILABLE");
                ProfileState.profileChanged = true;
                EpgController.getInstance(activity).runTask(null, "PROFILE_CHANGED_RECEIVERSWITCH");
            }
            else if(atask instanceof TimerUpdateTask)
            {
                boolean silent = ((TimerUpdateTask) atask).silent;

                if(!silent && !EpgController.getInstance(activity).isStreamingDisabled())
                {
                    EpgController.getInstance(context).runTask(context.getString(R.string.upd_timer), "DATA_UPDATE_START_OTHER");
                }

                atask.setSuccess(EpgController.getInstance(context).updateTimers(!silent, silent));
            }
            else if(atask instanceof EventCleanupTask)
            {
                EpgController.getInstance(context).getDatabase().cleanupEvents();
            }
            else if(atask instanceof DatabaseCleanupTask)
            {
                if(((DatabaseCleanupTask) atask).isDeleteEvents())
                {
                    EpgController.getInstance(context).getDatabase().deleteEvents(((DatabaseCleanupTask) atask).getStart(), ((DatabaseCleanupTask) atask).getEnd());
                }

                if(((DatabaseCleanupTask) atask).isCompact())
                {
                    EpgController.getInstance(context).getDatabase().compact();
                }
            }
            else if(atask instanceof MessageTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().sendMessage(activity, ((MessageTask) atask).getText(), ((MessageTask) atask).getType()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof TagsUpdateTask)
            {
                EpgController.getInstance(context).runTask(context.getString(R.string.upd_tags), "DATA_UPDATE_START_OTHER");
                EpgController.getInstance(context).updateTags();
            }
            else if(atask instanceof DeviceInfoTask)
            {
                EpgController.getInstance(context).runTask(DreamEpgConnection.getInstance().getDeviceInfo(), "DEVICE_INFO_AVAILABLE");
            }
            else if(atask instanceof WidgetRefreshTask)
            {
                Intent intent = new Intent(context, PrimeWidgetProvider.class);
                intent.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
                context.sendBroadcast(intent);
            }
            else if(atask instanceof ReloadTask)
            {
                atask.setSuccess(EpgController.getInstance(context).reloadAll());
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof RenameMovieTask)
            {
                atask.setSuccess(EpgController.getInstance(context).renameMovie(((RenameMovieTask) atask).getFileName(), ((RenameMovieTask) atask).getNewName()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof AddTimerTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().saveTimer(((AddTimerTask) atask).getServiceRef(), ((AddTimerTask) atask).getBegin(), ((AddTimerTask) atask).getEnd(), ((AddTimerTask) atask).getTimerName(), null, false, false));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof EditTimerTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().saveTimer(((EditTimerTask) atask).getServiceRef(), ((EditTimerTask) atask).getBegin(), null, null, ((EditTimerTask) atask).getTimer(), ((EditTimerTask) atask).isDisabled(), ((EditTimerTask) atask).isZapOnly()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof StatusCheckTask)
            {
                String status = DreamEpgConnection.getInstance().checkStatus();
                atask.setSuccess(status != null);
                atask.setMessage(status);
            }
            else if(atask instanceof MoveFileTask)
            {
                int notificationId = lastNotificationId + 1;
                lastNotificationId = notificationId;
                String fileName = ((MoveFileTask) atask).getMovie().getName();
                String remaining = "";
                int remainingTasks = countTasksOfType(activity, MoveFileTask.class.toString());

                if(remainingTasks > 1)
                {
                    remaining = " (" + remainingTasks + " " + activity.getString(R.string.remaining) + ")";
                }

                startNotification(activity, notificationId, activity.getString(R.string.move_file_title) + remaining, fileName, R.drawable.ic_input_white_18dp, false, activity, false);
                atask.setSuccess(DreamEpgConnection.getInstance().moveFile(((MoveFileTask) atask).getSource(), ((MoveFileTask) atask).getTarget(), ((MoveFileTask) atask).isOverwrite()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                activity.getString(R.string.move_file_success);

                if(!atask.isSuccess())
                {
                    activity.getString(R.string.move_file_failed);
                }

                atask.isSuccess();
                closeNotification(notificationId);
            }
            else if(atask instanceof CopyFileTask)
            {
                int notificationId = lastNotificationId + 1;
                lastNotificationId = notificationId;
                String fileName = ((CopyFileTask) atask).getMovie().getName();
                String remaining = "";
                int remainingTasks = countTasksOfType(activity, CopyFileTask.class.toString());

                if(remainingTasks > 1)
                {
                    remaining = " (" + remainingTasks + " " + activity.getString(R.string.remaining) + ")";
                }

                startNotification(activity, notificationId, activity.getString(R.string.copy_file_title) + remaining, fileName, R.drawable.ic_content_copy_white_24dp, false, activity, false);
                atask.setSuccess(DreamEpgConnection.getInstance().copyFile(((CopyFileTask) atask).getSource(), ((CopyFileTask) atask).getTarget(), ((CopyFileTask) atask).isOverwrite()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                activity.getString(R.string.copy_file_success);

                if(!atask.isSuccess())
                {
                    activity.getString(R.string.copy_file_failed);
                }

                atask.isSuccess();
                closeNotification(notificationId);
            }
            else if(atask instanceof TagEditTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().saveTags(((TagEditTask) atask).getTags()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                TaskManager.getInstance(activity).addTask(new TagsUpdateTask("Update tags", 4));
            }
            else if(atask instanceof WakeUpTask)
            {
                WakeUpTask wakeUpTask = (WakeUpTask) atask;

                if(wakeUpTask.getMacAddress() != null && wakeUpTask.getMacAddress().length() > 0)
                {
                    atask.setSuccess(DreamEpgConnection.getInstance().sendWakeOnLan(wakeUpTask.getHost(), wakeUpTask.getMacAddress()));
                    atask.setMessage("");
                }
                else
                {
                    atask.setSuccess(EpgController.getInstance(context).setPowerState(wakeUpTask.getPowerState()));
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof CreateFolderTask)
            {
                atask.setSuccess(EpgController.getInstance(context).createFolder(((CreateFolderTask) atask).getParent(), ((CreateFolderTask) atask).getName()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof VpsCheckTask)
            {
                EpgController.getInstance(context).runTask(DreamEpgConnection.getInstance().checkVps(activity), "VPS_CHECK");
            }
            else if(atask instanceof CoverUpdateTask)
            {
                EpgController.getInstance(context).runTask(context.getString(R.string.upd_cover), "DATA_UPDATE_START_OTHER");
                EpgController.getInstance(context).updateCovers();
            }
            else if(atask instanceof ReminderTask)
            {
                EpgController.getInstance(context).getDatabase().saveReminder(((ReminderTask) atask).getReminder());
            }
            else if(atask instanceof TimerActionTask)
            {
                atask.setSuccess(EpgController.getInstance(context).executeTimerAction(context, ((TimerActionTask) atask).getTimer(), ((TimerActionTask) atask).isDelete(), ((TimerActionTask) atask).getAction()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof ServiceSelectTask)
            {
                if(!EpgController.getInstance(context).isZapOrExtra())
                {
                    EpgController.getInstance(context);
                    ServiceEntry service = ((ServiceSelectTask) atask).getService();
                    boolean delayed = ((ServiceSelectTask) atask).isDelayed();

                    if(delayed)
                    {
                        DreamEpgConnection.getInstance().setDelay(5);
                    }

                    atask.setSuccess(DreamEpgConnection.getInstance().selectService(service));
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof RemoteKeyTask)
            {
                String keyName = ((RemoteKeyTask) atask).getKeyName();
                int keyCode = ((RemoteKeyTask) atask).getKeyCode();
                int repeat = ((RemoteKeyTask) atask).getRepeat();
                atask.setSuccess(EpgController.getInstance(context).sendKey(keyCode, repeat, keyName));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof DeleteMovieFileTask)
            {
                atask.setSuccess(EpgController.getInstance(context).deleteMovieFile(((DeleteMovieFileTask) atask).getMovie().getFilePath()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof StreamTask)
            {
                atask.setSuccess(EpgController.getInstance(context).startStream(((StreamTask) atask).getUrl(), activity, ((StreamTask) atask).isTranscode(), ((StreamTask) atask).getTitle(), ((StreamTask) atask).getEvent()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof StreamServiceTask)
            {
                if(!EpgController.getInstance(activity).isExternalPlayer() && !EpgController.getInstance(activity).isCastMode())
                {
                    atask.setSuccess(EpgController.getInstance(context).startServiceStream(((StreamServiceTask) atask).getService(), activity, ((StreamServiceTask) atask).isTranscode(), ((StreamServiceTask) atask).getEvent()));
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
                else
                {
                    EpgController.getInstance(context).startExternalStream(((StreamServiceTask) atask).getService(), activity, ((StreamServiceTask) atask).getEvent());
                    atask.setSuccess(true);
                    atask.setMessage("");
                }
            }
            else if(atask instanceof StreamRecordingTask)
            {
                atask.setSuccess(EpgController.getInstance(context).startRecordingStream(((StreamRecordingTask) atask).getMovie(), activity, ((StreamRecordingTask) atask).getUrl(), ((StreamRecordingTask) atask).getTitle(), ((StreamRecordingTask) atask).isResume()));
            }
            else if(atask instanceof PlayTask)
            {
                atask.setSuccess(EpgController.getInstance(context).playUrl(activity, ((PlayTask) atask).getUrl(), ((PlayTask) atask).getTitle(), ((PlayTask) atask).getPosition()));
            }
            else if(atask instanceof StopTask)
            {
                EpgController.getInstance(context).stopPlayback();
            }
            else if(atask instanceof LocationFolderTask)
            {
                try
                {
                    LocationFolderTask folderTask = (LocationFolderTask) atask;

                    if(folderTask.isCleanup())
                    {
                        // Remove stored locations that no longer exist on the receiver
                        Object[] locations = EpgController.getInstance(context).getLocations(false);
                        List folders = (List) locations[0];
                        List knownPaths = (List) locations[1];
                        ArrayList currentPaths = new ArrayList<>();
                        ArrayList removedPaths = new ArrayList<>();

                        for(Folder folder : (List<Folder>) folders)
                        {
                            DreamEpgConnection connection = DreamEpgConnection.getInstance();
                            String path = folder.getPath();
                            PreferencesManager.getInstance(context).getBoolean("follow_symlinks", false);
                            PreferencesManager.getInstance(context).getBoolean("include_subdirs", true);
                            FolderListing listing = connection.getFolderListing(path);

                            if(listing != null)
                            {
                                currentPaths.addAll(listing.getPaths());
                                continue;
                            }

                            currentPaths.add(folder.getPath());
                        }

                        for(String knownPath : (List<String>) knownPaths)
                        {
                            if(!currentPaths.contains(knownPath))
                            {
                                removedPaths.add(knownPath);
                            }
                        }

                        if(removedPaths.size() > 0)
                        {
                            EpgController.logInfo("Deleting " + removedPaths.size() + " locations.");
                            EpgController.getInstance(context).getDatabase().deleteLocations(removedPaths);
                        }

                        EpgController.getInstance(context).runTask(removedPaths.size(), "LOCATIONS_FOLDER_DELETE_FINISHED");
                    }
                    else
                    {
                        if(folderTask.isReset())
                        {
                            EpgController.getInstance(context).getDatabase().clearLocations();
                        }

                        EpgController.getInstance(context).scanLocation(folderTask.getPath());
                        EpgController.getInstance(context).runTask(EpgController.folderScanResult, "LOCATIONS_FOLDER_FINISHED");
                    }
                }
                catch(Exception ex)
                {
                    EpgController.getInstance(context).runTask(null, "LOCATIONS_FOLDER_FINISHED");
                }
            }
            else if(atask instanceof LocationsChangedTask)
            {
                EpgController.getInstance(context).runTask(null, "LOCATIONS_CHANGED");
            }
            else if(atask instanceof ZapServiceTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().zap(((ZapServiceTask) atask).getServiceRef(), context, null, false, false));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof ZapEntryTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().zap(((ZapEntryTask) atask).getService().getRef(), context, null, false, false));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof ScreenshotTask)
            {
                int maxWidth = ((ScreenshotTask) atask).getMaxWidth();
                int displayHeight = EpgController.getInstance(activity).getDisplayHeight(true, null);

                // Half the display height in 16:9, at most Full HD width
                int width = (int) (((double) displayHeight) / 2.0 * 1.7777777777777777);

                if(width > 1920)
                {
                    width = 1920;
                }

                int size = maxWidth > width ? width : maxWidth;
                EpgController.getInstance(context).runTask(DreamEpgConnection.getInstance().getScreenshot(size, 1, ((ScreenshotTask) atask).getMode(), ((ScreenshotTask) atask).getFormat()), "ACTIVE_SCREENSHOT");
            }
            else if(atask instanceof ActiveEventTask)
            {
                EpgController.getInstance(context);
                String activeRef = DreamEpgConnection.getInstance().getActiveServiceRef();
                ServiceEntry service = EpgController.getInstance(context).findServiceByRef(activeRef);
                EpgEvent event;

                if(service != null)
                {
                    EpgController.logInfo("Active service: " + service.getName());
                    event = EpgController.getInstance(context).getDatabase().getCurrentEvent(service.getRef(), activeRef, context.getString(R.string.no_details));
                }
                else
                {
                    EpgController.logInfo("Active service empty: " + activeRef);
                    event = EpgController.getInstance(context).getDatabase().getEventByRef(activeRef);
                }

                EpgController.getInstance(context).runTask(event, "ACTIVE_EVENT_INFORMATION");
            }
            else if(atask instanceof TimerToggleTask)
            {
                TimerToggleTask toggleTask = (TimerToggleTask) atask;
                atask.setSuccess(DreamEpgConnection.getInstance().toggleTimer(toggleTask.getTimerRef(), toggleTask.isEnabled(), context));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof ActionTask)
            {
                ActionTask actionTask = (ActionTask) atask;
                atask.setSuccess(DreamEpgConnection.getInstance().executeAction(actionTask.getAction(), null));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof ActionWithArgTask)
            {
                ActionWithArgTask actionTask = (ActionWithArgTask) atask;
                atask.setSuccess(DreamEpgConnection.getInstance().executeAction(actionTask.getAction(), actionTask.getArgument()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof StreamStopTask)
            {
                StreamSession session = EpgController.getInstance(context).findStream(((StreamStopTask) atask).getStreamId());

                if(session != null && session.isLocal())
                {
                    atask.setSuccess(true);
                }
                else
                {
                    atask.setSuccess(DreamEpgConnection.getInstance().stopStream(((StreamStopTask) atask).getStreamId()));
                    atask.setMessage(DreamEpgConnection.getInstance().getLastError());
                }
            }
            else if(atask instanceof DeleteMovieTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().deleteMovie(((DeleteMovieTask) atask).getMovieRef()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof DeleteTimerTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().deleteTimer(((DeleteTimerTask) atask).getTimerRef()));
                atask.setMessage(DreamEpgConnection.getInstance().getLastError());
            }
            else if(atask instanceof MovieRefreshTask)
            {
                EpgController.getInstance(context).updateMovies(EpgController.getInstance(activity).getCurrentMovieLocation(), true);
                EpgController.getInstance(context).showMovie(activity, ((MovieRefreshTask) atask).getMovie());
            }
            else if(atask instanceof SyncNotificationTask)
            {
                Context c = activity == null ? context : activity;
                startNotification(c, 0, null, null, R.drawable.ic_swap_vertical_circle_white_24dp, false, activity, true);
            }
            else if(atask instanceof CloseNotificationTask)
            {
                cancelNotification(((CloseNotificationTask) atask).getNotificationId());
            }
            else if(atask instanceof NotificationStartTask)
            {
                EpgController.getInstance(context).runTask(null, "NOTIFICATION_START");
            }
            else if(atask instanceof StopNotificationTask)
            {
                EpgController.logInfo("BackgroundService: stop notification");

                if(((StopNotificationTask) atask).getService() != null)
                {
                    ((StopNotificationTask) atask).getService().stopForeground(true);
                }
            }
            else if(atask instanceof DeviceInfoLoadTask)
            {
                DeviceInfo deviceInfo = DreamEpgConnection.getInstance().getDeviceInfo();
                ((DeviceInfoLoadTask) atask).setDeviceInfo(deviceInfo);
                atask.setSuccess(deviceInfo != null);
            }
            else if(atask instanceof DiskSpaceTask)
            {
                int minFreePercent = Integer.parseInt(PreferencesManager.getDefault().getString("movie_freespace", "10"));
                DeviceInfo deviceInfo = DreamEpgConnection.getInstance().getDeviceInfo();

                if(deviceInfo != null && deviceInfo.getDisks() != null)
                {
                    int notificationId = 1892;

                    for(DiskInfo disk : (ArrayList<DiskInfo>) deviceInfo.getDisks())
                    {
                        if(disk.getFreePercent() < minFreePercent && disk.getFreePercent() != -1)
                        {
                            int flag = PendingIntent.FLAG_UPDATE_CURRENT;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            }

                            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, MainActivity.class), flag);
                            Notification notification = new NotificationCompat.Builder(activity, "default")
                                .setContentTitle(activity.getString(R.string.outofdiskspace))
                                .setContentText(disk.getName() + " " + disk.getFree() + " / " + disk.getTotal())
                                .setSmallIcon(R.drawable.ic_launcher_grey)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent).build();
                            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
                            notificationId++;
                        }
                    }
                }

                atask.setSuccess(true);
            }
            else if(atask instanceof StatusUpdateTask)
            {
                try
                {
                    PreferencesManager.getInstance(activity == null ? context : activity).putString("updateStatus", ((StatusUpdateTask) atask).getStatusText());
                    NotificationCompat.Builder builder = ((StatusUpdateTask) atask).getBuilder();
                    builder.setProgress(100, ((StatusUpdateTask) atask).getProgress(), false);
                    builder.setContentText(((StatusUpdateTask) atask).getStatusText());

                    if(notificationManager == null)
                    {
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    }

                    notificationManager.notify(1000, builder.build());
                }
                catch(Exception ex)
                {
                }
            }
            else if(atask instanceof FileDownloadTask)
            {
                EpgController.downloadCancelled = false;
                lastNotificationId++;

                FileDownloadTask downloadTask = (FileDownloadTask) atask;

                if(downloadTask.getTargetUri() != null)
                {
                    EpgController.logInfo("Download file start");
                    EpgController.getInstance(context).acquireWakeLock(context, true, true);

                    try
                    {
                        try
                        {
                            EpgController.downloadCancelled = false;
                            OutputStream stream = activity.getContentResolver().openOutputStream(downloadTask.getTargetUri());
                            int notificationId = lastNotificationId + 1;
                            lastNotificationId = notificationId;
                            String fileName = downloadTask.getFileName();

                            if(fileName != null && fileName.contains("/"))
                            {
                                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            }

                            NotificationCompat.Builder builder = startNotification(activity, notificationId, activity.getString(R.string.downloading_file), fileName, R.drawable.ic_save_white_24dp, true, activity, true);
                            atask.setSuccess(new DownloadUtil().download(activity, downloadTask.getUrl(), null, downloadTask.getFileName(), builder, notificationManager, notificationId, downloadTask.getSize(), stream, false, false));
                            atask.setMessage(DownloadUtil.lastError);
                            atask.isSuccess();
                            String message = activity.getString(R.string.download_ok_title) + ": " + downloadTask.getFileName();

                            if(!atask.isSuccess())
                            {
                                message = activity.getString(R.string.download_failed_title) + ": " + downloadTask.getFileName() + " - " + DownloadUtil.lastError;
                            }

                            EpgController.logInfo("Download file finished");
                            closeNotification(notificationId);

                            if(!atask.isSuccess())
                            {
                                activity.runOnUiThread(new FileDownloadFailedRunnable(activity, message));
                            }
                        }
                        catch(Exception ex)
                        {
                            EpgController.logException("DownloadFileTaskService", ex);
                        }
                    }
                    finally
                    {
                        EpgController.getInstance(context).releaseWakeLock();
                    }
                }
                else
                {
                    Class<?> serviceClass = getDownloadServiceClass(activity);
                    Intent intent = new Intent(context, serviceClass);
                    intent.putExtra("URI", downloadTask.getUrl());
                    intent.putExtra("DIRECTORY", downloadTask.getDirectory());
                    intent.putExtra("FILENAME", downloadTask.getFileName());
                    intent.putExtra("SIZE", "" + downloadTask.getSize());
                    intent.putExtra("ID", "" + lastNotificationId);
                    EpgController.getInstance(activity).startService(activity, intent);
                }
            }
            else if(atask instanceof VersionCheckTask)
            {
                try
                {
                    String packageName = activity.getPackageName();
                    String store;

                    if(!EpgController.getInstance(context).isAmazon() && !EpgController.getInstance(context).isFireTv())
                    {
                        store = "google";
                    }
                    else
                    {
                        store = "amazon";
                    }

                    String versionUrl = "https://apps.example/version/" + store + "/" + packageName + "/version.json";
                    List versions = DreamEpgConnection.getInstance().fetchJsonList(versionUrl, new VersionParser());

                    if(versions != null && versions.size() == 1)
                    {
                        AppVersionInfo versionInfo = (AppVersionInfo) versions.get(0);
                        versionInfo.toString();
                        int currentVersion = Integer.parseInt(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName.replace(".", "").replace("_debug", ""));
                        int latestVersion = Integer.parseInt(versionInfo.getLatestVersion().replace(".", ""));
                        int requiredVersion = Integer.parseInt(versionInfo.getRequiredVersion().replace(".", ""));
                        String notificationId = versionInfo.getNotificationId();
                        VersionCheckTask versionTask = (VersionCheckTask) atask;
                        versionTask.setUpdateRequired(requiredVersion > currentVersion);

                        boolean showNotification;

                        if(notificationId != null && (notificationId.length() > 0 && !PreferencesManager.getDefault().getBoolean("notification_" + notificationId, false)))
                        {
                            showNotification = true;
                        }
                        else
                        {
                            showNotification = false;
                        }

                        versionTask.setShowNotification(showNotification);

                        if(versionTask.isShowNotification())
                        {
                            PreferencesManager.getDefault().putBoolean("notification_" + notificationId, true);
                        }

                        boolean showUpdateHint;

                        if(latestVersion > currentVersion && !PreferencesManager.getDefault().getBoolean("update_hint_" + currentVersion, false))
                        {
                            showUpdateHint = true;
                        }
                        else
                        {
                            showUpdateHint = false;
                        }

                        versionTask.setShowUpdateHint(showUpdateHint);

                        if(versionTask.isShowUpdateHint())
                        {
                            PreferencesManager.getDefault().putBoolean("update_hint_" + currentVersion, true);
                        }

                        if(versionTask.isUpdateRequired())
                        {
                            List messages = DreamEpgConnection.getInstance().fetchJsonList(versionUrl.replace("version.json", "required.json"), new MessageParser());

                            if(messages != null && messages.size() == 1)
                            {
                                versionTask.setRequiredMessage((AppMessage) messages.get(0));
                            }
                        }

                        if(versionTask.isShowNotification())
                        {
                            List messages = DreamEpgConnection.getInstance().fetchJsonList(versionUrl.replace("version.json", "notification.json"), new MessageParser());

                            if(messages != null && messages.size() == 1)
                            {
                                versionTask.setNotificationMessage((AppMessage) messages.get(0));
                            }
                        }

                        if(versionTask.isShowUpdateHint())
                        {
                            List messages = DreamEpgConnection.getInstance().fetchJsonList(versionUrl.replace("version.json", "update.json"), new MessageParser());

                            if(messages != null && messages.size() == 1)
                            {
                                versionTask.setUpdateMessage((AppMessage) messages.get(0));
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    EpgController.logException("Exception", ex);
                }
            }
            else if(atask instanceof RateAppTask)
            {
                String packageName = activity.getPackageName();

                if(EpgController.getInstance(context).isHuaweiPlayer())
                {
                    packageName = "de.zenrotec.player.huawei";
                }
                else if(EpgController.getInstance(context).isHuawei())
                {
                    packageName = "de.zenrotec.dreamepg.huawei";
                }
                else if(EpgController.getInstance(context).isAmazon())
                {
                    packageName = "de.zenrotec.dreamepg.amazon";
                }

                if(LicenseChecker.instance == null)
                {
                    LicenseChecker.instance = new LicenseChecker();
                }

                LicenseChecker checker = LicenseChecker.instance;
                boolean review = ((RateAppTask) atask).isReview();
                checker.openStore(activity, packageName, review);
            }
            else if(atask instanceof LicenseCheckTask)
            {
                LicenseCheckTask licenseTask = (LicenseCheckTask) atask;
                String versionKey = licenseTask.getSku() + "_" + activity.getString(R.string.app_version_code);

                try
                {
                    versionKey = versionKey + "_" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                }
                catch(Exception ex)
                {
                }

                if(LicenseChecker.instance == null)
                {
                    LicenseChecker.instance = new LicenseChecker();
                }

                LicenseChecker checker = LicenseChecker.instance;
                Integer result = checker.checkLicense(activity, activity.getPackageName(), licenseTask.isSubscription(), false, versionKey, licenseTask.getToken(), licenseTask.isRestore(), licenseTask.isSilent(), licenseTask.getOrderId());

                if(result != null && result.intValue() == -1)
                {
                    EpgController.logInfo("B: Purchase revoked");
                    PreferencesManager.getDefault().remove(licenseTask.getPreferenceKey());
                    PreferencesManager.getDefault().remove("PURCHASE_TOKEN");
                    PreferencesManager.getDefault().putBoolean("INVALID_VERSION", true);
                    EpgController.getInstance(activity).runTask(null, "INVALID_VERSION");
                    EpgController.getInstance(activity).runTask(null, "BUY_COMPLETE");
                }
                else if(result != null && result.intValue() == -2)
                {
                    EpgController.logInfo("B: Purchase removed");
                    PreferencesManager.getDefault().putBoolean("INVALID_VERSION", true);
                    EpgController.getInstance(activity).runTask(null, "INVALID_VERSION");
                }

                if(result != null && result.intValue() == 1)
                {
                    EpgController.getInstance(activity).runTask(null, "LICENSED_VERSION");
                }
            }
            else if(atask instanceof ServiceDownloadTask)
            {
                EpgController.downloadCancelled = false;
                lastNotificationId++;
                Intent intent = new Intent(context, (Class<?>) null);
                intent.putExtra("URI", (String) null);
                intent.putExtra("DIRECTORY", (String) null);
                intent.putExtra("FILENAME", (String) null);
                intent.putExtra("SIZE", "0");
                intent.putExtra("ID", "" + lastNotificationId);
                EpgController.getInstance(context).startService(context, intent);
            }
            else if(atask instanceof DirectoryDownloadTask)
            {
                EpgController.getInstance(context).acquireWakeLock(context, true, true);

                try
                {
                    DirectoryDownloadTask downloadTask = (DirectoryDownloadTask) atask;
                    EpgController.downloadCancelled = false;
                    int notificationId = lastNotificationId + 1;
                    lastNotificationId = notificationId;
                    String fileName = downloadTask.getFileName();

                    if(fileName != null && fileName.contains("/"))
                    {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }

                    NotificationCompat.Builder builder = startNotification(activity, notificationId, activity.getString(R.string.downloading_file), fileName, R.drawable.ic_save_white_24dp, true, activity, true);
                    atask.setSuccess(new DownloadUtil().download(activity, downloadTask.getUrl(), downloadTask.getDirectory(), downloadTask.getFileName(), builder, notificationManager, notificationId, downloadTask.getSize(), null, false, false));
                    atask.setMessage(DownloadUtil.lastError);
                    atask.isSuccess();
                    String message = activity.getString(R.string.download_ok_title) + ": " + downloadTask.getFileName();

                    if(!atask.isSuccess())
                    {
                        message = activity.getString(R.string.download_failed_title) + ": " + downloadTask.getFileName() + " - " + DownloadUtil.lastError;
                    }

                    closeNotification(notificationId);

                    if(!atask.isSuccess())
                    {
                        activity.runOnUiThread(new DownloadFailedRunnable(activity, message));
                    }
                }
                finally
                {
                    EpgController.getInstance(context).releaseWakeLock();
                }
            }
            else if(atask instanceof BackupDownloadTask)
            {
                EpgController.getInstance(context).acquireWakeLock(context, true, true);

                try
                {
                    EpgController.downloadCancelled = false;
                    int notificationId = lastNotificationId + 1;
                    lastNotificationId = notificationId;
                    String title = activity.getString(R.string.downloading_file);
                    NotificationCompat.Builder builder = createNotification(activity, notificationId, title, null, R.drawable.ic_save_white_24dp, true, true, null);
                    DownloadUtil downloader = new DownloadUtil();
                    NotificationManager manager1 = notificationManager;
                    atask.setSuccess(downloader.download(activity, null, null, null, builder, manager1, notificationId, 0L, null, true, false));
                    atask.setMessage(DownloadUtil.lastError);
                    atask.isSuccess();
                    activity.getString(R.string.download_ok_title);

                    if(!atask.isSuccess())
                    {
                        activity.getString(R.string.download_failed_title);
                    }

                    closeNotification(notificationId);
                    cancelNotification(notificationId);
                }
                finally
                {
                    EpgController.getInstance(context).releaseWakeLock();
                }
            }
            else if(atask instanceof HbbTvUpdateTask)
            {
                BufferedReader reader = null;

                try
                {
                    String lastUpdate = PreferencesManager.getInstance(activity).getString("hbbtv_update", "");
                    reader = new BufferedReader(new InputStreamReader(new URL("http://apps.example/hbbtv/hbbtv_update.txt").openStream()));
                    String currentUpdate = null;

                    // The last line holds the current update marker
                    try
                    {
                        String line;

                        while((line = reader.readLine()) != null)
                        {
                            currentUpdate = line;
                        }

                        reader.close();
                    }
                    catch(Exception ex)
                    {
                    }

                    if(!lastUpdate.equals(currentUpdate))
                    {
                        reader = new BufferedReader(new InputStreamReader(new URL("http://apps.example/hbbtv/hbbtv.txt").openStream()));
                        ArrayList entries = new ArrayList<>();
                        String line;

                        while((line = reader.readLine()) != null)
                        {
                            String[] parts = StringUtil.decode(line).split(";");

                            if(parts.length >= 8)
                            {
                                entries.add(new HbbTvEntry(Integer.valueOf(parts[0]), parts[5], parts[4], Integer.valueOf(parts[0]), parts[6], parts[7].split(","), parts[1].equals("1"), parts[2].equals("1"), parts[3].equals("1")));
                            }
                        }

                        EpgController.getInstance(context).getDatabase().saveHbbTvEntries(entries);
                        EpgController.getInstance(context);
                        PreferencesManager.getInstance(activity).putString("hbbtv_update", currentUpdate);
                        EpgController.getInstance(context).runTask(null, "HBBTV_UPDATED");
                    }
                }
                catch(Exception ex)
                {
                    EpgController.logException("Error HbbTV urls", ex);
                }
                finally
                {
                    if(reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }
            }
            else if(atask instanceof SettingsDownloadTask)
            {
                EpgController.getInstance(context).acquireWakeLock(context, false, true);

                try
                {
                    DownloadUtil downloader = new DownloadUtil();
                    boolean success = downloader.download(activity, null, null, null, null, null, 0, 0L, null, false, true);
                    atask.setSuccess(success);
                    atask.setMessage(DownloadUtil.lastError);
                }
                finally
                {
                    EpgController.getInstance(context).releaseWakeLock();
                }
            }
        }
        catch(Exception ex)
        {
            EpgController.logException("Executing task failed: " + atask.getDescription(), ex);
        }
        finally
        {
            long endTime = (new Date()).getTime();
            long seconds = (endTime - startTime) / 1000;
            EpgController.logInfo("Executing task finished: " + atask.getDescription() + " [Duration: " + seconds + "]");
        }
    }

    public static Class<?> getDownloadServiceClass(Activity a)
    {
        return DownloadService.class;
    }

    public static void cancelNotification(int iNotificationId)
    {
        try
        {
            EpgController.log("Close notification " + iNotificationId, false, false, false);

            if (notificationManager != null)
            {
                notificationManager.cancel(iNotificationId);
                EpgController.log("Close notification done", false, false, false);
            }
        }
        catch (Exception ex)
        {
            EpgController.logException("Exception closing Notification", ex);
        }
    }

    public static void closeNotification(int iNotificationId)
    {
        cancelNotification(iNotificationId);
    }

    public static NotificationCompat.Builder startNotification(Context context, int iNotificationId, String sTitle, String sDescription, int iResIcon, boolean bOngoing, Activity activity, boolean bDownload)
    {
        return createNotification(context, iNotificationId, sTitle, sDescription, iResIcon, bOngoing, bDownload, MainActivity.class);
    }

    public static NotificationCompat.Builder createNotification(Context context, int iNotificationId, String sTitle, String sDescription, int iResIcon, boolean bOngoing, boolean bDownload, Class<?> notifyClass)
    {
        try
        {
            if(notificationManager == null)
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            builder.setContentTitle(sTitle)
                .setContentText(sDescription)
                .setSmallIcon(iResIcon);
            builder.setTicker(sTitle);

            builder.setAutoCancel(false);

            EpgController.log("Start notification " + iNotificationId, false, false, false);

            if(bOngoing)
            {
                Intent i = new Intent(context, notifyClass);
                i.putExtra("DOWNLOAD", bOngoing);
                i.putExtra("ID", iNotificationId);
                i.putExtra("INTENTID", EpgDatabaseHelper.getIdFormat().format(new Date()));
                i.setAction("DOWNLOAD");
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(notifyClass);
                stackBuilder.addNextIntent(i);

                int uniqueCode = 0;

                int flag = PendingIntent.FLAG_UPDATE_CURRENT;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(uniqueCode, flag);
                builder.setContentIntent(notifyPendingIntent);
            }

            if(bDownload)
            {
                builder.setProgress(100, 0, false);
            }
            else
            {
                builder.setProgress(0, 0, true);
            }

            notificationManager.notify(iNotificationId, builder.build());

            return builder;
        }
        catch(Exception e)
        {
            EpgController.logException("Exception startNotification", e);
        }

        return null;
    }

    public static EpgDownloadResult downloadEpg(Context context)
    {
        EpgController.log("EPG: Downloading EPG from URL: null", false, false, false);

        HashMap programmesNow = EpgController.getInstance(context).database.getEventMap(true);
        HashMap programmesNext = EpgController.getInstance(context).database.getEventMap(false);

        FastDateFormat df = EpgXmlHandler.DATE_FORMAT;
        DreamEpgConnection dreamConnection = DreamEpgConnection.getInstance();

        EpgXmlHandler epgHandler = new EpgXmlHandler(programmesNow, programmesNext, context);

        StringBuilder logBuilder = new StringBuilder("Downloading: ");
        String sourceUrl = DreamEpgConnection.epgSourceUrl;
        InputStream zis = null;

        if(sourceUrl != null)
        {
            throw null;
        }

        EpgController.log(logBuilder.append(sourceUrl).toString(), false, false, false);

        Integer status = null;
        String filePath = context.getFilesDir().getAbsolutePath() + "/epg.xml";

        try
        {
            dreamConnection.lastError = null;

            HttpURLConnection conn = (HttpURLConnection) new URL((String) null).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(900000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            int response = conn.getResponseCode();

            zis = conn.getInputStream();

            // Check for redirect
            if (response >= 300 && response < 400)
            {
                String redirectedUrl = conn.getHeaderField("Location");

                if (null != redirectedUrl)
                {
                    EpgController.log("Using alternative URL: null", false, false, false);
                    conn = (HttpURLConnection) new URL(redirectedUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(900000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
                    response = conn.getResponseCode();
                }
            }

            EpgController.log("Response: " + response, false, false, false);

            if(response != HttpURLConnection.HTTP_OK)
            {
                EpgController.log("Unexpected response code: " + response + " for " + (String) null, false, false, false);
            }
            else
            {
                BufferedInputStream is = new BufferedInputStream(zis);

                File file = new File(filePath);

                if(file.exists())
                {
                    file.delete();
                }

                FileOutputStream output = new FileOutputStream(filePath);
                DreamEpgConnection.copyStream(is, output);
                is.close();
                output.close();

                EpgController.log("File temporarily saved to: " + filePath, false, false, false);

                FileInputStream fis = new FileInputStream(filePath);

                XMLReader reader = dreamConnection.saxParser.getXMLReader();
                org.tukaani.xz.XZInputStream xis = null;
                GZIPInputStream gis = null;

                try
                {
                    InputSource source;

                    // Try GZIP first, then XZ, then plain XML
                    try
                    {
                        gis = new GZIPInputStream(fis);
                        source = new InputSource(gis);
                        EpgController.log("Received zipped file in GZIP format.", false, false, false);
                        xis = null;
                    }
                    catch(Exception exc)
                    {
                        try
                        {
                            EpgController.log("Not a zip file. Trying xz.", false, false, false);
                            fis.close();
                            fis = new FileInputStream(filePath);
                            xis = new org.tukaani.xz.XZInputStream(fis);
                            source = new InputSource(xis);
                            EpgController.log("Received zipped file in XZ format.", false, false, false);
                        }
                        catch(Exception exc2)
                        {
                            EpgController.log("Not a xz file. Trying without.", false, false, false);
                            fis.close();
                            fis = new FileInputStream(filePath);
                            source = new InputSource(fis);
                            EpgController.log("Received zipped file in plain format.", false, false, false);
                        }
                    }

                    reader.setContentHandler(epgHandler);

                    try
                    {
                        EpgController.log("Parsing EPG file", false, false, false);
                        reader.parse(source);
                        status = epgHandler.getCount();
                    }
                    catch(Exception exc)
                    {
                        EpgController.logException("Exception in downloadEPGAndSave 1", exc);

                        try
                        {
                            status = epgHandler.getCount();
                        }
                        catch(Exception exc2)
                        {
                        }
                    }
                    finally
                    {
                        conn.disconnect();

                        try
                        {
                            fis.close();
                            File file2 = new File(filePath);

                            if(file2.exists())
                            {
                                file2.delete();
                            }
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }
                finally
                {
                    if (gis != null)
                    {
                        gis.close();
                    }

                    if (xis != null)
                    {
                        xis.close();
                    }
                }
            }
        }
        catch (Exception exc)
        {
            EpgController.logException("Exception in downloadEPGAndSave 2", exc);
            dreamConnection.lastError = exc.getMessage();
            status = null;
        }
        catch (Error exc)
        {
            EpgController.logException("Error in downloadEPGAndSave", exc);
            status = null;
        }
        finally
        {
            if (zis != null)
            {
                try
                {
                    zis.close();
                }
                catch(IOException ex)
                {
                }
            }
        }

        if(status != null)
        {
            EpgController.getInstance(context).runTask(null, "EPG_SINGLE_DATA_AVAILABLE");
            EpgController.getInstance(context).runTask(null, "REFRESH_EPG_ROWS");
            return new EpgDownloadResult(status.intValue(), null);
        }

        EpgController.log("Download failed null", false, false, false);
        return new EpgDownloadResult(0, DreamEpgConnection.getInstance().lastError);
    }

    public static void sendSupportEmail(ImportTask i, Activity a, String message)
    {
        try
        {
            String subject = i.subject;

            try
            {
                final String appName = a.getString(R.string.app_name);
                final String appVersion = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                final String appType = a.getResources().getString(R.string.app_type);

                String info = appName + " " + appVersion + " " + appType;

                if(EpgController.getInstance(a).isAmazon())
                    info += " (Amazon)";
                else if(EpgController.getInstance(a).isHuawei())
                    info += " (Huawei)";

                if(subject != null)
                    subject = info + " " + subject;
                else
                    subject = info;
            }
            catch(Exception ex)
            {

            }

            String text = i.text;

            if(text == null)
                text = "";

            if(message != null)
                text = message + "\n" + text;

            EpgController.log("Sending to support: " + text, false, false, false);

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@mail.example"));

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            File attachment = i.attachment;

            if(attachment != null)
            {
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment));
            }

            emailIntent.setSelector(intent);

            a.startActivity(Intent.createChooser(emailIntent, a.getString(R.string.menu_support)));
        }
        catch(Exception ex)
        {
        }
    }

    public final void addTask(AppTask atask)
    {
        try
        {
            for(AppTask a : queuedTasks)
            {
                if(a.name.equals(atask.name))
                {
                    return;
                }
            }

            for(AppTask a : backgroundMoveTasks)
            {
                if(a.name.equals(atask.name))
                {
                    return;
                }
            }

            if(atask instanceof SnackbarTask)
            {
                EpgController.log("TaskManager: Executing snackbar task " + atask.name, false, false, false);
                snackbarTasks.add(atask);
                processSnackbarTasks();
            }
            else if(Priorities.matches(1, atask.priority))
            {
                EpgController.log("ERROR: TaskManager: Use executeRealTimeTask", false, false, false);
            }
            else
            {
                if(Priorities.matches(2, atask.priority))
                {
                    EpgController.log("TaskManager: Executing high prio task " + atask.name, false, false, false);
                    HighPriorityTaskRunner runner = new HighPriorityTaskRunner(this, atask);
                    runner.executeOnExecutor(EpgController.getInstance(activity).getExecutor());

                    return;
                }

                if(Priorities.matches(6, atask.priority))
                {
                    EpgController.log("TaskManager: Executing background move task " + atask.name, false, false, false);
                    backgroundMoveTasks.add(atask);
                    processMoveTasks();

                    return;
                }

                if(Priorities.matches(7, atask.priority))
                {
                    EpgController.log("TaskManager: Executing background custom task " + atask.name, false, false, false);
                    backgroundCustomTasks.add(atask);
                    processCustomTasks();

                    return;
                }

                if(Priorities.matches(5, atask.priority))
                {
                    EpgController.log("Taskmanager: Adding task " + atask.name + " at position " + (queuedTasks.size() + 1) + " (LAST) with prio " + Priorities.name(atask.priority), false, false, false);
                    queuedTasks.add(atask);
                }
                else if(Priorities.matches(3, atask.priority))
                {
                    EpgController.log("Taskmanager: Adding task " + atask.name + " at FIRST position with prio " + Priorities.name(atask.priority), false, false, false);
                    queuedTasks.add(0, atask);
                }
                else if(!Priorities.matches(8, atask.priority))
                {
                    boolean executed = false;

                    // Insert before the first queued task that does not have priority 4
                    for(int i = 0; i < queuedTasks.size(); i++)
                    {
                        if(queuedTasks.size() > i && !Priorities.matches(4, queuedTasks.get(i).priority))
                        {
                            EpgController.log("Taskmanager: Adding task " + atask.name + " at position " + i + " with prio " + Priorities.name(atask.priority), false, false, false);
                            queuedTasks.add(i, atask);
                            executed = true;
                            break;
                        }
                    }

                    if(!executed)
                    {
                        EpgController.log("Taskmanager: Adding task " + atask.name + " at position " + (queuedTasks.size() + 1) + " (LAST2) with prio " + Priorities.name(atask.priority), false, false, false);
                        queuedTasks.add(atask);
                    }
                }
                else
                {
                    EpgController.log("Taskmanager: Adding parallel task " + atask.name + " at position " + (queuedTasks.size() + 1) + " with prio " + Priorities.name(atask.priority), false, false, false);
                    parallelTasks.add(atask);
                    processParallelTasks();
                }
            }

            processTasks();
        }
        catch(Exception ex)
        {
            EpgController.log("Exception adding tasks", false, false, false);
        }
    }

    public final void postTaskDelayed(final AppTask t, int millis)
    {
        final AppTask task = t;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String name = task.name;
                TaskManager.this.addTask(task);
            }
        }, millis);
    }

    public final void cancelAll()
    {
        EpgController.log("Taskmanager: Cancelling all", false, false, false);

        for(int i = queuedTasks.size() - 1; i >= 0; i--)
        {
            if (!(queuedTasks.get(i) instanceof StopNotificationTask))
            {
                queuedTasks.remove(i);
            }
        }

        tasksRunning = false;

        EpgController.getInstance(context).runTask(null, "DATA_UPDATE_FINISHED");
    }

    public final void removeTask(String name)
    {
        for(AppTask a : queuedTasks)
        {
            if(name.equals(a.name))
            {
                queuedTasks.remove(a);
                break;
            }
        }

        for(AppTask a : backgroundMoveTasks)
        {
            if(name.equals(a.name))
            {
                backgroundMoveTasks.remove(a);
                break;
            }
        }
    }

    public static int countTasksOfType(Activity activity, String type)
    {
        TaskManager t = TaskManager.getInstance(activity);

        int c = 0;

        for(int i = 0; i < t.backgroundMoveTasks.size(); i++)
        {
            if(t.backgroundMoveTasks.get(i).getClass().toString().equals(type))
            {
                c++;
            }
        }

        for(int i = 0; i < t.queuedTasks.size(); i++)
        {
            if(t.queuedTasks.get(i).getClass().toString().equals(type))
            {
                c++;
            }
        }

        return c;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt)
    {
        if("TASK_COMPLETED_DO_AFTER".equals(evt.getPropertyName()))
        {
            final AppTask task = (AppTask) evt.getNewValue();

            if(activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        task.execute(activity);
                        task.doAfterBackground(context);
                    }
                });
            }
            else if(context != null)
            {
                task.doAfterBackground(context);
            }
        }
    }
}
