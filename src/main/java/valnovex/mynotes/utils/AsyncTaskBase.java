/*
 * Runs every task on one cached thread pool that all subclasses share. The main-thread Handler is
 * created before the work is handed off, so the result is always posted to the main looper
 * whatever thread called executeAsync. Nothing stops a task from running twice or offers
 * cancelling. If doInBackground throws, the exception stays on the pool thread and onPostExecute
 * never runs.
 */
package valnovex.mynotes.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask-style base: onPreExecute runs on the calling thread, doInBackground on a background
 * thread, then onPostExecute on the main thread.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
    /**
     * A cached pool makes threads as needed and reuses idle ones, so tasks run in parallel, not
     * one after another.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    @SafeVarargs
    public final void executeAsync(final Params... params) {
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }
}
