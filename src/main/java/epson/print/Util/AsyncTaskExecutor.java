/*
 * Subclasses call executeOnExecutor(params) to start on the shared thread pool instead of
 * execute()'s serial queue.
 */
package epson.print.Util;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so that several tasks run side by side.
 */
public abstract class AsyncTaskExecutor<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final void executeOnExecutor(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
