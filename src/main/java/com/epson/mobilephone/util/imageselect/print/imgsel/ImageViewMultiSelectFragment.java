/*
 * Shows one pager image with a toggle that adds the image to, or removes it from, the
 * ImageSelector shared through mListener. onCreateView reads the current selection to set the
 * toggle's starting state without firing a callback, and tints the toggle from the hosting
 * activity's mBaseColor and mBorderColorId. A tap goes from MyToggleButton through setMyChecked to
 * selectImageOnMultiFileMode. That method updates the selector by file name and by Uri, then asks
 * the activity to rebuild its menu so the selected count refreshes.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.common.ScalableImageView;

public class ImageViewMultiSelectFragment extends ImageViewMultiSelectBridgeFragment {

    /**
     * Created in onCreateView and null before that, which is why selectImageOnMultiFileMode checks
     * it before resetting it.
     */
    protected MyToggleButton mMyToggleButton;

    public static ImageViewMultiSelectFragment newInstance(final String file_name) {
        final ImageViewMultiSelectFragment fragment = new ImageViewMultiSelectFragment();
        Bundle args = new Bundle();
        args.putString("file_name", file_name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps both the name and the Uri in the arguments Bundle, so they survive fragment
     * re-creation, unlike plain constructor fields.
     */
    public static ImageViewMultiSelectFragment newInstance(final String file_name, final Uri uri) {
        final ImageViewMultiSelectFragment fragment = new ImageViewMultiSelectFragment();
        Bundle args = new Bundle();
        args.putString("file_name", file_name);
        args.putParcelable("file_uri", uri);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_view_multi, parent, false);

        mImageView = (ScalableImageView) v.findViewById(R.id.imgsel_imageView);
        mProgressBar = (ProgressBar)v.findViewById(R.id.imgsel_imageLoadProgressBar);

        // The starting state comes from the shared selector, so a page that is recreated or swiped
        // back to still shows the image as selected.
        final boolean isSelected = mListener.getSelector().isSelected(mFileName);
        final View myToggle = v.findViewById(R.id.imgsel_myToggle);
        mMyToggleButton = new MyToggleButton(this, myToggle, isSelected);

        ImageViewPagerActivity activity = (ImageViewPagerActivity)getActivity();
        ImageView myToggleImageView = (ImageView)v.findViewById(R.id.myToggleImage);

        int backgroundId = R.drawable.imgsel_pager_sel_button_multi_back;
        int backgroundImage = R.drawable.imgsel_multi_checkbox;
        // Worked cases: mBaseColor 1 swaps both the back drawable and the checkbox image to blue.
        // Values 2 and 3 change only the back drawable and keep the default checkbox. Value 0, or
        // any other value, keeps both defaults.
        switch(activity.mBaseColor){
            case 1:
                backgroundId = R.drawable.imgsel_pager_sel_button_multi_back_blue;
                backgroundImage = R.drawable.imgsel_multi_checkbox_blue;
                break;
            case 2:
                backgroundId = R.drawable.imgsel_pager_sel_button_multi_back_akako;
                break;
            case 3:
                backgroundId = R.drawable.imgsel_pager_sel_button_multi_back_orange;
                break;
            default:
                break;
        }
        myToggle.setBackground(getResources().getDrawable(backgroundId));
        myToggleImageView.setImageDrawable(getResources().getDrawable(backgroundImage));
        TextView myToggleText = (TextView)v.findViewById(R.id.imgsel_myToggleText);
        myToggleText.setTextColor(getResources().getColor(activity.mBorderColorId));

        // The base implementation runs after the views are assigned, and its returned view is
        // ignored; v is the view that gets shown.
        super.onCreateView(inflater, parent, savedInstanceState);
        return v;
    }

    /**
     * Reached only on a real change of the toggle. When canAdd is false the add is refused. The
     * toggle is set back to unchecked through forceSetChecked, which does not call back here, and
     * a notice dialog is shown instead. The method then returns before the menu is refreshed.
     */
    private void selectImageOnMultiFileMode(final boolean isSelected) {
        final ImageSelector selector = mListener.getSelector();
        if (isSelected) {
            if (!selector.canAdd()) {
                if(null != mMyToggleButton){
                    mMyToggleButton.forceSetChecked(false);
                }
                final LocalAlertDialogFragment dialog = LocalAlertDialogFragment.newInstance(getString(R.string.max_image), ImageViewPagerActivity.DIALOG_CODE_NOTIFY);
                try {
                    // show throws IllegalStateException once the fragment manager has saved its
                    // state, for example while the activity goes to the background; the notice is
                    // then dropped.
                    dialog.show(getChildFragmentManager(), "alert dialog");
                } catch (final IllegalStateException e) {
                    // ダイアログを表示できない状態のため無視する。
                }
                return;
            } else {
                //noinspection ConstantConditions
                selector.add(mFileName);
                // The name and the Uri are added together here and removed together below, so the
                // selector's file list and Uri list change in step.
                selector.add(mFileUri);
            }
        } else {
            selector.remove(mFileName);
            selector.remove(mFileUri);
        }
        //noinspection ConstantConditions
        getActivity().invalidateOptionsMenu();
    }


    /**
     * Wraps a custom toggle made of a container holding an image and a text. mMyToggleChecked is
     * the state. The image's selected flag mirrors it for drawing, and a tap reads that flag.
     */
    static class MyToggleButton {
        private ImageView mToggleImage;
        private TextView mToggleText;
        private boolean mMyToggleChecked;
        private ImageViewMultiSelectFragment mImageViewMultiSelectFragment;

        public MyToggleButton(ImageViewMultiSelectFragment imageViewMultiSelectFragment, View toggleView, boolean isSelected) {
            mImageViewMultiSelectFragment = imageViewMultiSelectFragment;
            init(toggleView, isSelected);
        }

        public void init(View toggleView, boolean isSelected) {
            mToggleImage = (ImageView)toggleView.findViewById(R.id.myToggleImage);
            // The children are made non-clickable so that taps fall through to the container's
            // click listener.
            mToggleImage.setClickable(false);
            mToggleText =  (TextView) toggleView.findViewById(R.id.imgsel_myToggleText);
            mToggleText.setClickable(false);
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheckStatus();
                }
            });
            // The starting state is applied without the callback, so building the button never
            // changes the selection.
            forceSetChecked(isSelected);
        }

        /**
         * Flips based on the image's selected flag, which forceSetChecked keeps equal to
         * mMyToggleChecked.
         */
        private void toggleCheckStatus(){
            // チェック状態を反映
            setMyChecked(mToggleImage.isSelected() ? false : true);
        }

        /**
         * 同期して処理する場面用のsetMyChecked
         */
        public void forceSetChecked(boolean isChecked) {
            //チェック状態を抽出
            mMyToggleChecked = isChecked;
            // テキストを表示
            syncTextState();
            // 背景と文字色処理
            mToggleImage.setSelected(mMyToggleChecked);
        }

        /**
         * クリック時に呼び出されるsetMyChecked
         */
        private void setMyChecked(boolean isChecked) {
            // チェック状態が変わったかどうかを反映する
            if(isChecked == mMyToggleChecked){
                // Setting the current state again does nothing, so the callback fires only on a
                // real change.
                return;
            }
            //チェック状態を抽出
            forceSetChecked(isChecked);

            // コールバック実行
            execCallback();
        }

        /**
         * Passes the state after it has been applied, so a refused add can reset the view from
         * inside this callback.
         */
        private void execCallback() {
            // 画像にチェックがつけられた時の処理
            if(null != mImageViewMultiSelectFragment){
                mImageViewMultiSelectFragment.selectImageOnMultiFileMode(mMyToggleChecked);
            }
        }

        /**
         * テキスト部分の描画処理
         */
        private void syncTextState() {
            // The label follows the checked state: the on text when checked, the off text
            // otherwise.
            if(mMyToggleChecked){
                mToggleText.setText(R.string.imgsel_view_pager_toggle_on);
            } else {
                mToggleText.setText(R.string.imgsel_view_pager_toggle_off);
            }
        }
    }
}
