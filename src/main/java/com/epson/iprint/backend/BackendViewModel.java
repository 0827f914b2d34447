/*
 * Runs a backend notification request for a screen and exposes the outcome as one-shot LiveData
 * events. getBackendNotification clears tempInfo, shows progress and starts BackendInfoExecution.
 * Its callbacks hide progress, mark the request finished, and post NEW_NOTIFICATION,
 * EMPTY_NOTIFICATION or ERROR_NOTIFICATION. isActivityActive is set from outside and decides
 * whether new entries are announced at once or left pending.
 */
package com.epson.iprint.backend;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import epson.common.SingleEvent;

import java.util.ArrayList;

public class BackendViewModel extends ViewModel {
    private final MutableLiveData<SingleEvent<Integer>> _info = new MutableLiveData<>();
    public LiveData<SingleEvent<Integer>> info = _info;

    private final MutableLiveData<SingleEvent<Boolean>> _progressState = new MutableLiveData<>();
    public LiveData<SingleEvent<Boolean>> progressState = _progressState;

    /**
     * Holds the new entries from the latest request. It is cleared at the start of each request,
     * so entries from an earlier request are dropped.
     */
    public final ArrayList<BackendServerData.BackendInfoData> tempInfo = new ArrayList<>();

    public boolean isActivityActive;
    public boolean isBackendInfoFinish = false;
    public boolean isPendingStartActivity;

    public void getBackendNotification(ArrayList<BackendInfoParam> infoParams, BackendInfoExecution.InfoScreen InfoScreen) {
        tempInfo.clear();

        _progressState.setValue(new SingleEvent<>(true));

        new BackendInfoExecution(infoParams, InfoScreen, new BackendInfoExecution.IBackendInfoCallback() {
            @Override
            public void onNewNotification(ArrayList<BackendServerData.BackendInfoData> information) {
                isBackendInfoFinish = true;
                _progressState.setValue(new SingleEvent<>(false));
                tempInfo.addAll(information);
                // When the activity is inactive, no event is posted and isPendingStartActivity
                // records that tempInfo is waiting to be shown. Only new entries are deferred this
                // way; empty and failed results are posted regardless.
                isPendingStartActivity = !isActivityActive;

                if (isActivityActive) {
                    _info.setValue(new SingleEvent<>(BackendServerDataId.NEW_NOTIFICATION));
                }
            }

            @Override
            public void onEmptyNotification() {
                isBackendInfoFinish = true;
                _progressState.setValue(new SingleEvent<>(false));
                _info.setValue(new SingleEvent<>(BackendServerDataId.EMPTY_NOTIFICATION));
            }

            @Override
            public void onFailed() {
                isBackendInfoFinish = true;
                _progressState.setValue(new SingleEvent<>(false));
                _info.setValue(new SingleEvent<>(BackendServerDataId.ERROR_NOTIFICATION));
            }
        }).execute();
    }
}
