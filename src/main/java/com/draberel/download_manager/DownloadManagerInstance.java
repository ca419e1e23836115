/*
 * Keeps one static instance that binds to the service class it is given and forwards task and
 * history calls to the ServiceBinder that the service returns. initInstance always drops the
 * previous binding before making a new one. The delegate is told when the binder arrives, which is
 * the point from which getInstance returns the instance. Every task and history method uses the
 * binder directly, so they may only be called on an instance just obtained from getInstance.
 */
package com.draberel.download_manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.history.HistoryManager;
import com.draberel.download_manager.tasks.DownloadTask;

import java.util.ArrayList;

/**
 * The app's handle on the download service: initInstance binds the service class it is given,
 * getInstance answers once it is connected (null before and after freeInstance). Tasks and
 * history live in the service, so they outlive the activity. Use it on the main thread.
 */
public class DownloadManagerInstance {

    public interface DownloadManagerInstanceDelegate {
        void downloadManagerInstanceOnServiceConnected();
    }

    /**
     * What the download service's binder gives the manager.
     */
    public interface ServiceBinder {
        ArrayList<DownloadTask> getTaskList();

        HistoryManager getHistoryManager();

        /** Reports the task's changes (broadcasts, notification, history). */
        DownloadTask.DownloadTaskListener getTaskListener();

        /** Tells the app that the history changed. */
        void historyDidUpdate();
    }

    private static DownloadManagerInstance instance = null;

    private final Context context;
    private final DownloadManagerInstanceDelegate delegate;
    /**
     * Serves as the ready flag for getInstance: null until connected and again after a disconnect.
     */
    private ServiceBinder service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Compares with the current static instance, so a late callback from a replaced
            // instance is ignored.
            if (instance != DownloadManagerInstance.this) {
                return; // freed before it connected
            }
            // The service's onBind must return an object implementing ServiceBinder, or this cast
            // throws.
            service = (ServiceBinder) binder;
            if (delegate != null) {
                delegate.downloadManagerInstanceOnServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays in place, so the system can reconnect later. Until it does,
            // getInstance returns null.
            service = null;
        }
    };

    private DownloadManagerInstance(Context context, DownloadManagerInstanceDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public static void initInstance(Context context, DownloadManagerInstanceDelegate delegate, Class serviceClass) {
        freeInstance();
        // Binding through the application context keeps the binding independent of the calling
        // activity.
        instance = new DownloadManagerInstance(context.getApplicationContext(), delegate);
        instance.context.bindService(new Intent(instance.context, serviceClass), instance.connection,
                Context.BIND_AUTO_CREATE);
    }

    public static void freeInstance() {
        if (instance != null) {
            instance.context.unbindService(instance.connection);
            instance = null;
        }
    }

    public static DownloadManagerInstance getInstance() {
        return (instance != null && instance.service != null) ? instance : null;
    }

    // Tasks

    /**
     * Appends the task to the list and starts it.
     */
    public void addTask(DownloadTask task) {
        // The service's listener is set before the task is listed and started, so even the start
        // event reaches it.
        task.setListener(service.getTaskListener());
        service.getTaskList().add(task);
        task.start();
    }

    public int getTaskCount() {
        return service.getTaskList().size();
    }

    /**
     * Counts only tasks now in DOWNLOADING; waiting, paused, finished and failed ones are left
     * out.
     */
    public int getDownloadingTaskCount() {
        int count = 0;
        for (DownloadTask task : service.getTaskList()) {
            if (task.getState() == DownloadTask.State.DOWNLOADING) {
                count++;
            }
        }
        return count;
    }

    /**
     * The task at index in the order they were added, or null when there is none.
     */
    public DownloadTask getTaskAtIndex(int index) {
        ArrayList<DownloadTask> taskList = service.getTaskList();
        return (index >= 0 && index < taskList.size()) ? taskList.get(index) : null;
    }

    public void pauseTask(int index) {
        DownloadTask task = getTaskAtIndex(index);
        if (task != null) {
            task.pause();
        }
    }

    public void resumeTask(int index) {
        DownloadTask task = getTaskAtIndex(index);
        if (task != null) {
            task.resume();
        }
    }

    /**
     * Stops the task and drops it from the list; an unfinished download's files are removed.
     */
    public void deleteTask(int index) {
        DownloadTask task = getTaskAtIndex(index);
        if (task != null) {
            // The entry is removed before task.delete runs, and the indexes of all later tasks
            // shift down by one.
            service.getTaskList().remove(index);
            task.delete();
        }
    }

    public void deleteAllTasks() {
        // Deletes from the end, so no remaining index shifts. An empty list ends the loop at once.
        while (getTaskCount() > 0) {
            deleteTask(getTaskCount() - 1);
        }
    }

    // History

    public void addHistoryItem(HistoryItem item) {
        // Each history change is made in the HistoryManager first and announced with
        // historyDidUpdate after it.
        service.getHistoryManager().addHistoryItem(item);
        service.historyDidUpdate();
    }

    public void deleteHistoryItem(HistoryItem item) {
        service.getHistoryManager().deleteHistoryItem(item);
        service.historyDidUpdate();
    }

    public void renameHistoryItem(HistoryItem item, String newName, String newPath) {
        service.getHistoryManager().renameHistoryItem(item, newName, newPath);
        service.historyDidUpdate();
    }

    public void clearHistory() {
        service.getHistoryManager().clearHistory();
        service.historyDidUpdate();
    }

    public ArrayList<HistoryItem> getHistoryItemList() {
        return service.getHistoryManager().getHistoryItemList();
    }
}
