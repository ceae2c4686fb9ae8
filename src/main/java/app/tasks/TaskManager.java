/*
 * Queues app tasks (AppTask subclasses) and runs them off the main thread on EpgController's
 * thread pool. addTask sorts each task by its type and priority into one of several
 * CopyOnWriteArrayList queues, or starts it at once in a one-off HighPriorityTaskRunner. Each
 * queue has its own AsyncTask runner and a boolean flag that stops a second runner from starting
 * while one drains it, and each runner calls its process method again from onPostExecute to pick
 * up tasks added in the meantime. Every runner hands tasks to the static executeTask, which picks
 * a branch by the task's class, calls the receiver connection, the database or EpgController, and
 * records success and a message on the task. Most runners then raise TASK_COMPLETED_DO_AFTER,
 * which propertyChange turns into task.execute on the UI thread plus doAfterBackground; static
 * helpers also post notifications, download the EPG file and open a support mail.
 */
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
import androidx.core.content.FileProvider;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.epg.TranslationMap;
import app.epg.EpgXmlHandler;
import app.image.PiconTransformation;
import app.json.MapParser;
import app.json.UpdateParser;
import app.model2.NetworkConfig;
import app.model2.DiskInfo;
import app.model2.EpgEvent;
import app.model2.Folder;
import app.model2.PathHistory;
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
import app.ContentFragment;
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
import app.model2.LongListMap;
import app.model2.SourceInfo;

/**
 * Process-wide task dispatcher, reached through the static instance; it also listens to
 * EpgController events so it can run the follow-up step of each completed task.
 */
public final class TaskManager implements PropertyChangeListener
{
    /**
     * Singleton set by the first getInstance call; later calls reuse it and only refresh its
     * activity and context fields.
     */
    public static TaskManager instance;
    /**
     * Last activity handed to getInstance; may be null when the manager was built from a plain
     * Context, in which case completion callbacks fall back to context.
     */
    public Activity           activity;
    public Context            context;
    /**
     * Main serial queue drained by TaskRunner; addTask places entries at the end, at the front or
     * before the first non-priority-4 entry, depending on the task's priority.
     */
    public final CopyOnWriteArrayList<AppTask> queuedTasks           = new CopyOnWriteArrayList<>();
    /**
     * Serial queue for priority-6 tasks, drained by MoveTaskRunner; addTask and removeTask also
     * check it for duplicate names, and countTasksOfType counts entries in it.
     */
    public final CopyOnWriteArrayList<AppTask> backgroundMoveTasks   = new CopyOnWriteArrayList<>();
    /**
     * Serial queue for priority-7 tasks, drained by CustomTaskRunner independently of the main
     * queue.
     */
    public final CopyOnWriteArrayList<AppTask> backgroundCustomTasks = new CopyOnWriteArrayList<>();
    /**
     * Queue of ViewTask entries drained by SnackbarTaskRunner, which shows them one after another.
     */
    public final CopyOnWriteArrayList<AppTask> snackbarTasks         = new CopyOnWriteArrayList<>();
    /**
     * Tasks with priority 8, handed out by ParallelTaskRunner to workers that can run two at once.
     */
    public final CopyOnWriteArrayList<AppTask> parallelTasks         = new CopyOnWriteArrayList<>();
    /**
     * True while a TaskRunner is draining queuedTasks; processTasks checks it so a second runner
     * is not started, and cancelAll clears it.
     */
    public boolean               tasksRunning          = false;
    public MoveTaskRunner        moveTaskRunner;
    public boolean               moveTasksRunning      = false;
    public boolean               parallelTasksRunning  = false;
    public boolean               customTasksRunning    = false;
    public boolean               snackbarTasksRunning  = false;
    /**
     * Shared gate for snackbar display: SnackbarTaskRunner waits while it is true and sets it
     * before each ViewTask; both constructors reset it to false.
     */
    public static boolean        taskBusy;
    /**
     * Fetched lazily from the first context that needs it and then reused by every notification
     * helper; cancelNotification does nothing while it is still null.
     */
    public static NotificationManager notificationManager;
    /**
     * Counter for notification ids of move, copy and download tasks; each such task takes the next
     * value, so parallel transfers get distinct notifications.
     */
    public static int lastNotificationId;
    /**
     * Id passed to each NotificationTask queued by ShowNotificationTask; it is bumped once per
     * service and never reset here.
     */
    public static int statusNotificationId;

    /**
     * Creates the singleton on first use; a later call with a non-null activity only swaps in that
     * activity and leaves context as it was.
     */
    public static TaskManager getInstance(Activity a)
    {
        if(instance == null)
        {
            instance = new TaskManager(a);
        }

        // Null is allowed so background callers can fetch the instance without clearing the
        // activity a foreground screen set earlier.
        if(a != null)
        {
            instance.activity = a;
        }

        return instance;
    }

    /**
     * Context variant: refreshes context on every non-null call, and also activity when the passed
     * context is an Activity, so both fields stay in step for screens.
     */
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

        // A plain Context (for example a service) leaves activity untouched, so a previously set
        // activity stays in use for UI work.
        if(c instanceof Activity)
        {
            instance.activity = (Activity)c;
        }

