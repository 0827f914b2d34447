/*
 * Shows the image folders found on the device and hands a tapped folder to the host activity,
 * which must implement FolderSelectedListener. On each resume it checks storage permission; if the
 * permission is missing it asks for it and stops, otherwise it starts a FolderFindTask with the
 * activity's ImageFinder. The task feeds folders in through addItem and then calls
 * onFolderFindTaskEnd, which shows a no-photo dialog if the list is still empty while in the
 * foreground. Pausing cancels the task and empties the adapter, so a resume rebuilds the list from
 * scratch.
 */
package epson.print.imgsel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import epson.print.ActivityRequestPermissions;
import epson.print.R;

public class ImageFolderListFragment extends ListFragment {

    public interface FolderSelectedListener
    {
        void onFolderSelected(ImageFolderInfo folderInfo);
        ImageFinder getImageFinder();
    }

    private static final int RESULT_RUNTIMEPERMMISSION = 1;
    private static final String FRAGMENT_TAG_NO_IMAGE_DIALOG = "no_image_dialog";

    private ImageFolderAdapter mAdapter;
    private FolderFindTask mFolderFindTask;
    /**
     * True between onResume and onPause; it gates the no-photo dialog so the dialog is never shown
     * from the background.
     */
    private boolean mIsFragmentForground;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        if (mAdapter == null)
        {
            return; //何かあった場合
        }
        // The host activity must implement FolderSelectedListener, or the cast below throws
        // ClassCastException.
        ImageFolderInfo folderInfo = mAdapter.getFolderInfo(position);
        ((FolderSelectedListener) getActivity()).onFolderSelected(folderInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ImageFolderAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    public void addItem(ImageFolderInfo folderInfo, Bitmap bitmap)
    {
        if (mAdapter == null)
        {
            return;
        }
        mAdapter.addItem(folderInfo, bitmap);
        mAdapter.notifyDataSetChanged();
    }

    public int getItemSize()
    {
        if (mAdapter == null)
        {
            return 0; //何かあった場合
        }
        return mAdapter.getCount();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mIsFragmentForground = false;
        if (mFolderFindTask != null)
        {
            // cancel(true) may interrupt the background thread. The thumbnails are recycled and
            // the list cleared, so nothing from this run stays visible.
            mFolderFindTask.cancel(true);
            mFolderFindTask = null;
            mAdapter.releaseResource();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 残留しているアラートダイアログを消去
        dismissNoImageDialog();

        mIsFragmentForground = true;

        /* 動的パーミッションのチェック */
        if( ActivityRequestPermissions.isRuntimePermissionSupported() )    // 動的パーミッションが実装されているOS ?
        {
            String permissions[] =
                    {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    };
            String titles[] =
                    {
                            this.getString(R.string.permission_dialog_title),
                            this.getString(R.string.permission_dialog_title)
                    };
            String messages[] =
                    {
                            ActivityRequestPermissions.DialogParameter.setMessage2(this, this.getString(
                                    R.string.permission_dialog_message_storage)),
                            ActivityRequestPermissions.DialogParameter.setMessage3A(this, this.getString(
                                    R.string.permission_dialog_message_storage),
                                    this.getString(R.string.permission_function_storage))
                    };
            ActivityRequestPermissions.Permission permission = new ActivityRequestPermissions.Permission(
                    permissions[0], titles, messages);
            // Without the permission, the request is sent and the method returns; the search
            // starts only in an onResume that finds the permission granted.
            if( ActivityRequestPermissions.checkPermission(this.getActivity(), permissions) == false )    // パーミッションなし ?
            {
                ActivityRequestPermissions.requestPermission(this, permission, ImageFolderListFragment.RESULT_RUNTIMEPERMMISSION);
                return;
            }
        }

        startFolderFindTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch( requestCode )
        {
            case ImageFolderListFragment.RESULT_RUNTIMEPERMMISSION:
                switch( resultCode )
                {
                    // Result 0 (Activity.RESULT_CANCELED) leaves this screen through a back press;
                    // any other result does nothing here.
                    case 0:
                        this.getActivity().onBackPressed();    // 呼び出し元に戻る
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * 画像が無いことを知らせるダイアログを削除する
     */
    private void dismissNoImageDialog() {
        FragmentManager fm = getChildFragmentManager();

        try {
            // The catch ignores a fragment under this tag that is not a LocalAlertDialogFragment.
            LocalAlertDialogFragment dlg = (LocalAlertDialogFragment) fm.findFragmentByTag(FRAGMENT_TAG_NO_IMAGE_DIALOG);
            if (dlg != null) {
                dlg.dismiss();
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // 保有しているリソースの解放
        if (mAdapter != null) {
            // Recycles the thumbnails and detaches the adapter from the list view, so neither
            // outlives the attachment to the activity.
            mAdapter.releaseResource();
            mAdapter = null;
            setListAdapter(null);
        }
    }


    private void startFolderFindTask()
    {
        FolderSelectedListener folderSelectedListener = (FolderSelectedListener)getActivity();
        if (folderSelectedListener == null)
        {
            return;
        }
        //もしすでに働いてたら殺す。
        if (mFolderFindTask != null)
        {
            // When a task is replaced, it is cancelled and what it already added is dropped, so
            // folders from two runs never mix in the list.
            mFolderFindTask.cancel(true);
            mAdapter.releaseResource();
            mAdapter.notifyDataSetChanged();
        }
        //非同期タスクを開始
        mFolderFindTask = new FolderFindTask(this);
        // The activity's finder is passed as the task's only parameter; the task reads only
        // finders[0].
        mFolderFindTask.execute(folderSelectedListener.getImageFinder());
    }

    /**
     * 非同期タスクから呼び出される
     */
    public void onFolderFindTaskEnd() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // 写真が見つからない場合
        if (mIsFragmentForground && getItemSize() <= 0) {

            String error_message = activity.getResources().getString(R.string.str_no_photo);
            LocalAlertDialogFragment dialog = LocalAlertDialogFragment.newInstance(error_message, R.string.unknow_error_title, 1);
            dialog.show(getChildFragmentManager(), FRAGMENT_TAG_NO_IMAGE_DIALOG);
        }
    }
}
