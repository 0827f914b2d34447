/*
 * Lets the user pick a photo, converts it through a shared view model, then opens the
 * write-progress screen and handles what it returns. On a fresh start, onCreate opens the picker.
 * After recreation it only restores the waiting flag. The picker result goes to
 * proceedSelectedPhotos, which starts conversion. The view model's live data then drives
 * onStateChanged, which toggles the progress dialog and, on TASK_END, hands the converted files to
 * onConvertEnd. onConvertEnd either shows an error dialog or launches PhotoCopyWriteProgress for a
 * result. onActivityResult then finishes, reopens the picker, or queues an error dialog for
 * onPostResume. mWaitingForTransferEnd keeps one finished conversion from launching the write
 * screen twice.
 */
package com.epson.memcardacc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.epson.photopicker.ui.helper.PhotoPickerManager;
import com.epson.photopicker.ui.helper.SelectablePhotos;

import epson.common.imageselect.ImageSelectUtil;
import epson.print.ActivityIACommon;
import epson.print.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * SDカードコピー専用。photo picker呼び出し＝写真選択。
 *
 * FileConvertTaskとFileConvertViewModelで写真を変換して、PhotoCopyWriteProgressに引き渡す。
 *
 */
public class PhotoCopyImageSelectActivity extends ActivityIACommon implements AltAlertDialogFragment.DialogCallback {

    /**
     * Tag under which the progress fragment is shown and looked up, so showProgress and
     * hideProgress always act on the same fragment, including one restored after recreation.
     */
    public static final String DIALOG_FRAGMENT_TAG_PROGRESS = "progress";

    /**
     * Request code that onActivityResult matches to recognise the result of the write-progress
     * screen.
     */
    private static final int REQUEST_CODE_EXEC_MEMCARD_WRITE = 106;

    private static final String SAVED_INSTANCE_STATE_KEY_WAITING_FOR_TRANSFER_END = "WaitingForTransferEnd";

    /**
     * Dialog queued by onActivityResult and shown from onPostResume, then cleared; null means
     * nothing is pending.
     */
    private DialogType mDialogType;
    /**
     * True from the moment the write screen is launched for a finished conversion until the next
     * conversion starts; saved and restored across recreation.
     */
    private boolean mWaitingForTransferEnd;

    private FileConvertViewModel mFileConvertViewModel;

    /**
     * Kept in a field so the same observer instance is registered with the view model's live data.
     */
    private final Observer<FileConvertViewModel.FileConvertStatus> mFileConvertStateObserver = this::onStateChanged;

    /**
     * The picker's result goes straight to proceedSelectedPhotos, which treats a null or empty
     * selection as a cancel.
     */
    private final ActivityResultLauncher<Intent> photoPickerLauncher = PhotoPickerManager.getLauncher(
            this,
            result -> proceedSelectedPhotos(PhotoPickerManager.getSelectedPhotos(result))
    );

    /**
     * A null status means no conversion has been requested yet. TASK_RUNNING shows progress.
     * TASK_END hides it and passes the error and file list on. Any other status only hides
     * progress.
     */
    private void onStateChanged(final FileConvertViewModel.FileConvertStatus state) {
        if (state == null) {
            // まだ画像変換する段階じゃない。
            hideProgress();
            return;
        }
        switch (state.getConvertStatus()) {
            case TASK_RUNNING:
                // 画像変換中画面表示
                showProgress();
                break;
            case TASK_END:
                // 画像変換済み。
                hideProgress();
                onConvertEnd(state.getErrorType(), state.getConvertFileList());
                break;
            default:
                hideProgress();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWaitingForTransferEnd = false;
        // A non-null bundle means the activity is being recreated, so the picker is not opened
        // again and only the saved waiting flag comes back.
        if (savedInstanceState != null) {
            mWaitingForTransferEnd = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_TRANSFER_END);
        } else {
            // photo picker開く。
            openSelectPhoto();
        }

        // The view model outlives recreation, so observing re-delivers the last status. A stored
        // TASK_END therefore reaches onConvertEnd again, which is why that method checks the
        // waiting flag.
        mFileConvertViewModel = new ViewModelProvider(this).get(FileConvertViewModel.class);
        mFileConvertViewModel.getData().observe(this, mFileConvertStateObserver);
    }

    private void openSelectPhoto() {
        PhotoPickerManager.getPhotos(ImageSelectUtil.getPhotoPickerParam(this, photoPickerLauncher, new SelectablePhotos.Define(
                1)));
    }

