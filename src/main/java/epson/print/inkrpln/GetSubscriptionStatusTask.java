/*
 * Asks InkReplnHelper in the background whether a subscription exists and reports the answer to a
 * replaceable Callback, calling onStart before the work begins. A static mIsRunning flag, shared
 * by every instance, marks a query in progress. The flag is set in doInBackground and cleared
 * after the result is delivered.
 */
package epson.print.inkrpln;

import com.epson.mobilephone.common.EpLog;

import epson.common.RxAsynctask;
import epson.print.Util.EPLog;

public class GetSubscriptionStatusTask extends RxAsynctask<Void, Void, Boolean> {
    private static final String LOG_TAG = "GetSubscriptionStatusTask";
    Callback mTaskCallback;
    /**
     * Static, so it reflects whichever task of this class last changed it, not a particular
     * instance.
     */
    static boolean mIsRunning;

    public GetSubscriptionStatusTask(Callback callback) {
        mTaskCallback = callback;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mTaskCallback.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A task cancelled before it starts returns FALSE without touching the flag.
        if (isCancelled()){
            return Boolean.FALSE;
        }
        mIsRunning = true;
        try {
            return InkReplnHelper.isSubscription();
        } finally {
            // onPostExecute is not called for a cancelled task, so clear the flag here.
            if (isCancelled()) {
                mIsRunning = false;
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        EPLog.d(LOG_TAG, "GetSubscriptionStatusTask onPostExecute");
        EPLog.d(LOG_TAG, "isSubscription = " + result);
        mTaskCallback.onGetSubsTaskFinished(result);
        // After the callback, closeTask cancels this already finished task; the running flag is
        // cleared last.
        closeTask();
        mIsRunning = false;
    }

    public boolean closeTask (){
        EPLog.d(LOG_TAG, "Subscription cancelTask OUT");
        return cancel(true);
    }

    public void replaceCallback(Callback callback){
        mTaskCallback = callback;
    }

    /**
     * The task argument is only checked for null; the answer comes from the shared static flag.
     */
    public static boolean isIsRunning(GetSubscriptionStatusTask task) {
        if(task != null) {
            EpLog.d("check subscription", "isIsRunning = " + mIsRunning);
            return mIsRunning;
        }
        return false;
    }

    public static void closeTask(GetSubscriptionStatusTask task) {
        if(task != null) {
            EpLog.d("check subscription", "closeTask = true");
            task.closeTask();
        }
    }

    public interface Callback{
        void onStart();
        void onGetSubsTaskFinished(boolean isSubscription);
    }
}
