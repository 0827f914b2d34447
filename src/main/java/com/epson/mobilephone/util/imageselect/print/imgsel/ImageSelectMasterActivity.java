/*
 * Hosts the image-selection screens as fragments swapped into one container: a folder list first,
 * then an image grid pushed on the back stack when a folder is picked. All of them share one
 * ImageSelector that holds the chosen files. onCreate reads the launch extras (color base,
 * orientation, mode, message type, earlier selection), colors the action bar, and fills the
 * selector from saved state or from the intent. The options menu and the title follow the
 * selection count and the grid's selection mode. Changing the thumbnail method or granting image
 * permission rebuilds the folder list. Subclasses supply singleImageMode, getImageFinder and
 * goNext.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.common.Utils;
import epson.common.helper.ExtrasCompat;
import com.epson.mobilephone.util.imageselect.print.ActivityIACommon;
import com.epson.mobilephone.util.imageselect.print.Util.EpLog;
import com.epson.mobilephone.util.imageselect.print.imgsel.photolibrary.PhotoLibraryImageFolderListFragment;
import com.epson.mobilephone.util.imageselect.print.imgsel.photolibrary.PhotoLibraryImageGridFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;

/*
 * 画像選択用Activityの親Activityクラス<p>
 * Fragment を利用してGUI画面を実装する。<p>
 * <ul>
 * <li>画像一覧選択画面へ移動する {@link ImageFolderListFragment}</li>
 * <li>画像のサムネイルの一覧を表示する{@link ImageGridFragment}</li>
 * </ul>
 */