    /**
     * Only the map's keys are used, as the file paths to convert. A null or empty map is taken as
     * the user backing out and ends the activity.
     */
    void proceedSelectedPhotos(final Map<String, String> selectedPhotos) {
        if (selectedPhotos == null || selectedPhotos.isEmpty()) {
            // ユーザーキャンセル
            finish();
        } else {
            // FileConvertViewModelを使って、画像変換開始する。
            final ArrayList<String> paths = new ArrayList<>(selectedPhotos.keySet());
            // Cleared before the new conversion starts so that its TASK_END is allowed to launch
            // the write screen.
            mWaitingForTransferEnd = false;
            mFileConvertViewModel.startConvert(paths);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_EXEC_MEMCARD_WRITE: {
                // Every write result, success or not, clears the temp directory before branching.
                // The waiting flag stays set until a new conversion starts, so the stored end
                // status delivered again after a rotation does not start the write once more.
                FileConvertTask.initTempDirectory();

                switch (resultCode) {
                    // Resets the picker's stored data and closes this screen.
                    case -2:
                        // アプリ終了
                        PhotoPickerManager.resetData(getApplicationContext());
                        finish();
                        break;
                    // A cancelled write drops the previous selection and reopens the picker so the
                    // user can choose again.
                    case RESULT_CANCELED:
                        PhotoPickerManager.resetData(getApplicationContext());
                        openSelectPhoto();
                        break;
                    // Any other result queues a generic error dialog carrying the "cifs_errorcode"
                    // extra. A missing intent or extra gives 0, which selects the default
                    // write-error texts in getDialogFragment.
                    default:
                        // エラー
                        mDialogType = new DialogType(DialogType.DIALOG_GENERIC_ERROR);
                        if (data != null) {
                            mDialogType.mErrorCode = data.getIntExtra("cifs_errorcode", 0);
                        } else {
                            mDialogType.mErrorCode = 0;
                        }
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // ダイアログを表示する必要がある場合表示する。
        if (mDialogType != null) {
            // Shown only once the activity has resumed, and then cleared so a later resume does
            // not show it again.
            localShowDialog(mDialogType);
            mDialogType = null;
        }
    }

    /**
     * Every dialog is shown under the tag "dialog", with texts chosen by the given DialogType.
     */
    protected void localShowDialog(final DialogType type) {
        final AltAlertDialogFragment dialogFragment = type.getDialogFragment(this);
        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the waiting flag so a recreated activity ignores the re-delivered TASK_END of a
        // write already launched.
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_TRANSFER_END, mWaitingForTransferEnd);
    }

    @Override
    public void onPositiveCallback() {
        PhotoPickerManager.resetData(getApplicationContext());
        openSelectPhoto();
    }

    /**
     * Turns a dialog code, plus an error code for generic errors, into the title and message of an
     * AltAlertDialogFragment.
     */
    private static class DialogType {
        public static final int DIALOG_COPY_RESULT_CANCELED = 111;
        public static final int DIALOG_GENERIC_ERROR = 112;
        public static final int DIALOG_FILE_SIZE_OVER = 113;

        private final int mDialogCode;
        /**
         * Read only for DIALOG_GENERIC_ERROR. It stays 0 unless onActivityResult sets it, so
         * generic errors from conversion get the default write-error texts.
         */
        public int mErrorCode;

        public DialogType(final int dialogCode) {
            this.mDialogCode = dialogCode;
        }

        public AltAlertDialogFragment getDialogFragment(final Context context) {
            final String title, message;

            // Only generic errors get a title. An unknown dialog code yields a null title and an
            // empty message.
            switch(mDialogCode) {
                case DIALOG_COPY_RESULT_CANCELED:
                    title = null;
                    message = context.getString(R.string.memcard_file_read_error_message);
                    break;
                case DIALOG_GENERIC_ERROR:
                    // Error codes 1, 2, 3 and 5 have their own texts. Every other value, for
                    // example 0 or 4, falls to the write-error title and message.
                    switch(mErrorCode) {
                        case 1:
                            title = context.getString(R.string.memcard_comm_error_title);
                            message = context.getString(R.string.memcard_comm_error_message);
                            break;

                        case 2:
                            title = context.getString(R.string.EPS_PRNST_BUSY_TITLE);
                            message = context.getString(R.string.EPS_PRNST_BUSY_MSG);
                            break;

                        case 3:
                            title = context.getString(R.string.mcphotocopy_media_not_found_title);
                            message = context.getString(R.string.mcphotocopy_media_not_found_message);
                            break;

                        case 5:
                            title = context.getString(R.string.memcard_capacity_shortage_error_title);
                            message = context.getString(R.string.mcphotocopy_capacity_shortage_error_message);
                            break;

                        default:
                            title = context.getString(R.string.memcard_file_write_error_title);
                            message = context.getString(R.string.mcphotocopy_file_write_error_message);
                            break;
                    }
                    break;
                case DIALOG_FILE_SIZE_OVER:
                    title = null;
                    message = context.getString(R.string.mcphotocopy_file_size_over_message);
                    break;
                default:
                    title = null;
                    message = "";
                    break;
            }

            return AltAlertDialogFragment.newInstance(title, message);
        }
    }

    /**
     * writeプログレス画面開始する。
     * @param targetResamplingFilePathList 変換済みファイルPathのリスト。
     */
    private void startWriteProgressActivity(final ArrayList<String> targetResamplingFilePathList) {
        // Launched for a result, so its outcome comes back to onActivityResult under
        // REQUEST_CODE_EXEC_MEMCARD_WRITE. The converted paths go under "imageList", alongside the
        // fixed write list holding "image.jpg".
        final Intent intent = new Intent(this, PhotoCopyWriteProgress.class);
        intent.putStringArrayListExtra("imageList", targetResamplingFilePathList);
        intent.putExtra("target_folder_name", "");
        intent.putExtra("cifs_storage_set_type", 2);
        intent.putExtra("check_wifi_direct", true);
        final ArrayList<String> writeFileList = new ArrayList<>();
        writeFileList.add("image.jpg");
        intent.putStringArrayListExtra("write_file_list", writeFileList);
        startActivityForResult(intent, REQUEST_CODE_EXEC_MEMCARD_WRITE);
    }

    @Nullable
    private LocalProgressDialogFragment getProgressDialog() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        return (LocalProgressDialogFragment) fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG_PROGRESS);
    }

