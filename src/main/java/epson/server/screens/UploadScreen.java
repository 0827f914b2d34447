/*
 * Exports scanned image files named in the launching intent, either as one PDF built with libHaru
 * or as JPEG copies, in one of three modes picked by the int extra "for". Mode 6 shares the output
 * through a chooser, mode 8 writes to one document the user picks through the Storage Access
 * Framework, and mode 7 (the default) saves into a folder. Folder saves use EPSONIPRINT_FOLDER
 * through java.io below Android 10, and a stored SAF tree from Android 10 on; when no tree is
 * stored, a confirmation dialog and the directory picker ask for one first. Each save runs on a
 * worker thread that reads mSaveFiles, mFileType, currentFileName and mIsRename as set on the UI
 * thread, records success in isSaved, clears mSaveFiles, and posts LOCAL_SAVED to mHandler 1.5
 * seconds later. The handler then returns RESULT_OK and finishes, or shows ErrorDialog and
 * re-enables the controls.
 */
package epson.server.screens;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.ExternalFileUtils;
import epson.common.SAFUtils;
import epson.print.ActivityIACommon;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.ScanFileNumber;
import epson.print.Util.EPLog;
import epson.print.Util.Utils;
import epson.print.Util.ViewUtils;
import epson.print.fileBrower;
import epson.provider.ScannedFileProvider;
import epson.scan.lib.libHaru;
import epson.server.utils.MyUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Implements DialogProgress.DialogButtonClick so the confirmation fragment shown by showDialog
 * reports its OK press back through onPositiveClick.
 */
