/*
 * Lets a signed-in user name a set of local files, choose PDF or JPEG, and upload them to the
 * current storage service. The save button checks the name and the connection, then hands a copy
 * of the file list to UploadTask, which works off the UI thread. For PDF the task first merges the
 * files into one PDF; it then uploads each file in turn, blocking on a lock and condition until
 * the service client's completion callback fires. Sign-in status callbacks show or hide the name
 * and type section and enable the save button, and the edited filename survives activity
 * recreation through the saved instance state.
 */
package com.epson.iprint.storage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.epson.iprint.storage.gdrivev3.GoogleV3UploadClient;
import com.epson.iprint.storage.gdrivev3.GoogleV3UploadSignInActivity;

import epson.common.RxAsynctask;
import epson.print.R;
import epson.print.ScanFileNumber;
import epson.print.Util.EPLog;
import epson.print.Util.Utils;
import epson.scan.lib.libHaru;
import epson.server.utils.MyUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StorageProcessUploadActivity extends StorageProcessActivity {
    /**
     * Bundle key under which the filename being edited is saved across activity recreation.
     */
    final String UPLOAD_EDITING_FILENAME = "Upload.Editing.Filename";

    /**
     * Filename shown in the name field. It starts as the generated default, is replaced by any
     * saved state, and is read back from the field before state is saved.
     */
    String mUploadFilename;
    /**
     * Local paths from the launching Intent's "Extra.Uploadfile.List". The upload task gets a
     * copy, so this list always keeps the original files.
     */
    List<String> mUploadFileLocalPathList;

    //------------------------------------------------
    // Lifecycle
    //------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize
        setContentView(R.layout.folder_content_layout_for_upload);
        setActionBar(getStorageClient().getStorageServiceName(StorageProcessUploadActivity.this), true);

        //SAVE Button
        final Button saveButton = (Button)findViewById(R.id.save_button);
        saveButton.setText(getString(R.string.upload_btn_label));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //filename check
                String filename = getFilename();
                if (!getStorageClient().isValidUploadName(filename)) {
                    showErrorDialog(R.string.str_error_Filename);
                    return;
                }

                //connection check
                if (!isConnected()) {
                    showConnectionError();
                    return;
                }

                // Disabled so a second tap cannot start a parallel upload. It is re-enabled only
                // when the task ends without success, because success finishes the activity.
                saveButton.setEnabled(false);
                UploadTask uploadTask = new UploadTask();
                // A copy is needed because the PDF step clears this list and puts the merged file
                // in its place. Copying also makes it the ArrayList that the PDF step casts to.
                uploadTask.localPaths = new ArrayList<>(mUploadFileLocalPathList);
                uploadTask.uploadFilename = filename;
                uploadTask.fileType = getFiletype();
                uploadTask.execute();
            }
        });   //setOnClickListener

        //FILENAME
        bindClearButton(R.id.upload_dialog_file_name, R.id.clear_name_btn, new OnVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // Save follows the clear button's visibility, so it is enabled only while that
                // button is shown for the name field.
                setEnabledSaveButton(visibility == View.VISIBLE);
            }
        });
        // Default name comes from the scan file counter; a name saved before recreation takes
        // precedence over it.
        mUploadFilename = generateUploadFilename(0);
        if(savedInstanceState != null) {
            String filename = savedInstanceState.getString(UPLOAD_EDITING_FILENAME);
            if(filename != null) {
                mUploadFilename = filename;
            }
        }
        setFilename(mUploadFilename);

        mUploadFileLocalPathList = getIntent().getStringArrayListExtra("Extra.Uploadfile.List");

        //Google Play Service check
        StorageServiceClient client = getStorageClient();
        // Only the Google Drive v3 client gets a Play Services check, which is started as a
        // separate activity on top of this one.
        if(client instanceof GoogleV3UploadClient) {
            startActivity(GoogleV3UploadSignInActivity.getPlayServiceCheckIntent(this));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back from the field so that the user's current edit, not the earlier default, is
        // what gets saved.
        mUploadFilename = getFilename();
        outState.putString(UPLOAD_EDITING_FILENAME, mUploadFilename);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate. The restored name is applied to the field again when the sign-in
        // status next reports SIGNED_IN.
        mUploadFilename = savedInstanceState.getString(UPLOAD_EDITING_FILENAME);
    }
    //---------------------------------------------------
    // Sign-in process
    //---------------------------------------------------
    @Override
    void onSignInStatus(SignInStatus status) {
        // The file section and the save button both follow the same sign-in status.
        updateUploadSection(status);
        updateSaveButton(status);
    }

    void updateUploadSection(SignInStatus status) {
        ViewGroup section = (ViewGroup) findViewById(R.id.upload_file_name_file_type_section);
        // Only SIGNED_IN reveals the section. Any other status makes it INVISIBLE, which still
        // keeps its space in the layout.
        if(status == SignInStatus.SIGNED_IN) {
            section.setVisibility(View.VISIBLE);

            RadioGroup fileType = (RadioGroup) findViewById(R.id.file_type_for_upload);
            // Each time the status becomes SIGNED_IN, the file type is reset to PDF.
            fileType.check(R.id.pdf_type);

            // The name is applied to the field again only when there are files to upload.
            if (mUploadFileLocalPathList != null && mUploadFileLocalPathList.size() > 0) {
                setFilename(mUploadFilename);
            }

            TextView size = (TextView) findViewById(R.id.file_size);
            size.setText(getTotalFileSize(mUploadFileLocalPathList));
        } else {
            section.setVisibility(View.INVISIBLE);
        }
    }

    void updateSaveButton(SignInStatus status) {
        setEnabledSaveButton(status == SignInStatus.SIGNED_IN);
    }

    void setEnabledSaveButton(boolean enable) {
        Button button = (Button) findViewById(R.id.save_button);
        if(enable) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    //---------------------------------------------------
    // File process
    //---------------------------------------------------
    @Override
    void onUpdateProcessView() {
    }

    //---------------------------------------------------
    // Upload
    //---------------------------------------------------

    String getFilename() {
        TextView text = (TextView) findViewById(R.id.upload_dialog_file_name);
        return text.getText().toString();
    }

    void setFilename(String filename) {
        EditText editText= (EditText) findViewById(R.id.upload_dialog_file_name);
        editText.setText(filename);
    }

    StorageServiceClient.UploadFileType getFiletype() {
        RadioGroup radioType = (RadioGroup) findViewById(R.id.file_type_for_upload);
        // Any other checked id, including no selection at all, yields JPEG.
        if(radioType.getCheckedRadioButtonId() == R.id.pdf_type) {
            return StorageServiceClient.UploadFileType.PDF;
        } else {
            return StorageServiceClient.UploadFileType.JPEG;
        }
    }

    /**
     * The offset lets a multi-file upload number its names past the current scan count; for
     * example, offset 2 uses the count plus 2.
     */
    String generateUploadFilename(int offset) {
        int fileCount = ScanFileNumber.getCount(this);
        Utils sUtils = new Utils();
        return "EPSON" + sUtils.editNumber(fileCount + offset);
    }

    String getTotalFileSize(List<String> fileList){
        Long size = Long.valueOf(0);
        for (String path :fileList) {
            File f = new File(path);
            size += f.length();
        }
        // size/1024 is long division, so kb holds whole kilobytes. For example, 1,536,000 bytes
        // gives kb 1500, which is above 500, so mb = 1500/1024 = 1.46484375 is passed to
        // MyUtility.mathRound with 2 and suffixed "MB". At 500 KB or less, the KB figure is used
        // instead.
        double kb = size/1024;
        if(kb > 500) {
            double mb = kb/1024;
            return MyUtility.mathRound(mb,2) + "MB";
        } else {
            return MyUtility.mathRound(kb,2) + "KB";
        }
    }

    /**
     * Runs the whole upload as an RxAsynctask and reports back through runOnUiThread. The save
     * button fills its fields before calling execute.
     */
    class UploadTask extends RxAsynctask<Void, Void, Void> {
        List<String> localPaths;
        String uploadFilename;
        StorageServiceClient.UploadFileType fileType;
        /**
         * The current file's uploader, which the cancel callback reads so it can stop an upload in
         * progress.
         */
        StorageServiceClient.Uploader uploader;

        /**
         * Set by the completion callback while it holds the per-file lock. The wait loop uses it
         * to tell a real completion from a spurious wakeup.
         */
        boolean uploaded;
        /**
         * Declared volatile because the completion callback writes it and the UI-thread Runnable
         * reads it.
         */
        private volatile StorageServiceClient.ProcessError taskError;
        /**
         * Set by the progress overlay's cancel request. It is checked after each file completes,
         * so the loop stops before starting the next file.
         */
        boolean canceled;


        @Override
        protected Void doInBackground(Void ... v) {
            final OverlayProgress progress = new OverlayProgress();

            progress.show(getString(R.string.uploading_notification), new CancelRequestCallback() {
                @Override
                public void onCancelRequest(Intent cancelIntent) {
                    // The running upload is cancelled only if the uploader allows it, but the flag
                    // is set in either case.
                    if (uploader != null && uploader.isCancelable()) {
                        uploader.cancel();
                    }
                    canceled = true;
                }
            });

            // Make PDF data
            String extension = "";
            boolean isPdf = StorageServiceClient.UploadFileType.PDF.equals(fileType);
            if (isPdf) {
                extension = ".pdf";
                // The PDF is written next to the first source file and named after the upload
                // name; for example, name Trip gives /dir/Trip.pdf.
                String pdfPath = new File(localPaths.get(0)).getParent() +
                        "/" +
                        uploadFilename +
                        extension;
                libHaru haru = new libHaru();
                haru.createPDF((ArrayList<String>)localPaths, pdfPath);

                // After merging, the loop uploads only the single PDF.
                localPaths.clear();
                localPaths.add(pdfPath);
            } else if (StorageServiceClient.UploadFileType.JPEG.equals(fileType)) {
                extension = ".jpg";
            }
            // True when the user changed the default name. This decides how names are numbered
            // when several files are uploaded.
            boolean isChangeFileName = !uploadFilename.equals(generateUploadFilename(0));
            int count = localPaths.size();

            // Upload loop
            for (int idx = 0; idx < count; idx++) {
                String localPath = localPaths.get(idx);
                String remoteName = uploadFilename + extension;
                // A single file keeps the plain name. With several files, an edited name gets a
                // three-digit index: Trip with 3 JPEGs gives Trip001.jpg through Trip003.jpg. The
                // default name instead uses the scan counter plus the index, and the progress text
                // shows a count such as 2/3.
                if (count > 1) {
                    if (isChangeFileName) {
                        remoteName = String.format("%s%03d%s", uploadFilename, idx + 1, extension);
                    } else {
                        remoteName = String.format("%s%s", generateUploadFilename(idx), extension);
                    }
                    progress.changeMessage(getString(R.string.uploading_notification) + (idx + 1) + "/" + count);
                }

                // upload
                final Lock taskLock = new ReentrantLock();
                final Condition waitUploadTaskComplete = taskLock.newCondition();
                try {
                    taskLock.lock();
                    uploaded = false;
                    taskError = StorageServiceClient.ProcessError.NONE;
                    uploader = getStorageClient().getUploader(StorageProcessUploadActivity.this,
                                                              fileType, localPath, remoteName);
                    uploader.start(new StorageServiceClient.UploadCompletion() {
                        @Override
                        public void onUploadComplete(String localPath1, String remoteName1, StorageServiceClient.ProcessError error) {
                            try {
                                taskLock.lock();
                                taskError = error;
                                uploaded = true;
                                waitUploadTaskComplete.signal();
                            } catch (Exception e) {
                                EPLog.w("Storage", "onUploadComplete() exception <" + e.toString() + ">");
                            } finally {
                                taskLock.unlock();
                            }
                        }
                    });

                    // await releases the lock while waiting. The loop re-checks uploaded to
                    // survive spurious wakeups, and it skips waiting entirely if completion has
                    // already happened.
                    while(!uploaded) {
                        waitUploadTaskComplete.await();
                    }

                    // A cancel overrides any error the service reported, so the UI treats the
                    // outcome as CANCELED.
                    if (canceled || taskError != StorageServiceClient.ProcessError.NONE) {
                        if (canceled) {
                            taskError = StorageServiceClient.ProcessError.CANCELED;
                        }
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    taskError = StorageServiceClient.ProcessError.ERROR;
                    break;
                } finally {
                    taskLock.unlock();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success closes the activity. Otherwise the save button is re-enabled so the
                    // user can retry, and only ERROR shows a dialog, so cancels and other error
                    // values end silently.
                    if (taskError == StorageServiceClient.ProcessError.NONE) {
                        progress.dismiss();
                        finish();
                    } else {
                        setEnabledSaveButton(true);
                        if (taskError == StorageServiceClient.ProcessError.ERROR) {
                            showErrorDialog(R.string.upload_error_mes);
                        }
                        progress.dismiss();
                    }
                }
            });
            return null;
        }
    }
}
