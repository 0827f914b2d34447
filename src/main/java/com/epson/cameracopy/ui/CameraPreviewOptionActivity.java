/*
 * Shows and edits the camera preview settings: guide mode, auto-picture mode, save directory and
 * picture resolution. The activity hosts one PlaceholderFragment. The fragment reads the current
 * values from CameraPreviewControl, keeps the user's edits in its own fields, and writes them back
 * only when the done menu item is tapped, which also finishes the activity. The resolution dialog
 * reports its choice to the activity through onItemSelected, and the activity passes it on to the
 * fragment. Below Android 10 the save directory is picked with FolderSelectActivity, and from
 * Android 10 on with a SAF tree chooser; both return to onActivityResult under the same request
 * code.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.epson.cameracopy.device.CameraPreviewControl;

import epson.common.SAFUtils;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.SimpleMessageDialogFragment;
import epson.print.Util.ViewUtils;

import java.io.File;

public class CameraPreviewOptionActivity extends ActivityIACommon
                                        implements PictureResolutionDialogFragment.OnItemSelectedListener{

    /**
     * Used by both directory pickers, so onActivityResult handles the legacy folder path and the
     * SAF URI in one case.
     */
    private static final int CODE_DIRECTORY_SELECT = 1;

    /**
     * Can be null if findFragmentById finds nothing after recreation, which is why onItemSelected
     * checks it before use.
     */
    PlaceholderFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview_option);
        setActionBar(R.string.camera_option_title, true);
        ViewUtils.setWindowInsets(this);

        // Adds the fragment only on first creation. After recreation mFragment is taken from the
        // restored fragment in the container.
        if (savedInstanceState == null) {
            mFragment = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mFragment)
                    .commit();
        } else {
            mFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onItemSelected(boolean ok, int cameraPictureResolutionMode, Point cameraPictureSize) {
        // Only a confirmed choice changes the fragment's pending values. Nothing is saved to
        // CameraPreviewControl here; that waits for the done item.
        if (ok) {
            if (mFragment != null) {
                mFragment.changeSelectedCameraPictureResolution(cameraPictureResolutionMode, cameraPictureSize);
            }
        }
    }


    /**
     * Holds the pending settings until changeValueAndFinish copies them into CameraPreviewControl
     * in one step.
     */
    public static class PlaceholderFragment extends Fragment {

        private CameraPreviewControl mCameraPreviewControl;

        /**
         * Can be enabled only while guide mode is on and the device reports auto-picture hardware;
         * otherwise it is forced off.
         */
        Switch mAutoPhotoToggleButton;
        Switch mGuideToggleButton;

        String mSaveDirectoryName;

        private TextView mSaveDirectoryText;
        private TextView mPictureResolutionText;

        private int mCameraPictureResolutionMode;   // 0: auto, 1: custom size
        /**
         * Null in auto mode (0); holds the width and height only in custom mode (1).
         */
        private Point mCameraPictureSize;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_camera_preview_option, container, false);
            mCameraPreviewControl = CameraPreviewControl.getInstance(getActivity());

            // Needed so the fragment's onCreateOptionsMenu adds the done item to the activity's
            // action bar.
            setHasOptionsMenu(true);

            mGuideToggleButton = (Switch) rootView.findViewById(R.id.guideToggleButton);
            mGuideToggleButton.setChecked(mCameraPreviewControl.getGuideMode());
            mGuideToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning guide mode off also unchecks and disables auto-picture.
                    changeAutoPhotoToggleButtonStatus(isChecked);
                }
            });

            mAutoPhotoToggleButton = (Switch) rootView.findViewById(R.id.autoPictureToggleButton);
            mAutoPhotoToggleButton.setChecked(mCameraPreviewControl.getAutoPictureMode());
            // The listener fires only on later changes, so the guide/auto-picture dependency is
            // applied once here. A stored auto-picture value of true is shown unchecked when guide
            // mode is off.
            changeAutoPhotoToggleButtonStatus(mGuideToggleButton.isChecked());

            LinearLayout saveDirectoryLayout = rootView.findViewById(R.id.save_directory_layout);
            saveDirectoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSaveDirectoryActivity();
                }
            });
            mSaveDirectoryText = (TextView) rootView.findViewById(R.id.saveDirectoryText);
            // Below Android 10 the stored directory is always shown. From Android 10 on, if no
            // usable SAF directory is available, the picker flow starts right away and the label
            // is filled in from its result.
            if (SAFUtils.isSAFSaveDirectoryAvailable(getActivity().getApplicationContext()) ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                setSaveDirectoryText(mCameraPreviewControl.getSaveDirecotry());
            } else {
                startSaveDirectoryActivity();
            }

            View pictureResolutionLayout = rootView.findViewById(R.id.picture_resolution_layout);
            pictureResolutionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPictureResolutionDialog();
                }
            });
            mPictureResolutionText = rootView.findViewById(R.id.pictureResolutionText);
            // Must run before setPictureResolutionText, which reads the mode and size fields it
            // sets.
            setCameraPictureResolutionModeFromCameraPreviewControl();
            setPictureResolutionText();

            return rootView;
        }

        /**
         * set mCameraPictureResolutionMode member variable
         * get it from CameraPreviewControl (onCreateView())
         */
        private void setCameraPictureResolutionModeFromCameraPreviewControl() {
            mCameraPictureResolutionMode = mCameraPreviewControl.getPictureResolutionMode();
            mCameraPictureSize = null;
            // The size is read only for custom mode, so auto mode keeps mCameraPictureSize null,
            // the same rule changeSelectedCameraPictureResolution follows.
            if (mCameraPictureResolutionMode == 1) {
                mCameraPictureSize = mCameraPreviewControl.getPictureSize();
            }
        }

        /**
         * keep the resolution selected in the dialog and show it (CameraPreviewOptionActivity.onItemSelected())
         */
        public void changeSelectedCameraPictureResolution(int selectedCameraPictureResolutionMode, Point selectedCameraPictureSize) {
            mCameraPictureResolutionMode = selectedCameraPictureResolutionMode;
            // Any mode other than 0 keeps the size passed in, even if it is null.
            if (selectedCameraPictureResolutionMode == 0) {
                mCameraPictureSize = null;
            } else {
                mCameraPictureSize = selectedCameraPictureSize;
            }

            setPictureResolutionText();
        }

        private void setPictureResolutionText() {
            if (mCameraPictureResolutionMode == 0) {
                mPictureResolutionText.setText(R.string.picture_size_auto);
            } else {
                // A custom size is shown only if both sides are positive. For example, a size of
                // (0, 480) leaves the label empty.
                if (mCameraPictureSize != null && mCameraPictureSize.x > 0 && mCameraPictureSize.y > 0) {
                    String pictureSizeString = CameraPreviewControl.getPictureSizeString(mCameraPictureSize.x, mCameraPictureSize.y);
                    mPictureResolutionText.setText(pictureSizeString);
                } else {
                    mPictureResolutionText.setText("");
                }
            }
        }

        private void openPictureResolutionDialog() {
            // The dialog opens with the pending mode and size. The activity implements the
            // dialog's listener and passes the choice back through
            // changeSelectedCameraPictureResolution.
            PictureResolutionDialogFragment.newInstance(
                    mCameraPictureResolutionMode,
                    mCameraPictureSize
            )
                    .show(getActivity().getSupportFragmentManager(), "picture-resolution");
        }

        /**
         * The only place the pending values are persisted. Leaving the screen any other way
         * discards them.
         */
        private void changeValueAndFinish() {
            mCameraPreviewControl.setGuideMode(mGuideToggleButton.isChecked());
            mCameraPreviewControl.setAutoPictureMode(mAutoPhotoToggleButton.isChecked());
            mCameraPreviewControl.setSaveDirecotry(mSaveDirectoryName);

            // A non-auto mode is saved by storing the size alone; no separate custom-mode call is
            // made.
            if (mCameraPictureResolutionMode == 0) {
                mCameraPreviewControl.setPictureResolutionModeAuto();
            } else {
                mCameraPreviewControl.setPictureSize(mCameraPictureSize);
            }

            getActivity().finish();
        }

        private void changeAutoPhotoToggleButtonStatus(boolean guide){
            // Both conditions are needed to enable the switch. Otherwise it is unchecked first and
            // then disabled, so a disabled switch never stays checked.
            if (guide == true && mCameraPreviewControl.hasAutoPictureHardware(getActivity())) {
                mAutoPhotoToggleButton.setEnabled(true);
            } else {
                mAutoPhotoToggleButton.setChecked(false);
                mAutoPhotoToggleButton.setEnabled(false);
            }
        }

        private void setSaveDirectoryText(String saveDirectoryName){
            if (saveDirectoryName.contains("content://") == true) {
                Uri uri = Uri.parse(saveDirectoryName);
                mSaveDirectoryName = saveDirectoryName;
                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity().getApplicationContext(), uri);
                String safDirectoryname = documentFile.getName();
                mSaveDirectoryText.setText(safDirectoryname);
            }else{
                mSaveDirectoryName = saveDirectoryName;
                File file = new File(mSaveDirectoryName);
                mSaveDirectoryText.setText(file.getName());
            }
        }

        /**
         * Called both when the directory row is clicked and from onCreateView when no SAF
         * directory is available.
         */
        public void startSaveDirectoryActivity() {
            FragmentActivity activity = getActivity();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                Intent intent = new Intent(activity, FolderSelectActivity.class);
                startActivityForResult(intent, CODE_DIRECTORY_SELECT);
            }else{
                //android10
                showDialogBeforeOpenSAF();//SAF

            }
        }

        private void showDialogBeforeOpenSAF() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.str_SAFsave_confirmation_message)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = SAFUtils.getSAFSaveDirectorySelectionIntent(getActivity().getApplicationContext(),null);
                            startActivityForResult(intent, CODE_DIRECTORY_SELECT);
                        }
                    })
                    .setCancelable(false);
            // Not cancelable, so back or an outside tap cannot close it; only OK closes it, and OK
            // launches the tree chooser.
            builder.show();
        }

        /**
         * change current directory
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case CODE_DIRECTORY_SELECT:
                    // Any other result code except 1 is ignored and the current directory stays as
                    // it is.
                    if (resultCode == Activity.RESULT_OK && null != data) {
                        String selectResult = null;
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // FolderSelectActivity returns the chosen path in the "SELECT_Folder"
                            // extra. The SAF chooser instead returns the tree URI as the intent
                            // data.
                            selectResult = data.getStringExtra("SELECT_Folder");
                        } else {
                            //android 10 (Build.VERSION_CODES.Q)
                            selectResult = data.getData().toString();
                        }
                        // A missing extra leaves the previous directory and label unchanged.
                        if (selectResult != null) {
                            setSaveDirectoryText(selectResult);
                        }
                    }else if (resultCode == 1) {
                        //no folder could be selected
                        SimpleMessageDialogFragment.newInstance(R.string.file_save_error_message).
                                show(getFragmentManager(), "error-dialog");

                    }
                    break;
            }

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Adds the done item. Selecting it triggers changeValueAndFinish through
            // onOptionsItemSelected.
            inflater.inflate(R.menu.menu_done, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            //noinspection SimplifiableIfStatement
            if (id == R.id.menuSettingsDone) {
                changeValueAndFinish();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

    }
}