public abstract class ImageSelectMasterActivity extends ActivityIACommon implements ImageFolderListFragment.FolderSelectedListener
        , ImageGridFragment.ImageGridListener
        , LocalAlertDialogFragment.DialogCallback {

    // モード定義定数
    /**
     * 選択モード（画像選択のみ）<p>
     * @see #MASTER_ACTIVITY_MODE
     */
    public final static int MODE_SELECT = 0;
    /**
     * 印刷モード<p>
     * 画像選択後に印刷設定画面に移動するモード
     * @see #MASTER_ACTIVITY_MODE
     */
    public final static int MODE_PRINT = 1;
    /**
     * Activity起動時に modeを渡すパラメータKEY
     * @see #MODE_SELECT
     * @see #MODE_PRINT
     */
    public static final String MASTER_ACTIVITY_MODE = "master_activity_mode";

    /**
     * Activity起動時のパラメータKEY (選択済リスト)
     */
    public static final String PARAM_SELECTED_FILE_LIST = "selected_files";

    /**
     * Key for a Uri list that goes with PARAM_SELECTED_FILE_LIST; onCreate only uses it when the
     * file list is also present.
     */
    public static final String PARAM_SELECTED_URI_LIST = "selected_uri";
    /**
     * Activity起動時のパラメータKEY (表示スタイル)
     * @see #COLOR_BASE_DEFAULT
     * @see #COLOR_BASE_AKAKO
     */
    public static final String PARAM_COLOR_BASE = "param_color_base";

    /**
     * 画面の向き指定用 パラメータKEY (スマホ用)
     * @see #SCR_ORI_LANDSCAPE
     * @see #SCR_ORI_PORTRAIT
     * @see #SCR_ORI_DEFAULT
     */
    public static final String PARAM_SCR_ORI_SMART = "param_scr_ori_smart";
    /**
     * 画面の向き指定用 パラメータKEY (タブレット用)
     * @see #SCR_ORI_LANDSCAPE
     * @see #SCR_ORI_PORTRAIT
     * @see #SCR_ORI_DEFAULT
     */
    public static final String PARAM_SCR_ORI_TABLET = "param_scr_ori_tablet";

    /**
     * 緑を基調とした表示
     */
    public static final int COLOR_BASE_GREEN = 0;
    /**
     * 青を基調とした表示
     */
    public static final int COLOR_BASE_BULE = 1;
    /**
     * 赤子を基調とした表示
     */
    public static final int COLOR_BASE_AKAKO = 2;
    /**
     * オレンジを基調とした表示
     */
    public static final int COLOR_BASE_ORANGE = 3;

    /**
     * Used when PARAM_COLOR_BASE is absent; onCreate maps it to R.color.app_key_color.
     */
    public static final int COLOR_BASE_DEFAULT = COLOR_BASE_GREEN;

    /**
     * 画面の向きの指定なし
     */
    public static final int SCR_ORI_DEFAULT = -1;
    /**
     * 横方向の画面固定
     */
    public static final int SCR_ORI_LANDSCAPE = 0;
    /**
     * 縦方向の画面固定
     */
    public static final int SCR_ORI_PORTRAIT = 1;
    /**
     * storage状態が正常ではない場合の強制終了メッセージ表示用
     */
    public static final int DIALOG_CODE_ERROR_FINISH = 1;

    /**
     * ImageFolderListのFragment
     */
    public static final String TAG_FRAGMENT_FOLDER_LIST = "folder_list";
    /**
     * ImageGridのFragment
     */
    public static final String TAG_FRAGMENT_IMAGE_GRID = "image_grid";
    /**
     * Request code passed with the READ_MEDIA_IMAGES request and matched in
     * onRequestPermissionsResult.
     */
    protected final int IMAGE_PERMISSION_REQUEST = 1;

    /**
     * Bundle key under which onSaveInstanceState stores the selected paths and onCreate reads them
     * back.
     */
    protected static final String STATE_SELECT_LIST = "select_list";

    /**
     * Shared selection state: fragments reach it through getImageSelector, and the menu and the
     * title read its count.
     */
    protected ImageSelector mImageSelector;

    /**
     * MODE_SELECT or MODE_PRINT from the launch intent; only changeTitle reads it, to choose
     * between two title strings.
     */
    private int mActivityMode;

    /**
     * Copied from the "message_type" extra (default 0) and exposed through getMessageType.
     */
    protected int mMessageType;

    /** ベースカラー(緑、赤、etc)を保持する */
    protected int mColorBase = COLOR_BASE_DEFAULT;

    /**
     * Taken from the "hide_next_single_mode" extra and exposed through getHideNextInSingelMode.
     */
    protected boolean mHideNextSingleMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Above API 33 a layout with a permission button is used; tapping the button requests
        // READ_MEDIA_IMAGES, and a granted result reloads the folder list in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > 33/*Build.VERSION_CODES.TIRAMISU*/) {
            setContentView(R.layout.activity_image_selector_setting_image_permission);
            Button btnUpdatePermisson = findViewById(R.id.btn_update_permission);
            btnUpdatePermisson.setOnClickListener(v-> requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, IMAGE_PERMISSION_REQUEST));
        } else {
            setContentView(R.layout.activity_image_selector);
        }
        // Applies edge-to-edge styling to the image_selector view, using the dark primary color
        // and opaque black; onConfigurationChanged asks the same view for insets again.
        Utils.edgeToEdge(this, findViewById(R.id.image_selector), getResources().getColor(R.color.colorPrimaryDark, /* theme = */ null), 0xFF000000);

        final Intent intent = getIntent();
        // With no intent the fields keep their defaults: green base, MODE_SELECT (0), message type
        // 0, no orientation change.
        if(intent != null) {
            mColorBase = intent.getIntExtra(PARAM_COLOR_BASE, COLOR_BASE_DEFAULT);
            mHideNextSingleMode = intent.getBooleanExtra("hide_next_single_mode", false);
            //Intentに設定されたパラメータを取得しphoneかtabletどちらでの方向を変更登録する
            setScreenOrientation(
                    intent.getIntExtra(PARAM_SCR_ORI_SMART, SCR_ORI_DEFAULT),
                    intent.getIntExtra(PARAM_SCR_ORI_TABLET, SCR_ORI_DEFAULT));

            mActivityMode = intent.getIntExtra(MASTER_ACTIVITY_MODE, MODE_SELECT);

            mMessageType = intent.getIntExtra("message_type", 0);
        }

        int localColorResId;
        // Picks the action bar color for the color base; an unknown value such as 7 falls to
        // app_key_color_base.
        switch (mColorBase) {
            case COLOR_BASE_GREEN:
                localColorResId = R.color.app_key_color;
                break;
            case COLOR_BASE_BULE:
                localColorResId = R.color.app_key_color_blue;
                break;
            case COLOR_BASE_ORANGE:
                localColorResId = R.color.app_key_color_orange;
                break;
            case COLOR_BASE_AKAKO:
                localColorResId = R.color.app_key_color_akako;
                break;
            default:
                localColorResId = R.color.app_key_color_base;
                break;
        }
        setActionBar("", true, localColorResId);

        mImageSelector = new ImageSelector();

        // Saved state wins over the intent, so after rotation the current picks are kept rather
        // than the launch list; only paths are restored on this path, not Uris.
        if (savedInstanceState != null) {
            final ArrayList<String> selectList = savedInstanceState.getStringArrayList(STATE_SELECT_LIST);
            if (selectList != null) mImageSelector.replaceFiles(selectList);
        }
        else {
            final ArrayList<String> selectedFiles = getSelectedListFromIntent(getIntent());
            ArrayList<Uri> selectedUri = getSelectedUriListFromIntent(getIntent());
            // Paths and Uris are loaded together when both are present; a Uri list that comes
            // without a file list is ignored.
            if (selectedFiles != null && selectedUri != null) {
                mImageSelector.replaceFiles(selectedFiles, selectedUri);
            } else if (selectedFiles != null) {
                mImageSelector.replaceFiles(selectedFiles);
            }
        }

        // Without mounted media, a dialog is shown whose DIALOG_CODE_ERROR_FINISH callback
        // finishes the activity; the early return skips initialising the thumbnail cache.
        if (!Utils.isMediaMounted()) {
            LocalAlertDialogFragment.newInstance(getResources().getString(R.string.str_no_sdcard), DIALOG_CODE_ERROR_FINISH)
                    .show(getSupportFragmentManager(), "alert_dialog");
            return;
        }
        AltThumbnailCache.initThumbnailCache(this);
    }

    /**
     * Returns null when the intent is null or the extra is missing, and onCreate then leaves the
     * selector empty.
     */
    private ArrayList<String> getSelectedListFromIntent(final Intent intent) {
        if (null == intent) {
            return null;
        }
        return intent.getStringArrayListExtra(PARAM_SELECTED_FILE_LIST);
    }


    private ArrayList<Uri> getSelectedUriListFromIntent(final Intent intent) {
        if (null == intent) {
            return null;
        }
        return ExtrasCompat.getParcelableArrayListExtraCompat(intent, PARAM_SELECTED_URI_LIST, Uri.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-requests insets after a configuration change so the edge-to-edge padding is worked
        // out again for the new size.
        View view = findViewById(R.id.image_selector);
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int selected_count = mImageSelector.selectedNumber();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_selector, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_go_preview);
        // In multi-select mode the preview action is enabled only once at least one image is
        // chosen; in single mode it is hidden.
        if (!singleImageMode()) menuItem.setEnabled(selected_count > 0);
        else menuItem.setVisible(false);

        updateTitle(menu);
        return true;
    }

    /**
     * With no selection the title is the grid folder's last path segment, or the mode title when
     * there is no grid or no folder name; with a selection it is photo_selected formatted with the
     * count, e.g. 3. Then sets the zoom and select actions.
     */
    public void updateTitle(Menu menu){
        final int selected_count = mImageSelector.selectedNumber();
        if(selected_count <= 0) {
            ImageGridFragment gridFragment = getGridFragment();

            // ImageFolderListから表示しているのはtag=folder_list
            // 次の階層へ行ってもtagは"image_grid"だから排他でOKのはず
            if(gridFragment == null) {
                changeTitle();
            } else {
                String path = gridFragment.getFolderName();
                if(path != null) {
                    // File.getName takes the last segment, so "/storage/DCIM/Camera" gives
                    // "Camera".
                    File dir = new File(path);
                    String folderName = dir.getName();
                    setTitle(folderName);
                } else {
                    changeTitle();
                }
            }
        }
        else {
            String title = getResources().getString(R.string.photo_selected,selected_count);
            setTitle(title);
        }
        if (menu != null) {
            MenuItem action_zoom = menu.findItem(R.id.action_zoom);
            MenuItem action_select = menu.findItem(R.id.action_select);
            // Both actions start hidden and are shown only when a grid exists in multi-select
            // mode; mode 1 shows zoom, mode 0 shows select, and any other value leaves both
            // hidden.
            action_zoom.setVisible(false);
            action_select.setVisible(false);
            if (getGridFragment() != null) {
                if (!singleImageMode()) {
                    int photoSelectionMode = getGridFragment().getPhotoSelectionMode();
                    // 1: 複数選択モード, 0: 拡大表示モード
                    switch (photoSelectionMode){
                        case 1:
                            action_zoom.setVisible(true);
                            action_select.setVisible(false);
                            break;
                        case 0:
                            action_zoom.setVisible(false);
                            action_select.setVisible(true);
                            break;
                    }
                }
            }
        }
    }

    private void changeTitle() {
        String title;
        // Print mode shows the print-photo title; every other mode shows the photographic content
        // title.
        if(MODE_PRINT == mActivityMode) {
            title = getResources().getString(R.string.FunctionName_iPrint_Photo);
        }  else {
            title = getResources().getString(R.string.ScanContentType_Photographic);
        }

        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        ImageGridFragment gridFragment = getGridFragment();
        // Select and zoom switch the grid's mode and invalidate the menu so updateTitle redraws
        // the icons; without a grid the item goes to super.
        if (id == R.id.action_thumbnail_type_select) {
            showOsCacheDialog();
            return true;
        } else if (id == R.id.action_go_preview) {
            try {
                // Exceptions from goNext are only logged, and the click still counts as handled.
                goNext();
            } catch (Exception ex) {
                EpLog.e(ex.getMessage());
            }
            return true;
        } else if (id == R.id.action_select) {
            if (gridFragment != null) {
                gridFragment.setPhotoSelectionMode(1);
                invalidateOptionsMenu();
                return true;
            }
        } else if (id == R.id.action_zoom) {
            if (gridFragment != null) {
                gridFragment.setPhotoSelectionMode(0);
                invalidateOptionsMenu();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Dialog with one checkbox for using MediaStore thumbnails; the choice is held in
     * mUseMediaStoreThumbnail until OK applies it, and Cancel drops it.
     */
    public static class OsCacheDialog extends DialogFragment {

        private boolean mUseMediaStoreThumbnail;

        public static OsCacheDialog newInstance() {
            return new OsCacheDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] items = new String[1];
            items[0] = getString(R.string.str_use_mediastorage_thumbnail);

            boolean[] checkState = new boolean[1];
            // The checkbox starts from the current AltThumbnailCache setting each time the dialog
            // is built.
            mUseMediaStoreThumbnail = AltThumbnailCache.isUseMediaStoreThumbnail();
            checkState[0] = mUseMediaStoreThumbnail;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setPositiveButton(R.string.ok, (dialog, which) -> onOkPressed())
                    .setNegativeButton(R.string.str_cancel, (dialog, which) -> {
                    })
                    .setMultiChoiceItems(items, checkState, (dialogInterface, i, isChecked) -> {
                        switch (i) {
                            case 0:
                                mUseMediaStoreThumbnail = isChecked;
                                break;
                        }
                    });

            Dialog dialog = builder.create();
            // Touching outside does not dismiss the dialog, so only OK or Cancel closes it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        private void onOkPressed() {
            ImageSelectMasterActivity ia = (ImageSelectMasterActivity)getActivity();
            // A detached dialog has no activity, and the choice is dropped then.
            if(ia == null) return;
            ia.changeThumbnailCreateMethod(mUseMediaStoreThumbnail);
        }

    }


    protected void showOsCacheDialog() {
        OsCacheDialog dialog = OsCacheDialog.newInstance();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * 画面回転時の選択状態保存用
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only paths are saved; the Uri list is not kept across recreation.
        outState.putStringArrayList(STATE_SELECT_LIST, mImageSelector.getFileArrayList());
        super.onSaveInstanceState(outState);
    }

    // 実装が異なるのでabstractにしとく注意！
    public abstract boolean singleImageMode();
    @Override
    public abstract ImageFinder getImageFinder();
    public abstract void goNext();

    /**
     * Empty hook that subclasses may override.
     */
    public void runActivityLauncher(Intent intent, final int showContentType) {}

    @Override
    public void onFolderSelected(final ImageFolderInfo folderInfo) {
        // On Android 10 and later, the grid gets the parent directory of each file, e.g.
        // "/a/b/c.jpg" gives "/a/b", with duplicates kept; a folder with no files falls back to
        // its canonical name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ArrayList<String> pathAll = new ArrayList<>();
            for (int i = 0; i < folderInfo.getFileIdCount(); i++) {
                String path = folderInfo.getFileName(i);
                int last = path.lastIndexOf("/");
                pathAll.add(path.substring(0, last));
            }
            if (!pathAll.isEmpty()) {
                startImageGridFragment(pathAll);
            } else {
                startImageGridFragment(folderInfo.mCanonicalName);
            }
        } else {
            startImageGridFragment(folderInfo.mCanonicalName);
        }
    }

    /**
     * Adds the grid to the back stack under TAG_FRAGMENT_IMAGE_GRID, so Back returns to the folder
     * list, and getGridFragment and getActiveFragmentTag can find it by that tag.
     */
    protected void startImageGridFragment(String canonicalName) {
        final ImageGridFragment fragment = PhotoLibraryImageGridFragment.newInstance(canonicalName);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, fragment, TAG_FRAGMENT_IMAGE_GRID).addToBackStack(TAG_FRAGMENT_IMAGE_GRID).commit();
    }

    protected void startImageGridFragment(ArrayList<String> folderList) {
        final ImageGridFragment fragment = PhotoLibraryImageGridFragment.newInstance(folderList);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, fragment, TAG_FRAGMENT_IMAGE_GRID).addToBackStack(TAG_FRAGMENT_IMAGE_GRID).commit();
    }

    @Override
    protected void onPause() {
        // Caches are cleared only when the activity is finishing, not on every pause, and on a new
        // single-thread executor so the UI thread is not blocked.
        if (isFinishing()) {
            // 終了時にキャッシュディレクトリを別スレッドで削除する
            Executors.newSingleThreadExecutor().execute(() -> {
                AltThumbnailCache.deleteCacheDirectory(this);
                deleteCacheDirectory("imgsel_viewpager");
                deleteCacheDirectory("jpg");
            });
        }

        super.onPause();
    }

    private void deleteCacheDirectory(String directoryName) {
        // Directories are resolved under the external cache dir.
        File dir = new File(getExternalCacheDir(), directoryName);
        if (dir.exists()) deleteDirectory(dir);
    }

    /**
     * Recursively deletes the children of a directory, while a plain file passed in is deleted
     * directly.
     */
    private static void deleteDirectory(File file) {
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            file.delete();
        } else {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) deleteDirectory(f);
                if (f.exists()) f.delete();
            }
        }
    }

    /**
     * A null selection is ignored; otherwise the selector is replaced, the grid is updated, and
     * the menu and title are redrawn.
     */
    protected void refreshSelector(final ArrayList<String> newSelection) {
        if (null == newSelection) {
            return;
        }
        mImageSelector.replaceFiles(newSelection);
        if (null != getGridFragment()){
            getGridFragment().updateImageSelector(newSelection);
        }
        invalidateOptionsMenu();
    }

    /**
     * Returns null when no fragment with the grid tag is present.
     */
    protected ImageGridFragment getGridFragment() {
        return (ImageGridFragment)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_IMAGE_GRID);
    }

    /**
     * 他のFragmentから親Activity経由で {@link ImageSelector} にアクセスするための
     * インターフェース。
     *
     * @return {@link ImageSelector} のオブジェクト
     */
    @Override
    public ImageSelector getImageSelector() {
        return mImageSelector;
    }

    @Override
    public void onDialogCallback(int type) {
        // Only DIALOG_CODE_ERROR_FINISH is handled, and it finishes the activity.
        switch (type) {
            case DIALOG_CODE_ERROR_FINISH:
                finish();
                break;
        }
    }

    public void changeThumbnailCreateMethod(final boolean useMediaStoreThumbnail) {
        // Stores the chosen method, then rebuilds the folder list so the fragments load again.
        AltThumbnailCache.setThumbnailCreateMethod(this, useMediaStoreThumbnail);
        reloadFragment();
    }


    protected void reloadFragment() {
        // Pops the grid first when it is on top, then puts in a fresh folder list under
        // TAG_FRAGMENT_FOLDER_LIST without adding a back-stack entry.
        if (TAG_FRAGMENT_IMAGE_GRID.equals(getActiveFragmentTag())) {
            getSupportFragmentManager().popBackStack();
        }
        ImageFolderListFragment newFragment = new PhotoLibraryImageFolderListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, newFragment, TAG_FRAGMENT_FOLDER_LIST).commit();
    }

    private String getActiveFragmentTag() {
        final FragmentManager fm = getSupportFragmentManager();
        // Returns the name of the top back-stack entry, which startImageGridFragment sets to
        // TAG_FRAGMENT_IMAGE_GRID; with an empty back stack it returns the folder tag if that
        // fragment exists, otherwise null.
        final int count = fm.getBackStackEntryCount();
        if (count < 1) {
            return null != fm.findFragmentByTag(TAG_FRAGMENT_FOLDER_LIST) ? TAG_FRAGMENT_FOLDER_LIST : null;
        }
        final FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(count - 1);
        return backEntry.getName();
    }

    public int getMessageType(){
        return mMessageType;
    }

    public int getColorBase() {
        return mColorBase;
    }

    public boolean getHideNextInSingelMode() {
        return mHideNextSingleMode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted entry calls reloadFragment; onCreate requests only one permission, so a
        // result brings at most one reload.
        if (requestCode == IMAGE_PERMISSION_REQUEST) {
            for (final int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) reloadFragment();
            }
        }
    }
}
