/*
 * Imitates the AsyncTask lifecycle on RxJava. execute runs onPreExecute on the calling thread,
 * then doInBackground on the io scheduler, and delivers the wrapped result to onPostExecute on the
 * main thread through a DisposableObserver. One observable and one observer exist per instance;
 * they are rebuilt after an error, and the observer is also rebuilt after an interrupting cancel.
 * mStatus, interrupt and isCancel are shared by the background callable, the observer callbacks
 * and cancel. publishProgress schedules onProgressUpdate on the main thread.
 */
package epson.common;

import epson.print.Util.EPLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class RxAsynctask<Params, Progress, Result> {

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that onPostExecute has finished, or that doInBackground threw.
         */
        FINISHED,
    }

    /**
     * Public and written from two threads: the io thread sets RUNNING, and the main thread sets
     * the other values.
     */
    public Status mStatus  = Status.PENDING;

    boolean isError = false;
    /**
     * These field initialisers run before any subclass constructor. The callable reads params only
     * when subscribed, so execute must store params before subscribing.
     */
    public Observable<RxBackgroundResultEncapsulator> observable = getObservable();
    public DisposableObserver<RxBackgroundResultEncapsulator> observer = getObserver();

    boolean isCancel = false;

    public Status getStatus() {
        return mStatus;
    }


    protected void onPreExecute() {}

    private Observable<RxBackgroundResultEncapsulator> getObservable() {
        // When interrupt is already set, doInBackground is skipped and a null result is emitted;
        // onNext also sees interrupt and drops it.
        return Observable.fromCallable(() -> {
                if(interrupt){
                    EPLog.d("RxAsynctask", "diInBackground" + " cancelled");
                    return new RxBackgroundResultEncapsulator(null);
                }
                EPLog.d("RxAsynctask", "diInBackground()" + params);
                // Set only when the work actually starts, so a task interrupted before this point
                // never reports RUNNING.
                mStatus = Status.RUNNING;
                return new RxBackgroundResultEncapsulator(doInBackground(params));
            }
        );
    }

    /**
     * Called from cancel()
     */
    protected void onCancelled() {}

    private DisposableObserver<RxBackgroundResultEncapsulator> getObserver() {
        return new DisposableObserver<RxBackgroundResultEncapsulator>() {
            @Override
            public void onNext(RxBackgroundResultEncapsulator rxBackgroundResultEncapsulator) {
                // The status is reset first, so an interrupted delivery ends in PENDING; only an
                // uninterrupted one reaches FINISHED and calls onPostExecute with the unchecked
                // cast result.
                mStatus = Status.PENDING;
                if(!interrupt) {
                    mStatus = Status.FINISHED;
                    EPLog.d("RxAsynctask", "onNext() interrupt"  + mStatus + interrupt);
                    onPostExecute((Result) rxBackgroundResultEncapsulator.result);
                }else {
                    EPLog.d("RxAsynctask", "onNext()" + mStatus);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Must be set before onComplete runs, so that onComplete takes the branch that
                // disposes and rebuilds the observer and observable for a later execute.
                isError = true;
                onComplete();
                // As with AsyncTask, a task whose doInBackground threw ends cancelled: it leaves
                // RUNNING and onCancelled runs in place of onPostExecute, so callers stop waiting.
                mStatus = Status.FINISHED;
                // With false, this only sets isCancel and calls onCancelled; mStatus stays
                // FINISHED and nothing more is disposed.
                cancel(false);
                try {
                    EPLog.d("RxAsynctask", "onError()" + " + throw error");
                    // Rethrown only to reach the catch and print the stack trace. The error itself
                    // is not passed to the caller.
                    throw e;
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                // On normal completion nothing is rebuilt or disposed; the current observer and
                // observable stay in place.
                if(!isError){
                    EPLog.d("RxAsynctask", "onCompleter()" + " + error");
                    return;
                }
                // After an error the next execute subscribes a fresh observer to a fresh
                // observable.
                dispose();
                observer = getObserver();
                observable = getObservable();
            }
        };
    }

    private boolean interrupt = false;

    protected abstract Result doInBackground(Params... params);

    Params[] params;

    /**
     * Both cancel flags are cleared first, so a task cancelled earlier can run again. params is
     * stored before subscribing because the callable reads it on the io thread.
     */
    public RxAsynctask<Params, Progress, Result> execute(Params... params) {
        this.isCancel = false;
        this.interrupt = false;
        onPreExecute();
        this.params = params;
        this.observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer);
        EPLog.d("RxAsynctask", "execute()");
        return this;
    }

    protected void onPostExecute(Result result){}

    /**
     * With true, the current observer is disposed so a pending result is never delivered, and a
     * new one is prepared for the next execute. With false, only the flags change, so
     * onPostExecute still runs and must check isCancelled. The method always returns true.
     */
    public boolean cancel(boolean interrupt) {
        this.isCancel = true;
        this.interrupt = interrupt;
        onCancelled();
        if(this.interrupt) {
            mStatus = Status.PENDING;
            observer.dispose();
            observer = getObserver();
        }
        EPLog.d("RxAsynctask", "cancel()" +  mStatus + isCancel + interrupt);
        return true;
    }
    public boolean isCancelled() {
        return isCancel;
    }


    /**
     * Subscribing on the main-thread scheduler makes onProgressUpdate run there even when this is
     * called from doInBackground; errors are only logged and printed.
     */
    public void publishProgress(Progress... values) {
        Completable.fromRunnable(
                () -> onProgressUpdate(values)
        )
        .subscribeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> {
                    try {
                        EPLog.d("RxAsynctask", "publishprogress()" + e.toString());
                        throw e;
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                }).subscribe();

    }

    protected void onProgressUpdate(Progress... values) {}


}