        return instance;
    }

    /**
     * Builds the manager for a screen: activity and context point to the same object, and the
     * manager registers itself with EpgController so it receives TASK_COMPLETED_DO_AFTER events.
     */
    public TaskManager(Activity activity)
    {
        this.activity = activity;
        context = activity;
        // Constructing a manager releases any snackbar gate left over in the static taskBusy flag.
        taskBusy = false;
        EpgController.getInstance(activity).addPropertyListener(this);
    }

    /**
     * Builds the manager without a screen; activity stays null until a later getInstance call
     * supplies one, so UI branches of executeTask need that call first.
     */
    public TaskManager(Context context)
    {
        this.context = context;
        taskBusy = false;
        EpgController.getInstance(context).addPropertyListener(this);
    }

    /**
     * Starts a TaskRunner only if none is active and the queue holds work; calls made while a
     * runner is active return at once, since that runner keeps draining until the queue is empty.
     */
    public final void processTasks()
    {
        if(tasksRunning == false && queuedTasks.size() > 0)
        {
            // The flag is set before the runner is started so that a second call arriving before
            // doInBackground begins does not launch another runner.
            tasksRunning = true;
            EpgController.log("Taskmanager: Start processing tasks", false, false, false);
            TaskRunner runner = new TaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getThreadPool());
        }
    }

    /**
     * Serial worker for queuedTasks: runs the head task, drops it from the queue and raises its
     * completion event, until the queue is empty.
     */
    public static final class TaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        /**
         * Collects every task this runner finished; it is only filled here and lives as long as
         * the runner.
         */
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
                // The size is re-read on each pass, so tasks that addTask inserts while a task
                // executes are picked up by the same runner.
                while(manager.queuedTasks.size() > 0)
                {
                    // The head is read but not removed before running, so the task stays visible
                    // to addTask's name check and to countTasksOfType while it executes.
                    AppTask task = manager.queuedTasks.get(0);

                    // executeTask catches exceptions from the task itself and logs the duration,
                    // so one failing task does not stop the loop.
                    executeTask(task, manager.context, manager.activity, manager);
                    completedTasks.add(task);

                    // Removal goes by name rather than by index 0, because addTask may have
                    // inserted a task at the front while this one was executing; only the first
                    // entry with that name is removed.
                    for (int i = 0; i < manager.queuedTasks.size(); i++)
                    {
                        if(manager.queuedTasks.get(i).name.equals(task.name))
                        {
                            manager.queuedTasks.remove(i);
                            break;
                        }
                    }

                    // The completion event goes through EpgController with the activity when one
                    // is known, otherwise with the context; propertyChange later runs the task's
                    // follow-up code.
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

        /**
         * Runs on the main thread after the queue was seen empty: clears the running flag and
         * calls processTasks again, which starts a new runner only if tasks arrived after the loop
         * ended.
         */
        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing tasks", false, false, false);
            manager.tasksRunning = false;
            manager.processTasks();
        }
    }

    /**
     * Same start rule as processTasks, applied to the parallel queue and its own running flag.
     */
    public final void processParallelTasks()
    {
        if(parallelTasksRunning == false && parallelTasks.size() > 0)
        {
            parallelTasksRunning = true;
            EpgController.log("Taskmanager: Start processing background parallel tasks", false, false, false);
            ParallelTaskRunner runner = new ParallelTaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getThreadPool());
        }
    }

    /**
     * Feeds parallelTasks to ParallelTaskWorker instances, keeping no more than two workers alive
     * at once by polling the worker list once per second.
     */
    public static final class ParallelTaskRunner extends AsyncTask<Void, Void, Void>
    {
        public final TaskManager manager;
        public final ArrayList<AppTask> completedTasks = new ArrayList<>();
        /**
         * Workers remove themselves from this list in their onPostExecute, which frees a slot for
         * the waiting loop in doInBackground.
         */
        public final CopyOnWriteArrayList<AsyncTask> parallelWorkers = new CopyOnWriteArrayList<>();

        public ParallelTaskRunner(TaskManager manager)
        {
            this.manager = manager;
        }

        @Override
        public Void doInBackground(Void... params)
        {
            // Trace with P1, P2, P3 queued: P1 starts and one worker is alive, so P1 is removed at
            // once; P2 starts, two are alive, the loop sleeps until one ends, then P2 is removed
            // and P3 starts.
            while(manager.parallelTasks.size() > 0)
            {
                AppTask task = manager.parallelTasks.get(0);

                // The worker gets the manager's activity as both activity and context, and no
                // manager, so executeTask branches run with those values.
                ParallelTaskWorker worker = new ParallelTaskWorker(this, task, manager.activity);
                parallelWorkers.add(worker);
                worker.executeOnExecutor(EpgController.getInstance(manager.activity).getThreadPool());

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

                // The task is removed only after a slot is free, so it stays at the head during
                // the wait; removing by name handles entries added in front meanwhile.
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

        /**
         * Clears the parallel flag and re-checks the queue, starting a new runner if tasks arrived
         * after the loop saw the queue empty.
         */
        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing background parallel tasks", false, false, false);
            manager.parallelTasksRunning = false;
            manager.processParallelTasks();
        }
    }

    /**
     * Runs a single parallel task on the thread pool and reports back to its ParallelTaskRunner
     * when done.
     */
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
            // The activity is passed as both context and activity, and no manager is passed, since
            // workers have no queue of their own to change.
            executeTask(task, activity, activity, null);
            EpgController.log("Taskmanager: UpdateAsyncParallelInnerTask: Execute 2", false, false, false);

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        /**
         * Runs on the main thread: frees this worker's slot first, so the waiting runner loop can
         * launch the next task, then raises the completion event for the task.
         */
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

    /**
     * Starts a CustomTaskRunner for backgroundCustomTasks unless one is already running or the
     * queue is empty.
     */
    public final void processCustomTasks()
    {
        if(customTasksRunning == false && backgroundCustomTasks.size() > 0)
        {
            customTasksRunning = true;
            EpgController.log("Taskmanager: Start processing background custom tasks", false, false, false);
            CustomTaskRunner runner = new CustomTaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getThreadPool());
        }
    }

    /**
     * Serial runner for backgroundCustomTasks; it works like TaskRunner but has no catch around
     * the loop, so an exception thrown by the completion call ends doInBackground with that
     * exception.
     */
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
            // Each pass runs the head task, removes its first same-named entry and raises
            // TASK_COMPLETED_DO_AFTER, as in TaskRunner.
            while(manager.backgroundCustomTasks.size() > 0)
            {
                AppTask task = manager.backgroundCustomTasks.get(0);

                executeTask(task, manager.context, manager.activity, manager);
                completedTasks.add(task);

                // Removal by name, not by index, keeps the right entry even if the list changed
                // while the task ran.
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

        /**
         * Clears the custom flag and checks the queue again so tasks added after the loop ended
         * are not left waiting.
         */
        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing background custom tasks", false, false, false);
            manager.customTasksRunning = false;
            manager.processCustomTasks();
        }
    }

    /**
     * Starts the move runner and keeps a reference to it in moveTaskRunner while the move queue is
     * being drained.
     */
    public final void processMoveTasks()
    {
        if(moveTasksRunning == false && backgroundMoveTasks.size() > 0)
        {
            moveTasksRunning = true;
            EpgController.log("Taskmanager: Start processing background move tasks", false, false, false);
            moveTaskRunner = new MoveTaskRunner(this);
            moveTaskRunner.executeOnExecutor(EpgController.getInstance(activity).getThreadPool());
        }
    }

    /**
     * Serial runner for backgroundMoveTasks; move and copy tasks queued here run one after
     * another, and countTasksOfType counts this queue to label their notifications.
     */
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
            // The current task stays in the list until it has executed, so a running MoveMovieTask
            // counts itself when it counts remaining tasks of its type.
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

        /**
         * Restarts processing of the move queue from the main thread if new entries arrived after
         * the loop finished.
         */
        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing background move tasks", false, false, false);
            manager.moveTasksRunning = false;
            manager.processMoveTasks();
        }
    }

    /**
     * Starts a SnackbarTaskRunner for queued ViewTasks unless one is already running or the queue
     * is empty.
     */
    public final void processSnackbarTasks()
    {
        if(snackbarTasksRunning == false && snackbarTasks.size() > 0)
        {
            snackbarTasksRunning = true;
            EpgController.log("Taskmanager: Start processing snackbar tasks", false, false, false);
            SnackbarTaskRunner runner = new SnackbarTaskRunner(this);
            runner.executeOnExecutor(EpgController.getInstance(activity).getThreadPool());
        }
    }

    /**
     * Shows queued ViewTasks in order, one snackbar at a time, using the static taskBusy flag as a
     * gate; unlike the other serial runners it raises no completion event.
     */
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
            // The outer loop drains the snackbar queue; the inner wait polls every 500 ms until
            // taskBusy has been cleared.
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

                // Marks the gate as taken before the ViewTask posts its snackbar; the next
                // snackbar waits until taskBusy is reset.
                taskBusy = true;

                // The head is read after the wait, so a task that reached the front during the
                // wait is the one shown.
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

        /**
         * Clears the snackbar flag and re-checks the queue for entries added after the loop ended.
         */
        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped processing snackbar tasks", false, false, false);
            manager.snackbarTasksRunning = false;
            manager.processSnackbarTasks();
        }
    }

    /**
     * Runs one priority-2 task right away on the thread pool, outside all queues, so it neither
     * waits behind queued work nor blocks it.
     */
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
            // The task runs with the manager, so branches that change queues, such as cancelAll,
            // can use it.
            executeTask(task, manager.context, manager.activity, manager);
            completedTasks.add(task);

            return null;
        }

        @Override
        public void onPreExecute()
        {
        }

        /**
         * Runs on the main thread and calls the follow-up methods directly instead of going
         * through the TASK_COMPLETED_DO_AFTER event; a missing activity or context skips that step
         * and logs an error.
         */
        @Override
        public void onPostExecute(Void result)
        {
            EpgController.log("Taskmanager: Stopped high prio task " + task.name, false, false, false);
            // completedTasks holds only this runner's single task, so the loop runs once.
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

    /**
     * Central dispatcher: tests atask's class against each task type in order and runs the first
     * matching branch; context is used for EpgController and preferences, activity for UI, Glide
     * and notifications, and manager only by ReceiverSwitchTask.
     */
    public static void executeTask(AppTask atask, Context context, Activity activity, TaskManager manager)
    {
        // Start time in milliseconds for the duration logged in the finally block.
        long startTime = (new Date()).getTime();

        try
        {
            // Each branch stores its outcome on the task with setSuccess and often setMessage,
            // which the task's follow-up code can read after completion.
            if(atask instanceof DataUpdateTask)
            {
                // A quiet update fires the single-service start event and leaves the shared
                // progress counter as it is.
                if(((DataUpdateTask)atask).getQuiet())
                {
                    EpgController.getInstance(context).runTask(((DataUpdateTask)atask).getSource(), "DATA_UPDATE_START_SERVICE_SINGLE");
                }
                else
                {
                    // Non-quiet updates count up BackgroundService.progress before the start event
                    // is raised.
                    BackgroundService.progress++;
                    EpgController.getInstance(context).runTask(((DataUpdateTask)atask).getSource(), "DATA_UPDATE_START_SERVICE");
                }

                // The result of updateEventList becomes the task's success flag; description,
                // source, full-update, background and quiet flags are all passed through.
                atask.setSuccess(EpgController.getInstance(context).updateEventList(atask.getDescription(), ((DataUpdateTask)atask).getSource(), ((DataUpdateTask)atask).getFullUpdate(), ((DataUpdateTask)atask).getBackground(), ((DataUpdateTask)atask).getQuiet()));
            }
            else if(atask instanceof BouquetRefreshTask)
            {
                // The bouquet data is saved for the profile id stored in preferences; the task's
                // locked flag is passed on and no single bouquet is given.
                int currentBouquetSelGlob = PreferencesManager.init(activity).getOtherProfileId();
                EpgController.getInstance(context).saveBouquetData(currentBouquetSelGlob, ((BouquetRefreshTask) atask).isLocked(), null);
                // Service listeners are cleared after the save, once the new bouquet data is
                // stored.
                EpgController.getInstance(context).clearServiceListeners();
            }
            else if(atask instanceof BouquetUpdateTask)
            {
                int currentBouquetSelGlob = PreferencesManager.init(activity).getOtherProfileId();
                EpgController.getInstance(context).saveBouquetData(currentBouquetSelGlob, false, ((BouquetUpdateTask) atask).getBouquet());
            }
            else if(atask instanceof DataUpdateFinishedTask)
            {
                // Finishing an update stores the end time, formatted with the database's weekday
                // format, and an OK status in preferences.
                PreferencesManager.init(activity).putString("updateStatusEnd", EpgDatabaseHelper.getDateTimeWeekdayFormat().format(new Date()));
                PreferencesManager.init(activity).putString("updateStatus", "OK");
            }
            else if(atask instanceof StringAction)
            {
                EpgController.getInstance(context).getDatabase().addSearchHistory(((StringAction) atask).getValue());
            }
            else if(atask instanceof SearchRequestAction)
            {
                EpgController.getInstance(context).executeSearchRequests(context);
            }
            else if(atask instanceof UpdateMovieGroupsTask)
            {
                EpgController.getInstance(activity).getDatabase().updateMovieGroups();
            }
            else if(atask instanceof BouquetUpdateTask2)
            {
                // This check only logs; the now/next update below runs either way.
                if(!EpgController.getInstance(context).isStreamingDisabled() && !EpgController.getInstance(context).isZapEnabled())
                {
                    EpgController.logInfo("AlviTraAndNextTask should only be used in players");
                }

                ServiceBouquet currentBouquet = ((BouquetUpdateTask2) atask).getBouquet();

                EpgController.logInfo("AlviTraNext for " + currentBouquet.getName());

                // Text saved for events without details; resolved from the activity when there is
                // one, else from the context, and left empty when both are null.
                String noDetails = "";

                if(activity != null)
                {
                    noDetails = activity.getString(R.string.no_details);
                }
                else if(context != null)
                {
                    noDetails = context.getString(R.string.no_details);
                }

                // Fetches the current and following event for every service of the bouquet from
                // the receiver; null means the request yielded no list.
                List<EpgEvent> resultList = DreamEpgConnection.getInstance().getNowAndNextEvents(currentBouquet);

                if(resultList != null)
                {
                    EpgController.logInfo("AlviTraNext size " + resultList.size() + " for " + currentBouquet.getName());

                    // Resolve alternative service references
                    for(EpgEvent event : resultList)
                    {
                        // References that contain "alternatives" are swapped for the reference of
                        // the service found by that id in the bouquet; if no service matches, the
                        // event keeps its reference.
                        String id = event.getReference();

                        if(id != null && id.contains("alternatives"))
                        {
                            ServiceEntry altEntry = EpgController.getInstance(context).findServiceByName(currentBouquet, id);

                            if(altEntry != null)
                            {
                                event.setReference(altEntry.getReference());
                            }
                        }
                    }

                    EpgController.logInfo("AlviTraNext save for " + currentBouquet.getName());
                    // The last flag is true when zapping is enabled or an autotimer is pending;
                    // the save runs before the EVENTLIST_NOW_NEXT event so listeners read the new
                    // rows.
                    EpgController.getInstance(context).getDatabase().saveEventsNow(resultList, currentBouquet, noDetails, EpgController.getInstance(context).isZapEnabled() || EpgController.getInstance(context).isAutotimerPending());

                    EpgController.logInfo("AlviTraNext propertychange for " + currentBouquet.getName());

                    EpgController.getInstance(context).runTask(currentBouquet, "EVENTLIST_NOW_NEXT");
                }
                else if(!EpgController.getInstance(context).isStreamApi29Hint())
                {
                    // With no result list, the event is raised only when the API-29 stream hint is
                    // set; otherwise the empty result is just logged.
                    EpgController.logInfo("Empty resultlist for " + currentBouquet.getName());
                }
                else
                {
                    EpgController.getInstance(context).runTask(currentBouquet, "EVENTLIST_NOW_NEXT");
                }
            }
            else if(atask instanceof GenericTask)
            {
                EpgController.getInstance(context).getDatabase().deleteDuplicateMovies(EpgController.getInstance(context).getMovieDir(false));
            }
            else if(atask instanceof WaitTask)
            {
                // Waits 200 ms and then reports SEARCH_COMPLETED with the value 0.
                Thread.sleep(200);
                EpgController.getInstance(activity).runTask(0, "SEARCH_COMPLETED");
            }
            else if(atask instanceof MovieLocationsUpdateTask)
            {
                try
                {
                    // Announces the location update with the localized label before walking the
                    // folder tree.
                    EpgController.getInstance(context).runTask(context.getString(R.string.movielocations), "DATA_UPDATE_START_OTHER");

                    boolean added = false;

                    // Element 0 of the tree holds the top-level Folder list; expanded folders are
                    // walked through all flattened subfolders, collapsed ones by their own path
                    // only.
                    for(Object entry : (List) EpgController.getInstance(context).buildLocationTree(false)[0])
                    {
                        Folder folder = (Folder) entry;

                        if(folder.isExpanded())
                        {
                            for(Folder subfolder : (ArrayList<Folder>) Folder.flattenFolders(folder))
                            {
                                if(subfolder.isVisible())
                                {
                                    // The non-short-circuit |= makes updateLocations run for every
                                    // visible folder even after one already reported new entries.
                                    added |= EpgController.getInstance(context).updateLocations(subfolder.getPath()) > 0;
                                }
                            }
                        }
                        else if(folder.isVisible())
                        {
                            added |= EpgController.getInstance(context).updateLocations(folder.getPath()) > 0;
                        }
                    }

                    // The two refresh events fire only if at least one updateLocations call
                    // reported more than zero locations.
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
            else if(atask instanceof TvCastTask)
            {
                boolean hasDevicesSet = false;

                // Names and addresses are stored as two ';'-separated preference strings that line
                // up by index.
                String[] deviceNames = PreferencesManager.init(context).getString2("DEVICES_INSTALLED_NAMES", "").split(";");
                String[] deviceIps = PreferencesManager.init(context).getString2("DEVICES_INSTALLED", "").split(";");

                // An empty preference splits into a single blank element, which counts as no
                // device set.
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

                    // For three names and two addresses, the third route gets a null address; each
                    // pass adds one route and probes every route collected so far on the remote
                    // port.
                    for(int i = 0; i < deviceNames.length; i++)
                    {
                        String currentDevice = deviceNames[i];
                        String currentDeviceIp = null;

                        if(deviceIps.length > i)
                        {
                            currentDeviceIp = deviceIps[i];
                        }

                        deviceRoutes.add(new CastRoute(currentDevice, currentDeviceIp, false));

                        int port = EpgController.getInstance(context).getRemotePort(context);

                        // Each probe is an HTTP GET on the available path with a 1000 ms timeout;
                        // the exact body "OK" marks a reachable device service and ends that inner
                        // loop.
                        for(CastRoute route : deviceRoutes)
                        {
                            String usedUrl = "http://" + route.getAddress() + ":" + port + "/available";
                            String available = EpgController.getInstance(context).httpGet(1000, usedUrl);

                            if("OK".equals(available))
                            {
                                deviceServiceFound = true;
                                break;
                            }
                        }
                    }
                }

                // Success and the TV_CAST_DEVICE_STATE event both carry whether any probe answered
                // OK.
                atask.setSuccess(deviceServiceFound);

                EpgController.getInstance(context).runTask(deviceServiceFound, "TV_CAST_DEVICE_STATE");
            }
            else if(atask instanceof MovieInfoTask)
            {
                // Movie details are requested by reference; the MOVIE_INFO_AVAILABLE event is
                // raised only when the receiver returned data.
                LongListMap m = DreamEpgConnection.getInstance().getMovieInfo(((MovieInfoTask) atask).getMovieRef());

                if(m != null)
                {
                    EpgController.getInstance(context).runTask(m, "MOVIE_INFO_AVAILABLE");
                }
            }
            else if(atask instanceof RemoteCommandTask)
            {
                // The command and its parameter are concatenated into one string with no separator
                // before sending.
                DreamEpgConnection.getInstance().sendCommand(((RemoteCommandTask)atask).getCommand() + ((RemoteCommandTask)atask).getParameter());
            }
            else if(atask instanceof RecordingsTask)
            {
                // Announces the movie update, then waits 300 ms before the list update starts.
                EpgController.getInstance(context).runTask(context.getString(R.string.upd_movies), "DATA_UPDATE_START_OTHER");
                Thread.sleep(300);
                // A named recording refreshes only that movie list; without a name every movie
                // location is refreshed.
                if(((RecordingsTask) atask).getName() != null)
                {
                    EpgController.getInstance(context).updateMovieList(((RecordingsTask)atask).getName(), true);
                }
                else
                {
                    EpgController.getInstance(context).updateAllMovieLocations(true);
                }
            }
            else if(atask instanceof TunerInfoTask)
            {
                SourceInfo serverParams = DreamEpgConnection.getInstance().getDeviceAbout();
                EpgController.getInstance(context).runTask(serverParams, "TUNER_INFO");
            }
            else if(atask instanceof EpgDownloadTask)
            {
                EpgController.getInstance(context).runTask(atask.getDescription(), "EPG_DOWNLOAD_START");

                // The download prefers the activity as context when one exists.
                Context c = activity != null ? activity : context;

                EpgDownloadResult result = downloadEpg(c);

                EpgController.getInstance(context).runTask(result, "EPG_DOWNLOAD_STOP");

                // Cached formats in the database are cleared after the stop event, once the
                // downloaded data is in place.
                EpgController.getInstance(activity).getDatabase().clearCachedFormats();
            }
            else if(atask instanceof PiconDownloadTask)
            {
                PiconDownloadTask piconTask = (PiconDownloadTask) atask;
                // Background mode is on unless the app runs in zap or extra mode or the API-29
                // stream hint is set; only background mode may use the picon map.
                boolean background = ! (EpgController.getInstance(context).isZapOrExtra() || EpgController.getInstance(context).isStreamApi29Hint());

                // Outside background mode only a single-service list is accepted; a null list or
                // more than one service fails the task at once.
                if(!background && (piconTask.getServices() == null || ((ArrayList) piconTask.getServices()).size() > 1))
                {
                    atask.setSuccess(false);
                }
                else
                {
                    // Static flag that marks a picon download as active; it is set here and not
                    // cleared in this method.
                    PiconDownloadTask.running = true;

                    HashMap map = null;

                    // The map of available picon names is built from the internet file list only
                    // in background mode, so in the other mode map stays null and there is no
                    // fallback URL.
                    if(background)
                    {
                        map = EpgController.getInstance(activity).buildPiconMap(EpgController.loadInternetFileList());
                    }

                    int downloaded = 0;
                    int maxSize = 0;

                    for(Object entry : (ArrayList) piconTask.getServices())
                    {
                        ServiceEntry service = (ServiceEntry) entry;
                        String fallbackUrl = null;
                        String piconName;

                        // A fallback URL exists only if the service name resolves to a picon in
                        // the map.
                        if(map != null && (piconName = EpgController.findPicon(service.getName(), map)) != null)
                        {
                            // The path segment is phone by default, phone_light for dark picons,
                            // and tv when zapping is enabled, which takes precedence over the dark
                            // choice.
                            String style = "phone";

                            if(piconTask.isDark())
                            {
                                style = "phone_light";
                            }

                            if(EpgController.instance != null)
                            {
                                EpgController.getInstance();

                                if(EpgController.isZapEnabled())
                                {
                                    style = "tv";
                                }
                            }

                            // The fallback address is built from a fixed base, the chosen style
                            // segment and the picon name found above.
                            fallbackUrl = "http://apps.example/images/picons/2.0/" + style + "/" + piconName;
                        }

                        // The service's provider field holds the URL of its own picon, which is
                        // tried before the fallback.
                        String piconUrl = service.getProvider();
                        EpgController.getInstance(context);

                        Bitmap bitmap = null;

                        // Load the service's own picon first
                        if(piconUrl != null)
                        {
                            try
                            {
                                if(piconUrl.trim().length() > 0)
                                {
                                    // Without an activity the load is refused by throwing, which
                                    // the surrounding catch swallows, leaving bitmap null.
                                    if(activity == null)
                                    {
                                        throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                                    }

                                    // Glide loads the image as a bitmap with PiconTransformation
                                    // applied; submit() returns a FutureTarget whose get() blocks
                                    // this worker thread until the image is ready or fails.
                                    com.bumptech.glide.request.BaseRequestOptions options = com.bumptech.glide.Glide.with(activity).asBitmap();
                                    com.bumptech.glide.RequestBuilder request = ((com.bumptech.glide.RequestBuilder) options.transform(new PiconTransformation())).load(piconUrl);
                                    com.bumptech.glide.request.FutureTarget target = request.submit();
                                    // A failed load throws from get() and is ignored, so the
                                    // fallback below gets its chance.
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

                        // A bitmap from either source counts as downloaded, even if the save below
                        // fails.
                        if(bitmap != null)
                        {
                            downloaded++;

                            try
                            {
                                String ref = service.getReference();

                                // Dark picons are stored under the service reference plus "_DARK",
                                // so light and dark versions coexist.
                                if(piconTask.isDark())
                                {
                                    ref = ref + "_DARK";
                                }

                                // savePicon returns a size, and the largest value seen across
                                // services is kept in maxSize.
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

                    // Success means at least one picon was obtained; VIEWSETTINGS_CHANGED is
                    // raised in either case so views reload their images.
                    atask.setSuccess(downloaded > 0);
                    EpgController.getInstance(activity).runTask(null, "VIEWSETTINGS_CHANGED");
                }
            }
            else if(atask instanceof SignalTask)
            {
                List signals = DreamEpgConnection.getInstance().getSignal();

                // The signal event is raised only when exactly one signal entry came back.
                if(signals != null && signals.size() == 1)
                {
                    EpgController.getInstance(activity).runTask(signals.get(0), "SIGNAL_INFO_AVAILABLE");
                }
            }
            else if(atask instanceof PlainAction)
            {
                // Timer cleanup runs on the receiver first, then expired timers are removed from
                // the local database, then the change is announced.
                DreamEpgConnection.getInstance().cleanupTimers();
                EpgController.getInstance(activity).getDatabase().deleteExpiredTimers();
                EpgController.getInstance(activity).runTask(null, "TIMER_FINISHED_DELETED");
            }
            else if(atask instanceof BouquetUpdateAction)
            {
                // The service is added to the bouquet on the receiver; on failure the receiver's
                // status message is kept on the task.
                if(DreamEpgConnection.getInstance().addServiceToBouquet(((BouquetUpdateAction) atask).getName(), ((BouquetUpdateAction) atask).getReference(), ((BouquetUpdateAction) atask).isNotRadio()))
                {
                    // A fixed-name refresh task is queued; because addTask drops duplicate names,
                    // several quick edits queue only one refresh while one is still waiting.
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update svc", 5, true));
                    atask.setSuccess(true);
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof ProviderReloadTask)
            {
                EpgDatabaseHelper db = EpgController.getInstance(context).getDatabase();
                ArrayList refs = DreamEpgConnection.getInstance().getAllServices();
                // All services from the receiver replace the provider rows stored for the current
                // profile.
                db.replaceProviders(PreferencesManager.init(activity).getOtherProfileId(), refs);
            }
            else if(atask instanceof AddServiceAction)
            {
                // Despite the class name, this branch removes the service on the receiver and then
                // queues a bouquet refresh on success.
                if(DreamEpgConnection.getInstance().removeService(((AddServiceAction) atask).getName(), ((AddServiceAction) atask).getReference(), ((AddServiceAction) atask).isNotRadio()))
                {
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update svc", 5, true));
                    atask.setSuccess(true);
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof DeleteBouquetAction)
            {
                DeleteBouquetAction deleteTask = (DeleteBouquetAction)atask;
                if(DreamEpgConnection.getInstance().removeBouquet(deleteTask.getBouquetName(), deleteTask.isNotRadio()))
                {
                    atask.setSuccess(true);
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof ImportTask)
            {
                // Prefers the activity stored on the import task over the one passed in.
                ImportTask i = (ImportTask) atask;

                Activity a = activity;

                if(i.getActivity() != null)
                {
                    a = i.getActivity();
                }

                // A finished import goes straight to the support mail; otherwise a
                // SupportMessageRunnable is posted to the UI thread with the chosen activity.
                if(i.isDone())
                {
                    sendSupportEmail(i, a, null);
                }
                else
                {
                    a.runOnUiThread(new SupportMessageRunnable(a, i));
                }
            }
            else if(atask instanceof ServiceMarkerAction)
            {
                ServiceMarkerAction u = (ServiceMarkerAction)atask;
                // Position, name and enabled flag go to the receiver's bouquet move; success
                // queues a bouquet refresh.
                if(DreamEpgConnection.getInstance().moveBouquet(u.getPosition(), u.getName(), u.isEnabled()))
                {
                    atask.setSuccess(true);
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof RenameTask)
            {
                RenameTask u = (RenameTask)atask;
                if(DreamEpgConnection.getInstance().renameService(u.getName(), u.getFolder(), u.getNewName(), u.getExtra(), u.isEnabled()))
                {
                    atask.setSuccess(true);
                    // A null folder marks a bouquet rename; otherwise a service inside a bouquet
                    // was renamed.
                    if(u.getFolder() == null)
                    {
                        // Bouquet was renamed
                        EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                        String newName = u.getName();
                        String bouquetRef = u.getNewName();
                        // For a bouquet, getNewName() is passed as the bouquet reference and
                        // getName() as the name stored for the current profile.
                        db.renameBouquet(PreferencesManager.init(activity).getOtherProfileId(), bouquetRef, newName);
                        EpgController.getInstance(activity).runTask(null, "BOUQUET_DATA_AVAILABLE");
                        TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                    }
                    else
                    {
                        // Service within bouquet was renamed
                        EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                        String newName = u.getName();
                        // For a service, the stored row is chosen by index and getNewName(), and
                        // gets getName() as its new name in the current profile.
                        db.renameService(u.getIndex(), u.getNewName(), newName, PreferencesManager.init(activity).getOtherProfileId());
                        EpgController.getInstance(activity).runTask(null, "BOUQUET_SERVICE_LIST_CHANGED");
                    }
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof AddMarkerAction)
            {
                AddMarkerAction u = (AddMarkerAction)atask;
                DreamEpgConnection connection = DreamEpgConnection.getInstance();
                String markerText = u.getText();
                // The marker is added with a null third argument; success queues a bouquet refresh
                // like the other edit actions.
                if(connection.addMarkerToBouquet(u.getMarker(), markerText, null))
                {
                    atask.setSuccess(true);
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof BouquetEditTask)
            {
                BouquetEditTask be = (BouquetEditTask)atask;
                // The receiver is asked to move the service within the bouquet first; the local
                // order is changed only after it succeeds.
                if(DreamEpgConnection.getInstance().moveService(be.getBouquet().getReference(), be.getService().getReference(), be.getPosition(), be.isEnabled()))
                {
                    atask.setSuccess(true);
                    EpgDatabaseHelper db = EpgController.getInstance(activity).getDatabase();
                    ServiceEntry service = be.getService();
                    ServiceBouquet bouquet = be.getBouquet();
                    // Local service order for the current profile is updated to the new position
                    // so the list matches the receiver without a full refresh.
                    db.reorderServices(be.getPosition(), PreferencesManager.init(activity).getOtherProfileId(), bouquet, service);
                    EpgController.getInstance(activity).runTask(null, "BOUQUET_SERVICE_LIST_CHANGED");
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof AddBouquetAction)
            {
                AddBouquetAction addTask = (AddBouquetAction)atask;
                if(DreamEpgConnection.getInstance().addBouquet(addTask.getBouquetName(), addTask.isSelected()))
                {
                    atask.setSuccess(true);
                    // After a bouquet is added, listeners are told to scroll down by 10 and a full
                    // bouquet refresh is queued.
                    EpgController.getInstance(activity).runTask(10, "BOUQUET_SERVICE_LIST_SCROLL_DOWN");
                    TaskManager.getInstance(activity).addTask(new BouquetRefreshTask("Bouquet update", 5, true));
                }
                else
                {
                    atask.setSuccess(false);
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof ShowNotificationTask)
            {
                ShowNotificationTask updateTask = (ShowNotificationTask) atask;
                // Fans out one status notification and one EPG update per service of the bouquet,
                // then queues a search request.
                ArrayList services = EpgController.getInstance(context).getServicesOfBouquet(updateTask.getItem());

                if(services != null)
                {
                    int count = 0;

                    for(Object entry : services)
                    {
                        ServiceEntry service = (ServiceEntry) entry;
                        TaskManager statusManager = TaskManager.getInstance(context);
                        String statusName = "Status Update EPG_" + service.getName();
                        String serviceName = service.getName();
                        NotificationCompat.Builder builder = updateTask.getBuilder();
                        int statusId = statusNotificationId;
                        // Each service gets a NotificationTask named after it, sharing the builder
                        // from the task and using the current statusNotificationId.
                        statusManager.addTask(new NotificationTask(statusName, 4, serviceName, builder, statusId));

                        TaskManager epgManager = TaskManager.getInstance(context);
                        String epgName = "EPG_" + service.getName();
                        // The EPG update is queued with priority 4, so addTask places it ahead of
                        // the first queued task of another priority.
                        epgManager.addTask(new DataUpdateTask(epgName, 4, service, updateTask.getOngoing(), updateTask.getAutoCancel(), updateTask.getSilent(), false, false));

                        // With a limit of 3, count reaches 4 before the check stops the loop, so
                        // four services are queued.
                        count++;
                        statusNotificationId++;

                        // A limit of 0 or less means all services
                        if(updateTask.getId() > 0 && count > updateTask.getId())
                        {
                            break;
                        }
                    }

                    // The search request is queued after all per-service updates.
                    TaskManager.getInstance(context).addTask(new SearchRequestAction());

                    if(updateTask.getOngoing())
                    {
                        // In ongoing mode the first service of the bouquet is also selected on the
                        // receiver.
                        TaskManager.getInstance(context).addTask(new ServiceSelectTask((ServiceEntry) services.get(0)));
                    }
                }
            }
            else if(atask instanceof ViewTask)
            {
                // The snackbar is shown on the UI thread, so this branch needs an activity.
                activity.runOnUiThread(new ShowSnackbarRunnable((ViewTask) atask, activity));
            }
            else if(atask instanceof ReceiverSwitchTask)
            {
                // A receiver switch first drops pending queued work (except ServiceTask entries),
                // then reloads bouquets and locations for the current profile and announces each
                // data set as changed.
                manager.cancelAll();
                EpgController.getInstance(activity).clearServiceListeners();
                EpgController.getInstance(activity).loadBouquets(PreferencesManager.init(activity).getOtherProfileId(), true, false);
                EpgController.getInstance(activity).runTask(null, "BOUQUET_DATA_CHANGED");
                EpgController.getInstance(activity).getLocations(null, false, false);
                EpgController.getInstance(activity).runTask(null, "LOCATIONS_CHANGED");
                EpgController.getInstance(activity).runTask(null, "MOVIE_DATA_AVAILABLE");
                EpgController.getInstance(activity).runTask(null, "TIMER_DATA_AVAILABLE");
                EpgController.getInstance(activity).runTask(null, "AUTOTIMER_DATA_AVAILABLE");
                // Static flag that tells ContentFragment the bouquet changed before the final
                // profile-switch event fires.
                ContentFragment.bouquetChanged = true;
                EpgController.getInstance(activity).runTask(null, "PROFILE_CHANGED_RECEIVERSWITCH");
            }
            else if(atask instanceof TimerUpdateTask)
            {
                // The task's fullUpdate field is used as the silent flag here.
                boolean silent = ((TimerUpdateTask) atask).fullUpdate;

                if(!silent && !EpgController.getInstance(activity).isStreamingDisabled())
                {
                    EpgController.getInstance(context).runTask(context.getString(R.string.upd_timer), "DATA_UPDATE_START_OTHER");
                }

                // updateTimers receives the negated and the plain silent flag, and its result
                // becomes the task's success.
                atask.setSuccess(EpgController.getInstance(context).updateTimers(!silent, silent));
            }
            else if(atask instanceof EventCleanupTask)
            {
                EpgController.getInstance(context).getDatabase().deleteOldEpgData();
            }
            else if(atask instanceof DatabaseCleanupTask)
            {
                // Event deletion over the task's start and end range and database compaction are
                // independent; either, both or neither may run.
                if(((DatabaseCleanupTask) atask).isDeleteEvents())
                {
                    EpgController.getInstance(context).getDatabase().deleteEvents(((DatabaseCleanupTask) atask).getStart(), ((DatabaseCleanupTask) atask).getEnd());
                }

                if(((DatabaseCleanupTask) atask).isCompact())
                {
                    EpgController.getInstance(context).getDatabase().compact();
                }
            }
            else if(atask instanceof SendMessageAction)
            {
                // The message comes from the receiver connection's status after the send, whatever
                // the result.
                atask.setSuccess(EpgController.sendMessage(((SendMessageAction) atask).getId(), ((SendMessageAction) atask).getCount(), ((SendMessageAction) atask).getMessage()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof TagsUpdateTask)
            {
                EpgController.getInstance(context).runTask(context.getString(R.string.upd_tags), "DATA_UPDATE_START_OTHER");
                EpgController.getInstance(context).updateTags();
            }
            else if(atask instanceof DeviceInfoTask)
            {
                EpgController.getInstance(context).runTask(DreamEpgConnection.getInstance().getDeviceInfoOrNull(), "DEVICE_INFO_AVAILABLE");
            }
            else if(atask instanceof WidgetRefreshTask)
            {
                // Asks the widget provider to redraw by sending an explicit broadcast with its
                // refresh action.
                Intent intent = new Intent(context, PrimeWidgetProvider.class);
                intent.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
                context.sendBroadcast(intent);
            }
            else if(atask instanceof ReloadTask)
            {
                // Triggers the receiver's service list reload action with mode=0.
                atask.setSuccess(DreamEpgConnection.getInstance().executeAction("servicelistreload", "mode=0"));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof RenameMovieTask)
            {
                // The old name is passed both plain and behind a fixed reference prefix; the last
                // three arguments disable tag saving.
                atask.setSuccess(DreamEpgConnection.getInstance().renameMovieOrSaveTags(((RenameMovieTask) atask).getOldName(), "1:0:0:0:0:0:0:0:0:0:" + ((RenameMovieTask) atask).getOldName(), ((RenameMovieTask) atask).getExtension(), ((RenameMovieTask) atask).getNewName(), null, false, false));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof AddTimerAction)
            {
                // New timers are saved with no old timer and both trailing flags false.
                atask.setSuccess(DreamEpgConnection.getInstance().saveTimer(((AddTimerAction) atask).getTimer(), context, null, false, false));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ChangeTimerAction)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().updateTimer(((ChangeTimerAction) atask).getNewTimer(), ((ChangeTimerAction) atask).getOldTimer(), context));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof StatusCheckTask)
            {
                // A non-null status string means the host answered; the string also becomes the
                // message.
                String status = DreamEpgConnection.getInstance().checkHostReachable();
                atask.setSuccess(status != null);
                atask.setMessage(status);
            }
            else if(atask instanceof MoveMovieTask)
            {
                // Each move takes the next notification id, so concurrent or consecutive moves do
                // not overwrite each other's notification.
                int notificationId = lastNotificationId + 1;
                lastNotificationId = notificationId;
                String fileName = ((MoveMovieTask) atask).getMovie().getName();
                String remaining = "";
                // The running task is still in the move queue, so three queued moves give 3 and
                // the title gets a remaining-count suffix; a single move adds no suffix.
                int remainingTasks = countTasksOfType(activity, MoveMovieTask.class.toString());

                if(remainingTasks > 1)
                {
                    remaining = " (" + remainingTasks + " " + activity.getString(R.string.remaining) + ")";
                }

                // The notification is non-ongoing and not a download, so it shows indeterminate
                // progress while the move runs.
                startNotification(activity, notificationId, activity.getString(R.string.move_file_title) + remaining, fileName, R.drawable.ic_input_white_18dp, false, activity, false);
                atask.setSuccess(DreamEpgConnection.getInstance().moveMovieFile(((MoveMovieTask) atask).getPath(), ((MoveMovieTask) atask).getFileName(), ((MoveMovieTask) atask).getMovieId()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                activity.getString(R.string.move_file_success);

                if(!atask.isSuccess())
                {
                    activity.getString(R.string.move_file_failed);
                }

                atask.isSuccess();
                // The notification is removed once the move call returns, whether it succeeded or
                // failed.
                closeNotification(notificationId);
            }
            else if(atask instanceof CopyMovieTask)
            {
                int notificationId = lastNotificationId + 1;
                lastNotificationId = notificationId;
                String fileName = ((CopyMovieTask) atask).getMovie().getName();
                String remaining = "";
                // Counts copy tasks in both serial queues, like the move branch, to build the
                // remaining-count suffix.
                int remainingTasks = countTasksOfType(activity, CopyMovieTask.class.toString());

                if(remainingTasks > 1)
                {
                    remaining = " (" + remainingTasks + " " + activity.getString(R.string.remaining) + ")";
                }

                startNotification(activity, notificationId, activity.getString(R.string.copy_file_title) + remaining, fileName, R.drawable.ic_content_copy_white_24dp, false, activity, false);
                // Copy uses the connection's retrying copy; its result and status message are
                // stored on the task.
                atask.setSuccess(DreamEpgConnection.getInstance().copyMovieWithRetries(((CopyMovieTask) atask).getPath(), ((CopyMovieTask) atask).getFileName(), ((CopyMovieTask) atask).getMovieId()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                activity.getString(R.string.copy_file_success);

                if(!atask.isSuccess())
                {
                    activity.getString(R.string.copy_file_failed);
                }

                atask.isSuccess();
                closeNotification(notificationId);
            }
            else if(atask instanceof SaveTagsAction)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().saveMovieTags(((SaveTagsAction) atask).getTags()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                // Saving tags queues a tag refresh so the local tag list follows the receiver.
                TaskManager.getInstance(activity).addTask(new TagsUpdateTask("Update tags", 4));
            }
            else if(atask instanceof PowerTask)
            {
                PowerTask wakeUpTask = (PowerTask) atask;

                // A non-empty wake-on-LAN address sends a WOL packet with an empty message;
                // otherwise the configured command runs as an action.
                if(wakeUpTask.getWolAddress() != null && wakeUpTask.getWolAddress().length() > 0)
                {
                    atask.setSuccess(DreamEpgConnection.sendWakeOnLan(wakeUpTask.getLabel(), wakeUpTask.getWolAddress()));
                    atask.setMessage("");
                }
                else
                {
                    atask.setSuccess(EpgController.runAction(wakeUpTask.getCommand()));
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof CreateFolderTask)
            {
                // Creates the folder under the parent path and stores the connection status as
                // message.
                atask.setSuccess(EpgController.getInstance(context).createFolder(((CreateFolderTask) atask).getParentPath(), ((CreateFolderTask) atask).getFolderName()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof VpsCheckTask)
            {
                // The VPS check result goes to listeners through the VPS_CHECK event.
                EpgController.getInstance(context).runTask(DreamEpgConnection.getInstance().checkVpsTimers(activity), "VPS_CHECK");
            }
            else if(atask instanceof CoverUpdateTask)
            {
                EpgController.getInstance(context).runTask(context.getString(R.string.upd_cover), "DATA_UPDATE_START_OTHER");
                EpgController.getInstance(context).saveCoverFiles();
            }
            else if(atask instanceof ReminderTask)
            {
                // Reschedules reminder alarms for timers; null is passed as the argument.
                EpgController.getInstance(context).updateTimerAlarms(null);
            }
            else if(atask instanceof OfflineTimerAction)
            {
                // An offline timer is converted with toTimer() and saved like a new timer.
                atask.setSuccess(DreamEpgConnection.getInstance().saveTimer(((OfflineTimerAction) atask).getOfflineTimer().toTimer(), context, null, false, false));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ServiceSelectTask)
            {
                // Zapping the receiver is skipped in zap or extra mode; the task then keeps its
                // default success state.
                if(!EpgController.getInstance(context).isZapOrExtra())
                {
                    EpgController.getInstance(context);
                    ServiceEntry service = ((ServiceSelectTask) atask).getService();
                    boolean delayed = ((ServiceSelectTask) atask).isDelayed();

                    if(delayed)
                    {
                        // Delayed selection sets a delay of 5 on the connection before the zap.
                        DreamEpgConnection.getInstance().setDelay(5);
                    }

                    atask.setSuccess(DreamEpgConnection.getInstance().zapToService(service));
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof RemoteButtonAction)
            {
                RemoteButtonAction keyTask = (RemoteButtonAction) atask;
                atask.setSuccess(EpgController.sendRemoteKey(context, keyTask.getRemote(), keyTask.isActive(), keyTask.getLabel()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof DeleteTrashcanTask)
            {
                EpgController.getInstance(context).showDeleteTrashDialog(activity, ((DeleteTrashcanTask) atask).getTrashcanItem());
            }
            else if(atask instanceof StreamTask)
            {
                // Playback start gets URL, activity, retry flag, previous error and timer from the
                // task.
                atask.setSuccess(EpgController.startPlayback(((StreamTask) atask).getUrl(), activity, ((StreamTask) atask).isRetry(), ((StreamTask) atask).getError(), ((StreamTask) atask).getTimer()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof StreamCommand)
            {
                // When transcoding is active or a movie update is pending, the stream player opens
                // directly and the task reports success with an empty message.
                if(!EpgController.getInstance(activity).isTranscodingActive() && !EpgController.getInstance(activity).isMovieUpdatePending())
                {
                    atask.setSuccess(EpgController.getInstance(context).playStream(((StreamCommand) atask).getService(), activity, ((StreamCommand) atask).isTranscode(), ((StreamCommand) atask).getEvent()));
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
                else
                {
                    EpgController.getInstance(context).startStreamPlayer(((StreamCommand) atask).getService(), activity, ((StreamCommand) atask).getEvent());
                    atask.setSuccess(true);
                    atask.setMessage("");
                }
            }
            else if(atask instanceof PlayMovieTask)
            {
                // Playing a movie only wakes the receiver if needed, using the movie's subtitle
                // field as argument.
                atask.setSuccess(EpgController.wakeBoxIfNeeded(((PlayMovieTask) atask).getMovie().subtitle));
            }
            else if(atask instanceof PlayOnDeviceTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().playStreamOnReceiver(activity, ((PlayOnDeviceTask) atask).getPath(), ((PlayOnDeviceTask) atask).getName()));
            }
            else if(atask instanceof StopTask)
            {
                // The task description is passed as the stream identifier to stop.
                DreamEpgConnection.getInstance().stopStream(atask.getDescription());
            }
            else if(atask instanceof ChannelAction)
            {
                try
                {
                    ChannelAction folderTask = (ChannelAction) atask;

                    // Flag two prunes stored locations: every root folder is listed on the
                    // receiver and known paths missing from the listings are deleted.
                    if(folderTask.isFlagTwo())
                    {
                        // Remove stored locations that no longer exist on the receiver
                        Object[] locations = EpgController.getInstance(context).buildLocationTree(false);
                        // Element 0 holds the root folders and element 1 the known location paths.
                        List folders = (List) locations[0];
                        List knownPaths = (List) locations[1];
                        ArrayList currentPaths = new ArrayList<>();
                        ArrayList removedPaths = new ArrayList<>();

                        for(Folder folder : (List<Folder>) folders)
                        {
                            DreamEpgConnection connection = DreamEpgConnection.getInstance();
                            String path = folder.getPath();
                            PreferencesManager.init(context).getBoolean2("follow_symlinks", false);
                            PreferencesManager.init(context).getBoolean2("include_subdirs", true);
                            // A folder whose listing fails is kept as a single path, so its known
                            // subpaths are not treated as deleted through that root.
                            PathHistory listing = connection.getFtpLocations(path);

                            if(listing != null)
                            {
                                currentPaths.addAll(listing.paths);
                                continue;
                            }

                            currentPaths.add(folder.getPath());
                        }

                        // Known path "/a/b" is deleted only if no listing contained it and it is
                        // not a root folder kept above.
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

                        // The finished event carries the number of deleted paths, 0 when nothing
                        // was removed.
                        EpgController.getInstance(context).runTask(removedPaths.size(), "LOCATIONS_FOLDER_DELETE_FINISHED");
                    }
                    else
                    {
                        // Flag one clears all stored locations before the folder given in the task
                        // text is scanned again.
                        if(folderTask.isFlagOne())
                        {
                            EpgController.getInstance(context).getDatabase().clearLocations();
                        }

                        // The count of found locations goes out with LOCATIONS_FOLDER_FINISHED; an
                        // exception sends the same event with null so listeners still stop
                        // waiting.
                        int foundLocations = EpgController.getInstance(context).updateLocations(folderTask.getText());
                        EpgController.getInstance(context).runTask(foundLocations, "LOCATIONS_FOLDER_FINISHED");
                    }
                }
                catch(Exception ex)
                {
                    EpgController.getInstance(context).runTask(null, "LOCATIONS_FOLDER_FINISHED");
                }
            }
            else if(atask instanceof LocationsChangedAction)
            {
                EpgController.getInstance(context).runTask(null, "LOCATIONS_CHANGED");
            }
            else if(atask instanceof ZapTask)
            {
                // Plays the service on the receiver by its reference.
                atask.setSuccess(DreamEpgConnection.getInstance().playService(((ZapTask) atask).getService().getReference()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ZapTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().zapToService(((ZapTask) atask).getService()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ScreenshotTask)
            {
                // Screenshot width is half the display height scaled to 16:9, capped at 1920 and
                // at the screen width.
                int maxWidth = EpgController.getInstance(activity).getScreenWidth();
                int displayHeight = EpgController.getInstance(activity).getScreenHeight(true, null);

                // Half the display height in 16:9, at most Full HD width
                int width = (int) (((double) displayHeight) / 2.0 * 1.7777777777777777);

                if(width > 1920)
                {
                    width = 1920;
                }

                // Height 1080 gives 960, below a screen width of 1280, so 960 is used; height 2400
                // gives about 2133, capped to 1920.
                int size = maxWidth > width ? width : maxWidth;
                EpgController.getInstance(context).runTask(DreamEpgConnection.getInstance().getScreenshot(size, ((ScreenshotTask) atask).getPosition(), ((ScreenshotTask) atask).isVisible(), ((ScreenshotTask) atask).isSaved()), "ACTIVE_SCREENSHOT");
            }
            else if(atask instanceof ActiveServiceInfoTask)
            {
                EpgController.getInstance(context);
                // The active service reference is looked up in the local service list.
                String activeRef = DreamEpgConnection.getInstance().getActiveServiceRef();
                ServiceEntry service = EpgController.getInstance(context).findServiceByRef(activeRef);
                EpgEvent event;

                // A known service yields its now-playing event; an unknown reference is looked up
                // as a service record, and either result, possibly null, is announced.
                if(service != null)
                {
                    EpgController.logInfo("Active service: " + service.getName());
                    event = EpgController.getInstance(context).getDatabase().getNowPlayingEvent(service.getReference(), activeRef, context.getString(R.string.no_details));
                }
                else
                {
                    EpgController.logInfo("Active service empty: " + activeRef);
                    event = EpgController.getInstance(context).getDatabase().getServiceByRef(activeRef);
                }

                EpgController.getInstance(context).runTask(event, "ACTIVE_EVENT_INFORMATION");
            }
            else if(atask instanceof ChangeTimerAction)
            {
                ChangeTimerAction toggleTask = (ChangeTimerAction) atask;
                atask.setSuccess(DreamEpgConnection.getInstance().updateTimer(toggleTask.getNewTimer(), toggleTask.getOldTimer(), context));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ActionTask)
            {
                ActionTask actionTask = (ActionTask) atask;
                // Executes the task's action on the receiver with no parameters.
                atask.setSuccess(DreamEpgConnection.getInstance().executeAction(actionTask.getAction(), null));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof AndroidTvActionTask)
            {
                AndroidTvActionTask actionTask = (AndroidTvActionTask) atask;
                // Sends address, action and value to the TV device through EpgController.
                atask.setSuccess(EpgController.sendToAndroidTv(activity, actionTask.getAddress(), actionTask.getAction(), actionTask.getValue()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof StreamStopTask)
            {
                StreamSession session = EpgController.getInstance(context).findStream(((StreamStopTask) atask).getStreamId());

                // A session played locally is treated as stopped without contacting the receiver.
                if(session != null && session.isLocal())
                {
                    atask.setSuccess(true);
                }
                else
                {
                    atask.setSuccess(DreamEpgConnection.getInstance().stopStream(((StreamStopTask) atask).getStreamId()));
                    atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
                }
            }
            else if(atask instanceof DeleteMovieTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().deleteMovie(((DeleteMovieTask) atask).getServiceRef()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof DeleteTimerAction)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().deleteTimer(((DeleteTimerAction) atask).getTimer()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof MovieRefreshTask)
            {
                // Reloads the movie list of the current movie directory before announcing the
                // moved movie.
                EpgController.getInstance(context).updateMovieList(EpgController.getInstance(activity).getMovieDir(false), true);
                EpgController.getInstance(context).runTask(((MovieRefreshTask) atask).getMovie(), "MOVIE_FILE_MOVED");
            }
            else if(atask instanceof SyncNotificationTask)
            {
                // Posts notification id 0 with no title or text, using the activity when there is
                // one.
                Context c = activity == null ? context : activity;
                startNotification(c, 0, null, null, R.drawable.ic_swap_vertical_circle_white_24dp, false, activity, true);
            }
            else if(atask instanceof ScanTask)
            {
                // The scan type is used as the notification id to cancel.
                cancelNotification(((ScanTask) atask).getType());
            }
            else if(atask instanceof NotificationStartTask)
            {
                EpgController.getInstance(context).runTask(null, "NOTIFICATION_START");
            }
            else if(atask instanceof ServiceTask)
            {
                EpgController.logInfo("BackgroundService: stop notification");

                // Removes the foreground state of the given service along with its notification.
                if(((ServiceTask) atask).getService() != null)
                {
                    ((ServiceTask) atask).getService().stopForeground(true);
                }
            }
            else if(atask instanceof ShowFreeSpaceTask)
            {
                // Stores the device info on the task for display; success means info was received.
                NetworkConfig deviceInfo = DreamEpgConnection.getInstance().getDeviceInfoOrNull();
                ((ShowFreeSpaceTask) atask).setFreeSpace(deviceInfo);
                atask.setSuccess(deviceInfo != null);
            }
            else if(atask instanceof FreeSpaceCheckTask)
            {
                // Minimum free percentage comes from preferences as a string, defaulting to 10; a
                // non-numeric value throws and ends the branch through the outer catch.
                int minFreePercent = Integer.parseInt(PreferencesManager.getInstance().getString2("movie_freespace", "10"));
                NetworkConfig deviceInfo = DreamEpgConnection.getInstance().getDeviceInfoOrNull();

                if(deviceInfo != null && deviceInfo.getRoutes() != null)
                {
                    int notificationId = 1892;

                    for(DiskInfo disk : (ArrayList<DiskInfo>) deviceInfo.getRoutes())
                    {
                        // With threshold 10 and disks at 5 %, 50 % and -1, only the first gets a
                        // warning; -1 is skipped as an unknown value.
                        if(disk.getFreePercent() < minFreePercent && disk.getFreePercent() != -1)
                        {
                            // Android 12 and later require a mutability flag on PendingIntents, so
                            // FLAG_IMMUTABLE is added there.
                            int flag = PendingIntent.FLAG_UPDATE_CURRENT;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            }

                            // Tapping the warning opens MainActivity; FLAG_UPDATE_CURRENT reuses
                            // one PendingIntent for all warnings.
                            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, MainActivity.class), flag);
                            Notification notification = new NotificationCompat.Builder(activity, "default")
                                .setContentTitle(activity.getString(R.string.outofdiskspace))
                                .setContentText(disk.getName() + " " + disk.getSize() + " / " + disk.getName())
                                .setSmallIcon(R.drawable.ic_launcher_grey)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent).build();
                            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
                            // Each low disk gets its own notification id, counting up from the
                            // fixed start value.
                            notificationId++;
                        }
                    }
                }

                // The check is marked successful even when no device info was returned.
                atask.setSuccess(true);
            }
            else if(atask instanceof NotificationTask)
            {
                try
                {
                    // The status text is also stored in preferences under updateStatus, where
                    // DataUpdateFinishedTask later writes OK.
                    PreferencesManager.init(activity == null ? context : activity).putString("updateStatus", ((NotificationTask) atask).getText());
                    NotificationCompat.Builder builder = ((NotificationTask) atask).getBuilder();
                    // The task's notification id is used as the progress value out of 100 on the
                    // shared builder.
                    builder.setProgress(100, ((NotificationTask) atask).getNotificationId(), false);
                    builder.setContentText(((NotificationTask) atask).getText());

                    if(notificationManager == null)
                    {
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    }

                    // All these status updates share fixed id 1000, so each one replaces the
                    // previous status notification.
                    notificationManager.notify(1000, builder.build());
                }
                catch(Exception ex)
                {
                }
            }
            else if(atask instanceof UriPermissionTask)
            {
                // Clears the static bouquetsLoading flag and advances the notification id before
                // choosing how to download.
                EpgController.bouquetsLoading = false;
                lastNotificationId++;

                UriPermissionTask downloadTask = (UriPermissionTask) atask;

                // With a target URI the file is written through the content resolver on this
                // thread; without one the download is handed to the download service.
                if(downloadTask.getTargetUri() != null)
                {
                    EpgController.logInfo("Download file start");
                    // Wake locks are taken for the transfer and released in the finally below even
                    // if the download throws.
                    EpgController.getInstance(context).acquireLocks(context, true, true);

                    try
                    {
                        try
                        {
                            EpgController.bouquetsLoading = false;
                            // The output stream for the chosen document is opened through the
                            // activity's content resolver and passed to DownloadUtil.
                            OutputStream stream = activity.getContentResolver().openOutputStream(downloadTask.getTargetUri());
                            int notificationId = lastNotificationId + 1;
                            lastNotificationId = notificationId;
                            String fileName = downloadTask.getFileName();

                            // Only the last path segment is shown: "movies/sub/file.ts" becomes
                            // "file.ts"; the full name still goes to DownloadUtil.
                            if(fileName != null && fileName.contains("/"))
                            {
                                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            }

                            NotificationCompat.Builder builder = startNotification(activity, notificationId, activity.getString(R.string.downloading_file), fileName, R.drawable.ic_save_white_24dp, true, activity, true);
                            // The builder returned by startNotification lets DownloadUtil update
                            // progress on the same notification id.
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
                                // A failed download shows an error with logging on the UI thread
                                // after its notification was closed.
                                activity.runOnUiThread(new ShowDownloadErrorLoggingRunnable(activity, message));
                            }
                        }
                        catch(Exception ex)
                        {
                            EpgController.logException("DownloadFileTaskService", ex);
                        }
                    }
                    finally
                    {
                        EpgController.getInstance(context).releaseWakeLocks();
                    }
                }
                else
                {
                    // The service class comes from getDownloadServiceClass; URL, directory, file
                    // name, size and notification id go as string extras.
                    Class<?> serviceClass = getDownloadServiceClass(activity);
                    Intent intent = new Intent(context, serviceClass);
                    intent.putExtra("URI", downloadTask.getUrl());
                    intent.putExtra("DIRECTORY", downloadTask.getDirectory());
                    intent.putExtra("FILENAME", downloadTask.getFileName());
                    intent.putExtra("SIZE", "" + downloadTask.getSize());
                    // The ID extra is the counter after the increment at the top of this branch.
                    intent.putExtra("ID", "" + lastNotificationId);
                    EpgController.startServiceSafe(activity, intent);
                }
            }
            else if(atask instanceof VersionCheckTask)
            {
                try
                {
                    // The update endpoint is chosen by store type and package name.
                    String packageName = activity.getPackageName();
                    String store;

                    // One of two store names is picked from build-type checks, and it forms part
                    // of the version URL.
                    if(!EpgController.getInstance(context).isAmazonType() && !EpgController.getInstance(context).isVersionC())
                    {
                        store = "google";
                    }
                    else
                    {
                        store = "amazon";
                    }

                    String versionUrl = "https://apps.example/version/" + store + "/" + packageName + "/version.json";
                    // The version file is parsed into VersionState objects; the rest runs only if
                    // exactly one came back.
                    List versions = DreamEpgConnection.fetchJsonObjects(versionUrl, new UpdateParser());

                    if(versions != null && versions.size() == 1)
                    {
                        VersionState versionInfo = (VersionState) versions.get(0);
                        versionInfo.toString();
                        // Versions compare as integers after removing dots and the debug suffix:
                        // "4.5.1" becomes 451 and "4.6.0" becomes 460, so 460 > 451 means a newer
                        // version exists.
                        int currentVersion = Integer.parseInt(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName.replace(".", "").replace("_debug", ""));
                        int latestVersion = Integer.parseInt(versionInfo.getCurrent().replace(".", ""));
                        int requiredVersion = Integer.parseInt(versionInfo.getRequired().replace(".", ""));
                        String notificationId = versionInfo.getNotification();
                        VersionCheckTask versionTask = (VersionCheckTask) atask;
                        // An update is required when the server's required version is above the
                        // installed one.
                        versionTask.setUpdateRequired(requiredVersion > currentVersion);

                        boolean showNotification;

                        // A notification with a non-empty id is shown only once; the preference
                        // key built from that id records that it was shown.
                        if(notificationId != null && (notificationId.length() > 0 && !PreferencesManager.getInstance().getBoolean2("notification_" + notificationId, false)))
                        {
                            showNotification = true;
                        }
                        else
                        {
                            showNotification = false;
                        }

                        versionTask.setShowNotification(showNotification);

                        // The shown flag is stored before the message is fetched, so a failed
                        // fetch still suppresses it next time.
                        if(versionTask.isShowNotification())
                        {
                            PreferencesManager.getInstance().putBoolean("notification_" + notificationId, true);
                        }

                        boolean showUpdateHint;

                        // The update hint is shown once per installed version, tracked by a
                        // preference key with the current version number.
                        if(latestVersion > currentVersion && !PreferencesManager.getInstance().getBoolean2("update_hint_" + currentVersion, false))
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
                            PreferencesManager.getInstance().putBoolean("update_hint_" + currentVersion, true);
                        }

                        // Each flag fetches its own message file by swapping the JSON file name in
                        // the version URL, and the message is set only when exactly one map came
                        // back.
                        if(versionTask.isUpdateRequired())
                        {
                            List messages = DreamEpgConnection.fetchJsonObjects(versionUrl.replace("version.json", "required.json"), new MapParser());

                            if(messages != null && messages.size() == 1)
                            {
                                versionTask.setRequiredMessage((TranslationMap) messages.get(0));
                            }
                        }

                        if(versionTask.isShowNotification())
                        {
                            List messages = DreamEpgConnection.fetchJsonObjects(versionUrl.replace("version.json", "notification.json"), new MapParser());

                            if(messages != null && messages.size() == 1)
                            {
                                versionTask.setNotificationMessage((TranslationMap) messages.get(0));
                            }
                        }

                        if(versionTask.isShowUpdateHint())
                        {
                            List messages = DreamEpgConnection.fetchJsonObjects(versionUrl.replace("version.json", "update.json"), new MapParser());

                            if(messages != null && messages.size() == 1)
                            {
                                versionTask.setUpdateMessage((TranslationMap) messages.get(0));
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
                // The package name opened in the store defaults to this app's and is replaced by a
                // fixed name for certain build types.
                String packageName = activity.getPackageName();

                if(EpgController.getInstance(context).isHuaweiBuild())
                {
                    packageName = "de.zenrotec.player.huawei";
                }
                else if(EpgController.getInstance(context).isHuaweiType())
                {
                    packageName = "de.zenrotec.dreamepg.huawei";
                }
                else if(EpgController.getInstance(context).isAmazonType())
                {
                    packageName = "de.zenrotec.dreamepg.amazon";
                }

                // LicenseChecker is created lazily as a shared instance on first use.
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
                // The cache key combines SKU and version-code string, for example "sku_123", and
                // gets the package's versionCode appended when that lookup works.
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
                // The installer, trusted flags and crash log from the task go to checkLicense; a
                // null result changes nothing here.
                Integer result = checker.checkLicense(activity, activity.getPackageName(), licenseTask.isActivationNeeded(), false, versionKey, licenseTask.getInstaller(), licenseTask.isTrusted(), licenseTask.isTrusted(), licenseTask.getCrashLog());

                // Result -1 removes the stored purchase entries and marks the version invalid,
                // raising both INVALID_VERSION and BUY_COMPLETE.
                if(result != null && result.intValue() == -1)
                {
                    EpgController.logInfo("B: Purchase revoked");
                    PreferencesManager.getInstance().remove(licenseTask.getPreferenceKey());
                    PreferencesManager.getInstance().remove("PURCHASE_TOKEN");
                    PreferencesManager.getInstance().putBoolean("INVALID_VERSION", true);
                    EpgController.getInstance(activity).runTask(null, "INVALID_VERSION");
                    EpgController.getInstance(activity).runTask(null, "BUY_COMPLETE");
                }
                else if(result != null && result.intValue() == -2)
                {
                    // Result -2 only marks the version invalid; stored purchase keys stay.
                    EpgController.logInfo("B: Purchase removed");
                    PreferencesManager.getInstance().putBoolean("INVALID_VERSION", true);
                    EpgController.getInstance(activity).runTask(null, "INVALID_VERSION");
                }

                // Result 1 announces a licensed version; other values raise no event.
                if(result != null && result.intValue() == 1)
                {
                    EpgController.getInstance(activity).runTask(null, "LICENSED_VERSION");
                }
            }
            else if(atask instanceof UriPermissionTask)
            {
                UriPermissionTask downloadTask = (UriPermissionTask) atask;
                EpgController.bouquetsLoading = false;
                lastNotificationId++;
                Intent intent = new Intent(context, getDownloadServiceClass(activity));
                intent.putExtra("URI", downloadTask.getUrl());
                intent.putExtra("DIRECTORY", downloadTask.getDirectory());
                intent.putExtra("FILENAME", downloadTask.getFileName());
                intent.putExtra("SIZE", "" + downloadTask.getSize());
                intent.putExtra("ID", "" + lastNotificationId);
                EpgController.startServiceSafe(context, intent);
            }
            else if(atask instanceof DownloadTask)
            {
                EpgController.getInstance(context).acquireLocks(context, true, true);

                try
                {
                    // Same flow as a URI download but writes into the task's directory, with no
                    // output stream passed.
                    DownloadTask downloadTask = (DownloadTask) atask;
                    EpgController.bouquetsLoading = false;
                    int notificationId = lastNotificationId + 1;
                    lastNotificationId = notificationId;
                    String fileName = downloadTask.getFileName();

                    if(fileName != null && fileName.contains("/"))
                    {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }

                    // A determinate, ongoing download notification is posted and its builder
                    // handed to DownloadUtil for progress.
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
                        // Failures are reported on the UI thread after the notification has been
                        // closed.
                        activity.runOnUiThread(new ShowDownloadErrorRunnable(activity, message));
                    }
                }
                finally
                {
                    // Wake locks taken at the start of this branch are released whatever the
                    // download outcome.
                    EpgController.getInstance(context).releaseWakeLocks();
                }
            }
            else if(atask instanceof BackupDownloadTask)
            {
                EpgController.getInstance(context).acquireLocks(context, true, true);

                try
                {
                    EpgController.bouquetsLoading = false;
                    int notificationId = lastNotificationId + 1;
                    lastNotificationId = notificationId;
                    String title = activity.getString(R.string.downloading_file);
                    // The backup download builds its notification directly with MainActivity as
                    // target and a determinate progress bar.
                    NotificationCompat.Builder builder = createNotification(activity, notificationId, title, null, R.drawable.ic_save_white_24dp, true, true, MainActivity.class);
                    DownloadUtil downloader = new DownloadUtil();
                    NotificationManager manager1 = notificationManager;
                    // No URL, directory or file name is passed; the first trailing flag is true
                    // for this branch.
                    atask.setSuccess(downloader.download(activity, null, null, null, builder, manager1, notificationId, 0L, null, true, false));
                    atask.setMessage(DownloadUtil.lastError);
                    atask.isSuccess();
                    activity.getString(R.string.download_ok_title);

                    if(!atask.isSuccess())
                    {
                        activity.getString(R.string.download_failed_title);
                    }

                    closeNotification(notificationId);
                    // The notification id is cancelled twice through the two helpers; both end in
                    // cancelNotification.
                    cancelNotification(notificationId);
                }
                finally
                {
                    EpgController.getInstance(context).releaseWakeLocks();
                }
            }
            else if(atask instanceof HbbTvUpdateTask)
            {
                BufferedReader reader = null;

                try
                {
                    // The stored marker of the last imported update is compared with the last line
                    // of the remote update file.
                    String lastUpdate = PreferencesManager.init(activity).getString2("hbbtv_update", "");
                    reader = new BufferedReader(new InputStreamReader(new URL("http://apps.example/hbbtv/hbbtv_update.txt").openStream()));
                    String currentUpdate = null;

                    // The last line holds the current update marker
                    try
                    {
                        String line;

                        // Only the last line read is kept as the current marker; an empty file
                        // leaves it null.
                        while((line = reader.readLine()) != null)
                        {
                            currentUpdate = line;
                        }

                        reader.close();
                    }
                    catch(Exception ex)
                    {
                    }

                    // The full list is downloaded and stored again only when the marker differs
                    // from the stored one.
                    if(!lastUpdate.equals(currentUpdate))
                    {
                        reader = new BufferedReader(new InputStreamReader(new URL("http://apps.example/hbbtv/hbbtv.txt").openStream()));
                        ArrayList entries = new ArrayList<>();
                        String line;

                        while((line = reader.readLine()) != null)
                        {
                            // Each line is decoded with StringUtil.decode and split on ';'; lines
                            // with fewer than 8 fields are skipped.
                            String[] parts = StringUtil.decode(line).split(";");

                            if(parts.length >= 8)
                            {
                                // Field 0 is parsed as an integer and used twice, fields 1 to 3
                                // become booleans when equal to "1", and field 7 is split on
                                // commas.
                                entries.add(new ServerParams(Integer.valueOf(parts[0]), parts[5], parts[4], Integer.valueOf(parts[0]), parts[6], parts[7].split(","), parts[1].equals("1"), parts[2].equals("1"), parts[3].equals("1")));
                            }
                        }

                        // All parsed entries are saved at once, then the new marker is stored and
                        // HBBTV_UPDATED is raised.
                        EpgController.getInstance(context).getDatabase().saveHbbtvEntries(entries);
                        EpgController.getInstance(context);
                        PreferencesManager.init(activity).putString("hbbtv_update", currentUpdate);
                        EpgController.getInstance(context).runTask(null, "HBBTV_UPDATED");
                    }
                }
                catch(Exception ex)
                {
                    EpgController.logException("Error HbbTV urls", ex);
                }
                finally
                {
                    // The second reader, or the first if the marker matched, is closed here.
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
                // The first lock flag is false here, unlike the other download branches.
                EpgController.getInstance(context).acquireLocks(context, false, true);

                try
                {
                    DownloadUtil downloader = new DownloadUtil();
                    // Settings are downloaded without notification or target, with only the last
                    // flag set.
                    boolean success = downloader.download(activity, null, null, null, null, null, 0, 0L, null, false, true);
                    atask.setSuccess(success);
                    atask.setMessage(DownloadUtil.lastError);
                }
                finally
                {
                    EpgController.getInstance(context).releaseWakeLocks();
                }
            }
            else if(atask instanceof AddAutoTimerTask)
            {
                // A new autotimer is saved with a null old timer; a change passes the old one.
                atask.setSuccess(DreamEpgConnection.getInstance().saveAutoTimer(((AddAutoTimerTask) atask).getTimer(), null));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ChangeAutoTimerTask)
            {
                atask.setSuccess(DreamEpgConnection.getInstance().saveAutoTimer(((ChangeAutoTimerTask) atask).getNewTimer(), ((ChangeAutoTimerTask) atask).getOldTimer()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof DeleteAutoTimerTask)
            {
                // Removes the autotimer on the receiver and stores the connection status as the
                // message.
                atask.setSuccess(DreamEpgConnection.getInstance().removeAutoTimer(((DeleteAutoTimerTask) atask).getTimer()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof ParseAutoTimerTask)
            {
                // The message of a successful parse is the receiver's result text
                String result = DreamEpgConnection.getInstance().parseAutotimers();
                // A null result marks failure; it also becomes the message.
                atask.setSuccess(result != null);
                atask.setMessage(result);
            }
            else if(atask instanceof RefreshAutoTimerTask)
            {
                // Reloads the autotimer list and uses its result as the task's success flag.
                atask.setSuccess(EpgController.getInstance(context).updateAutotimerList());
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof AndroidTvStreamTask)
            {
                AndroidTvStreamTask streamTask = (AndroidTvStreamTask) atask;
                // Sends the service, title, details and timer to the TV device and stores the
                // result as success.
                atask.setSuccess(EpgController.getInstance(context).sendToAndroidTv(streamTask.getService(), activity, streamTask.getTitle(), streamTask.getDetails(), streamTask.getTimer()));
            }
            else if(atask instanceof MovieLinkTask)
            {
                // Refreshes the movie flags on timers in the local database.
                EpgController.getInstance(context).getDatabase().updateTimerMovieFlags();
            }
            else if(atask instanceof MovieTagsAction)
            {
                MovieTagsAction tagsTask = (MovieTagsAction) atask;
                // Source and title are each passed twice, with the added and removed tag flags
                // from the task.
                atask.setSuccess(DreamEpgConnection.getInstance().renameMovieOrSaveTags(tagsTask.getSource(), tagsTask.getSource(), tagsTask.getTitle(), tagsTask.getTitle(), tagsTask.getTags(), tagsTask.isAdded(), tagsTask.isRemoved()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof SshMoveFileTask)
            {
                // Moves the remote file into the target directory and stores the connection status
                // as the message.
                atask.setSuccess(EpgController.moveRemoteFile(((SshMoveFileTask) atask).getSourcePath(), ((SshMoveFileTask) atask).getTargetDir()));
                atask.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
            }
            else if(atask instanceof MoviePositionSaveTask)
            {
                // Saves playback progress for the movie reference using the cut list from the
                // task.
                DreamEpgConnection.getInstance().saveMovieProgress(((MoviePositionSaveTask) atask).getMovieRef(), ((MoviePositionSaveTask) atask).getCuts());
            }
        }
        catch(Exception ex)
        {
            // Any exception from a branch is logged with the task description; the task keeps
            // whatever success state it had.
            EpgController.logException("Executing task failed: " + atask.getDescription(), ex);
        }
        finally
        {
            // Duration is whole seconds by integer division: 2999 ms is logged as 2.
            long endTime = (new Date()).getTime();
            long seconds = (endTime - startTime) / 1000;
            EpgController.logInfo("Executing task finished: " + atask.getDescription() + " [Duration: " + seconds + "]");
        }
    }

    /**
     * Returns DownloadService whatever activity is passed; the parameter is unused.
     */
    public static Class<?> getDownloadServiceClass(Activity a)
    {
        return DownloadService.class;
    }

    /**
     * Cancels by id through the shared manager; does nothing if no notification was posted before,
     * because the manager is still null then.
     */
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

    /**
     * Alias of cancelNotification kept for callers that close a finished notification.
     */
    public static void closeNotification(int iNotificationId)
    {
        cancelNotification(iNotificationId);
    }

    /**
     * Posts a notification that opens MainActivity; the activity parameter is not used.
     */
    public static NotificationCompat.Builder startNotification(Context context, int iNotificationId, String sTitle, String sDescription, int iResIcon, boolean bOngoing, Activity activity, boolean bDownload)
    {
        return createNotification(context, iNotificationId, sTitle, sDescription, iResIcon, bOngoing, bDownload, MainActivity.class);
    }

    /**
     * Builds and posts a notification under the given id and returns its builder for later
     * progress updates, or null if posting failed.
     */
    public static NotificationCompat.Builder createNotification(Context context, int iNotificationId, String sTitle, String sDescription, int iResIcon, boolean bOngoing, boolean bDownload, Class<?> notifyClass)
    {
        try
        {
            // The first caller's context supplies the shared manager used by all later
            // notifications.
            if(notificationManager == null)
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            builder.setContentTitle(sTitle)
                .setContentText(sDescription)
                .setSmallIcon(iResIcon);
            builder.setTicker(sTitle);

            // Auto-cancel is off, so the notification stays until cancelled by id.
            builder.setAutoCancel(false);

            EpgController.log("Start notification " + iNotificationId, false, false, false);

            // Only ongoing notifications get a content intent, built with TaskStackBuilder so that
            // Back leads to the parent screens of notifyClass.
            if(bOngoing)
            {
                Intent i = new Intent(context, notifyClass);
                i.putExtra("DOWNLOAD", bOngoing);
                i.putExtra("ID", iNotificationId);
                // A fresh timestamp extra differs on each call, while the request code and action
                // stay the same.
                i.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));
                i.setAction("DOWNLOAD");
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(notifyClass);
                stackBuilder.addNextIntent(i);

                // With request code 0 and FLAG_UPDATE_CURRENT, later notifications reuse the same
                // PendingIntent and replace its extras, so earlier notifications open with the
                // newest ID extra.
                int uniqueCode = 0;

                int flag = PendingIntent.FLAG_UPDATE_CURRENT;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(uniqueCode, flag);
                builder.setContentIntent(notifyPendingIntent);
            }

            // Downloads show determinate progress starting at 0 of 100; others show an
            // indeterminate bar.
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

    /**
     * Downloads the EPG from the configured source, saves it to a temporary file, detects GZIP, XZ
     * or plain XML, and parses it with EpgXmlHandler; returns the saved count or a failure result
     * with the last error text.
     */
    public static EpgDownloadResult downloadEpg(Context context)
    {
        EpgController.log("EPG: Downloading EPG from URL: " + DreamEpgConnection.epgSourceUrl, false, false, false);

        // Channel-name maps for the now and next flags are handed to the handler so parsed
        // programmes can be matched to stored channels.
        HashMap programmesNow = EpgController.getInstance(context).database.getChannelNamesByKey(true);
        HashMap programmesNext = EpgController.getInstance(context).database.getChannelNamesByKey(false);

        FastDateFormat df = EpgXmlHandler.DATE_FORMAT;
        DreamEpgConnection dreamConnection = DreamEpgConnection.getInstance();

        EpgXmlHandler epgHandler = new EpgXmlHandler(programmesNow, programmesNext, context);

        StringBuilder logBuilder = new StringBuilder("Downloading: ");
        String sourceUrl = DreamEpgConnection.epgSourceUrl;
        InputStream zis = null;

        EpgController.log(logBuilder.append(sourceUrl).toString(), false, false, false);

        Integer status = null;
        // Temporary file in app storage; any existing copy is replaced and the file is deleted
        // after parsing.
        String filePath = context.getFilesDir().getAbsolutePath() + "/epg.xml";

        try
        {
            // Clears the last error so the failure result reports only errors from this run.
            dreamConnection.model = null;

            HttpURLConnection conn = (HttpURLConnection) new URL(sourceUrl).openConnection();
            conn.setConnectTimeout(10000);
            // 10 s to connect and 900000 ms, that is 15 min, per read, since EPG files can be
            // large.
            conn.setReadTimeout(900000);
            // A fixed browser User-Agent is sent with each request.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            // Only one redirect is followed manually; a second redirect leaves a non-200 code and
            // the download is reported as failed.
            int response = conn.getResponseCode();

            // Check for redirect
            if (response >= 300 && response < 400)
            {
                String redirectedUrl = conn.getHeaderField("Location");

                if (null != redirectedUrl)
                {
                    EpgController.log("Using alternative URL: " + redirectedUrl, false, false, false);
                    conn = (HttpURLConnection) new URL(redirectedUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(900000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
                    response = conn.getResponseCode();
                }
            }

            // The stream is opened before the status check so the finally block can close it in
            // both cases.
            zis = conn.getInputStream();

            EpgController.log("Response: " + response, false, false, false);

            // Any final code other than 200 skips parsing; status stays null and a failure result
            // is returned.
            if(response != HttpURLConnection.HTTP_OK)
            {
                EpgController.log("Unexpected response code: " + response + " for " + sourceUrl, false, false, false);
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
                // The whole body is copied to disk first, so the format probes below can reopen
                // the data from the start.
                DreamEpgConnection.copyStream(is, output);
                is.close();
                output.close();

                EpgController.log("File temporarily saved to: " + filePath, false, false, false);

                FileInputStream fis = new FileInputStream(filePath);

                // The reader comes from the connection's shared SAX parser.
                XMLReader reader = dreamConnection.saxParser.getXMLReader();
                org.tukaani.xz.XZInputStream xis = null;
                GZIPInputStream gis = null;

                try
                {
                    InputSource source;

                    // Try GZIP first, then XZ, then plain XML
                    try
                    {
                        // GZIPInputStream reads the header in its constructor and throws on
                        // non-GZIP data, which sends control to the XZ attempt.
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
                            // The file is reopened before each new attempt because the failed
                            // probe already consumed the first bytes.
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

                    // The same handler collects all programmes, whatever the compression.
                    reader.setContentHandler(epgHandler);

                    try
                    {
                        EpgController.log("Parsing EPG file", false, false, false);
                        reader.parse(source);
                        // finishSaving returns the count stored in the database; it is also called
                        // after a parse error so programmes read before the error are kept.
                        status = epgHandler.finishSaving();
                    }
                    catch(Exception exc)
                    {
                        EpgController.logException("Exception in downloadEPGAndSave 1", exc);

                        try
                        {
                            status = epgHandler.finishSaving();
                        }
                        catch(Exception exc2)
                        {
                        }
                    }
                    finally
                    {
                        // The connection is closed and the temporary file removed whether parsing
                        // worked or not.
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
                    // Decompressing wrappers are closed last; the plain stream is closed in the
                    // finally above.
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
            // The exception message becomes the error text returned in the failure result.
            dreamConnection.model = exc.getMessage();
            status = null;
        }
        catch (Error exc)
        {
            // Errors such as OutOfMemoryError on huge files are caught too, so the task fails
            // instead of crashing the worker.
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

        // A non-null count, even 0, counts as success and makes listeners reload EPG rows.
        if(status != null)
        {
            EpgController.getInstance(context).runTask(null, "EPG_SINGLE_DATA_AVAILABLE");
            EpgController.getInstance(context).runTask(null, "REFRESH_EPG_ROWS");
            return new EpgDownloadResult(status.intValue(), null);
        }

        EpgController.log("Download failed " + sourceUrl, false, false, false);
        // Failure returns 0 together with the last error text; it is null when only the response
        // code was wrong.
        return new EpgDownloadResult(0, DreamEpgConnection.getInstance().model);
    }

    /**
     * Opens a mail chooser addressed to support, with app details in the subject, the import
     * task's text as body and its file attached when present.
     */
    public static void sendSupportEmail(ImportTask i, Activity a, String message)
    {
        try
        {
            // The import task's sourcePath becomes the subject suffix, its targetPath the body and
            // its file the attachment.
            String subject = i.sourcePath;

            try
            {
                final String appName = a.getString(R.string.app_name);
                final String appVersion = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                final String appType = a.getResources().getString(R.string.app_type);

                String info = appName + " " + appVersion + " " + appType;

                // The subject gets the app name, version and type, plus a store label for certain
                // build types; if that lookup fails the plain sourcePath is used.
                if(EpgController.getInstance(a).isAmazonType())
                    info += " (Amazon)";
                else if(EpgController.getInstance(a).isHuaweiType())
                    info += " (Huawei)";

                if(subject != null)
                    subject = info + " " + subject;
                else
                    subject = info;
            }
            catch(Exception ex)
            {

            }

            String text = i.targetPath;

            if(text == null)
                text = "";

            // A given message is placed before the task text, separated by a newline.
            if(message != null)
                text = message + "\n" + text;

            EpgController.log("Sending to support: " + text, false, false, false);

            // This mailto intent is set as selector below, so the chooser offers only mail apps
            // while ACTION_SEND still carries subject, text and attachment.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@mail.example"));

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            File attachment = i.file;

            if(attachment != null)
            {
                // The attachment is shared through the app's FileProvider authority, with read
                // permission granted to the receiving app.
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(a, "de.zenrotec.dreamepg.fileprovider", attachment));
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            emailIntent.setSelector(intent);

            a.startActivity(Intent.createChooser(emailIntent, a.getString(R.string.menu_support)));
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Entry point for all tasks: drops a task whose name is already in the main or move queue,
     * then routes it by type and priority and starts the matching runner.
     */
    public final void addTask(AppTask atask)
    {
        try
        {
            // Duplicate names are checked only in queuedTasks and backgroundMoveTasks; the other
            // queues accept repeated names.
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

            // ViewTask goes to the snackbar queue whatever its priority.
            if(atask instanceof ViewTask)
            {
                EpgController.log("TaskManager: Executing snackbar task " + atask.name, false, false, false);
                snackbarTasks.add(atask);
                processSnackbarTasks();
            }
            else if(Priorities.matches(1, atask.priority))
            {
                // Priority 1 is not handled here; the task is only logged.
                EpgController.log("ERROR: TaskManager: Use executeRealTimeTask", false, false, false);
            }
            else
            {
                // Priority 2 skips the queues and starts its own runner right away; the return
                // skips processTasks.
                if(Priorities.matches(2, atask.priority))
                {
                    EpgController.log("TaskManager: Executing high prio task " + atask.name, false, false, false);
                    HighPriorityTaskRunner runner = new HighPriorityTaskRunner(this, atask);
                    runner.executeOnExecutor(EpgController.getInstance(activity).getThreadPool());

                    return;
                }

                // Priorities 6 and 7 go to their own serial queues with separate runners and
                // return without touching the main queue.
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

                // Priority 5 appends to the end of the main queue.
                if(Priorities.matches(5, atask.priority))
                {
                    EpgController.log("Taskmanager: Adding task " + atask.name + " at position " + (queuedTasks.size() + 1) + " (LAST) with prio " + Priorities.name(atask.priority), false, false, false);
                    queuedTasks.add(atask);
                }
                else if(Priorities.matches(3, atask.priority))
                {
                    // Priority 3 jumps to the front; a running TaskRunner picks it up right after
                    // the task it is executing.
                    EpgController.log("Taskmanager: Adding task " + atask.name + " at FIRST position with prio " + Priorities.name(atask.priority), false, false, false);
                    queuedTasks.add(0, atask);
                }
                else if(!Priorities.matches(8, atask.priority))
                {
                    // Other priorities except 8 go in before the first entry that is not priority
                    // 4: with [A(4), B(4), C(5)], the new task lands at index 2 between B and C.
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

                    // An empty queue, or one holding only priority-4 tasks, gets the task at the
                    // end.
                    if(!executed)
                    {
                        EpgController.log("Taskmanager: Adding task " + atask.name + " at position " + (queuedTasks.size() + 1) + " (LAST2) with prio " + Priorities.name(atask.priority), false, false, false);
                        queuedTasks.add(atask);
                    }
                }
                else
                {
                    // Priority 8 goes to the parallel queue; the logged position uses the main
                    // queue's size.
                    EpgController.log("Taskmanager: Adding parallel task " + atask.name + " at position " + (queuedTasks.size() + 1) + " with prio " + Priorities.name(atask.priority), false, false, false);
                    parallelTasks.add(atask);
                    processParallelTasks();
                }
            }

            // Reached by every path without an early return, so the main runner is started or left
            // running.
            processTasks();
        }
        catch(Exception ex)
        {
            // Exceptions while queuing are logged without the task name or stack.
            EpgController.log("Exception adding tasks", false, false, false);
        }
    }

    /**
     * Queues the task after the given delay through addTask, so the duplicate-name and priority
     * rules apply at that time.
     */
    public final void postTaskDelayed(final AppTask t, int millis)
    {
        final AppTask task = t;
        // A Handler created this way binds to the calling thread's Looper, so this method must be
        // called from a thread that has one, such as the main thread.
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

    /**
     * Empties the main queue except ServiceTask entries and announces the data update as finished;
     * the other queues keep their tasks.
     */
    public final void cancelAll()
    {
        EpgController.log("Taskmanager: Cancelling all", false, false, false);

        // Walking backwards keeps the indices of entries not yet visited valid while items are
        // removed.
        for(int i = queuedTasks.size() - 1; i >= 0; i--)
        {
            if (!(queuedTasks.get(i) instanceof ServiceTask))
            {
                queuedTasks.remove(i);
            }
        }

        // Clearing the flag lets the next processTasks call start a new runner even if one is
        // still finishing its current task.
        tasksRunning = false;

        EpgController.getInstance(context).runTask(null, "DATA_UPDATE_FINISHED");
    }

    /**
     * Removes the first task with this name from the main queue and from the move queue; other
     * queues are not searched.
     */
    public final void removeTask(String name)
    {
        // Iterating a CopyOnWriteArrayList uses a snapshot, so removing from the list inside the
        // loop does not throw.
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

    /**
     * Counts tasks of a class in the move queue and the main queue, comparing Class.toString()
     * output such as "class app.tasks.MoveMovieTask".
     */
    public static int countTasksOfType(Activity activity, String type)
    {
        // Fetching the instance with this activity also updates the manager's activity field.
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

    /**
     * Runs the follow-up of a completed task for the TASK_COMPLETED_DO_AFTER event; other event
     * names are ignored.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt)
    {
        if("TASK_COMPLETED_DO_AFTER".equals(evt.getPropertyName()))
        {
            final AppTask task = (AppTask) evt.getNewValue();

            // With an activity, execute and doAfterBackground both run on the UI thread; without
            // one only doAfterBackground runs, on the thread that raised the event.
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
