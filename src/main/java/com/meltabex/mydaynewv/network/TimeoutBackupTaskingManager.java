/*
 * Keeps a stored queue of TimeOutBackupTasks, loaded from TIME_OUT_BACKUP_TASKS, and runs them one
 * at a time in order. preformTasks runs the head task. On success that task is removed, the queue
 * is saved, and the method calls itself for the next head. On the first error it stops and reports
 * onError, leaving that task at the head. When the queue is empty, outgoing messages are marked
 * sent and onFinish is called. addTask appends and saves, and getCount reports how many tasks are
 * waiting.
 */
package com.meltabex.mydaynewv.network;

import android.content.Context;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.objects.TimeOutBackupTask;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.storage.StorageMassagesManager;

import java.util.ArrayList;

public class TimeoutBackupTaskingManager {

    private Context context;
    private static TimeoutBackupTaskingManager instance;
    /**
     * Replaced as a whole by the stored list when one is read; each change is saved back.
     */
    private ArrayList<TimeOutBackupTask> TasksToPreform = new ArrayList<>();

    private TimeoutBackupTaskingManager(Context con) {

        readAwatingTasksFromStorage();

        this.context = con;
    }

    private synchronized void readAwatingTasksFromStorage() {
        MyDayApplication.storageManager.readFromStorage(StorageManager.TIME_OUT_BACKUP_TASKS, new StorageListener() {
            @Override
            public void onDataStorageRcived(String type, Object object) {
                if (object != null && object instanceof ArrayList<?>) {
                    TasksToPreform = (ArrayList<TimeOutBackupTask>) object;
                } else {
                    TasksToPreform = new ArrayList<>();
                }
            }

            @Override
            public void dataNotFound(String type) {
                TasksToPreform = new ArrayList<>();

            }
        });
    }

    public static TimeoutBackupTaskingManager getInstance(Context con) {
        if (instance == null) {
            instance = new TimeoutBackupTaskingManager(con);
        }
        return instance;
    }

    public synchronized void preformTasks(final BackupManagerCallback callback) {

        // An empty queue, even on the first call, marks outgoing messages and finishes at once.
        if (TasksToPreform.size() <= 0) {

            StorageMassagesManager.getInstance(context).updateOutgoingMessagesState();
            if (callback != null) {
                callback.onFinish();
            }
        } else {

            // Only the head runs. Example: with 3 tasks where the second fails, the first is
            // removed and saved, the second stays at the head, and the third is not tried.
            final TimeOutBackupTask temp = TasksToPreform.get(0);

            temp.preformTask(new TimeOutBackupTask.BackupCallback() {
                @Override
                public void onSuccess(TimeOutBackupTask task) {

                    TasksToPreform.remove(temp);
                    MyDayApplication.storageManager.writeToStorage(
                            StorageManager.TIME_OUT_BACKUP_TASKS, TasksToPreform);

                    // Re-enters this synchronized method for the next head; Java locks are
                    // reentrant, so a callback on the same thread does not block here.
                    preformTasks(callback);
                }

                @Override
                public void onError() {
                    if (callback != null) {
                        // The failed task stays queued, so the next preformTasks call retries it
                        // first.
                        callback.onError();
                    }
                }
            });
        }


    }

    public synchronized void addTask(TimeOutBackupTask task) {
        TasksToPreform.add(task);
        MyDayApplication.storageManager.writeToStorage(
                StorageManager.TIME_OUT_BACKUP_TASKS, TasksToPreform);
    }

    /**
     * Counts waiting tasks, including one that failed and remains at the head.
     */
    public int getCount() {
        return TasksToPreform.size();

    }

    public interface BackupManagerCallback {
        public void onError();

        public void onFinish();
    }
}
