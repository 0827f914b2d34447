/*
 * Base activity for the memory-card top screens: it checks the printer's card storage with a
 * MemcardCheckTask, then either hands off to a subclass via
 * launchWriterActivity/launchReaderActivity or shows an error dialog. Progress dialogs are not
 * shown directly but queued through DialogProgressViewModel, whose observer in onCreate turns each
 * queued entry into a show or dismiss. If the task asks for SMB credentials, a
 * PasswordDialogFragment is shown, and its Callback methods pass the answer back to the running
 * task. A dialog requested while the activity is in the background is parked in mReservationDialog
 * and shown from onResume. mLaunchType decides whether onResume starts a check and which subclass
 * hook runs at the end; this class only ever resets it to LAUNCH_TYPE_NOT_SET.
 */
package com.epson.memcardacc;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.RxAsynctask;
import epson.print.ActivityIACommon;
import epson.print.R;

public abstract class MemcardTopSuper extends ActivityIACommon implements
        PasswordDialogFragment.Callback, LocalAlertDialogFragment.DialogCallback {

    /**
     * The password dialog currently shown, kept so showPasswordDialog can dismiss it before
     * showing a new one; onMemcardCheckEnd drops the reference.
     */
    private PasswordDialogFragment mPasswordDialogFragment;

    /**
     * Codes for localShowDialog and mReservationDialog; DIALOG_AUTHENTICATION is handled apart by
     * showDialogOnResume, which opens the password dialog instead of an alert.
     */
    protected static final int DIALOG_NO_DIALOG = 0;
    protected static final int DIALOG_MEMCARD_NOT_FOUND = 1;
    protected static final int DIALOG_COMMUNICATION_ERROR = 2;
    protected static final int DIALOG_PRINTER_BUSY = 3;
    protected static final int DIALOG_AUTHENTICATION = 50;

    protected static final String FRAGMENT_TAG_ERROR_DIALOG = "error_dialog";

    protected static final String FRAGMENT_TAG_PASSWORD_DIALOG = "password_dialog";

    protected MemcardCheckTask mMemcardCheckTask;

    protected static final String FRAGMENT_TAG_PROGRESS = "progress_dialog";

    /**
     * Key handed to the view model; the observer in onCreate uses it as the progress dialog's
     * fragment tag, so show and dismiss must use the same string.
     */
    protected static final String DIALOG_PROGRESS = "dialog_progress";
    private DialogProgressViewModel mModelDialog;

    protected static final int LAUNCH_TYPE_NOT_SET = 0;
    protected static final int LAUNCH_TYPE_WRITER = 1;
    protected static final int LAUNCH_TYPE_READER = 2;

    // 画面起動タイプ(0:未設定、1:カード内データ書き込み、2:カード内データ読み込み)
    protected int mLaunchType;

    // Activityがフォアグランドの時にtrue
    protected boolean mIsActivityForeground;

    // Activityがフォアグランドになったら出力するダイアログの指定値
    protected int mReservationDialog;


    /**
     * Only read here, in releaseResource, which skips it when null.
     */
    protected MemcardBitmapCache mBitmapCache;

    public abstract void launchWriterActivity();
    /**
     * Receives the error code that onMemcardCheckEnd got from the check task.
     */
    public abstract void launchReaderActivity(int resultCode);

    /**
     * Passed unchanged to each new MemcardCheckTask as its storage set type.
     */
    abstract protected int getStorageSetType();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this activity through ViewModelProvider(this).
        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);

        // Each change pulls one [tag, job] entry from the queue; null means nothing is pending.
        // Because the observer is bound to this activity's lifecycle, LiveData delivers only while
        // it is started, so fragment transactions are not run while stopped.
        mModelDialog.getDialogJob().observe(this,job -> {
            String[] tag_job = mModelDialog.checkQueue();
            if(tag_job == null){
                return;
            }
            String tag = tag_job[0];
            String job_name = tag_job[1];
            if(job_name.equals("do_show")){
                showDialog(tag);
            }
            if(job_name.equals("do_dismiss")){
                dismissDialog(tag);
            }
        });

        // Nothing reserved at start; showDialogOnResume treats DIALOG_NO_DIALOG as "show nothing".
        mReservationDialog = DIALOG_NO_DIALOG;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before showDialogOnResume, or localShowDialog would just re-reserve the
        // dialog instead of showing it.
        mIsActivityForeground = true;

        // True only when the password dialog was re-shown; then no new check starts, since the
        // credentials go to the existing task through onPositiveClicked. Otherwise a set launch
        // type restarts the check (a no-op while one is still running) and clears the reconnect
        // flag so a later startMemcardStorageCheck may reconnect again.
        if (showDialogOnResume() == false) {
            if (mLaunchType != LAUNCH_TYPE_NOT_SET) {
                execMemcardCheck();
                isTryConnectSimpleAp = false;
            }
        }
    }

    private boolean showDialogOnResume() {

        // Read then clear, so a reserved dialog is shown at most once.
        int value = mReservationDialog;
        mReservationDialog = DIALOG_NO_DIALOG;

        if(value == DIALOG_NO_DIALOG){
            return false;
        }

        if (value == DIALOG_AUTHENTICATION) {
            showPasswordDialog(true);
            return true;
        }
        else {
            // An error dialog returns false, so onResume may still start a check if mLaunchType is
            // set.
            localShowDialog(value);
            return false;
        }
    }

    @Override
    protected void onPause() {
        mIsActivityForeground = false;

        // Only on a real finish: the flag stops later dialogs, the stored SMB credentials are
        // cleared and the bitmap cache is emptied.
        if(isFinishing()){
            mActivityIsFinishing = true;
            CifsAccess.clearSmbAuthInfo();
            releaseResource();
        }

        super.onPause();
    }

    private void disconnectWifiDirect(){
        // Uses the current printer's IP, which MemcardUtil gives as "" when the printer has none.
        WiFiDirectManager.disconnect(this,
                "printer",
                MemcardUtil.getPrinterIpAddress(this));

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    protected void startMemcardStorageCheck(){
        // When a reconnect was just started, no check runs here; it runs from onResume when
        // mLaunchType is set.
        if(true == chechAndConnectWiFiDirect()){
            return;
        }

        execMemcardCheck();
    }


    // ここからWifiDirect接続確認 ----------- ---------- ---------- ----------

    // WiFi Direct の再接続を一度だけ試みるためのフラグ
    boolean isTryConnectSimpleAp = false;

    /**
     * Returns true only when a connection is needed, no reconnect was tried yet and
     * WiFiDirectManager.reconnect returned true. A second call while a connection is still needed
     * returns false, so the caller goes on with the check on the current connection.
     */
    protected boolean chechAndConnectWiFiDirect(){

        boolean ret = false;

        if (!WiFiDirectManager.isNeedConnect(this, "printer")) {
            isTryConnectSimpleAp = false;
        }
        else{
            if(isTryConnectSimpleAp == false){
                isTryConnectSimpleAp = true;

                if (WiFiDirectManager.reconnect(this, "printer", -1)) {
                    // 成功の可能性あり。
                    ret = true;
                }
            }
        }

        return ret;
    }

    /*
     * Memory Checkタスク実行
     */
    protected void execMemcardCheck() {
        // At most one check at a time: a request is ignored while a task exists and is not
        // FINISHED; onMemcardCheckEnd nulls the field so the next request can start.
        if(mMemcardCheckTask != null
                && mMemcardCheckTask.getStatus() != RxAsynctask.Status.FINISHED){
            return;
        }
        // Forwards the task's three callbacks to this activity's handlers.
        mMemcardCheckTask = new MemcardCheckTask(this, new MemcardCheckTask.MemcardCheckCallback() {
            @Override
            public void onAuthInfoRequired(MemcardCheckTask memcardCheckTask, boolean fistAuthentication) {
                authInfoRequested(memcardCheckTask, fistAuthentication);
            }

            @Override
            public void onPreExecute() {
                onPreMemcardChek();
            }

            @Override
            public void onMemcardCheckEnd(Integer errorCode,int state) {
                MemcardTopSuper.this.onMemcardCheckEnd(errorCode,state);
            }
        }, getStorageSetType());
        mMemcardCheckTask.execute();
    }

    private void onPreMemcardChek(){
        // Only queues the request; the onCreate observer shows the dialog.
        mModelDialog.doShow(DIALOG_PROGRESS);
    }

    /**
     * No action; the alert dialogs only need to close.
     */
    @Override
    public void onDialogCallback(int requestCode) {
    }

    @Override
    public void onPositiveClicked(String username, String password) {
        // The dialog has already stored the credentials in CifsAccess; here they also reach the
        // waiting task, and progress is shown again while it retries.
        if(mMemcardCheckTask != null ){
            mMemcardCheckTask.setAuthData(username, password);
        }
        mModelDialog.doShow(DIALOG_PROGRESS);
    }

    @Override
    public void onNegativeClicked() {
        // Reset first, so a later launchActivity takes neither branch and onResume does not
        // restart the check.
        mLaunchType = LAUNCH_TYPE_NOT_SET;
        mModelDialog.doShow(DIALOG_PROGRESS);

        if (mMemcardCheckTask != null) {
            mMemcardCheckTask.cancel(true);
        }
    }


    /**
     * Set in onPause on finish; showPasswordDialog and localShowDialog then do nothing.
     */
    protected boolean mActivityIsFinishing = false;
    void showPasswordDialog(boolean firstAuthentication){

        if(mActivityIsFinishing){
            return;
        }

        if(mPasswordDialogFragment != null){
            // Allows state loss so an older dialog is removed even after state was saved.
            mPasswordDialogFragment.dismissAllowingStateLoss();
        }
        // Progress is dismissed so it does not stay over the password dialog.
        mModelDialog.doDismiss(DIALOG_PROGRESS);
        mPasswordDialogFragment = PasswordDialogFragment.newInstance(firstAuthentication);
        mPasswordDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PASSWORD_DIALOG);
    }

    /**
     * Called from the task callback. In the background only the request is reserved, and onResume
     * shows it. Otherwise it is posted to the UI thread, where it is dropped if the task is by
     * then null or cancelled, as after onNegativeClicked.
     */
    protected void authInfoRequested(MemcardCheckTask memcardCheckTask, boolean fistAuthentication){

        if(!mIsActivityForeground) {
            mReservationDialog = DIALOG_AUTHENTICATION;
            return;
        }

        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (memcardCheckTask == null || memcardCheckTask.isCancelled()) {
                                  return;
                              }
                              showPasswordDialog(fistAuthentication);
                          }
                      }
        );
    }


    private void releaseResource() {
        if(mBitmapCache != null){
            mBitmapCache.clearCache();
        }
    }



    /**
     * Only one dialog can be reserved; a later request while in the background replaces an earlier
     * one. Values other than the three error codes show nothing.
     */
    void localShowDialog(int value){

        if(mActivityIsFinishing){
            return;
        }

        if(!mIsActivityForeground){
            mReservationDialog = value;
            return;
        }

        DialogFragment newFragment = null;

        switch(value) {
            case DIALOG_MEMCARD_NOT_FOUND:
                newFragment = LocalAlertDialogFragment.newInstance(R.string.memcard_media_not_found_message, R.string.memcard_media_not_found_title, 1);
                break;
            case DIALOG_COMMUNICATION_ERROR:
                newFragment = LocalAlertDialogFragment.newInstance(R.string.memcard_comm_error_message, R.string.memcard_comm_error_title, 2);
                break;
            case DIALOG_PRINTER_BUSY: {
                newFragment = LocalAlertDialogFragment.newInstance(R.string.EPS_PRNST_BUSY_MSG, R.string.EPS_PRNST_BUSY_TITLE, 2);
            }
            break;
        }

        if (newFragment != null) {
            newFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR_DIALOG);
        }
    }



    // ここから、Memcardチェックタスクからのコールバック ----------- ---------- ---------- ----------

    private void onMemcardCheckEnd(Integer errorCode, int state) {

        // Cleared first so execMemcardCheck can start a new task after this one.
        mMemcardCheckTask = null;
        mPasswordDialogFragment = null;

        // エラーの場合上位に配慮してコード類を紐付ける
        if ( errorCode != null && errorCode != 0 ) {
            // A non-null, non-zero errorCode goes to the subclass: with LAUNCH_TYPE_READER and
            // errorCode 3, launchReaderActivity(3) runs.
            mModelDialog.doDismiss(DIALOG_PROGRESS);
            launchActivity(errorCode);
            return;
        }

        // From here errorCode is null or 0: Wi-Fi Direct is dropped, the launch type reset, and
        // state picks the dialog; 5 or 6 shows none, 1 shows "not found", 3 shows "busy", and any
        // other, say 2, shows the communication error.
        disconnectWifiDirect();

        mLaunchType = LAUNCH_TYPE_NOT_SET;
        mModelDialog.doDismiss(DIALOG_PROGRESS);

        switch (state) {
            case 5:
            case 6:
                // ダイアログは表示しない
                break;
            case 1:
                // エラーダイアログ表示
                // カードが入っていません
                localShowDialog(DIALOG_MEMCARD_NOT_FOUND);
                break;
            case 3:
                localShowDialog(DIALOG_PRINTER_BUSY);
                break;
            default:
                localShowDialog(DIALOG_COMMUNICATION_ERROR);
                break;
        }
    }


    /**
     * Dispatches on mLaunchType; only the writer branch disconnects Wi-Fi Direct, and
     * LAUNCH_TYPE_NOT_SET does nothing. The type is reset in every case, so a second call does
     * nothing.
     */
    public void launchActivity(int errorCode) {

        switch(mLaunchType) {
            case LAUNCH_TYPE_WRITER:{
                    launchWriterActivity();
                    disconnectWifiDirect();
                }
                break;
            case LAUNCH_TYPE_READER:{
                    launchReaderActivity(errorCode);
                }
                break;
        }

        mLaunchType = LAUNCH_TYPE_NOT_SET;
    }


    private void showDialog(String tag){
        // The tag is used both as the DialogProgress id and as the fragment tag, which lets
        // dismissDialog find it; it cannot be cancelled by the user.
        DialogProgress dialogProgress = DialogProgress.newInstance(
                tag, 0,getString(R.string.memcard_connecting_printer),
                null,null,null,null);
        dialogProgress.setCancelable(false);
        dialogProgress.show(getSupportFragmentManager(),tag);
    }

    private void dismissDialog(String tag){
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        // Does nothing when no fragment with that tag is found.
        if(dialogFragment != null){
            dialogFragment.dismiss();
        }
    }
}
