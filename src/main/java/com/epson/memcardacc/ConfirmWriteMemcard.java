/*
 * Confirms a copy of picked photos to the current printer's memory card over a CIFS connection,
 * then hands the copy itself to MemcardWriteProgress. onCreate reads the picked photos, starts a
 * conversion view model and shows the file count and total size once conversion reports back.
 * onResume reconnects Wi-Fi Direct when needed and runs DirectoryNameTask, which probes the card
 * and picks a free target folder name. The copy button runs CheckAndNextActivityTask, which checks
 * the printer state, the folder name and free space before starting the progress activity. Every
 * dialog is queued through DialogProgressViewModel and shown or dismissed by the observer set up
 * in onCreate.
 */
package com.epson.memcardacc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.photopicker.ui.helper.PhotoPickerManager;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.RxAsynctask;
import epson.common.imageselect.ImageSelectUtil;
import epson.print.ActivityIACommon;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.ViewImageSelectViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;

public class ConfirmWriteMemcard extends ActivityIACommon implements DialogProgress.DialogButtonClick {
    /**
     * Each tag is the key for the showDialog switch, the fragment tag used to find and dismiss the
     * dialog, and the value passed back to the DialogProgress click callbacks.
     */
    private final static String DIALOG_COMMUNICATION_ERROR = "dialog_communication_error";
    private final static String DIALOG_FILE_WRITE_ERROR = "dialog_file_write_error";
    private final static String DIALOG_STORAGE_CONNECT_ERROR = "dialog_storage_connect_error";
    private final static String DIALOG_DISK_SPACE_SHORTAGE = "dialog_disk_space_shortage";
    private final static String DIALOG_COPY_RESULT_ERROR = "dialog_copy_result_error";
    private final static String DIALOG_COPY_RESULT_CANCEL = "dialog_copy_result_cancel";
    private final static String DIALOG_COPY_RESULT_COMPLETE = "dialog_copy_result_complete";
    private final static String DIALOG_PRINTER_BUSY = "dialog_printer_busy";
    private final static String DIALOG_TARGET_DIRECTORY_NAME_TASK = "dialog_target_directy_name_task";
    private final static String DIALOG_CHECK_AND_NEXT = "dialog_check_and_next";
    private final static String DIALOG_FILE_CONVERT = "dialog_file_convert";

    private static final String LOG_TAG = "ConfirmWriteMemcard";
    private DirectoryNameTask mDirectoryNameTask = null;
    private TextView mFileNumText = null;
    private TextView mFileSizeText = null;
    private TextView mCopyTargetPathText = null;

    private ViewImageSelectViewModel viewModel;

    private String mCopyTargetFolderName = null;
    /**
     * Total size in bytes of the converted files; it is 0 until conversion reports back, so an
     * early updateFileInfo call shows 0 MB.
     */
    private long mTotalFileSize = 0;

    /**
     * Storage type returned by checkStorage in cifsGetTargetFoldername; it stays 0 until a probe
     * succeeds and is reused by capacityCheck and passed to the progress activity.
     */
    private int mMemcardStorageType = 0;
    /**
     * Stays null until the conversion result arrives; startCopyActivity sends this list, not the
     * original picker URIs.
     */
    private ArrayList<String> mImageList;
    /**
     * Limits onResume to one reconnect attempt while a connection is needed; it is cleared once
     * isNeedConnect reports no connection is needed.
     */
    boolean isTryConnectSimpleAp = false;
    /**
     * Set while MemcardWriteProgress runs so that onStop does not drop the printer connection.
     */
    boolean isKeepSimleApConnect = false;
    /**
     * Set in onCreate and before a reconnect; the next onResume that gets past the reconnect step
     * runs DirectoryNameTask once and clears it.
     */
    boolean doDirectoryNameTask = false;

    private final static int ACTIVITY_TYPE_PROGRESS = 1;
    /**
     * These codes sit above 0, 1 and 2, the values capacityCheck returns, so onPostExecute can
     * tell every outcome apart with one switch.
     */
    static final int ERROR_MEMCARD_BUSY = 10;
    static final int ERROR_COMMUNICATION_ERROR = 11;
    static final int ERROR_FILE_WRITE_ERROR  = 12;
    static final int ERROR_STORAGE_NOT_FOUND = 13;

