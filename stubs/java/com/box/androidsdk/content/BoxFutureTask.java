package com.box.androidsdk.content;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Stand-in for the Box Android SDK (not served): a request running in the background. */
public class BoxFutureTask<E> extends FutureTask<E> {
    public BoxFutureTask(Callable<E> callable) {
        super(callable);
    }
}
