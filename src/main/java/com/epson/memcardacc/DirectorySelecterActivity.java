/*
 * Lets the user type a folder name under a base directory passed in the intent, creates that
 * folder on the local file system, and returns the name to the caller. onCreate fills the views
 * from the intent extras, and a TextWatcher disables the OK button while the name field is empty.
 * The OK and Cancel handlers finish the activity with a result. mButtonActionProgress makes both
 * handlers ignore repeated taps until a failed OK resets it.
 */
package com.epson.memcardacc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import epson.print.R;
import epson.print.Util.ViewUtils;

import java.io.File;

public class DirectorySelecterActivity extends Activity {
    public static final String PARAM_DEFAULT_DIR = "default";
    public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
    public static final String RESULT_DIRECTORY = "resultDirectory";

    /** ファイル名不正エラー */
    private static final int DIALOG_FILE_NAME_INVALID = 1;
    /**
     * Set when either button handler starts. It is reset only when OK validation or folder
     * creation fails, because the success and cancel paths finish the activity.
     */
    boolean mButtonActionProgress;

    Button mOkButton;
    TextView mBaseDirTextView;
    EditText mTargetDir;

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_directory_selecter);
        setTitle(getResources().getText(R.string.memcard_folder_save_to_string));
        ViewUtils.setWindowInsets(this);

        mBaseDirTextView = findViewById(R.id.baseDirText);
        mTargetDir = findViewById(R.id.memcardUsername);
        mOkButton = findViewById(R.id.okButton);

        Intent intent = getIntent();
        
        String baseDirectory = intent.getStringExtra(PARAM_BASE_DIRECTORY);
        String defaultDir = intent.getStringExtra(PARAM_DEFAULT_DIR);
        // The base path is shown with a trailing slash and read back from this view in
        // ok_button_clicked to build the folder path.
        mBaseDirTextView.setText(baseDirectory + "/"); 
        mTargetDir.setText(defaultDir);
        // The watcher is attached after the default name is set, so that initial text does not
        // change the button state.
        mTargetDir.addTextChangedListener(new TargetDirTextWatcher());
        
        // ボタン押下処理起動状態フラグ
        mButtonActionProgress = false;
    }

    private void localShowDialog(int dialogId) {
        showDialog(dialogId);
    }

    /**
     * Checks the name with MemcardUtil.checkFileName, then creates baseDir/name with mkdirs if it
     * is absent. The result extra holds only the folder name, not the full path.
     */
    public void ok_button_clicked(View v) {
        // ボタン操作中なら何もしない
        if ( mButtonActionProgress == true ) return;
        mButtonActionProgress = true;

        Intent intent = new Intent();
        String targetDirName = mTargetDir.getText().toString();
        // 名前チェック
        if (!MemcardUtil.checkFileName(targetDirName)) {
            localShowDialog(DIALOG_FILE_NAME_INVALID);
            mButtonActionProgress = false;
            return;
        }

        // ディレクトリ作成
        File baseDir = new File(mBaseDirTextView.getText().toString());
        File targetDir = new File(baseDir, targetDirName);
        // An existing folder is accepted as it is; a mkdirs failure shows the same invalid-name
        // dialog.
        if (targetDir.exists() == false) {
            if (targetDir.mkdirs() == false) {
                localShowDialog(DIALOG_FILE_NAME_INVALID);
                mButtonActionProgress = false;
                return;
            }
        }
        
        intent.putExtra(RESULT_DIRECTORY, targetDirName);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void cancel_button_clicked(View v) {
        // ボタン操作中なら何もしない
        if ( mButtonActionProgress == true ) return;
        mButtonActionProgress = true;

        setResult( RESULT_CANCELED );
        finish();
    }

    /**
     * Built through the legacy showDialog mechanism. Its OK button only closes the dialog, and
     * unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DIALOG_FILE_NAME_INVALID:
                builder = new AlertDialog.Builder( DirectorySelecterActivity.this );
                builder.setMessage( getString(R.string.str_error_Filename) );
                builder.setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    void disableOkButton() {
        mOkButton.setClickable(false);
        mOkButton.setEnabled(false);
    }

    void enableOkButton() {
        mOkButton.setEnabled(true);
        mOkButton.setClickable(true);
    }
    class TargetDirTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
              // Empty text disables the button and any character enables it, so an empty name
              // cannot be submitted once the text has been edited.
              if ( s.length() <= 0) {
                  disableOkButton();
              } else {
                  enableOkButton();
              }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // NOP
        }
    }

}
