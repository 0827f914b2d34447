/*
 * Holds, as LiveData starting at false, whether the store-review invitation should be shown.
 * setStoreReviewCount feeds successful task results to StoreReview and sets the value when the
 * count threshold is reached. setStartStoreEnd sets it back to false. Both use setValue, so they
 * must be called on the main thread.
 */
package com.epson.mobilephone.common;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * play storeのレビュー依頼ダイアログの表示有無をViewModelにも保持するようにしています。<br>
 *
 */
public class ReviewInvitationViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> mShowStoreInvitation;
    private StoreReview mStoreReview;

    public ReviewInvitationViewModel(Application application) {
        super(application);
        mShowStoreInvitation = new MutableLiveData<>();
        mStoreReview = new StoreReview();

        mShowStoreInvitation.setValue(false);
    }

    /**
     * Lets a different StoreReview replace the one built in the constructor; visible only within
     * the package.
     */
    void setStoreReviewObject(StoreReview storeReview) {
        mStoreReview = storeReview;
    }

    public MutableLiveData<Boolean> getShowInvitationLiveData() {
        return mShowStoreInvitation;
    }

    public void setStartStoreEnd() {
        mShowStoreInvitation.setValue(false);
    }

    public void setStoreReviewCount(int startTaskResult) {
        // Only result codes 4, 200 and 6 are counted. Any other code leaves both the stored count
        // and the LiveData unchanged.
        if (isTaskSuccess(startTaskResult)) {
            if (mStoreReview.checkStoreReviewCount(getApplication())) {
                // A result of 200 still advances the count. For example, if the second counted
                // result is 4 the value becomes true, but if it is 200 the value becomes false and
                // the threshold is used up.
                mShowStoreInvitation.setValue(startTaskResult != 200);
            }
        }
    }

    private boolean isTaskSuccess(final int startTaskResult) {
        return (startTaskResult == 4
                || startTaskResult == 200
                || startTaskResult == 6);
    }
}
