/*
 * Shows a preview of one image, either a camera capture or a file picked from a folder, and lets
 * the user save it, send it to print preview or crop it. onCreate checks the intent extras and
 * adds a PlaceholderFragment. The fragment holds an ImagePreviewFile: a camera file is wrapped at
 * once, while a folder file is converted through ImageFolderFileViewModel with the progress bar
 * showing. The progress bar's visibility doubles as a busy flag: while it shows, the buttons and
 * back navigation do nothing. Results of permission, crop and directory requests come back to the
 * fragment's onActivityResult by request code.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.epson.cameracopy.alt.UiCommon;
import com.epson.cameracopy.device.CameraFile;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.mobilephone.common.wifidirect.NfcTagUtils;

import epson.common.ImageUtil;
import epson.common.SAFUtils;
import epson.common.ScalableImageView;
import epson.common.Utils;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityIACommon;
import epson.print.ActivityRequestPermissions;
import epson.print.EPImageUtil;
import epson.print.IprintApplication;
import epson.print.R;
import epson.print.SimpleMessageDialogFragment;
import epson.print.Util.CommonMessage;
import epson.print.Util.ViewUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ImagePreviewActivity extends ActivityIACommon {

    /**
     * Intent extra holding a serialized CameraFile; onCreate finishes when it arrives together
     * with PARAM_PICTURE_FILENAME.
     */
    public static final String PARAM_CAMERA_FILE = "camera-file";
    /**
     * Intent extra holding the path of a folder image; the fragment reads it back under the same
     * "file_name" key.
     */
    public static final String PARAM_PICTURE_FILENAME = "file_name";
    public static final String PARAM_SHOW_SIZE_SET_MESSAGE_ON_PRINT_PREVIEW = "pram-sizeset-message-printpreview";
    /**
     * Request codes that tell results apart in the fragment's onActivityResult. Crop replaces the
     * preview, the two permission codes resume saving or conversion, and the directory code stores
     * the chosen SAF tree.
     */
    private static final int REQEST_CODE_IMAGE_CROP = 1;
    private static final int REQEST_RUNTIMEPERMMISSION = 2;
    private static final int REQUEST_WRITE_PERMISSION_FOR_IMAGE_FORMAT_CONVERT = 3;
    private static final int REQUEST_CODE_DIRECTORY_SELECT = 4;
    /**
     * Set only when the activity is first created; onBack consults it only when it is non-null.
     */
    private PlaceholderFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);
        setActionBar(R.string.image_preview_title, true);
        ViewUtils.setWindowInsets(this);
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second one.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null) {
                finish();
                return;
            }
            String fileName = intent.getStringExtra(PARAM_PICTURE_FILENAME);
            CameraFile cameraFile =
                    ExtrasCompat.getSerializableExtraCompat(intent, PARAM_CAMERA_FILE, CameraFile.class);
            // Exactly one source is accepted. For example, only "file_name"="a.jpg" passes this
            // check and the next; no extras, or both keys, finish the activity.
            if (fileName == null && cameraFile == null) {
                finish();
                return;
            }
            // Not null here, because at least one of the two extras was read from it above.
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey(PARAM_PICTURE_FILENAME) && bundle.containsKey(PARAM_CAMERA_FILE)) {
                finish();
                return;
            }
            // A camera capture is shown only if its file still exists on disk; otherwise the
            // screen closes.
            if(cameraFile != null) {
                String captureImageFileName = cameraFile.getValidFileName();
                File captureImage = new File(captureImageFileName);
                if (!captureImage.exists()) {
                    finish();
                    return;
                }
            }
            // Exactly one of the two arguments is non-null at this point.
            mFragment = PlaceholderFragment.getInstance(fileName, cameraFile);
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disable foreground dispatch
        NfcTagUtils.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Confirm foreground dispatch settings of nfc.
        NfcTagUtils.enableForegroundDispatch(this, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands the newly delivered intent to CommonMessage, which decides whether to show an
        // invalid-print message.
        CommonMessage.showInvalidPrintMessageIfEpsonNfcPrinter(this, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this activity adds no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        // imageConvert中の場合抜けられないようにします
        if (null != mFragment && mFragment.checkProgress()) {
            return;
        }
        // Back does not just finish; it returns to the camera preview instead.
        backCameraPreviewActivity();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing CameraPreviewActivity in the task. Activities
     * above it, including this one, are finished, and that instance receives onNewIntent instead
     * of being recreated.
     */
    public void backCameraPreviewActivity() {
        Intent intent = new Intent(this, CameraPreviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Owns the preview UI and the current ImagePreviewFile. That file can be replaced after a
     * crop, and it is saved into the instance state.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String PARAM_CAMERA_FILE = "camera-file";
        /**
         * Holds the same string as ImagePreviewActivity.PARAM_PICTURE_FILENAME, which
         * observeImageConvertFromArgument uses to read this argument.
         */
        private static final String PARAM_FILE_NAME = "file_name";
        /**
         * Bundle key under which the current preview file is saved and restored.
         */
        private static final String KEY_PREVIEW_FILE = "preview-file";
        private ScalableImageView mImageView;
        private ProgressBar mProgressBar;
        /**
         * Null for a folder image until conversion finishes; the buttons are blocked until then by
         * the progress-bar check.
         */
        ImagePreviewFile mImagePreviewFile;
        private Button mSaveButton;
        /**
         * True for folder images, false for camera files and after a crop. When true, print
         * preview gets the "display-sizeset-message" extra.
         */
        private boolean mShowSetDisplaySizeMessageOnPrintPreview;

        public static PlaceholderFragment getInstance(String fileName, CameraFile cameraFile) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putCharSequence(PARAM_FILE_NAME, fileName);
            args.putSerializable(PARAM_CAMERA_FILE, cameraFile);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs a public no-argument constructor to recreate the fragment; the data
         * travels in the arguments Bundle instead.
         */
        public PlaceholderFragment() {
        }

        private void setPreview(ScalableImageView imageView, String fileName) {
            Bitmap bitmap = ImageUtil.loadBitmap(fileName, 1200, 1200, true, true);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int rot = 0;
            // A non-null matrix produces a transformed copy through createBitmap with filtering
            // on; a null matrix keeps the decoded bitmap as is.
            Matrix matrix = EPImageUtil.getRotateMatrix(fileName);
            if (matrix != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            }

            imageView.SetImageBitmap(bitmap, getResources());
            imageView.SetRotate(rot);
        }

        /**
         * プレビュー表示します。
         */
        public void setPreview() {
            // A null print file name leaves the view unchanged.
            String previewFileName = mImagePreviewFile.getPrintFileName();
            if (null != previewFileName) {
                setPreview(mImageView, previewFileName);
            }
        }

        /**
         * プレビュー表示のリストアを行います。
         * メモリ確保が済んでいない場合のみ、イメージのリストアを行います。
         */
        public void restorePreview() {
            // Redraws only after releasePreviewBitmap has cleared the view (getBitmap is null), so
            // onStart does not decode the file again while the bitmap is still held.
            if ((null != mImageView) && (null != mImagePreviewFile)) {
                if (null == mImageView.getBitmap()) {
                    setPreview();
                }
            }
        }

        /**
         * バックグランドに遷移した時に、メモリを解放します。
         */
        public void releasePreviewBitmap() {
            if (null != mImageView) {
                // Dropping the bitmap lets its memory be reclaimed; restorePreview reloads it from
                // the file later.
                mImageView.SetImageBitmap(null, null);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After recreation the saved file wins over the arguments, so a file replaced by a
            // crop is kept instead of the original.
            if (null != savedInstanceState) {
                mImagePreviewFile = (ImagePreviewFile) savedInstanceState.getSerializable(KEY_PREVIEW_FILE);
                return;
            }
            Bundle bundle = getArguments();
            if (null == bundle) {
                return;
            }
            // A camera file is ready at once. For a folder image mImagePreviewFile stays null,
            // which makes onCreateView start the conversion.
            CameraFile cameraFile = (CameraFile) bundle.getSerializable(PARAM_CAMERA_FILE);
            if (null != cameraFile) {
                mShowSetDisplaySizeMessageOnPrintPreview = false;
                mImagePreviewFile = new CameraFileAdapter(cameraFile);
            } else {
                mShowSetDisplaySizeMessageOnPrintPreview = true;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_image_preview_view, container, false);
            mImageView = rootView.findViewById(R.id.preview_view);
            mProgressBar = rootView.findViewById(R.id.progressBar);
            mSaveButton = rootView.findViewById(R.id.save_button);
            // The handlers below return early while the progress bar shows, so nothing acts on a
            // file that is still being converted.
            mSaveButton.setOnClickListener(view -> {
                if (checkProgress()) {
                    return;
                }
                if (ActivityRequestPermissions.isRuntimePermissionSupported()) {
                    String[] permission = Utils.getMediaPermission();
                    String[] title = {getString(R.string.permission_dialog_title), getString(R.string.permission_dialog_title)};
                    String[] message = {ActivityRequestPermissions.DialogParameter.setMessage2(PlaceholderFragment.this, getString(R.string.permission_dialog_message_storage)),
                            ActivityRequestPermissions.DialogParameter.setMessage3A(PlaceholderFragment.this, getString(R.string.permission_dialog_message_storage), getString(R.string.permission_function_storage))};
                    ActivityRequestPermissions.Permission permissions = new ActivityRequestPermissions.Permission(permission[0], title, message);
                    // When permission is missing, the request is launched and the save stops here;
                    // a grant resumes it under REQEST_RUNTIMEPERMMISSION in onActivityResult.
                    if (!ActivityRequestPermissions.checkPermission(getActivity(), permission)) {
                        ActivityRequestPermissions.requestPermission(PlaceholderFragment.this, permissions, REQEST_RUNTIMEPERMMISSION);
                        return;
                    }
                }
                // On Android 10 and later with no usable SAF save directory, the user is asked to
                // pick one first. Otherwise the image is saved directly.
                if (!SAFUtils.isSAFSaveDirectoryAvailable(getActivity().getApplicationContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showDialogBeforeOpenSAF();
                } else {
                    PlaceholderFragment.this.saveImage();
                }
            });

            Button printPreviewButton = (Button) rootView.findViewById(R.id.print_button);
            printPreviewButton.setOnClickListener(view -> {
                if (checkProgress()) {
                    return;
                }
                PlaceholderFragment.this.startPrintPreviewActivity();
            });
            Button imageCollectButton = (Button) rootView.findViewById(R.id.retouch_button);
            imageCollectButton.setOnClickListener(view -> {
                if (checkProgress()) {
                    return;
                }
                PlaceholderFragment.this.startImageCollectActivity();
            });
            // A file already known here (a camera capture or restored state) is drawn at once.
            // Otherwise the progress bar marks the fragment busy until conversion finishes.
            if (null != mImagePreviewFile) {
                mProgressBar.setVisibility(View.GONE);
                setPreview();
                UiCommon.setButtonEnabled(mSaveButton, mImagePreviewFile.needSaveButton());
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                observeImageConvertFromArgument();
            }
            return rootView;
        }

        /*
         * 外のフォルダからイメージを参照した場合は、ImageFolderFileLiveDataで処理をします。
         */
        private void observeImageConvertFromArgument() {
            Bundle args = getArguments();
            if (null != args) {
                // Returns null for a camera-file launch, so conversion is started only for folder
                // images.
                CharSequence localSequence = args.getCharSequence(ImagePreviewActivity.PARAM_PICTURE_FILENAME);
                if (null != localSequence) {
                    observeImageFolderFile((String)localSequence);
                }
            }
        }

        private void observeImageFolderFile(String fileName) {
            if (null == fileName){
                return;
            }
            ImageFolderFile imageFolderFile = new ImageFolderFile(fileName);
            // Only files that need conversion ask for storage permission. If a request was
            // launched, conversion restarts from onActivityResult under
            // REQUEST_WRITE_PERMISSION_FOR_IMAGE_FORMAT_CONVERT.
            if (imageFolderFile.needsConvert(IprintApplication.getInstance())) {
                if (requestWritePermissionIfNeeded()) {
                    return;
                }
            }
            // The provider is scoped to this fragment. Observing with the view lifecycle owner
            // removes the observer when the view is destroyed, so a stale view never receives the
            // result.
            ImageFolderFileViewModel viewModel = new ViewModelProvider(this).get(ImageFolderFileViewModel.class);
            viewModel.setOriginalData(imageFolderFile);
            viewModel.getData().observe(getViewLifecycleOwner(), new Observer<ImageFolderFile>() {
                @Override
                public void onChanged(ImageFolderFile imageFolderFile) {
                    localFolderFileViewModelPrepared(imageFolderFile);
                }
            });
        }

        /**
         * Returns true only when a permission request was launched, telling the caller to stop. It
         * returns false when runtime permissions are unsupported or already granted.
         */
        private boolean requestWritePermissionIfNeeded() {
            if (ActivityRequestPermissions.isRuntimePermissionSupported()) {
                String[] permission = Utils.getMediaPermission();
                String[] title = {getString(R.string.permission_dialog_title), getString(R.string.permission_dialog_title)};
                String[] message = {ActivityRequestPermissions.DialogParameter.setMessage2(PlaceholderFragment.this, getString(R.string.permission_dialog_message_storage)),
                        ActivityRequestPermissions.DialogParameter.setMessage3A(PlaceholderFragment.this, getString(R.string.permission_dialog_message_storage), getString(R.string.permission_function_storage))};
                ActivityRequestPermissions.Permission permissions = new ActivityRequestPermissions.Permission(permission[0], title, message);
                if (!ActivityRequestPermissions.checkPermission(getActivity(), permission)) {
                    ActivityRequestPermissions.requestPermission(PlaceholderFragment.this, permissions, REQUEST_WRITE_PERMISSION_FOR_IMAGE_FORMAT_CONVERT);
                    return true;
                }
            }
            return false;
        }

        /**
         * Visible from onCreateView until localFolderFileViewModelPrepared hides it, so this is
         * the fragment's busy flag.
         */
        private boolean checkProgress() {
            return mProgressBar.getVisibility() == View.VISIBLE;
        }

        /**
         * Hides the progress bar first, which unblocks the buttons. restorePreview then draws,
         * because no bitmap has been set yet.
         */
        private void localFolderFileViewModelPrepared(ImageFolderFile imagePreviewFile) {
            mProgressBar.setVisibility(View.GONE);
            mImagePreviewFile = imagePreviewFile;
            UiCommon.setButtonEnabled(mSaveButton, mImagePreviewFile.needSaveButton());
            restorePreview();
        }

        @Override
        public void onStart(){
            super.onStart();
            // Pairs with onStop, which releases the bitmap; coming back to the foreground decodes
            // it again.
            restorePreview();
        }

        @Override
        public void onPause() {
            // Temporary files are deleted only when the activity is really finishing, so a paused
            // screen can still use them when it resumes.
            if (getActivity().isFinishing()) {
                releasePreviewBitmap();
                if (null != mImagePreviewFile) {
                    mImagePreviewFile.deleteTemporaryFile();
                }
            }
            super.onPause();
        }

        @Override
        public void onStop() {
            releasePreviewBitmap();
            super.onStop();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The held object must also implement Serializable, or this cast throws.
            outState.putSerializable(KEY_PREVIEW_FILE, (Serializable) mImagePreviewFile);
        }

        public void saveImage() {

            // Disabled before saving and re-enabled only on failure, so a successful save cannot
            // be repeated until a crop replaces the file.
            UiCommon.setButtonEnabled(mSaveButton, false);
            Context context = getActivity().getApplicationContext();
            String saveDirectory = CameraPreviewControl.getInstance(getActivity()).getSaveDirecotry();

            if (mImagePreviewFile.doSave(saveDirectory)) {

                String saveDirectoryName;

                // On Android 10 and later the name shown is that of the SAF tree. Earlier versions
                // register the file with the gallery and show the name of the print file's parent
                // folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10
                    Uri directory = SAFUtils.getSAFSaveDirectory(context, null);
                    DocumentFile df = DocumentFile.fromTreeUri(context, directory);
                    saveDirectoryName = df.getName();
                } else {
                    File file = new File(mImagePreviewFile.getPrintFileName());
                    ImageUtil.galleryAddPic(getActivity(), file);
                    saveDirectoryName = file.getParentFile().getName();
                }

                // ok dialog
                FileSaveDialogFragment fragment =
                        FileSaveDialogFragment.newInstance(1, saveDirectoryName);
                fragment.show(getFragmentManager(), "ok-dialog");
            } else {
                UiCommon.setButtonEnabled(mSaveButton, true);
                SimpleMessageDialogFragment fragment =
                        SimpleMessageDialogFragment.newInstance(R.string.file_save_error_message);
                fragment.show(getFragmentManager(), "error-dialog");
            }
        }

        public void startPrintPreviewActivity() {
            String printFileName = mImagePreviewFile.getPrintFileName();
            if (null == printFileName) {
                return;
            }
            Intent intent = new Intent(getActivity(), PrintPreviewActivity.class);
            // Print preview receives a single-element list under "imageList".
            ArrayList<String> printList = new ArrayList<>(1);
            printList.add(printFileName);
            intent.putExtra("imageList", printList);
            if (mShowSetDisplaySizeMessageOnPrintPreview) {
                intent.putExtra("display-sizeset-message", true);
            }
            startActivity(intent);
        }

        public void startImageCollectActivity() {
            // A null name means there is nothing to crop, and no activity is started.
            String imageProcFileName = mImagePreviewFile.getImageProcFileName(getActivity());
            if (null == imageProcFileName) {
                return;
            }
            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            intent.putExtra("image_file_name", imageProcFileName);
            startActivityForResult(intent, REQEST_CODE_IMAGE_CROP);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            Context context = getContext();
            switch (requestCode) {
                // A crop result replaces the current file. The old temporary file is deleted
                // first, and the result is wrapped as a new CameraFile dated now. It is then shown
                // with the size-set message turned off and passed straight to print preview.
                case REQEST_CODE_IMAGE_CROP:
                    if (resultCode == Activity.RESULT_OK) {
                        String fileName = data.getStringExtra("corrected_file_name");
                        if (null != fileName) {
                            mImagePreviewFile.deleteTemporaryFile();
                            CameraFile cameraFile = new CameraFile(new Date(), fileName);
                            mImagePreviewFile = new CameraFileAdapter(cameraFile);
                            setPreview();
                            UiCommon.setButtonEnabled(mSaveButton, mImagePreviewFile.needSaveButton());
                            mShowSetDisplaySizeMessageOnPrintPreview = false;
                            startPrintPreviewActivity();
                        }
                    }
                    break;
                // A granted permission repeats the save-button decision: pick a SAF directory
                // first, or save directly.
                case REQEST_RUNTIMEPERMMISSION:
                    if(resultCode == Activity.RESULT_OK) {
                        if (!SAFUtils.isSAFSaveDirectoryAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            showDialogBeforeOpenSAF();
                        } else  {
                            saveImage();
                        }
                    }
                    break;
                // When permission is denied, the activity finishes, because a folder image that
                // needs conversion cannot be shown.
                case REQUEST_WRITE_PERMISSION_FOR_IMAGE_FORMAT_CONVERT:
                    if (resultCode == Activity.RESULT_OK) {
                        observeImageConvertFromArgument();
                    } else {
                        Activity activity = getActivity();
                        if (null != activity) {
                            activity.finish();
                        }
                    }
                    break;
                // The chosen tree URI is stored before saving, so the next save skips the picker.
                // A cancel leaves the save button enabled.
                case REQUEST_CODE_DIRECTORY_SELECT:
                    if (resultCode == Activity.RESULT_OK) {
                        Uri directory = data.getData();
                        SAFUtils.setSAFSaveDirectory(getActivity().getApplicationContext(), directory);
                        saveImage();
                    }
                    break;

            }

        }

        private void showDialogBeforeOpenSAF() {
            // The dialog has only an OK button and cannot be cancelled, so the user always goes on
            // to the directory picker, whose result arrives under REQUEST_CODE_DIRECTORY_SELECT.
            new AlertDialog.Builder(getActivity()).setMessage(R.string.str_SAFsave_confirmation_message)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = SAFUtils.getSAFSaveDirectorySelectionIntent(getActivity().getApplicationContext(), null);
                            startActivityForResult(intent, REQUEST_CODE_DIRECTORY_SELECT);
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Confirms a successful save and names the destination folder. The name travels in arguments
     * so it survives recreation.
     */
    public static class FileSaveDialogFragment extends DialogFragment {

        private static final String PARAM_TYPE = "type";
        private static final String PARAM_FILENAME = "filename";

        private String mFileName;

        static FileSaveDialogFragment newInstance(int type, String fileName) {
            FileSaveDialogFragment fragment = new FileSaveDialogFragment();
            Bundle args = new Bundle();
            args.putInt(PARAM_TYPE, type);
            args.putString(PARAM_FILENAME, fileName);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            bundle.getInt(PARAM_TYPE);
            mFileName = bundle.getString(PARAM_FILENAME);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            Resources resources = getResources();
            // The folder name is inserted as the format argument of image_save_message.
            String message = resources.getString(R.string.image_save_message, mFileName);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }
    }
}
