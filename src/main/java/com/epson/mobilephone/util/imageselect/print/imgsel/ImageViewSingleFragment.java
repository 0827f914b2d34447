/*
 * Shows one pager image with a single select button, for use when only one image may be chosen.
 * onCreate reads the file name and Uri from the arguments. onCreateView tints the button from the
 * activity's border color and swaps its label for the photo copy message type. A click clears the
 * shared selector, adds this image by name and Uri, and notifies the listener, which in
 * ImageViewPagerActivity finishes with the result.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.common.ScalableImageView;
import epson.common.helper.ExtrasCompat;

public class ImageViewSingleFragment extends ImageViewBaseFragment implements View.OnClickListener {

    /**
     * This form stores no Uri, so mFileUri is left null after onCreate.
     */
    public static ImageViewSingleFragment newInstance(final String fileName, int messageType) {
        final ImageViewSingleFragment fragment = new ImageViewSingleFragment();
        Bundle args = new Bundle();
        args.putString("file_name", fileName);
        args.putInt("message_type", messageType);
        fragment.setArguments(args);
        return fragment;
    }

    public static ImageViewSingleFragment newInstance(final String fileName, final Uri uri, int messageType) {
        final ImageViewSingleFragment fragment = new ImageViewSingleFragment();
        Bundle args = new Bundle();
        args.putString("file_name", fileName);
        args.putParcelable("file_uri", uri);
        args.putInt("message_type", messageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            //noinspection ConstantConditions
            mFileName = getArguments().getString("file_name");
            mFileUri = ExtrasCompat.getParcelableCompat(getArguments(), "file_uri", Uri.class);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_image_view_single, container, false);
        mImageView = (ScalableImageView) v.findViewById(R.id.imgsel_imageView);
        mProgressBar = (ProgressBar)v.findViewById(R.id.imgsel_imageLoadProgressBar);

        final Button selectButton = (Button) v.findViewById(R.id.imgsel_selectButton);
        final ImageViewPagerActivity activity = (ImageViewPagerActivity)getActivity();
        selectButton.setBackgroundColor(getResources().getColor(activity.mBorderColorId));
        selectButton.setOnClickListener(this);

        Bundle args = getArguments();
        // Missing arguments fall back to the generic message type; only MESSAGE_TYPE_PHOTO_COPY
        // changes the label.
        int messageType =  (args != null) ? args.getInt("message_type", ImageViewPagerActivity.MESSAGE_TYPE_GENERIC) : ImageViewPagerActivity.MESSAGE_TYPE_GENERIC;
        if (messageType == ImageViewPagerActivity.MESSAGE_TYPE_PHOTO_COPY) {
            selectButton.setText(R.string.imgsel_view_pager_toggle_photo_copy);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    @Override
    public void onClick(View view) {
        selectImageOnSingleFileMode();
    }

    /**
     * Clears the selector first, so exactly one image ends up selected. If the selector refuses
     * the name, the selection stays empty and the listener is not called.
     */
    private void selectImageOnSingleFileMode() {
        if (null == mListener) {
            return;
        }
        final ImageSelector selector = mListener.getSelector();
        selector.clear();
        if (selector.add(mFileName)) {
            selector.add((mFileUri));
            onSingleModeItemSelected();
        }
    }

    /**
     * mListener may be null. The tap is then ignored.
     */
    private void onSingleModeItemSelected() {
        if (null != mListener) {
            mListener.onSingleModeItemSelected();
        }
    }
}
