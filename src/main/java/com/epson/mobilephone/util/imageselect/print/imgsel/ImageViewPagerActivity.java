/*
 * Hosts a ViewPager2 of per-image fragments and owns the ImageSelector they share.
 * getParamsFromIntent loads the file and Uri lists and the stored selection from
 * PathPreferencesUtil, and lets a saved instance state override that selection. It also reads the
 * mode, message type, color and orientation from the intent extras. Fragments reach the selector
 * and the single-mode callback through the listener interface, and they read mBorderColorId and
 * mBaseColor directly. The screen closes with the selection in its result: RESULT_CODE_GO_NEXT
 * from the menu action or single mode, and RESULT_OK on back.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.common.Utils;
import com.epson.mobilephone.util.imageselect.common.helper.DisplayCompat;
import epson.common.helper.ExtrasCompat;
import com.epson.mobilephone.util.imageselect.print.ActivityIACommon;
import com.epson.mobilephone.util.imageselect.print.Util.PathPreferencesUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity that displays images in a horizontally swipeable pager
 * and lets the user select them.
 */
public class ImageViewPagerActivity extends ActivityIACommon
        implements ImageViewBaseFragment.OnFragmentInteractionListener, LocalAlertDialogFragment.DialogCallback {

    /**
     * Only DIALOG_CODE_ERROR_FINISH is acted on in onDialogCallback; a dialog with
     * DIALOG_CODE_NOTIFY is closed with no further action.
     */
    static public final int DIALOG_CODE_ERROR_FINISH = 1;
    static public final int DIALOG_CODE_NOTIFY = 2;

    /**
     * Main
     */

    protected ArrayList<String> mFileList;
    /**
     * Read from preferences and indexed by the same pager position as mFileList in createFragment.
     */
    protected ArrayList<Uri> mUriList;
    protected int mFirstPosition;
    protected boolean mSingleFileMode;
    protected boolean mHideNextInSingleMode;
    protected int mMessageType;

    // 枠線の色のリソースIDと基本色の種類
    protected int mBorderColorId;
    /**
     * The raw color selector from the PARAM_BORDER_COLOR extra; mBorderColorId is derived from it
     * in getParamsFromIntent.
     */
    protected int mBaseColor;


    /**
     * Parameters
     */
    public static final String PARAMS_KEY_POSITION = "position";
    public static final String PARAMS_KEY_IMAGE_LIST = "image_file_arraylist";
    public static final String PARAMS_KEY_URI_LIST = "image_uri_arraylist";
    public static final String PARAMS_KEY_SELECTOR = "selector";
    public static final String PARAMS_KEY_SELECTOR_URI = "selector_uri";
    public static final String PARAMS_SINGLE_FILE_MODE = "single_file_mode"; // 選択できるのは１つだけ
    public static final String PARAMS_MESSAGE_TYPE = "message_type"; // 表示するメッセージのタイプ
    public static final int MESSAGE_TYPE_GENERIC = 0; // 共通のメッセージ
    public static final int MESSAGE_TYPE_PHOTO_COPY = 1; // 複写機能用メッセージ
    public static final String PARAM_SCR_ORI_SMART = "param_scr_ori_smart";
    public static final String PARAM_SCR_ORI_TABLET = "param_scr_ori_tablet";
    public static final String PARAM_SELECT_MAX_NUMBER = "select_max_number"; // 選択可能最大数
    public static final String PARAM_BORDER_COLOR = "border_color";

    /**
     * Subdirectory of the external cache directory that is handed to ImageResizer.
     */
    public static final String CACHE_DIRECTORY = "imgsel_viewpager";
    private ImageResizer mImageResizer = null;

    public static final String RETURN_KEY_SELECTOR = "return_selector";
    public static final String RETURN_KEY_SELECTOR_URI = "return_selector_uri";

    /**
     * Keys under which the current selection is kept across re-creation.
     */
    private static final String STATE_SELECTED_FILE_LIST = "selected_file_list";
    private static final String STATE_SELECTED_URI_LIST = "selected_uri_list";

    private ImageSelector mImageSelector;

    /**
     * Returned when the user confirms the selection, as distinct from RESULT_OK on back.
     */
    public static final int RESULT_CODE_GO_NEXT = 10;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_image_pager);
        // エッジトゥーエッジ対応
        final var image_pager = findViewById(R.id.temp_image_pager);
        Utils.edgeToEdge(this, image_pager,
                getResources().getColor(R.color.colorPrimaryDark, null), Color.BLACK);

        // Must run before the action bar and pager are set up, because both depend on the lists
        // and colors it sets.
        getParamsFromIntent(getIntent(), savedInstanceState);

        // With no file list the screen stays empty; subclasses check mFileList again to decide
        // whether to finish.
        if (null == mFileList) {
            return;
        }

        if(mBaseColor == 0){
            setActionBar("", true);
        } else {
            setActionBar("", true, mBorderColorId);
        }

        // Without a resizer the pager is never built; onResume and onPause guard against the null
        // that remains.
        if((mImageResizer = ImageResizer.getInstance(getFullscreenImageSize(), getCacheDirectory())) == null) {
            return;
        }

        final ViewPager2 pager = findViewById(R.id.imgsel_pager);
        // Keeps two pages alive on each side of the current one, so neighbouring images are ready
        // when swiped to.
        pager.setOffscreenPageLimit(2);

        final PagerAdapter adapter = new PagerAdapter(this, mFileList, mUriList);
        pager.setAdapter(adapter);
        // Passing false jumps straight to the start position with no scroll animation.
        pager.setCurrentItem(mFirstPosition, false);
    }

    /**
     * Returns null when the external cache is unavailable, and that null is passed on to
     * ImageResizer.getInstance.
     */
    private File getCacheDirectory() {
        final File external_cache_dir = getExternalCacheDir();
        if (null == external_cache_dir) {
            return null;
        }
        return new File(external_cache_dir, CACHE_DIRECTORY);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 縦横回転時のエッジトゥーエッジ対応
        final var image_pager = findViewById(R.id.temp_image_pager);
        Utils.edgeToEdge(this, image_pager,
                getResources().getColor(R.color.colorPrimaryDark, null), Color.BLACK);
    }

    /**
     * Half the longer screen side; for example, 1080 by 2340 pixels gives 2340 / 2 = 1170.
     */
    private int getFullscreenImageSize() {
        final int [] size = getScreenSize();
        return Math.max(size[0], size[1]) / 2;
    }

    private int[] getScreenSize() {
        int [] size = new int [] {0, 0};

        final DisplayMetrics metrics = new DisplayMetrics();
        DisplayCompat.getDisplayCompat(getWindowManager(), this).getMetrics(metrics);

        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;

        return size;
    }

    /**
     * The selection starts from the stored preference lists. A saved instance state replaces it
     * only when its file list exists, and the Uri list is then taken along with it even if that
     * list is null.
     */
    protected void getParamsFromIntent(final Intent intent, final Bundle savedInstanceState) {
        if (null == intent) {
            return;
        }

        mFileList = PathPreferencesUtil.getFileList(getBaseContext());
        mUriList = PathPreferencesUtil.getUriList(getBaseContext());
        mFirstPosition = intent.getIntExtra(PARAMS_KEY_POSITION, 0);

        ArrayList<String> selectFileList = PathPreferencesUtil.getSelectFileList(getBaseContext());
        ArrayList<Uri> selectUriList = PathPreferencesUtil.getSelectUriList(getBaseContext());

        if(null != savedInstanceState){
            ArrayList<String> fileArrayList = savedInstanceState.getStringArrayList(STATE_SELECTED_FILE_LIST);
            ArrayList<Uri> uriArrayList = ExtrasCompat.getParcelableArrayListCompat(savedInstanceState, STATE_SELECTED_URI_LIST, Uri.class);
            if(null != fileArrayList){
                selectFileList = fileArrayList;
                selectUriList = uriArrayList;
            }
        }

        // Defaults to 1 when the extra is absent.
        int selectMaxNumber = intent.getIntExtra(PARAM_SELECT_MAX_NUMBER, 1);
        mImageSelector = new ImageSelector(selectFileList, selectUriList);
        mImageSelector.setMaxSelectNumber(selectMaxNumber);
        mSingleFileMode = intent.getBooleanExtra(PARAMS_SINGLE_FILE_MODE, false);
        mHideNextInSingleMode = intent.getBooleanExtra("hide_next_single_mode", false);
        mMessageType = intent.getIntExtra(PARAMS_MESSAGE_TYPE, MESSAGE_TYPE_GENERIC);
        mBaseColor = intent.getIntExtra(PARAM_BORDER_COLOR, 0);

        // Values 1, 2 and 3 pick the colored variants and 0 picks the standard key color. Any
        // other value, such as a subclass's own code, gets the base color.
        switch(mBaseColor){
            case 1:
                mBorderColorId = R.color.app_key_color_blue;
                break;
            case 2:
                mBorderColorId = R.color.app_key_color_akako;
                break;
            case 3:
                mBorderColorId = R.color.app_key_color_orange;
                break;
            case 0:
                mBorderColorId = R.color.app_key_color;
                break;
            default:
                mBorderColorId = R.color.app_key_color_base;
                break;
        }

        // 画面の向きを制限する
        setScreenOrientation(intent.getIntExtra(PARAM_SCR_ORI_SMART, -1), intent.getIntExtra(PARAM_SCR_ORI_TABLET, -1));
    }

    /**
     * Back does not simply close the screen; it returns the current selection with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        returnAndRefreshSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in getParamsFromIntent, so rotation or process re-creation keeps the
        // selection.
        outState.putStringArrayList(STATE_SELECTED_FILE_LIST, mImageSelector.getFileArrayList());
        outState.putParcelableArrayList(STATE_SELECTED_URI_LIST, mImageSelector.getUriArrayList());
        super.onSaveInstanceState(outState);
    }

    /**
     * Fragment
     */

    @Override
    public ImageSelector getSelector() {
        return mImageSelector;
    }

    /**
     * A single-mode pick leaves at once with the result, the same way as the menu action.
     */
    @Override
    public void onSingleModeItemSelected() {
        returnAndGoNext();
    }

    /**
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Rebuilt whenever a fragment calls invalidateOptionsMenu, so the next action and the
        // title follow the selector. For example, 0 selected disables the action, and 3 selected
        // enables it and puts 3 in the title outside single mode.
        getMenuInflater().inflate(R.menu.menu_image_view_pager, menu);
        final MenuItem next_item = menu.findItem(R.id.action_go_preview);
        int selected_number = mImageSelector.selectedNumber();

        next_item.setEnabled(selected_number > 0);

        if (mSingleFileMode) {
            setTitle("");
            if (mHideNextInSingleMode) {
                next_item.setVisible(false);
            }
        } else {
            setTitle(getResources().getString(R.string.photo_selected, selected_number));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_go_preview) {
            returnAndGoNext();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies both selection lists into the result under the RETURN_KEY constants, then finishes.
     */
    private void returnAndGoNext() {
        final Intent intent = new Intent();
        final ArrayList<String> selector = mImageSelector.getFileArrayList();
        final ArrayList<Uri> uri_arrayList = mImageSelector.getUriArrayList();
        intent.putStringArrayListExtra(RETURN_KEY_SELECTOR, selector);
        intent.putParcelableArrayListExtra(RETURN_KEY_SELECTOR_URI, uri_arrayList);
        setResult(RESULT_CODE_GO_NEXT, intent);
        finish();
    }

    private void returnAndRefreshSelection() {
        final Intent intent = new Intent();

        intent.putStringArrayListExtra(RETURN_KEY_SELECTOR, mImageSelector.getFileArrayList());
        intent.putParcelableArrayListExtra(RETURN_KEY_SELECTOR_URI, mImageSelector.getUriArrayList());
        setResult(Activity.RESULT_OK,  intent);
        finish();
    }

    /**
     * Builds one fragment per position through ImageViewBaseFragment.newInstance, passing the
     * activity's single-mode flag and message type.
     */
    private class PagerAdapter extends FragmentStateAdapter {

        private ArrayList<String> mFileList;
        private ArrayList<Uri> mUriList;

        public PagerAdapter(FragmentActivity fragmentActivity, final ArrayList<String> fileList) {
            super(fragmentActivity);
            mFileList = fileList;
        }

        public PagerAdapter(FragmentActivity fragmentActivity, final ArrayList<String> fileList, final ArrayList<Uri> uriList) {
            super(fragmentActivity);
            mFileList = fileList;
            mUriList = uriList;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return ImageViewBaseFragment.newInstance(mFileList.get(position), mUriList.get(position), mSingleFileMode, mMessageType);
        }

        @Override
        public int getItemCount() {
            // The page count comes from the file list alone, while mUriList is read at the same
            // positions.
            return mFileList.size();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(null != mImageResizer){
            // The resizer is told the foreground state on each resume and each pause.
            mImageResizer.setActivityForeground(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(null != mImageResizer){
            mImageResizer.setActivityForeground(false);
        }
    }

    public ImageResizer getImageResizer() {
        return mImageResizer;
    }

    /**
     * DialogCallback
     */
    @Override
    public void onDialogCallback(int callbackId) {
        // Only the error code finishes the screen; any other id does nothing.
        switch(callbackId){
            case DIALOG_CODE_ERROR_FINISH:
                finish();
        }
    }

     public int getBorderColorId(){
        return mBorderColorId;
     }
    public int getBaseColor() { return mBaseColor; }

}