    /**
     * Any progress fragment already present is dismissed first, so a repeated TASK_RUNNING
     * delivery, such as after recreation, leaves only one dialog showing.
     */
    private void showProgress() {
        // loading中のプログレスを追加
        // 現在のフラグメントを一応除去。
        LocalProgressDialogFragment current = getProgressDialog();
        if (current != null) {
            current.dismiss();
        }
        final LocalProgressDialogFragment progressDialogFragment = LocalProgressDialogFragment.newInstance(R.string.convert_google_docs_convert);
        progressDialogFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_PROGRESS);
    }

    /**
     * Does nothing when no progress fragment is present, so it is harmless to call for a null or
     * non-running status.
     */
    private void hideProgress() {
        final LocalProgressDialogFragment progressDialog = getProgressDialog();
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * 変換終了。
     * 失敗時：失敗エラーダイアログ表示。
     * 成功時：プログレス画面開始。
     * @param error エラー種別
     * @param convertFileList 変換済みファイルリスト
     */
    void onConvertEnd(
            final FileConvertTask.ErrorType error, final ArrayList<String> convertFileList) {
        // A failed conversion shows its dialog immediately rather than queuing it in mDialogType.
        if (error != FileConvertTask.ErrorType.NO_ERROR) {
            // エラーの処理
            final int dialogCode = getErrorDialogType(error);
            localShowDialog(new DialogType(dialogCode));
        } else {
            // 変換終了
            if (convertFileList == null || mWaitingForTransferEnd) {
                return;
            }
            // Set before launching so a second delivery of the same TASK_END, for instance after
            // rotation, returns early instead of opening another write screen.
            mWaitingForTransferEnd = true;
            startWriteProgressActivity(convertFileList);
        }
    }

    /**
     * エラー種別からダイアログタイプに変換する。
     * @param error エラー種別
     * @return ダイアログタイプ
     */
    private int getErrorDialogType(final FileConvertTask.ErrorType error) {
        // FILE_SIZE_ERROR maps to the size-over dialog. Every other error type maps to a generic
        // error with error code 0, which shows the write-error texts.
        switch (error) {
            case FILE_SIZE_ERROR:
                return DialogType.DIALOG_FILE_SIZE_OVER;
            default:
                return DialogType.DIALOG_GENERIC_ERROR;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Picker data is reset whenever the activity is destroyed, whatever the reason.
        PhotoPickerManager.resetData(getApplicationContext());
    }
}
