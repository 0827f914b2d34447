/*
 * Runs a background check that the printer is reachable and that a card storage can be opened,
 * reporting through MemcardCheckCallback. doInBackground first reads the printer status through
 * EscprLibPrinter, then opens CifsAccess and loops on checkStorage. When the storage reports error
 * -1205 it asks the callback for credentials and blocks on a SynchronousQueue until setAuthData
 * hands in an item, then tries again. The outcome is the checkStorage result plus mErrorCode,
 * delivered in onPostExecute, or a cancel code delivered in onCancelled.
 */
package com.epson.memcardacc;

import android.content.Context;

import epson.common.RxAsynctask;

import java.util.concurrent.SynchronousQueue;

public class MemcardCheckTask extends RxAsynctask<Void, Void, Integer> {
    public final static int NO_ERROR = 0;
    public final static int ERROR_MEM_CARD_NOT_FOUND = 1;
    public final static int ERROR_PRINTER_CONNECTION = 2;
    public final static int ERROR_PRINTER_BUSY = 3;
    public final static int ERROR_PRINTER_ERROR = 4;
    public final static int ERROR_CODE_CANCEL = 5;
    /**
     * Sent only from onCancelled, when activityOnPauseCancel started the cancel.
     */
    public final static int ERROR_CODE_ACTIVITY_ON_PAUSE_CANCEL = 6;

    Context mContext;
    protected boolean mActivityOnPauseCancel = false;
    protected MemcardCheckTask() {
    }
    public MemcardCheckTask(
            Context context, MemcardCheckCallback callback, int cifsStorageSetType) {
        mQueue = new SynchronousQueue<MyQueueData>();
        // Keeps the application context so the task does not hold the activity while it runs.
        mContext = context.getApplicationContext();
        mCallback = callback;
        mCifsStorageSetType = cifsStorageSetType;
    }
    MemcardCheckCallback mCallback;
    int mCifsStorageSetType;
    /**
     * Set by doInBackground and read by onPostExecute; it stays 0 (NO_ERROR) when checkStorage
     * succeeds.
     */
    int mErrorCode;

    /**
     * A SynchronousQueue has no capacity: take() in doInBackground waits until an offer from
     * setAuthData meets it, and offer fails unless a taker is already waiting.
     */
    private SynchronousQueue<MyQueueData> mQueue;

    @Override
    protected Integer doInBackground(Void... params) {
        if(isCancelled()){
            mErrorCode = ERROR_CODE_CANCEL;
            return 0;
        }
        // Printer status is checked first, so no card access is tried against an unreachable or
        // busy printer; 60 is passed as the power-save time.
        mErrorCode = checkEscprLib(mContext, 60); // 60強制設定
        if(mErrorCode != 0){
            return 0;
        }

        CifsAccess cifsAccess = getCifsAccessInstance();
        int result = 0;
        try {
            if(isCancelled()){
                mErrorCode = ERROR_CODE_CANCEL;
                return 0;
            }

            result = cifsAccess.initDefault(mContext, mCifsStorageSetType);
            // A 0 from initDefault leads to free() and one more attempt; if that also gives 0, the
            // task ends with result 0.
            if(result == 0){
                cifsAccess.free();
                do{
                    result = cifsAccess.initDefault(mContext, mCifsStorageSetType);
                    if(result == 0){
                        return 0;
                    }
                }while(false);
            }
            // Tells the callback whether this is the first credentials prompt, so later prompts
            // are flagged as repeats.
            boolean first = true;
            do{
                if(isCancelled()){
                    mErrorCode = ERROR_CODE_CANCEL;
                    return 0;
                }
                result = cifsAccess.checkStorage();
                // A non-zero checkStorage result ends the loop and becomes the task result.
                if(result != 0){
                    break;
                }
                // 認証が必要なエラー以外
                if(cifsAccess.getErrorCode() != -1205){
                    mErrorCode = ERROR_MEM_CARD_NOT_FOUND;
                    return 0;
                }
                if(isCancelled()){
                    mErrorCode = ERROR_CODE_CANCEL;
                    return 0;
                }

                // Called from the background thread; the callback must call setAuthData, or take()
                // waits until the thread is interrupted.
                mCallback.onAuthInfoRequired(this, first);
                first = false;
                try {
                    MyQueueData myQueueData = mQueue.take();
                }catch (InterruptedException e) {
                    // An interrupt while waiting is reported as ERROR_CODE_CANCEL.
                    mErrorCode = ERROR_CODE_CANCEL;
                    return 0;
                }
            }while(true);
        }finally{
            // free runs on every exit from the try block, including the early returns.
            cifsAccess.free();
        }
        return result;
    }