    /**
     * Returned to the caller on back, on finishing after a completed copy, and when the progress
     * activity reports -2.
     */
    public static final int RESULT_BACK_TO_MEMCARD_TOP = RESULT_FIRST_USER;

    private DialogProgressViewModel mModelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_write_memcard);

        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);

        // Handles one queued [tag, action] pair per change; an action other than "do_show" or
        // "do_dismiss" is ignored.
        final Observer<Deque<String[]>> jobObserver = process -> {
            String[] pair = mModelDialog.checkQueue();
            if (pair != null) {
                String dialog = pair[0];
                String action = pair[1];
                if (action.equals("do_show")) {
                    showDialog(dialog);
                }

                if (action.equals("do_dismiss")) {
                    dismissDialog(dialog);
                }
            }
        };
        // LiveData delivers changes only while the activity is started or resumed, so queued
        // dialog jobs are applied when the fragment manager is in an active state.
        mModelDialog.getDialogJob().observe(this, jobObserver);

        setActionBar(R.string.memcard_title_copy_confirm, true);
        ViewUtils.setWindowInsets(this);

        viewModel = new ViewModelProvider(this).get(ViewImageSelectViewModel.class);

        mFileNumText = findViewById(R.id.textFileNumber);
        mFileSizeText = findViewById(R.id.textFileSize);
        TextView tvPrt = findViewById(R.id.textWritePrt);
        mCopyTargetPathText = findViewById(R.id.textWriteFolder);
        mCopyTargetPathText.setText("");
        mImageList = null;

        String format = getResources().getString(R.string.memcard_printer_save_to_format);
        String printerInfo = String.format(format, MyPrinter.getCurPrinter(this).getName());
        tvPrt.setText(printerInfo);

        // Makes the first onResume probe the card for a folder name.
        doDirectoryNameTask = true;

        Intent intent = getIntent();
        Map<String, String> selectedPhotos = PhotoPickerManager.getSelectedPhotos(intent);
        proceedSelectedPhotos(selectedPhotos);
        observeImageConvertFromIntent(intent);
    }

    /**
     * A null or empty selection is ignored; otherwise it replaces the view model's photo list and
     * restarts conversion. The photo picker result uses this same path.
     */
    void proceedSelectedPhotos(Map<String, String> data) {
        if (data != null && !data.isEmpty()) {
            viewModel.setSelectedPhotoList(data);
            observeImageConvertFromIntent(getIntent());
        }
    }

    private void observeImageConvertFromIntent(Intent intent) {
        // Without an intent there is nothing to copy, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }
        ArrayList<String> uris = viewModel.getPhotoListFromIntent();
        // Shows the file count at once, before conversion has produced a size.
        updateFileInfo(uris);
        observeImageConvert(uris);
    }

    private void observeImageConvert(ArrayList<String> uris) {
        // The conversion dialog stays up until onUpdateViewModelData dismisses it; a null result
        // finishes the activity instead.
        mModelDialog.doShow(DIALOG_FILE_CONVERT);

        // ViewModelProvider returns the same instance for this activity each time, so
        // deleteTemporallyFile later reaches the model that holds these temporary files.
        MemCardWriteConvertViewModel model = new ViewModelProvider(this).get(MemCardWriteConvertViewModel.class);
        model.setOrigFileList(uris);
        model.getData().observe(this, new Observer<MemCardWriteConvertViewModel.ConvertResult>() {
            @Override
            public void onChanged(MemCardWriteConvertViewModel.ConvertResult result) {
                onUpdateViewModelData(result);
            }
        });
    }

    private void onUpdateViewModelData(MemCardWriteConvertViewModel.ConvertResult result) {
        // A null result means conversion failed, and the activity closes.
        if (result == null) {
            // error
            finish();
            return;
        }
        mModelDialog.doDismiss(DIALOG_FILE_CONVERT);

        mTotalFileSize = result.totalFileSize;
        // Copies the converted name list so the list sent to the progress activity belongs to this
        // activity.
        mImageList = new ArrayList<>(result.filenameList);
        updateFileInfo(mImageList);
    }
    private void updateFileInfo(ArrayList<String> uris) {
        int fileCount = 0;
        if (uris != null) {
            fileCount = uris.size();
        }

        String format = getResources().getString(R.string.memcard_file_num_format);
        String text = String.format(format, fileCount);
        mFileNumText.setText(text);

        format = getResources().getString(R.string.memcard_total_file_size_format);
        // Bytes are shown as decimal megabytes, e.g. 2,500,000 bytes divided by 1000 twice gives
        // 2.5.
        text = String.format(format, mTotalFileSize / 1000d / 1000d);
        mFileSizeText.setText(text);
    }

    @Override
    protected void onResume() {
        EPLog.d(LOG_TAG, "onResume()");
        super.onResume();
        // When a connection is needed, one reconnect is tried; if reconnect returns true, onResume
        // returns early and leaves the folder probe to a later onResume. If it returns false, or
        // was already tried, the code falls through and probes now.
        if (!WiFiDirectManager.isNeedConnect(this, "printer")) {
            isTryConnectSimpleAp = false;
        } else {
            if (!isTryConnectSimpleAp) {
                isTryConnectSimpleAp = true;
                if (WiFiDirectManager.reconnect(this, "printer", -1)) {
                    doDirectoryNameTask = true;
                    return;
                }
            }
        }
        // Any resume other than the early-return path means the progress activity is no longer on
        // top, so onStop may disconnect again.
        isKeepSimleApConnect = false;
        if (doDirectoryNameTask) {
            mDirectoryNameTask = new DirectoryNameTask();
            mDirectoryNameTask.execute();
            doDirectoryNameTask = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Temporary files are removed only when the activity is really finishing, not when it is
        // merely covered, e.g. by the progress activity.
        if (isFinishing()) {
            deleteTemporallyFile();
        }
    }

    @Override
    protected void onStop() {
        EPLog.d(LOG_TAG, "onStop()");
        super.onStop();
        if (!isKeepSimleApConnect) {
            WiFiDirectManager.disconnect(this, "printer", MemcardUtil.getPrinterIpAddress(this));
        }
    }

    /**
     * Called from background tasks, so the TextView is updated via runOnUiThread. An empty name is
     * stored but still counts as undetermined.
     */
    void setWriteDirName(String name) {
        mCopyTargetFolderName = name;
        if (mCopyTargetFolderName == null || mCopyTargetFolderName == null){
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String format = getResources().getString(R.string.memcard_folder_save_to_format);
                String folderToMsg = String.format(format, mCopyTargetFolderName);
                mCopyTargetPathText.setText(folderToMsg);
            }
        });
    }

    boolean isWirteDirNameDetermined() {
        // An empty string from a failed DirectoryNameTask fails this test, so the check task
        // probes for a folder name again.
        return (mCopyTargetFolderName != null && mCopyTargetFolderName.length() > 0);
    }

    /* --- event handler ----------------------------------------------------------------------- */
    public void add_button_clicked(View view) {
        ActivityResultLauncher<Intent> launcher = photoPickerLauncher;
        // The picker result arrives through photoPickerLauncher, which feeds
        // proceedSelectedPhotos.
        PhotoPickerManager.getPhotos(ImageSelectUtil.getPhotoPickerParam(this, launcher));
    }

    private final ActivityResultLauncher<Intent> photoPickerLauncher = PhotoPickerManager.getLauncher(this, result -> {
        Map<String, String> selectedPhotos = PhotoPickerManager.getSelectedPhotos(result);
        proceedSelectedPhotos(selectedPhotos);
    });

    public void copy_button_clicked(View view) {
        // All checks run off the main thread. The next screen opens only if every check passes.
        CheckAndNextActivityTask task = new CheckAndNextActivityTask();
        task.execute();
    }


    /* --- back key pressed event ------------------------------------------------------------- */
    @Override
    public void onBack(OnBackPressedCallback callback) {
        // Back always sends the caller to the memory card top screen instead of the default
        // canceled result.
        setResult(RESULT_BACK_TO_MEMCARD_TOP);
        finish();
    }


    /* --- sub task --------------------------------------------------------------------------- */
    private void deleteTemporallyFile() {
        MemCardWriteConvertViewModel model = new ViewModelProvider(this).get(MemCardWriteConvertViewModel.class);
        model.deleteTempFile();
    }

    /**
     * Its result codes: -1 when cancelled before starting (no case matches), 0 go on to copy, 1
     * not enough space, 2 or 13 storage problem, 12 no folder name, 10 printer busy, 11
     * communication error.
     */
    class CheckAndNextActivityTask extends RxAsynctask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            mModelDialog.doShow(DIALOG_CHECK_AND_NEXT);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(isCancelled()) {
                return -1;
            }

            // Return 1 maps to a communication error, 2 to busy; any other value moves on to the
            // folder and capacity checks.
            int ret = EscprLibPrinter.checkIdleOrError(ConfirmWriteMemcard.this, 60);
            switch(ret){
                case 1:
                    return ERROR_COMMUNICATION_ERROR;
                case 2:
                    return ERROR_MEMCARD_BUSY;
                default: //Next step.
                    break;
            }

            // Retries the folder probe here in case DirectoryNameTask produced no name; failing
            // again ends with the file write error.
            if (!isWirteDirNameDetermined()) {
                String targetDirName = cifsGetTargetFoldername();
                if (targetDirName != null && targetDirName.length() > 0) {
                    setWriteDirName(targetDirName);
                }else{
                    return ERROR_FILE_WRITE_ERROR;
                }
            }

            // disk capacity check
            return capacityCheck();
        }

        @Override
        protected void onCancelled() {
            mModelDialog.doDismiss(DIALOG_CHECK_AND_NEXT);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mModelDialog.doDismiss(DIALOG_CHECK_AND_NEXT);

            // The 1 and 2 cases are capacityCheck results, while the named constants come from the
            // earlier checks in doInBackground.
            switch (result) {
                case 0:
                    startCopyActivity();
                    break;
                case 1:
                    localShowDialog(DIALOG_DISK_SPACE_SHORTAGE);
                    break;
                case 2:
                case ERROR_STORAGE_NOT_FOUND:
                    localShowDialog(DIALOG_STORAGE_CONNECT_ERROR);
                    break;
                case ERROR_FILE_WRITE_ERROR:
                    localShowDialog(DIALOG_FILE_WRITE_ERROR);
                    break;
                case ERROR_MEMCARD_BUSY:
                    localShowDialog(DIALOG_PRINTER_BUSY);
                    break;
                case ERROR_COMMUNICATION_ERROR:
                    localShowDialog(DIALOG_COMMUNICATION_ERROR);
                    break;
            }
        }
    }

    /**
     * Returns 0 when the files fit, 1 when space is short, 2 when CIFS setup or connection fails,
     * and ERROR_STORAGE_NOT_FOUND when checkStorage reports no storage with an error code other
     * than -1205.
     */
    private int capacityCheck()
    {
        EPLog.i(LOG_TAG, "in capacityCheck()");

        CifsAccess cifs = CifsAccess.getInstance();
        try {
            if (cifs.initDefault(this, 1) == 0) {
                return (2);
            }
            int ret;

            ret = cifs.checkStorage();
            if (ret == 0 && cifs.getErrorCode() != -1205) {
                return (ERROR_STORAGE_NOT_FOUND);
            }

            // Connects with the type stored by the last successful folder probe.
            if (cifs.connectDefaultStorageWidthDefaultAthInfo(mMemcardStorageType) == 0) {
                return (2);
            }

            int unit = cifs.getUnitSize();

            long free = cifs.getFreeUnit();
            cifs.disconnectStorage();
            EPLog.i(LOG_TAG, "unit :<" + unit + "> free: <" + free + ">");
            // Needed units are whole units of the total size plus one per file for each file's
            // last partial unit. E.g. unit 32768, 1,000,000 bytes and 3 files gives 30 + 3 = 33,
            // so 32 free units returns 1.
            if (mTotalFileSize / unit + mImageList.size() > free) return (1);
        }
        finally {
            // Runs on every path, including the early returns above.
            cifs.free();
        }

        return (0);
    }

    /**
     * Runs at resume time and after a cancelled copy so the target folder line is filled in before
     * the user presses copy.
     */
    class DirectoryNameTask extends RxAsynctask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            mModelDialog.doShow(DIALOG_TARGET_DIRECTORY_NAME_TASK);
        }

        @Override
        protected String doInBackground(Void... params) {
            return cifsGetTargetFoldername();
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed probe stores "", which keeps the label unchanged and leaves the name
            // undetermined.
            if (result == null) {
                setWriteDirName("");
            } else {
                setWriteDirName(result);
            }
            mModelDialog.doDismiss(DIALOG_TARGET_DIRECTORY_NAME_TASK);
        }
    }

    /**
     * Steps run in a fixed order (init, check storage, connect, pick a name, disconnect); a
     * failure at any step returns null and still frees the CIFS session.
     */
    String cifsGetTargetFoldername()
    {
        String folderName = null;

        CifsAccess cifs = CifsAccess.getInstance();
        try {
            if (cifs.initDefault(this, 1) == 0) {
                return (null);
            }
            int type = cifs.checkStorage();
            if (type == 0) {
                return (null);
            }
            // Stored before connecting so capacityCheck and the progress activity use the same
            // storage type that succeeded here.
            mMemcardStorageType = type;

            if (cifs.connectDefaultStorageWidthDefaultAthInfo(type) == 0) {
                return (null);
            }
            folderName = getTargetFolderName(cifs);

            cifs.disconnectStorage();
        }finally {
            cifs.free();
        }
        return folderName;
    }

    /**
     * Makes sure the base folder \EPIMG exists, then tries names made of the current year, month,
     * day, hour and minute plus a two-digit counter n from 00 to 99. The first name that can be
     * created is deleted again at once, so this only reserves a free name.
     */
    private String getTargetFolderName(CifsAccess cifs)
    {
        String dir = null;
        Calendar date = Calendar.getInstance();
        int ret = cifs.createDirectory("\\EPIMG");
        // -1203: the base folder already exists
        if (ret != -1203 && ret != 0) {
            return (null);
        }

        int n;
        for (n = 0; n < 100; ++n) {
            // Calendar months start at 0, hence the +1; e.g. with n = 3 the name ends in "03".
            dir = String.format(Locale.US, "\\EPIMG\\%04d%02d%02d%02d%02d%02d",
                    date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                    date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE), n
            );

            if (cifs.createDirectory(dir) == 0) {
                cifs.deleteDirectory(dir);
                break;
            }

            EPLog.i(LOG_TAG, "CifsAccess.createDirectory() return <" + ret + ">");
        }

        // n is 100 only if all 100 names failed to be created.
        if (n == 100) {
            return (null);
        }

        return (dir);
    }


    /* --- copy process ----------------------------------------------------------------------- */
    private void startCopyActivity()
    {
        Intent intent = new Intent(this, MemcardWriteProgress.class);
        // These three extras carry the converted files, the chosen folder and the storage type to
        // MemcardWriteProgress.
        intent.putStringArrayListExtra("imageList", mImageList);
        intent.putExtra("target_folder_name", mCopyTargetFolderName);
        intent.putExtra("memcard_storage_type", mMemcardStorageType);
        startActivityForResult(intent, ACTIVITY_TYPE_PROGRESS);
        // Set right after the launch so the onStop that follows keeps the printer connection.
        isKeepSimleApConnect = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_TYPE_PROGRESS) {
            // Reset here because the progress screen has closed and the connection no longer has
            // to be kept.
            isKeepSimleApConnect = false;
            switch (resultCode) {
                // -2 leads back to the memory card top, removing temporary files first. A cancel
                // leaves the screen as it is, and any other code shows the write error dialog.
                case -2:
                    setResult(RESULT_BACK_TO_MEMCARD_TOP);
                    deleteTemporallyFile();
                    finish();
                    break;
                case RESULT_CANCELED:
                    // nothing to do
                    break;
                default:
                    localShowDialog(DIALOG_COPY_RESULT_ERROR);
                    break;
            }
        }
    }

    /* --- UI ----------------------------------------------------------------------------------- */
    void localShowDialog(String where) {
        mModelDialog.doShow(where);
    }

    private void showDialog(String where) {
        DialogFragment dialog = null;
        switch (where) {
            case DIALOG_COMMUNICATION_ERROR: {
                String message = getString(R.string.memcard_comm_error_message);
                String title = getString(R.string.memcard_comm_error_title);
                // Second argument 2 is used for message dialogs with a button, 0 for the
                // message-only progress dialogs further down.
                dialog = DialogProgress.newInstance(where, 2,
                        message, title, getString(R.string.str_ok),
                        null, null);
                break;
            }
            case DIALOG_FILE_WRITE_ERROR: {
                String message = getString(R.string.memcard_file_write_error_message);
                String title = getString(R.string.memcard_file_write_error_title);
                dialog = DialogProgress.newInstance(where, 2,
                        message, title, getString(R.string.str_ok),
                        null, null);
                break;
            }
            case DIALOG_STORAGE_CONNECT_ERROR: {
                String message = getString(R.string.memcard_media_not_found_message);
                String title = getString(R.string.memcard_media_not_found_title);
                dialog = DialogProgress.newInstance(where, 2,
                        message, title, getString(R.string.str_ok),
                        null, null);
                break;
            }
            case DIALOG_DISK_SPACE_SHORTAGE: {
                String message = getString(R.string.memcard_capacity_shortage_error_message);
                String title = getString(R.string.memcard_capacity_shortage_error_title);
                dialog = DialogProgress.newInstance(where, 2,
                        message, title, getString(R.string.str_ok),
                        null, null);
                break;
            }
            case DIALOG_COPY_RESULT_ERROR: {
                String message = getString(R.string.memcard_file_write_error_message);
                String title = getString(R.string.memcard_file_write_error_title);
                dialog = DialogProgress.newInstance(where, 2,
                        message, title, getString(R.string.str_ok), null, null);
                break;
            }
            case DIALOG_COPY_RESULT_CANCEL: {
                String message = getString(R.string.memcard_file_read_error_message);
                dialog = DialogProgress.newInstance(where, 2,
                        message, null, getString(R.string.str_ok), null, null);
                break;
            }
            case DIALOG_COPY_RESULT_COMPLETE: {
                String message = getString(R.string.memcard_copy_done_message);
                dialog = DialogProgress.newInstance(where, 2,
                        message, null, null, null, getString(R.string.str_ok));
                dialog.setCancelable(false);
                break;
            }
            case DIALOG_PRINTER_BUSY: {
                String message = getString(R.string.EPS_PRNST_BUSY_MSG);
                String title = getString(R.string.EPS_PRNST_BUSY_TITLE);
                dialog = DialogProgress.newInstance(where, 2,
                        message, title, getString(R.string.str_ok), null, null);
                break;
            }
            case DIALOG_TARGET_DIRECTORY_NAME_TASK: {
                String message = getString(R.string.memcard_connecting_printer);
                dialog = DialogProgress.newInstance(where, 0, message);
                dialog.setCancelable(false);
                break;
            }
            case DIALOG_CHECK_AND_NEXT: {
                String message = getString(R.string.memcard_check_capacity);
                dialog = DialogProgress.newInstance(where, 0, message);
                // Busy check canceling not available.
                dialog.setCancelable(false);
                break;
            }
            case DIALOG_FILE_CONVERT: {
                String message = "";
                dialog = DialogProgress.newInstance(where, 0, message);
                dialog.setCancelable(false);
                break;
            }
        }
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), where);
        }
    }

    @Override
    public void onCancelDialog(String where) {
    }

    private void dismissDialog(String where) {
        // Looks the dialog up by the same tag used in show; a tag with no live fragment is
        // ignored.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(where);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPositiveClick(String where) {
    }

    @Override
    public void onNegativeClick(String where) {
        // Completion returns to the memory card top; a cancelled copy probes for a fresh folder
        // name because the previous one may now be taken.
        switch (where) {
            case DIALOG_COPY_RESULT_COMPLETE: {
                setResult(RESULT_BACK_TO_MEMCARD_TOP);
                finish();
                break;
            }
            case DIALOG_COPY_RESULT_CANCEL: {
                mDirectoryNameTask = new DirectoryNameTask();
                mDirectoryNameTask.execute();
                break;
            }
        }
    }

    @Override
    public void onNeutralClick(String where) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the photo picker's stored selection when this screen is destroyed.
        PhotoPickerManager.resetData(getApplicationContext());
    }
}
