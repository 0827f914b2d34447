/*
 * Base fragment for one image page inside ImageViewPagerActivity. The arguments give a file name
 * and a Uri; onViewCreated asks the activity's ImageResizer to load the image, and setBitmap shows
 * it and hides the progress bar. The zoom scale and offsets of mImageView are saved and restored
 * with the instance state. newInstance picks a single-select or multi-select subclass, and the
 * host must implement OnFragmentInteractionListener or attaching fails.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.epson.mobilephone.util.imageselect.common.ScalableImageView;
import epson.common.helper.ExtrasCompat;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ImageViewBaseFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ImageViewBaseFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ImageViewBaseFragment extends Fragment implements ImageResizer.BitmapDrawer {

    /**
     * Argument key for a button background; this class never reads it.
     */
    protected static final String ARG_BUTTON_BG = "button_bg";

    protected static final String ARG_FILENAME = "file_name";
    protected static final String ARG_FILEURI = "file_uri";

    /**
     * Same key string as the activity's message type extra.
     */
    protected static final String ARG_MESSAGE_TYPE = "message_type";
    /**
     * Load task started in onViewCreated and cancelled in onDestroy so a closed page stops
     * loading.
     */
    protected ImageResizer.ResizeTask mLoadTask;

    protected String mFileName;
    protected Uri mFileUri;

    protected ProgressBar mProgressBar;
    protected Button mSelectButton;

    protected OnFragmentInteractionListener mListener;

    protected ScalableImageView mImageView;

    /**
     * Bundle keys for the zoom scale and the X and Y pan offsets.
     */
    private static final String paramScale = "paramScale";
    private static final String paramOffsetX = "paramOffsetX";
    private static final String paramOffsetY = "paramOffsetY";

    /*
     *   showButton によって単一選択モードと複数選択モードのフラグメントを切り替える。
     */
    public static ImageViewBaseFragment newInstance(String aFileName, boolean showButton, final int colorId) {
        // showButton true gives the single-select fragment with colorId; false gives the
        // multi-select fragment and does not use colorId.
        return (showButton) ? ImageViewSingleFragment.newInstance(aFileName, colorId) : ImageViewMultiSelectFragment.newInstance(aFileName);
    }
    public static ImageViewBaseFragment newInstance(String aFileName,Uri fileUri, boolean showButton, final int colorId) {
        return (showButton) ? ImageViewSingleFragment.newInstance(aFileName, fileUri, colorId) : ImageViewMultiSelectFragment.newInstance(aFileName, fileUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mFileName and mFileUri stay null, and both are passed to the resizer
        // as they are.
        if (getArguments() != null) {
            mFileName = getArguments().getString(ARG_FILENAME);
            mFileUri = ExtrasCompat.getParcelableCompat(getArguments(), ARG_FILEURI, Uri.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restoring reads mImageView, so a subclass must have set it before calling super; each
        // missing key falls back to the view's current value.
        if ( savedInstanceState != null ) {
            {
                float val = savedInstanceState.getFloat(paramScale, mImageView.getmScaleFactor());
                mImageView.setmScaleFactor(val);
            }
            {
                float val = savedInstanceState.getFloat(paramOffsetX, mImageView.getmOffsetX());
                mImageView.setmOffsetX(val);
            }
            {
                float val = savedInstanceState.getFloat(paramOffsetY, mImageView.getmOffsetY());
                mImageView.setmOffsetY(val);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the view's current zoom and pan, which also needs mImageView to be set.
        outState.putFloat(paramScale, mImageView.getmScaleFactor());
        outState.putFloat(paramOffsetX, mImageView.getmOffsetX());
        outState.putFloat(paramOffsetY, mImageView.getmOffsetY());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be ImageViewPagerActivity; with no resizer, nothing loads and the progress
        // bar stays as it is.
        final ImageViewPagerActivity act = (ImageViewPagerActivity) getActivity();
        final ImageResizer resizer = act.getImageResizer();
        if (resizer != null) {
            mLoadTask = resizer.load(act, mFileName, mFileUri,this);

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener gets a ClassCastException when the fragment
        // attaches.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException("activity が OnFragmentInteractionListener を実装していません.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadTask != null) {
            // Cancels with interruption, so a running load may stop partway.
            mLoadTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setBitmap(Bitmap imageBitmap) {

        // A null bitmap or a missing view leaves the page unchanged, so the progress bar is hidden
        // only after a successful load.
        if ((mImageView != null) && (imageBitmap != null)) {
            mImageView.setImageBitmap(imageBitmap);
            mImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * このフラグメントをホストするActivityが実装している必要のあるリスナーインターフェース.
     */
    public interface OnFragmentInteractionListener {

        /**
         * 単一選択モードの選択済み画像更新用
         */
        void onSingleModeItemSelected();

        /**
         * 複数選択モードの選択済み画像リスト取得用
         * @return 選択済み画像を保持する {@link ImageSelector}
         */
        ImageSelector getSelector();
    }
}
