/*
 * Runs a loop of picking local images and confirming a memory-card write for them. On first
 * creation it opens the image picker. When the picker returns, on API 29 and above each returned
 * URI is copied to a new temp file and those copies are passed on; below 29 the picker's path list
 * is passed on as is. When the confirm screen returns, any temp copies are deleted on API 29 and
 * above. RESULT_FIRST_USER then ends the flow, and RESULT_ADD_PHOTO reopens the picker seeded with
 * the current selection, so the cycle repeats. mDestParams and mDestTempPath carry one round's
 * paths from the picker result to the confirm result.
 */
package com.epson.memcardacc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.epson.mobilephone.util.imageselect.print.imgsel.temp.ImageTemp;

import epson.common.helper.ExtrasCompat;
import epson.print.activity.ImageSelectBridgeActivity;

import java.util.ArrayList;

/**
 * ImageSelectBridgeActivityを利用して端末ローカルの画像を選択する
 */
public class LocalImageSelectActivity extends Activity {
    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    private static final int REQUEST_CODE_IMAGE_SELECT = 1;
    private static final int REQUEST_CODE_CONFIRM_WRITE = 105;
    /**
     * Result code from the confirm screen that sends the user back to the picker to add more
     * images.
     */
    public static final int RESULT_ADD_PHOTO = 11;

    /**
     * Paths handed to the confirm screen. On API 29 and above these are temp copies, deleted once
     * the confirm screen returns.
     */
    private ArrayList<String> mDestParams = new ArrayList<>();
    /**
     * Temp file paths in the same order as the returned URIs, so index i here matches uris.get(i).
     */
    private ArrayList<String> mDestTempPath = new ArrayList<>();

    /**
     * Selection limit sent to the picker both on the first open and on each reopen.
     */
    private static final int nMaxSelectImage = 30;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the activity was recreated, and the picker from the first launch
        // is still pending, so a second one is not opened.
        if (savedInstanceState == null) {
            openSelectPhoto();
        }
    }

    private void openSelectPhoto() {
        Intent intent;
        intent = new Intent(this, ImageSelectBridgeActivity.class);
        intent.putExtra("param_select_mode", 1);
        intent.putExtra("param_color_base", 713);
        intent.putExtra("param_max_select_number", nMaxSelectImage);
        intent.putExtra("photolib_draw",false);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> imageList;


        switch (requestCode) {
            case REQUEST_CODE_IMAGE_SELECT: {

                // Null data means the picker closed without a result, so this screen closes too.
                if (data == null) {
                    finish();
                } else {

                    Intent intent = new Intent(this, ConfirmWriteMemcard.class);

                    // Both lists are emptied each round, because the copy loop reads
                    // mDestTempPath.get(i) and relies on index i being the entry it just added.
                    mDestParams.clear();
                    mDestTempPath.clear();
                    ArrayList<Uri> uris = ExtrasCompat.getParcelableArrayListExtraCompat(data, "uriList", Uri.class);

                    imageList = data.getStringArrayListExtra("imageList");
                    if (imageList == null || uris == null) {
                        finish();
                    }
                    // From API 29 the picker's URIs are copied into app temp files, and the paths
                    // the copy returns become the list for the confirm screen.
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (uris != null) {
                            for (int i = 0; i < uris.size(); i++) {

                                String sPath = ImageTemp.createImageTempPath(this);
                                mDestTempPath.add(sPath);

                                String sCopyPath = ImageTemp.copyTempImage(this,uris.get(i),mDestTempPath.get(i));
                                mDestParams.add(sCopyPath);
                            }
                        }
                    } else {
                        if (imageList != null) {
                            mDestParams = imageList;
                        }
                    }
                    // With no gathered path, the confirm screen is not started.
                    if (mDestParams.size() != 0) {

                        intent.putExtra("imagelist", mDestParams);
                        intent.putExtra("uriList", uris);
                        intent.putExtra("selected_files", imageList);
                        startActivityForResult(intent, REQUEST_CODE_CONFIRM_WRITE);

                    }
                }
                break;
            }
            case REQUEST_CODE_CONFIRM_WRITE:{
                // The temp copies made for this round are removed whatever result code came back.
                // Below API 29 the list holds the picker's own paths, which are left in place.
                if(Build.VERSION.SDK_INT>=29){
                    for(int i=0; i<mDestParams.size();i++) {
                        ImageTemp.deleteTempImage(mDestParams.get(i));
                    }
                }
                switch (resultCode) {
                    case RESULT_FIRST_USER: {
                        finish();
                        break;
                    }
                    // Reopens the picker with the URIs and files the confirm screen reports as
                    // selected, so the user adds to that selection. The picker's answer comes back
                    // to the first case.
                    case RESULT_ADD_PHOTO: {

                        Intent intent = new Intent(LocalImageSelectActivity.this, ImageSelectBridgeActivity.class);

                        ArrayList<Uri> uris = ExtrasCompat.getParcelableArrayListExtraCompat(data, "selected_uri", Uri.class);
                        imageList = data.getStringArrayListExtra("selected_files");

                        // If either list is missing, nothing is started.
                        if (uris != null && imageList != null) {

                            intent.putExtra("selected_uri",uris);
                            intent.putExtra("selected_files",imageList);
                            intent.putExtra("param_select_mode",1);
                            intent.putExtra("param_color_base",713);
                            intent.putExtra("param_max_select_number", nMaxSelectImage);
                            intent.putExtra("photolib_draw", false);

                            startActivityForResult(intent, REQUEST_CODE_IMAGE_SELECT);

                        }
                        break;
                    }
                }
            }
        }
    }


}
