/*
 * A base for background tasks that report to a listener. Subclasses write only doInBackground, and
 * the main-thread callbacks forward to whichever listener is attached at that moment. A screen can
 * detach and later attach a new listener, and an optional TaskHost is told after every finish or
 * cancel, so queued tasks run one after another.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Background task whose progress and result go to a CardEventListener. When a TaskHost runs it,
 * the host is told once the task ends so it can start the next one.
 */
public abstract class CardEvents<Params> extends AsyncTask<Params, Bundle, Object> {

    public interface CardEventListener<T> {
        void onPreExecute();
        void onProgressUpdate(Bundle values);
        void onPostExecute(T result);
        void onAttatchAgain();
        void onCancelled();
        void onAllFinished();
    }

    public interface TaskHost {
        void runNextTask();
    }

    protected final Context context;
    /**
     * This field is not final because attach and detach swap it. Every callback checks it for
     * null, so events that arrive while no listener is attached are dropped.
     */
    protected CardEventListener listener;
    private TaskHost taskHost;

    public CardEvents(Context context, CardEventListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void setTaskHost(TaskHost taskHost) {
        this.taskHost = taskHost;
    }

    public void attachListener(CardEventListener listener) {
        this.listener = listener;
        // onAttatchAgain runs right after the swap, on the caller's thread, so the new listener
        // can restore its state for a task still running.
        listener.onAttatchAgain();
    }

    public void detachListener() {
        this.listener = null;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        if (listener != null) {
            // Only the first bundle of each publishProgress call is passed on.
            listener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onPostExecute(result);
        }
        if (taskHost != null) {
            // The host is told after the listener, so the next task starts only once this result
            // has been handled.
            taskHost.runNextTask();
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
        if (taskHost != null) {
            // A cancelled task also advances the queue, so one cancel does not stall the tasks
            // behind it.
            taskHost.runNextTask();
        }
    }
}
