/*
 * Defines the calls between the Drive download screen and GoogleDownloadPresenter: View is what
 * the presenter asks the screen to show, and UserActionListener is what the screen reports.
 */
package com.epson.iprint.storage.gdrivev3;

import java.util.ArrayList;

public interface GoogleDownloadContract {
    /**
     * Values passed to View.changeSignInOutButton to choose the button for the current sign-in
     * state.
     */
    int BUTTON_FOR_SIGN_OUT_STATUS = 0;
    int BUTTON_FOR_SIGN_IN_STATUS = 1;

    interface View {
        void setSignInButtonEnabled(boolean enabled);

        void showOfflineErrorDialog();

        void changeSignInOutButton(int status);

        void listFiles(ArrayList<OnlineFile> onlineFileList);

        void clearListItems();

        void showSignInFailDialog();

        void showProgress();

        void dismissProgress();

        void showDownloadProgress();

        void startPreviewActivity(String downloadTmpFilename);

        void showDownloadErrorDialog();

        /**
         * Gives the presenter the activity it needs for network checks, sign-in and downloads.
         */
        ActivityWrapper getActivityWrapper();

        void finishActivity();
    }

    interface UserActionListener {
        void initView();

        void activityOnResume();

        void signInOrDisconnectClicked();

        void startListTask(OnlineFile selectedFile);

        void itemSelected(OnlineFile onlineFile);

        void backKeyPressed();

        void cancelDownload();

        /**
         * True while a file download is in progress.
         */
        boolean isDownloading();
    }
}
