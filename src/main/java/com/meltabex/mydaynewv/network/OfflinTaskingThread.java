/*
 * Keeps a stored queue of Tasks, loaded from OFF_LINE_TASKS at construction, and runs them
 * whenever the device has network access. The thread wakes every 30 seconds. With network and a
 * non-empty queue it starts a pass over every queued task; without network it shows the main
 * screen's offline banner. When every task of a pass has called back, the finished tasks are
 * removed and the queue is saved. If the pass had no failures and the queue is empty, outgoing
 * messages are marked sent. The trip list is then refreshed, and failed tasks are queued again.
 * The queue is shared by this thread, addTask and the task callbacks.
 */
package com.meltabex.mydaynewv.network;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.fragments.TripsListFragment;
import com.meltabex.mydaynewv.objects.Task;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.storage.StorageMassagesManager;

import java.util.ArrayList;

public class OfflinTaskingThread extends Thread {
    /**
     * Pause between loop passes, in milliseconds.
     */
    private static final int MILISECONDE = 30000;
    private Context context;
    private static OfflinTaskingThread instance;
    /**
     * Replaced as a whole when storage is read; each change to it is written back to
     * OFF_LINE_TASKS.
     */
    private ArrayList<Task> TasksToPreform = new ArrayList<>();

    private OfflinTaskingThread(Context context) {
        super();
        readAwatingTasksFromStorage();
        this.context = context;
    }


    private synchronized void readAwatingTasksFromStorage() {
        MyDayApplication.storageManager.readFromStorage(StorageManager.OFF_LINE_TASKS, new StorageListener() {
            @Override
            public void onDataStorageRcived(String type, Object object) {
                // A stored value that is null or not an ArrayList leaves an empty queue; the
                // elements themselves are not checked to be Tasks.
                if (object != null && object instanceof ArrayList<?>) {
                    TasksToPreform = (ArrayList<Task>) object;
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

    /**
     * The context from the creating call is kept; later arguments are ignored.
     */
    public static OfflinTaskingThread getInstance(Context con) {
        if (instance == null) {
            instance = new OfflinTaskingThread(con);
        }
        return instance;
    }

    @Override
    public void run() {
        super.run();
        // The loop never exits; an interrupt only ends the current sleep early.
        while (true) {
            Log.i("mydaylog", "ofllineThread");
            if (MyDayApplication.networkAccess(context)) {
                if (TasksToPreform.size() > 0){
                    preformTasks();
                }
            } else {
                // The offline banner is shown here on each pass without network.
                updateUI();
            }

            try {
                Thread.sleep(MILISECONDE);
            } catch (InterruptedException e) {
            }
        }
    }

    private void updateUI() {
        if (MainActivity.mainActivity != null) {
            try {
                // The banner is a view of the main screen, so it is shown on its UI thread. Any
                // exception or error from the banner view is ignored.
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainActivity.mainActivity.offLineMode.setVisibility(View.VISIBLE);
                        } catch (Exception | Error e) {
                        }
                    }
                });
            } catch (Exception e) {
            } catch (Error error) {
            }
        }
    }

    /**
     * Number of callbacks the current pass waits for, compared against the done count in each
     * callback.
     */
    private int taskToPerformSize;

    private synchronized void preformTasks() {
        final ArrayList<Task> errorTasks = new ArrayList<>();
        final ArrayList<Task> doneTasks = new ArrayList<>();

        // The count is fixed before the loop. Cleanup runs once every task of the pass has called
        // back, whatever order the callbacks finish in.
        taskToPerformSize = TasksToPreform.size();
        for (int i = 0; i < taskToPerformSize; i++) {
            TasksToPreform.get(i).preformTask(new Task.TaskCallBack() {
                @Override
                public void onFinish(Task t, boolean error) {
                    // A failed task is added to both lists, so it still counts toward the pass's
                    // total. Example: 3 tasks with 1 failure reach a done count of 3. All 3 are
                    // removed, and then the failed one is appended back, leaving 1 queued plus any
                    // added during the pass.
                    if (error) {
                        errorTasks.add(t);
                    }
                    doneTasks.add(t);
                    if (doneTasks.size() == taskToPerformSize) {
                        // This pass's tasks are removed and the queue saved first, so tasks added
                        // meanwhile stay. The failed tasks from this pass are then appended and
                        // saved again, so they are retried on the next pass.
                        TasksToPreform.removeAll(doneTasks);
                        MyDayApplication.storageManager.writeToStorage(
                                StorageManager.OFF_LINE_TASKS, TasksToPreform);

                        // The outgoing messages are all marked sent, so only once none is left
                        // to resend.
                        if (errorTasks.isEmpty() && TasksToPreform.isEmpty())
                            StorageMassagesManager.getInstance(context).updateOutgoingMessagesState();


                        // Runs before the failed tasks are re-added, so a failed pass still
                        // refreshes the trip list and hides the banner.
                        updateTripList();

                        addErrorTasks(errorTasks);
                    }
                }
            });
        }
    }

    /**
     * With no failures the queue is not written a second time.
     */
    private void addErrorTasks(ArrayList<Task> errorTasks) {
        if (errorTasks.size() > 0) {
            TasksToPreform.addAll(errorTasks);
            MyDayApplication.storageManager.writeToStorage(
                    StorageManager.OFF_LINE_TASKS, TasksToPreform);
        }
    }

    private void updateTripList() {

        // This class hides the offline banner only here, after a completed pass while the trip
        // list fragment is current.
        if (MainActivity.currentFargment != null
                && MainActivity.currentFargment instanceof TripsListFragment) {

            try {
                if (MainActivity.mainActivity != null) {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception or error from the fragment's request or from the
                            // banner view is ignored.
                            try {
                                ((TripsListFragment) MainActivity.currentFargment)
                                        .sendGetTripsListRequest(MyDayApplication
                                                .getApplicationCalandar());

                                MainActivity.mainActivity.offLineMode
                                        .setVisibility(View.GONE);

                            } catch (Exception e) {
                            } catch (Error error) {
                            }
                        }
                    });
                }
            } catch (Exception e) {
            } catch (Error error) {
            }
        }
    }

    /**
     * The whole queue is saved after each add, so the stored copy includes the new task at once.
     */
    public synchronized void addTask(Task task) {
        TasksToPreform.add(task);
        MyDayApplication.storageManager.writeToStorage(
                StorageManager.OFF_LINE_TASKS, TasksToPreform);

    }

}