    protected CifsAccess getCifsAccessInstance() {
        return CifsAccess.getInstance();
    }

    @Override
    protected void onPreExecute() {
        mCallback.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result) {
        mCallback.onMemcardCheckEnd(result, mErrorCode);
    }

    /**
     * The result is passed as null; the error code tells an activity-pause cancel apart from other
     * cancels.
     */
    @Override
    protected void onCancelled() {
        int errorCode;
        if(mActivityOnPauseCancel){
            errorCode = ERROR_CODE_ACTIVITY_ON_PAUSE_CANCEL;
        } else {
            errorCode = ERROR_CODE_CANCEL;
        }
        mCallback.onMemcardCheckEnd(null, errorCode);
    }

    public void activityOnPauseCancel(){
        // The flag is set before cancel so that onCancelled picks
        // ERROR_CODE_ACTIVITY_ON_PAUSE_CANCEL.
        mActivityOnPauseCancel = true;
        cancel(true);
    }



    static class MyQueueData {
        public SmbAuthInfo mSmbAuthInfo;
        public final static int TYPE_CANCEL = 1;
        public final static int TYPE_AUTH_DATA = 2;
        public int mDataType;
        static public MyQueueData getCancelData(){
            return new MyQueueData(TYPE_CANCEL);
        }
        public MyQueueData(int type) {
            mDataType = type;
        }
        public boolean isCancel() {
            return mDataType == TYPE_CANCEL;
        }
    }

    public interface MemcardCheckCallback{
        void onPreExecute();
        void onAuthInfoRequired(MemcardCheckTask memcardCheckTask, boolean isFirstRequest);
        // resultがnullの場合にもerrorCodeは設定されている
        void onMemcardCheckEnd(Integer result, int errorCode);
    }


    /**
     * An offer succeeds only while doInBackground is blocked in take(); this makes 5 attempts with
     * 300 ms sleeps between them, about 1.2 s in all, and then gives up silently.
     */
    public void setAuthData(String name, String password) {
        int errorCount = 0;
        try{
            while(true) {
                if(mQueue.offer(new MyQueueData(MyQueueData.TYPE_AUTH_DATA))) {
                    break;
                }
                if(errorCount >= 4){
                    break;
                }
                errorCount++;
                Thread.sleep(300);
            }
        }catch(Exception ignored){
        }
    }

    /**
     * An init failure maps to ERROR_PRINTER_CONNECTION; the printer is released right after its
     * status is read, only status 0 or 4 counts as ready, and any other value gives
     * ERROR_PRINTER_BUSY.
     */
    protected int checkEscprLib(Context context, int power_savemode_time) {
        EscprLibPrinter escprLibPrinter = newEscprLibPrinter();
        boolean stageMode = true;
        int result = escprLibPrinter.init(context, power_savemode_time,  stageMode);
        if(result != 0){
            return ERROR_PRINTER_CONNECTION;
        }

        int deviceStatus = escprLibPrinter.getStatus();
        escprLibPrinter.release();
        do{
            if(deviceStatus == 0){
                break;
            }
            if(deviceStatus == 4){
                break;
            }
            return ERROR_PRINTER_BUSY;
        }while(false);
        return NO_ERROR;
    }

    /**
     * Protected factory so that a subclass can supply its own printer object.
     */
    protected EscprLibPrinter newEscprLibPrinter() {
        return new EscprLibPrinter();
    }

}
