/*
 * Base activity for picking image files. It first shows a folder list fragment, then swaps in an
 * image grid fragment for the folder the user picks. The chosen paths live in one ImageSelector,
 * which the grid reads through getImageSelector. The selection is seeded from the
 * PARAM_SELECTED_FILE_LIST intent extra, saved and restored across recreation, and drives the
 * action-bar title and the Done item's enabled state. Subclasses supply goNext, singleImageMode
 * and getImageFinder. The thumbnail cache is set up in onCreate only when media is mounted, is
 * deleted when the activity finishes, and its creation method can be switched through
 * OsCacheDialog, which rebuilds the folder list.
 */
package epson.print.imgsel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.R;

import java.io.File;
import java.util.ArrayList;

/**
 * select image files.
 * This class is super class of the concrete image select activities.
 */
public abstract class ImageSelectActivity
        extends ActivityIACommon
        implements ImageFolderListFragment.FolderSelectedListener,
                   ImageGridFragment.ImageGridListener, LocalAlertDialogFragment.DialogCallback {

    /**
     * Intent extra holding the initially selected file paths as a string ArrayList; it is read
     * only when the activity starts without saved state.
     */
    public static final String PARAM_SELECTED_FILE_LIST = "selected_files";
    private static final String TAG_FRAGMENT_FOLDER_LIST = "folder_list";
    private static final String TAG_FRAGMENT_IMAGE_GRID = "image_grid";
    private static final String STATE_SELECT_LIST = "select_list";
    /**
     * Code passed to LocalAlertDialogFragment; onDialogCallback finishes the activity when it
     * receives this code back.
     */
    public static final int DIALOG_CODE_ERROR_FINISH = 1;
    /**
     * Holds the selected paths for the activity's lifetime; replaceFiles keeps the given list
     * object itself as the selector's list.
     */
    private ImageSelector mImageSelector;

    /* (non-Javadoc)
     * @see epson.print.ActivityIACommon#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        setActionBar("", true);

        // On recreation the FragmentManager restores the existing fragments, so the folder list is
        // added only on a first start; adding it again would put a second copy into the container.
        if (savedInstanceState == null) {
            ImageFolderListFragment fragment = new ImageFolderListFragment();
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, TAG_FRAGMENT_FOLDER_LIST) //
                    .commit();
        }

        mImageSelector = new ImageSelector();
        // Saved state takes priority over the intent, so after a rotation the user's current
        // selection comes back rather than the one the caller sent. A null list leaves the
        // selector's empty list in place.
        if (savedInstanceState != null) {
            ArrayList<String> selectList = savedInstanceState
                    .getStringArrayList(STATE_SELECT_LIST);
            if (selectList != null) {
                mImageSelector.replaceFiles(selectList);
            }
        } else {
            ArrayList<String> selectList = getSelectedListFromIntent(getIntent());
            if (selectList != null) {
                mImageSelector.replaceFiles(selectList);
            }
        }

        // Show error about external storage.
        if (!Utils.isMediaMounted()) {
            // Without mounted media no images can be listed. The dialog reports this and its
            // callback finishes the activity, and the thumbnail cache is left uninitialised.
            LocalAlertDialogFragment dialog = LocalAlertDialogFragment.newInstance(
                    getResources().getString(R.string.str_no_sdcard),
                    DIALOG_CODE_ERROR_FINISH);
            dialog.show(getSupportFragmentManager(), "alert_dialog");
        } else {
            AltThumbnailCache.initThumbnailCache(getApplicationContext());
        }
    }

    private ArrayList<String> getSelectedListFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            return intent.getStringArrayListExtra(PARAM_SELECTED_FILE_LIST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // This runs again after each supportInvalidateOptionsMenu, so the title and item states
        // below always follow the current selection count and grid mode.
        int selectedNumber = mImageSelector.selectedNumber();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_selector, menu);

        // Toggle [Done] button enabled/disabled depending on a number of
        // selected files.
        MenuItem goNext = menu.findItem(R.id.action_go_preview);
        // In single image mode the Done item is hidden instead of merely disabled.
        if (!singleImageMode()) {
            goNext.setEnabled(selectedNumber > 0);
        } else {
            goNext.setVisible(false);
        }

        // With 3 files selected the title is the photo_selected string filled with 3. With none
        // selected and the grid showing folder /sdcard/DCIM/Camera, it becomes Camera. Otherwise
        // it is the app function name.
        if (selectedNumber > 0) {
            setTitle(getResources().getString(R.string.photo_selected, selectedNumber));
        } else {
            ImageGridFragment fragment = getGridFragment();
            if (fragment == null) {
                setTitle(getResources().getString(R.string.FunctionName_iPrint_Photo));
            } else {
                final String str = fragment.getFolderName();
                if (str != null) {
                    setTitle((new File(str)).getName());
                } else {
                    setTitle(getResources().getString(R.string.FunctionName_iPrint_Photo));
                }
            }
        }

        MenuItem viewIcon = menu.findItem(R.id.action_zoom);
        MenuItem selIcon = menu.findItem(R.id.action_select);
        viewIcon.setVisible(false);
        selIcon.setVisible(false);

        // Both mode icons start hidden and at most one is shown: mode 0 offers the select icon and
        // mode 1 the zoom icon. Any other mode, single image mode or no grid shows neither.
        if (getGridFragment() != null && !singleImageMode()) {
            switch (getGridFragment().getPhotoSelectionMode()) {
                case 0:
                    // zoom mode: offer switching to selection
                    viewIcon.setVisible(false);
                    selIcon.setVisible(true);
                    break;
                case 1:
                    // selection mode: offer switching to zoom
                    viewIcon.setVisible(true);
                    selIcon.setVisible(false);
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        ImageGridFragment fragment = getGridFragment();
        if (id == R.id.action_thumbnail_type_select) {
            showOsCacheDialog();
            return true;
        } else if (id == R.id.action_go_preview) {
            goNext();
            return true;
        } else if (id == R.id.action_select) {
            // Select and zoom are consumed only while the grid exists; otherwise the item falls
            // through to the superclass handler.
            if (fragment != null) {
                // switch to selection mode
                fragment.setPhotoSelectionMode(1);
                supportInvalidateOptionsMenu();
                return true;
            }
        } else if (id == R.id.action_zoom) {
            if (fragment != null) {
                // switch to zoom mode
                fragment.setPhotoSelectionMode(0);
                supportInvalidateOptionsMenu();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show dialog of OS cache policy.
     */
    protected void showOsCacheDialog() {
        OsCacheDialog dialog = OsCacheDialog.newInstance();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selector's list is saved under STATE_SELECT_LIST, and onCreate reads it back before
        // looking at the intent extra.
        outState.putStringArrayList(STATE_SELECT_LIST, mImageSelector.getFileArrayList());
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * @see epson.print.imgsel.ImageFolderListFragment.FolderSelectedListener#
     * onFolderSelected(epson.print.imgsel.ImageFolderInfo)
     */
    @Override
    public void onFolderSelected(ImageFolderInfo folder) {
        startImageGridFragment(folder.mCanonicalName);
    }

    /**
     * @param forderName thumbnail folder name
     */
    private void startImageGridFragment(String forderName) {
        // The grid replaces the folder list and the transaction goes onto the back stack named
        // TAG_FRAGMENT_IMAGE_GRID. Back therefore returns to the folder list, and
        // getActiveFragmentTag can recognise the grid by that name.
        ImageGridFragment fragment = ImageGridFragment.newInstance(forderName);
        this.getSupportFragmentManager().beginTransaction() //
                .replace(R.id.container, fragment, TAG_FRAGMENT_IMAGE_GRID) //
                .addToBackStack(TAG_FRAGMENT_IMAGE_GRID) //
                .commit();
    }

    @Override
    protected void onPause() {
        // The cache directory is removed only when the activity is really finishing, not when it
        // is paused for a rotation or another screen.
        if (isFinishing()) {
            AltThumbnailCache.deleteCacheDirectory();
        }
        super.onPause();
    }

    /**
     * Go to the next screen with the selected images.
     */
    protected abstract void goNext();

    /**
     * @return single image mode
     */
    public abstract boolean singleImageMode();

    /**
     * show messege
     * @return true show; false no
     */
    public boolean showNfcInvalidMessageOnPagerActivity() {
        // The default answer is false; subclasses may override it.
        return false;
    }

    /**
     * @param list the selected list
     */
    protected void refreshSelector(ArrayList<String> list) {
        // A null list is ignored and the current selection stays. Otherwise the list replaces the
        // selection and is pushed to the grid if one is shown. The menu is then rebuilt so the
        // title count and Done state follow.
        if (list == null) {
            return;
        }

        mImageSelector.replaceFiles(list);

        if (getGridFragment() != null) {
            getGridFragment().updateImageSelector(list);
        }
        this.supportInvalidateOptionsMenu();
    }

    /**
     * @return ImageGridFragment
     */
    private ImageGridFragment getGridFragment() {
        // Returns null while only the folder list is shown, because only startImageGridFragment
        // registers a fragment under this tag.
        return (ImageGridFragment) this
                .getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_IMAGE_GRID);
    }

    /*
     * (non-Javadoc)
     * @see
     * epson.print.imgsel.ImageGridFragment.ImageGridListener#
     * getImageFinder()
     */
    @Override
    public abstract ImageFinder getImageFinder();

    /*
     * (non-Javadoc)
     * @see epson.print.imgsel.ImageGridFragment.ImageGridListener#
     * getImageSelector()
     */
    @Override
    public ImageSelector getImageSelector() {
        return mImageSelector;
    }

    public int getMessageType() {
        return 0;
    }

    /**
     * Fragment of selection dialog for OS cache
     */
    public static class OsCacheDialog extends DialogFragment {

        /**
         * Pending checkbox value. It is taken from the stored setting each time the dialog is
         * built, changed by the checkbox, and applied only when OK is pressed; Cancel leaves the
         * setting untouched.
         */
        private boolean mUseMediaStoreThumbnail;

        /**
         * @return an instance of OsChacheDialog
         */
        public static OsCacheDialog newInstance() {
            OsCacheDialog fragment = new OsCacheDialog();
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CharSequence[] items = new CharSequence[1];
            items[0] = getActivity().getString(R.string.str_use_mediastorage_thumbnail);
            boolean[] checked = new boolean[1];
            mUseMediaStoreThumbnail = AltThumbnailCache.isUseMediaStoreThumbnail();
            checked[0] = mUseMediaStoreThumbnail;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onOkPressed();
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    })
                    .setMultiChoiceItems(items, checked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which,
                                                    boolean isChecked) {
                                    // The list has a single item, so index 0 is the only choice to
                                    // track.
                                    if (which == 0) {
                                        mUseMediaStoreThumbnail = isChecked;
                                    }
                                }
                            });

            AlertDialog dialog = builder.create();
            // Touching outside does not dismiss the dialog, so the user must choose OK or Cancel.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        private void onOkPressed() {
            ImageSelectActivity activity = (ImageSelectActivity) this.getActivity();
            // getActivity is null once the fragment is detached, and the choice is then dropped.
            if (activity == null) {
                return;
            }

            activity.changeThumbnailCreateMethod(mUseMediaStoreThumbnail);
        }
    }

    /* (non-Javadoc)
     * @see epson.print.imgsel.LocalAlertDialogFragment.DialogCallback#onDialogCallback(int)
     */
    @Override
    public void onDialogCallback(int code) {
        switch (code) {
            case DIALOG_CODE_ERROR_FINISH:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Change method of thumbnail creating.
     * @param useMeidaStorageThumbnail true is use MEDIA.Store.Images.Thumbnails.
     */
    public void changeThumbnailCreateMethod(boolean useMeidaStorageThumbnail) {
        // The new method is stored first, then the fragments are rebuilt so they are created again
        // under it.
        AltThumbnailCache.setThumbnailCreateMethod(this, useMeidaStorageThumbnail);
        reloadFragment();
    }

    private void reloadFragment() {

        String backstackFragmentTag = getActiveFragmentTag();

        // If the grid is on top of the back stack it is popped first. The replace below then
        // leaves only a fresh folder list, with no grid entry to go back to.
        if (TAG_FRAGMENT_IMAGE_GRID.equals(backstackFragmentTag)) {
            getSupportFragmentManager().popBackStack();
        }

        // recreate ImageFolderListFragment.
        ImageFolderListFragment fragment = new ImageFolderListFragment();
        this.getSupportFragmentManager().beginTransaction() //
                .replace(R.id.container, fragment, TAG_FRAGMENT_FOLDER_LIST) //
                .commit();
    }

    private String getActiveFragmentTag() {

        FragmentManager manager = getSupportFragmentManager();

        int backstackEntryCount = manager.getBackStackEntryCount();

        // check fragment in Backstack.
        if (backstackEntryCount < 1) {
            if (manager.findFragmentByTag(TAG_FRAGMENT_FOLDER_LIST) != null) {
                return TAG_FRAGMENT_FOLDER_LIST;
            }
            return null;
        }

        // get fragment tag from backstack.
        FragmentManager.BackStackEntry backStackEntry
                = manager.getBackStackEntryAt(backstackEntryCount - 1);
        return backStackEntry.getName();
    }
}
