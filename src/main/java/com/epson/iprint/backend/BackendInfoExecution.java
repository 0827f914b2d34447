/*
 * Downloads backend information once for each parameter set, strictly one after another. Each next
 * download is started from the previous download's callback, and indexParam and tempInfo are
 * shared across the chain. Each successful response is parsed and filtered for the target screen,
 * and the kept items are added to tempInfo. After the last download, the callback is called once:
 * onNewNotification if any items were kept, and otherwise onEmptyNotification or onFailed,
 * depending on whether the last response succeeded.
 */
package com.epson.iprint.backend;

import com.epson.mobilephone.common.EpLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * A class makes it possible to handle backend operations in the UI layer.
 * <p>
 * Communication supports serial transmission and callback results.
 */
public class BackendInfoExecution {

    public enum InfoScreen {
        HOME, ANNOUNCEMENT
    }
    private final InfoScreen mScreen;

    public interface IBackendInfoCallback {
        void onNewNotification(ArrayList<BackendServerData.BackendInfoData> tempInfo);
        void onEmptyNotification();
        void onFailed();
    }
    private final IBackendInfoCallback mCallback;

    /**
     * Collects the kept items from every download in the chain. The same list object is handed to
     * onNewNotification.
     */
    private final ArrayList<BackendServerData.BackendInfoData> tempInfo = new ArrayList<>();
    private final ArrayList<BackendInfoParam> mParams = new ArrayList<>();
    /**
     * Index of the next parameter set to download. The callback increments it before it checks for
     * more work.
     */
    private int indexParam = 0;

    /**
     * Constructor.
     *
     * @param backendInfoParams an array of {@link BackendInfoParam}.
     * @param screen Information Screen Status.
     * @param callback Handling of the results of processing in the UI layer.
     */
    public BackendInfoExecution(ArrayList<BackendInfoParam> backendInfoParams,final InfoScreen screen, IBackendInfoCallback callback) {
        mScreen = screen;
        mCallback = callback;
        mParams.addAll(backendInfoParams);
        tempInfo.clear();
    }

    /**
     * Executing Backend Notification Downloads.
     */
    public void execute() {
        // Meant to be called once. Later downloads start only from inside this callback, so at
        // most one request runs at a time.
        BackendInfoDlTask task = new BackendInfoDlTask(mParams.get(indexParam), data -> {
            indexParam++;
            // A failed download is skipped and the chain goes on. For example, with two parameter
            // sets where the first succeeds with no items and the second fails, tempInfo is empty
            // and onFailed is called.
            if ( (data == null) || (data.mJsonText == null) || (data.mHttpResponseCode != HttpURLConnection.HTTP_OK) ) {
                EpLog.d("Notification HttpResponseCode = " + ( (data != null) ? data.mHttpResponseCode : 0 ));
                if (indexParam < mParams.size()) {
                    execute();
                } else if (!tempInfo.isEmpty()) {
                    mCallback.onNewNotification(tempInfo);
                } else {
                    mCallback.onFailed();
                }
                return;
            }
            ArrayList<BackendServerData.BackendInfoData> backendInfoDataList = BackendJsonParser.parseInformation(data.mJsonText);
            ArrayList<BackendServerData.BackendInfoData> bufferData = new ArrayList<>();
            if ( (backendInfoDataList != null) && (backendInfoDataList.size() > 0) ) {
                for (int i = 0; i < backendInfoDataList.size(); i++) {
                    // Information type "2" is a forced web view, shown only on the home screen.
                    if (mScreen == InfoScreen.HOME) {
                        String contentsId = BackendSharedPreferences.load(backendInfoDataList.get(i).contentsId);
                        // On the home screen a type "2" item is always kept. Other items are kept
                        // unless their contentsId was saved as "neverShow".
                        if ( (backendInfoDataList.get(i).informationType.equals("2")) || (contentsId == null) || (!(contentsId.equals("neverShow"))) ) {
                            bufferData.add(backendInfoDataList.get(i));
                        }
                    } else {
                        // On the announcement screen, forced type "2" items are always left out.
                        if (!backendInfoDataList.get(i).informationType.equals("2")) {
                            bufferData.add(backendInfoDataList.get(i));
                        }
                    }

                    // Information type "3" is first boot content.
                    if (backendInfoDataList.get(i).informationType.equals("3")) {
                        // Saved for every type "3" item, whether or not the filter above kept it.
                        BackendSharedPreferences.save("backend.app.version.code.key", "7.15.0");
                    }
                }
            }
            tempInfo.addAll(bufferData);

            // Finishing after a successful last download calls onEmptyNotification rather than
            // onFailed when no items were kept.
            if (indexParam < mParams.size()) {
                execute();
            } else {
                if (tempInfo.size() > 0) {
                    mCallback.onNewNotification(tempInfo);
                } else {
                    mCallback.onEmptyNotification();
                }
            }
        });
        task.execute();
    }
}
