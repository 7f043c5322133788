/*
 * Runs CardEvents tasks one at a time on AsyncTask's thread pool, keeping later requests on a
 * stack, so the most recently queued task runs next. runNextTask frees the slot, then starts the
 * next task or tells the listener onAllFinished. The fragment is retained across activity
 * recreation, and onAttach and onDetach connect and disconnect the host activity as the running
 * task's listener.
 */
package app.feed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.Stack;

import tasks.CardEvents;

public class TaskFragment extends BaseFragment implements  CardEvents.TaskHost {


    class PendingTask{
        Bundle arguments;
        CardEvents task;
    }

    /**
     * The task currently running; null between tasks.
     */
    protected CardEvents<Bundle> task;
    protected boolean running = false;
    protected CardEvents.CardEventListener listener;
    protected Stack<PendingTask> pendingTasks = new Stack<>();

    public TaskFragment() {

        Log.d("mymy taskfragment create", "yo");

    }

    public void executeTask(Bundle arguments, CardEvents<Bundle> task) {

        if (!running) {
            this.task = task;
            this.task.setTaskHost(this);
            running = true;

            try {
                // Running a task object a second time throws IllegalStateException; in that case
                // the slot is freed and the next queued task is started.
                this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arguments);
            } catch (IllegalStateException e) {
                e.printStackTrace();

                runNextTask();
            }
        } else {
            PendingTask pt = new PendingTask();
            pt.arguments = arguments;
            pt.task = task;

            pendingTasks.push(pt);

            Log.d("push", "yoy");
        }


    }

    public  void runNextTask() {
        this.running = false;
        this.task = null;

        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()) {

                PendingTask pt = pendingTasks.pop();
                executeTask(pt.arguments, pt.task);
            } else {
                if (listener != null) {
                    listener.onAllFinished();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CardEventListener, or this cast throws
        // ClassCastException.
        listener = (CardEvents.CardEventListener) activity;

        if (task != null) {
            task.attachListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its task and queue across recreation, and onCreate runs only
        // once, so running is reset only at first creation.
        setRetainInstance(true);
        running = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The next onAttach hands the new activity to this fragment and to any task still running.
        listener = null;
        if (task != null) {
            task.detachListener();
        }

    }


}
