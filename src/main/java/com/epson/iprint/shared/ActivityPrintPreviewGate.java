/*
 * Sits between another app and a print screen. On first creation it checks
 * IprintApplication.isAllowShared(). If sharing is allowed, it launches getDestinationIntent() for
 * a result and closes when that returns. Otherwise it shows a non-cancelable warning whose OK
 * button closes it.
 */
package com.epson.iprint.shared;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.print.IprintApplication;
import epson.print.R;

/*
 * 複数アプリからのActivityResultの取得のソースコードの重複を避けるための共通のクラス
 * */
public class ActivityPrintPreviewGate extends AppCompatActivity implements CustomDialog.DialogCallback, CustomDialog.ClickListener {

    private static final String DIALOG_TAG_WARNING = "dialog_tag_warning";

    private CustomDialogManager mCustomDialogManager;

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before the
     * activity starts; the returned result is ignored and only ends the gate.
     */
    private final ActivityResultLauncher<Intent> mActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                finish();
            }
    );


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomDialogManager = CustomDialogManager.initDialog(this);

        // Skipped when state is restored, so recreating the activity does not launch the
        // destination a second time.
        if (savedInstanceState == null) {
            checkApplicationSharing();
        }
    }

    /**
     * 他アプリとの連携が許可されているかどうかの判定
     */
    private void checkApplicationSharing() {
        // 他アプリ連携の実行がユーザーにより拒否されていたら
        // 処理を終了する
        if (IprintApplication.isAllowShared()) {
            Intent intent = getDestinationIntent();
            mActivityLauncher.launch(intent);
        } else {
            displayShareNotAllowedDialog();
        }
    }

    /**
     * By default the incoming intent is forwarded unchanged; subclasses return a new intent aimed
     * at their own screen.
     */
    protected Intent getDestinationIntent() {
        return getIntent();
    }

    protected void displayShareNotAllowedDialog() {
        mCustomDialogManager.showDialog(DIALOG_TAG_WARNING);
    }

    @Override
    public CustomDialog.Builder onCreateDialog(String tag) {
        CustomDialog.Builder builder = null;
        if (tag.equals(DIALOG_TAG_WARNING)) {
            builder = new CustomDialog.Builder()
                    .setCancelable(false)
                    .setMessage(getString(R.string.dialog_message_during_printing_work))
                    .setPositiveButton(getString(R.string.str_ok), this);
        }
        // Null is returned for any tag other than the warning.
        return builder;
    }

    @Override
    public void onClickDialog(String tag, int which) {
        // The warning has only an OK button, so clicking it ends the gate without launching
        // anything.
        if (tag.equalsIgnoreCase(DIALOG_TAG_WARNING)) {
            finish();
        }
    }
}
