/*
 * Drives the Drive download screen. On resume it checks the network, Play Services and a saved
 * sign-in, and once signed in lists the first folder; tapping a folder lists it, tapping a file
 * downloads it and opens a preview, and back goes to the parent folder or closes the screen. The
 * view is held weakly and each entry point stops when it is gone. onTaskStart and onTaskEnd
 * bracket each list or download, showing progress, disabling the sign-in button and setting
 * mTaskRunning, which keeps onResume from interfering.
 */
package com.epson.iprint.storage.gdrivev3;

import com.epson.iprint.storage.Network;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GoogleDownloadPresenter implements GoogleDownloadContract.UserActionListener,
        IprintGoogleSignIn.SignInListener, DriveListTask.ListTaskCompleteListener,
        DownloadTask.DownloadCompleteListener, PlayServiceDialogManager.SingInCancelNotifier {
    /**
     * Weak so the presenter does not keep a destroyed activity alive; every callback fetches it
     * and returns on null.
     */
    private final WeakReference<GoogleDownloadContract.View> mDownloadViewReference;
    private final IprintGoogleSignIn mIprintGoogleSignIn;
    private final DownloaderWrapper mGoogleDownloader;
    /**
     * Chooses between disconnecting and signing in when the button is clicked, and which button is
     * shown; after construction it changes only through changeSignInStatus.
     */
    private SignInState mSignInStatus;
    private final PlayServiceDialogManager mPlayServiceDialogManager;
    /**
     * Becomes true once any list task starts, so later resumes do not list the first folder again.
     */
    private boolean mStartListDone;
    /**
     * RUNNING from onTaskStart to onTaskEnd; activityOnResume does nothing while it is RUNNING.
     */
    private TaskState mTaskRunning;
    /**
     * True from a file tap until onDownloadComplete; reported by isDownloading.
     */
    private boolean mIsDownloading = false;
    private final Network mMisc;

    public GoogleDownloadPresenter(IprintGoogleSignIn iprintGoogleSignIn, PlayServiceDialogManager playServiceDialogManager,
                                   DownloaderWrapper googleDownloader, Network misc, GoogleDownloadContract.View downloadView) {
        mIprintGoogleSignIn = iprintGoogleSignIn;
        mPlayServiceDialogManager = playServiceDialogManager;
        mGoogleDownloader = googleDownloader;
        mMisc = misc;
        mDownloadViewReference = new WeakReference<>(downloadView);
        mSignInStatus = SignInState.SIGN_OUT;
        mStartListDone = false;
        mTaskRunning = TaskState.STOP;
    }

    private GoogleDownloadContract.View getDownloadView() {
        return mDownloadViewReference.get();
    }

    @Override
    public void initView() {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            // View is destroyed by the activity
            return;
        }
        changeSignInStatus(downloadView, SignInState.SIGN_OUT);
        // The button stays disabled until activityOnResume has checked the network and Play
        // Services.
        downloadView.setSignInButtonEnabled(false);
        downloadView.dismissProgress();
    }

    @Override
    public void activityOnResume() {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }

        mMisc.selectSimpleAp(downloadView.getActivityWrapper(), false);
        // When offline, an error dialog is shown and the sign-in button is left as it was.
        if (!mMisc.isOnline(downloadView.getActivityWrapper())) {
            downloadView.showOfflineErrorDialog();
            return;
        }

        // A true result ends resume handling here; a canceled Play Services install comes back
        // through playServiceInstallCancel.
        if (mPlayServiceDialogManager.checkPlayService(downloadView.getActivityWrapper(), this)) {
            // do nothing - Play Service install not cancelled
            return;
        }
        // A list or download in progress keeps its progress dialog and state untouched.
        if (mTaskRunning != TaskState.STOP) {
            // do nothing - Is in progress dialog
            return;
        }
        downloadView.setSignInButtonEnabled(true);

        if (mIprintGoogleSignIn.isSignInValid(downloadView.getActivityWrapper().getActivity(),
                IprintGoogleSignIn.OperationType.DOWNLOAD)) {
            changeSignInStatus(downloadView, SignInState.SIGN_IN);
            // The first folder is listed only once per presenter, not on every resume.
            if (!mStartListDone) {
                start1stListTask(downloadView, mIprintGoogleSignIn.
                        getSignInAccount(downloadView.getActivityWrapper().getActivity()));
            }
        } else {
            changeSignInStatus(downloadView, SignInState.SIGN_OUT);
        }
    }

    @Override
    public void playServiceInstallCancel() {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Re-enables the button so the user can try signing in again.
        downloadView.setSignInButtonEnabled(true);
        downloadView.showSignInFailDialog();
    }

    @Override
    public void signInOrDisconnectClicked() {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Clicked on sign-in or disconnect account button
        downloadView.setSignInButtonEnabled(false);
        if (mSignInStatus == SignInState.SIGN_IN) {
            mIprintGoogleSignIn.disconnectAccount(downloadView.getActivityWrapper(), this);
        } else {
            mIprintGoogleSignIn.startSignIn(this, downloadView.getActivityWrapper(),
                    IprintGoogleSignIn.OperationType.DOWNLOAD);
        }
    }

    @Override
    public void onSignInComplete(boolean isSuccess, GoogleSignInAccount account) {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Any old listing is cleared whether sign-in succeeded or not.
        downloadView.clearListItems();
        changeSignInStatus(downloadView, isSuccess ? SignInState.SIGN_IN : SignInState.SIGN_OUT);
        if (isSuccess) {
            // A success with no account cannot start listing, so it is treated as a broken state.
            if (account == null) {
                throw new IllegalStateException();
            }
            start1stListTask(downloadView, account);
        } else {
            downloadView.setSignInButtonEnabled(true);
            downloadView.dismissProgress();

            // show fail message dialog.
            downloadView.showSignInFailDialog();
        }
    }

    @Override
    public void onDisconnectCompleted() {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Dropped so nothing uses the old account; start1stListTask makes a new one after the next
        // sign-in.
        mGoogleDownloader.invalidateDownloader();
        changeSignInStatus(downloadView, SignInState.SIGN_OUT);
        downloadView.setSignInButtonEnabled(true);
        downloadView.clearListItems();
    }

    private void start1stListTask(GoogleDownloadContract.View downloadView, GoogleSignInAccount account) {
        // sign-in is valid, start file listing
        if (account == null) {
            throw new IllegalStateException();
        }
        // The boolean result is not checked; a failed creation makes the wrapper's startListTask
        // throw IllegalStateException.
        mGoogleDownloader.createDownloader(downloadView.getActivityWrapper(), account);
        startListTask(null);
    }

    @Override
    public void startListTask(OnlineFile selectedFile) {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Progress is shown and the button disabled before the task starts, and mStartListDone is
        // set so resume will not start another first list.
        onTaskStart(downloadView, TaskType.FILE_LIST);
        mStartListDone = true;
        mGoogleDownloader.startListTask(selectedFile, this);
    }

    /**
     * SIGN_IN shows BUTTON_FOR_SIGN_IN_STATUS (1); SIGN_OUT shows BUTTON_FOR_SIGN_OUT_STATUS (0).
     */
    private void changeSignInStatus(GoogleDownloadContract.View downloadView, SignInState signInStatus) {
        // change the status
        mSignInStatus = signInStatus;
        // change the viewed button based on status
        downloadView.changeSignInOutButton(mSignInStatus == SignInState.SIGN_IN
                ? GoogleDownloadContract.BUTTON_FOR_SIGN_IN_STATUS : GoogleDownloadContract.BUTTON_FOR_SIGN_OUT_STATUS);
    }

    // DriveListTask.ListTaskCompleteListener
    @Override
    public void listComplete(ArrayList<OnlineFile> onlineFileList) {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Ends the task before showing the list, which may be null after a failed listing.
        onTaskEnd(downloadView);
        downloadView.listFiles(onlineFileList);
    }

    public void itemSelected(OnlineFile selectedFile) {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        // Items only appear after a listing, which needs a downloader, so a missing one here is a
        // state error.
        if (!mGoogleDownloader.isDownloadValid()) {
            throw new IllegalStateException();
        }
        // Folders are opened by listing them; files are downloaded behind the download-style
        // progress.
        if (selectedFile.isFolder()) {
            // folder clicked. then browse it
            startListTask(selectedFile);
        } else {
            // file clicked
            onTaskStart(downloadView, TaskType.DOWNLOAD);
            mIsDownloading = true;
            mGoogleDownloader.startDownload(downloadView.getActivityWrapper(), selectedFile, this);
        }
    }

    public void backKeyPressed() {
        GoogleDownloadContract.View downloadView = getDownloadView();
        if (downloadView == null) {
            return;
        }
        if (mSignInStatus == SignInState.SIGN_IN) {
            // Signed in means a downloader should exist; without one the parent cannot be found.
            if (!mGoogleDownloader.isDownloadValid()) {
                throw new IllegalStateException();
            }
            if (mGoogleDownloader.isRootFolder()) {
                // Root Folder
                downloadView.finishActivity();
            } else {
                // Going up is done by listing with a ParentFolder as the selected item.
                startListTask(new ParentFolder());
            }
        } else {
            // finish this activity
            downloadView.finishActivity();
        }
    }

    @Override
    public void cancelDownload() {
        // Does nothing if no download has been started yet.
        mGoogleDownloader.cancelDownload();
    }

    // DownloadTask.DownloadCompleteListener
    @Override
    public void onDownloadComplete(boolean isError, String downloadTmpFilename) {
        GoogleDownloadContract.View downloadView = getDownloadView();
        // Cleared before the view check so isDownloading stays correct even after the view is
        // gone.
        mIsDownloading = false;
        if (downloadView == null) {
            return;
        }
        onTaskEnd(downloadView);
        // Three outcomes: a name opens the preview; an error with no name shows the error dialog;
        // no error and no name, as after a cancel, only ends the progress.
        if (downloadTmpFilename != null) {
            // Download && Preview
            downloadView.startPreviewActivity(downloadTmpFilename);
        } else if (isError) {
            // DownLoad Error
            downloadView.showDownloadErrorDialog();
        }
    }

    private void onTaskEnd(GoogleDownloadContract.View downloadView) {
        // Undoes onTaskStart: clears the running state, hides progress and re-enables the sign-in
        // button.
        mTaskRunning = TaskState.STOP;

        downloadView.dismissProgress();
        downloadView.setSignInButtonEnabled(true);
        return;
    }

    private void onTaskStart(GoogleDownloadContract.View downloadView, TaskType type) {
        mTaskRunning = TaskState.RUNNING;

        // The task type only chooses which progress dialog is shown.
        if (type == TaskType.DOWNLOAD) {
            downloadView.showDownloadProgress();
        } else {
            downloadView.showProgress();
        }
        downloadView.setSignInButtonEnabled(false);
    }

    @Override
    public boolean isDownloading() {
        return mIsDownloading;
    }

    private enum SignInState {
        SIGN_IN,
        SIGN_OUT,
    }

    private enum TaskState {
        RUNNING,
        STOP,
    }

    private enum TaskType {
        FILE_LIST,
        DOWNLOAD,
    }
}
