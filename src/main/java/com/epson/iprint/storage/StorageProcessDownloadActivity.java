/*
 * Lets the user browse folders of an online storage service in a list and download a chosen file,
 * then opens the downloaded file in a print preview chosen by its file type. A stack of folder
 * items tracks where the user is. Each tap runs either an EnumerateTask, which lists a folder or
 * appends more entries, or a DownloadTask, which fetches a file. Both tasks report back on the UI
 * thread and lock the list while they run. The downloaded file's path is kept in shared
 * preferences and the file is deleted when the preview activity returns.
 */
package com.epson.iprint.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.iprint.prtlogger.model.PrintLog;

import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.ActivityDocsPrintPreview;
import epson.print.ActivityPrintWeb;
import epson.print.ActivityViewImageSelect;
import epson.print.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class StorageProcessDownloadActivity extends StorageProcessActivity {
    /**
     * Request code for the preview activity; its result triggers deletion of the downloaded file
     * in onActivityResult.
     */
    private final int REQUEST_CODE_DELETE_DOWNLOADED_FILE = 0;
    private final String DOWNLOAD_PREFERENCE = "StorageProcessDownloadActivity.Preference";
    private final String DOWNLOADED_FILE_PATH = "Downloaded.File.Path";
    private final String ITEMNAME_PARENT = "..";
    public static final String PARAM_KEY_ONLINE_STORAGE_PRINT_LOG = "print_log";
    private PrintLog mPrintLog;
    /**
     * Set by every itemClick, folders included, and cleared only when a download finishes in
     * DownloadedRun.
     */
    private boolean mIsDownloading = false;
    /**
     * Set in onStop when a download is cut off on Android Q or later; it stops DownloadedRun from
     * opening the preview and makes onRestart repeat the click.
     */
    private boolean mIsDownloadInterruption = false;
    /**
     * Last tapped row, so onRestart can replay the same click.
     */
    private int mPosition = 0;

    private ListView mListView;
    /**
     * Folders from the root down to the one on screen; the top element is the current folder and
     * the one below it is its parent.
     */
    private Stack<StorageItem> mFolderStack;
    private StorageServiceClient.Enumerator mEnumerator;
    /**
     * Task started by the latest itemClick, kept so onStop can cancel it.
     */
    RxAsynctask<Void, Void, Void> task = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.folder_content_layout);

        setActionBar(getStorageClient().getStorageServiceName(this), true);

        mEnumerator = getEnumerator();

        mFolderStack = new Stack<>();

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new StorageItemClickListener());
        // A cache colour hint of 0 is transparent.
        mListView.setCacheColorHint(0);

        // A missing or wrongly typed extra leaves mPrintLog null, and the next line then supplies
        // an empty log.
        try{mPrintLog = (PrintLog) getIntent().getSerializableExtra(PARAM_KEY_ONLINE_STORAGE_PRINT_LOG);}catch (ClassCastException e){}
        if(mPrintLog == null) mPrintLog = new PrintLog();
    }

    @Override
    public void onBackPressed() {
        StorageItemAdapter adapter = (StorageItemAdapter) mListView.getAdapter();

        if (adapter != null) {
            // While a task runs the adapter reports its items as disabled, so back presses are
            // ignored until the task ends.
            if (adapter.areAllItemsEnabled() == false) return;

            // Below the root, back goes up one folder and lists it again; at the root it closes
            // the activity.
            if (mFolderStack.size() > 1) {
                mFolderStack.pop();

                if (isConnected()) {
                    new EnumerateTask(mFolderStack.peek()).execute();
                }
                else {
                    showConnectionError();
                }
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    void onSignInStatus(SignInStatus signInStatus) {
        if (signInStatus == SignInStatus.SIGNED_IN) {
            mListView.setVisibility(View.VISIBLE);
        }
        else {
            // After sign-out the list is hidden and its adapter dropped, so the next
            // onUpdateProcessView starts again from the root.
            mListView.setVisibility(View.INVISIBLE);
            mListView.setAdapter(null);
            if(mEnumerator != null)mEnumerator.cleanUpResources();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // On Android Q and later, a download running when the activity stops is marked as
        // interrupted and its task is cancelled without interrupting its thread.
        if (mIsDownloading && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mIsDownloadInterruption = true;
            if (task != null) {
                task.cancel(false);
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Repeats the saved click only once the interrupted download has ended, which downloads
        // the file again and, with the flag now clear, opens the preview.
        if (mIsDownloadInterruption && !mIsDownloading){
            itemClick(mPosition);
        }
        mIsDownloadInterruption = false;
    }
    @Override
    void onUpdateProcessView() {
        // Runs only while no listing is shown, as on first display or after sign-out; the stack is
        // then reset to hold just the root.
        if (mListView.getAdapter() == null) {
            if (isConnected()) {
                StorageItem rootItem = getEnumerator().getRootItem();
                mFolderStack = new Stack<>();
                mFolderStack.push(rootItem);

                new EnumerateTask(rootItem).execute();
            }
            else {
                showConnectionError();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_DELETE_DOWNLOADED_FILE) {
            // The path is read back from shared preferences, where DownloadedRun saved it before
            // starting the preview.
            String path = fetchDownloadedFilePath();
            if (path != null) {
                new File(path).delete();
            }

            mIsDownloadInterruption = false;
        }
    }

    private class StorageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            mPosition = position;
            itemClick(position);
        }
    }

    /**
     * A folder tap lists that folder, a load-more tap appends entries to the current list, and any
     * other item type is downloaded.
     */
    private void itemClick(int position) {
        mIsDownloading = true;
        if (isConnected()) {

            task = null;

            StorageItem item = (StorageItem) mListView.getItemAtPosition(position);

            if (item.type == StorageItem.ItemType.DIRECTORY) {
                // A ".." row only pops the stack, then lists the parent through its copied path;
                // with stack [root, A, B], tapping ".." leaves [root, A] and lists A.
                if (item.name.equals(ITEMNAME_PARENT)) {
                    mFolderStack.pop();
                } else if (!item.path.equals(mFolderStack.lastElement().path)) {
                    mFolderStack.push(item);
                }

                task = new EnumerateTask(item);
                int log_folders = item.mLoggerInfo;
            } else if (item.type == StorageItem.ItemType.LOADMORE) {
                task = new EnumerateTask(item);
            } else {
                task = new DownloadTask(item);
            }

            if (task != null) {
                task.execute();
            }

        }
        else {
            showConnectionError();
        }
    }

    public static Intent getStartIntent(Context context, String storageName) {
        Intent intent;

        intent = new Intent(context, StorageProcessDownloadActivity.class);
        PrintLog log = new PrintLog();
        // The log carries a route value derived from the storage name.
        log.uiRoute = StorageProcessDownloadActivity.getOnlineStorageUiRouteValue(storageName);
        intent.putExtra(PARAM_KEY_ONLINE_STORAGE_PRINT_LOG,log);

        setCommonExtra(intent, storageName);

        return intent;
    }
    private StorageServiceClient.Enumerator getEnumerator() {
        if (mEnumerator == null) {
            mEnumerator = getStorageClient().getEnumerator(this);
        }

        return mEnumerator;
    }
    /**
     * Picks the preview screen by extension and records the file extension in the given log,
     * changing that log; every branch sets "from" to 4.
     */
    public static Intent getPreviewIntent(String path,
                                           Context context,PrintLog log) {
        Intent intent;

        intent = new Intent();
        intent.putExtra("from", 4);
        // For example "report.pdf" goes to ActivityDocsPrintPreview, a photo file is sent to
        // ActivityViewImageSelect as a stream URI with its MIME type, and anything else goes to
        // ActivityPrintWeb as a one-item path list.
        if (StorageItem.endsWith(path, ".pdf") || Utils.isGConvertFile(path)) {
            intent.putExtra("send document", path);

            intent.setClass(context, ActivityDocsPrintPreview.class);
            log.originalFileExtension = PrintLog.getFileExtension(path);
            intent.putExtra("print_log", log);
        } else if (Utils.isPhotoFile(path)) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            intent.setType(Utils.getMimeExt(path));
            intent.putExtra("typeprint", true);
            intent.setClass(context, ActivityViewImageSelect.class);
            intent.putExtra("FROM_EPSON", true);
            log.originalFileExtension = PrintLog.getFileExtension(path);
            intent.putExtra("print_log", log);
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add(path);

            intent.putStringArrayListExtra("print_web", list);
            intent.putExtra("typeprint", true);
            intent.setClass(context, ActivityPrintWeb.class);
            log.originalFileExtension = PrintLog.getFileExtension(path);
            intent.putExtra("print_log", log);
        }

        return intent;
    }
    /**
     * Maps each known storage name to its own route value, for example "dropbox" to 258; null or
     * an unknown name gives -1.
     */
    private static int getOnlineStorageUiRouteValue(String storageName)
    {
        if(storageName == null) {
            return -1;
        }
        if (StorageServiceClient.STORAGE_BOX.equals(storageName))
        {
            return 259;
        }
        if ("dropbox".equals(storageName))
        {
            return 258;
        }
        if (StorageServiceClient.STORAGE_EVERNOTE.equals(storageName))
        {
            return 256;
        }
        if (StorageServiceClient.STORAGE_GOOGLEDRIVE.equals(storageName))
        {
            return 257;
        }
        if (StorageServiceClient.STORAGE_ONEDRIVE.equals(storageName))
        {
            return 260;
        }
        return -1;
    }

    /**
     * Lists a folder, or loads more entries for a load-more item; the list is updated in the
     * completion callbacks on the UI thread, not from doInBackground's return value.
     */
    class EnumerateTask extends RxAsynctask<Void, Void, Void> {
        StorageItem item;
        OverlayProgress progress = new OverlayProgress();
        List<StorageItem> enumeratedItems;

        EnumerateTask(StorageItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            taskInvoked(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When no sign-in is needed the progress overlay is shown at once; otherwise it is
            // shown only after the sign-in completion callback fires.
            boolean showProgress = !getStorageClient().isNeedSignin();

            if (showProgress) {
                 progress.show();
           }

            // Load-more results go to onLoadedMore, which appends them, while folder listings go
            // to onEnumerated, which replaces the adapter.
            if (item.type == StorageItem.ItemType.LOADMORE) {
                getEnumerator().enumerate(item, onLoadedMore);
            } else {
                if (showProgress) {
                    getEnumerator().enumerate(item, onEnumerated);
                }
                else {
                    getEnumerator().enumerate(item, onEnumerated, new StorageServiceClient.SigninCompletion() {
                        @Override
                        public void onSigninCompletion() {
                            progress.show(null, null, false);
                        }
                    });
                }
            }

            return null;
        }

        final StorageServiceClient.EnumerateCompletion onEnumerated = new StorageServiceClient.EnumerateCompletion() {
            @Override
            public void onEnumerateComplete(final List<StorageItem> items,
                                            final StorageServiceClient.ProcessError error) {
                enumeratedItems = items;

                // Below the root a ".." row pointing at the parent is put first; with stack [root,
                // A, B], get(size - 2) is A, so ".." carries A's path and userInfo.
                int size = mFolderStack.size();
                if (size > 1) {
                    StorageItem parent = mFolderStack.get(size - 2);

                    StorageItem upItem = new StorageItem(ITEMNAME_PARENT);
                    upItem.path = parent.path;
                    upItem.type = StorageItem.ItemType.DIRECTORY;
                    upItem.userInfo = parent.userInfo;

                    // A null result still gets a list here, so below the root a successful empty
                    // folder shows just the ".." row.
                    if (enumeratedItems == null) enumeratedItems = new ArrayList<>();
                    enumeratedItems.add(0, upItem);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A new adapter is built for each listing; cancellation shows no dialog,
                        // while any other error shows a generic error dialog.
                        if (error == StorageServiceClient.ProcessError.NONE && enumeratedItems != null) {
                            StorageItemAdapter adapter = new StorageItemAdapter(enumeratedItems);
                            mListView.setAdapter(adapter);
                        }
                        else if (error != StorageServiceClient.ProcessError.CANCELED) {
                            showErrorDialog(R.string.unknow_error_mes);
                        }

                        // The list is unlocked and the overlay removed on every outcome.
                        taskInvoked(false);

                        progress.dismiss();

                    }
                });
            }
        };
        /**
         * Appends to the adapter already shown; if none is set, the loaded items are dropped.
         */
        StorageServiceClient.EnumerateCompletion onLoadedMore = new StorageServiceClient.EnumerateCompletion() {
            @Override
            public void onEnumerateComplete(final List<StorageItem> items,
                                            final StorageServiceClient.ProcessError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (error == StorageServiceClient.ProcessError.NONE) {
                            StorageItemAdapter adapter = (StorageItemAdapter) mListView.getAdapter();
                            if (adapter != null) {
                                adapter.addLoaedMoreItems(items);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (error != StorageServiceClient.ProcessError.CANCELED) {
                            showErrorDialog(R.string.unknow_error_mes);
                        }

                        taskInvoked(false);

                        progress.dismiss();

                    }
                });
            }
        };
    }

    /**
     * Downloads one file to a local path and, on success, opens its preview for a result so the
     * file can be deleted afterwards.
     */
    class DownloadTask extends RxAsynctask<Void, Void, Void> {
        OverlayProgress progress = null;
        String localPath = null;
        StorageItem item;

        DownloadTask(StorageItem item) {
            this.item = item;
            // The local path is fixed when the task is built; the completion may replace it with
            // the path actually used.
            localPath = getStorageClient().getDownloadLocalPath(StorageProcessDownloadActivity.this, item);
        }

        @Override
        protected void onPreExecute() {
            taskInvoked(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final StorageServiceClient.Downloader downloader = getStorageClient().getDownloader(StorageProcessDownloadActivity.this, item, localPath);

            // A cancel hook is passed to the overlay only if this downloader can be cancelled;
            // otherwise the overlay gets null.
            CancelRequestCallback callback = downloader.isCancelable() ?
                    new CancelRequestCallback() {
                        @Override
                        public void onCancelRequest(Intent data) {
                            downloader.cancel();
                        }
                    } : null;

            progress = new OverlayProgress();
            progress.show(getString(R.string.downloading_notification), callback);
            downloader.start(new StorageServiceClient.DownloadCompletion() {

                @Override
                public void onDownloadComplete(StorageItem item, String localPath, StorageServiceClient.ProcessError error) {
                    if (localPath != null) {
                        DownloadTask.this.localPath = localPath;
                    }

                    runOnUiThread(new DownloadedRun(error));
                }
            });

            return null;
        }

        /**
         * Applies a download result on the UI thread and always clears the downloading flag, which
         * onRestart checks.
         */
        class DownloadedRun implements Runnable {
            StorageServiceClient.ProcessError error;

            DownloadedRun(StorageServiceClient.ProcessError error) {
                this.error = error;
            }

            @Override
            public void run() {
                mIsDownloading = false;
                if (error == StorageServiceClient.ProcessError.NONE) {

                    StorageProcessDownloadActivity activity = StorageProcessDownloadActivity.this;
                    Intent intent = getPreviewIntent(localPath, activity, mPrintLog);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The path is saved even when the preview is not started, so an interrupted
                    // download still leaves a record of its file.
                    saveDownloadedFilePath(localPath);
                    // After an interruption the preview is skipped here; onRestart then repeats
                    // the click and the new download opens it.
                    if (!mIsDownloadInterruption) activity.startActivityForResult(intent, REQUEST_CODE_DELETE_DOWNLOADED_FILE);

                }
                else if (error != StorageServiceClient.ProcessError.CANCELED) {
                    showErrorDialog(R.string.download_error_mes);
                }

                taskInvoked(false);

                progress.dismiss();

            }
        }
    }

    /**
     * Locks or unlocks the list through the adapter and turns the sign-in button off while a task
     * runs; with no adapter yet, only the button changes.
     */
    private void taskInvoked(boolean taskInvoked) {
        StorageItemAdapter adapter = (StorageItemAdapter) mListView.getAdapter();

        if (adapter != null) {
            adapter.setTaskingStatus(taskInvoked);
        }

        setSignInButtonEnabled(!taskInvoked);
    }

    /**
     * Only one path is kept under this key; each download overwrites the last one.
     */
    private void saveDownloadedFilePath(String path) {
        getSharedPreferences(DOWNLOAD_PREFERENCE, MODE_PRIVATE).
                edit().putString(DOWNLOADED_FILE_PATH, path).apply();
    }

    private String fetchDownloadedFilePath() {
        return getSharedPreferences(DOWNLOAD_PREFERENCE, MODE_PRIVATE).
                getString(DOWNLOADED_FILE_PATH, null);
    }

    /**
     * Shows storage items and disables every row while a task is running.
     */
    class StorageItemAdapter extends ArrayAdapter<StorageItem> {
        /**
         * Marker value telling setViewComponents to hide an image view instead of setting a
         * resource.
         */
        final int COMPONENT_GONE = -12345;
        boolean taskRunningNow;
        List<StorageItem> storageItems;
        /**
         * Holds one view per item, built once and reused.
         */
        HashMap<StorageItem, View> viewCache;
        LayoutInflater layoutInflater;

        StorageItemAdapter(List<StorageItem> items) {
            super(getBaseContext(), R.layout.file_list_item, items);
            layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            storageItems = items;
            viewCache = new HashMap<>();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return !taskRunningNow;
        }

        @Override
        public boolean isEnabled(int position) {
            return areAllItemsEnabled();
        }

        /**
         * The recycled convertView is ignored; each item's view is built once and then taken from
         * the cache, so a photo's thumbnail is requested only when its view is first built.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StorageItem item = storageItems.get(position);
            View itemView = viewCache.get(item);

            if (itemView == null) {
                itemView = layoutInflater.inflate(R.layout.file_list_item, null);

                switch (item.type) {
                    case DIRECTORY:
                        if (item.name.equals(ITEMNAME_PARENT)) {
                            setViewComponents(itemView, item.name, R.drawable.parent_folder, R.drawable.more);
                        } else {
                            setViewComponents(itemView, item.name, R.drawable.folder, R.drawable.more);
                        }
                        break;
                    case LOADMORE:
                        // A load-more row with no name gets a default label and shows neither icon
                        // nor arrow.
                        String label = item.name == null ? getString(R.string.storage_item_load_more_photos) : item.name;
                        setViewComponents(itemView, label, COMPONENT_GONE, COMPONENT_GONE);
                        break;
                    case FILE:
                        setViewComponents(itemView, item.name, R.drawable.file, COMPONENT_GONE);
                        break;
                    case PHOTO:
                        setViewComponents(itemView, item.name, R.drawable.image, COMPONENT_GONE);

                        getEnumerator().setThumbnailInBackground(item, getIconView(itemView));
                        break;
                }

                viewCache.put(item, itemView);
            }

            return itemView;
        }

        /**
         * Sets the name, then shows or hides the icon and arrow; COMPONENT_GONE hides a view, and
         * any other value is set as its image and makes it visible.
         */
        void setViewComponents(View parentItemView, String name, int iconResource, int arrowResource) {
            TextView textView;
            ImageView imageView;

            textView = (TextView) parentItemView.findViewById(R.id.file_folder_name);
            textView.setText(name);

            imageView = (ImageView) parentItemView.findViewById(R.id.file_folder_icon);
            if (iconResource == COMPONENT_GONE) {
                imageView.setVisibility(View.GONE);
            }
            else {
                imageView.setImageResource(iconResource);
                imageView.setVisibility(View.VISIBLE);
            }

            imageView = (ImageView) parentItemView.findViewById(R.id.browse_folder);
            if (arrowResource == COMPONENT_GONE) {
                imageView.setVisibility(View.GONE);
            }
            else {
                imageView.setImageResource(arrowResource);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        void setTaskingStatus(boolean status) {
            taskRunningNow = status;
        }

        // Replaces the trailing "load more" entry with the newly loaded items
        void addLoaedMoreItems(List<StorageItem> items) {
            // The list must not be empty here, or removing at size - 1 throws.
            storageItems.remove(storageItems.size() - 1);
            storageItems.addAll(items);
        }

        /**
         * The icon view is handed to the enumerator, which fills in the photo thumbnail.
         */
        ImageView getIconView(View parentItemView) {
            return (ImageView) parentItemView.findViewById(R.id.file_folder_icon);
        }
    }

}
