/*
 * Shows one image page with a toggle that adds or removes that file from the shared ImageSelector
 * obtained through mListener. The toggle starts in the state the selector reports for mFileName.
 * User taps go through MyToggleButton to selectImageOnMultiFileMode, which enforces the selector's
 * limit and refreshes the activity menu.
 */
package epson.print.imgsel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import epson.common.ScalableImageView;
import epson.print.R;

/**
 * Image Pager Fragment with a selection toggle
 */
public class ImageViewMultiSelectFragment extends ImageViewBaseFragment {

    /**
     * @param fileName file path
     * @return this fragment
     */
    public static ImageViewMultiSelectFragment newInstance(String fileName) {
        ImageViewMultiSelectFragment imgMultiSelFragment = new ImageViewMultiSelectFragment();
        Bundle args = new Bundle();
        // The path is stored under the "file_name" argument key.
        args.putString("file_name", fileName);
        imgMultiSelFragment.setArguments(args);
        return imgMultiSelFragment;
    }

    protected MyToggleButton mMyToggleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_image_view_multi, container, false);
        mImageView = (ScalableImageView) view.findViewById(R.id.imageView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.imageLoadProgressBar);

        // mListener and mFileName are used here, so they must already be set when onCreateView
        // runs.
        ImageSelector selector = mListener.getSelector();
        boolean isVisible = selector.isSelected(mFileName);

        View button = view.findViewById(R.id.myToggle);
        mMyToggleButton = new MyToggleButton(this, button, isVisible);

        // The base call comes after the image view and progress bar fields are set. Its returned
        // view is ignored, and this layout is returned instead.
        super.onCreateView(inflater, container, savedInstance);
        return view;
    }

    private void selectImageOnMultiFileMode(boolean isSelected) {
        ImageSelector selector = mListener.getSelector();
        if (isSelected) {
            // At the limit the toggle is set back with forceSetChecked, which skips the callback
            // so this method is not re-entered, and a dialog explains why.
            if (!selector.canAdd()) {
                if (mMyToggleButton != null) {
                    mMyToggleButton.forceSetChecked(false);
                }
                LocalAlertDialogFragment dialog
                        = LocalAlertDialogFragment.newInstance(
                        getString(R.string.max_image), 2);
                try {
                    // Showing a dialog fragment after the state has been saved throws
                    // IllegalStateException; the dialog is then simply skipped.
                    dialog.show(getChildFragmentManager(), "alert dialog");
                } catch (IllegalStateException e) {
                    // Do nothing.
                }
                return;
            }
            selector.add(mFileName);
        } else {
            selector.remove(mFileName);
        }
        // Rebuilds the options menu so the activity's title count and Done state follow the
        // change.
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Toggle Button
     */
    static class MyToggleButton {
        private ImageView mToggleImage;
        private TextView mToggleText;
        /**
         * Source of truth for the toggle; forceSetChecked keeps the image view's selected flag
         * equal to it.
         */
        private boolean mMyToggleChecked;
        private ImageViewMultiSelectFragment mImageViewMultiSelectFragment;

        public MyToggleButton(ImageViewMultiSelectFragment imgMultiSelFragment,
                              View targetView, boolean toggleState) {
            mImageViewMultiSelectFragment = imgMultiSelFragment;
            init(targetView, toggleState);
        }

        public void init(View view, boolean toggleState) {
            mToggleImage = (ImageView) view.findViewById(R.id.myToggleImage);
            mToggleImage.setClickable(false);
            mToggleText = (TextView) view.findViewById(R.id.myToggleText);
            mToggleText.setClickable(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheckStatus();
                }
            });
            forceSetChecked(toggleState);
        }

        private void toggleCheckStatus() {
            // Reads the image view's selected flag, which forceSetChecked keeps equal to
            // mMyToggleChecked, and asks for the opposite.
            setMyChecked(!mToggleImage.isSelected());
        }

        public void forceSetChecked(boolean checked) {
            mMyToggleChecked = checked;
            syncTextState();
            mToggleImage.setSelected(mMyToggleChecked);
        }

        private void setMyChecked(boolean newToggleChecked) {
            // An unchanged state returns early, so the callback fires only on a real change.
            if (newToggleChecked == mMyToggleChecked) {
                return;
            }
            forceSetChecked(newToggleChecked);
            execCallback();
        }

        private void execCallback() {
            if (mImageViewMultiSelectFragment != null) {
                mImageViewMultiSelectFragment.selectImageOnMultiFileMode(mMyToggleChecked);
            }
        }

        private void syncTextState() {
            if (mMyToggleChecked) {
                mToggleText.setText(R.string.imgsel_view_pager_toggle_on);
            } else {
                mToggleText.setText(R.string.imgsel_view_pager_toggle_off);
            }
        }
    }

}
