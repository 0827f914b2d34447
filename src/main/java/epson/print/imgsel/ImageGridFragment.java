/*
 * Shows one folder's images as a thumbnail grid and reacts to taps on them. onCreateView starts an
 * ImageFindTask on the thread pool with the activity's ImageFinder. Found items come back through
 * addItem, which fills the adapter and queues each item on an ImageThumbnailTask; updateItem then
 * places each finished thumbnail. A tap either toggles the item in the activity's ImageSelector
 * (multi-select mode) or opens a pager activity, whose returned selection is merged back in
 * onActivityResult. The host activity must implement ImageGridListener and be an
 * ImageSelectActivity, because both casts are made without checks.
 */
package epson.print.imgsel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;

import epson.print.ImageItem;
import epson.print.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ImageGridFragment";
    /**
     * Set to null in onDetach, so every task callback that checks it stops touching the grid after
     * detach.
     */
    private Alt2ViewImageAdapter mAdapter;
    private GridView mGridView;
    private ImageFindTask mImageFindTask;
    private ImageThumbnailTask mImageThumbnailTask;
    /**
     * Set while onItemClick runs so a second tap is ignored. It is cleared on every exit path of
     * onItemClick and again in onResume, after the pager activity returns.
     */
    private boolean mDoubleClickGuard;
    private ImageSelector mImageSelector;
    private String mPhotoFolderPath;

    private static final String ARG_PHOTO_FOLDER_PATH = "photo_folder_path";

    public static final int PHOTO_SELECTION_MODE_ZOOM = 0;
    public static final int PHOTO_SELECTION_MODE_DEFAULT = PHOTO_SELECTION_MODE_ZOOM;
    public static final int PHOTO_SELECTION_MODE_MULTISELECT = 1;


    /**
     * Replaced in onCreate by the value stored in preferences. Zoom (0) opens the pager on a tap;
     * multiselect (1) toggles selection instead.
     */
    private int mPhotoSelectionMode =
            PHOTO_SELECTION_MODE_DEFAULT;

    private static final int REQUEST_CODE_IMAGE_PAGER = 2;
    public static final int DIALOG_CODE_NOTIFY = 3;

    public interface ImageGridListener {
        public ImageFinder getImageFinder();

        public ImageSelector getImageSelector();
    }

    /**
     * The folder path goes into the arguments bundle rather than a field, so it is restored when
     * the system recreates the fragment.
     */
    public static ImageGridFragment newInstance(String photofolderPath) {
        ImageGridFragment fragment = new ImageGridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_FOLDER_PATH, photofolderPath);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageGridFragment() {
    }

    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                "PREFS_PHOTO", Context.MODE_PRIVATE);
    }

    public int getPhotoSelectionMode() {
        return mPhotoSelectionMode;
    }

    /**
     * Persists the mode with a synchronous commit under the same key onCreate reads. It needs an
     * attached activity, because getActivity() supplies the preferences.
     */
    public void setPhotoSelectionMode(int photoSelectionMode) {
        mPhotoSelectionMode = photoSelectionMode;
        SharedPreferences.Editor editor =
                getPreferences(getActivity()).edit();
        editor.putInt("PHOTO_SELECT_MODE", mPhotoSelectionMode);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPhotoFolderPath = getArguments().getString(ARG_PHOTO_FOLDER_PATH);
        }

        // Read on every create with zoom as the default, so the last mode chosen survives
        // restarts.
        mPhotoSelectionMode = getPreferences(getActivity()).getInt(
                "PHOTO_SELECT_MODE", PHOTO_SELECTION_MODE_DEFAULT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_grid, container,
                false);

        mGridView = (GridView) view.findViewById(R.id.gridView);
        mAdapter = new Alt2ViewImageAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        //画像間のスペース
        int thumbnailSpacing = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.image_selector_grid_thumbnail_spacing);
        // The column width is unknown until the grid has been laid out, so thumbnail sizing is
        // deferred to a global-layout callback.
        MyGridLayoutListener listener = new MyGridLayoutListener(mGridView, mAdapter, thumbnailSpacing);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // Fetched before the find task starts. Taps, isImageSelected and updateImageSelector all
        // rely on it.
        mImageSelector = ((ImageGridListener) getActivity()).getImageSelector();

        getActivity().invalidateOptionsMenu();
        restartImageFindTask();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // A null adapter means the fragment is detached.
        if (null == mAdapter || mDoubleClickGuard) {
            return;
        }

        mDoubleClickGuard = true;

        ImageItem item = mAdapter.getImageItem(position);
        if (null == item || null == mImageSelector) {
            mDoubleClickGuard = false;
            return;
        }

        ImageSelectActivity activity = (ImageSelectActivity) getActivity();

        // Multi-select applies only when the activity is not in single-image mode; otherwise even
        // multiselect mode opens the pager.
        if (PHOTO_SELECTION_MODE_MULTISELECT == mPhotoSelectionMode && !activity.singleImageMode()) {
            // Only adding a new image is capped by canAdd. Deselecting an image is always allowed.
            if (0 == item.getSelected() && !mImageSelector.canAdd()) {
                LocalAlertDialogFragment dialog = LocalAlertDialogFragment
                        .newInstance(getString(R.string.max_image), DIALOG_CODE_NOTIFY);
                try {
                    // Showing the dialog can throw IllegalStateException after the state is saved;
                    // the tap is then dropped without a message.
                    dialog.show(getChildFragmentManager(), "alert dialog");
                } catch (IllegalStateException e) {
                    //nop
                }

                mDoubleClickGuard = false;
                return;
            }

            mImageSelector.toggleSelect(item.getPath());
            // Flips the item's own flag between 0 and 1 so the adapter's view matches the selector
            // without a full rescan.
            item.setSelected(item.getSelected() != 0 ? 0 : 1);

            mAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        } else {
            startViewPagerActivity(position);
        }

        mDoubleClickGuard = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG, "onDetach()");

        // Cancels both background tasks and frees the adapter's bitmaps. Later callbacks from
        // tasks that are still running then find null fields and return early.
        if (null != mImageFindTask) {
            mImageFindTask.cancel(true);
            mImageFindTask = null;
        }

        if (null != mImageThumbnailTask) {
            mImageThumbnailTask.cancel(true);
            mImageThumbnailTask = null;
        }

        if (null != mAdapter) {
            mAdapter.recycleBitmap();
            mAdapter = null;
            mGridView.setAdapter(null);
        }

        FragmentActivity activity = getActivity();
        if (null != activity) {
            activity.invalidateOptionsMenu();
        }
    }

    private void startViewPagerActivity(int position) {
        if (null == mAdapter || null == mImageSelector) {
            return;
        }

        ArrayList<String> fileList = mAdapter.getFileList();

        ImageSelectActivity activity = (ImageSelectActivity) getActivity();
        if (null == activity) {
            return;
        }

        // The activity chooses which pager class to open; both receive the same extras.
        Class clazz = activity.showNfcInvalidMessageOnPagerActivity() ? ImageViewPagerWithNfcInvalidPrintMessageActivity.class : ImageViewPagerActivity.class;
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("position", position);
        intent.putExtra("selector", mImageSelector.getFileArrayList());
        intent.putExtra("single_file_mode", activity.singleImageMode());
        int messageType = activity.getMessageType();
        intent.putExtra("message_type", messageType);
        // The full file list is handed over through a static setter on the pager class, not as an
        // intent extra.
        ImageViewPagerActivity.setFileList(fileList);

        // The result arrives in onActivityResult under REQUEST_CODE_IMAGE_PAGER.
        startActivityForResult(intent, REQUEST_CODE_IMAGE_PAGER);
    }

    public void goNext() {
        ImageSelectActivity activity = (ImageSelectActivity) getActivity();
        activity.goNext();
    }

    public void updateImageSelector(ArrayList<String> selector) {
        if (null == selector) {
            return;
        }

        // Replaces the whole selection, then resyncs every adapter item. For example, if the new
        // list holds only path A, A gets 1 and every other item gets 0.
        mImageSelector.replaceFiles(selector);

        if (null != mAdapter) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                ImageItem item = mAdapter.getImageItem(i);
                boolean isSelect = mImageSelector.isSelected(item.getPath());
                item.setSelected(isSelect ? 1 : 0);
            }
            mAdapter.notifyDataSetChanged();
        }

        final FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        activity.invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_IMAGE_PAGER:
                // The pager returns its edited selection under "return_selector"; it is merged
                // only when present.
                ArrayList<String> selector = data.getStringArrayListExtra(
                        "return_selector");
                if (null != selector) {
                    updateImageSelector(selector);
                }
                // A result code of 10 also forwards to the activity's goNext, after the selection
                // has been merged.
                if (resultCode == 10){
                    goNext();
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mDoubleClickGuard = false;

        if (null != mImageThumbnailTask) {
            // Resumes the thumbnail work that onPause suspended.
            mImageThumbnailTask.setSuspend(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // サムネイル生成の一時停止
        if (null != mImageThumbnailTask) {
            // Suspends thumbnail work while the fragment is paused, without cancelling it.
            mImageThumbnailTask.setSuspend(true);
        }
    }

    private void restartImageFindTask() {
        ImageGridListener listener = (ImageGridListener) getActivity();
        if (null == listener) {
            return;
        }

        // The ImageFinder is passed as the task's execute parameter. The task later calls addItem
        // on this fragment.
        mImageFindTask = new ImageFindTask(this, mPhotoFolderPath);
        mImageFindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                listener.getImageFinder());

        // Created here but not executed; addItem starts it once the first items exist.
        mImageThumbnailTask = new ImageThumbnailTask(this);
    }

    public boolean isImageSelected(String photoPath) {
        return mImageSelector.isSelected(photoPath);
    }

    /**
     * One-shot listener that sizes grid cells after the first layout that has columns.
     */
    private static class MyGridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        Alt2ViewImageAdapter mAdapter;
        private GridView mGridView;
        private int mHorizontalSpacing;

        public MyGridLayoutListener(GridView gridview, Alt2ViewImageAdapter adapter,
                                    int horizontalSpacing) {
            mGridView = gridview;
            mAdapter = adapter;
            mHorizontalSpacing = horizontalSpacing;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
            int numColumns = mGridView.getNumColumns();
            // Zero columns means the grid is not laid out yet, so the listener stays registered
            // and tries again on the next layout.
            if (numColumns > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // On Jelly Bean and later, vertical spacing is made equal to horizontal
                    // spacing and the cell height to the column width, giving square cells.
                    setNewVerticalParams();
                    // Removing itself keeps the sizing from running on every later layout pass.
                    mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    int width = mGridView.getWidth();
                    // Older APIs cannot report the column width, so it is derived from the view
                    // width. For width 1000, spacing 10 and 4 columns: (1000+10)/4 = 252, so the
                    // height is 242, and 4×242 + 3×10 = 998 fits.
                    int h = (width + mHorizontalSpacing) / numColumns;
                    mAdapter.setHeight(h - mHorizontalSpacing);
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void setNewVerticalParams() {
            int horizontalSpacing = mGridView.getHorizontalSpacing();
            mGridView.setVerticalSpacing(horizontalSpacing);
            int h = mGridView.getColumnWidth();
            mAdapter.setHeight(h);
        }
    }

    public String getFolderName() {
        return mPhotoFolderPath;
    }

    // ImageFindTaskから呼び出される
    public void addItem(List<ImageItem> items) {
        if (null == items || null == mAdapter || null == mImageThumbnailTask) {
            return;
        }

        // Each item is both shown and queued for thumbnail generation, in the order received.
        for (ImageItem item : items) {
            mAdapter.add(item);
            mImageThumbnailTask.addLast(item);
        }
        mAdapter.notifyDataSetChanged();

        // An AsyncTask can be executed only once, so it is started only while still PENDING, which
        // is on the first batch.
        if (mImageThumbnailTask.getStatus() == AsyncTask.Status.PENDING) {
            mImageThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void updateItem(ImageItem item) {
        if (null == item || null == mAdapter || null == mGridView) {
            return;
        }

        // getPosition returns -1 when the item is not in the adapter, for example after clearItem.
        int index = mAdapter.getPosition(item);

        // アダプタに存在しない場合
        if (-1 == index) {
            return;
        }

        ImageItem srcItem = mAdapter.getImageItem(index);
        // Copies the bitmap onto the instance the adapter holds at that position.
        srcItem.setBitmap(item.getBitmap());

        int first = mGridView.getFirstVisiblePosition();
        int last = mGridView.getLastVisiblePosition();

        // The grid is refreshed only when the updated cell is on screen, which avoids redraws for
        // thumbnails that are scrolled away.
        if (first <= index && index <= last) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void updateData() {
        if (null == mAdapter || null == mGridView || null == mImageThumbnailTask) {
            return;
        }

        mAdapter.notifyDataSetChanged();
        // Flags the thumbnail task as finished after a final refresh of the grid.
        mImageThumbnailTask.setFinish(true);
    }

    public void changeThumnailPriority(ImageItem item) {
        if (null == mImageThumbnailTask) {
            return;
        }
        // Moves the item to the front of the thumbnail queue so it is generated next.
        mImageThumbnailTask.moveToFirst(item);
    }

    public void clearItem() {
        if (null == mAdapter) {
            return;
        }

        mAdapter.clearImageItem();
        mAdapter.notifyDataSetChanged();
    }
}