public class UploadScreen extends ActivityIACommon
        implements CommonDefine, DialogProgress.DialogButtonClick {
    private static final String TAG = "UploadScreen";
    /**
     * Message sent by every save worker 1.5 seconds after it ends; mHandler reads isSaved only
     * when this arrives.
     */
    private static final int LOCAL_SAVED = 16;
    /**
     * Message whose only effect in mHandler is setScreenState(false), re-enabling the controls.
     */
    private static final int SET_SCREENSTATE = 0;
    /**
     * Request code that ties onPositiveClick's startActivityForResult to the branch in
     * onActivityResult that stores the chosen tree.
     */
    private static final int ACTIVITY_DIRECTORY_SELECT = 1;
    //set dialog name
    private static final String DIALOG_CONFIRM = "dialog_confirm";

    private TextView mFileNameText;
    private EditText mFileName;
    private RadioGroup chooseFileType;
    private Button mSaveBtn;
    private Button mClear;
    /**
     * Holds "PDF" or "JPEG"; every save path tests equals("PDF") and sends any other value down
     * its JPEG branch.
     */
    private String mFileType = "PDF";
    /**
     * Files to save, rebuilt from mListFilePath on the UI thread and cleared by the worker that
     * uses them; Vector methods are synchronized, and the list is touched from both threads.
     */
    private Vector<File> mSaveFiles = new Vector<>();
    /**
     * Absolute paths of the source images from the SAVING_FILE_PATH extra; onCreate loops over it
     * at once, so the code expects the extra to be present.
     */
    private ArrayList<String> mListFilePath;
    /**
     * Base name fixed at the last save tap in mode 7; both folder-saving workers build every
     * output name from it.
     */
    String currentFileName;
    /**
     * First sequence number for multi-file JPEG names when the default name is kept; read from
     * ScanFileNumber in onCreate and set to 0 by the error dialog's OK button.
     */
    private int count;
    private Utils utils = new Utils();
    /**
     * Timestamp from Utils.getDateAndTime placed in the name field; comparing the field with it
     * tells whether the user typed a new name.
     */
    private String mInitialFileName;
    /**
     * True when the typed name differs from mInitialFileName; multi-file JPEG numbering then
     * starts at 1 instead of at count.
     */
    private boolean mIsRename;
    /**
     * Written by the worker threads and read by mHandler on LOCAL_SAVED; each worker sets it to
     * false first, so a stale true from an earlier run is not reported.
     */
    boolean isSaved = false;
    /**
     * Highest collision suffix tried; on reaching 99 the name with (99) is used without checking
     * whether it exists.
     */
    private final int MAX_COPY_COUNT = 99;
    /**
     * Holds queued dialog requests; the observer set in onCreate turns each into a showDialog or
     * dismissDialog call.
     */
    private DialogProgressViewModel mModelDialog;
    /**
     * Shows where mode 7 saves go: the fixed EPSONIPRINT_FOLDER below Android 10, otherwise the
     * name of the stored SAF tree, which the user can tap to pick another.
     */
    private TextView mTvLocalSaveDirectory;
    /**
     * Set when a save tap in mode 7 found no stored SAF tree; onActivityResult then starts the
     * save once a folder is chosen and clears the flag.
     */
    boolean isSaveBtnTapped = false;

    /**
     * Builds the form and wires the save button for the mode in the "for" extra; every save starts
     * from a listener installed here or from an activity result it leads to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_dialog);
        setActionBar("", true);
        ViewUtils.setWindowInsets(this);
        // set observer
        mModelDialog = new ViewModelProvider(UploadScreen.this).get(DialogProgressViewModel.class);
        // Each queued job is read as a two-element array, tag then action; a null entry is
        // ignored, and only the actions "do_show" and "do_dismiss" are acted on.
        mModelDialog.getDialogJob().observe(this, queue -> {
            String[] info = mModelDialog.checkQueue();
            if (info == null) return;
            String tag = info[0];
            String what = info[1];
            if (what.equals("do_show")) {
                showDialog(tag);
            }
            if (what.equals("do_dismiss")) {
                dismissDialog(tag);
            }
        });
        //set view
        mSaveBtn = (Button) findViewById(R.id.save_button);
        mTvLocalSaveDirectory = findViewById(R.id.upload_dialog_save_path);
        mFileNameText = (TextView) findViewById(R.id.upload_dialog_file_name_label);
        mFileName = (EditText) findViewById(R.id.upload_dialog_file_name);
        // Caps typed names at 64 characters; the extension and any number or collision suffix are
        // added later, so written names can be longer.
        InputFilter[] fileterArray =
                new InputFilter[]{new InputFilter.LengthFilter(64)};
        mFileName.setFilters(fileterArray);
        mFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus, the selection collapses and the cursor goes back to
                // the start of the name.
                if (hasFocus == false) {
                    mFileName.extendSelection(0);
                    mFileName.setSelection(0);
                }
            }
        });
        mClear = (Button) findViewById(R.id.clear_name_btn);
        // Read once here; the JPEG numbering in the share listener and in both folder workers
        // starts from this value.
        count = ScanFileNumber.getCount(this);
        mInitialFileName = Utils.getDateAndTime();
        mFileName.setText(mInitialFileName);
        // Needed because setText ran before the TextWatcher below was attached, so the watcher
        // never saw the initial timestamp.
        if (mFileName.getText().toString().length() > 0) {
            mClear.setVisibility(View.VISIBLE);
        }
        mFileName.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Keeps two rules in step with the text: the clear button shows only when
                        // the name is non-empty, and save is enabled only then, so an empty name
                        // cannot be submitted.
                        if (mFileName.getText().toString().length() > 0) {
                            mClear.setVisibility(View.VISIBLE);
                            mSaveBtn.setEnabled(true);
                        } else {
                            mClear.setVisibility(View.GONE);
                            mSaveBtn.setEnabled(false);
                        }
                    }
                }
        );
        mClear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing triggers afterTextChanged, which hides this button and disables
                        // save.
                        mFileName.getText().clear();
                    }
                }
        );
        chooseFileType = (RadioGroup) findViewById(R.id.file_type_for_upload);
        // check() runs before the listener below is attached, so mFileType is set by hand to match
        // the default PDF choice.
        chooseFileType.check(R.id.pdf_type);
        mFileType = "PDF";
        chooseFileType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Only the two known ids change mFileType; any other id leaves the previous value.
                switch (checkedId) {
                    case R.id.pdf_type: {
                        mFileType = "PDF";
                        EPLog.i("checkedId", "....." + mFileType);
                        break;
                    }
                    case R.id.jpeg_type: {
                        mFileType = "JPEG";
                        EPLog.i("checkedId", "....." + mFileType);
                        break;
                    }
                }
            }
        });

        mListFilePath = getIntent().getStringArrayListExtra("SAVING_FILE_PATH");
        // Sums byte lengths, then truncates to whole KB. Example: 600,000 bytes gives 585 KB,
        // which is over 500, so 585/1024 (about 0.57) is shown as MB; 300,000 bytes gives 292 KB,
        // shown as KB.
        Long size = 0l;
        for (String path : mListFilePath) {
            File file = new File(path);
            size += file.length();
        }
        size = size / 1024; // kb
        if (size > 500) { // > 500kb
            ((TextView) findViewById(R.id.file_size)).setText(MyUtility.mathRound((float) size / 1024, 2) + "MB");
        } else {
            ((TextView) findViewById(R.id.file_size)).setText(MyUtility.mathRound((float) size, 2) + "KB");
        }

        // Picks the mode; a missing "for" extra falls back to 7, the folder save. A value with no
        // case leaves the save button with no listener.
        switch (getIntent().getIntExtra("for", 7)) {
            // Share mode: the output is written under the scanned image directory and sent through
            // ScannedFileProvider content URIs to whatever app the user picks in the chooser.
            case 6: { // open in...
                setTitle(getString(R.string.open_in));
                mSaveBtn.setText(getString(R.string.open_in));
                mSaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        try {
                            // Rejects names that fileBrower.isAvailableFileName refuses before any
                            // file is written.
                            if (!fileBrower.isAvailableFileName(mFileName.getText().toString())) {
                                Toast.makeText(getApplicationContext(), R.string.str_error_Filename, Toast
                                        .LENGTH_LONG).show();
                                return;
                            }
                            intent.setAction(Intent.ACTION_SEND);
                            // PDF: all pages go into one <name>.pdf built by libHaru, shared as a
                            // single stream with type application/pdf.
                            if (mFileType.equals("PDF")) {
                                ArrayList<String> list = new ArrayList<>();
                                for (String path : mListFilePath) {
                                    list.add(path);
                                }
                                libHaru haru = new libHaru();
                                File file = new File(
                                        ExternalFileUtils.getInstance(UploadScreen.this).getScannedImageDir(),
                                        mFileName.getText().toString() + ".pdf");
                                haru.createPDF(list, file.getAbsolutePath());
                                intent.putExtra(Intent.EXTRA_STREAM,
                                        ScannedFileProvider.getUriForFile(UploadScreen.this, file));
                                intent.setType("application/pdf");
                            } else {
                                String fileName;
                                int startCount;
                                // When the name is unchanged, both inner branches yield the same
                                // text because the field equals mInitialFileName here; startCount
                                // 0 keeps numbering at count, while a typed name sets startCount 1
                                // and numbering starts at 1.
                                if (mFileName.getText().toString().equals(mInitialFileName)) {
                                    if (mListFilePath.size() == 1) {
                                        fileName = mFileName.getText().toString();
                                    } else {
                                        fileName = mInitialFileName;
                                    }
                                    startCount = 0;
                                } else {
                                    fileName = mFileName.getText().toString();
                                    startCount = 1;
                                }
                                ArrayList<Uri> list = new ArrayList<>();
                                int number = count;
                                String path;
                                // Prepares the temp folder under the scanned image directory
                                // before any copy is made.
                                ExternalFileUtils.getInstance(UploadScreen.this).createTempFolder(ExternalFileUtils.getInstance(UploadScreen.this).getScannedImageDir());
                                if (mListFilePath.size() == 1) {
                                    path = mListFilePath.get(0);
                                    // A single image keeps the bare name with no number, e.g.
                                    // <name>.jpg.
                                    File file = MyUtility.createTempFile(UploadScreen.this, path, fileName + ".jpg");
                                    list.add(ScannedFileProvider.getUriForFile(UploadScreen.this, file));
                                } else {
                                    if (startCount == 1) {
                                        number = 1;
                                    }
                                    for (int i = 0; i < mListFilePath.size(); i++) {
                                        path = mListFilePath.get(i);
                                        // Each copy is named base + editNumber(number) + ".jpg".
                                        // Example: three files with the name kept and count 5 use
                                        // editNumber(5), (6) and (7); with a typed name they use
                                        // (1), (2) and (3).
                                        File file = MyUtility.createTempFile(UploadScreen.this, path, fileName
                                                + utils.editNumber(number) + ".jpg");
                                        number++;
                                        list.add(ScannedFileProvider.getUriForFile(UploadScreen.this, file));
                                    }
                                }
                                // Several images need ACTION_SEND_MULTIPLE with a URI list; one
                                // image keeps ACTION_SEND with a single EXTRA_STREAM.
                                if (list.size() > 1) {
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                                } else {
                                    intent.putExtra(Intent.EXTRA_STREAM, list.get(0));
                                }
                                intent.setType("image/jpg");
                            }
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.open_in)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }
            // Single-document SAF mode: the name field is hidden, and the document picker started
            // by the button supplies both the target and its name.
            case 8: { // save through SAF
                setTitle(getString(R.string.select_folder));
                mSaveBtn.setText(getString(R.string.docsize_select));
                for (String path : mListFilePath) {
                    mSaveFiles.add(new File(path));
                }
                // Hides the name controls; with more than one file the JPEG option is hidden too,
                // so uploadThreadForSAF only has to handle JPEG for one file.
                visibilityGone(mSaveFiles.size());
                // Both branches launch the same intent; if mListFilePath is empty neither runs and
                // the button has no listener.
                if (mSaveFiles.size() == 1) {
                    mSaveBtn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The name field is hidden in this mode, so the timestamp name
                                    // and the current file type are what the save intent is built
                                    // from.
                                    Intent saveDocumentIntent = SAFUtils.getUriFromSAFSavingIntent(getApplicationContext(), mFileType, mInitialFileName);
                                    activityResultLauncherSelectFolder.launch(saveDocumentIntent);
                                }
                            }
                    );
                } else if (mSaveFiles.size() > 1) {
                    mSaveBtn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent saveDocumentIntent = SAFUtils.getUriFromSAFSavingIntent(getApplicationContext(), mFileType, mInitialFileName);
                                    activityResultLauncherSelectFolder.launch(saveDocumentIntent);
                                }
                            });
                }
                break;
            }
            // Folder save mode, also used when "for" is missing.
            case 7: { // save to local storage
                setTitle(getString(R.string.local_memory));
                //set view
                mTvLocalSaveDirectory = findViewById(R.id.upload_dialog_save_path);

                mSaveBtn.setText(getString(R.string.str_save));
                // From Android 10 the label opens the SAF confirmation dialog, which leads on to
                // the folder picker; below that the fixed folder is only displayed.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mTvLocalSaveDirectory.setOnClickListener(view -> {
                        mModelDialog.doShow(DIALOG_CONFIRM);
                    });
                } else { //Pre api 29
                    mTvLocalSaveDirectory.setText(EPSONIPRINT_FOLDER);
                    mTvLocalSaveDirectory.setVisibility(View.VISIBLE);
                }
                mSaveBtn.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same name check as share mode, run before the controls are
                                // locked.
                                if (!fileBrower.isAvailableFileName(mFileName.getText().toString())) {
                                    Toast.makeText(getApplicationContext(), R.string.str_error_Filename,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (mFileName.getText().toString().length() > 0) {
                                    // Locks the controls before the worker starts; only the
                                    // failure path in mHandler unlocks them, since success
                                    // finishes the activity.
                                    setScreenState(true);
                                    // mSaveFiles is refilled from mListFilePath on each tap, and
                                    // the worker thread clears it when it finishes.
                                    mSaveFiles.clear();
                                    for (String path : mListFilePath) {
                                        mSaveFiles.add(new File(path));
                                    }
                                    String fileName;
                                    // Example: with two files and the timestamp kept, mIsRename is
                                    // false and currentFileName is the timestamp, so numbering
                                    // starts at count; typing "Doc" sets mIsRename and numbering
                                    // starts at 1.
                                    if (!mFileName.getText().toString().equals(mInitialFileName)) {
                                        mIsRename = true;
                                        fileName = mFileName.getText().toString();
                                    } else {
                                        if (mSaveFiles.size() == 1) {
                                            mIsRename = false;
                                            fileName = mFileName.getText().toString();

                                        } else {
                                            mIsRename = false;
                                            fileName = mInitialFileName;
                                        }
                                    }
                                    currentFileName = fileName;
                                    // Android 10 and up write through the stored SAF tree; older
                                    // versions write into EPSONIPRINT_FOLDER directly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        createUploadThreadWithUri();
                                    } else {
                                        createUploadThread();
                                    }
                                }
                            }
                        }
                );
                // API 29 and above
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //check existing of saved URI
                    if (SAFUtils.isSAFSaveDirectoryAvailable(getApplicationContext())) {
                        // A stored tree is reused across launches and its display name shown;
                        // without one the confirmation dialog opens straight away, before any save
                        // tap.
                        Uri uri = SAFUtils.getSAFSaveDirectory(getApplicationContext(), null);
                        //update UI for selected folder name
                        DocumentFile selectedFolder = DocumentFile.fromTreeUri(getApplicationContext(), uri);
                        mTvLocalSaveDirectory.setText(selectedFolder.getName());
                        mTvLocalSaveDirectory.setVisibility(View.VISIBLE);
                    } else {
                        mModelDialog.doShow(DIALOG_CONFIRM);
                    }
                }
                break;
            }
        } // end switch
    }

    /**
     * Hides the name label, field and clear button; size is the number of files to save.
     */
    private void visibilityGone(int size) {
        mFileNameText.setVisibility(View.GONE);
        mFileName.setVisibility(View.GONE);
        mClear.setVisibility(View.GONE);
        if (size > 1) {
            RadioButton rbJpegType = findViewById(R.id.jpeg_type);
            rbJpegType.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the looper from getAppropriateLooper; workers post here because the result handling
     * changes views and finishes the activity.
     */
    private Handler mHandler = new Handler(epson.common.Utils.getAppropriateLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case SET_SCREENSTATE:
                            setScreenState(false);
                            break;
                        // Success returns the launching intent as result data and finishes;
                        // failure shows ErrorDialog code 4 and unlocks the controls so the user
                        // can retry.
                        case LOCAL_SAVED:
                            EPLog.i("createUploadThread", "5:" + isSaved);
                            if(isSaved) {
                                Intent saveIntent = getIntent();
                                setResult(RESULT_OK, saveIntent);
                                finish();
                            } else {
                                EPLog.i("createUploadThread", "6:" + isSaved);
                                errorDialog = new ErrorDialog(UploadScreen.this,
                                        R.style.AppTheme_Translucent, 4, 0,
                                        false);
                                errorDialog.show();
                                setScreenState(false);
                            }
                            break;
                    }
                    // Returning false reports the message as unhandled by this callback, so
                    // Handler.handleMessage also runs.
                    return false;
                }
            });

    /**
     * Last ErrorDialog shown; replaced on each failed save.
     */
    Dialog errorDialog;

    /**
     * Full-window dialog with a title, a message picked by error code, and one OK button.
     */
    private class ErrorDialog extends Dialog {
        private int mErrorCode;
        private boolean mIsCloseDialog;
        private int mExtraCode;

        /**
         * errorCode picks the texts; extraCode is only read when isCloseDialog is true.
         */
        public ErrorDialog(
                Context context, int theme, int errorCode, int extraCode, boolean isCloseDialog) {
            super(context, theme);
            mErrorCode = errorCode;
            mIsCloseDialog = isCloseDialog;
            mExtraCode = extraCode;
        }

        protected void onCreate(Bundle savedInstanceState) {
            // Called before super.onCreate and setContentView, since a window feature must be
            // requested before content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            LayoutInflater inflater = getLayoutInflater();
            View content = inflater.inflate(R.layout.my_dialog_layout, null);
            ((Button) content.findViewById(R.id.ok))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                    // Resets the sequence number, so the next multi-file JPEG save
                                    // with the default name starts numbering from 0.
                                    count = 0;
                                    if (mIsCloseDialog) {
                                        switch (mExtraCode) {
                                        }
                                    }
                                }
                            });

            // Code 1 shows the download error texts, code 4 the upload title with the file name
            // error; any other code leaves the layout's own texts.
            switch (mErrorCode) {
                case 1: {
                    ((TextView) content.findViewById(R.id.dialog_title))
                            .setText(getString(R.string.download_error_title));
                    ((TextView) content.findViewById(R.id.dialog_content))
                            .setText(getString(R.string.download_error_mes));

                    break;
                }
                case 4: {
                    ((TextView) content.findViewById(R.id.dialog_title))
                            .setText(getString(R.string.upload_error_title));
                    ((TextView) content.findViewById(R.id.dialog_content))
                            .setText(getString(R.string.str_error_Filename));
                    break;
                }
            }
            setContentView(content);
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Swallows the search key on key down; every other key returns false and gets no
            // handling here.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Handles only the folder picker started from onPositiveClick; a cancelled picker or missing
     * URI leaves the stored tree and label unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case ACTIVITY_DIRECTORY_SELECT: {
                if (resultCode == RESULT_OK) {
                    Uri selectedFolderURI;
                    selectedFolderURI = resultData.getData();
                    if (selectedFolderURI != null) {
                        // Stores the tree so later launches and createUploadThreadWithUri find it
                        // through SAFUtils.
                        SAFUtils.setSAFSaveDirectory(getApplicationContext(), selectedFolderURI);
                        //update UI for selected folder name
                        DocumentFile selectedFolder = DocumentFile.fromTreeUri(getApplicationContext(), selectedFolderURI);
                        mTvLocalSaveDirectory.setText(selectedFolder.getName());
                        mTvLocalSaveDirectory.setVisibility(View.VISIBLE);
                        // Save button tapped case
                        if(isSaveBtnTapped) {
                            setScreenState(true);
                            createUploadThreadWithUri();
                            isSaveBtnTapped = false;
                        }
                    }
                }
            }
            break;
        } // switch
    }
    /**
     * Receives the result of the save intent started in mode 8; the returned URI is opened for
     * writing as the target document itself.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncherSelectFolder =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Intent data = result.getData();
                        if (result.getResultCode() == RESULT_OK && data != null) {
                            Uri selectedFolderURI;
                            selectedFolderURI = data.getData();
                            if (selectedFolderURI != null) {
                                setScreenState(true);
                                uploadThreadForSAF((selectedFolderURI));
                            }
                        }
                    });

    /**
     * Writes mode 8 output into the single document at selectedFolderURI, using its display name
     * for the temp file, then reports through LOCAL_SAVED.
     */
    private void uploadThreadForSAF(Uri selectedFolderURI) {
        new Thread() {
            @Override
            public void run() {
                isSaved = false;
                try {
                    // The display name chosen in the picker becomes the temp file name, so the PDF
                    // or JPEG is staged under that name first.
                    String fileName = getNameFromURI(selectedFolderURI);
                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    if (mFileType.equals("PDF")) { //PDF
                        ArrayList<String> listFile = new ArrayList<>(mListFilePath);
                        libHaru haru = new libHaru();
                        // The PDF is built in the external cache, copied into the document through
                        // a file descriptor, then deleted.
                        File file = new File(getExternalCacheDir() + "/" + fileName);
                        int result = haru.createPDF(listFile, file.getAbsolutePath());
                        // if succeeded in creating the temp PDF file
                        if (result == 0) {
                            ParcelFileDescriptor pfd = resolver.openFileDescriptor(selectedFolderURI, "w");
                            MyUtility.copy(file, pfd.getFileDescriptor());
                            if (file.isFile()) {
                                file.delete();
                            }
                            pfd.close();
                            isSaved = true;
                        }
                    } else { //JPG
                        // Only one JPEG is handled, matching visibilityGone hiding JPEG for
                        // several files; with more files isSaved stays false.
                        if (mSaveFiles.size() == 1) {
                            File sourceFile = MyUtility.createTempFile(UploadScreen.this, mSaveFiles.get(0).getAbsolutePath(), fileName);
                            if (sourceFile != null) {
                                ParcelFileDescriptor pfd = resolver.openFileDescriptor(selectedFolderURI, "w");
                                MyUtility.copy(sourceFile, pfd.getFileDescriptor());
                                if (sourceFile.isFile()) {
                                    sourceFile.delete();
                                }
                                pfd.close();
                                isSaved = true;
                            }
                        }
                    }
                    // Cleared only on the normal path; after an IOException the list is kept, and
                    // the failure is still reported through LOCAL_SAVED.
                    mSaveFiles.clear();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                // Always sent, whether or not the write succeeded; the 1.5 second delay comes
                // before the handler acts on isSaved.
                mHandler.sendEmptyMessageDelayed(LOCAL_SAVED, 1500);
            }
        }.start();
    }

    /**
     * Returns the document's display name from the first cursor row, or null when the query gives
     * no cursor or no rows; the cursor is closed in either case.
     */
    public String getNameFromURI(Uri uri) {
        // "_display_name" is the OpenableColumns.DISPLAY_NAME column that document providers
        // serve.
        String[] projection = {"_display_name"};
        Cursor c = getContentResolver().query(uri, projection, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Saves to EPSONIPRINT_FOLDER through java.io below Android 10; each written file is passed to
     * the media scanner, and the outcome is reported through LOCAL_SAVED.
     */
    private void createUploadThread() {
        new Thread() {
            @Override
            public void run() {
                isSaved = false;
                try {
                    // Makes sure the target folder exists before any name collision check or
                    // write.
                    MyUtility.createFolder(EPSONIPRINT_FOLDER);
                    File sourceFile, destinationFile;
                    // Numbering starts at count unless the user renamed, in which case the
                    // multi-file branch resets it to 1.
                    int number = count;
                    if (mSaveFiles.size() == 1) {
                        if (mFileType.equals("PDF")) {
                            ArrayList<String> listFile = new ArrayList<String>();
                            for (File file: mSaveFiles) {
                                listFile.add(file.getAbsolutePath());
                            }
                            libHaru haru = new libHaru();
                            int result;
                            int funcCount;
                            funcCount = 1;
                            File file = new File(EPSONIPRINT_FOLDER + currentFileName + ".pdf");
                            // Finds a free name by adding " (n)". Example: if "Scan.pdf" and "Scan
                            // (1).pdf" exist, the loop tries (1), then (2), and stops at "Scan
                            // (2).pdf".
                            while (file.exists() && funcCount <= MAX_COPY_COUNT) {
                                file = new File(EPSONIPRINT_FOLDER + currentFileName + " (" + funcCount + ")" + ".pdf");
                                if (funcCount >= MAX_COPY_COUNT) {
                                    file = new File(EPSONIPRINT_FOLDER + currentFileName + " (99)" + ".pdf");
                                    break;
                                }
                                funcCount++;
                            }
                            result = haru.createPDF(listFile, file.getAbsolutePath());
                            if (result == 0) {
                                isSaved = true;
                                addMediaStorage(file.getAbsolutePath());
                            }
                        } else {
                            EPLog.i("createUploadThread", "1");
                            // The JPEG is first copied to a temp file; a null result skips the
                            // save and leaves isSaved false.
                            sourceFile = MyUtility.createTempFile(UploadScreen.this, mSaveFiles.get(0).getAbsolutePath(), currentFileName + ".jpg");
                            EPLog.i("createUploadThread", "2" + sourceFile);
                            if(sourceFile != null) {
                                // Same " (n)" collision rule as the PDF branch, with a space
                                // before the bracket.
                                destinationFile = new File(EPSONIPRINT_FOLDER + currentFileName + ".jpg");
                                EPLog.i("createUploadThread", "3" + destinationFile);
                                int functionCount;
                                functionCount = 1;
                                while (destinationFile.exists()
                                        && functionCount <= MAX_COPY_COUNT) {
                                    destinationFile = new File(EPSONIPRINT_FOLDER + currentFileName
                                            + " (" + functionCount + ")" + ".jpg");
                                    if (functionCount >= MAX_COPY_COUNT) {
                                        destinationFile = new File(EPSONIPRINT_FOLDER + currentFileName
                                                + " (99)" + ".jpg");
                                        break;
                                    }
                                    functionCount++;
                                }
                                MyUtility.copy(sourceFile, destinationFile);
                                // Queues the new file for the media scanner before the temp copy
                                // is deleted.
                                addMediaStorage(destinationFile.getAbsolutePath());
                                if (sourceFile.isFile()) {
                                    sourceFile.delete();
                                }
                                isSaved = true;
                                EPLog.i("createUploadThread", "4:" + isSaved);
                            }
                        }
                    } else {
                        if (mIsRename) {
                            number = 1;
                        }
                        if (!mFileType.equals("PDF")) {
                            // isSaved is set true before each file and back to false if its temp
                            // copy fails, which also stops the loop; files copied before that stay
                            // in place.
                            for (File file : mSaveFiles) {
                                isSaved = true;
                                sourceFile = MyUtility.createTempFile(UploadScreen.this, file.getAbsolutePath(), currentFileName
                                        + utils.editNumber(number) + ".jpg");
                                if (sourceFile == null) {
                                    isSaved = false;
                                    break;
                                }
                                // Example: base "Doc" with number 1 targets "Doc" + editNumber(1)
                                // + ".jpg", and on collision that name with " (1)", " (2)" and so
                                // on before ".jpg".
                                destinationFile = new File(EPSONIPRINT_FOLDER + currentFileName
                                        + utils.editNumber(number) + ".jpg");
                                int functionCount;
                                functionCount = 1;
                                while (destinationFile.exists()
                                        && functionCount <= MAX_COPY_COUNT) {
                                    destinationFile = new File(EPSONIPRINT_FOLDER + currentFileName
                                            + utils.editNumber(number) + " (" + functionCount + ")" + ".jpg");
                                    if (functionCount >= MAX_COPY_COUNT) {
                                        destinationFile = new File(EPSONIPRINT_FOLDER + currentFileName
                                                + utils.editNumber(number) + " (99)" + ".jpg");
                                        break;
                                    }
                                    functionCount++;
                                }
                                // Incremented before the copy, so each file gets the next number
                                // even when its name needed a collision suffix.
                                number++;
                                MyUtility.copy(sourceFile, destinationFile);
                                addMediaStorage(destinationFile.getAbsolutePath());
                                if (sourceFile.isFile()) {
                                    sourceFile.delete();
                                }
                            }
                        } else { //save PDF
                            // Several pages with PDF build one PDF in the same way as the
                            // single-file case.
                            ArrayList<String> listFile = new ArrayList<String>();
                            for (File file: mSaveFiles) {
                                listFile.add(file.getAbsolutePath());
                            }
                            libHaru haru = new libHaru();
                            int result;
                            int functionCount;
                            functionCount = 1;
                            File file = new File(EPSONIPRINT_FOLDER + currentFileName + ".pdf");
                            while (file.exists()
                                    && functionCount <= MAX_COPY_COUNT) {
                                file = new File(EPSONIPRINT_FOLDER + currentFileName + " (" + functionCount + ")" + ".pdf");
                                if (functionCount >= MAX_COPY_COUNT) {
                                    file = new File(EPSONIPRINT_FOLDER + currentFileName + " (99)" + ".pdf");
                                    break;
                                }
                                functionCount++;
                            }
                            result = haru.createPDF(listFile, file.getAbsolutePath());
                            if (result == 0) {
                                isSaved = true;
                                addMediaStorage(file.getAbsolutePath());
                            }
                        }
                    }
                    // Consumed list is cleared; the next save tap refills it from mListFilePath.
                    mSaveFiles.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent in every outcome, including after an IOException, so the handler always
                // ends the run.
                mHandler.sendEmptyMessageDelayed(LOCAL_SAVED, 1500);
            }
        }.start();
    }

    /**
     * Saves into the stored SAF tree on Android 10 and up; without a stored tree it instead shows
     * the folder prompt and defers the save to onActivityResult.
     */
    private void createUploadThreadWithUri() {
        // If the directory is selected, create a thread which saves files
        if (SAFUtils.isSAFSaveDirectoryAvailable(getApplicationContext())) {
            new Thread() {
                @Override
                public void run() {
                    isSaved = false;
                    try {
                        // Same numbering rule as createUploadThread: count, or 1 after a rename.
                        int number = count;
                        ContentResolver resolver = getApplicationContext().getContentResolver();
                        Uri folderURI = SAFUtils.getSAFSaveDirectory(getApplicationContext(), null);
                        if (mSaveFiles.size() == 1) {
                            if (mFileType.equals("PDF")) {
                                ArrayList<String> listFile = new ArrayList<String>();
                                for (File file : mSaveFiles) {
                                    listFile.add(file.getAbsolutePath());
                                }
                                libHaru haru = new libHaru();
                                int result;
                                int functionCount;
                                DocumentFile documentFile = null;
                                File doc = null;
                                functionCount = 1;
                                // Collision names here use "(n)" with no space, unlike the java.io
                                // path, and each free name is checked with findFile before
                                // createFile.
                                DocumentFile folder = DocumentFile.fromTreeUri(getApplicationContext(), folderURI);
                                if (folder.exists()) {
                                    // Example: if "Scan.pdf" exists and "Scan(1).pdf" does not,
                                    // the loop creates "Scan(1).pdf" and stages the PDF in the
                                    // cache under the same name.
                                    DocumentFile tmp = folder.findFile(currentFileName + ".pdf");

                                    if (tmp == null) {
                                        documentFile = folder.createFile("application/pdf", currentFileName + ".pdf");
                                        doc = new File(getExternalCacheDir() + "/" + currentFileName + ".pdf");
                                    }

                                    while (tmp != null) {
                                        if (folder.findFile(currentFileName + "(" + functionCount + ")" + ".pdf") == null) {
                                            documentFile = folder.createFile("application/pdf", currentFileName + "(" + functionCount + ")" + ".pdf");
                                            doc = new File(getExternalCacheDir() + "/" + currentFileName + "(" + functionCount + ")" + ".pdf");
                                            break;
                                        }
                                        if (functionCount >= MAX_COPY_COUNT) {
                                            doc = new File(getExternalCacheDir() + "/" + currentFileName + "(99)" + ".pdf");
                                            documentFile = folder.createFile("application/pdf", currentFileName + "(99)" + ".pdf");
                                            break;
                                        }
                                        functionCount++;
                                    }
                                }
                                // The PDF is built in the external cache, copied into the created
                                // document, then the cache file is deleted.
                                result = haru.createPDF(listFile, doc.getAbsolutePath());
                                if (result == 0) {
                                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "w");
                                    MyUtility.copy(doc, pfd.getFileDescriptor());
                                    if (doc.isFile()) {
                                        doc.delete();
                                    }
                                    pfd.close();
                                    isSaved = true;
                                }
                            } else { //JPG
                                // The temp JPEG copy is made before the target document, so a
                                // failed copy creates no document.
                                File destinationFile = MyUtility.createTempFile(UploadScreen.this, mSaveFiles.get(0).getAbsolutePath(), currentFileName + ".jpg");
                                if (destinationFile != null) {
                                    DocumentFile folder = DocumentFile.fromTreeUri(getApplicationContext(), folderURI);
                                    DocumentFile documentFile = null;
                                    if (folder.exists()) {
                                        DocumentFile tmp = folder.findFile(currentFileName + ".jpg");
                                        if (tmp == null) { //first file
                                            documentFile = folder.createFile("image/jpeg", currentFileName + ".jpg");
                                        }
                                        int functionCount = 1;
                                        // documentFile is reset to null when a candidate exists,
                                        // which keeps the loop running until a free "(n)" name is
                                        // created or 99 is reached.
                                        while (tmp != null) {
                                            if (folder.findFile(currentFileName + "(" + functionCount + ")" + ".jpg") == null) {
                                                documentFile = folder.createFile("image/jpeg", currentFileName + "(" + functionCount + ")" + ".jpg");
                                            } else {
                                                documentFile = null;
                                            }
                                            if (documentFile != null) {
                                                break;
                                            }
                                            if (functionCount >= MAX_COPY_COUNT) {
                                                documentFile = folder.createFile("image/jpeg", currentFileName + "(99)" + ".jpg");
                                                break;
                                            }
                                            functionCount++;
                                        }
                                    }
                                    // Only a created document is written; otherwise isSaved stays
                                    // false and the temp copy remains.
                                    if (documentFile != null) {
                                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "w");
                                        MyUtility.copy(destinationFile, pfd.getFileDescriptor());
                                        if (destinationFile.isFile()) {
                                            destinationFile.delete();
                                        }
                                        pfd.close();
                                        isSaved = true;
                                        EPLog.i("createUploadThread", "4:" + isSaved);
                                    }
                                }
                            }
                        } else { // when several files are selected
                            // Multi-file branch: numbering resets to 1 after a rename, otherwise
                            // continues from count.
                            if (mIsRename) {
                                number = 1;
                            }
                            if (!mFileType.equals("PDF")) {
                                DocumentFile documentFile = null;
                                for (File file : mSaveFiles) {
                                    // Marked true per file and reset to false if its temp copy
                                    // fails, which ends the loop with the earlier files already
                                    // written.
                                    isSaved = true;
                                    File sourceFile = MyUtility.createTempFile(UploadScreen.this, file.getAbsolutePath(), currentFileName
                                            + utils.editNumber(number) + ".jpg");
                                    if (sourceFile == null) {
                                        isSaved = false;
                                        break;
                                    }

                                    DocumentFile folder = DocumentFile.fromTreeUri(getApplicationContext(), folderURI);
                                    if (folder.exists()) {
                                        // Each file gets base + editNumber(number) + ".jpg", or
                                        // that name with "(n)" when taken, found the same way as
                                        // in the single-file branch.
                                        DocumentFile tmp = folder.findFile(currentFileName + utils.editNumber(number) + ".jpg");
                                        if (tmp == null) {
                                            documentFile = folder.createFile("image/jpeg", currentFileName + utils.editNumber(number) + ".jpg");
                                        }
                                        int functionCount = 1;
                                        while (tmp != null) {
                                            if (folder.findFile(currentFileName + utils.editNumber(number) + "(" + functionCount + ")" + ".jpg") == null) {
                                                documentFile= folder.createFile("image/jpeg", currentFileName + utils.editNumber(number) + "(" + functionCount + ")" + ".jpg");
                                            } else {
                                                documentFile = null;
                                            }
                                            if (documentFile != null) {
                                                break;
                                            }
                                            if (functionCount >= MAX_COPY_COUNT) {
                                                documentFile= folder.createFile("image/jpeg", currentFileName + utils.editNumber(number) + "(99)" + ".jpg");
                                                break;
                                            }
                                            functionCount++;
                                        }
                                    }
                                    // Incremented before the write, so the next file always takes
                                    // the following number.
                                    number++;
                                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "w");
                                    MyUtility.copy(sourceFile, pfd.getFileDescriptor());
                                    if (sourceFile.isFile()) {
                                        sourceFile.delete();
                                    }
                                    pfd.close();
                                }
                            } else { //save PDF
                                // Several pages saved as one PDF, named and staged as in the
                                // single-file PDF branch.
                                ArrayList<String> listFile = new ArrayList<String>();
                                for (File file : mSaveFiles) {
                                    listFile.add(file.getAbsolutePath());
                                }
                                libHaru haru = new libHaru();
                                int result;
                                int functionCount;
                                functionCount = 1;

                                DocumentFile documentFile = null;
                                File doc = null;
                                DocumentFile folder = DocumentFile.fromTreeUri(getApplicationContext(), folderURI);
                                if (folder.exists()) {
                                    DocumentFile tmp = folder.findFile(currentFileName + ".pdf");

                                    if (tmp == null) {
                                        documentFile = folder.createFile("application/pdf", currentFileName + ".pdf");
                                        doc = new File(getExternalCacheDir() + "/" + currentFileName + ".pdf");
                                    }
                                    while (tmp != null) {
                                        if (folder.findFile(currentFileName + "(" + functionCount + ")" + ".pdf") == null) {
                                            documentFile = folder.createFile("application/pdf", currentFileName + "(" + functionCount + ")" + ".pdf");
                                            doc = new File(getExternalCacheDir() + "/" + currentFileName + "(" + functionCount + ")" + ".pdf");
                                            break;
                                        }

                                        if (functionCount >= MAX_COPY_COUNT) {
                                            doc = new File(getExternalCacheDir() + "/" + currentFileName + "(99)" + ".pdf");
                                            documentFile = folder.createFile("application/pdf", currentFileName + "(99)" + ".pdf");
                                            break;
                                        }
                                        functionCount++;
                                    }
                                }
                                result = haru.createPDF(listFile, doc.getAbsolutePath());
                                if (result == 0) {
                                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "w");
                                    MyUtility.copy(doc, pfd.getFileDescriptor());
                                    if (doc.isFile()) {
                                        doc.delete();
                                    }
                                    pfd.close();
                                    isSaved = true;
                                }
                            }
                        }

                        // Cleared on the normal path only; the next save tap refills it.
                        mSaveFiles.clear();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessageDelayed(LOCAL_SAVED, 1500);
                }
            }.start();
        } else{
            // Unlocks the controls and asks for a folder; isSaveBtnTapped tells onActivityResult
            // to start this save once a folder is chosen.
            setScreenState(false);
            mModelDialog.doShow(DIALOG_CONFIRM);
            isSaveBtnTapped = true;
        }
    }

    //scanFile asynchronously scans specified path,
    //in order for other apps to recognize the file being recently added
    void addMediaStorage(String path) {
        // Null MIME types let the scanner derive the type from the file extension, and no
        // completion callback is given.
        EPLog.i(TAG, "MediaScannerConnection.scanFile path=" + path);
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }

    /**
     * true locks the save button and type selector and shows the progress view; false reverses all
     * three.
     */
    private void setScreenState(Boolean isRunning) {
        if (!isRunning) {
            findViewById(R.id.in_progress).setVisibility(View.GONE);
            mSaveBtn.setEnabled(true);
            chooseFileType.setEnabled(true);
        } else {
            mSaveBtn.setEnabled(false);
            chooseFileType.setEnabled(false);
            findViewById(R.id.in_progress).setVisibility(View.VISIBLE);
        }
    }

    //----------------------------------------------------------------------------------------------
    //region dialog fragment event
    //----------------------------------------------------------------------------------------------
    // DO NOT Move and delete the method, which is called from fragment.
    @Override
    public void onPositiveClick(String tag) {
        // OK on the SAF confirmation opens the folder picker; its result comes back to
        // onActivityResult under ACTIVITY_DIRECTORY_SELECT.
        switch (tag) {
            case DIALOG_CONFIRM: {
                startActivityForResult(SAFUtils.getSAFSaveDirectorySelectionIntent(getApplicationContext(), null), ACTIVITY_DIRECTORY_SELECT);
                break;
            }
        }
    }

    @Override
    public void onCancelDialog(String tag) {
    }

    @Override
    public void onNegativeClick(String tag) {
    }

    @Override
    public void onNeutralClick(String s) {
    }
    // ---------------------------------------------------------------------------------------------
    private void showDialog(String tag) {
        // Reached through the view model observer; only DIALOG_CONFIRM builds a fragment, so other
        // tags show nothing.
        DialogProgress fragment = null;
        switch (tag) {
            case DIALOG_CONFIRM: {
                fragment = DialogProgress.newInstance(tag, 2, getString(R.string.str_SAFsave_confirmation_message), null, getString(R.string.OK), null, null);
                break;
            }
        }

        if (fragment != null) {
            // Not cancelable, so the dialog closes only through its OK button, which leads to the
            // folder picker.
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager(), tag);
        }
    }
    /**
     * Dismisses the fragment shown under this tag, if the fragment manager still holds one.
     */
    private void dismissDialog(String tag) {

        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    //endregion
}
