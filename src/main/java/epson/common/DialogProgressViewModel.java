/*
 * Serialises show and dismiss requests for DialogProgress dialogs through a queue, so they run one
 * at a time on the main thread in request order. doShow and doDismiss may be called from any
 * thread: each enqueues a [tag, command] pair and posts the queue to a LiveData. The observer
 * registered by initDialogViewModel takes one pair per notification and posts again while it took
 * something, so the queue drains item by item even when several posts collapse into one. Nothing
 * is processed until initDialogViewModel has been called and the activity is active.
 */
package epson.common;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.Deque;

public class DialogProgressViewModel extends ViewModel {
    public static final String DO_SHOW = "do_show";
    public static final String DO_DISMISS = "do_dismiss";

    private final MutableLiveData<Deque<String[]>> mJob = new MutableLiveData<>();
    /**
     * A concurrent deque lets producers on other threads and the main-thread consumer share it;
     * the LiveData only carries this same reference as a wake-up signal.
     */
    private final Deque<String[]> mQueue = new ConcurrentLinkedDeque<>();
    private showDialogCallback mShowDialogActivity;

    public void doShow(String tag){
        String[] data = {tag, DO_SHOW};
        mQueue.offer(data);
        mJob.postValue(mQueue);
    }

    public void doDismiss(String tag){
        String[] data = {tag, DO_DISMISS};
        mQueue.offer(data);
        mJob.postValue(mQueue);
    }


    public MutableLiveData<Deque<String[]>> getDialogJob(){
        return mJob;
    }

    public String[] checkQueue(){
        String[] data = mQueue.poll();
        if(data != null){
            // Posting again after a successful poll triggers another observer run for the next
            // item; once the queue is empty, poll returns null and the chain stops.
            mJob.postValue(mQueue);
        }
        return data;
    }

    public void initDialogViewModel(FragmentActivity activity){
        getDialogJob().observe(activity, stringDeque -> {
            String[] data = checkQueue();
            if(data != null) {
                String tag = data[0];
                String doCommandName = data[1];

                if(doCommandName.equals(DO_SHOW)){
                    // The activity must implement showDialogCallback to supply the dialog; if it
                    // does not, or returns null, the show request is dropped.
                    try {
                        mShowDialogActivity = (showDialogCallback) activity;
                    } catch (ClassCastException e) {
                        mShowDialogActivity = null;
                    }
                    if(mShowDialogActivity != null) {
                        DialogProgress dialog = mShowDialogActivity.onReadyShowDialog(tag);
                        if (dialog != null) {
                            // Shown dialogs ignore back press and outside touches, so they close
                            // only through a dismiss request or a button.
                            dialog.setCancelable(false);
                            dialog.show(activity.getSupportFragmentManager(), tag);
                        }
                    }
                }
                if(doCommandName.equals(DO_DISMISS)){
                    DialogProgress dialog;
                    // Flushes pending fragment transactions so that a dialog added just before can
                    // be found by its tag.
                    activity.getSupportFragmentManager().executePendingTransactions();
                    dialog = (DialogProgress) activity.getSupportFragmentManager().findFragmentByTag(tag);
                    if (dialog != null) {
                        Dialog dg = dialog.getDialog();
                        if (dg != null && dg.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    public interface showDialogCallback{
        DialogProgress onReadyShowDialog(String tag);
    }
}
