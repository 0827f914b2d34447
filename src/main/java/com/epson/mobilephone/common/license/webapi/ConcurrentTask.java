/*
 * Wraps doInBackground in a FutureTask and starts a new thread for every execute call, so calls
 * run concurrently. Anything doInBackground throws comes back as an ExecutionException from
 * Future.get.
 */
package com.epson.mobilephone.common.license.webapi;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on a thread of its own; the caller waits for the result through the Future.
 */
public abstract class ConcurrentTask<Params, Progress, Result> {

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final Future<Result> execute(Params... params) {
        FutureTask<Result> task = new FutureTask<>(() -> doInBackground(params));
        new Thread(task).start();
        return task;
    }
}
