/*
 * Base for pager pages that each show one Instagram image, downloading it first when no local copy
 * exists. newInstance picks the single-select or the multi-select subclass. A page draws only when
 * onPageSelected runs, either from onActivityCreated when the draw flag argument is set or from
 * the pager's page-change listener. onPageSelected sends an existing file straight on, or asks the
 * activity's InstagramImageDownloader to fetch the URL into the file's directory. The finished
 * path then goes to the activity's image resizer. onShowErrorMessage shows a dialog whose text
 * depends on the error type.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel.instagram;

import android.os.Bundle;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.print.imgsel.ImageViewBaseFragment;
import com.epson.mobilephone.util.imageselect.print.imgsel.ImageViewPagerActivity;
import com.epson.mobilephone.util.imageselect.print.imgsel.LocalAlertDialogFragment;

import java.io.File;

public class InstagramImageViewBaseFragment extends ImageViewBaseFragment {

    protected static final String ARG_IMAGEURL = "arg_image_url";
    protected static final String ARG_DRAWFLAG = "arg_draw_flag";

    protected static final String FRAGMENT_TAG_INSTAGRAM_ERROR_DIALOG = "instagram_error_dialog";

    /**
     * Read from ARG_IMAGEURL; stays null when no arguments were given.
     */
    private String mImageUrl = null;
    private InstagramImageDownloader.InstagramPreviewImageFindTask mDownloadTask = null;


    public static InstagramImageViewBaseFragment newInstance(String fileName, String thumbImageUrl, boolean singleSelectMode,int messageType, boolean drawFlag) {
        // messageType reaches only the single-select page.
        return (singleSelectMode)
                ? InstagramImageViewSingleFragment.newInstance(fileName, thumbImageUrl, messageType, drawFlag)
                : InstagramImageViewMultiSelectFragment.newInstance(fileName, thumbImageUrl, drawFlag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if(arg!=null) {
            mImageUrl = arg.getString(ARG_IMAGEURL, null);
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arg = getArguments();
        if(arg!=null) {
            boolean drawFlag = arg.getBoolean(ARG_DRAWFLAG, false);
            // The adapter sets drawFlag only for the page the pager opens on, because the pager
            // does not call onPageSelected for that page.
            if (drawFlag) {
                onPageSelected();
            }
        }

    }

    public void onPageSelected() {
        File file = new File(mFileName);
        if (file.exists()) {
            onInstagramDownloadImageFinished(mFileName);
        } else {
            // Example: "/a/b/img.jpg" gives "/a/b/". A name with no slash gives lastIndexOf -1,
            // plus 1 is 0, so saveDir is "".
            String saveDir = mFileName.substring(0, mFileName.lastIndexOf("/") + 1);
            // The host activity must be an InstagramImageViewPagerActivity, or this cast fails.
            mDownloadTask = ((InstagramImageViewPagerActivity) getActivity()).getImageDownloader().load(this, saveDir, mImageUrl);
        }
    }

    public void onInstagramDownloadImageFinished(String filePath) {
        // A null path draws nothing. A path whose file is missing still replaces mFileName but
        // loads no image.
        if (filePath != null) {
            mFileName = filePath;
            File file = new File(mFileName);
            if (file.exists()) {
                ImageViewPagerActivity activity = (ImageViewPagerActivity) getActivity();
                mLoadTask = (((ImageViewPagerActivity) activity).getImageResizer()).load(mFileName, this);
            }
        }
    }


    public void onShowErrorMessage(int type) {
        String errorMsg = null;
        // Type 0 means offline and type 2 means an expired access token; every other value gets
        // the general access error. The type is also passed to the dialog.
        switch(type) {
            case 0:
                errorMsg = getString(R.string.instagram_error_network_offline);
                break;

            case 2:
                errorMsg = getString(R.string.instagram_accesstoken_expired);
                break;

            default:
                errorMsg = getString(R.string.instagram_error_access_error);
                break;
        }

        LocalAlertDialogFragment dialog =
                LocalAlertDialogFragment.newInstance(errorMsg, type);
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_INSTAGRAM_ERROR_DIALOG);
    }

}
