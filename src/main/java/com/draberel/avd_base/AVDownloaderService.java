/*
 * A started and bound Service that holds the download task list and the HistoryManager. Clients
 * reach both through LocalBinder, which also hands out this service as the task listener. Task
 * callbacks may arrive on any thread and are posted to a main-looper handler, so the list scan,
 * the notification and the broadcasts all run on one thread. Every event recounts the downloading
 * tasks to enter or leave the foreground, and is broadcast only within the app's package.
 * onStartCommand supplies the notification's activity, icon and title; onCreate sets the app's own
 * icon and label as defaults.
 */
package com.draberel.avd_base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryManager;
import com.draberel.download_manager.tasks.DownloadTask;

import java.util.ArrayList;

/**
 * Runs the download tasks in the background. While any task downloads, it stays in the foreground
 * with a notification (icon, title and activity from the start intent) that reopens the activity;
 * it broadcasts each task event to the app, and a finished task enters the history.
 */
public class AVDownloaderService extends Service implements DownloadTask.DownloadTaskListener
{
    /**
     * A fixed id, so each startForeground call updates the one notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created in createNotification on Android O and later; calling
     * createNotificationChannel again with the same id does not add a second channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "downloads";

    /**
     * Shared by reference with the binder's clients; updateNotification and onDestroy scan it on
     * the main thread.
     */
    private final ArrayList<DownloadTask> taskList = new ArrayList<>();
    private final IBinder binder = new LocalBinder();
    private HistoryManager historyManager;
    private Handler handler;
    /**
     * Records whether startForeground was called, so stopForeground runs only on the step from
     * some downloads to none.
     */
    private boolean foreground = false;

    // From the start intent
    private Class activityClass = null;
    /**
     * Starts as the application icon in onCreate; an INTENT_APP_ICON_ID_KEY extra in a start
     * intent replaces it.
     */
    private int appIconId;
    /**
     * Starts as the application label in onCreate; a non-null INTENT_APP_TITLE_KEY extra in a
     * start intent replaces it.
     */
    private String appTitle;

    /**
     * Gives DownloadManagerInstance the task list and the history.
     */
    private class LocalBinder extends Binder implements DownloadManagerInstance.ServiceBinder
    {
        /**
         * Returns the live list, not a copy, so changes a client makes are what updateNotification
         * and onDestroy see.
         */
        @Override
        public ArrayList<DownloadTask> getTaskList()
        {
            return taskList;
        }

        @Override
        public HistoryManager getHistoryManager()
        {
            return historyManager;
        }

        @Override
        public DownloadTask.DownloadTaskListener getTaskListener()
        {
            // Every task reports to this service, which then moves the event onto the main thread.
            return AVDownloaderService.this;
        }

        @Override
        public void historyDidUpdate()
        {
            // Lets a client that changed the history itself send the same broadcast that the
            // service sends after a finished task.
            sendTaskBroadcast("com.draberel.download_manager.history_did_updat", null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // A main-looper handler that moves every task callback onto the main thread.
        handler = new Handler(Looper.getMainLooper());
        historyManager = new HistoryManager(this);
        // The stored history is loaded once here; onCreate runs before onBind, so it is loaded
        // before any client can ask for it.
        historyManager.updateItemList();
        appIconId = getApplicationInfo().icon;
        appTitle = getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // A start intent without this extra resets activityClass to null, and the notification
            // then has no content intent.
            activityClass = (Class) intent.getSerializableExtra("INTENT_MAIN_ACTIVITY_KEY");
            appIconId = intent.getIntExtra("INTENT_APP_ICON_ID_KEY", appIconId);
            if (intent.getStringExtra("INTENT_APP_TITLE_KEY") != null)
            {
                appTitle = intent.getStringExtra("INTENT_APP_TITLE_KEY");
            }
        }
        // With START_NOT_STICKY, the system does not restart the service after killing its
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        for (DownloadTask task : taskList)
        {
            // The listener is detached before pausing, so this service is no longer the task's
            // listener when pause runs.
            task.setListener(null);
            task.pause();
        }
        // Tasks are paused, not deleted, and then dropped from the in-memory list.
        taskList.clear();
        // Closed last, after every task has been detached and paused.
        historyManager.close();
        super.onDestroy();
    }

