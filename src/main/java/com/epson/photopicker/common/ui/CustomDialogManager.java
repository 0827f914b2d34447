/*
 * Queues show and dismiss requests for CustomDialog by tag and carries them out on the activity's
 * main thread through a LiveData observer. The ViewModel is scoped to the activity, so the queue
 * survives recreation, but initDialog must be called from each new activity instance to attach the
 * observer. The observer takes one job per dispatch and posts again whenever it removed one, which
 * drains the queue.
 */
package com.epson.photopicker.common.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayDeque;
import java.util.Deque;

public class CustomDialogManager extends ViewModel {
    private static final String DO_SHOW = "do_show";
    private static final String DO_DISMISS = "do_dismiss";
    /**
     * The value is always the same deque; it only triggers the observer. postValue merges posts
     * made before a dispatch into one, which is why checkQueue posts again.
     */
    private final MutableLiveData<Deque<String[]>> mJob = new MutableLiveData<>();
    private final Deque<String[]> mQueue = new ArrayDeque<>();

    public static CustomDialogManager initDialog(FragmentActivity fragmentActivity){
        CustomDialogManager customDialogManager = new ViewModelProvider(fragmentActivity).get(CustomDialogManager.class);
        customDialogManager.observeDialog(fragmentActivity);
        return customDialogManager;
    }

    public void showDialog(String showTag){
        // Each job is a pair of tag and action.
        String[] jobInfo = {showTag, DO_SHOW};
        mQueue.offer(jobInfo);
        mJob.postValue(mQueue);
    }

    public void dismissDialog(String dismissTag){
        String[] jobInfo = {dismissTag, DO_DISMISS};
        mQueue.offer(jobInfo);
        mJob.postValue(mQueue);
    }

    private MutableLiveData<Deque<String[]>> getDialogJob() {
        return mJob;
    }

    /**
     * poll returns null on an empty queue, which ends the chain. Three shows queued before a
     * dispatch run over three observer calls, and a fourth call finds the queue empty.
     */
    private String[] checkQueue() {
        String[] jobInfo = mQueue.poll();
        if (jobInfo != null){
            mJob.postValue(mQueue);
        }
        return jobInfo;
    }

    private void observeDialog(FragmentActivity activity){
        Observer<Deque<String[]>> nextJob = queue -> {
            String[] job = checkQueue();
            if (job != null){
                String tag = job[0];
                String jobTag = job[1];

                if (jobTag.equals(DO_SHOW)){
                    CustomDialog customDialog = new CustomDialog();
                    // A new fragment asks the activity's DialogCallback for its contents; making
                    // it non-cancelable stops back presses and outside taps from cancelling it.
                    customDialog.setCancelable(false);
                    customDialog.show(activity.getSupportFragmentManager(), tag);
                }

                if (jobTag.equals(DO_DISMISS)){
                    CustomDialog.dismissDialogFragment(activity.getSupportFragmentManager(), tag);
                }
            }
        };
        getDialogJob().observe(activity, nextJob);
    }
}
