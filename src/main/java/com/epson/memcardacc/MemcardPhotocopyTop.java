/*
 * Top screen of the photo copy function. On creation it checks the bitmap cache environment and,
 * only on a fresh start, clears saved SMB credentials. The copy button starts the base class's
 * storage check; launchWriterActivity opens PhotoCopyImageSelectActivity and launchReaderActivity
 * does nothing. localShowDialog handles the media-not-found case itself and passes every other id
 * to the base class.
 */
package com.epson.memcardacc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import epson.print.R;
import epson.print.Util.ViewUtils;

public class MemcardPhotocopyTop extends MemcardTopSuper {

    protected static final int DIALOG_TYPE_NOT_READY = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBitmapCache = MemcardBitmapCache.getInstance(this);

        if(mBitmapCache == null || !mBitmapCache.checkEnv()) {
            // 外部ストレージが使えない時の処理をここで行う
            MemcardTempAlertDialog alertDialog = new MemcardTempAlertDialog();
            alertDialog.showAlertDialog(this, new MemcardTempAlertDialog.DialogCallback() {
                @Override
                public void onPositiveCallback() {
                    // OKが押された場合この画面を終了して、
                    // 前の画面に戻す
                    finish();
                }
            });
        }

        // A null state means a fresh creation rather than a recreation, so credentials are cleared
        // only in that case.
        if(savedInstanceState == null) {
            //回転した場合ではなくて
            CifsAccess.clearSmbAuthInfo();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mcphotocopy_top);

        setActionBar(R.string.FunctionName_iPrint_PhotoTransfer, true);
        ViewUtils.setWindowInsets(this);

        // A value of 0 lets the copy button start a storage check.
        mLaunchType = 0;

        findViewById(R.id.photocopy_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchWriter();
                    }
                }
        );
    }

    private void launchWriter() {
        // Taps are ignored while mLaunchType is non-zero, so repeated taps start only one storage
        // check.
        if(mLaunchType != 0) {
            return;
        }
        mLaunchType = 1;
        startMemcardStorageCheck();
    }

    /**
     * @param view 押されたviewの参照
     */
    public void back_home_button_clicked(View view) {
        finish();
    }


    @Override
    public void launchReaderActivity(int storageType) {
        //何もしない
    }

    @Override
    protected int getStorageSetType() {
        return 2;
    }


    @Override
    void localShowDialog(int id) {
        // No dialog is shown while the activity is finishing or in the background. Id 1 gets the
        // photo-copy media-not-found message; every other id goes to the base class.
        if(mActivityIsFinishing ||!mIsActivityForeground) {
            return;
        }

        LocalAlertDialogFragment dlg = null;
        switch (id) {
            case 1:
                dlg = LocalAlertDialogFragment.newInstance(
                        R.string.mcphotocopy_media_not_found_message,
                        R.string.mcphotocopy_media_not_found_title,
                        DIALOG_TYPE_NOT_READY);
                break;
        }
        if (dlg != null) {
            dlg.show(getSupportFragmentManager(), "error_dialog");
        } else {
            // 共通のダイアログを表示する
            super.localShowDialog(id);
        }
    }

    /**
     * PhotoCopyImageSelectActivity を起動する。
     *
     */
    @Override
    public void launchWriterActivity() {
        Intent nextActivity = new Intent(this,
                PhotoCopyImageSelectActivity.class);
        startActivity(nextActivity);
    }
}