    // DownloadTask.DownloadTaskListener: called on any thread, handled on the main thread

    @Override
    public void downloadTaskDidStart(final DownloadTask task)
    {
        // Posting keeps the notification update and the broadcast on the main thread, in the order
        // the callbacks arrived.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateNotification();
                sendTaskBroadcast("com.draberel.download_manager.task_did_start_load", task);
            }
        });
    }

    @Override
    public void downloadTaskDidPause(DownloadTask task)
    {
        // A pause only changes the foreground state; no broadcast is sent for it.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateNotification();
            }
        });
    }

    @Override
    public void downloadTaskDidFinish(final DownloadTask task)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateNotification();
                // Only a task with a history item is recorded, and the history-update broadcast is
                // sent before the finish broadcast.
                if (task.getHistoryItem() != null)
                {
                    historyManager.addHistoryItem(task.getHistoryItem());
                    sendTaskBroadcast("com.draberel.download_manager.history_did_updat", null);
                }
                sendTaskBroadcast("com.draberel.download_manager.task_did_finish_load", task);
            }
        });
    }

    @Override
    public void downloadTaskDidFail(final DownloadTask task, final String errorDescription)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateNotification();
                Intent intent = taskIntent("com.draberel.download_manager.task_did_error", task);
                // The downloaded size is read when the post runs, not when the failure was
                // reported, and is sent along with the error description.
                intent.putExtra("INTENT_DOWNLOADED_SIZE_IN_BYTES", (int) task.getDownloadedSize());
                intent.putExtra("INTENT_ERROR_DESCRIPTION_KEY", errorDescription);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void downloadTaskDidDelete(final DownloadTask task)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateNotification();
                sendTaskBroadcast("com.draberel.download_manager.task_did_delete", task);
            }
        });
    }

    private Intent taskIntent(String action, DownloadTask task)
    {
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        // A null task, as used for history updates, or a task without a history item sends the
        // bare action.
        if (task != null && task.getHistoryItem() != null)
        {
            intent.putExtra("INTENT_HISTORY_ITEM_KEY", task.getHistoryItem());
        }
        return intent;
    }

    private void sendTaskBroadcast(String action, DownloadTask task)
    {
        sendBroadcast(taskIntent(action, task));
    }

    /**
     * In the foreground with the notification while a task downloads, out of it otherwise.
     */
    private void updateNotification()
    {
        // The count is recomputed on each event, not kept, so any event, including a delete, gives
        // the right number. Example: two DOWNLOADING tasks and one PAUSE task give 2 for the
        // notification text.
        int count = 0;
        for (DownloadTask task : taskList)
        {
            if (task.getState() == DownloadTask.State.DOWNLOADING)
            {
                count++;
            }
        }

        if (count > 0)
        {
            // Called again on every event while downloads run, which replaces the notification and
            // refreshes its count.
            startForeground(NOTIFICATION_ID, createNotification(count));
            foreground = true;
        }
        else if (foreground)
        {
            // Passing true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
    }

    private Notification createNotification(int downloadingCount)
    {
        // Channels exist only from Android O; on earlier versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    appTitle, NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(appIconId)
                .setContentTitle(appTitle)
                .setContentText(getString(R.string.downloading_notification, downloadingCount))
                .setOngoing(true);

        if (activityClass != null)
        {
            Intent intent = new Intent(this, activityClass);
            // Tells the opened activity that it was started from the download notification.
            intent.putExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY", true);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // the activity if it is already on top, instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request
            // code 0. FLAG_IMMUTABLE exists from API 23, and API 31 and later require a mutability
            // flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
