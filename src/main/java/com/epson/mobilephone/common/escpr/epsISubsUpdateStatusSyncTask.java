/*
 * Runs a two-step update request through EscprLib on one background thread and reports the status
 * code and the update result to a weakly held callback on the main thread. The worker starts the
 * update with epsISubsUpdateStatus. Only if that returns 0, it waits 6 seconds and polls
 * epsISubsGetUpdateResult up to 15 times, sleeping 6 seconds after each -3000 reply. setCancel
 * interrupts the worker, which changes the reported code to -30. isShutdown returns true before
 * execute() and after the worker has finished.
 */
package com.epson.mobilephone.common.escpr;

import android.os.Handler;
import android.os.Looper;

import com.epson.mobilephone.common.EpLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class epsISubsUpdateStatusSyncTask {
    /**
     * Held weakly so the task does not keep the callback alive; if it has been collected, the
     * result is only logged.
     */
    private final WeakReference<epsISubsUpdateStatusCallback> callback;
    /**
     * Passed straight to Thread.sleep, so each wait is 6000 ms.
     */
    private static final int INTERVAL_SEC = 6000;
    /**
     * Worst case is one initial wait plus 15 polls that each sleep, 16 × 6 s = 96 s, and the
     * reported code is then -3000.
     */
    private static final int LOOP_MAX = 15;
    private EscprLib mEscprLib;
    private ExecutorService executorService;
    private Future<?> future;

    public epsISubsUpdateStatusSyncTask(epsISubsUpdateStatusCallback callback) {
        this.callback = new WeakReference<> (callback);
    }

    void setCancel() {
        if(future != null) {
            future.cancel(true);
        }
    }

    boolean isShutdown() {
        if(executorService != null) {
            EpLog.d("isShutdown = " + executorService.isShutdown());
            return executorService.isShutdown();
        }
        return true;
    }

    /**
     * Each call creates its own executor and stores the Future that setCancel uses.
     */
    void execute() {
        // オリジナルスレッドでの実行
        executorService = Executors.newSingleThreadExecutor();
        future = executorService.submit(new SyncRunnable());
    }


    private void onPreExecute() {
        mEscprLib = EscprLib.getInstance();
    }

    private int[] doInBackground() {
        int eps_err_code = -1;
        // Out-parameter filled by epsISubsGetUpdateResult; it keeps its initial value when the
        // first call fails and no poll happens.
        int resultVal[] = {3};

        try {
            EpLog.i(" epsISubsUpdateStatus call");

            eps_err_code = mEscprLib.epsISubsUpdateStatus();
            EpLog.i(" eps_err_code =  " + eps_err_code);

            // 成功の場合のみ、取得処理に進む
            if (eps_err_code == 0) {

                // 初回取得の前に待機する
                Thread.sleep(INTERVAL_SEC);

                for (int i = 0; i < LOOP_MAX; i++) {

                    // 取得処理
                    EpLog.i(" epsISubsGetUpdateResult call : " + (i + 1) );

                    eps_err_code = mEscprLib.epsISubsGetUpdateResult(resultVal);

                    EpLog.i(" eps_err_code =  " + eps_err_code + " : resultVal = " + resultVal[0]);

                    // -3000: 更新中
                    if (eps_err_code == -3000) {
                        // 次のスレッド処理を行う。
                        EpLog.i("sleep");
                        Thread.sleep(INTERVAL_SEC);
                    } else {
                        // 更新終了
                        EpLog.i("break!");
                        break;
                    }
                }
            }

        } catch (InterruptedException e) {
            EpLog.e(" InterruptedException ");
            // Overrides whatever code the library returned, so a cancelled run always reports -30.
            eps_err_code = -30;

        }

        // 戻り値２つあるので、配列化
        // 1：eps関数の戻り値 2：ファイン処理から取得した更新結果
        return new int[] {eps_err_code ,resultVal[0]};
    }

    private void onPostExecute(int[] result) {
        if (callback.get() != null) {
            // The two results are each wrapped in a one-element array before being passed to the
            // callback.
            callback.get().onISubsTaskFinished(new int[] {result[0]}, new int[] {result[1]});
        } else {
            EpLog.e("The callback func is null.");
        }
    }

    private class SyncRunnable implements Runnable {
        private int[] result = {0,0};
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // Fetches the EscprLib singleton on the worker before doInBackground uses it.
            onPreExecute();
            result = doInBackground();
            handler.post(() -> onPostExecute(result));

            // Shuts down the executor after the result has been posted, so isShutdown reports true
            // from then on.
            executorService.shutdownNow();
        }
    }
}
